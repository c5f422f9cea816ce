package unnamed;

import javax.microedition.lcdui.Graphics;

// a screen of GameScreen: the calls of GameScreen run the hooks the screens override
public abstract class BaseScreen {
	public byte index;
	public GameScreen app;

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/**
	 * The key is recorded in InputState as its game action before the hook runs, so handleKeyPress
	 * can already poll it.
	 */
	public void onKeyPressed(int keyCode) {
		InputState.press(translateKey(keyCode));
		handleKeyPress(keyCode);
	}

	public void onKeyReleased(int keyCode) {
		InputState.release(translateKey(keyCode));
		onKeyRelease(keyCode);
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	public void onHide() {
	}

	public void onShow() {
	}

	// paints the screen during a transition or as an overlay; false leaves it black
	public boolean keepsScreen(Graphics g) {
		return false;
	}

	public void loadResources() {
	}

	public void releaseResources() {
	}

	public void handleKeyPress(int keyCode) {
	}

	public void onKeyRelease(int keyCode) {
	}

	/**
	 * app must be set before any key arrives. Canvas.getGameAction throws for a key code that is
	 * not valid.
	 */
	public int translateKey(int keyCode) {
		return app.getGameAction(keyCode);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}
}
