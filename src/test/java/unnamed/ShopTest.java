package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameRun.*;

import org.junit.Test;

// job J14: the shopkeeper's shop (event 3), buying and selling
public class ShopTest {
	private static GameController c;

	/**
	 * the shop's list is private to ShopScreen; a renamed field fails here at run time, and any
	 * reflection failure is rethrown unchecked so the test fails at the call
	 */
	private static ListState list() {
		try {
			java.lang.reflect.Field f = ShopScreen.class.getDeclaredField("list");
			f.setAccessible(true);
			return (ListState) f.get(c.shop);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the shop's list takes no keys while it unfolds: the key again until the list shows its effect
	private static void listKey(int key, java.util.function.BooleanSupplier done) {
		// at most ten presses 200 ms apart; the wait after them fails the test if the effect never
		// showed
		for (int i = 0; i < 10 && !done.getAsBoolean(); ++i) {
			press(key);
			pause(200);
		}
		waitUntil("the list to take the key", done);
	}

	// the shopkeeper's question answered with row (0 buy, 1 sell)
	private static void toShop(int row) {
		c.checkConditional(new String[] { "trigger", "3" }, false);
		waitUntil("the shopkeeper", () -> c.sayBox.choices != null);
		for (int i = 0; i < row; ++i) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil("the shop", () -> current() == c.shop && c.currentScene == 2);
	}

	@Test
	public void buyingSpendsMoneyAndAddsTheItem() {
		c = newGame();
		toShop(0);
		assertEquals(8, c.shop.pages.size());
		int potions = FontLoader.getItem(1).count;
		listKey(FIRE, () -> list().mode == 2);
		listKey(FIRE, () -> FontLoader.getItem(1).count == potions + 1);
		// one purchase from a new game: 500 - 20 = 480
		assertEquals(500 - 20, c.money);
		listKey(RSK, () -> current() == game.screen && c.currentScene == 4);
	}

	@Test
	public void anItemWithABuyEventRunsItInsteadOfThePurchase() {
		c = newGame();
		toShop(0);
		ItemData jade = FontLoader.getItem(40);
		// UP from the top row lands on row 7, the last of the eight pages
		listKey(UP, () -> list().cursor == 7);
		listKey(FIRE, () -> list().mode == 2);
		listKey(FIRE, () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
		// the buy event takes its 300 and gives one item 40 instead of the list's own purchase
		assertEquals(500 - 300, c.money);
		assertEquals(1, jade.count);
	}

	@Test
	public void withoutTheMoneyTheShopOffersTheSmsMoneyPack() {
		c = newGame();
		toShop(0);
		// 5 is below the first row's price of 20, so the purchase cannot be paid
		c.money = 5;
		int potions = FontLoader.getItem(1).count;
		listKey(FIRE, () -> list().mode == 2);
		listKey(FIRE, () -> !c.sayBox.isReady());
		press(FIRE);
		waitUntil("the question", () -> c.sayBox.choices != null);
		press(FIRE);
		idle();
		assertEquals(0, c.resultCode);
		assertEquals(5, c.money);
		assertEquals(potions, FontLoader.getItem(1).count);
	}

	@Test
	public void sellingGivesHalfThePriceAndSoldOutGoodsDrop() {
		c = newGame();
		ItemData revive = FontLoader.getItem(3);
		// a single revive, so selling it empties the stock and it must leave the pages
		revive.count = 1;
		toShop(1);
		listKey(DOWN, () -> list().cursor == 1);
		listKey(DOWN, () -> list().cursor == 2);
		listKey(FIRE, () -> list().mode == 2);
		listKey(FIRE, () -> revive.count == 0);
		// half the price: 500 + 100 means a revive costs 200
		assertEquals(500 + 100, c.money);
		assertFalse(c.shop.pages.contains(revive));
	}
}
