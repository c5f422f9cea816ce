package unnamed;

// STUB: to be written (a number floating up in battle)
public final class Effect {
	public int value;
	public int x;
	public int y;
	public int type;
	public int duration;
	public int tick;
	public int frame;

	public Effect(int value, int x, int y, byte type, byte delay) {}
}
