package unnamed;

// a number floating up in battle (BattleScreen.drawEffects moves and removes it)
public final class Effect {
	public int value;
	public int x;
	public int y;
	// 0: font system_6 (HP), 1: font system_7 (MP)
	public int type;
	// ticks before it shows
	public int delay;
	public int tick;
	// step along BattleScreen.effectOffsets
	public int frame;

	/**
	 * type and delay arrive as bytes and are kept as ints. tick and frame start at 0.
	 */
	public Effect(int value, int x, int y, byte type, byte delay) {
		this.value = value;
		this.x = x;
		this.y = y;
		this.type = type;
		this.delay = delay;
	}
}
