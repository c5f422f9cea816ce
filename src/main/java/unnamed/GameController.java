package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Engine.Midlet;

// the script (/script.txt: "@N" starts event N, then one command a line, words split by spaces), the scenes
// (1 menu, 2 shop, 3 battle, 4 map), the message box, the walking player, SMS orders and the saved games
public final class GameController {
	// "more games" entries, three each: text, url, picture name (properties MoreGames1.. "text|url|picture")
	public static Vector moreGames;
	// while true the splash screen stays at its transition
	public static boolean startRequested;

	/**
	 * Pictures added with this order are the one whose number saveGame keeps.
	 */
	static final int SAVED_ORDER = 2147483646;
	/**
	 * Directions 0 down, 1 left, 2 up, 3 right, matching KEYS and walkState - 1. y grows downward.
	 */
	private static final int[] DX = { 0, -1, 0, 1 };
	private static final int[] DY = { 1, 0, -1, 0 };
	// the InputState keys of the directions down, left, up, right
	private static final int[] KEYS = { 2, 1, 0, 3 };
	/**
	 * Four text lines plus 8 pixels of padding, sitting 22 pixels above the bottom of the
	 * 240-pixel screen.
	 */
	private static final int BOX_H = 4 * GameScreen.lineHeight + 8;
	private static final int BOX_Y = 240 - 22 - BOX_H;

	private final GameScreen owner;
	public ShopScreen shop;
	public BattleScreen battle;
	// the party in battle order, and every hero who joined
	Vector party = new Vector();
	Vector heroes = new Vector();
	int money;
	int resultCode;
	// things the script waits for: a message box, a battle, a camera move, a scrolling picture
	int busyCount;
	int pendingCount;
	boolean billingActive;
	boolean inputBlocked;
	CommandQueue commandQueue = new CommandQueue();
	String[] dateLabels = new String[3];
	// gold and experience multipliers of battles
	boolean goldDoubled;
	boolean expDoubled;
	int[] rewardFactors = { 2, 2 };
	// the level caps, and the one in force
	int[] levelCaps = { 10, 20, GameUtil.topLevel };
	int levelCapIndex;
	MessageBox sayBox = new MessageBox();
	int pendingScene;
	int currentScene;
	boolean useMapColor;
	int[] mapColor = new int[3];
	// the events of the toolbar's shortcut buttons 1..3 (-1: none)
	int[] toolbarEvents = { -1, -1, -1, -1 };
	EffectLayer2 pictures;
	private Hashtable events = new Hashtable();
	private int mapId;
	private boolean boxWaits;
	private int boxTicks;
	private SmsOrderDialog order;
	// the number of the picture kept in saved games (order 2147483646)
	private int savedPicture = -1;
	// the fade under way: the level it goes to, by step a frame (step 0: none)
	private int fadeTarget;
	private int fadeStep;
	// the sprite that sparkles (-1: none)
	private int sparkleSprite = -1;

	public GameController(GameScreen owner) {
		this.owner = owner;
		pictures = new EffectLayer2(owner);
		try {
			String[] lines = GameUtil.readLines(getClass().getResourceAsStream("/script.txt"));
			Vector event = null;
			for (int i = 0; i < lines.length; ++i) {
				// Lines must not be empty, and commands must follow an "@" line. Either case
				// throws, and the catch keeps the events read so far.
				if (lines[i].charAt(0) == '@') {
					// A repeated "@N" replaces the earlier event.
					events.put(new Integer(GameUtil.parseValue(lines[i].substring(1))), event = new Vector());
				} else if (lines[i].charAt(0) != '#') {
					event.addElement(GameUtil.split(lines[i], ' '));
				}
			}
		} catch (Exception e) {
			GameUtil.handleError("script:" + e);
		}
		String ad;
		// Reads MoreGames1, 2 and so on until the first missing number. Each entry is padded to
		// three fields.
		for (int i = 1; (ad = Midlet.getProperty("MoreGames" + i)) != null; ++i) {
			String[] parts = GameUtil.split(ad, '|');
			if (moreGames == null) {
				moreGames = new Vector();
			}
			for (int j = 0; j < 3; ++j) {
				moreGames.addElement(j < parts.length ? parts[j] : "");
			}
		}
	}

