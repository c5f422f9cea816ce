package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import org.junit.Test;

// jobs J12 and J13 (and J5 in the game): the in-game menu's pages, saving and loading
public class MenuTest {
	private static GameController c;

	private static Fighter hero(int i) {
		return (Fighter) c.party.elementAt(i);
	}

	// from the map, the menu's top entry n (1 status, 2 items, 3 equipment, 4 skills, 5 save, 6 load, 7 volume, 8 quit)
	private static void open(int n) {
		// LSK opens the menu at entry 0; n DOWNs then reach entry n.
		press(LSK);
		waitUntil("the menu", () -> current() == menu() && menu().state == 0);
		for (int i = 0; i < n; ++i) {
			press(DOWN);
		}
		press(FIRE);
	}

	// a message of the menu's checks shows; FIRE closes it
	private static void message() {
		waitUntil("a message", () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
	}

	@Test
	public void itemsHealAndEquipmentAddsItsBonus() {
		c = newGame();
		// HP 10 plus the potion's 50 gives 60.
		hero(0).stats[3] = 10;
		int potions = FontLoader.getItem(1).count;
		FontLoader.addItem(10, 1);
		open(2);
		press(FIRE);
		press(FIRE);
		assertEquals(60, hero(0).getStat(3, 0));
		assertEquals(potions - 1, FontLoader.getItem(1).count);
		press(RSK);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// Weapon 10 in slot 0 adds its 8 attack to part 3.
		assertEquals(10, hero(0).equipped[0]);
		assertEquals(8, hero(0).getStat(6, 3));
		press(RSK);
		press(RSK);
		waitUntil("the map", () -> current() == game.screen);
	}

	@Test
	public void itemEquipmentAndSkillChecksRefuse() {
		c = newGame();
		FontLoader.addItem(10, 1);
		FontLoader.addItem(12, 1);
		int potions = FontLoader.getItem(1).count;
		open(2);
		// At full HP the potion is refused and not used up.
		press(FIRE);
		press(FIRE);
		message();
		assertEquals(potions, FontLoader.getItem(1).count);
		press(RSK);
		press(RSK);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		message();
		// Hero 1 is refused the weapon, so slot 0 stays empty.
		assertEquals(0, hero(1).equipped[0]);
		press(RSK);
		press(LEFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		message();
		// Hero 0 is refused the armour here.
		assertEquals(0, hero(0).equipped[2]);
		press(RSK);
		press(RSK);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		message();
		// The skill check refused, so skill 20 is kept.
		assertEquals(20, hero(0).skills[0]);
		// At level 3 the next FIRE learns skill 21 for 200.
		hero(0).stats[0] = 3;
		press(FIRE);
		assertEquals(21, hero(0).skills[0]);
		assertEquals(500 - 200, c.money);
	}

	@Test
	public void volumeFollowsTheKeysAndQuitEndsTheGame() {
		c = newGame();
		int volume = GameUtil.volume;
		open(7);
		press(RIGHT);
		assertEquals(volume + 1, GameUtil.volume);
		press(LSK);
		waitUntil("the top page", () -> menu().state == 0);
		// Zeroed so loadSettings must bring back the stored volume.
		GameUtil.volume = 0;
		GameUtil.loadSettings(game);
		assertEquals(volume + 1, GameUtil.volume);
		press(DOWN);
		press(FIRE);
		press(LSK);
		// LSK on the quit page ends the MIDlet.
		waitUntil("the end of the MIDlet", () -> !GameScreen.isRunning(game));
	}

	@Test
	public void aSavedGameComesBackFromTheMenuAndTheTitle() {
		c = newGame();
		FontLoader.addItem(10, 1);
		c.goldDoubled = true;
		c.levelCapIndex = 1;
		open(5);
		press(FIRE);
		message();
		// Slot 0 is labelled with its date; slot 1 keeps the empty label strings[26].
		assertTrue(c.dateLabels[0].startsWith("20"));
		assertEquals(GameUtil.strings[26], c.dateLabels[1]);
		int potions = FontLoader.getItem(1).count;
		// Changes after the save that loading must undo.
		c.money = 7;
		c.goldDoubled = false;
		c.levelCapIndex = 0;
		FontLoader.addItem(1, 5);
		hero(1).stats[3] = 1;
		press(RSK);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitUntil("the map", () -> current() == game.screen);
		assertEquals(500, c.money);
		assertEquals(potions, FontLoader.getItem(1).count);
		assertEquals(90, hero(1).getStat(3, 0));
		assertTrue(c.goldDoubled);
		assertEquals(1, c.levelCapIndex);
		assertEquals(1, c.pictures.elements.size());
		// Slot 2 was never saved.
		assertFalse(c.loadGame(2));
		toTitle(RSK);
		// On the title, RIGHT and two FIREs load slot 0.
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		waitUntil("the saved game", () -> current() == game.screen && game.controller.money == 500);
		assertEquals(9 * 24, game.screen.player.x);
	}
}
