package unnamed;

// one picture of EffectLayer2; values by type: 1 x, y, [2..7] script extras; 2 x, y, direction, view w, view h,
// offset, speed, extent, step; 3 ticks left, -, event, -, range; 4 y, x
final class EffectEntry {
	int[] values = new int[9];
	int type;
	BitmapFont image;
	int id;

	/**
	 * The layer is not kept, and every value starts at 0.
	 */
	EffectEntry(EffectLayer2 layer) {
	}
}
