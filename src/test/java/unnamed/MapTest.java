package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// jobs J7-J10: the new game, walking the map, the script's events, the toolbar
public class MapTest {
	/**
	 * Colour of the toolbar's button at 20,230.
	 */
	private static final int TOOLBAR_BUTTON = 0x3C5A8C;

	private static MapSprite player() {
		return game.screen.player;
	}

	// one cell in the direction of key
	private static void step(int key) {
		int x = player().x, y = player().y;
		press(key);
		waitUntil("a step", () -> player().walkState == 0 && (player().x != x || player().y != y));
	}

	@Test
	public void newGameSetsUpThePartyAndTheFirstMap() {
		int potions = FontLoader.getItem(1).count;
		GameController c = newGame();
		assertEquals(2, c.party.size());
		assertEquals(500, c.money);
		assertEquals(potions + 3, FontLoader.getItem(1).count);
		assertEquals("mappic_1", game.screen.mapName);
		// The start is cell 9,7 of 24-pixel cells.
		assertEquals(9 * 24, player().x);
		assertEquals(7 * 24, player().y);
		// Scene 4 is the map's.
		assertEquals(4, c.currentScene);
		assertPixel(TOOLBAR_BUTTON, 20, 230);
	}

	// a 1x1 map of the layers (tiles, overlay when 3, events), with anims animated tiles
	private static DataInputStream map(int layers, int anims) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Width and height, both 1.
		out.writeInt(1);
		out.writeInt(1);
		// Layer count, then one byte per layer for the single cell.
		out.writeByte(layers);
		out.write(new byte[layers]);
		out.writeByte(anims);
		for (int i = 0; i < anims; ++i) {
			out.write(new byte[] { 1, 4, 0, 1 });
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void aMapKeepsNoOverlayOrAnimatedTilesOfTheMapBefore() throws Exception {
		// Only the MIDlet: readMap is called straight on the map screen.
		start();
		game.screen.readMap(map(3, 1));
		assertNotNull(game.screen.overlayLayer);
		// A second map with 2 layers and no animations must drop the first map's overlay and
		// frames.
		game.screen.readMap(map(2, 0));
		assertNull(game.screen.overlayLayer);
		java.lang.reflect.Field frames = MapScreen.class.getDeclaredField("animFrames");
		frames.setAccessible(true);
		assertNull(frames.get(game.screen));
	}

	@Test
	public void playerWalksTheCameraFollowsCellsRunEventsAndBattlesCome() {
		GameController c = newGame();
		int originX = game.screen.originX;
		step(RIGHT);
		assertEquals(10 * 24, player().x);
		// The camera moves one cell the other way.
		waitUntil("the camera", () -> game.screen.originX == originX - 24);
		step(LEFT);
		step(UP);
		step(UP);
		step(LEFT);
		// These steps end on the cell of the lookout's event.
		waitUntil("the lookout's event", () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
		// Set so the next step brings the random battle waited for below.
		game.screen.baseY = 1;
		step(RIGHT);
		waitUntil("a random battle", () -> current() == c.battle && c.currentScene == 3);
	}

	@Test
	public void talkingToTheVillagerRunsHisChoice() {
		GameController c = newGame();
		for (int i = 0; i < 3; ++i) {
			step(UP);
		}
		for (int i = 0; i < 4; ++i) {
			step(LEFT);
		}
		press(UP);
		press(FIRE);
		waitUntil("the question", () -> c.sayBox.choices != null);
		// one press, held as long as a user's press may be (more than the 5 frames of ListMenu's old repeat)
		press(DOWN, 250);
		assertEquals(1, c.sayBox.choices.cursor);
		press(FIRE);
		// The second answer gives result 1.
		assertEquals(1, c.resultCode);
		waitUntil("the story", () -> !c.sayBox.isReady() && c.sayBox.choices == null);
		press(FIRE);
		idle();
	}

	@Test
	public void theMapComesBackWholeAfterTheMenu() {
		GameController c = newGame();
		tap(20, 230);
		waitUntil("the menu", () -> current() == menu());
		// the map's new buffers painted once while the scene is still the menu's, then as the map's
		game.screen.loadResources();
		Image frame = Image.createImage(320, 240);
		game.screen.paint(frame.getGraphics());
		c.currentScene = 4;
		game.screen.paint(frame.getGraphics());
		c.currentScene = 1;
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, 20, 20, 1, 1);
		// A white pixel would mean the map was not drawn into the new buffers.
		assertNotEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void ifBlocksNestTriggersGoFirstAndTimedMessagesClose() {
		GameController c = newGame();
		// Nested ifs: 100 always, 10 only on answer 1, and 1 never, as result=0 sits inside
		// result=1.
		String[][] script = { { "choose", "-1", "?", "否|是" }, { "if", "result=1" }, { "if", "result=0" },
				{ "money", "1" }, { "end" }, { "money", "10" }, { "end" }, { "money", "100" } };
		for (int answer = 0; answer < 2; ++answer) {
			int money = c.money;
			for (int i = 0; i < script.length; ++i) {
				c.checkConditional(script[i], false);
			}
			waitUntil("the question", () -> c.sayBox.choices != null);
			if (answer == 1) {
				// DOWN picks the second answer, result 1.
				press(DOWN);
			}
			press(FIRE);
			idle();
			assertEquals(money + (answer == 1 ? 110 : 100), c.money);
		}
		int money = c.money;
		c.checkConditional(new String[] { "money", "1000" }, false);
		// With the flag true, the event and the timed message run before the queued money.
		c.checkConditional(new String[] { "trigger", "10" }, true);
		c.checkConditional(new String[] { "info", "…", "3", "0" }, true);
		// -2 is the timed info box; -1 once the event's message replaces it.
		assertEquals(-2, c.sayBox.kind());
		waitUntil("the timed message to close and the event to come first", () -> c.sayBox.kind() == -1);
		// The money 1000 still waits behind the event.
		assertEquals(money, c.money);
		press(FIRE);
		idle();
		assertEquals(money + 1000, c.money);
	}

	@Test
	public void scrollingPicturesHoldTheScriptAndExitsChangeTheMap() {
		GameController c = newGame();
		int pictures = c.pictures.elements.size();
		c.checkConditional(new String[] { "trigger", "4" }, false);
		// One more picture, and the scroll holds the script.
		waitUntil("the scroll", () -> c.pictures.elements.size() == pictures + 1 && c.busyCount == 1);
		// The screen is dimmed to 160 during the scroll.
		assertEquals(160, GameUtil.fadeLevel);
		assertTrue(c.sayBox.isReady());
		waitUntil("the end of the scroll", () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
		assertEquals(pictures, c.pictures.elements.size());
		// Ten steps right reach the exit to map 2.
		for (int i = 0; i < 10; ++i) {
			step(RIGHT);
		}
		waitUntil("map 2 and its guard", () -> "mappic_2".equals(game.screen.mapName) && game.screen.findSprite(3) != null);
		// Map 2 is entered one cell from the left edge.
		assertEquals(24, player().x);
		idle();
		// Map 2 sets monster 3 in slot 1.
		assertEquals(3, game.gameUtil.monsterIds[1]);
	}

	@Test
	public void toolbarOpensTheMenuTheSmsMallAndTheShortcuts() {
		GameController c = newGame();
		tap(20, 230);
		waitUntil("the menu", () -> current() == menu());
		press(RSK);
		waitUntil("the map", () -> current() == game.screen);
		// The toolbar's right end opens the SMS mall, page 10 with 5 entries.
		tap(300, 230);
		waitUntil("the SMS mall", () -> current() == menu() && menu().state == 10);
		assertEquals(5, menu().entries.size());
		press(RSK);
		press(RSK);
		waitUntil("the map", () -> current() == game.screen);
		// 65,230 is the first shortcut.
		tap(65, 230);
		waitUntil("the first shortcut's message", () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
		// LSK on the map opens the menu at its top page.
		press(LSK);
		waitUntil("the menu", () -> current() == menu() && menu().state == 0);
	}
}
