package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the rules the battle and the menu rest on, with the data of /fighter.txt and /item.txt
public class BattleRulesTest {
	@BeforeClass
	public static void setUpDevice() {
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240" });
	}

	@Before
	public void emptyInventory() {
		// Item counts are static and live across tests; clearing them keeps earlier tests' items
		// out.
		for (int i = 0; i < FontLoader.items.length; ++i) {
			if (FontLoader.items[i] != null) {
				FontLoader.items[i].count = 0;
			}
		}
	}

	private static void assertBetween(int low, int high, int value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}

	@Test
	public void attackDamageFollowsAttackDefenceAndAgility() {
		Fighter hero = new Fighter(1, false);
		Fighter wolf = new Fighter(1, true);
		// attack 14, agility 10 against defence 4: 2*14-4 plus 0..5
		int damage = wolf.applyAttack(hero);
		assertBetween(24, 29, damage);
		// Stat 3 part 0 is the current HP; the wolf starts at 60.
		assertEquals(60 - damage, wolf.getStat(3, 0));
		// the sword's +8 attack counts
		FontLoader.addItem(10, 1);
		hero.equip(FontLoader.getItem(10), true);
		// (14 + 8) * 2 - 4 = 40, plus 0..5.
		assertBetween(40, 45, new Fighter(1, true).applyAttack(hero));
		// HP stops at 0
		for (int i = 0; i < 5; ++i) {
			wolf.applyAttack(hero);
		}
		assertEquals(0, wolf.getStat(3, 0));
	}

	@Test
	public void skillsHurtKillHealAndRevive() {
		Fighter swordsman = new Fighter(1, false);
		Fighter mage = new Fighter(2, false);
		Fighter wolf = new Fighter(1, true);
		// power 30 + 2 magic (5) - defence 4
		assertEquals(36, wolf.applySkill(swordsman, FontLoader.getItem(20)));
		assertEquals(24, wolf.getStat(3, 0));
		// A hit leaves state 3, a kill state 4.
		assertEquals(3, wolf.state);
		assertFalse(wolf.dead);
		wolf.applySkill(swordsman, FontLoader.getItem(22));
		assertEquals(0, wolf.getStat(3, 0));
		assertTrue(wolf.dead);
		assertEquals(4, wolf.state);
		// heal: power 40 + magic 12, never above the maximum
		swordsman.adjustStat(3, 0, -100, false);
		assertEquals(52, swordsman.applySkill(mage, FontLoader.getItem(25)));
		assertEquals(72, swordsman.getStat(3, 0));
		swordsman.applySkill(mage, FontLoader.getItem(25));
		// 72 + 52 = 124 is cut to the maximum 120.
		assertEquals(120, swordsman.getStat(3, 0));
		// a plain heal (type 20) leaves the dead alone; type 22 brings a fallen monster back
		assertEquals(0, wolf.applySkill(mage, FontLoader.getItem(25)));
		assertTrue(wolf.dead);
		// Skill 31 is type 22, as monstersAndHeroesComeFromTheData shows.
		wolf.applySkill(new Fighter(3, true), FontLoader.getItem(31));
		assertFalse(wolf.dead);
		assertEquals(0, wolf.state);
		assertEquals(52, wolf.getStat(3, 0));
	}

	@Test
	public void healingItemsRefuseNothingToDoAndReviveOnlyByType2() {
		Fighter hero = new Fighter(1, false);
		ItemData potion = FontLoader.getItem(1);
		// at full HP the callers' "无法使用！" test holds and the potion would change nothing
		assertTrue(hero.getStat(3, 0) >= hero.getStat(2, 3));
		hero.useItem(potion);
		assertEquals(120, hero.getStat(3, 0));
		hero.adjustStat(3, 0, -70, false);
		// 120 - 70 = 50, plus the potion's 50 gives 100.
		hero.useItem(potion);
		assertEquals(100, hero.getStat(3, 0));
		assertFalse(hero.getStat(3, 0) >= hero.getStat(2, 3));
		// the dead: a potion does nothing, the revive item (type 2) brings back with its HP
		hero.adjustStat(3, 0, -999, false);
		hero.dead = true;
		hero.useItem(potion);
		assertEquals(0, hero.getStat(3, 0));
		hero.useItem(FontLoader.getItem(3));
		assertFalse(hero.dead);
		// The revive item brings back 60 HP.
		assertEquals(60, hero.getStat(3, 0));
	}

	@Test
	public void equipmentAddsToGetStatPart3AndMovesBetweenBagAndSlot() {
		Fighter hero = new Fighter(1, false);
		ItemData armour = FontLoader.getItem(12);
		FontLoader.addItem(12, 1);
		FontLoader.addItem(14, 1);
		hero.equip(armour, true);
		assertEquals(12, hero.equipped[2]);
		assertEquals(0, armour.count);
		// maxima are totals, attributes are the bonus beside part 0
		assertEquals(160, hero.getStat(2, 3));
		assertEquals(8, hero.getStat(7, 0));
		assertEquals(5, hero.getStat(7, 3));
		// no longer at full HP, and the potion fills up to the new maximum
		hero.useItem(FontLoader.getItem(5));
		assertEquals(160, hero.getStat(3, 0));
		Vector list = new Vector();
		FontLoader.fillEquipment(new short[] { 12 }, list);
		// Item 12 is worn and its count is 0, so it is not listed; item 14 is.
		assertEquals(0, list.size());
		FontLoader.fillEquipment(new short[] { 14 }, list);
		assertEquals(1, list.size());
		// taking it off gives it back and cuts HP to the base maximum
		hero.equip(armour, false);
		assertEquals(1, armour.count);
		assertEquals(120, hero.getStat(2, 3));
		// The 160 HP are cut back to the new maximum 120.
		assertEquals(120, hero.getStat(3, 0));
	}

	@Test
	public void monstersAndHeroesComeFromTheData() {
		Fighter tree = new Fighter(3, true);
		assertEquals(40, tree.getStat(1, 0));
		assertEquals(60, tree.getStat(11, 0));
		assertArrayEquals(new short[] { 3, 20, 12, 10 }, tree.drops);
		assertArrayEquals(new short[] { 0, 31, 0, 0 }, tree.skills);
		assertSame(tree.skills, tree.skills);
		assertEquals(22, FontLoader.getItem(tree.skills[1]).type);
		Fighter mage = new Fighter(2, false);
		assertEquals(2, mage.jobId);
		// Heroes have no drop list.
		assertNull(mage.drops);
		Vector skills = new Vector();
		FontLoader.fillSkillList(mage.skills, skills, 0);
		assertEquals(2, skills.size());
		// The tree's 40 experience stays below the level-1 threshold.
		assertTrue(DamageTable.expTable[1] > tree.getStat(1, 0));
	}
}
