package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a picture cut into equal tiles, numbered row by row (tile size 0: the whole picture is tile 0)
public final class BitmapFont {
	public Image sheet;
	private int tileWidth;
	private int tileHeight;

	public BitmapFont(String path, int tileWidth, int tileHeight) throws IOException {
		sheet = Image.createImage(path);
		// A tile size of 0 or less takes the whole picture in that direction.
		this.tileWidth = tileWidth > 0 ? tileWidth : sheet.getWidth();
		this.tileHeight = tileHeight > 0 ? tileHeight : sheet.getHeight();
	}

	public int getWidth() {
		return tileWidth;
	}

	public int getHeight() {
		return tileHeight;
	}

	public void drawTile(Graphics g, int tile, int x, int y) {
		// Integer division drops a partial column at the right. With 4 columns, tile 5 is cut at
		// (w, h). Anchor 20 is TOP | LEFT.
		int cols = sheet.getWidth() / tileWidth;
		g.drawRegion(sheet, tile % cols * tileWidth, tile / cols * tileHeight, tileWidth, tileHeight, 0, x, y, 20);
	}

	public void draw(Graphics g, int x, int y) {
		drawTile(g, 0, x, y);
	}
}
