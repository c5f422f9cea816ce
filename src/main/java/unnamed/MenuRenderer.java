package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// paints the title: the background, then the menu list with the MainMenu as its Listener
final class MenuRenderer {
	private MainMenu owner;
	private Image background;
	private ListState menu;
	private int originY;

	MenuRenderer(MainMenu owner) {
		this.owner = owner;
	}

	void init(Image background, Image strip, ListState menu, boolean compact) {
		this.background = background;
		this.menu = menu;
	}

	// the menu entry's place; a page of the list is drawn above it
	void setOrigin(int x, int y) {
		originY = y;
	}

	void paint(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if (background != null) {
			g.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
		}
		int rows = menu.entries.size();
		menu.paint(owner, g, rows, -1, originY - rows * DamageTable.rowHeight - 8, 150, -1);
	}
}
