package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import java.util.Vector;

import org.junit.Test;

// job J11: a script battle from the monster den (event 2: monsters 1 and 2), played with the keys
public class BattleTest {
	private static GameController c;

	private static Object battle(String field) {
		// Private fields read by reflection: renaming them in the battle breaks these tests.
		return field(c.battle, field);
	}

	private static Object field(Object o, String field) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Fighter fighter(int i) {
		return (Fighter) ((Vector) battle("fighters")).elementAt(i);
	}

	private static Fighter hero(int i) {
		return (Fighter) c.party.elementAt(i);
	}

	// the battle waits for the choice of a hero
	private static void heroesTurn() {
		// All conditions must hold together; the message box must be closed as well.
		waitUntil("the heroes' turn", () -> (Byte) battle("state") == 0 && !(Boolean) battle("actionPending")
				&& !(Boolean) battle("enemyTurn") && c.busyCount == 1 && c.sayBox.isReady());
	}

	private static void toBattle() {
		c = newGame();
		// Runs event 2 at once instead of walking to the den.
		c.checkConditional(new String[] { "trigger", "2" }, false);
		waitUntil("the den's message", () -> !c.sayBox.isReady());
		press(FIRE);
		waitUntil("the battle", () -> current() == c.battle);
		heroesTurn();
	}

	// FIRE through the battle's messages back to the map; the texts shown
	private static String toMap() {
		StringBuffer shown = new StringBuffer();
		while (current() == c.battle || !c.sayBox.isReady()) {
			shown.append(field(c.sayBox, "lines"));
			press(FIRE);
		}
		return shown.toString();
	}

	// each hero attacks a monster with an attack no monster survives
	private static void winWithAttacks() {
		// Attack 500 is beyond any HP of these monsters.
		hero(0).stats[6] = hero(1).stats[6] = 500;
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitUntil("the first monster down", () -> fighter(2).dead);
		heroesTurn();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitUntil("the second monster down", () -> fighter(3).dead);
	}

	@Test
	public void attacksWinTheBattleWithExperienceGoldAndALevel() {
		toBattle();
		// 45 + 30 from the two monsters passes the 50 of level 1 and leaves 25.
		hero(0).stats[1] = 45;
		int money = c.money;
		winWithAttacks();
		toMap();
		assertEquals(1, c.resultCode);
		// 15 and 25 gold from the two monsters.
		assertEquals(money + 15 + 25, c.money);
		// the map's track is asked for again
		assertEquals(0, game.session.track);
		assertEquals(2, hero(0).getStat(0, 0));
		assertEquals(45 + 30 - 50, hero(0).getStat(1, 0));
		assertEquals(hero(0).getStat(2, 3), hero(0).getStat(3, 0));
		idle();
	}

	@Test
	public void aHeroAtTheLevelCapGainsNoExperienceAndDoubleGoldDoublesTheGold() {
		toBattle();
		// what the SMS mall's paid double gold runs
		c.checkConditional(new String[] { "double", "0" }, true);
		// At the cap the hero gains nothing and a message says so.
		hero(0).stats[0] = c.levelCaps[0];
		int exp = hero(0).getStat(1, 0);
		int money = c.money;
		winWithAttacks();
		String shown = toMap();
		assertEquals(money + 2 * (15 + 25), c.money);
		assertEquals(exp, hero(0).getStat(1, 0));
		assertTrue(shown, shown.contains("到达等级上限，请开启！"));
		// The other hero still gets the full 30.
		assertEquals(30, hero(1).getStat(1, 0));
	}

	@Test
	public void skillsCostMagicAndItemsAreUsedUp() {
		toBattle();
		// HP 10 each so the potion's heal shows in the sum.
		hero(0).stats[3] = hero(1).stats[3] = 10;
		int potions = FontLoader.getItem(1).count;
		press(FIRE);
		press(LEFT);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// The skill costs 5 of the 30 magic.
		assertEquals(30 - 5, hero(0).getStat(5, 0));
		heroesTurn();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(potions - 1, FontLoader.getItem(1).count);
		// 10 + 10 + 50: one hero healed by 50.
		waitUntil("the potion's heal", () -> hero(0).getStat(3, 0) + hero(1).getStat(3, 0) == 10 + 10 + 50);
		// the item was the last hero's action: the monsters' turn comes
		waitUntil("the monsters' turn", () -> (Boolean) battle("enemyTurn"));
	}

	@Test
	public void theBuyPanelSellsForMoney() {
		toBattle();
		int money = c.money;
		int potions = FontLoader.getItem(1).count;
		press(FIRE);
		press(UP);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		// A potion costs 20.
		assertEquals(money - 20, c.money);
		assertEquals(potions + 1, FontLoader.getItem(1).count);
		// DOWN stops at the list's last row (4 rows, fewer than the box holds)
		int revivals = FontLoader.getItem(3).count;
		for (int i = 0; i < 4; ++i) {
			press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		assertEquals(money - 20 - 200, c.money);
		// The revive item costs 200.
		assertEquals(revivals + 1, FontLoader.getItem(3).count);
	}

	@Test
	public void defeatEndsTheBattleWithResultZero() {
		toBattle();
		for (int i = 0; i < 2; ++i) {
			// 1 HP and no attack: the monsters are sure to win.
			hero(i).stats[3] = 1;
			hero(i).stats[6] = 0;
		}
		press(FIRE);
		press(FIRE);
		press(FIRE);
		heroesTurn();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitUntil("the defeat", () -> hero(0).dead && hero(1).dead || current() != c.battle);
		toMap();
		assertEquals(0, c.resultCode);
		idle();
		// After a defeat the party comes back alive at full HP.
		assertFalse(hero(0).dead);
		assertEquals(hero(1).getStat(2, 3), hero(1).getStat(3, 0));
	}

	@Test
	public void levelsStopAtTheCapWithoutLooping() {
		c = newGame();
		Fighter f = hero(0);
		assertTrue(c.levelUp(f, 7));
		assertEquals(2, f.getStat(0, 0));
		assertEquals(7, f.getStat(1, 0));
		assertEquals(120 + 13, f.getStat(2, 0));
		// Far more experience than needed at topLevel must neither loop nor pass the cap.
		f.stats[0] = GameUtil.topLevel;
		f.stats[1] = 1000000;
		assertFalse(c.levelUp(f, 5));
		assertEquals(GameUtil.topLevel, f.getStat(0, 0));
		// The experience is trimmed below the topLevel threshold.
		assertTrue(f.getStat(1, 0) < DamageTable.expTable[GameUtil.topLevel]);
	}
}