	// runs a script command now (immediate) or after the ones queued before it
	void checkConditional(String[] command, boolean immediate) {
		if (immediate) {
			run(command);
		} else {
			commandQueue.add(command);
		}
	}

	private void run(String[] c) {
		String op = c[0];
		if (op.equals("trigger")) {
			Vector event = (Vector) events.get(new Integer(GameUtil.parseValue(c[1])));
			// Inserting from last to first at the head runs the event in file order before what
			// was queued: queue [x] with event [a, b] becomes [a, b, x].
			for (int i = event == null ? 0 : event.size(); --i >= 0;) {
				commandQueue.insert(0, event.elementAt(i));
			}
		} else if (op.equals("if")) {
			// "if r=N" compares resultCode with N. On a mismatch it skips queued commands through
			// the matching "end", counting nested ifs. On a match the "end" later runs as an
			// unknown command and does nothing.
			if (resultCode != GameUtil.parseValue(c[1].substring(c[1].indexOf('=') + 1))) {
				for (int depth = 1; depth > 0 && commandQueue.sequence.length > 0;) {
					String skipped = ((String[]) commandQueue.next())[0];
					depth += skipped.equals("if") ? 1 : skipped.equals("end") ? -1 : 0;
				}
			}
		} else if (op.equals("info")) {
			if (c.length <= 2) {
				say(-1, c[1], null, true);
			} else {
				// A fourth word of 1 waits for a key. Otherwise the box also closes after c[2]
				// frames.
				say(c.length > 3 && GameUtil.parseValue(c[3]) == 1 ? -1 : -2, c[1], null, true, GameUtil.parseValue(c[2]));
			}
		} else if (op.equals("choose")) {
			choose(c[2], c[3]);
		} else if (op.equals("ptext")) {
			choose(GameUtil.strings[GameUtil.parseValue(c[2])], GameUtil.strings[28]);
		} else if (op.equals("sendmsg")) {
			handleBilling(c);
		} else if (op.equals("money")) {
			money += GameUtil.parseValue(c[1]);
		} else if (op.equals("stage")) {
			switchScene(GameUtil.parseValue(c[1]));
		} else if (op.equals("state")) {
			restoreParty(GameUtil.parseValue(c[1]), GameUtil.parseValue(c[2]));
		} else if (op.equals("join")) {
			Fighter hero = new Fighter(GameUtil.parseValue(c[1]), false);
			heroes.addElement(hero);
			// The party holds at most 3. Later heroes join heroes only.
			if (party.size() < 3) {
				party.addElement(hero);
			}
		} else if (op.equals("item")) {
			FontLoader.addItem(GameUtil.parseValue(c[1]), GameUtil.parseValue(c[2]));
		} else if (op.equals("map")) {
			loadMap(GameUtil.parseValue(c[1]));
			// Cells are 24 pixels. Sprite 0 of group "0" becomes the player in enterMap.
			addSprite(0, "0", GameUtil.parseValue(c[2]) * 24, GameUtil.parseValue(c[3]) * 24);
			enterMap();
		} else if (op.equals("npc")) {
			addSprite(GameUtil.parseValue(c[1]), c[4], GameUtil.parseValue(c[2]) * 24, GameUtil.parseValue(c[3]) * 24);
		} else if (op.equals("fight")) {
			// Holds the script while the battle runs.
			++busyCount;
			switchScene(3);
			battle.loadBattle(c, owner.screen.mapName);
		} else if (op.equals("shop")) {
			ShopScreen.cashMode = c[1].equals("buy");
			shop.pages.removeAllElements();
			for (int i = 2; i < c.length; ++i) {
				// Unknown ids add null pages.
				shop.pages.addElement(FontLoader.getItem(GameUtil.parseValue(c[i])));
			}
			switchScene(2);
		} else if (op.equals("pic") || op.equals("scrollpic") || op.equals("timerpic") || op.equals("ripplepic")) {
			// timerpic range id event: runs event every 20 + random(range) frames; ripplepic - x y
			int order = GameUtil.parseValue(c[1]);
			int kind = op.equals("pic") ? 1 : op.equals("scrollpic") ? 2 : op.equals("timerpic") ? 3 : 4;
			pictures.addElement(kind, GameUtil.parseValue(c[2]), GameUtil.parseValue(c[3]), order, c);
			if (order == SAVED_ORDER) {
				// Only the SAVED_ORDER picture's number is kept for saves.
				savedPicture = GameUtil.parseValue(c[4]);
			}
		} else if (op.equals("unpic")) {
			pictures.removeElement(GameUtil.parseValue(c[1]));
		} else if (op.equals("camera")) {
			MapScreen map = owner.screen;
			// The +12 is half a cell, so the camera aims at the cell's centre.
			map.targetDx = GameUtil.parseValue(c[1]) * 24 + 12;
			map.targetDy = GameUtil.parseValue(c[2]) * 24 + 12;
			map.scrollSpeed = GameUtil.parseValue(c[3]);
			map.scrolling = true;
			++busyCount;
		} else if (op.equals("monsters")) {
			owner.gameUtil.monsterIds = numbers(c);
		} else if (op.equals("rewards")) {
			owner.gameUtil.rewards = numbers(c);
		} else if (op.equals("toolbar")) {
			for (int i = 1; i < 4; ++i) {
				// Words 1..3 fill slots 1..3. Slot 0 stays -1.
				toolbarEvents[i] = GameUtil.parseValue(c[i]);
			}
		} else if (op.equals("mapstate")) {
			owner.screen.state = GameUtil.parseValue(c[1]);
		} else if (op.equals("bars")) {
			owner.screen.showBars = c[1].equals("1");
		} else if (op.equals("fade")) {
			// to the colour r g b up to level 0..255 (0: the map again), by step a frame; the script waits
			if (!owner.screen.showFade) {
				// A fade starting from the map begins at level 0. One already showing continues
				// from its current level.
				GameUtil.fadeLevel = 0;
			}
			for (int i = 0; i < 3; ++i) {
				GameUtil.fadeColor[i] = GameUtil.parseValue(c[i + 1]);
			}
			fadeTarget = GameUtil.parseValue(c[4]);
			// The step is at least 1, since step 0 means no fade.
			fadeStep = Math.max(1, GameUtil.parseValue(c[5]));
			owner.screen.showFade = true;
			++busyCount;
		} else if (op.equals("dark")) {
			// dark around the player but for N cells each side (0: off)
			MapScreen map = owner.screen;
			map.barRows = GameUtil.parseValue(c[1]);
			map.barTiles = FontLoader.load("system_15");
			map.showCheckBar = map.barRows > 0;
		} else if (op.equals("mapcolor")) {
			// a plain colour r g b in place of the map's tiles ("mapcolor -1": the tiles again)
			useMapColor = c.length > 3;
			for (int i = 0; useMapColor && i < 3; ++i) {
				mapColor[i] = GameUtil.parseValue(c[i + 1]);
			}
		} else if (op.equals("icon")) {
			// tile N of GameUtil.iconSheet over sprite id (-1: none)
			owner.screen.findSprite(GameUtil.parseValue(c[1])).iconId = GameUtil.parseValue(c[2]);
		} else if (op.equals("sparkle")) {
			// the sparkle over sprite id (-1: none)
			sparkleSprite = GameUtil.parseValue(c[1]);
		} else if (op.equals("double")) {
			// a paid reward: battles give rewardFactors[0] times the gold (0) or rewardFactors[1] times the experience (1)
			goldDoubled |= c[1].equals("0");
			expDoubled |= c[1].equals("1");
		} else if (op.equals("levelcap")) {
			// a paid unlock: the next level cap of levelCaps
			levelCapIndex = Math.min(levelCapIndex + 1, levelCaps.length - 1);
		}
	}

