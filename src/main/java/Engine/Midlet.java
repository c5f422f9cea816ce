package Engine;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleScreen;
import unnamed.GameController;
import unnamed.GameScreen;
import unnamed.GameUtil;
import unnamed.MainMenu;
import unnamed.MapScreen;
import unnamed.MenuScreen;
import unnamed.ShopScreen;
import unnamed.SplashScreen;

public class Midlet extends MIDlet {
	public static Midlet instance;
	public static GameScreen canvas;

	protected void startApp() {
		if (canvas != null) {
			// resumed after pauseApp: the canvas is still current
			canvas.showNotify();
			return;
		}
		// instance must be set before the getProperty call below, which returns null while
		// instance is null.
		instance = this;
		GameUtil.hasWapUrl = getProperty("WAPURL") != null;
		canvas = new GameScreen(this);
		canvas.setFullScreenMode(true);
		canvas.controller = new GameController(canvas);
		SplashScreen splash = new SplashScreen();
		canvas.addWidget(splash);
		canvas.addWidget(canvas.mainMenu = new MainMenu());
		canvas.addWidget(canvas.screen = new MapScreen());
		canvas.addWidget(canvas.menuScreen = new MenuScreen());
		canvas.addWidget(canvas.controller.shop = new ShopScreen());
		canvas.addWidget(canvas.controller.battle = new BattleScreen());
		GameUtil.loadSettings(canvas);
		canvas.showWidget(splash);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	// the emulator pauses the MIDlet (e.g. its window is minimised): the game pauses as when its canvas is hidden
	protected void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		// destroyApp can arrive before startApp has built the canvas, and GameApp.quit calls it
		// before notifyDestroyed.
		if (canvas != null) {
			canvas.stop();
		}
	}

	public static String getProperty(String key) {
		// Null until startApp has run.
		return instance == null ? null : instance.getAppProperty(key);
	}

	// a table resource of "key=value" lines, or null when the resource is absent
	public static Hashtable loadTable(String path) {
		try {
			InputStream in = Midlet.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			Hashtable table = new Hashtable();
			String[] lines = GameUtil.readLines(in);
			for (int i = 0; i < lines.length; ++i) {
				int eq = lines[i].indexOf('=');
				// Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". A line
				// without '=' or with an empty key is skipped, and a repeated key keeps the later
				// value.
				if (eq > 0) {
					table.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
				}
			}
			return table;
		} catch (Exception e) {
			return null;
		}
	}
}
