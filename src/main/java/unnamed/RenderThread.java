package unnamed;

// the repaint loop of GameScreen
final class RenderThread extends Thread {
	private final GameScreen screen;

	RenderThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		while (GameScreen.isRunning(screen)) {
			if (GameScreen.isResumed(screen) && !GameScreen.isPainting(screen)) {
				screen.repaint();
				screen.serviceRepaints();
			}
			try {
				Thread.sleep(33L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
