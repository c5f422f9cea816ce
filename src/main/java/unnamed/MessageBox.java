package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a text panel: the text wrapped to the width (a line break or the two characters \n break a line), scrolled
// with up/down. As the script's message box it also holds the dialog's kind, its list level and its choice list.
final class MessageBox {
	private Vector lines;
	private int x, y, w, h, color, anchor;
	private int top;
	int mode;
	int listLevel;
	ListState choices;

	void setText(String text, int x, int y, int w, int h, int color, int anchor) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.color = color;
		this.anchor = anchor;
		top = 0;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// A backslash followed by n is one break, so both characters are skipped; a lone
			// backslash stays as text.
			boolean escaped = c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n';
			if (c == '\n' || escaped) {
				lines.addElement(line.toString());
				line.setLength(0);
				if (escaped) {
					++i;
				}
				continue;
			}
			// Wraps before the character that would overflow w. A character wider than w on its
			// own leaves an empty line before it.
			if (GameUtil.textWidth(line.toString() + c) > w) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// The last line is always added, so even empty text gives one line and isReady turns
		// false.
		lines.addElement(line.toString());
		// shown once whole
		this.lines = lines;
	}

	void paint(Graphics g) {
		if (lines == null) {
			return;
		}
		// Only whole lines are drawn; a box shorter than one line shows nothing.
		int visible = h / GameScreen.lineHeight;
		int shown = Math.min(visible, lines.size() - top);
		// Vertical centring uses the lines actually shown, so a short text sits in the middle.
		int ty = (anchor & Graphics.VCENTER) != 0 ? y + (h - shown * GameScreen.lineHeight) / 2 : y;
		g.setColor(color);
		g.setClip(x, y, w, h);
		for (int i = top; i < top + shown; ++i) {
			String s = (String) lines.elementAt(i);
			int tx = (anchor & Graphics.HCENTER) != 0 ? x + (w - GameUtil.textWidth(s)) / 2 : x;
			g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
			ty += GameScreen.lineHeight;
		}
		// Back to the whole 320x240 screen for whatever paints next.
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * action is a Canvas game action: 1 is UP, 6 is DOWN, any other value does nothing.
	 */
	void scroll(int action) {
		if (action == 1 && top > 0) {
			--top;
		} else if (action == 6 && top + h / GameScreen.lineHeight < lines.size()) {
			++top;
		}
	}

	// closed: no text shown
	boolean isReady() {
		return lines == null;
	}

	int kind() {
		return mode;
	}

	int level() {
		return listLevel;
	}

	Object current() {
		return choices;
	}

	void close() {
		lines = null;
		choices = null;
	}
}
