package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

// job J15: SMS purchases through SmsOrderDialog and the billing stand-in (stubs/), refused unless a test accepts
public class SmsTest {
	/**
	 * colour at (300, 120) while the order screen shows
	 */
	private static final int ORDER_SCREEN = 0x808080;
	private static GameController c;

	@After
	public void refuseAgain() {
		// the accepting flag is static; without this reset a later test would be accepted too
		Connection.setAccepting(false);
	}

	// the SMS mall's first row (event 200: the money pack), answered yes, up to the order's consent text
	private static void orderMoneyPack() {
		c = newGame();
		tap(300, 230);
		waitUntil("the SMS mall", () -> current() == menu() && menu().state == 10);
		orderRow();
	}

	// the SMS mall's row under the cursor, answered yes, up to the order's consent text
	private static void orderRow() {
		press(FIRE);
		waitUntil("the question", () -> c.sayBox.choices != null);
		// yes is the second choice
		press(DOWN);
		press(FIRE);
		waitUntil("the order", () -> c.billingActive);
		assertPixel(ORDER_SCREEN, 300, 120);
		pause(300);
	}

	@Test
	public void aRefusedMessageLeavesTheGameUnpaid() {
		orderMoneyPack();
		// with accepting still false the message is refused; RSK then ends the order
		press(LSK);
		pause(300);
		press(RSK);
		waitUntil("the end of the order", () -> !c.billingActive);
		assertEquals(0, c.resultCode);
		waitUntil("the failure message", () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
		assertEquals(500, c.money);
	}

	@Test
	public void anAcceptedMessageGrantsTheReward() {
		orderMoneyPack();
		// accepting is switched on only once the order shows, before LSK sends
		Connection.setAccepting(true);
		press(LSK);
		waitUntil("the end of the order", () -> !c.billingActive);
		assertEquals(1, c.resultCode);
		waitUntil("the success message", () -> !c.sayBox.isReady());
		press(FIRE);
		idle();
		// the money pack adds 50000 to the new game's 500
		assertEquals(500 + 50000, c.money);
	}

	@Test
	public void paidMallProductsDoubleTheRewardsAndRaiseTheLevelCap() {
		c = newGame();
		Connection.setAccepting(true);
		tap(300, 230);
		waitUntil("the SMS mall", () -> current() == menu() && menu().state == 10);
		// this extra DOWN plus one per pass orders rows 2, 3 and 4, skipping row 1
		press(DOWN);
		for (int row = 2; row < 5; ++row) {
			press(DOWN);
			orderRow();
			press(LSK);
			waitUntil("the end of the order", () -> !c.billingActive);
			waitUntil("the success message", () -> !c.sayBox.isReady());
			press(FIRE);
			idle();
		}
		assertTrue(c.goldDoubled);
		assertTrue(c.expDoubled);
		Fighter hero = (Fighter) c.party.elementAt(0);
		hero.stats[0] = c.levelCaps[0];
		assertTrue(c.levelUp(hero, 0));
	}

	@Test
	public void theMapsHealOfferRefusedLeavesThePartyAsItWas() {
		c = newGame();
		Fighter hero = (Fighter) c.party.elementAt(0);
		// stat 3 lowered to 5 so an unpaid heal shows as an unchanged 5
		hero.stats[3] = 5;
		tap(140, 230);
		waitUntil("the offer", () -> c.sayBox.choices != null);
		// yes, as in orderRow; the send is then refused since accepting is false
		press(DOWN);
		press(FIRE);
		waitUntil("the sending message", () -> !c.sayBox.isReady() && c.sayBox.choices == null);
		press(FIRE);
		idle();
		pause(300);
		assertEquals(0, game.screen.state);
		assertEquals(5, hero.getStat(3, 0));
	}

	@Test
	public void theBattlesMoneyPackFollowsTheAnswer() {
		c = newGame();
		c.checkConditional(new String[] { "trigger", "2" }, false);
		waitUntil("the den's message", () -> !c.sayBox.isReady());
		press(FIRE);
		waitUntil("the battle", () -> current() == c.battle && c.sayBox.isReady());
		pause(500);
		press(FIRE);
		press(UP);
		press(FIRE);
		press(FIRE);
		waitUntil("the order", () -> c.billingActive);
		pause(300);
		Connection.setAccepting(true);
		press(LSK);
		waitUntil("the end of the order", () -> !c.billingActive);
		// the gold is awaited, not asserted, since it may arrive after the order ends
		waitUntil("the gold", () -> c.money == 500 + 50000);
		assertFalse(c.billingActive);
	}
}
