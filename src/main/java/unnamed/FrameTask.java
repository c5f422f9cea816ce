package unnamed;

import java.util.TimerTask;

// the 33 ms tick: the screen, then the script; a screen switch asked for during the screen's tick is made after it
final class FrameTask extends TimerTask {
	private final GameScreen screen;

	FrameTask(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		GameScreen.setDeferring(screen, true);
		GameScreen.updateFrame(screen);
		GameScreen.setDeferring(screen, false);
		byte pending = GameScreen.getPendingIndex(screen);
		if (pending != -1) {
			GameScreen.clearPendingIndex(screen);
			GameScreen.requestWidget(screen, pending);
		}
		if (GameScreen.getState(screen) != 3 && !GameScreen.isBusy(screen)) {
			screen.controller.update();
		}
		InputState.endFrame();
	}
}
