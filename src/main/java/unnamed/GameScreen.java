/*
 * Runs a full-screen MIDP canvas at 320×240 that hosts up to ten screen objects in fixed slots and
 * shows one of them at a time. showWidget releases the outgoing screen's resources and loads the
 * next one. The busy and deferring flags, plus pendingIndex, keep paint, input and update from
 * reaching a screen while it is being swapped. A java.util.Timer runs the frame task and a
 * separate render thread drives drawing; both reach the private state through the static accessors
 * at the end of the class. When the canvas is hidden and not muted, state becomes 3, which pauses
 * the session and shows a prompt until a key or tap resumes it.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameApp {
	private int keyCode;
	private byte counter;
	/**
	 * pendingIndex is -1 when no screen request is waiting; any other value blocks paint and input
	 * until it is cleared.
	 */
	private byte pendingIndex, state;
	private long lastTime, tickCount, startTime;
	public final GameScreen self;
	private BaseScreen[] widgets;
	private BaseScreen currentWidget, activeWidget;
	/**
	 * busy is true during a swap or reset, and showWidget returns at once while it is set; while
	 * deferring is set, showWidget only records the requested index.
	 */
	private boolean resumed, deferring, busy, painting;
	private boolean muted, transitioning, redrawPending, running;
	private Timer timer;
	private TimerTask frameTask;
	private Thread renderThread;
	public Session session;
	public static final Font font;
	private OverlayMenu overlay;
	public static final short lineHeight, wideCharWidth;

	public GameScreen(Midlet midlet) {
		keyCode = 0;
		pendingIndex = -1;
		lastTime = 0;
		tickCount = 0;
		startTime = 0;
		self = this;
		widgets = new BaseScreen[10];
		currentWidget = null;
		activeWidget = null;
		resumed = true;
		deferring = false;
		busy = false;
		painting = false;
		muted = false;
		transitioning = false;
		redrawPending = false;
		running = true;
		// Both the render thread and the frame task take this instance, but neither runs until
		// start() is called.
		renderThread = new RenderThread(this);
		frameTask = new FrameTask(this);
		overlay = null;
		for (byte i = 0; i < 10; ++i) {
			widgets[i] = null;
		}
		state = 0;
		painting = false;
		session = new Session();
	}

	/**
	 * Fills the first empty slot and stamps the slot number into the widget, so showWidget can
	 * find it by index; if all ten slots are taken, the widget is silently not added.
	 */
	public final void addWidget(BaseScreen widget) {
		try {
			for (byte i = 0; i < 10; ++i) {
				if (widgets[i] == null) {
					widgets[i] = widget;
					widgets[i].index = i;
					widgets[i].app = this;
					return;
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Raises deferring and busy while clearing, so a concurrent showWidget returns early instead
	 * of loading into a slot being emptied.
	 */
	public final void reset() {
		try {
			deferring = true;
			busy = true;
			currentWidget = null;
			pendingIndex = -1;
			activeWidget = null;
			for (int i = 0; i < 10; ++i) {
				widgets[i] = null;
			}
			deferring = false;
			busy = false;
		} catch (Exception ex) {
			return;
		}
	}

	public final void showWidget(BaseScreen widget) {
		showWidget(widget.index);
	}

	/**
	 * Looks the index up among the filled slots; with busy set the call is dropped, and with
	 * deferring set it is only queued in pendingIndex.
	 */
	private void showWidget(byte index) {
		try {
			if (busy) {
				return;
			}
			if (deferring) {
				pendingIndex = index;
				return;
			}
			// falls back to slot 0 when no widget has the index
			int found = 0;
			busy = true;
			for (int j = 0; j < 10; ++j) {
				if (widgets[j] != null && widgets[j].index == index) {
					found = j;
					activeWidget = widgets[j];
					redrawPending = true;
					// Waits 30 ms with redrawPending raised and activeWidget pointing at the
					// incoming screen before the old one is released.
					Thread.sleep(30L);
					break;
				}
			}
			// The outgoing screen frees its resources before the incoming one loads, so both are
			// never held at the same time.
			if (currentWidget != null) {
				currentWidget.releaseResources();
				currentWidget = null;
				System.gc();
			}
			if (widgets[found] != null) {
				currentWidget = null;
				currentWidget = widgets[found];
			}
			// activeWidget stays set during loadResources, so paint's fallback branch can ask the
			// incoming screen whether it keeps the screen.
			activeWidget = currentWidget;
			currentWidget.loadResources();
			busy = false;
			pendingIndex = -1;
			redrawPending = false;
			activeWidget = null;
			keyCode = 0;
		} catch (Exception exception1) {
		}
		System.gc();
	}

	/**
	 * Example: with four tips, tipIndex 1 and entries 2 and 3 null, the loop steps to 2, then to
	 * 3, then wraps to 0, even if entry 0 is null.
	 */
	public final void setTransition(boolean active) {
		if (active) {
			// advance to the next non-null entry, wrapping to 0 at the end
			while (true) {
				gameUtil.tipIndex = (gameUtil.tipIndex + 1) % gameUtil.tips.length;
				if (gameUtil.tips[gameUtil.tipIndex] != null) {
					break;
				}
				if (gameUtil.tipIndex >= gameUtil.tips.length - 1) {
					gameUtil.tipIndex = 0;
					break;
				}
			}
			redrawPending = true;
			transitioning = true;
			repaint();
			Thread.yield();
		} else {
			redrawPending = false;
			transitioning = false;
		}
	}

	/**
	 * The frame task first fires after 1 ms and then every 33 ms, which is roughly 30 updates a
	 * second.
	 */
	public final void start() {
		timer = new Timer();
		timer.schedule(frameTask, 1L, 33L);
		renderThread.start();
	}

	/**
	 * Clearing running lets the render thread see, through isRunning, that it should finish.
	 */
	public final void stop() {
		resumed = false;
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		if (frameTask != null) {
			frameTask.cancel();
		}
		frameTask = null;
		running = false;
		renderThread = null;
		if (session != null) {
			session.stop();
		}
		session = null;
	}

	/**
	 * The painting flag drops a reentrant call, and the finally block always clears it, even after
	 * an exception.
	 */
	public final void paint(Graphics graphic) {
		if (painting) {
			return;
		}
		painting = true;
		try {
			graphic.setFont(font);
			// A screen is drawn normally only when no swap is pending or in progress and no
			// transition is running.
			if (pendingIndex == -1 && !busy && currentWidget != null && !transitioning) {
				if (state == 3) {
					graphic.setClip(0, 0, 320, 240);
					graphic.setColor(0);
					graphic.fillRect(0, 0, 320, 240);
					graphic.setColor(255, 255, 255);
					// Anchor 17 is HCENTER|TOP; subtracting half a lineHeight from 120 centres the
					// one text line vertically.
					graphic.drawString("按任意键继续", 160, 120 - lineHeight / 2, 17);
				} else if (overlay != null) {
					// one read of the field: the frame task drops a closed overlay while this paints
					OverlayMenu menu = overlay;
					graphic.setClip(0, 0, 320, 240);
					graphic.setColor(0);
					graphic.fillRect(0, 0, 320, 240);
					graphic.setColor(16777215);
					graphic.drawRect(0, 0, 319, 240);
					menu.keepsScreen(graphic);
					graphic.setClip(0, 0, 320, 240);
					if (menu.icon != null) {
						// The icon sits flush with the bottom edge, one pixel in from the right;
						// anchor 20 is TOP|LEFT.
						graphic.drawImage(menu.icon, 320 - menu.icon.getWidth() - 1, 240 - menu.icon.getHeight(), 20);
					} else {
						graphic.setColor(255, 255, 255);
						// Without an icon, a bordered black box of the overlay's size is drawn in
						// the bottom-right corner and holds the text label.
						graphic.drawRect(320 - menu.width - 1, 240 - menu.height - 2, menu.width, menu.height);
						graphic.setColor(0);
						graphic.fillRect(320 - menu.width, 240 - menu.height - 1, menu.width - 2, menu.height - 2);
						graphic.setColor(255, 255, 255);
						BaseScreen.drawString(graphic, "返回", 320 - menu.width + 1, 240 - menu.height, 20);
					}
				} else {
					currentWidget.paint(graphic);
					controller.paint(graphic);
				}
			} else if ((!transitioning || currentWidget == null || !currentWidget.keepsScreen(graphic))
					&& (activeWidget == null || !activeWidget.keepsScreen(graphic))) {
				graphic.setClip(0, 0, 320, 240);
				graphic.setColor(0);
				graphic.fillRect(0, 0, 320, 240);
			}
			graphic.setClip(0, 0, 320 + ((Image) null).getWidth(), 240);
			graphic.drawImage((Image) null, 320, 0, 20);
		} catch (Exception ex) {
		} finally {
			painting = false;
		}
	}

	// maps the number keys and letter keys to directions and fire
	public final int getGameAction(int keyCode) {
		// Codes -6 and -7, and codes equal to the game-action values 1, 2, 5, 6 and 8, are
		// returned unchanged. For example, keyCode 52 ('4') becomes 2 (LEFT) and 84 ('T') becomes
		// 1 (UP); unmapped codes get the platform's action.
		int action = keyCode;
		if (action == -6 || action == -7) {
			return action;
		} else {
			if (action == 1 || action == 6 || action == 2 || action == 5 || action == 8) {
				return action;
			}
			action = super.getGameAction(action);
			switch (keyCode) {
			case 52:
			case 70:
			case 102:
				action = 2;
				break;
			case 53:
			case 71:
			case 103:
				action = 8;
				break;
			case 54:
			case 72:
			case 104:
				action = 5;
				break;
			case 56:
			case 66:
			case 98:
				action = 6;
				break;
			case 50:
			case 84:
			case 116:
				action = 1;
				break;
			default:
				return action;
			}
			return action;
		}
	}

	public final void keyPressed(int keyCode) {
		try {
			// Only one key is handled at a time; keyCode stays non-zero until keyReleased clears
			// it.
			if (this.keyCode != 0) {
				return;
			}
			this.keyCode = keyCode;
			if (currentWidget != null && !busy && pendingIndex == -1 && !transitioning) {
				// Any key in state 3 resumes the session and moves to state 4, without passing the
				// key on.
				if (state == 3) {
					session.resume();
					state = 4;
				} else if (overlay != null) {
					overlay.onKey(getGameAction(keyCode));
				} else {
					currentWidget.onKeyPressed(keyCode);
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns null when the image cannot be created, so callers must check the result.
	 */
	public static final Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception ex) {
		}
		return image;
	}

	public final void pointerPressed(int cx, int cy) {
		if (currentWidget == null || busy || pendingIndex != -1 || transitioning) {
			return;
		}
		if (state == 3) {
			session.resume();
			state = 4;
			return;
		}
		if (overlay != null) {
			// A tap inside the bottom-right area (x 273–319, y 221–239) is sent to the overlay as
			// key code -7; taps elsewhere are ignored while an overlay is up.
			if (272 < cx && cx < 320 && 220 < cy && cy < 240) {
				overlay.onKey(-7);
			}
			return;
		}
		currentWidget.onPointerPressed(cx, cy);
	}

	public final void pointerReleased(int cx, int cy) {
		if (currentWidget == null || busy || pendingIndex != -1 || transitioning || state == 3) {
			return;
		}
		if (overlay != null) {
			return;
		}
		currentWidget.onPointerReleased(cx, cy);
	}

	public final void pointerDragged(int cx, int cy) {
		if (currentWidget == null || busy || pendingIndex != -1 || transitioning || state == 3) {
			return;
		}
		if (overlay != null) {
			return;
		}
	}

	/**
	 * keyCode is cleared before the guards, so a release always unblocks the next keyPressed, even
	 * during a swap.
	 */
	public final void keyReleased(int keyCode) {
		try {
			this.keyCode = 0;
			if (currentWidget == null || busy || pendingIndex != -1 || transitioning) {
				return;
			}
			if (state != 3) {
				currentWidget.onKeyReleased(keyCode);
			}
		} catch (Exception exception11) {
		}
	}

	/**
	 * Replaces any open overlay; updateFrame drops the new one once its closed flag is set.
	 */
	public final void setOverlay(boolean help) {
		overlay = null;
		overlay = new OverlayMenu(this, help);
	}

	/**
	 * The resumed flag makes a repeated hide a no-op; a key still held is released so that the
	 * keyPressed guard is not left blocked.
	 */
	public final void hideNotify() {
		if (!resumed) {
			return;
		}
		resumed = false;
		if (busy) {
			return;
		}
		if (keyCode != 0) {
			keyReleased(keyCode);
		}
		if (currentWidget != null) {
			currentWidget.onHide();
		}
		if (!muted) {
			state = 3;
			if (session != null) {
				session.pause();
			}
		}
	}

	/**
	 * The session is not resumed here; it stays paused in state 3 until keyPressed or
	 * pointerPressed resumes it.
	 */
	public final void showNotify() {
		if (resumed) {
			return;
		}
		resumed = true;
		keyCode = 0;
		if (busy) {
			return;
		}
		if (currentWidget != null) {
			currentWidget.onShow();
		}
	}

	/**
	 * Only hideNotify reads muted: when it is set, hiding neither enters state 3 nor pauses the
	 * session.
	 */
	public final void setMuted(boolean val) {
		if (muted == val) {
			return;
		}
		muted = val;
	}

	// accessors used by the render thread and the frame task

	static boolean isRunning(GameScreen screen) {
		return screen.running;
	}

	static boolean isRedrawPending(GameScreen screen) {
		return screen.redrawPending;
	}

	static byte getState(GameScreen screen) {
		return screen.state;
	}

	static byte setState(GameScreen screen, byte state) {
		screen.state = state;
		return state;
	}

	static boolean isResumed(GameScreen screen) {
		return screen.resumed;
	}

	static boolean isPainting(GameScreen screen) {
		return screen.painting;
	}

	static BaseScreen getCurrentWidget(GameScreen screen) {
		return screen.currentWidget;
	}

	static boolean isBusy(GameScreen screen) {
		return screen.busy;
	}

	static byte getPendingIndex(GameScreen screen) {
		return screen.pendingIndex;
	}

	static void requestWidget(GameScreen screen, byte index) {
		screen.showWidget(index);
	}

	static byte clearPendingIndex(GameScreen screen) {
		screen.pendingIndex = -1;
		return -1;
	}

	/**
	 * While true, showWidget only records the requested index in pendingIndex, for the caller to
	 * act on later through requestWidget.
	 */
	static boolean setDeferring(GameScreen screen, boolean deferring) {
		screen.deferring = deferring;
		return deferring;
	}

	static long setLastTime(GameScreen screen, long lastTime) {
		screen.lastTime = lastTime;
		return lastTime;
	}

	// advances the current widget, or drops the overlay once it has closed
	static void updateFrame(GameScreen screen) {
		try {
			if (screen.currentWidget == null) {
				return;
			}
			// Screens are not advanced while paused in state 3 or during a swap.
			if (screen.state == 3) {
				return;
			}
			if (screen.busy) {
				return;
			}
			// An open overlay freezes the current screen's update; a closed overlay is dropped on
			// the next tick.
			if (screen.overlay != null) {
				if (screen.overlay.closed) {
					screen.overlay = null;
					return;
				}
			} else {
				screen.currentWidget.update();
			}
		} catch (Exception ex) {
			return;
		}
	}

	static long incrementTickCount(GameScreen screen) {
		// Returns the count from before the increment, as Java post-increment does.
		return screen.tickCount++;
	}

	static long getLastTime(GameScreen screen) {
		return screen.lastTime;
	}

	static long getStartTime(GameScreen screen) {
		return screen.startTime;
	}

	static long resetTickCount(GameScreen screen) {
		screen.tickCount = 0L;
		return 0L;
	}

	static long setStartTime(GameScreen screen, long startTime) {
		screen.startTime = startTime;
		return startTime;
	}

	static byte incrementCounter(GameScreen screen) {
		return screen.counter++;
	}

	static {
		// lineHeight is one pixel more than wideCharWidth, the width of a single fixed character
		// in the small system font.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (short) (GameScreen.font.charWidth('\u56fd') + 1);
		wideCharWidth = (short) GameScreen.font.charWidth('\u56fd');
	}
}