	private static int[] numbers(String[] c) {
		int[] values = new int[c.length - 1];
		for (int i = 0; i < values.length; ++i) {
			values[i] = GameUtil.parseValue(c[i + 1]);
		}
		return values;
	}

	// a frame: pictures, sparkle and fade, then the SMS order or the message box, then the queued commands while
	// nothing holds them
	void update() {
		updatePictures();
		owner.screen.pendingEffectSprite = sparkleSprite;
		if (fadeStep > 0) {
			int level = GameUtil.fadeLevel;
			// Moves toward the target without passing it. From 200 to 0 by 30 it goes 170, 140, …,
			// 20, 0, then releases the script.
			GameUtil.fadeLevel = level < fadeTarget ? Math.min(level + fadeStep, fadeTarget) : Math.max(level - fadeStep, fadeTarget);
			if (GameUtil.fadeLevel == fadeTarget) {
				owner.screen.showFade = fadeTarget > 0;
				fadeStep = 0;
				--busyCount;
			}
		}
		if (order != null) {
			runOrder();
		} else if (!sayBox.isReady()) {
			runBox();
		}
		// Only when nothing else holds the map. (24, 230) and (296, 230) lie in the bottom corners
		// of the 320x240 screen.
		if (order == null && sayBox.isReady() && busyCount == 0 && commandQueue.sequence.length == 0
				&& currentScene == 4 && GameScreen.getCurrentWidget(owner) == owner.screen) {
			// the soft keys on the map are the toolbar's soft-key buttons (out of the screen's tick, which defers switches)
			if (InputState.pressed(5, false)) {
				owner.screen.onPointerPressed(24, 230);
			} else if (InputState.pressed(6, false)) {
				owner.screen.onPointerPressed(296, 230);
			}
		}
		// Runs as many commands in one frame as it can, until one makes the script wait.
		while (order == null && sayBox.isReady() && busyCount == 0 && commandQueue.sequence.length > 0) {
			run((String[]) commandQueue.next());
		}
		inputBlocked = order != null || !sayBox.isReady();
	}

