package unnamed;

import javax.microedition.lcdui.Graphics;

// a screen of GameScreen: the calls of GameScreen run the hooks the screens override
public abstract class BaseScreen {
	public byte index;
	public GameScreen app;

	public void init() {
		loadResources();
	}

	public void release() {
		releaseResources();
	}

	public void update() {
		playIdleAnim();
	}

	public void paint(Graphics g) {
	}

	public void onKeyPressed(int keyCode) {
		InputState.press(toAction(keyCode));
		handleKeyPress(keyCode);
	}

	public void onKeyReleased(int keyCode) {
		InputState.release(toAction(keyCode));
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
	public boolean canScroll(Graphics g) {
		return false;
	}

	public void loadResources() {
	}

	public void releaseResources() {
	}

	public void playIdleAnim() {
	}

	public void handleKeyPress(int keyCode) {
	}

	public void onKeyRelease(int keyCode) {
	}

	public int toAction(int keyCode) {
		return app.getGameAction(keyCode);
	}

	public int translateKey(int keyCode) {
		return toAction(keyCode);
	}

	public int getKeyAction(int keyCode) {
		return toAction(keyCode);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, anchor);
	}

	public static int stringWidth(String s) {
		return GameUtil.textWidth(s);
	}
}
