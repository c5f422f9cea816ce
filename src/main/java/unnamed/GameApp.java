package unnamed;

import javax.microedition.lcdui.Canvas;

import Engine.Midlet;

public abstract class GameApp extends Canvas {
	public GameUtil gameUtil = new GameUtil();
	public GameController controller;
	public MenuScreen menuScreen;
	public MapScreen screen;
	public MainMenu mainMenu;
	public int menuEntered;

	public void quit() {
		// Requires startApp to have set Midlet.instance.
		Midlet.instance.destroyApp(true);
		Midlet.instance.notifyDestroyed();
	}
}