	void paint(Graphics g) {
		if (currentScene == 4) {
			paintPictures(g);
		}
		if (!sayBox.isReady()) {
			GameUtil.drawBorderWithColors(g, 4, BOX_Y, 312, BOX_H, GameUtil.panelColors);
			sayBox.paint(g);
			ListState choices = sayBox.choices;
			if (choices != null) {
				choices.paint(owner.screen, g, 0, -1, -1, 100, -1);
			}
		}
		SmsOrderDialog o = order;
		if (o != null) {
			o.paint(g);
		}
	}

	void say(int mode, String text, Object extra, boolean wait) {
		say(mode, text, extra, wait, 0);
	}

	// mode -1 waits for a key, -2 also closes after ticks frames; wait holds the script while it shows
	void say(int mode, String text, Object extra, boolean wait, int ticks) {
		// the key that brought the message up does not close it
		InputState.consume();
		// A waiting box that is replaced releases its hold first, so busyCount counts one box at
		// most.
		if (!sayBox.isReady() && boxWaits) {
			--busyCount;
		}
		sayBox.setText(text, 10, BOX_Y + 4, 300, BOX_H - 8, GameUtil.textColor, Graphics.TOP | Graphics.LEFT);
		sayBox.mode = mode;
		sayBox.listLevel = 0;
		boxTicks = ticks;
		boxWaits = wait;
		if (wait) {
			++busyCount;
		}
		inputBlocked = true;
	}

	// text with the options "a|b|..."; the chosen index goes to resultCode
	private void choose(String text, String options) {
		say(1, text, null, true);
		Vector v = new Vector();
		GameUtil.addItems(v, GameUtil.split(options, '|'), null, null);
		sayBox.choices = new ListState(new Vector[] { null, v });
		sayBox.listLevel = 10;
	}

	private void runBox() {
		if (sayBox.choices != null) {
			// When pollKeys returns 2, the cursor row becomes resultCode.
			if (sayBox.choices.pollKeys() == 2) {
				resultCode = sayBox.choices.cursor;
				closeBox();
			}
			return;
		}
		// Keys 4, 5 and 6 close the box. A timed box counts down only in frames without one of
		// those keys. Up calls scroll(1) and down calls scroll(6).
		if (InputState.pressed(4, false) || InputState.pressed(5, false) || InputState.pressed(6, false)
				|| sayBox.mode == -2 && --boxTicks <= 0) {
			closeBox();
		} else if (InputState.pressed(0, false)) {
			sayBox.scroll(1);
		} else if (InputState.pressed(2, false)) {
			sayBox.scroll(6);
		}
		// Consumed every frame so keys do not reach the map beneath the box.
		InputState.consume();
	}

