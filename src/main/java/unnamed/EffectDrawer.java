package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class EffectDrawer {
	// dir 1: pointing up, 2: pointing down
	static void drawArrow(Graphics g, int x, int y, int w, int h, int dir) {
		if (dir == 1) {
			g.fillTriangle(x, y + h, x + w, y + h, x + w / 2, y);
		} else {
			g.fillTriangle(x, y, x + w, y, x + w / 2, y + h);
		}
	}

	// flip: 0 none, 8192 horizontal, 16384 vertical, 24576 both
	static void drawCorner(Graphics g, Image img, int x, int y, int flip) {
		int transform = Sprite.TRANS_NONE;
		if (flip == 8192) {
			transform = Sprite.TRANS_MIRROR;
		} else if (flip == 16384) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (flip == 24576) {
			transform = Sprite.TRANS_ROT180;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
	}

	// the whole screen in the current colour, level 0..254 of opacity
	static void drawFade(Graphics g, int mode, int level) {
		int[] row = new int[320];
		int argb = level << 24 | g.getColor();
		for (int i = 0; i < row.length; ++i) {
			row[i] = argb;
		}
		// an image of the row, as MicroEmulator's drawRGB draws the row opaque
		Image line = Image.createRGBImage(row, 320, 1, true);
		g.setClip(0, 0, 320, 240);
		for (int y = 0; y < 240; ++y) {
			g.drawImage(line, 0, y, 20);
		}
	}

	static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, 20);
	}
}
