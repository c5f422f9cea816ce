package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// a hero or a monster of /fighter.txt, with its battle sprite
public final class Fighter {
	public int id;
	public String name;
	public String spriteName;
	public int jobId;
	public boolean isEnemy;
	public int state;
	public boolean dead;
	public boolean ready;
	public int x;
	public int y;
	public Animation animation;
	public int skillIndex;
	public short[] skills;
	public short[] equipped;
	public short[] drops;
	// the values of stats 0..11 (getStat part 0)
	int[] stats = new int[12];

	// "H<id>" / "M<id>" -> the fields of its /fighter.txt line
	private static Hashtable rows;
	// paints without a frame change after which an animation counts as finished (one-frame or held sequences)
	private static final int STILL_PAINTS = 15;
	private static final int MAX_PAINTS = 120;
	private int firstFrame;
	private int lastFrame;
	private boolean leftFirst;
	private int stillPaints;
	private int paints;

	// line "H|id|name|sprite|job|12 stats|skills|equipment" for a hero,
	// "M|id|name|sprite|job|12 stats|skills (0: attack)|drops (item,chance%,...)" for a monster
	public Fighter(int id, boolean isEnemy) {
		this.id = id;
		this.isEnemy = isEnemy;
		// The key is built the way table() builds it: the prefix plus the id as a number.
		String[] f = (String[]) table().get((isEnemy ? "M" : "H") + id);
		if (f == null) {
			throw new IllegalArgumentException("no fighter " + (isEnemy ? "M" : "H") + id);
		}
		name = f[2];
		spriteName = f[3];
		jobId = GameUtil.parseValue(f[4]);
		short[] values = FontLoader.parseShorts(f[5]);
		// Stats past the twelfth are ignored, and missing ones stay 0.
		for (int i = 0; i < values.length && i < stats.length; ++i) {
			stats[i] = values[i];
		}
		skills = FontLoader.parseShorts(f[6]);
		// A line with no eighth field reads as no numbers.
		short[] last = FontLoader.parseShorts(f.length > 7 ? f[7] : "");
		// Always five slots. A monster's stay empty.
		equipped = new short[5];
		if (isEnemy) {
			// A monster without drops gets null, not an empty array.
			drops = last.length > 0 ? last : null;
		} else {
			System.arraycopy(last, 0, equipped, 0, Math.min(last.length, equipped.length));
		}
		animation = new Animation("/fighter/" + spriteName + ".sp2", "/fighter/" + spriteName, true);
		// Runs after the animation exists, since setState uses it.
		setState(0);
	}

	private static Hashtable table() {
		// Read once at first use. After a failure the rows read so far stay and the file is not
		// read again. A repeated key keeps the later line.
		if (rows == null) {
			rows = new Hashtable();
			try {
				String[] lines = GameUtil.readLines(Fighter.class.getResourceAsStream("/fighter.txt"));
				for (int i = 0; i < lines.length; ++i) {
					if (!lines[i].startsWith("#")) {
						String[] f = GameUtil.split(lines[i], '|');
						rows.put(f[0] + GameUtil.parseValue(f[1]), f);
					}
				}
			} catch (Exception e) {
				GameUtil.handleError("fighter:" + e);
			}
		}
		return rows;
	}

	// part 0: the value in stats (base maxima and attributes, current HP/MP, level, exp, gold).
	// part 3: what the equipment makes of it: for the maxima 2 and 4 the whole maximum (base + equipment),
	// which bars, "cur/max" and refills use; for any other stat the equipment's bonus alone, which the
	// menu adds to or shows beside part 0. Worn pieces are read from equipped on every call.
	public int getStat(int stat, int part) {
		if (part != 3) {
			return stats[stat];
		}
		int bonus = 0;
		for (int slot = 0; slot < equipped.length; ++slot) {
			ItemData item = FontLoader.getItem(equipped[slot]);
			// Only types 10..14 count, which are slots 0..4 as equip derives them.
			if (item != null && item.type >= 10 && item.type <= 14) {
				if (stat == 2) {
					// Stat 2 takes effects[2], stat 4 takes effects[3], and stats 6..9 take
					// effects[5..8].
					bonus += item.effects[2];
				} else if (stat == 4) {
					bonus += item.effects[3];
				} else if (stat >= 6 && stat <= 9) {
					bonus += item.effects[stat - 1];
				}
			}
		}
		// Base max HP 100 with +20 worn gives 120 for stat 2. Attack 15 with +5 worn gives 5 for
		// stat 6.
		return stat == 2 || stat == 4 ? stats[stat] + bonus : bonus;
	}