	private void closeBox() {
		sayBox.close();
		if (boxWaits) {
			--busyCount;
		}
		InputState.consume();
	}

	void handleBilling(String[] command) {
		billingActive = true;
		owner.setMuted(true);
		int point = GameUtil.parseValue(command[1]);
		order = new SmsOrderDialog(command[1]);
		// the billing point: property paypoint<N> "price in yuan,service name"
		GameUtil.decodeCheatCodes(Midlet.getProperty("paypoint" + point));
		order.start(GameUtil.parseValue(GameUtil.cheatCodeA), point, GameUtil.cheatCodeB);
	}

	private void runOrder() {
		int[] keys = { 5, 6, 0, 2 };
		// Soft keys 5 and 6 and up and down become -6, -7, Canvas.UP and Canvas.DOWN for the
		// dialog. Only the first key pressed counts.
		int[] actions = { -6, -7, 1, 6 };
		for (int i = 0; i < keys.length; ++i) {
			if (InputState.pressed(keys[i], false)) {
				order.onKey(actions[i]);
				break;
			}
		}
		InputState.consume();
		String status = order.update()[0];
		// Status 2 gives resultCode 1 and status 3 gives 0. Any other status keeps the order open
		// and the script waiting.
		if ("2".equals(status) || "3".equals(status)) {
			resultCode = "2".equals(status) ? 1 : 0;
			order = null;
			billingActive = false;
			owner.setMuted(false);
		}
	}

	// the keys pressed for the scene left do not reach the next one
	void switchScene(int scene) {
		InputState.reset();
		pendingScene = scene;
		owner.showWidget(scene == 1 ? owner.menuScreen : scene == 2 ? shop
				: scene == 3 ? battle : owner.screen);
		currentScene = scene;
	}

	private void loadMap(int id) {
		MapScreen map = owner.screen;
		// The old map's picture leaves the cache before the name changes.
		FontLoader.unload(map.mapName);
		mapId = id;
		map.mapName = "mappic_" + id;
		map.readMap(new DataInputStream(getClass().getResourceAsStream("/mapdata/" + id + ".map")));
		// Every sprite goes, so the player and the NPCs must be added again after a map load.
		while (map.sprites.size() > 0) {
			map.removeSprite(((MapSprite) map.sprites.elementAt(0)).id);
		}
	}

	private void enterMap() {
		MapScreen map = owner.screen;
		// Sprite 0 must exist by now.
		map.player = map.findSprite(0);
		map.player.behavior = this;
		map.updateBaseY();
		map.needRedraw = true;
		switchScene(4);
		owner.setTransition(false);
	}

	// a sprite of /sprite/<group>.sp2, sharing the animation of its group
	private MapSprite addSprite(int id, String group, int x, int y) {
		MapScreen map = owner.screen;
		MapSprite sprite = new MapSprite();
		sprite.id = id;
		sprite.group = group;
		sprite.x = x;
		sprite.y = y;
		for (int i = 0; i < map.sprites.size(); ++i) {
			MapSprite other = (MapSprite) map.sprites.elementAt(i);
			// Sprites of one group share a single Animation, so a sequence set on one changes them
			// all.
			if (group.equals(other.group)) {
				sprite.anim = other.anim;
			}
		}
		if (sprite.anim == null) {
			sprite.anim = new Animation("/sprite/" + group + ".sp2", "/sprite/" + group, true);
			sprite.anim.setSequence(0);
		}
		map.sprites.addElement(sprite);
		return sprite;
	}

