package unnamed;

// the experience table and the list row metrics
public final class DamageTable {
	// the experience needed to leave level L (index L); longer than GameUtil.maxIndex + 1
	public static int[] values = new int[100];
	public static int[] expTable = values;
	public static int rowHeight = 20;
	public static int fontHeight = GameScreen.font.getHeight();

	static {
		for (int level = 1; level < values.length; ++level) {
			values[level] = 20 * level * level + 30 * level;
		}
	}
}
