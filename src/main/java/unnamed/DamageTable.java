package unnamed;

// STUB: to be written
public final class DamageTable {
	public static int[] values = new int[100];
	public static int[] expTable = values;
	public static int rowHeight = 20;
	public static int fontHeight = 16;
}