	// the player's behaviour: walks cell by cell with the arrows, FIRE runs the event of the cell it faces; a cell's
	// event runs as it steps in, else the count of steps to the next random battle runs down
	void update(MapSprite s) {
		MapScreen map = owner.screen;
		if (s.walkState != 0) {
			int d = s.walkState - 1;
			// 4 pixels a frame, so one cell takes 6 frames. The sprite must start on the 24-pixel
			// grid.
			s.x += DX[d] * 4;
			s.y += DY[d] * 4;
			if (s.x % 24 == 0 && s.y % 24 == 0) {
				s.walkState = 0;
				// Sequence d is standing and 4 + d is walking, as in walk.
				s.anim.setSequence(d);
				int event = eventAt(s.x / 24, s.y / 24);
				if (event > 0) {
					checkConditional(new String[] { "trigger", String.valueOf(event) }, false);
				} else if (--map.baseY <= 0) {
					map.updateBaseY();
					if (owner.gameUtil.monsterIds.length > 0) {
						checkConditional(new String[] { "fight", "0", "0", String.valueOf(mapId), "-1" }, false);
					}
				}
			}
			return;
		}
		// No new step while anything holds the script.
		if (currentScene != 4 || busyCount > 0 || inputBlocked || commandQueue.sequence.length > 0) {
			return;
		}
		if (InputState.pressed(4, false)) {
			InputState.consume();
			int event = eventAt(s.x / 24 + DX[s.facing], s.y / 24 + DY[s.facing]);
			if (event > 0) {
				checkConditional(new String[] { "trigger", String.valueOf(event) }, false);
			}
		} else {
			for (int d = 0; d < 4; ++d) {
				// Directions are tried as down, left, up, right, and only the first one held
				// moves.
				if (InputState.pressed(KEYS[d], true)) {
					walk(s, d);
					return;
				}
			}
		}
	}

	private void walk(MapSprite s, int d) {
		MapScreen map = owner.screen;
		s.facing = d;
		int col = s.x / 24 + DX[d];
		int row = s.y / 24 + DY[d];
		// The cell is free only inside the map and when no other sprite stands in it.
		boolean free = col >= 0 && row >= 0 && col < map.mapCols && row < map.mapRows;
		for (int i = 0; free && i < map.sprites.size(); ++i) {
			MapSprite other = (MapSprite) map.sprites.elementAt(i);
			free = other == s || other.x / 24 != col || other.y / 24 != row;
		}
		if (free) {
			s.walkState = d + 1;
			s.anim.setSequence(4 + d);
		} else {
			s.anim.setSequence(d);
		}
	}

	// the event id of a cell of the map's event layer, 0 for none
	private int eventAt(int col, int row) {
		MapScreen map = owner.screen;
		if (col < 0 || row < 0 || col >= map.mapCols || row >= map.mapRows) {
			return 0;
		}
		// The masking reads the entry as 0..255.
		return map.triggerIds[row * map.mapCols + col] & 0xFF;
	}

	private void updatePictures() {
		EffectLayer2 layer = pictures;
		++layer.timer.tick;
		for (int i = 0; !layer.busy && i < layer.elements.size(); ++i) {
			EffectEntry e = (EffectEntry) layer.elements.elementAt(i);
			int[] v = e.values;
			// For type 2, a speed of -1 means finished and speed 0 jumps straight to the end. v[8]
			// sets the frames between moves.
			if (e.type == 2 && v[6] >= 0 && (v[6] == 0 || layer.timer.tick % Math.max(1, v[8]) == 0)) {
				// Directions 0 and 1 scroll within the view height, and 2 and 3 within the width.
				// Directions 0 and 2 raise the offset.
				int view = v[2] < 2 ? v[4] : v[3];
				v[5] += v[2] == 0 || v[2] == 2 ? v[6] : -v[6];
				// With extent 480, view 240 and speed 8, the offset stops at 240, and the script
				// and pending counts are released.
				if (v[6] == 0 || v[5] <= 0 || v[5] + view >= v[7]) {
					v[5] = Math.max(0, Math.min(v[5], v[7] - view));
					v[6] = -1;
					--busyCount;
					--pendingCount;
				}
			} else if (e.type == 3 && --v[0] <= 0) {
				// Restarts at 20 frames plus random(range).
				v[0] = GameUtil.randomMod(v[4]) + 20;
				checkConditional(new String[] { "trigger", String.valueOf(v[2]) }, false);
			}
		}
	}

