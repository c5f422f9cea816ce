package unnamed;

import javax.microedition.lcdui.Graphics;

// callbacks of ListMenu.paint: the frame and each row
public interface Listener {
	/**
	 * Called by ListMenu.paint for the frame; its boolean is read there.
	 */
	boolean skipBackground(Graphics g);

	/**
	 * Called by ListMenu.paint for each row, with the row's item and position.
	 */
	boolean paintItem(Graphics g, Object item, int x, int y);
}
