package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a list over pages 1, 2, ... (pages[0] is unused). Confirming an entry opens the page that GameUtil.addItems
// linked to it; on a page without links it opens the next page with the confirmed entry appended to it.
// Back, or result = 1 once the caller has handled a later page, returns to the page before.
final class ListState extends ListMenu {
	private Vector[] pages;
	private int[] cursors;
	// the current page
	int mode;
	Vector entries;
	int result;

	/**
	 * pages[1] must be present; each page keeps its own cursor for returning to it.
	 */
	ListState(Vector[] pages) {
		this.pages = pages;
		cursors = new int[pages.length];
		open(1);
	}

	private void open(int page) {
		mode = page;
		entries = pages[page];
		setItems(entries);
	}

	void rebuild() {
		setItems(entries);
	}

	public int pollKeys() {
		// A result of 1 is handled once, before any keys are read.
		if (result == 1) {
			result = 0;
			back();
			return 0;
		}
		int r = super.pollKeys();
		if (r == 2) {
			int link = GameUtil.linkOf(entries, cursor);
			// -1 means the page has no links, so the entry is carried to the next page; a link of
			// 0 opens nothing and r is passed on.
			if (link == -1 && mode + 1 < pages.length && pages[mode + 1] != null) {
				pages[mode + 1].addElement(entries.elementAt(cursor));
				link = mode + 1;
			}
			if (link > 0) {
				// The cursor is saved before leaving, so back can restore it.
				cursors[mode] = cursor;
				open(link);
				return 1;
			}
		} else if (r == 3 && mode > 1) {
			back();
			return 0;
		}
		return r;
	}

	private void back() {
		// If the previous page has no links, an entry was appended to this page on the way in and
		// is removed here, before entries switches pages.
		if (GameUtil.linkOf(pages[mode - 1], 0) == -1) {
			entries.removeElementAt(entries.size() - 1);
		}
		open(mode - 1);
		// mode is already the previous page here, so the cursor it had when it was left is
		// restored after setItems.
		cursor = cursors[mode];
	}

	void drawList(Listener l, Graphics g, int rows, int width) {
		paint(l, g, rows, -1, -1, width, -1);
	}
}
