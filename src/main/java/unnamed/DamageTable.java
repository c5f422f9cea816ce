package unnamed;

// the experience table and the list row metrics
public final class DamageTable {
	// the experience needed to leave level L (index L); longer than GameUtil.topLevel + 1
	public static int[] expTable = new int[100];
	public static int rowHeight = 20;
	public static int fontHeight = GameScreen.font.getHeight();

	static {
		for (int level = 1; level < expTable.length; ++level) {
			// Level 1 needs 50, level 2 needs 140 and level 10 needs 2300. Index 0 stays 0.
			expTable[level] = 20 * level * level + 30 * level;
		}
	}
}
