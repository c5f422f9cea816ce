package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the help (true) or about (false) page shown over the title; its text is GameUtil.strings[30] or [31]
final class OverlayMenu extends BaseScreen {
	Image icon;
	int width;
	int height;
	boolean closed;
	private MessageBox text = new MessageBox();

	OverlayMenu(GameScreen app, boolean help) {
		this.app = app;
		// Two wide characters plus 2 pixels of margin each side.
		width = (GameScreen.wideCharWidth << 1) + 4;
		height = GameScreen.lineHeight + 4;
		// Anchor 20 is TOP | LEFT, so nothing is centred; the box leaves height + 14 pixels at the
		// bottom.
		text.setText(GameUtil.strings[help ? 30 : 31], 6, 6, 308, 240 - height - 14, 0xFFFFFF, 20);
	}

	void onKey(int action) {
		// -7 is the right soft key, RSK in the tests.
		if (action == -7) {
			closed = true;
		} else {
			text.scroll(action);
		}
	}

	public boolean keepsScreen(Graphics g) {
		text.paint(g);
		return true;
	}
}