	private void paintPictures(Graphics g) {
		EffectLayer2 layer = pictures;
		for (int i = 0; !layer.busy && i < layer.elements.size(); ++i) {
			EffectEntry e = (EffectEntry) layer.elements.elementAt(i);
			int[] v = e.values;
			// Reset for each entry, since types 2 and 4 narrow the clip.
			g.setClip(0, 0, 320, 240);
			if (e.type == 1) {
				e.image.draw(g, v[0], v[1]);
			} else if (e.type == 2) {
				g.setClip(v[0], v[1], v[3], v[4]);
				g.drawImage(e.image.sheet, v[0] - (v[2] < 2 ? 0 : v[5]), v[1] - (v[2] < 2 ? v[5] : 0), 20);
			} else if (e.type == 4 && layer.effectImage != null) {
				Image ripple = layer.effectImage;
				int size = ripple.getHeight();
				// The ripple is a strip of square frames, each as wide as the picture is high,
				// changing every 4 ticks. A 96x24 strip has 4 frames.
				int frame = layer.timer.tick / 4 % Math.max(1, ripple.getWidth() / size);
				g.setClip(v[1], v[0], size, size);
				g.drawImage(ripple, v[1] - frame * size, v[0], 20);
			}
		}
		g.setClip(0, 0, 320, 240);
	}

	// who: a party index or -1 for all; amount: HP and MP given back, -1 for all of them; the dead come back
	void restoreParty(int who, int amount) {
		for (int i = 0; i < party.size(); ++i) {
			if (who == -1 || who == i) {
				Fighter f = (Fighter) party.elementAt(i);
				f.dead = false;
				// Amount -1 refills to the maxima, equipment included.
				f.adjustStat(3, 0, amount == -1 ? f.getStat(2, 3) : amount, true);
				f.adjustStat(5, 0, amount == -1 ? f.getStat(4, 3) : amount, true);
			}
		}
	}

	// one level up with leftover experience left; false at the level cap, where the experience stops short of it
	boolean levelUp(Fighter f, int leftover) {
		int level = f.getStat(0, 0);
		if (level >= levelCaps[levelCapIndex] || level >= GameUtil.topLevel) {
			// At the cap the experience is set one below the next threshold. At level 10 with 2300
			// needed, it becomes 2299.
			f.adjustStat(1, 0, DamageTable.expTable[level] - 1 - f.getStat(1, 0), false);
			return false;
		}
		f.adjustStat(0, 0, 1, false);
		f.adjustStat(1, 0, leftover - f.getStat(1, 0), false);
		for (int stat = 2; stat <= 9; ++stat) {
			if (stat != 3 && stat != 5) {
				// Stats 2, 4 and 6..9 each grow by a tenth plus 1, so 45 becomes 50.
				f.adjustStat(stat, 0, f.getStat(stat, 0) / 10 + 1, false);
			}
		}
		return true;
	}

	void resumeInput() {
		inputBlocked = false;
	}

	// slot 1..3 into the record store "save<slot>"
	boolean saveGame(int slot, boolean allowed) {
		if (!allowed) {
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// loadGame reads these fields in exactly this order. Any change to one must follow in
			// the other, and older records will no longer read. The time comes first so
			// loadDateInfo reads only that.
			out.writeLong(System.currentTimeMillis());
			out.writeInt(money);
			out.writeInt(resultCode);
			out.writeInt(mapId);
			Vector sprites = owner.screen.sprites;
			out.writeInt(sprites.size());
			for (int i = 0; i < sprites.size(); ++i) {
				MapSprite s = (MapSprite) sprites.elementAt(i);
				out.writeInt(s.id);
				out.writeUTF(s.group);
				out.writeInt(s.x);
				out.writeInt(s.y);
			}
			out.writeInt(heroes.size());
			for (int i = 0; i < heroes.size(); ++i) {
				Fighter f = (Fighter) heroes.elementAt(i);
				out.writeInt(f.id);
				// Party order after a load follows hero order.
				out.writeBoolean(party.contains(f));
				out.writeBoolean(f.dead);
				writeNumbers(out, f.stats);
				writeShorts(out, f.skills);
				writeShorts(out, f.equipped);
			}
			out.writeBoolean(goldDoubled);
			out.writeBoolean(expDoubled);
			out.writeInt(levelCapIndex);
			ItemData[] items = FontLoader.items;
			out.writeInt(items.length);
			for (int i = 0; i < items.length; ++i) {
				// Counts are stored by id, with 0 for gaps.
				out.writeInt(items[i] == null ? 0 : items[i].count);
			}
			writeNumbers(out, toolbarEvents);
			writeNumbers(out, owner.gameUtil.monsterIds);
			writeNumbers(out, owner.gameUtil.rewards);
			// Darkness that is off is saved as 0.
			out.writeInt(owner.screen.showCheckBar ? owner.screen.barRows : 0);
			out.writeInt(savedPicture);
			pictures.writeState(out);
			GameUtil.writeRecord("save" + slot, bytes.toByteArray());
			loadDateInfo();
			return true;
		} catch (Exception e) {
			GameUtil.handleError("save:" + e);
			return false;
		}
	}

