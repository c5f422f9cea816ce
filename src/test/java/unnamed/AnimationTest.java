package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// reads the shipped .sp2 files: the layouts' points and boxes land on the screen, attacks report one hit
public class AnimationTest {
	@BeforeClass
	public static void device() {
		// A 320x240 device must exist before images and Graphics can be made.
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240" });
	}

	private static void onScreen(Animation a, int seq, int points, int boxes) {
		a.setSequence(seq);
		int f = a.currentFrame();
		assertTrue("sequence " + seq, f >= 0);
		for (int p = 0; p < points; ++p) {
			// Offsets are from the screen centre 160,120; a point at exactly the centre counts as
			// unset.
			int x = 160 + a.getX(f, p), y = 120 + a.getY(f, p);
			assertTrue("sequence " + seq + " point " + p, x >= 0 && x < 320 && y >= 0 && y < 240 && (x != 160 || y != 120));
		}
		for (int b = 0; b < boxes; ++b) {
			int x = 160 + a.getSlotX(f, b), y = 120 + a.getSlotY(f, b);
			// Each box lies wholly on the screen and is at least 20 pixels high.
			assertTrue("sequence " + seq + " box " + b, x >= 0 && y >= 0 && a.getSlotHeight(f, b) >= 20
					&& x + a.getSlotWidth(f, b) <= 320 && y + a.getSlotHeight(f, b) <= 240);
		}
	}

	@Test
	public void layouts() {
		Animation hud = new Animation("/system/ani/0.sp2", "/system/ani/0", true);
		// Each row is {points, boxes} of one sequence; sequences 2 to 4 share a layout.
		int[][] battle = { { 5, 0 }, { 11, 0 }, { 9, 2 }, { 9, 2 }, { 9, 2 }, { 15, 0 } };
		for (int s = 0; s < battle.length; ++s) {
			onScreen(hud, s, battle[s][0], battle[s][1]);
		}
		Animation menu = new Animation("/system/ani/4.sp2", "/system/ani/4", true);
		int[][] pages = { { 37, 0 }, { 14, 1 }, { 5, 2 }, { 20, 3 }, { 10, 2 }, { 3, 0 }, { 3, 0 }, { 0, 0 }, { 0, 1 } };
		for (int s = 0; s < pages.length; ++s) {
			onScreen(menu, s, pages[s][0], pages[s][1]);
		}
		assertEquals(20, new Animation("/system/ani/2.sp2", "/system/ani/2", true).getHeight(menu.currentFrame()));
	}

	@Test
	public void attackHitsOnceAndMissingFilesAreEmpty() {
		Animation a = new Animation("/fighter/h1.sp2", "/fighter/h1", true);
		a.setPose(1);
		int hits = 0;
		Graphics g = Image.createImage(320, 240).getGraphics();
		// Plays until playAt reports the end, at most 100 frames so a stuck animation cannot hang
		// the test.
		for (int last = -1, i = 0; i < 100 && !a.playAt(g, new int[] { 250, 115 }); ++i) {
			// Counts only on a frame change, so a frame drawn twice is not counted twice.
			hits += last != a.currentFrame() && a.hitAt((byte) a.currentFrame()) != 0 ? 1 : 0;
			last = a.currentFrame();
		}
		assertEquals(1, hits);
		Animation none = new Animation("/none.sp2", "/none", true);
		none.setPose(2);
		// A missing file gives an empty animation that ends at once and keeps the pose as its
		// state.
		assertTrue(none.playAt(g, new int[] { 0, 0 }) && none.getState() == 2);
	}
}
