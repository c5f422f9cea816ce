package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameRun.*;

import org.junit.Test;

// job J14: the shopkeeper's shop (event 3), buying and selling
public class ShopTest {
	private static GameController c;

	// the shopkeeper's question answered with row (0 buy, 1 sell)
	private static void toShop(int row) {
		c.checkConditional(new String[] { "trigger", "3" }, false);
		waitUntil("the shopkeeper", () -> c.sayBox.choices != null);
		for (int i = 0; i < row; ++i) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil("the shop", () -> current() == c.shop && c.currentScene == 2);
		pause(500);
	}

	@Test
	public void buyingSpendsMoneyAndAddsTheItem() {
		c = newGame();
		toShop(0);
		assertEquals(7, c.shop.pages.size());
		int potions = FontLoader.getItem(1).count;
		press(FIRE);
		press(FIRE);
		waitUntil("the potion", () -> FontLoader.getItem(1).count == potions + 1);
		assertEquals(500 - 20, c.money);
		// the list unfolds again for a moment, taking no keys
		pause(500);
		press(RSK);
		waitUntil("the map", () -> current() == game.screen && c.currentScene == 4);
	}

	@Test
	public void withoutTheMoneyTheShopOffersTheSmsMoneyPack() {
		c = newGame();
		toShop(0);
		c.money = 5;
		int potions = FontLoader.getItem(1).count;
		press(FIRE);
		press(FIRE);
		waitUntil("the offer", () -> !c.sayBox.isReady());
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
		revive.count = 1;
		toShop(1);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitUntil("the sale", () -> revive.count == 0);
		assertEquals(500 + 100, c.money);
		assertFalse(c.shop.pages.contains(revive));
	}
}
