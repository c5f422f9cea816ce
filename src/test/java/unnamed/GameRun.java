package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import Engine.Midlet;

// runs the whole MIDlet in the headless emulator, as the start command joins it, and plays it with keys
final class GameRun {
	/**
	 * Raw key codes handed to the emulator's display.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	static GameScreen game;

	static {
		// record stores are files under user.home (target/testhome), kept across restarts within one test class
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; ++i) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	static GameScreen start() {
		// Midlet.canvas is static, so the canvas of an earlier start in this JVM is stopped first.
		if (Midlet.canvas != null) {
			Midlet.canvas.stop();
			Midlet.canvas = null;
		}
		// The system class loader lets the tests see the same classes and statics as the MIDlet.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "320", "240",
				"Engine.Midlet", "--propertiesjad", "game.jad" });
		waitUntil("the MIDlet starts", () -> Midlet.canvas != null);
		return game = Midlet.canvas;
	}

	// from the start to the title menu (FIRE after the first logo), answering the sound question with LSK (sound on)
	// or RSK
	static GameScreen toTitle(int soundKey) {
		start();
		// Lets the first logo show for 1.6 s before FIRE skips it.
		pause(1600);
		press(FIRE);
		waitUntil("the sound question", () -> current() == game.mainMenu);
		press(soundKey);
		return game;
	}

	// the title's "new game", up to the map with the welcome message closed
	static GameController newGame() {
		toTitle(RSK);
		press(FIRE);
		// The welcome message is up; the next FIRE closes it.
		waitUntil("the first map", () -> current() == game.screen && !game.controller.sayBox.isReady());
		press(FIRE);
		idle();
		return game.controller;
	}

	// the script has run all its queued commands and shows nothing
	static void idle() {
		waitUntil("the script to finish", () -> game.controller.commandQueue.sequence.length == 0
				&& game.controller.sayBox.isReady() && game.controller.busyCount == 0);
	}

	// the in-game menu
	static MenuScreen menu() {
		return game.menuScreen;
	}

	static BaseScreen current() {
		return GameScreen.getCurrentWidget(game);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	// GameScreen takes keys once no screen switch or transition is under way
	static void ready() {
		waitUntil("the screen to take keys", () -> !GameScreen.isBusy(game) && GameScreen.getPendingIndex(game) == -1
				&& !GameScreen.isRedrawPending(game));
	}

	static void press(int key) {
		press(key, 60);
	}

	// a press held for hold ms
	static void press(int key, long hold) {
		ready();
		display().keyPressed(key);
		pause(hold);
		display().keyReleased(key);
		handled();
	}

	static void tap(int x, int y) {
		ready();
		display().pointerPressed(x, y);
		pause(60);
		display().pointerReleased(x, y);
		handled();
	}

	// the emulator's event queue has run what was put in it, and a frame or two has passed
	private static void handled() {
		boolean[] done = new boolean[1];
		// callSerially runs after the queued key events, so done means they were handled.
		display().getDisplay().callSerially(() -> done[0] = true);
		waitUntil("the key events", () -> done[0]);
		// Another 100 ms lets a frame or two run on what the keys changed.
		pause(100);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitUntil(String what, BooleanSupplier done) {
		// Polls every 20 ms for at most 8 s.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; pause(20)) {
			if (done.getAsBoolean()) {
				return;
			}
		}
		// Fails the test naming what never came.
		fail("timed out waiting for " + what);
	}

	// a pixel of the emulator's screen
	static int pixel(int x, int y) {
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		// No frame painted yet; -1 matches no 0xRRGGBB colour.
		if (screen == null) {
			return -1;
		}
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha dropped so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	// waits for the screen to show colour at x, y
	static void assertPixel(int colour, int x, int y) {
		// Gives the screen up to 3 s to show the colour.
		for (long end = System.currentTimeMillis() + 3000; pixel(x, y) != colour; pause(20)) {
			if (System.currentTimeMillis() > end) {
				fail("pixel " + x + "," + y + ": expected " + Integer.toHexString(colour) + " but was " + Integer.toHexString(pixel(x, y)));
			}
		}
	}
}
