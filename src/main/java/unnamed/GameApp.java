package unnamed;

import javax.microedition.lcdui.Canvas;

import Engine.Midlet;

public abstract class GameApp extends Canvas {
	public GameUtil gameUtil = new GameUtil();
	public GameController controller;
	// the in-game menu; the music player is audio
	public MenuScreen session;
	public Session audio;
	public MapScreen screen;
	public MainMenu mainMenu;
	public int menuEntered;
	// the game-wide data, labels and save switch are held by the GameUtil instance
	public GameUtil saveData = gameUtil;
	public GameUtil gameData = gameUtil;
	public GameUtil labels = gameUtil;

	public void quit() {
		Midlet.instance.destroyApp(true);
		Midlet.instance.notifyDestroyed();
	}
}