	// false when the slot holds no game
	boolean loadGame(int slot) {
		byte[] data = GameUtil.readRecord("save" + slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The save time is not needed here.
			in.readLong();
			money = in.readInt();
			resultCode = in.readInt();
			// loadMap removes every sprite before the saved ones are added.
			loadMap(in.readInt());
			for (int i = in.readInt(); i > 0; --i) {
				int id = in.readInt();
				// Arguments are evaluated left to right, so group, x and y are read in the order
				// they were written.
				addSprite(id, in.readUTF(), in.readInt(), in.readInt());
			}
			heroes.removeAllElements();
			party.removeAllElements();
			for (int i = in.readInt(); i > 0; --i) {
				Fighter f = new Fighter(in.readInt(), false);
				heroes.addElement(f);
				if (in.readBoolean()) {
					party.addElement(f);
				}
				f.dead = in.readBoolean();
				// The line from /fighter.txt is replaced by the saved values.
				f.stats = readNumbers(in);
				f.skills = readShorts(in);
				f.equipped = readShorts(in);
			}
			goldDoubled = in.readBoolean();
			expDoubled = in.readBoolean();
			levelCapIndex = in.readInt();
			ItemData[] items = FontLoader.items;
			// The saved table may differ in length from the current one. Extra ids are ignored,
			// and ids not saved keep their current counts.
			for (int i = in.readInt(), id = 0; id < i; ++id) {
				int count = in.readInt();
				if (id < items.length && items[id] != null) {
					items[id].count = count;
				}
			}
			toolbarEvents = readNumbers(in);
			owner.gameUtil.monsterIds = readNumbers(in);
			owner.gameUtil.rewards = readNumbers(in);
			// Runs "dark" again so the bar tiles are loaded.
			run(new String[] { "dark", String.valueOf(in.readInt()) });
			savedPicture = in.readInt();
			if (pictures.readState(in) != null) {
				EffectEntry e = pictures.current;
				e.type = 1;
				e.id = SAVED_ORDER;
				e.image = FontLoader.load("/s" + savedPicture + ".png");
				pictures.elements.addElement(e);
			}
			// Needs sprite 0 among the saved sprites.
			enterMap();
			return true;
		} catch (Exception e) {
			GameUtil.handleError("load:" + e);
			return false;
		}
	}

	// the labels of the three slots: the date of the save, or strings[26]
	void loadDateInfo() {
		for (int i = 0; i < 3; ++i) {
			byte[] data = GameUtil.readRecord("save" + (i + 1));
			// An empty or unreadable slot keeps this label, since the catch swallows the failure.
			dateLabels[i] = GameUtil.strings[26];
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(new DataInputStream(new ByteArrayInputStream(data)).readLong()));
				// Calendar.MONTH counts from 0, hence the +1. The label reads "YYYY-MM-DD hh:mm".
				dateLabels[i] = c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
						+ " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
			} catch (Exception e) {
			}
		}
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	private static void writeNumbers(DataOutputStream out, int[] values) throws java.io.IOException {
		// Length first, which readNumbers and readShorts rely on.
		out.writeInt(values.length);
		for (int i = 0; i < values.length; ++i) {
			out.writeInt(values[i]);
		}
	}

	private static int[] readNumbers(DataInputStream in) throws java.io.IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readInt();
		}
		return values;
	}

	private static void writeShorts(DataOutputStream out, short[] values) throws java.io.IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; ++i) {
			out.writeShort(values[i]);
		}
	}

	private static short[] readShorts(DataInputStream in) throws java.io.IOException {
		short[] values = new short[in.readInt()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readShort();
		}
		return values;
	}
}
