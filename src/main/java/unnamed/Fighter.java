package unnamed;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (a hero or a monster)
public final class Fighter {
	public int id;
	public String name;
	public String spriteName;
	public String label;
	public int jobId;
	public boolean isEnemy;
	public int state;
	public boolean dead;
	public boolean ready;
	public int x;
	public int y;
	public Animation animation;
	public int frameIndex;
	public short[] skills;
	public short[] items;
	public short[] equipped;
	public short[] drops;
	// the values of stats 0..11 (getStat part 0)
	int[] stats = new int[12];

	public Fighter(int id, boolean isEnemy) { this.id = id; this.isEnemy = isEnemy; }
	public int getStat(int stat, int part) { return 0; }
	public int getValue(int stat, int part) { return getStat(stat, part); }
	public void adjustStat(int stat, int part, int delta, boolean clamp) {}
	public void setState(int s) { state = s; }
	public void setPosition(int x, int y) { this.x = x; this.y = y; }
	public void draw(Graphics g) {}
	public boolean updateAnim(Graphics g) { return true; }
	public int applyAttack(Fighter attacker) { return 0; }
	public int applySkill(Fighter caster, ItemData skill) { return 0; }
	public void apply(ItemData equipment, boolean equip) {}
	public void useItem(ItemData item) {}
	public void apply(ItemData item) { useItem(item); }
}
