/*
 * Runs a turn-based battle on a 320x240 canvas. loadResources creates the shared vectors, HUD
 * images and animations. loadBattle then fills fighters with the party at indices 0..allyCount-1,
 * followed by the enemies, and bakes the background. releaseResources frees all of it and restores
 * the music. The byte field state holds the battle phase; handleKeyPress, update and queued
 * "ChangeGS" messages all change it, while enemyTurn, actionPending, skillInUse and itemInUse
 * record who is acting. update drains one queued message per call, drives enemy choices, applies
 * hits on animation hit frames and picks the prompt text. paint draws the scene, but it also ends
 * finished attack, skill and item animations and hands over the turn, so the battle only advances
 * while paint runs as well as update.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen {
	/**
	 * Row k holds x,y pairs for a party of k+1 allies, so a slot is read as [count-1][slot<<1] for
	 * x and [count-1][(slot<<1)+1] for y. For example, with two allies slot 1 sits at (270, 140).
	 */
	private short[][] allyPositions = { { 250, 115 }, { 270, 90, 270, 140 }, {
			290, 60, 250, 115, 290, 170 } };
	/**
	 * Mirror of allyPositions for the enemy side, indexed the same way; with three enemies, slot 2
	 * is at (30, 170). Because there are only three rows, enemyCount must stay between 1 and 3.
	 */
	private short[][] enemyPositions = { { 70, 115 }, { 50, 90, 50, 140 }, {
			30, 60, 70, 115, 30, 170 } };
	/**
	 * Per-frame drift of a floating number: drawEffects adds row [frame] to the number's x,y and
	 * removes the number after the last of these 11 rows.
	 */
	private static final byte[][] effectOffsets = { { 1, -2 }, { 1, -2 },
			{ 1, -2 }, { 1, -2 }, { 0, -2 }, { 0, -1 }, { 0, -1 }, { -1, -1 },
			{ -1, 0 }, { 0, 0 }, { 0, 0 } };
	/**
	 * Origin for every HUD anchor read from cursorAnim; the panels are laid out relative to the
	 * screen centre (160, 120).
	 */
	private int centerX = 160;
	private int centerY = 120;
	/**
	 * Maps a "ChangeGS" argument to a battle state, currently one to one for 0..9. An argument
	 * outside that range throws ArrayIndexOutOfBoundsException inside update.
	 */
	private static final byte[] indexTable = { 0, 1, 2, 3, 4, 5, 6, 7,
			8, 9 };
	/**
	 * -1 means paint shows the baked map; any other value selects the row of backgroundColors that
	 * is currently flashing.
	 */
	private byte backgroundIndex = -1;
	/**
	 * Position inside the flashing row; paint advances it by one on each call.
	 */
	private byte backgroundStep = 0;
	/**
	 * Flash sequences: 0 fills white, 1 fills red, 2 fills black and -1 shows the map. A skill
	 * frame with flash value n starts row n-1.
	 */
	private static final byte[][] backgroundColors = { { 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2,
			2 }, { 1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2 }, { 1, 1, -1, -1, 1, 1, -1, -1, 1,
			1, -1, -1 }, { 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1 } };
	/**
	 * Shared list whose contents depend on state: skills in state 3, inventory in state 4 and shop
	 * goods in state 5. pendingItem, and pendingSkill for allies, are indices into it.
	 */
	private Vector itemList = null;
	/**
	 * Allies occupy indices 0..allyCount-1 and enemies the indices after them. Every index
	 * arithmetic in the class relies on this layout.
	 */
	private Vector fighters = null;
	/**
	 * Floating numbers created on hits; drawEffects moves them and removes them.
	 */
	private Vector effects = null;
	/**
	 * FIFO of String[] commands whose first element names the command ("info", "ChangeGS",
	 * "ExitFight" or "ptext"). update removes one per call while the controller is idle.
	 */
	private Vector pendingMessages = null;
	/**
	 * Animation of the current skill or item. It is created when an action is confirmed, or in
	 * update for an enemy skill, and paint releases it and nulls it once playAt reports
	 * completion.
	 */
	private Animation skillAnim = null;
	/**
	 * HUD layout animation. Its pose is set by the code, and its getState selects which panel
	 * paint draws and which animations update advances; getX/getY and the getSlot* methods supply
	 * anchor points and boxes.
	 */
	private Animation cursorAnim = null;
	/**
	 * Selection marker drawn over fighters and over the highlighted command entry.
	 */
	private Animation effectAnim = null;
	/**
	 * Row marker drawn beside the selected list entry and the buy-panel option.
	 */
	private Animation listCursorAnim = null;
	/**
	 * One portrait per ally; three slots match the at most three ally positions.
	 */
	private Animation[] fighterAnims = new Animation[3];
	/**
	 * Font used for floating numbers whose effect type is 0; numberFontB serves type 1.
	 */
	private String numberFontA = "system_6";
	private String numberFontB = "system_7";
	private String message = "";
	/**
	 * HUD instruction text, recomputed at the end of each update.
	 */
	private String prompt = "";
	private Graphics mapGraphics = null;
	private DataInputStream mapReader = null;
	private byte state = 0;
	private byte[] mapTiles = null;
	/**
	 * Index into fighters of the acting fighter: an ally index while the player chooses, or an
	 * absolute enemy index (>= allyCount) while an enemy acts.
	 */
	private int selectedFighter = 0;
	/**
	 * Its meaning depends on context. For player attacks and enemy-targeted player skills or items
	 * it is an enemy slot (0..enemyCount-1). For enemy melee and ally-targeted choices it is an
	 * ally index. For enemy skills of types 20 and 22 it is an absolute index into fighters.
	 */
	private int targetIndex = 0;
	private int enemyCount = 0;
	private int allyCount = 0;
	/**
	 * Frame at which a hit was last applied. A hit frame can stay on screen for several updates,
	 * and this value keeps it from applying damage twice; it is reset to -1 when an action starts.
	 */
	private int lastSkillFrame = -1;
	/**
	 * Same guard as lastSkillFrame, but for background flash frames.
	 */
	private int lastCursorFrame = -1;
	/**
	 * Visible row of the list cursor; the selected entry is listPage + listRow.
	 */
	private int listRow = 0;
	/**
	 * Index of the first visible entry, i.e. the scroll offset.
	 */
	private int listPage = 0;
	/**
	 * Highlighted command in state 1. On confirm, 0 opens attack targeting, 1 the skill list, 2
	 * the item list, 3 the shop and 4 the billing request. Arrow keys move between them as a cross
	 * with 0 in the middle.
	 */
	private int menuState = 0;
	/**
	 * -1 when no skill is chosen. For an ally it is an index into itemList; for an enemy it is an
	 * id taken from Fighter.skills and looked up through FontLoader.getItem.
	 */
	private int pendingSkill = -1;
	/**
	 * -1 when nothing is chosen; otherwise an index into itemList for the item or shop entry being
	 * used.
	 */
	private int pendingItem = -1;
	/**
	 * Buy-panel row 0, 1 or 2, meaning 1, 3 or 10 units at 1x, 3x or 10x the price.
	 */
	private int priceTier = 0;
	/**
	 * Full-width bar graphic; paint clips it to the filled fraction instead of scaling it.
	 */
	private Image hpImage = null;
	private Image mpImage = null;
	private Image digitImage = null;
	private Image mapImage = null;
	private Image mapBuffer = null;
	private Image scrollUpImage = null;
	private Image scrollDownImage = null;
	private Image barFrameImage = null;
	private Image buyImage = null;
	/**
	 * Set from params[2] == 1. It enables command 4 and makes a defeat send a billing request
	 * instead of exiting.
	 */
	private boolean autoFight = false;
	/**
	 * True from the confirmation of an action until its animation ends in paint; while true,
	 * handleKeyPress ignores every key.
	 */
	private boolean actionPending = false;
	private boolean itemInUse = false;
	private boolean skillInUse = false;
	/**
	 * True while enemies act. The player cannot give input, and the HUD shows the party overview.
	 */
	private boolean enemyTurn = false;
	private boolean buyPanelOpen = false;
	/**
	 * Set after a successful escape so that state 6 stops rolling again before ExitFight is
	 * processed.
	 */
	private boolean battleEnded = false;
	/**
	 * A billing request is outstanding. Its outcome is read from controller.resultCode once
	 * busyCount <= 1 and billingActive is false, and the flag is then cleared.
	 */
	private boolean messageSent = false;
	/**
	 * Lets the victory branch grant experience, gold and drops only once.
	 */
	private boolean rewardPending = true;
	/**
	 * Blocks all key input while a shop billing request is outstanding; the state 5 branch of
	 * update clears it.
	 */
	private boolean waitingServer = false;
	/**
	 * Pixel offset that scrolls long descriptions upward. Negative values hold the text still for
	 * a while before scrolling starts.
	 */
	private int scrollTick = 0;
	/**
	 * Music track and loop count saved by loadResources and restored by releaseResources.
	 */
	private int savedTrack = 0;
	private int savedLoops = 0;

	/**
	 * Builds the battlefield from params. [2] is the auto flag, [3] is a map id (negative for a
	 * prebuilt picture), [4] is the enemy count (-1 for random) and [5...] are enemy ids.
	 * loadResources must run first, because this method adds to the fighters vector created there.
	 * Any exception ends loading silently with whatever was set so far.
	 */
	public final void loadBattle(String[] params, String mapInfo) {
		try {
			// The value is not kept; a non-numeric entry throws here and aborts the load.
			Integer.parseInt(params[1]);
			autoFight = Integer.parseInt(params[2]) == 1;
			// Takes the single character after the first underscore as the tileset name; for
			// example "a_3b" selects /mappic/3.png.
			String mapPrefix = mapInfo.substring(mapInfo.indexOf("_") + 1,
					mapInfo.indexOf("_") + 2);
			// A negative id names a finished background; -5 loads /mappic/5.png, and no tile data
			// is read.
			if (Integer.parseInt(params[3]) < 0) {
				mapBuffer = Image.createImage("/mappic/"
						+ (-Integer.parseInt(params[3])) + ".png");
			} else {
				mapImage = Image.createImage("/mappic/" + mapPrefix + ".png");
				// Off-screen buffer that receives the tiles once; paint then blits it as a whole
				// each frame.
				mapBuffer = Image.createImage(320, 240);
				mapGraphics = mapBuffer.getGraphics();
				mapReader = new DataInputStream(getClass()
						.getResourceAsStream(
								"/mapdata/" + params[3] + ".map"));
				// Map header: width and height as ints and one skipped byte, followed by
				// width*height tile bytes in row-major order.
				int mapW = mapReader.readInt();
				int mapH = mapReader.readInt();
				mapReader.readByte();
				mapTiles = new byte[mapW * mapH];
				mapReader.readFully(mapTiles, 0, mapW * mapH);
				// Only the top-left 14x11 tiles are baked; at 24 px each they cover 336x264,
				// enough for the 320x240 screen.
				for (int row = 0; row < 11; row++) {
					for (int col = 0; col < 14; col++) {
						int tile;
						// Java bytes are signed, so adding 256 maps -1..-128 to 255..128 and gives
						// tile ids 0..255.
						if ((tile = mapTiles[row * mapW + col]) < 0) {
							tile += 256;
						}
						// Tile 0 leaves the cell as it is in the buffer.
						if (tile > 0) {
							// The tileset is a grid of 24 px cells, tileset width / 24 columns
							// wide. With a 240 px sheet, tile 23 is column 3, row 2, so the sheet
							// is drawn at (-72, -48) relative to the cell, and the clip lets only
							// that cell show.
							int offX = -(tile % (mapImage.getWidth() / 24)) * 24;
							int offY = -(tile / (mapImage.getWidth() / 24)) * 24;
							mapGraphics.setClip(col * 24, row * 24, 24, 24);
							mapGraphics.drawImage(mapImage, col * 24 + offX,
									row * 24 + offY, 20);
						}
					}
				}
				mapReader.close();
				// The tileset is needed only for baking, so the reference is dropped afterwards.
				mapImage = null;
			}
			// The party's own Fighter references are added, so any changes made in battle act on
			// the party members themselves.
			allyCount = app.controller.party.size();
			for (int i = 0; i < allyCount; i++) {
				fighters
						.addElement((Fighter) app.controller.party
								.elementAt(i));
				((Fighter) fighters.elementAt(i)).setPosition(
						allyPositions[allyCount - 1][i << 1],
						allyPositions[allyCount - 1][(i << 1) + 1]);
				((Fighter) fighters.elementAt(i)).state = 0;
				// Fallen allies start unready in state 4 (drawn statically); living ones are ready
				// and idle.
				if (!((Fighter) fighters.elementAt(i)).dead) {
					((Fighter) fighters.elementAt(i)).ready = true;
					((Fighter) fighters.elementAt(i)).setState(0);
				} else {
					((Fighter) fighters.elementAt(i)).ready = false;
					((Fighter) fighters.elementAt(i)).setState(4);
				}
				String spriteName = ((Fighter) fighters.elementAt(i)).spriteName;
				// Portrait animation for the HUD, loaded from /system/ani/3_<spriteName>.
				fighterAnims[i] = new Animation("/system/ani/3_" + spriteName
						+ ".sp2", "/system/ani/3_" + spriteName, true);
				fighterAnims[i].setPose(0);
			}
			enemyCount = GameUtil.parseValue(params[4]);
			if (enemyCount == -1) {
				// A random count is drawn; it has to land in 1..3, because enemyPositions has only
				// three rows.
				enemyCount = GameUtil.randomRange(1, 4);
				for (int i = 0; i < enemyCount; i++) {
					// Each random enemy gets a random entry of monsterIds and is placed at its
					// slot from the row for the final count.
					fighters
							.addElement(new Fighter(
									app.gameUtil.monsterIds[GameUtil
											.randomRange(
													0,
													app.gameUtil.monsterIds.length)],
									true));
					((Fighter) fighters.elementAt(allyCount + i)).setPosition(
							enemyPositions[enemyCount - 1][i << 1],
							enemyPositions[enemyCount - 1][(i << 1) + 1]);
					((Fighter) fighters.elementAt(allyCount + i)).state = 0;
					((Fighter) fighters.elementAt(allyCount + i)).ready = true;
				}
			} else {
				// Explicit enemies read their ids from params[5] onward, one per enemy.
				for (int i = 0; i < enemyCount; i++) {
					fighters.addElement(new Fighter(GameUtil
							.parseValue(params[i + 5]), true));
					((Fighter) fighters.elementAt(allyCount + i)).setPosition(
							enemyPositions[enemyCount - 1][i << 1],
							enemyPositions[enemyCount - 1][(i << 1) + 1]);
					((Fighter) fighters.elementAt(allyCount + i)).state = 0;
					((Fighter) fighters.elementAt(allyCount + i)).ready = true;
				}
			}
			// Preselects the first living ally. The return leaves the method once it is found; if
			// every ally is dead, selectedFighter keeps its old value.
			for (int i = 0; i < allyCount; i++) {
				if (!((Fighter) fighters.elementAt(i)).dead) {
					selectedFighter = i;
					return;
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Loads the HUD assets, creates the four vectors and resets every turn flag. It must run
	 * before loadBattle. It also saves the current music and switches to track 1. Exceptions are
	 * swallowed, which can leave some fields null.
	 */
	public final void loadResources() {
		try {
			FontLoader.load(numberFontA, 12, 12);
			FontLoader.load(numberFontB, 12, 12);
			cursorAnim = new Animation("/system/ani/0.sp2", "/system/ani/0",
					true);
			effectAnim = new Animation("/system/ani/1.sp2", "/system/ani/1",
					true);
			listCursorAnim = new Animation("/system/ani/2.sp2", "/system/ani/2",
					true);
			cursorAnim.setPose(0);
			effectAnim.setPose(0);
			barFrameImage = Image.createImage("/system/99.png");
			hpImage = Image.createImage("/system/100.png");
			mpImage = Image.createImage("/system/101.png");
			digitImage = Image.createImage("/system/102.png");
			scrollUpImage = Image.createImage("/system/103.png");
			scrollDownImage = Image.createImage("/system/104.png");
			buyImage = Image.createImage("/system/105.png");
			Image.createImage("/system/10.png");
			fighters = new Vector();
			effects = new Vector();
			itemList = new Vector();
			pendingMessages = new Vector();
			menuState = 0;
			battleEnded = false;
			actionPending = false;
			itemInUse = false;
			skillInUse = false;
			enemyTurn = false;
			buyPanelOpen = false;
			messageSent = false;
			rewardPending = true;
			waitingServer = false;
			// Remembered here so that releaseResources can restore the music that played before
			// the battle.
			savedTrack = this.app.session.track;
			savedLoops = this.app.session.loops;
			this.app.session.play(1, -1);
		} catch (Exception ex) {
		}
	}

	/**
	 * Frees the fonts and animations, drops the images and vectors, and restores the saved music.
	 * Only the first allyCount portrait slots are released, matching those filled by loadBattle.
	 * Since cursorAnim ends up null, any later update returns right after draining messages.
	 */
	public final void releaseResources() {
		FontLoader.unload("system_6");
		FontLoader.unload("system_7");
		cursorAnim.release();
		cursorAnim = null;
		effectAnim.release();
		effectAnim = null;
		listCursorAnim.release();
		listCursorAnim = null;
		for (int i = 0; i < allyCount; i++) {
			fighterAnims[i].release();
			fighterAnims[i] = null;
		}
		mapBuffer = null;
		mapGraphics = null;
		mapImage = null;
		buyImage = null;
		fighters = null;
		effects = null;
		hpImage = null;
		mpImage = null;
		digitImage = null;
		itemList = null;
		state = 0;
		this.app.session.play(savedTrack, savedLoops);
	}

	/**
	 * Draws one frame in layers: background or flash colour, then fighters, then the overlay for
	 * the battle state, then the HUD panel chosen by cursorAnim's state, then the floating
	 * numbers. Finishing an attack, skill or item also happens here, including the turn hand-over
	 * that follows it.
	 */
	public final void paint(Graphics g) {
		if (backgroundIndex == -1) {
			g.drawImage(mapBuffer, 0, 0, 20);
		} else {
			// Flash codes map to colours: 0 is 0xFFFFFF white, 1 is 0xFF0000 red, 2 is black and
			// -1 is the map.
			if (backgroundColors[backgroundIndex][backgroundStep] == 0) {
				g.setColor(16777215);
				g.fillRect(0, 0, 320, 240);
			} else if (backgroundColors[backgroundIndex][backgroundStep] == 1) {
				g.setColor(16711680);
				g.fillRect(0, 0, 320, 240);
			} else if (backgroundColors[backgroundIndex][backgroundStep] == 2) {
				g.setColor(0);
				g.fillRect(0, 0, 320, 240);
			} else if (backgroundColors[backgroundIndex][backgroundStep] == -1) {
				g.drawImage(mapBuffer, 0, 0, 20);
			}
			// Advances the flash by one step per paint. When the step reaches length-1 (11 for the
			// 12-entry rows), the index returns to -1, so steps 0..10 are shown over 11 frames and
			// the map then comes back.
			backgroundIndex = ++backgroundStep == backgroundColors[backgroundIndex].length - 1 ? (byte) -1
					: backgroundIndex;
			if (backgroundIndex == -1) {
				backgroundStep = 0;
			}
		}
		// frameIdx walks the ally list and enemyIdx the enemy list; the loop ends when both are
		// used up.
		int frameIdx = 0;
		int enemyIdx = 0;
		// For each side count, the fighter indices of that side; the enemy lists start at
		// allyCount, because enemies follow the allies in fighters.
		int[][] idx = { { 0 }, { 0, 1 }, { 0, 1, 2 } };
		int[][] eidx = { { allyCount }, { allyCount, allyCount + 1 },
				{ allyCount, allyCount + 1, allyCount + 2 } };
		// draw order: the side that is acting is drawn last
		while (true) {
			// On the enemy turn allies are drawn first and enemies last; otherwise the enemies
			// come first.
			int fi;
			if (enemyTurn) {
				if (frameIdx < idx[allyCount - 1].length) {
					fi = idx[allyCount - 1][frameIdx];
					frameIdx++;
				} else {
					if (enemyIdx >= eidx[enemyCount - 1].length) {
						break;
					}
					fi = eidx[enemyCount - 1][enemyIdx];
					enemyIdx++;
				}
			} else if (enemyIdx < eidx[enemyCount - 1].length) {
				fi = eidx[enemyCount - 1][enemyIdx];
				enemyIdx++;
			} else {
				if (frameIdx >= idx[allyCount - 1].length) {
					break;
				}
				fi = idx[allyCount - 1][frameIdx];
				frameIdx++;
			}
			Fighter fighter;
			// Fighter state 0 is idle, 1 a melee attack, 2 casting, 3 hurt and 4 down. States 1
			// and 3 play a one-shot animation through updateAnim, and their completion is handled
			// when it returns true.
			switch ((fighter = (Fighter) fighters.elementAt(fi)).state) {
			case 0:
				fighter.draw(g);
				break;
			case 1:
				// A finished melee animation sends the attacker back to its slot and re-evaluates
				// the turn.
				if (fighter.updateAnim(g)) {
					if (fighter.isEnemy) {
						// For an enemy attacker, selectedFighter is absolute, so allyCount is
						// subtracted to get its slot. With 2 allies, the enemy at index 3 returns
						// to enemy slot 1.
						fighter.setPosition(enemyPositions[enemyCount - 1][selectedFighter
								- allyCount << 1],
								enemyPositions[enemyCount - 1][(selectedFighter
										- allyCount << 1) + 1]);
						fighter.setState(0);
						enemyTurn = false;
						actionPending = false;
						// Defeat (8) is assumed until a living ally is found, which resets state
						// to 0.
						state = 8;
						for (int i = 0; i < allyCount; i++) {
							if (!((Fighter) fighters.elementAt(i)).dead) {
								state = 0;
							}
						}
						// Enemies that are still ready keep the enemy turn. Otherwise the round
						// ends and every living ally becomes ready again.
						for (int i = allyCount; i < enemyCount + allyCount; i++) {
							Fighter e;
							if ((e = (Fighter) fighters.elementAt(i)).ready
									&& !e.dead && state != 8) {
								enemyTurn = true;
								break;
							}
						}
						if (!enemyTurn) {
							for (int i = 0; i < allyCount; i++) {
								Fighter a;
								if (!(a = (Fighter) fighters.elementAt(i)).dead) {
									a.ready = true;
								}
							}
						}
					} else {
						fighter.setPosition(allyPositions[allyCount - 1][selectedFighter << 1],
								allyPositions[allyCount - 1][(selectedFighter << 1) + 1]);
						fighter.setState(0);
						state = 0;
						actionPending = false;
						// The enemy turn starts only when no living ally is still ready.
						enemyTurn = true;
						for (int i = 0; i < allyCount; i++) {
							Fighter a;
							if ((a = (Fighter) fighters.elementAt(i)).ready
									&& !a.dead && state != 8) {
								enemyTurn = false;
								break;
							}
						}
						// Victory (7) is assumed unless some enemy is still alive.
						state = 7;
						for (int i = allyCount; i < enemyCount + allyCount; i++) {
							if (!((Fighter) fighters.elementAt(i)).dead) {
								state = 0;
							}
						}
						// When the turn passes to the enemies, every living enemy is made ready
						// for its action.
						if (enemyTurn) {
							for (int i = allyCount; i < enemyCount + allyCount; i++) {
								Fighter e;
								if (!(e = (Fighter) fighters.elementAt(i)).dead) {
									e.ready = true;
								}
							}
						}
					}
					// Moves the selection to the first ready, living ally. If none exists,
					// selectedFighter stays where it was.
					for (int i = 0; i < allyCount; i++) {
						Fighter a;
						if ((a = (Fighter) fighters.elementAt(i)).ready
								&& !a.dead) {
							selectedFighter = i;
							break;
						}
					}
					targetIndex = 0;
					// While the player has input, the HUD shows the actor panel (pose 0). During
					// the enemy turn, victory or defeat it switches to the party overview (pose
					// 5), with portraits in pose 1.
					if (!enemyTurn && state != 8 && state != 7) {
						cursorAnim.setPose(0);
						for (int i = 0; i < allyCount; i++) {
							fighterAnims[i].setPose(0);
						}
					} else {
						cursorAnim.setPose(5);
						for (int j = 0; j < allyCount; j++) {
							fighterAnims[j].setPose(1);
						}
					}
				}
				break;
			case 2:
				fighter.draw(g);
				break;
			case 3:
				if (fighter.updateAnim(g)) {
					fighter.setState(0);
				}
				break;
			case 4:
				fighter.draw(g);
				break;
			default:
				break;
			}
		}
		// Overlays that depend on the battle state, drawn over the fighters.
		switch (state) {
		case 0:
			if (!enemyTurn) {
				effectAnim.draw(g, allyPositions[allyCount - 1][selectedFighter << 1],
						allyPositions[allyCount - 1][(selectedFighter << 1) + 1]);
			}
			break;
		case 2:
			// While the player picks an attack target, a marker and a name panel with an HP bar
			// sit over that enemy. The bar is 70 px at full and takes the integer percentage
			// first: hp 30 of 120 gives 25 * 70 / 100 = 17 px.
			if (!actionPending && !enemyTurn) {
				effectAnim.draw(g, enemyPositions[enemyCount - 1][targetIndex << 1],
						enemyPositions[enemyCount - 1][(targetIndex << 1) + 1]);
				Fighter fighter;
				int hp = (fighter = (Fighter) fighters.elementAt(targetIndex + allyCount)).getStat(3, 0);
				int maxHp = fighter.getStat(2, 3);
				effectAnim.draw(g, enemyPositions[enemyCount - 1][targetIndex << 1],
						enemyPositions[enemyCount - 1][(targetIndex << 1) + 1]);
				GameUtil.drawBorderWithColors(g, enemyPositions[enemyCount - 1][targetIndex << 1],
						enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20, 86, 41, GameUtil.panelColors);
				g.setColor(16777215);
				GameUtil.drawText(g, fighter.name, enemyPositions[enemyCount - 1][targetIndex << 1] + 8,
						enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20 + 8);
				g.setColor(16777215);
				g.drawRect(enemyPositions[enemyCount - 1][targetIndex << 1] + 8,
						enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20 + 8
								+ 20, 71, 6);
				g.setColor(16711680);
				g.fillRect(enemyPositions[enemyCount - 1][targetIndex << 1] + 8 + 1,
						enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20 + 8 + 20 + 1,
						hp * 100 / maxHp * 70 / 100, 5);
			}
			break;
		case 3:
			// Target preview before a player skill starts, chosen by skill type. Types 20 and 22
			// mark the chosen ally, 21, 23 and 26 every living ally, 24 the chosen enemy with its
			// HP panel, and 25 and 27 every living enemy.
			if (pendingSkill != -1 && !enemyTurn && !skillInUse) {
				switch (((ItemData) itemList.elementAt(pendingSkill)).type) {
				case 20:
					effectAnim.draw(g, allyPositions[allyCount - 1][targetIndex << 1],
							allyPositions[allyCount - 1][(targetIndex << 1) + 1]);
					break;
				case 21:
				case 26:
					for (int bx = 0; bx < allyCount; bx++) {
						if (!((Fighter) fighters.elementAt(bx)).dead) {
							effectAnim.draw(g, allyPositions[allyCount - 1][bx << 1],
									allyPositions[allyCount - 1][(bx << 1) + 1]);
						}
					}
					break;
				case 22:
					effectAnim.draw(g, allyPositions[allyCount - 1][targetIndex << 1],
							allyPositions[allyCount - 1][(targetIndex << 1) + 1]);
					break;
				case 23:
					for (int bx = 0; bx < allyCount; bx++) {
						if (!((Fighter) fighters.elementAt(bx)).dead) {
							effectAnim.draw(g, allyPositions[allyCount - 1][bx << 1],
									allyPositions[allyCount - 1][(bx << 1) + 1]);
						}
					}
					break;
				case 24: {
					Fighter fighter;
					int hp = (fighter = (Fighter) fighters.elementAt(targetIndex + allyCount)).getStat(3, 0);
					int maxHp = fighter.getStat(2, 3);
					effectAnim.draw(g, enemyPositions[enemyCount - 1][targetIndex << 1],
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1]);
					GameUtil.drawBorderWithColors(g, enemyPositions[enemyCount - 1][targetIndex << 1],
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20, 86, 41, GameUtil.panelColors);
					g.setColor(16777215);
					GameUtil.drawText(g, fighter.name, enemyPositions[enemyCount - 1][targetIndex << 1] + 8,
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20 + 8);
					g.setColor(16777215);
					g.drawRect(enemyPositions[enemyCount - 1][targetIndex << 1] + 8,
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20 + 8
									+ 20, 71, 6);
					g.setColor(16711680);
					g.fillRect(enemyPositions[enemyCount - 1][targetIndex << 1] + 8 + 1,
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] - 20 + 8 + 20 + 1,
							hp * 100 / maxHp * 70 / 100, 5);
					break;
				}
				case 25:
				case 27:
					for (int bx = 0; bx < enemyCount; bx++) {
						Fighter fighter2;
						if (!(fighter2 = (Fighter) fighters.elementAt(bx + allyCount)).dead) {
							int hp2 = fighter2.getStat(3, 0);
							int maxHp2 = fighter2.getStat(2, 3);
							effectAnim.draw(g, enemyPositions[enemyCount - 1][bx << 1],
									enemyPositions[enemyCount - 1][(bx << 1) + 1]);
							GameUtil.drawBorderWithColors(g,
									enemyPositions[enemyCount - 1][bx << 1], enemyPositions[enemyCount - 1][(bx << 1) + 1] - 20,
									86, 41, GameUtil.panelColors);
							g.setColor(16777215);
							GameUtil.drawText(g,
									fighter2.name,
									enemyPositions[enemyCount - 1][bx << 1] + 8,
									enemyPositions[enemyCount - 1][(bx << 1) + 1] - 20 + 8);
							g.setColor(16777215);
							g.drawRect(enemyPositions[enemyCount - 1][bx << 1] + 8,
									enemyPositions[enemyCount - 1][(bx << 1) + 1] - 20 + 8
											+ 20, 71, 6);
							g.setColor(16711680);
							g.fillRect(enemyPositions[enemyCount - 1][bx << 1] + 8 + 1,
									enemyPositions[enemyCount - 1][(bx << 1) + 1] - 20 + 8
											+ 20 + 1, hp2 * 100 / maxHp2 * 70 / 100, 5);
						}
					}
					break;
				default:
					break;
				}
			} else if (pendingSkill != -1 && skillInUse && skillAnim != null) {
				boolean done = false;
				Fighter fighter;
				if ((fighter = (Fighter) fighters.elementAt(selectedFighter)).isEnemy) {
					switch (FontLoader.getItem(pendingSkill).type) {
					case 20:
					case 22:
						// For an enemy, targetIndex of type 20/22 is absolute, so allyCount is
						// subtracted to find the enemy slot it points at.
						if (skillAnim.playAt(
								g,
								new int[] {
										enemyPositions[enemyCount - 1][targetIndex - allyCount << 1],
										enemyPositions[enemyCount - 1][(targetIndex - allyCount << 1) + 1] })) {
							done = true;
						}
						break;
					case 21:
					case 23:
					case 25:
						// Area types play once at the screen centre rather than at each target.
						if (skillAnim.playAt(g, new int[] { 160, 120 })) {
							done = true;
						}
						break;
					case 24:
						if (skillAnim
								.playAt(
										g,
										new int[] {
												allyPositions[allyCount - 1][targetIndex << 1],
												allyPositions[allyCount - 1][(targetIndex << 1) + 1] })) {
							done = true;
						}
						break;
					case 26: {
						// Flattens one x,y pair per slot, so 2 enemies give {x0, y0, x1, y1} taken
						// straight from the position row.
						int[] points = new int[enemyCount << 1];
						for (int p = 0; p < points.length; p += 2) {
							points[p] = enemyPositions[enemyCount - 1][p];
							points[p + 1] = enemyPositions[enemyCount - 1][p + 1];
						}
						if (skillAnim.playAt(g, points)) {
							done = true;
						}
						break;
					}
					case 27: {
						int[] points2 = new int[allyCount << 1];
						for (int p2 = 0; p2 < points2.length; p2 += 2) {
							points2[p2] = allyPositions[allyCount - 1][p2];
							points2[p2 + 1] = allyPositions[allyCount - 1][p2 + 1];
						}
						if (skillAnim.playAt(g, points2)) {
							done = true;
						}
						break;
					}
					default:
						break;
					}
					// The enemy skill is done: the caster goes idle and the turn rules match those
					// of a finished enemy melee.
					if (done) {
						fighter.setState(0);
						state = 0;
						pendingSkill = -1;
						skillInUse = false;
						actionPending = false;
						enemyTurn = false;
						state = 8;
						for (int i = 0; i < allyCount; i++) {
							if (!((Fighter) fighters.elementAt(i)).dead) {
								state = 0;
							}
						}
						for (int i = allyCount; i < enemyCount + allyCount; i++) {
							Fighter e;
							if ((e = (Fighter) fighters.elementAt(i)).ready && !e.dead && state != 8) {
								enemyTurn = true;
								break;
							}
						}
						if (!enemyTurn) {
							for (int i = 0; i < allyCount; i++) {
								Fighter a;
								if (!(a = (Fighter) fighters.elementAt(i)).dead) {
									a.ready = true;
								}
							}
						}
					}
				} else {
					// Ally skill: type 24 plays at the enemy slot targetIndex, 26 at every ally
					// slot and 27 at every enemy slot.
					switch (((ItemData) itemList.elementAt(pendingSkill)).type) {
					case 20:
					case 22:
						if (skillAnim
								.playAt(
										g,
										new int[] {
												allyPositions[allyCount - 1][targetIndex << 1],
												allyPositions[allyCount - 1][(targetIndex << 1) + 1] })) {
							done = true;
						}
						break;
					case 21:
					case 23:
					case 25:
						if (skillAnim.playAt(g, new int[] { 160, 120 })) {
							done = true;
						}
						break;
					case 24:
						if (skillAnim
								.playAt(
										g,
										new int[] {
												enemyPositions[enemyCount - 1][targetIndex << 1],
												enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] })) {
							done = true;
						}
						break;
					case 26: {
						int[] points = new int[allyCount << 1];
						for (int p = 0; p < points.length; p += 2) {
							points[p] = allyPositions[allyCount - 1][p];
							points[p + 1] = allyPositions[allyCount - 1][p + 1];
						}
						if (skillAnim.playAt(g, points)) {
							done = true;
						}
						break;
					}
					case 27: {
						int[] points2 = new int[enemyCount << 1];
						for (int p2 = 0; p2 < points2.length; p2 += 2) {
							points2[p2] = enemyPositions[enemyCount - 1][p2];
							points2[p2 + 1] = enemyPositions[enemyCount - 1][p2 + 1];
						}
						if (skillAnim.playAt(g, points2)) {
							done = true;
						}
						break;
					}
					default:
						break;
					}
					// The ally skill is done: the enemy turn begins only if no living ally is
					// still ready, and victory is set if every enemy is down.
					if (done) {
						fighter.setState(0);
						state = 0;
						pendingSkill = -1;
						skillInUse = false;
						actionPending = false;
						enemyTurn = true;
						for (int i = 0; i < allyCount; i++) {
							Fighter a;
							if ((a = (Fighter) fighters.elementAt(i)).ready
									&& !a.dead && state != 8) {
								enemyTurn = false;
								break;
							}
						}
						state = 7;
						for (int i = allyCount; i < enemyCount + allyCount; i++) {
							if (!((Fighter) fighters.elementAt(i)).dead) {
								state = 0;
							}
						}
						if (enemyTurn) {
							for (int i = allyCount; i < enemyCount + allyCount; i++) {
								Fighter e;
								if (!(e = (Fighter) fighters.elementAt(i)).dead) {
									e.ready = true;
								}
							}
						}
					}
				}
				// After either side's skill: select the next ally, reset the target and HUD poses,
				// and free the skill animation so the next cast loads a fresh one.
				if (done) {
					for (int i = 0; i < allyCount; i++) {
						Fighter a;
						if ((a = (Fighter) fighters.elementAt(i)).ready && !a.dead) {
							selectedFighter = i;
							break;
						}
					}
					targetIndex = 0;
					if (!enemyTurn && state != 8 && state != 7) {
						cursorAnim.setPose(0);
						for (int i = 0; i < allyCount; i++) {
							fighterAnims[i].setPose(0);
						}
					} else {
						cursorAnim.setPose(5);
						for (int i = 0; i < allyCount; i++) {
							fighterAnims[i].setPose(1);
						}
					}
					skillAnim.release();
					skillAnim = null;
				}
			}
			break;
		case 4:
			// Item target preview by type: 0 and 2 mark the chosen ally, 1, 3 and 6 all allies, 4
			// the chosen enemy, and 5 and 7 all enemies.
			if (pendingItem != -1 && !enemyTurn && !itemInUse) {
				switch (((ItemData) itemList.elementAt(pendingItem)).type) {
				case 0:
					effectAnim.draw(g, allyPositions[allyCount - 1][targetIndex << 1],
							allyPositions[allyCount - 1][(targetIndex << 1) + 1]);
					break;
				case 1:
				case 6:
					for (int i = 0; i < allyCount; i++) {
						effectAnim.draw(g, allyPositions[allyCount - 1][i << 1],
								allyPositions[allyCount - 1][(i << 1) + 1]);
					}
					break;
				case 2:
					effectAnim.draw(g, allyPositions[allyCount - 1][targetIndex << 1],
							allyPositions[allyCount - 1][(targetIndex << 1) + 1]);
					break;
				case 3:
					for (int i = 0; i < allyCount; i++) {
						effectAnim.draw(g, allyPositions[allyCount - 1][i << 1],
								allyPositions[allyCount - 1][(i << 1) + 1]);
					}
					break;
				case 4:
					effectAnim.draw(g, enemyPositions[enemyCount - 1][targetIndex << 1],
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1]);
					break;
				case 5:
				case 7:
					for (int i = 0; i < enemyCount; i++) {
						effectAnim.draw(g, enemyPositions[enemyCount - 1][i << 1],
								enemyPositions[enemyCount - 1][(i << 1) + 1]);
					}
					break;
				default:
					break;
				}
			} else if (pendingItem != -1 && !enemyTurn && itemInUse && skillAnim != null) {
				ItemData item = (ItemData) itemList.elementAt(pendingItem);
				boolean done = false;
				switch (item.type) {
				case 0:
					if (skillAnim
							.playAt(
									g,
									new int[] {
											allyPositions[allyCount - 1][targetIndex << 1],
											allyPositions[allyCount - 1][(targetIndex << 1) + 1] })) {
						done = true;
					}
					break;
				case 1:
				case 3:
				case 5:
					if (skillAnim.playAt(g, new int[] { 160, 120 })) {
						done = true;
					}
					break;
				case 2:
					if (skillAnim
							.playAt(
									g,
									new int[] {
											allyPositions[allyCount - 1][targetIndex << 1],
											allyPositions[allyCount - 1][(targetIndex << 1) + 1] })) {
						done = true;
					}
					break;
				case 4:
					if (skillAnim
							.playAt(
									g,
									new int[] {
											enemyPositions[enemyCount - 1][targetIndex << 1],
											enemyPositions[enemyCount - 1][(targetIndex << 1) + 1] })) {
						done = true;
					}
					break;
				case 6: {
					int[] points = new int[allyCount << 1];
					for (int p = 0; p < points.length; p += 2) {
						points[p] = allyPositions[allyCount - 1][p];
						points[p + 1] = allyPositions[allyCount - 1][p + 1];
					}
					if (skillAnim.playAt(g, points)) {
						done = true;
					}
					break;
				}
				case 7: {
					int[] points2 = new int[enemyCount << 1];
					for (int p2 = 0; p2 < points2.length; p2 += 2) {
						points2[p2] = enemyPositions[enemyCount - 1][p2];
						points2[p2 + 1] = enemyPositions[enemyCount - 1][p2 + 1];
					}
					if (skillAnim.playAt(g, points2)) {
						done = true;
					}
					break;
				}
				default:
					break;
				}
				// The item is done: the turn passes to the enemies once no living ally is ready,
				// and the HUD switches to match.
				if (done) {
					state = 0;
					pendingItem = -1;
					itemInUse = false;
					actionPending = false;
					enemyTurn = true;
					for (int i = 0; i < allyCount; i++) {
						Fighter a;
						if ((a = (Fighter) fighters.elementAt(i)).ready
								&& !a.dead && state != 8) {
							enemyTurn = false;
							break;
						}
					}
					if (enemyTurn) {
						for (int i = allyCount; i < enemyCount + allyCount; i++) {
							Fighter e;
							if (!(e = (Fighter) fighters.elementAt(i)).dead) {
								e.ready = true;
							}
						}
					}
					for (int i = 0; i < allyCount; i++) {
						Fighter a;
						if ((a = (Fighter) fighters.elementAt(i)).ready && !a.dead) {
							selectedFighter = i;
							break;
						}
					}
					targetIndex = 0;
					if (enemyTurn) {
						cursorAnim.setPose(5);
						for (int i = 0; i < allyCount; i++) {
							fighterAnims[i].setPose(1);
						}
					} else {
						cursorAnim.setPose(0);
						for (int i = 0; i < allyCount; i++) {
							fighterAnims[i].setPose(0);
						}
					}
					skillAnim.release();
					skillAnim = null;
				}
			}
			break;
		// Defeat. Without the auto flag, the result is set to 0 and an exit is queued. With it,
		// one billing request is sent, guarded by messageSent, and update's state 8 branch acts on
		// its result.
		case 8:
			if (!autoFight) {
				((GameApp) app).controller.resultCode = 0;
				pendingMessages.addElement(new String[] {"ExitFight"});
			} else if (!messageSent) {
				((GameApp) app).controller.handleBilling(new String[] {"sendmsg", "20", "1", "0" });
				messageSent = true;
			}
			break;
		default:
			break;
		}
		// HUD panel. For a pose, anchor n from getX/getY places a part: 0 the portrait, 1 and 2
		// the HP and MP bars, 3 and 4 their numbers, 5 the prompt; 6 and up depend on the panel.
		cursorAnim.draw(g, centerX, centerY);
		int maxHp = 0;
		int hp = 0;
		int maxMp = 0;
		int mp = 0;
		int hpWidth = 0;
		int mpWidth = 0;
		switch (cursorAnim.getState()) {
		case 0: {
			Fighter currentFighter = (Fighter) fighters.elementAt(selectedFighter);
			// During the enemy turn these values stay 0, so both bars are clipped to zero width
			// and the numbers read 0.
			if (!enemyTurn) {
				maxHp = currentFighter.getStat(2, 3);
				hp = currentFighter.getStat(3, 0);
				maxMp = currentFighter.getStat(4, 3);
				mp = currentFighter.getStat(5, 0);
				// Fill width = percentage times image width: 45 of 60 HP on an 80 px bar gives 75
				// * 80 / 100 = 60 px.
				hpWidth = hp * 100 / maxHp * hpImage.getWidth() / 100;
				mpWidth = mp * 100 / maxMp * mpImage.getWidth() / 100;
			}
			fighterAnims[selectedFighter].draw(g, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 0), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 0));
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			// Clipping to the fill width shows only the filled part of the full bar image.
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1),
					hpWidth, hpImage.getHeight());
			g.drawImage(hpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2),
					mpWidth, mpImage.getHeight());
			g.drawImage(mpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			// digitImage holds 11 glyphs side by side, so each is width / 11 wide.
			GameUtil.drawScore(g, digitImage, hp, maxHp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 3), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 3), digitImage
					.getWidth() / 11, digitImage.getHeight());
			GameUtil.drawScore(g, digitImage, mp, maxMp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 4), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 4), digitImage
					.getWidth() / 11, digitImage.getHeight());
			// The full-screen clip is restored before the prompt, because the bars left a narrow
			// clip behind.
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			// Anchor 17 is Graphics.TOP | HCENTER; lifting by half a line height centres the text
			// on the anchor.
			g.drawString(prompt, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 5), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 5)
					- GameScreen.lineHeight / 2, 17);
			break;
		}
		case 1: {
			Fighter currentFighter = (Fighter) fighters.elementAt(selectedFighter);
			if (!enemyTurn) {
				maxHp = currentFighter.getStat(2, 3);
				hp = currentFighter.getStat(3, 0);
				maxMp = currentFighter.getStat(4, 3);
				mp = currentFighter.getStat(5, 0);
				hpWidth = hp * 100 / maxHp * hpImage.getWidth() / 100;
				mpWidth = mp * 100 / maxMp * mpImage.getWidth() / 100;
			}
			fighterAnims[selectedFighter].draw(g, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 0), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 0));
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1),
					hpWidth, hpImage.getHeight());
			g.drawImage(hpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2),
					mpWidth, mpImage.getHeight());
			g.drawImage(mpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			GameUtil.drawScore(g, digitImage, hp, maxHp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 3), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 3), digitImage
					.getWidth() / 11, digitImage.getHeight());
			GameUtil.drawScore(g, digitImage, mp, maxMp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 4), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 4), digitImage
					.getWidth() / 11, digitImage.getHeight());
			// The command marker sits at anchor 6 + menuState, so anchors 6..10 are the five
			// command positions.
			effectAnim.draw(g, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 6 + menuState), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 6 + menuState));
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString(prompt, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 5), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 5)
					- GameScreen.lineHeight / 2, 17);
			break;
		}
		case 2: {
			Fighter currentFighter = (Fighter) fighters.elementAt(selectedFighter);
			if (!enemyTurn) {
				maxHp = currentFighter.getStat(2, 3);
				hp = currentFighter.getStat(3, 0);
				maxMp = currentFighter.getStat(4, 3);
				mp = currentFighter.getStat(5, 0);
				hpWidth = hp * 100 / maxHp * hpImage.getWidth() / 100;
				mpWidth = mp * 100 / maxMp * mpImage.getWidth() / 100;
			}
			fighterAnims[selectedFighter].draw(g, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 0), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 0));
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1),
					hpWidth, hpImage.getHeight());
			g.drawImage(hpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2),
					mpWidth, mpImage.getHeight());
			g.drawImage(mpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			GameUtil.drawScore(g, digitImage, hp, maxHp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 3), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 3), digitImage
					.getWidth() / 11, digitImage.getHeight());
			GameUtil.drawScore(g, digitImage, mp, maxMp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 4), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 4), digitImage
					.getWidth() / 11, digitImage.getHeight());
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString(prompt,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 5), centerY
							+ cursorAnim.getY(cursorAnim.getPose(), 5)
							- GameScreen.lineHeight / 2, 17);
			if (itemList.size() != 0) {
				g.setClip(0, 0, 320, 240);
				// The up arrow appears only once the list has scrolled.
				if (listPage > 0) {
					g.drawImage(scrollUpImage, centerX
							+ cursorAnim.getX(cursorAnim.getPose(), 6), centerY
							+ cursorAnim.getY(cursorAnim.getPose(), 6), 3);
				}
				// The down arrow appears while entries remain below the cursor and the list is
				// longer than the box holds (slot height / 20 rows).
				if ((listPage + listRow < itemList.size() - 1)
						&& (itemList.size() > cursorAnim.getSlotHeight(cursorAnim
								.getPose(), 0) / 20)) {
					g.drawImage(scrollDownImage, centerX
							+ cursorAnim.getX(cursorAnim.getPose(), 7), centerY
							+ cursorAnim.getY(cursorAnim.getPose(), 7), 3);
				}
				int boxX = centerX + cursorAnim.getSlotX(cursorAnim.getPose(), 0);
				int boxY = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 0);
				int boxW = cursorAnim.getSlotWidth(cursorAnim.getPose(), 0);
				int boxH;
				// Each list row is 20 px, so a 100 px box shows 5 entries starting at listPage.
				int rows = (boxH = cursorAnim.getSlotHeight(cursorAnim.getPose(), 0)) / 20;
				g.setColor(16777215);
				g.setClip(boxX, boxY, boxW, boxH);
				for (int r = listPage; r < rows + listPage && r < itemList.size(); r++) {
					g.setClip(0, 0, 320, 240);
					GameUtil.drawText(g, ((ItemData) itemList.elementAt(r)).name, boxX, boxY);
					// The skill's effects[2] is right-aligned at the box edge (anchor 24 = TOP |
					// RIGHT); the same value is checked against MP when casting.
					g.drawString(String.valueOf(((ItemData) itemList.elementAt(r)).effects[2]),
							boxX + boxW, boxY, 24);
					boxY += 20;
				}
				int listTop = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 0);
				listCursorAnim.draw(g, boxX, listTop + listRow * 20);
				int descX = centerX + cursorAnim.getSlotX(cursorAnim.getPose(), 1);
				int descY = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 1);
				int descW = cursorAnim.getSlotWidth(cursorAnim.getPose(), 1);
				int descH = cursorAnim.getSlotHeight(cursorAnim.getPose(), 1);
				// Descriptions wrap by character count: perLine glyphs of wideCharWidth per line.
				int perLine = descW / GameScreen.wideCharWidth;
				String description;
				if ((description = ((ItemData) itemList.elementAt(listPage
						+ listRow)).description) != null) {
					int lines;
					// Lines = ceiling(length / perLine); 25 characters at 12 per line need 3
					// lines.
					if ((lines = description.length() % perLine == 0 ? description.length() / perLine
							: description.length() / perLine + 1) > descH / 20) {
						// Text taller than the box scrolls 1 px per frame until the offset passes
						// lines*20 - descH + 20, then restarts at -20 for a pause. With 5 lines in
						// a 60 px box, the limit is 60.
						if (scrollTick++ > lines * 20 - descH + 20) {
							scrollTick = -20;
						}
					} else {
						scrollTick = 0;
					}
					g.setColor(16777215);
					g.setClip(descX, descY, descW, descH);
					for (int charIdx = 0; charIdx < description.length(); charIdx++) {
						// Character i goes to column i % perLine and line i / perLine, shifted up
						// by scrollTick and clipped to the description box.
						g.drawChar(description.charAt(charIdx), descX + charIdx % perLine
								* GameScreen.wideCharWidth, descY + charIdx / perLine
								* GameScreen.lineHeight - scrollTick, 20);
					}
				}
			}
			break;
		}
		case 3: {
			Fighter fighter = (Fighter) fighters.elementAt(selectedFighter);
			if (!enemyTurn) {
				maxHp = fighter.getStat(2, 3);
				hp = fighter.getStat(3, 0);
				maxMp = fighter.getStat(4, 3);
				mp = fighter.getStat(5, 0);
				hpWidth = hp * 100 / maxHp * hpImage.getWidth() / 100;
				mpWidth = mp * 100 / maxMp * mpImage.getWidth() / 100;
			}
			fighterAnims[selectedFighter].draw(g, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 0), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 0));
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1),
					hpWidth, hpImage.getHeight());
			g.drawImage(hpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2),
					mpWidth, mpImage.getHeight());
			g.drawImage(mpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			GameUtil.drawScore(g, digitImage, hp, maxHp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 3), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 3), digitImage
					.getWidth() / 11, digitImage.getHeight());
			GameUtil.drawScore(g, digitImage, mp, maxMp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 4), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 4), digitImage
					.getWidth() / 11, digitImage.getHeight());
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString(prompt, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 5), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 5)
					- GameScreen.lineHeight / 2, 17);
			if (itemList.size() != 0) {
				int boxX = centerX + cursorAnim.getSlotX(cursorAnim.getPose(), 0);
				int boxY = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 0);
				int boxW = cursorAnim.getSlotWidth(cursorAnim.getPose(), 0);
				int boxH;
				int rows = (boxH = cursorAnim.getSlotHeight(cursorAnim.getPose(), 0)) / 20;
				g.setColor(16777215);
				g.setClip(boxX, boxY, boxW, boxH);
				for (int r = listPage; r < rows + listPage && r < itemList.size(); r++) {
					g.setClip(0, 0, 320, 240);
					GameUtil.drawText(g, ((ItemData) itemList.elementAt(r)).name, boxX, boxY);
					// The inventory list shows each entry's count on the right instead of a cost.
					g.drawString(String.valueOf(((ItemData) itemList.elementAt(r)).count),
							boxX + boxW, boxY, 24);
					boxY += 20;
				}
				int listTop = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 0);
				listCursorAnim.draw(g, boxX, listTop + listRow * 20);
				g.setClip(0, 0, 320, 240);
				if (listPage > 0) {
					g.drawImage(scrollUpImage, centerX
							+ cursorAnim.getX(cursorAnim.getPose(), 6), centerY
							+ cursorAnim.getY(cursorAnim.getPose(), 6), 3);
				}
				if ((listPage + listRow < itemList.size() - 1)
						&& (itemList.size() > cursorAnim.getSlotHeight(cursorAnim
								.getPose(), 0) / 20)) {
					g.drawImage(scrollDownImage, centerX
							+ cursorAnim.getX(cursorAnim.getPose(), 7), centerY
							+ cursorAnim.getY(cursorAnim.getPose(), 7), 3);
				}
				int descX = centerX + cursorAnim.getSlotX(cursorAnim.getPose(), 1);
				int descY = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 1);
				int descW = cursorAnim.getSlotWidth(cursorAnim.getPose(), 1);
				int descH = cursorAnim.getSlotHeight(cursorAnim.getPose(), 1);
				int perLine = descW / GameScreen.wideCharWidth;
				String description;
				if ((description = ((ItemData) itemList.elementAt(listPage
						+ listRow)).description) != null) {
					int lines;
					if ((lines = description.length() % perLine == 0 ? description.length() / perLine
							: description.length() / perLine + 1) > descH / 20) {
						if (scrollTick++ > lines * 20 - descH + 20) {
							scrollTick = -20;
						}
					} else {
						scrollTick = 0;
					}
					g.setColor(16777215);
					g.setClip(descX, descY, descW, descH);
					for (int charIdx = 0; charIdx < description.length(); charIdx++) {
						g.drawChar(description.charAt(charIdx), descX + charIdx % perLine
								* GameScreen.wideCharWidth, descY + charIdx / perLine
								* GameScreen.lineHeight - scrollTick, 20);
					}
				}
			}
			break;
		}
		case 4: {
			Fighter fighter = (Fighter) fighters
					.elementAt(selectedFighter);
			if (!enemyTurn) {
				maxHp = fighter.getStat(2, 3);
				hp = fighter.getStat(3, 0);
				maxMp = fighter.getStat(4, 3);
				mp = fighter.getStat(5, 0);
				hpWidth = hp * 100 / maxHp * hpImage.getWidth() / 100;
				mpWidth = mp * 100 / maxMp * mpImage.getWidth() / 100;
			}
			fighterAnims[selectedFighter].draw(g, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 0), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 0));
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.drawImage(barFrameImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1),
					hpWidth, hpImage.getHeight());
			g.drawImage(hpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 1),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 1), 20);
			g.setClip(centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2),
					mpWidth, mpImage.getHeight());
			g.drawImage(mpImage,
					centerX + cursorAnim.getX(cursorAnim.getPose(), 2),
					centerY + cursorAnim.getY(cursorAnim.getPose(), 2), 20);
			GameUtil.drawScore(g, digitImage, hp, maxHp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 3), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 3), digitImage
					.getWidth() / 11, digitImage.getHeight());
			GameUtil.drawScore(g, digitImage, mp, maxMp, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 4), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 4), digitImage
					.getWidth() / 11, digitImage.getHeight());
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString(prompt, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 5), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 5)
					- GameScreen.lineHeight / 2, 17);
			int boxX = centerX + cursorAnim.getSlotX(cursorAnim.getPose(), 0);
			int boxY = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 0);
			int boxW = cursorAnim.getSlotWidth(cursorAnim.getPose(), 0);
			int boxH;
			int rows = (boxH = cursorAnim.getSlotHeight(cursorAnim.getPose(), 0)) / 20;
			g.setColor(16777215);
			g.setClip(boxX, boxY, boxW, boxH);
			for (int r = listPage; r < rows + listPage && r < itemList.size(); r++) {
				g.setClip(0, 0, 320, 240);
				GameUtil.drawText(g, ((ItemData) itemList.elementAt(r)).name, boxX, boxY);
				// The shop list shows prices, and anchor 8 of this pose shows the current money
				// using buyImage's 10 glyphs.
				g.drawString(String.valueOf(((ItemData) itemList.elementAt(r)).price),
						boxX + boxW, boxY, 24);
				boxY += 20;
			}
			int listTop = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 0);
			listCursorAnim.draw(g, boxX, listTop + listRow * 20);
			g.setClip(0, 0, 320, 240);
			if (listPage > 0) {
				g.drawImage(scrollUpImage, centerX
						+ cursorAnim.getX(cursorAnim.getPose(), 6), centerY
						+ cursorAnim.getY(cursorAnim.getPose(), 6), 3);
			}
			if ((listPage + listRow < itemList.size() - 1)
					&& (itemList.size() > cursorAnim.getSlotHeight(cursorAnim
							.getPose(), 0) / 20)) {
				g.drawImage(scrollDownImage, centerX
						+ cursorAnim.getX(cursorAnim.getPose(), 7), centerY
						+ cursorAnim.getY(cursorAnim.getPose(), 7), 3);
			}
			GameUtil.drawDigits(g, buyImage, app.controller.money, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 8), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 8), (buyImage
					.getWidth() / 10), buyImage.getHeight(), 24);
			int descX = centerX + cursorAnim.getSlotX(cursorAnim.getPose(), 1);
			int descY = centerY + cursorAnim.getSlotY(cursorAnim.getPose(), 1);
			int descW = cursorAnim.getSlotWidth(cursorAnim.getPose(), 1);
			int descH = cursorAnim.getSlotHeight(cursorAnim.getPose(), 1);
			int perLine = descW / GameScreen.wideCharWidth;
			String description;
			if ((description = ((ItemData) itemList.elementAt(listPage
					+ listRow)).description) != null) {
				int lines;
				if ((lines = description.length() % perLine == 0 ? description.length() / perLine
						: description.length() / perLine + 1) > descH / 20) {
					if (scrollTick++ > lines * 20 - descH + 20) {
						scrollTick = -20;
					}
				} else {
					scrollTick = 0;
				}
				g.setColor(16777215);
				g.setClip(descX, descY, descW, descH);
				for (int charIdx = 0; charIdx < description.length(); charIdx++) {
					g.drawChar(description.charAt(charIdx), descX + charIdx % perLine
							* GameScreen.wideCharWidth, descY + charIdx / perLine
							* GameScreen.lineHeight - scrollTick, 20);
				}
			}
			if (buyPanelOpen) {
				ItemData sel = (ItemData) itemList
						.elementAt(pendingItem);
				// The three tiers cost 1x, 3x and 10x the unit price; a 50-gold item shows 50, 150
				// and 500.
				int[] prices = { sel.price, sel.price * 3, sel.price * 10 };
				GameUtil.drawBorderWithColors(g, 105, 70, 110, 100,
						GameUtil.panelColors);
				g.setColor(16777215);
				g.drawString("购买1个", 130, 75, 20);
				g.drawString("购买3个", 130, 95, 20);
				g.drawString("购买10个", 130, 115, 20);
				g.drawString("需要" + prices[priceTier] + "金", 110, 135, 20);
				// The marker steps 20 px per tier, matching the three option lines at y 75, 95 and
				// 115.
				listCursorAnim.draw(g, 130, 75 + priceTier * 20);
			}
			break;
		}
		case 5:
			// Party overview: for ally i, anchor i places the portrait, 3+i and 6+i the HP and MP
			// bars, 9+i and 12+i their numbers, and 15 the prompt.
			for (int i = 0; i < allyCount; i++) {
				int maxHpa = ((Fighter) fighters.elementAt(i)).getStat(2, 3);
				int hpa = ((Fighter) fighters.elementAt(i)).getStat(3, 0);
				int maxMpa = ((Fighter) fighters.elementAt(i)).getStat(4, 3);
				int mpa = ((Fighter) fighters.elementAt(i)).getStat(5, 0);
				int hpWidtha = hpa * 100 / maxHpa * hpImage.getWidth() / 100;
				int mpWidtha = mpa * 100 / maxMpa * mpImage.getWidth() / 100;
				g.drawImage(barFrameImage,
						centerX + cursorAnim.getX(cursorAnim.getPose(), i + 3),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i + 3),
						20);
				g.drawImage(barFrameImage,
						centerX + cursorAnim.getX(cursorAnim.getPose(), i + 6),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i + 6),
						20);
				g.setClip(
						centerX + cursorAnim.getX(cursorAnim.getPose(), i + 3),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i + 3),
						hpWidtha, hpImage.getHeight());
				g.drawImage(hpImage,
						centerX + cursorAnim.getX(cursorAnim.getPose(), i + 3),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i + 3),
						20);
				g.setClip(
						centerX + cursorAnim.getX(cursorAnim.getPose(), i + 6),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i + 6),
						mpWidtha, mpImage.getHeight());
				g.drawImage(mpImage,
						centerX + cursorAnim.getX(cursorAnim.getPose(), i + 6),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i + 6),
						20);
				GameUtil.drawScore(g, digitImage, hpa, maxHpa, centerX
						+ cursorAnim.getX(cursorAnim.getPose(), i + 9), centerY
						+ cursorAnim.getY(cursorAnim.getPose(), i + 9),
						digitImage.getWidth() / 11, digitImage.getHeight());
				GameUtil.drawScore(g, digitImage, mpa, maxMpa, centerX
						+ cursorAnim.getX(cursorAnim.getPose(), i + 12),
						centerY
								+ cursorAnim.getY(cursorAnim.getPose(), i + 12),
						digitImage.getWidth() / 11, digitImage.getHeight());
				fighterAnims[i].draw(g,
						centerX + cursorAnim.getX(cursorAnim.getPose(), i),
						centerY + cursorAnim.getY(cursorAnim.getPose(), i));
			}
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString(prompt, centerX
					+ cursorAnim.getX(cursorAnim.getPose(), 15), centerY
					+ cursorAnim.getY(cursorAnim.getPose(), 15)
					- GameScreen.lineHeight / 2, 17);
			break;
		default:
			break;
		}
		drawEffects(g);
	}

	/**
	 * Per-frame logic. It handles one queued command, advances the animations of the visible HUD
	 * panel, runs the current battle state and then processes every fighter's animation, which is
	 * where melee and skill hits are applied. The prompt is chosen last.
	 */
	public final void update() {
		int commandIndex = -1;
		// At most one message per call, and only while the controller is not busy, so queued texts
		// show one after another.
		if (app.controller.busyCount <= 1 && pendingMessages.size() > 0) {
			String[] command = (String[]) pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
			// Commands are matched by String.hashCode against the four names; an unknown name
			// leaves commandIndex at -1 and is dropped.
			int[][] commandTable = { { "info".hashCode(), 0 },
					{ "ChangeGS".hashCode(), 1 },
					{ "ExitFight".hashCode(), 2 }, { "ptext".hashCode(), 3 } };
			for (int i2 = 0; i2 < commandTable.length; i2++) {
				if (command[0].hashCode() == commandTable[i2][0]) {
					commandIndex = commandTable[i2][1];
					break;
				}
			}
			switch (commandIndex) {
			case 0:
				// "info" with 2 fields calls say with -1. With 3 fields it calls say with -2 and
				// passes the third field as a number. With 4 fields, a fourth field equal to 1
				// picks -1 instead of -2. Arrays longer than 4 do nothing.
				if (command.length <= 2) {
					app.controller.say(-1, command[1], null, true);
					break;
				}
				if (command.length <= 3) {
					app.controller.say(-2, command[1], null, true, GameUtil
							.parseValue(command[2]));
					break;
				}
				if (command.length <= 4) {
					app.controller.say(GameUtil.parseValue(command[3]) == 1 ? -1 : -2,
							command[1], null, true, GameUtil.parseValue(command[2]));
				}
				break;
			case 1:
				// Lets queued messages set the battle state directly, as the paid option does with
				// "ChangeGS", "7".
				state = indexTable[Integer.parseInt(command[1])];
				break;
			case 2:
				// Leaving the battle lowers busyCount and switches the controller to scene 4.
				app.controller.busyCount--;
				app.controller.switchScene(4);
				break;
			case 3:
				app.controller.resumeInput();
				break;
			default:
				break;
			}
		}
		// Nothing but message draining runs once releaseResources has nulled the HUD animation.
		if (cursorAnim == null) {
			return;
		}
		cursorAnim.update();
		// Only the animations visible in the current panel advance; pose 5 advances every ally
		// portrait.
		switch (cursorAnim.getState()) {
		case 0:
			effectAnim.update();
			fighterAnims[selectedFighter].update();
			break;
		case 1:
			effectAnim.update();
			fighterAnims[selectedFighter].update();
			break;
		case 2:
			fighterAnims[selectedFighter].update();
			listCursorAnim.update();
			break;
		case 3:
			fighterAnims[selectedFighter].update();
			listCursorAnim.update();
			break;
		case 4:
			fighterAnims[selectedFighter].update();
			listCursorAnim.update();
			break;
		case 5:
			for (int i = 0; i < allyCount; i++) {
				fighterAnims[i].update();
			}
			break;
		default:
			break;
		}
		switch (state) {
		case 0:
			// On the enemy turn, the first ready, living enemy is the actor. It starts (state 1)
			// only once its animation is idle, and the break makes later enemies wait for it.
			if (enemyTurn) {
				for (int i = allyCount; i < enemyCount + allyCount; i++) {
					Fighter enemy;
					if ((enemy = (Fighter) fighters.elementAt(i)).ready
							&& !enemy.dead) {
						if (enemy.state == 0) {
							selectedFighter = i;
							state = 1;
						}
						break;
					}
				}
			}
			break;
		case 1:
			if (enemyTurn) {
				// the enemy cycles through its skill list; 0 means a plain attack
				Fighter enemy;
				// skillIndex wraps past the end; with skills {0, 12} the enemy attacks, casts 12,
				// attacks and so on.
				if ((enemy = (Fighter) fighters.elementAt(selectedFighter)).skillIndex >= enemy.skills.length) {
					enemy.skillIndex = 0;
				}
				if (enemy.skills[enemy.skillIndex] == 0) {
					state = 2;
				} else if (enemy.skills[enemy.skillIndex] != 0) {
					state = 3;
					pendingSkill = enemy.skills[enemy.skillIndex];
				}
				enemy.skillIndex++;
			}
			break;
		case 2:
			// Enemy melee: a random living ally is chosen by retrying randomMod until it hits one.
			if (enemyTurn && !actionPending) {
				boolean found = false;
				while (!found) {
					targetIndex = GameUtil.randomMod(allyCount);
					if (!((Fighter) fighters.elementAt(targetIndex)).dead) {
						found = true;
					}
				}
				// The enemy steps to 24 px left of its target's slot and starts the attack; its
				// hit lands later from the fighter loop below.
				Fighter enemy;
				(enemy = (Fighter) fighters.elementAt(selectedFighter)).setPosition(
						allyPositions[allyCount - 1][targetIndex << 1] - 24,
						allyPositions[allyCount - 1][(targetIndex << 1) + 1]);
				enemy.setState(1);
				enemy.ready = false;
				lastSkillFrame = -1;
				lastCursorFrame = -1;
				actionPending = true;
			}
			break;
		case 3:
			if (enemyTurn && !actionPending) {
				// Enemy skill: the caster enters casting state 2, and the animation is loaded from
				// /ani/ with the skill's effects[1].
				Fighter enemy;
				(enemy = (Fighter) fighters.elementAt(selectedFighter)).setState(2);
				enemy.ready = false;
				lastSkillFrame = -1;
				lastCursorFrame = -1;
				actionPending = true;
				skillInUse = true;
				ItemData item = FontLoader.getItem(pendingSkill);
				skillAnim = new Animation("/ani/" + item.effects[1] + ".sp2",
						"/ani/"
								+ GameUtil.findSpriteName(String
										.valueOf(item.effects[1])), true);
				// Type 20 picks a random enemy as an absolute index. Type 22 picks the first
				// fallen enemy, or a random enemy if none has fallen. Type 24 picks a random
				// living ally.
				if (item.type == 20) {
					targetIndex = GameUtil.randomMod(enemyCount) + allyCount;
				} else if (item.type == 22) {
					for (int i = allyCount; i < enemyCount + allyCount; i++) {
						if (((Fighter) fighters.elementAt(i)).dead) {
							targetIndex = i;
							break;
						}
						// The random fallback runs only when the scan reaches the last enemy
						// without finding a fallen one.
						if (i == enemyCount + allyCount - 1) {
							targetIndex = GameUtil.randomMod(enemyCount)
									+ allyCount;
						}
					}
				} else if (item.type == 24) {
					boolean found = false;
					while (!found) {
						targetIndex = GameUtil.randomMod(allyCount);
						if (!((Fighter) fighters.elementAt(targetIndex)).dead) {
							found = true;
						}
					}
				}
			}
			// While the player chooses a skill target, only the target marker animates.
			if (!enemyTurn && !actionPending && !itemInUse) {
				effectAnim.update();
			}
			break;
		case 4:
			if (!enemyTurn && !actionPending && !itemInUse) {
				effectAnim.update();
			} else if (itemInUse && !enemyTurn && actionPending
					&& skillAnim != null) {
				// Item effects land once per hit frame of skillAnim; lastSkillFrame stops the same
				// frame from applying the item again.
				if (skillAnim
						.hitAt((byte) (skillAnim.getPose())) != 0
						&& lastSkillFrame != skillAnim
								.currentFrame()) {
					lastSkillFrame = skillAnim.currentFrame();
					ItemData item;
					switch ((item = (ItemData) itemList
							.elementAt(pendingItem)).type) {
					// Single-target items act on the ally at targetIndex. Each nonzero effects[2]
					// and effects[3] adds its own floating number at the target.
					case 0:
					case 2: {
						Fighter target;
						(target = (Fighter) fighters.elementAt(targetIndex))
								.useItem(item);
						if (item.effects[2] != 0) {
							effects.addElement(new Effect(item.effects[2], target.x, target.y, (byte) 0,
											(byte) 0));
						}
						if (item.effects[3] != 0) {
							effects.addElement(new Effect(item.effects[3], target.x, target.y, (byte) 1,
											(byte) 8));
						}
						break;
					}
					// Group items act on every ally, fallen ones included, since this loop has no
					// dead check.
					case 1:
					case 3:
					case 6:
						for (int i = 0; i < allyCount; i++) {
							Fighter target;
							(target = (Fighter) fighters
									.elementAt(i)).useItem(item);
							if (item.effects[2] != 0) {
								effects.addElement(new Effect(
										item.effects[2], target.x, target.y,
										(byte) 0, (byte) 0));
							}
							if (item.effects[3] != 0) {
								effects.addElement(new Effect(
										item.effects[3], target.x, target.y,
										(byte) 1, (byte) 8));
							}
						}
						break;
					default:
						break;
					}
				}
				// The animation advances only after the hit check, so the frame just drawn is the
				// one tested.
				skillAnim.update();
			}
			break;
		case 5:
			// Shop billing result: once the controller is idle and billing has finished, result 1
			// grants rewards[0] gold; any other result shows a failure message.
			if ((((GameApp) app).controller.busyCount <= 1) && messageSent && !((GameApp) app).controller.billingActive) {
				messageSent = false;
				if (!((GameApp) app).controller.billingActive) {
					if (((GameApp) app).controller.resultCode == 1) {
						app.controller.money += app.gameUtil.rewards[0];
						pendingMessages.addElement(new String[] { "info",
								"得到" + app.gameUtil.rewards[0] + "金！" });
					} else {
						pendingMessages
								.addElement(new String[] { "info", "短信发送失败！" });
					}
					// Clearing this unblocks key input, which handleKeyPress refused while the
					// request was pending.
					waitingServer = false;
				}
			}
			break;
		case 6: {
			// After a successful escape the state stays 6 until ExitFight is processed; this guard
			// keeps it from rolling again.
			if (battleEnded) {
				return;
			}
			// The escape succeeds when GameUtil.fleeChance is greater than this roll.
			int roll = GameUtil.randomMod(100);
			if (GameUtil.fleeChance > roll) {
				message = "逃跑成功！";
				pendingMessages.addElement(new String[] { "info", message });
				pendingMessages.addElement(new String[] { "ExitFight" });
				((GameApp) app).controller.resultCode = 0;
				battleEnded = true;
				break;
			}
			((Fighter) fighters.elementAt(selectedFighter)).ready = false;
			// A failed escape spends the acting ally's action. If no living ally is still ready,
			// the enemies get their turn and the HUD switches to the party overview.
			enemyTurn = true;
			for (int i = 0; i < allyCount; i++) {
				Fighter other;
				if ((other = (Fighter) fighters.elementAt(i)).ready && !other.dead) {
					enemyTurn = false;
					break;
				}
			}
			if (enemyTurn) {
				for (int i = allyCount; i < enemyCount + allyCount; i++) {
					Fighter enemy;
					if (!(enemy = (Fighter) fighters.elementAt(i)).dead) {
						enemy.ready = true;
					}
				}
				for (int i = 0; i < allyCount; i++) {
					if (((Fighter) fighters.elementAt(i)).ready) {
						selectedFighter = i;
						break;
					}
				}
				targetIndex = 0;
				state = 0;
				cursorAnim.setPose(5);
				for (int i = 0; i < allyCount; i++) {
					fighterAnims[i].setPose(1);
				}
			} else {
				state = 0;
				cursorAnim.setPose(0);
			}
			message = "逃跑失败！";
			pendingMessages.addElement(new String[] { "info", message });
			break;
		}
		case 7:
			// Victory: every enemy is forced into the down state on each call while waiting for
			// the rewards.
			for (int i = allyCount; i < allyCount + enemyCount; i++) {
				Fighter enemy;
				(enemy = (Fighter) fighters.elementAt(i)).dead = true;
				enemy.setState(4);
			}
			// Rewards wait until no flash is running, no floating numbers remain, the controller
			// is idle and every ally is idle or down.
			if (backgroundIndex == -1 && rewardPending && effects.size() == 0
					&& app.controller.busyCount <= 1) {
				for (int i = 0; i < allyCount; i++) {
					Fighter ally;
					if ((ally = (Fighter) fighters.elementAt(i)).state != 0
							&& ally.state != 4) {
						return;
					}
				}
				rewardPending = false;
				// Experience comes from each enemy's getStat(1, 0) and gold from getStat(11, 0).
				// Both totals are shared: each living ally receives the whole experience total.
				int totalExp = 0;
				int totalGold = 0;
				// Holds up to 20 dropped item ids; unused slots stay 0 and are skipped later.
				int[] dropList = new int[20];
				int dropCount = 0;
				for (int i = allyCount; i < allyCount + enemyCount; i++) {
					Fighter enemy = (Fighter) fighters.elementAt(i);
					totalExp += enemy.getStat(1, 0);
					totalGold += enemy.getStat(11, 0);
					if (enemy.drops != null) {
						for (int i2 = 0; i2 < enemy.drops.length / 2; i2++) {
							// drops is a list of (item id, percent) pairs; {35, 40} drops item 35
							// when the roll is below 40.
							if (GameUtil.randomMod(100) < enemy.drops[(i2 << 1) + 1]) {
								dropList[dropCount] = enemy.drops[i2 << 1];
								dropCount++;
							}
						}
					}
				}
				// the paid rewards multiply the totals
				if (app.controller.expDoubled) {
					// Experience is multiplied by rewardFactors[1] and gold, below, by
					// rewardFactors[0]; a factor of 2 turns 150 experience into 300.
					totalExp *= app.controller.rewardFactors[1];
				}
				if (app.controller.goldDoubled) {
					totalGold *= app.controller.rewardFactors[0];
				}
				for (int i = 0; i < allyCount; i++) {
					Fighter other;
					if (!(other = (Fighter) fighters.elementAt(i)).dead) {
						boolean leveledUp = false;
						boolean shown = false;
						// Experience is added only below both the current level cap and
						// GameUtil.topLevel. At the cap, an unlock message is queued instead, and
						// shown records that a message already went out.
						if (other.getStat(0, 0) < app.controller.levelCaps[app.controller.levelCapIndex]) {
							if (other.getStat(0, 0) < GameUtil.topLevel) {
								other.adjustStat(1, 0, totalExp, false);
							} else {
								shown = true;
							}
						} else {
							shown = true;
							pendingMessages.addElement(new String[] {
									"info",
									other.name + "\\n到达等级上限，请开启！", "30",
									"1" });
						}
						// Levels up repeatedly while the stored experience reaches
						// expTable[level], passing the leftover to levelUp. After each accepted
						// step, HP and MP are adjusted to their maxima.
						while (true) {
							int level = other.getStat(0, 0);
							int requiredExp = DamageTable.expTable[level];
							if (other.getStat(1, 0) < requiredExp) {
								break;
							}
							if (!app.controller.levelUp(other, other
									.getStat(1, 0) - requiredExp)
									&& app.controller.levelCaps.length - 1 > app.controller.levelCapIndex) {
								pendingMessages.addElement(new String[] {
										"info",
										other.name + "\\n到达等级上限，请开启！",
										"30", "1" });
								shown = true;
								continue;
							}
							other.adjustStat(3, 0,
									other.getStat(2, 3), true);
							other.adjustStat(5, 0,
									other.getStat(4, 3), true);
							leveledUp = true;
						}
						// The experience message is skipped only when a cap message was shown and
						// no level was gained.
						if (!shown || leveledUp) {
							pendingMessages.addElement(new String[] {
									"info",
									other.name + "\\n获得经验："
											+ totalExp, "30",
									"1" });
						}
						if (leveledUp) {
							pendingMessages.addElement(new String[] {
									"info",
									other.name + "\\n等级提升到："
											+ other.getStat(0, 0),
									"30", "1" });
						}
					}
				}
				pendingMessages.addElement(new String[] { "info",
						"获得金钱：" + totalGold, "30", "1" });
				app.controller.money += totalGold;
				// Each recorded drop is announced and added to the inventory one at a time.
				for (int i = 0; i < dropList.length; i++) {
					if (dropList[i] != 0) {
						pendingMessages.addElement(new String[] {
								"info",
								"获得物品：" + FontLoader.getItem(dropList[i]).name,
								"30", "1" });
						FontLoader.addItem(dropList[i], 1);
					}
				}
				((GameApp) app).controller.resultCode = 1;
				// Result 1 marks a win for the controller before the exit command is queued behind
				// all the reward messages.
				pendingMessages.addElement(new String[] { "ExitFight" });
			}
			break;
		case 8:
			// Auto-mode defeat: once the billing request sent from paint completes, result 1
			// revives the party and restarts the turn, and any other result quits the application.
			if (messageSent && autoFight
					&& app.controller.busyCount <= 1
					&& !((GameApp) app).controller.billingActive) {
				messageSent = false;
				if (((GameApp) app).controller.resultCode == 1) {
					app.controller.restoreParty(-1, -1);
					for (int i = 0; i < allyCount; i++) {
						Fighter ally;
						(ally = (Fighter) fighters.elementAt(i)).setState(0);
						ally.ready = true;
						ally.dead = false;
						fighterAnims[i].setPose(0);
					}
					cursorAnim.setPose(0);
					selectedFighter = 0;
					state = 0;
					pendingMessages.addElement(new String[] { "info",
							"短信发送成功！", "30", "1" });
					pendingMessages.addElement(new String[] { "info",
							"得到10000两！", "30", "1" });
					// The revival also grants 10000 money to match the message queued above.
					app.controller.money += 10000;
				} else {
					pendingMessages.addElement(new String[] { "info",
							"短信发送失败\\n游戏即将退出", "30", "1" });
					this.app.session.stop();
					this.app.quit();
				}
			}
			break;
		case 9:
			// Outcome of command 4's billing: failure returns to the command menu. Success queues
			// "ChangeGS" 7, so the victory branch runs on a later update, and starts flash row 2
			// together with the money bonus.
			if ((app.controller.busyCount <= 1) && messageSent
					&& !((GameApp) app).controller.billingActive) {
				messageSent = false;
				if (((GameApp) app).controller.resultCode != 1) {
					state = 1;
					break;
				}
				pendingMessages.addElement(new String[] { "ChangeGS", "7" });
				app.controller.money += 10000;
				backgroundIndex = 2;
				cursorAnim.setPose(0);
			}
			break;
		default:
			break;
		}
		// Advances every fighter's own animation and applies the hits carried by its frames.
		for (int i = 0; i < fighters.size(); i++) {
			Fighter other;
			switch ((other = (Fighter) fighters.elementAt(i)).state) {
			case 0:
				other.animation.update();
				break;
			case 1:
				// A melee hit applies once per hit frame. An enemy attacker strikes the ally at
				// targetIndex and an ally strikes enemy slot targetIndex.
				if (other.animation
						.hitAt((byte) other.animation.getPose()) != 0
						&& lastSkillFrame != other.animation
								.currentFrame()) {
					lastSkillFrame = other.animation.currentFrame();
					Fighter enemy;
					if (other.isEnemy) {
						enemy = (Fighter) fighters.elementAt(targetIndex);
					} else {
						enemy = (Fighter) fighters.elementAt(allyCount + targetIndex);
					}
					// applyAttack returns the damage shown as a floating number. A target at 0 HP
					// or below falls (state 4); otherwise it plays the hurt animation (state 3).
					int damage = enemy.applyAttack(other);
					if (enemy.getStat(3, 0) <= 0) {
						enemy.dead = true;
						enemy.setState(4);
					} else {
						enemy.setState(3);
					}
					short x;
					short y;
					if (enemy.isEnemy) {
						// The number is placed at the target's slot, read from the position table
						// of the target's side.
						x = enemyPositions[enemyCount - 1][targetIndex << 1];
						y = enemyPositions[enemyCount - 1][(targetIndex << 1) + 1];
					} else {
						x = allyPositions[allyCount - 1][targetIndex << 1];
						y = allyPositions[allyCount - 1][(targetIndex << 1) + 1];
					}
					effects.addElement(new Effect(damage, x, y, (byte) 0, (byte) 0));
				}
				other.animation.update();
				break;
			case 2:
				if (skillInUse && actionPending && skillAnim != null) {
					// the skill animation can flash the background
					if (lastCursorFrame != skillAnim.currentFrame()
							&& skillAnim.flashAt((byte) skillAnim.getPose()) != 0) {
						lastCursorFrame = skillAnim.currentFrame();
						backgroundIndex = (byte) (skillAnim.flashAt((byte) skillAnim.getPose()) - 1);
					}
					if (skillAnim
							.hitAt((byte) skillAnim.getPose()) != 0
							&& lastSkillFrame != skillAnim.currentFrame()) {
						lastSkillFrame = skillAnim.currentFrame();
						// Enemy caster: types 20 and 22 hit fighters[targetIndex] directly, since
						// that index is absolute. Types 21, 23 and 26 hit every living enemy, and
						// 24, 25 and 27 hit allies.
						if (other.isEnemy) {
							ItemData item;
							switch ((item = FontLoader.getItem(pendingSkill)).type) {
							case 20:
							case 22: {
								Fighter target;
								int value = (target = (Fighter) fighters
										.elementAt(targetIndex)).applySkill(other, item);
								effects.addElement(new Effect(value, target.x, target.y, (byte) 0,
										(byte) 8));
								break;
							}
							case 21:
							case 23:
							case 26:
								for (int e = allyCount; e < allyCount + enemyCount; e++) {
									Fighter target;
									if (!(target = (Fighter) fighters
											.elementAt(e)).dead) {
										int value = target.applySkill(other,
												item);
										effects.addElement(new Effect(value, target.x,
												target.y, (byte) 0, (byte) 8));
									}
								}
								break;
							case 24: {
								Fighter target;
								int value = (target = (Fighter) fighters
										.elementAt(targetIndex)).applySkill(other, item);
								effects.addElement(new Effect(value, target.x, target.y, (byte) 0,
										(byte) 8));
								break;
							}
							case 25:
							case 27:
								for (int i3 = 0; i3 < allyCount; i3++) {
									Fighter target;
									if (!(target = (Fighter) fighters
											.elementAt(i3)).dead) {
										int value2 = target.applySkill(other,
												item);
										effects.addElement(new Effect(value2, target.x,
												target.y, (byte) 0, (byte) 8));
									}
								}
								break;
							default:
								break;
							}
						} else {
							// Ally caster: types 20 and 22 hit the ally at targetIndex, 21, 23 and
							// 26 every living ally, 24 enemy slot targetIndex offset by allyCount,
							// and 25 and 27 every living enemy.
							ItemData item;
							switch ((item = (ItemData) itemList
									.elementAt(pendingSkill)).type) {
							case 20:
							case 22: {
								Fighter target;
								int value = (target = (Fighter) fighters
										.elementAt(targetIndex)).applySkill(other, item);
								effects.addElement(new Effect(value, target.x, target.y, (byte) 0,
										(byte) 8));
								break;
							}
							case 21:
							case 23:
							case 26:
								for (int i3 = 0; i3 < allyCount; i3++) {
									Fighter target;
									if (!(target = (Fighter) fighters
											.elementAt(i3)).dead) {
										int value = target.applySkill(other,
												item);
										effects.addElement(new Effect(value, target.x,
												target.y, (byte) 0, (byte) 8));
									}
								}
								break;
							case 24: {
								Fighter target;
								int value = (target = (Fighter) fighters
										.elementAt(allyCount + targetIndex)).applySkill(other, item);
								effects.addElement(new Effect(value, target.x, target.y, (byte) 0,
										(byte) 8));
								break;
							}
							case 25:
							case 27:
								for (int i3 = 0; i3 < enemyCount; i3++) {
									Fighter target;
									if (!(target = (Fighter) fighters
											.elementAt(allyCount + i3)).dead) {
										int value2 = target.applySkill(
												other, item);
										effects.addElement(new Effect(value2, target.x,
												target.y, (byte) 0, (byte) 8));
									}
								}
								break;
							default:
								break;
							}
						}
					}
				}
				// The shared skill animation advances here, inside the loop that also handles the
				// casting fighter.
				if (skillAnim != null) {
					skillAnim.update();
				}
				other.animation.update();
				break;
			case 3:
				other.animation.update();
				break;
			case 4:
				other.animation.update();
				break;
			default:
				break;
			}
		}
		// The prompt is chosen from the HUD state and the battle state together; the first match
		// wins, and with no match the previous prompt stays.
		if (cursorAnim.getState() == 0 && state == 0) {
			prompt = "请选择行动主角";
		} else if (cursorAnim.getState() == 1 && state == 1) {
			prompt = "请选择行动命令";
		} else if (cursorAnim.getState() == 0 && state == 2) {
			prompt = "请选择攻击对象";
		} else if (cursorAnim.getState() == 2 && state == 3 && pendingSkill == -1
				&& !skillInUse) {
			prompt = "请选择使用技能";
		} else if (cursorAnim.getState() == 5 && state == 3 && pendingSkill != -1
				&& !skillInUse) {
			prompt = "请选择使用对象";
		} else if (cursorAnim.getState() == 5 && state == 3 && pendingSkill != -1
				&& skillInUse) {
			prompt = "技能施展中";
		} else if (cursorAnim.getState() == 3 && state == 4 && pendingItem == -1
				&& !itemInUse) {
			prompt = "请选择使用物品";
		} else if (cursorAnim.getState() == 5 && state == 4 && pendingItem != -1
				&& !itemInUse) {
			prompt = "请选择使用对象";
		} else if (cursorAnim.getState() == 5 && state == 4 && pendingItem != -1
				&& itemInUse) {
			prompt = "物品使用中";
		} else if (cursorAnim.getState() == 4 && state == 5) {
			prompt = "购买商品";
		} else if (cursorAnim.getState() == 5 && enemyTurn) {
			prompt = "敌人行动中";
		}
	}

	/**
	 * Takes keys only while the player has control: no action animating, not the enemy turn,
	 * controller not busy and no shop billing pending. Keys are translated first; 8 and -6 confirm
	 * and -7 cancels.
	 */
	public final void handleKeyPress(int keyCode) {
		if (actionPending || enemyTurn) {
			return;
		}
		if (app.controller.busyCount > 1) {
			return;
		}
		if (waitingServer) {
			return;
		}
		int key = translateKey(keyCode);
		switch (state) {
		case 0:
			switch (key) {
			case 8:// ok
			case -6:// 确认
				Fighter fighter;
				// Only a ready, living ally can open the command menu; anyone else only gets a
				// message.
				if ((fighter = (Fighter) fighters
						.elementAt(selectedFighter)).ready
						&& !fighter.dead) {
					state = 1;
					menuState = 0;
					cursorAnim.setPose(1);
				} else {
					message = "无法行动！";
					pendingMessages.addElement(new String[] { "info", message });
				}
				break;
			case 1: // up
				// Up and down wrap around the ally list without skipping fallen allies.
				selectedFighter--;
				if (selectedFighter < 0) {
					selectedFighter = allyCount - 1;
				}
				break;
			case 6: // down
				selectedFighter++;
				if (selectedFighter > allyCount - 1) {
					selectedFighter = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			// Arrow keys move the command highlight around a cross: 3 above 0, 2 below, 1 to the
			// left and 4 to the right.
			if (menuState == 0) {
				switch (key) {
				case 1: // up
					menuState = 3;
					break;
				case 2: // left
					menuState = 1;
					break;
				case 5: // right
					menuState = 4;
					break;
				case 6: // down
					menuState = 2;
					break;
				default:
					break;
				}
			} else if (menuState == 1) {
				switch (key) {
				case 1: // up
					menuState = 3;
					break;
				case 5: // right
					menuState = 0;
					break;
				case 6: // down
					menuState = 2;
					break;
				default:
					break;
				}
			} else if (menuState == 2) {
				switch (key) {
				case 1: // up
					menuState = 0;
					break;
				case 2: // left
					menuState = 1;
					break;
				case 5: // right
					menuState = 4;
					break;
				default:
					break;
				}
			} else if (menuState == 3) {
				switch (key) {
				case 2: // left
					menuState = 1;
					break;
				case 5: // right
					menuState = 4;
					break;
				case 6: // down
					menuState = 0;
					break;
				default:
					break;
				}
			} else if (menuState == 4) {
				switch (key) {
				case 1: // up
					menuState = 3;
					break;
				case 2: // left
					menuState = 0;
					break;
				case 6: // down
					menuState = 2;
					break;
				default:
					break;
				}
			}
			// Confirm and cancel are handled after the movement above, so they act on the updated
			// menuState.
			switch (key) {
			case -7:// 取消
				state = 0;
				cursorAnim.setPose(0);
				break;
			case -6:
			case 8:
				if (menuState == 0) {
					// Attack starts with the first living enemy, stored as a slot relative to
					// allyCount.
					for (int i = allyCount; i < enemyCount + allyCount; i++) {
						if (!((Fighter) fighters.elementAt(i)).dead) {
							targetIndex = i - allyCount;
							break;
						}
					}
					state = 2;
					cursorAnim.setPose(0);
					return;
				}
				if (menuState == 1) {
					state = 3;
					pendingSkill = -1;
					cursorAnim.setPose(2);
					// The skill list is built from the acting ally's skill ids into the shared
					// itemList, and the scroll is reset.
					FontLoader.fillSkillList(
							((Fighter) fighters.elementAt(selectedFighter)).skills,
							itemList, 0);
					listPage = 0;
					listRow = 0;
					return;
				}
				if (menuState == 2) {
					state = 4;
					cursorAnim.setPose(3);
					// The inventory list is built by FontLoader.fillItemList from the fixed values
					// 0 through 7.
					FontLoader.fillItemList(new short[] { 0, 1, 2, 3,
							4, 5, 6, 7 }, itemList, 0);
					listPage = 0;
					listRow = 0;
					pendingItem = -1;
					return;
				}
				if (menuState == 3) {
					state = 5;
					cursorAnim.setPose(4);
					// Shop goods are the item ids in rewards[1...]; rewards[0] is the gold granted
					// by a successful shop billing in update.
					itemList.removeAllElements();
					for (int i = 1; i < app.gameUtil.rewards.length; i++) {
						itemList.addElement(FontLoader
								.getItem(app.gameUtil.rewards[i]));
					}
					listPage = 0;
					listRow = 0;
					pendingItem = -1;
					buyPanelOpen = false;
					return;
				}
				// Command 4 does anything only in auto mode, where it sends a billing request and
				// waits in state 9.
				if (menuState == 4 && autoFight) {
					state = 9;
					((GameApp) app).controller.handleBilling(new String[] { "sendmsg",
							"22", "1", "0" });
					messageSent = true;
					return;
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (key) {
			case -7:// 取消
				state = 1;
				cursorAnim.setPose(1);
				return;
			case 8:
			case -6:
				// Confirming a fallen enemy is refused, and targeting continues.
				if (((Fighter) fighters
						.elementAt(targetIndex + allyCount)).dead) {
					message = "无效目标！";
					pendingMessages.addElement(new String[] { "info", message });
					return;
				}
				Fighter attacker;
				// The attacker must be idle. It steps to 24 px right of the enemy's slot; its hit
				// lands later from update's fighter loop, and paint ends the attack.
				if ((attacker = (Fighter) fighters
						.elementAt(selectedFighter)).state == 0) {
					attacker.setPosition(
							enemyPositions[enemyCount - 1][targetIndex << 1] + 24,
							enemyPositions[enemyCount - 1][(targetIndex << 1) + 1]);
					attacker.setState(1);
					attacker.ready = false;
					lastSkillFrame = -1;
					lastCursorFrame = -1;
					actionPending = true;
				}
				break;
			case 1: // up
				// Up and down wrap over all enemy slots, fallen ones included.
				targetIndex--;
				if (targetIndex < 0) {
					targetIndex = enemyCount - 1;
				}
				break;
			case 6: // down
				targetIndex++;
				if (targetIndex > enemyCount - 1) {
					targetIndex = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			// Skill list phase: pendingSkill is still -1 and nothing is casting.
			if (pendingSkill == -1 && !skillInUse) {
				if (itemList.size() == 0) {
					switch (key) {
					case -7:// 取消
						cursorAnim.setPose(1);
						state = 1;
						break;
					default:
						break;
					}
					return;
				}
				switch (key) {
				case -7:// 取消
					cursorAnim.setPose(1);
					state = 1;
					return;
				case -6:
				case 8:
					ItemData skill = (ItemData) itemList
							.elementAt(listRow + listPage);
					Fighter caster = (Fighter) fighters
							.elementAt(selectedFighter);
					// A skill's cost is its effects[2]; when it exceeds current MP (getStat(5, 0))
					// the choice is refused.
					if (skill.effects[2] > caster.getStat(5, 0)) {
						message = "法力值不足！";
						pendingMessages.addElement(new String[] { "info", message });
						return;
					}
					pendingSkill = listRow + listPage;
					cursorAnim.setPose(5);
					for (int i = 0; i < allyCount; i++) {
						fighterAnims[i].setPose(1);
					}
					ItemData sk;
					// Types 20 and 22 pick an ally target (preselecting the first ready living
					// ally), type 24 an enemy (the first living one), and all other types need no
					// target.
					if (((sk = (ItemData) itemList
							.elementAt(pendingSkill)).type != 20)
							&& (sk.type != 22)) {
						if (sk.type == 24) {
							for (int i = allyCount; i < enemyCount + allyCount; i++) {
								if (!((Fighter) fighters
										.elementAt(i)).dead) {
									targetIndex = i - allyCount;
									return;
								}
							}
						}
						break;
					}
					for (int i = 0; i < allyCount; i++) {
						Fighter ally;
						if ((ally = (Fighter) fighters
								.elementAt(i)).ready
								&& !ally.dead) {
							targetIndex = i;
							return;
						}
					}
					return;
				case 1:
					// Up at the top row of a scrolled page scrolls the page; otherwise the row
					// moves, clamped at 0.
					if (listRow == 0 && listPage > 0) {
						listPage--;
					} else {
						listRow--;
						if (listRow < 0) {
							listRow = 0;
						}
					}
					// Restarts the description scroll with its pause whenever the selection moves.
					scrollTick = -20;
					return;
				case 6:
					// r is the last visible row; a 100 px box gives r = 4. Down on row r with more
					// entries below scrolls the page; otherwise the row moves and is clamped to r,
					// or to the last entry for short lists.
					int r = cursorAnim.getSlotHeight(
							cursorAnim.getPose(), 0) / 20 - 1;
					if ((listRow == r) && (listPage + listRow < itemList.size() - 1)) {
						listPage++;
					} else if (itemList.size() > r) {
						listRow++;
						if (listRow > r) {
							listRow = r;
						}
					} else {
						listRow++;
						if (listRow > itemList.size() - 1) {
							listRow = itemList.size() - 1;
						}
					}
					scrollTick = -20;
					return;
				default:
					break;
				}
				return;
			}
			// Target phase of a chosen skill; nothing more happens once it is casting.
			if (pendingSkill == -1 || skillInUse) {
				return;
			}
			ItemData sk;
			if (((sk = (ItemData) itemList.elementAt(pendingSkill)).type != 20)
					&& (sk.type != 22)) {
				if (sk.type == 24) {
					switch (key) {
					case 1:
						// Enemy targets wrap over all enemy slots; the confirm below rejects
						// fallen ones.
						targetIndex--;
						if (targetIndex < 0) {
							targetIndex = enemyCount - 1;
						}
						break;
					case 6:
						targetIndex++;
						if (targetIndex > enemyCount - 1) {
							targetIndex = 0;
						}
						break;
					default:
						break;
					}
					switch (key) {
					case -7:// 取消
						pendingSkill = -1;
						cursorAnim.setPose(2);
						for (int i = 0; i < allyCount; i++) {
							fighterAnims[i].setPose(0);
						}
						return;
					case 8:
					case -6:
						if (((Fighter) fighters.elementAt(
								targetIndex + allyCount)).dead) {
							message = "无效目标！";
							pendingMessages.addElement(new String[] { "info",
									message });
							return;
						}
						Fighter user;
						(user = (Fighter) fighters.elementAt(selectedFighter)).adjustStat(5, 0, -(sk.effects[2]), false);
						user.setState(2);
						user.ready = false;
						lastSkillFrame = -1;
						lastCursorFrame = -1;
						actionPending = true;
						skillAnim = new Animation("/ani/" + sk.effects[1]
								+ ".sp2", "/ani/"
								+ GameUtil.findSpriteName(String
										.valueOf(sk.effects[1])), true);
						skillInUse = true;
						break;
					default:
						break;
					}
					return;
				}
				// Skills with no target choice go straight from the list to casting on confirm.
				switch (key) {
				case -7:
					pendingSkill = -1;
					cursorAnim.setPose(2);
					for (int i = 0; i < allyCount; i++) {
						fighterAnims[i].setPose(0);
					}
					return;
				case 8:
				case -6:
					Fighter user;
					(user = (Fighter) fighters.elementAt(selectedFighter)).adjustStat(5, 0, -(sk.effects[2]), false);
					user.setState(2);
					user.ready = false;
					lastSkillFrame = -1;
					lastCursorFrame = -1;
					actionPending = true;
					skillAnim = new Animation("/ani/" + sk.effects[1]
							+ ".sp2", "/ani/"
							+ GameUtil.findSpriteName(String
									.valueOf(sk.effects[1])), true);
					skillInUse = true;
					break;
				default:
					break;
				}
				return;
			}
			// Ally-targeted skills (types 20 and 22) cycle over every ally slot.
			switch (key) {
			case 1: // up
				targetIndex--;
				if (targetIndex < 0) {
					targetIndex = allyCount - 1;
				}
				break;
			case 6: // down
				targetIndex++;
				if (targetIndex > allyCount - 1) {
					targetIndex = 0;
				}
				break;
			default:
				break;
			}
			switch (key) {
			case -7:
				pendingSkill = -1;
				cursorAnim.setPose(2);
				for (int i = 0; i < allyCount; i++) {
					fighterAnims[i].setPose(0);
				}
				return;
			case 8:
			case -6:
				Fighter user;
				(user = (Fighter) fighters.elementAt(selectedFighter)).adjustStat(5, 0, -(sk.effects[2]), false);
				user.setState(2);
				user.ready = false;
				lastSkillFrame = -1;
				lastCursorFrame = -1;
				actionPending = true;
				skillAnim = new Animation("/ani/" + sk.effects[1]
						+ ".sp2", "/ani/"
						+ GameUtil.findSpriteName(String
								.valueOf(sk.effects[1])), true);
				skillInUse = true;
				break;
			default:
				break;
			}
			return;
		case 4:
			ItemData sk2;
			// Item list phase; the up and down handling mirrors the skill list.
			if (pendingItem == -1 && !itemInUse) {
				if (itemList.size() == 0) {
					switch (key) {
					case -7:// 取消
						cursorAnim.setPose(1);
						state = 1;
						break;
					default:
						break;
					}
					return;
				}
				switch (key) {
				case -7:// 取消
					cursorAnim.setPose(1);
					state = 1;
					return;
				case 8:
				case -6:
					// Types 0 and 2 preselect the first ready, living ally; other types keep the
					// current targetIndex.
					pendingItem = listPage + listRow;
					if (((ItemData) itemList
							.elementAt(pendingItem)).type == 0
							|| ((ItemData) itemList
									.elementAt(pendingItem)).type == 2) {
						for (int i = 0; i < allyCount; i++) {
							Fighter ally;
							if ((ally = (Fighter) fighters
									.elementAt(i)).ready
									&& !ally.dead) {
								targetIndex = i;
								break;
							}
						}
					}
					cursorAnim.setPose(5);
					for (int i = 0; i < allyCount; i++) {
						fighterAnims[i].setPose(1);
					}
					break;
				case 1: // up
					if (listRow == 0 && listPage > 0) {
						listPage--;
					} else {
						listRow--;
						if (listRow < 0) {
							listRow = 0;
						}
					}
					scrollTick = -20;
					return;
				case 6:
					int r = cursorAnim.getSlotHeight(cursorAnim.getPose(), 0) / 20 - 1;
					if (itemList.size() > r) {
						if ((listRow == r)
								&& (listPage + listRow < itemList.size() - 1)) {
							listPage++;
						} else {
							listRow++;
							if (listRow > r) {
								listRow = r;
							}
						}
					} else {
						listRow++;
						if (listRow > itemList.size() - 1) {
							listRow = itemList.size() - 1;
						}
					}
					scrollTick = -20;
					return;
				default:
					break;
				}
				return;
			}
			if (pendingItem == -1 || itemInUse) {
				return;
			}
			// Types 0 and 2 cycle over ally slots and type 4 over enemy slots; other types ignore
			// arrows.
			if (((sk2 = (ItemData) itemList
					.elementAt(pendingItem)).type == 2)
					|| (sk2.type == 0)) {
				switch (key) {
				case 1: // up
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = allyCount - 1;
					}
					break;
				case 6:
					targetIndex++;
					if (targetIndex > allyCount - 1) {
						targetIndex = 0;
					}
					break;
				default:
					break;
				}
			}
			if (sk2.type == 4) {
				switch (key) {
				case 1: // up
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = enemyCount - 1;
					}
					break;
				case 6:
					targetIndex++;
					if (targetIndex > enemyCount - 1) {
						targetIndex = 0;
					}
					break;
				default:
					break;
				}
			}
			switch (key) {
			case -7:// 取消
				pendingItem = -1;
				// Cancel returns to the item list from its first page.
				cursorAnim.setPose(3);
				for (int i = 0; i < allyCount; i++) {
					fighterAnims[i].setPose(0);
				}
				listPage = 0;
				listRow = 0;
				break;
			case 8:
			case -6:
				Fighter target = (Fighter) fighters
						.elementAt(targetIndex);
				fighters.elementAt(selectedFighter);
				ItemData item = (ItemData) itemList
						.elementAt(pendingItem);
				// Fallen targets are refused except for type 2 items.
				if (target.dead && item.type != 2) {
					message = "无效目标！";
					pendingMessages.addElement(new String[] { "info", message });
					return;
				}
				// Type 0 items that would restore nothing are refused: an effects[2]-only item at
				// full HP, an effects[3]-only item at full MP, or one with both at full HP and MP.
				if (target.getStat(3, 0) >= target.getStat(2, 3)
						&& item.effects[2] != 0
						&& item.effects[3] == 0 && item.type == 0) {
					message = "无法使用！";
					pendingMessages.addElement(new String[] { "info", message });
					return;
				}
				if (target.getStat(5, 0) >= target.getStat(4, 3)
						&& item.effects[2] == 0
						&& item.effects[3] != 0 && item.type == 0) {
					message = "无法使用！";
					pendingMessages.addElement(new String[] { "info", message });
					return;
				}
				if (target.getStat(5, 0) >= target.getStat(4, 3)
						&& target.getStat(3, 0) >= target.getStat(2, 3)
						&& item.effects[2] != 0
						&& item.effects[3] != 0
						&& item.type == 0) {
					message = "无法使用！";
					pendingMessages.addElement(new String[] { "info", message });
					return;
				}
				// From here the item is committed: the user spends its action, the animation
				// starts and one unit is removed from the inventory right away.
				itemInUse = true;
				((Fighter) fighters.elementAt(selectedFighter)).ready = false;
				lastSkillFrame = -1;
				lastCursorFrame = -1;
				actionPending = true;
				skillAnim = new Animation("/ani/" + item.effects[1]
						+ ".sp2", "/ani/"
						+ GameUtil.findSpriteName(String
								.valueOf(item.effects[1])), true);
				FontLoader.addItem(item.id, -1);
				return;
			default:
				break;
			}
			return;
		case 5:
			if (!buyPanelOpen) {
				switch (key) {
				case -7:// 取消
					cursorAnim.setPose(1);
					state = 1;
					return;
				case 8:
				case -6:
					pendingItem = listPage + listRow;
					// Shop row 0 does not open the buy panel; it sends a billing request whose
					// result update reads in state 5.
					if (pendingItem == 0) {
						((GameApp) app).controller.handleBilling(new String[] { "sendmsg", "21", "1", "0" });
						messageSent = true;
						waitingServer = true;
						return;
					}
					buyPanelOpen = true;
					priceTier = 0;
					break;
				case 1: // up
					if (listRow == 0 && listPage > 0) {
						listPage--;
						return;
					}
					listRow--;
					if (listRow < 0) {
						listRow = 0;
					}
					return;
				case 6: // down
					// Same paging rule as the skill list: r is the last visible row.
					int r = cursorAnim.getSlotHeight(cursorAnim.getPose(), 0) / 20 - 1;
					if ((listRow == r) && (listPage + listRow < itemList.size() - 1)) {
						listPage++;
						return;
					}
					if (itemList.size() > r) {
						listRow++;
						if (listRow > r) {
							listRow = r;
						}
						return;
					}
					listRow++;
					if (listRow > itemList.size() - 1) {
						listRow = itemList.size() - 1;
					}
					return;
				default:
					break;
				}
				return;
			}
			switch (key) {
			case -7:
				buyPanelOpen = false;
				return;
			case 8:
			case -6:
				sk2 = (ItemData) itemList
						.elementAt(pendingItem);
				// amounts runs parallel to the price tiers, so tier 2 buys 10 units for 10x the
				// price.
				int[] prices = { sk2.price, sk2.price * 3, sk2.price * 10 };
				int[] amounts = { 1, 3, 10 };
				// Money short of the chosen tier's price sends a billing request instead of
				// buying.
				if (app.controller.money < prices[priceTier]) {
					((GameApp) app).controller.handleBilling(new String[] { "sendmsg", "21", "1", "0" });
					messageSent = true;
					waitingServer = true;
					return;
				}
				// The purchase is refused when the item already reaches FontLoader.MAX_COUNT,
				// before any money is taken.
				if (FontLoader.isFull(sk2.id, FontLoader.MAX_COUNT)) {
					pendingMessages.addElement(new String[] { "info", "物品已满！", "30", "1" });
					return;
				}
				app.controller.money -= prices[priceTier];
				FontLoader.addItem(sk2.id, amounts[priceTier]);
				buyPanelOpen = false;
				return;
			case 1: // up
				priceTier--;
				if (priceTier < 0) {
					priceTier = 0;
				}
				return;
			case 6: // down
				priceTier++;
				if (priceTier > 2) {
					priceTier = 2;
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	public final void onKeyRelease(int k) {
	}

	/**
	 * Touch support: the bottom-left 48x20 corner acts as confirm (-6) and the bottom-right corner
	 * as cancel (-7).
	 */
	public final void onPointerPressed(int x, int y) {
		if (x > 0 && x < 48 && 220 < y && y < 240) {
			handleKeyPress(-6);
			return;
		}
		if (272 < x && x < 320 && 220 < y && y < 240) {
			handleKeyPress(-7);
		}
	}

	public final void onPointerReleased(int x, int y) {
	}

	/**
	 * Advances each floating number once per paint. A number stays hidden until its tick reaches
	 * its delay. It is then drawn in numberFontA for type 0 or numberFontB for type 1, drifts by
	 * effectOffsets and is removed after 11 drawn frames. For example, a delay of 8 makes it
	 * appear on the 8th paint.
	 */
	private void drawEffects(Graphics g) {
		for (int i = 0; i < effects.size(); i++) {
			Effect effect;
			if (++(effect = (Effect) effects
					.elementAt(i)).tick >= effect.delay) {
				if (effect.type == 0) {
					GameUtil.drawNumber(g, numberFontA, effect.x - 20,
							effect.y, effect.value, true, true);
				} else if (effect.type == 1) {
					GameUtil.drawNumber(g, numberFontB, effect.x - 20,
							effect.y, effect.value, true, true);
				}
				effect.x += effectOffsets[effect.frame][0];
				effect.y += effectOffsets[effect.frame][1];
				effect.frame++;
				if (effect.frame >= effectOffsets.length) {
					// The index steps back after a removal so the element shifted into this
					// position is not skipped.
					effects.removeElementAt(i);
					i--;
				}
			}
		}
	}

}