	// part 0 only; clamp keeps HP (3) and MP (5) within their maximum; nothing goes below 0
	public void adjustStat(int stat, int part, int delta, boolean clamp) {
		int v = stats[stat] + delta;
		if (clamp && (stat == 3 || stat == 5)) {
			// The maximum of HP or MP is the stat just before it, equipment included, so a lowered
			// maximum pulls the current value down.
			v = Math.min(v, getStat(stat - 1, 3));
		}
		// The floor of 0 holds even without clamp. Other stats have no upper bound.
		stats[stat] = Math.max(0, v);
	}

	private int attribute(int stat) {
		// Used only for stats 6..9, where part 3 is the equipment bonus alone.
		return stats[stat] + getStat(stat, 3);
	}

	public void setState(int s) {
		state = s;
		animation.setPose(s);
		// setPose restarts at position 0, so this is the new sequence's first frame.
		firstFrame = lastFrame = animation.currentFrame();
		leftFirst = false;
		stillPaints = 0;
		paints = 0;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics g) {
		animation.draw(g, x, y);
	}

	// draws; true once the sequence has played through (back at its first frame after update())
	public boolean updateAnim(Graphics g) {
		draw(g);
		int frame = animation.currentFrame();
		++paints;
		// For frames 3, 4, 3 the call returns true on the return to 3. A sequence that never
		// changes frame ends after STILL_PAINTS paints, and any sequence ends after MAX_PAINTS.
		if (frame == lastFrame) {
			++stillPaints;
		} else {
			stillPaints = 0;
			lastFrame = frame;
			if (frame != firstFrame) {
				leftFirst = true;
			} else if (leftFirst) {
				return true;
			}
		}
		return stillPaints >= STILL_PAINTS || paints >= MAX_PAINTS;
	}

	// a plain hit from attacker: 2 attack - defence, at least 1, plus up to half the attacker's agility
	public int applyAttack(Fighter attacker) {
		// Attack 10 against defence 25 gives 2 * 10 - 25 = -5, raised to 1, plus the random part.
		// HP may reach 0 here, but dead and the state are left to the caller.
		int damage = Math.max(1, 2 * attacker.attribute(6) - attribute(7))
				+ GameUtil.randomMod(attacker.attribute(9) / 2 + 1);
		adjustStat(3, 0, -damage, false);
		return damage;
	}

	// own-side skills (20, 21, 23, 26 heal; 22 also revives) restore power + magic;
	// the others take power + 2 magic - defence (at least 1) and leave this hurt or dead
	public int applySkill(Fighter caster, ItemData skill) {
		int power = skill.effects[3];
		if (skill.type >= 20 && skill.type <= 23 || skill.type == 26) {
			if (dead) {
				// A dead target gets nothing from a heal other than type 22, and 0 is returned.
				if (skill.type != 22) {
					return 0;
				}
				dead = false;
				setState(0);
			}
			int heal = power + caster.attribute(8);
			adjustStat(3, 0, heal, true);
			return heal;
		}
		// Power 30, magic 10 and defence 40 give 30 + 20 - 40 = 10.
		int damage = Math.max(1, power + 2 * caster.attribute(8) - attribute(7));
		adjustStat(3, 0, -damage, false);
		if (stats[3] == 0) {
			dead = true;
			setState(4);
		} else {
			setState(3);
		}
		return damage;
	}

	// puts on (taking off what the slot held) or takes off a piece; the inventory count follows
	public void equip(ItemData equipment, boolean on) {
		// Types 10..14 map to slots 0..4. Any other type is ignored.
		int slot = equipment.type - 10;
		if (slot < 0 || slot >= equipped.length) {
			return;
		}
		if (on) {
			// The piece it replaces goes back to the inventory before the new one is taken out.
			if (equipped[slot] != 0) {
				FontLoader.addItem(equipped[slot], 1);
			}
			equipped[slot] = (short) equipment.id;
			FontLoader.addItem(equipment.id, -1);
		} else if (equipped[slot] == equipment.id) {
			equipped[slot] = 0;
			FontLoader.addItem(equipment.id, 1);
		}
		// Delta 0 with clamp pulls HP and MP under maxima that may have just dropped.
		adjustStat(3, 0, 0, true);
		adjustStat(5, 0, 0, true);
	}

	// restores stats[2] HP and stats[3] MP up to the maxima; type 2 also revives, other items skip the dead
	public void useItem(ItemData item) {
		if (dead) {
			if (item.type != 2) {
				return;
			}
			dead = false;
			setState(0);
		}
		// effects must hold at least four numbers.
		adjustStat(3, 0, item.effects[2], true);
		adjustStat(5, 0, item.effects[3], true);
	}
}
