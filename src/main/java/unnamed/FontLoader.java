package unnamed;

import java.util.Vector;

// STUB: to be written (named picture sheets, and the item database with the inventory)
public final class FontLoader {
	// the item database by id (null: no item), with the counts owned
	static ItemData[] items = new ItemData[0];
	public static BitmapFont load(String name) { return null; }
	public static BitmapFont get(String name) { return load(name); }
	public static BitmapFont load(String name, int tileW, int tileH) { return null; }
	public static void loadFont(String name, int size) { load(name, size, size); }
	public static void preload(String name) { load(name); }
	public static void unload(String name) {}
	public static void releaseFont(String name) { unload(name); }
	public static ItemData getItem(int id) { return null; }
	public static void fillSkillList(short[] ids, Vector out, int mode) {}
	public static void fillItems(short[] ids, Vector out, int mode) { fillSkillList(ids, out, mode); }
	public static void fillItemList(short[] types, Vector out, int mode) {}
	public static void fillSlots(short[] types, Vector out, int mode) { fillItemList(types, out, mode); }
	public static void filterItems(short[] types, Vector out, int mode) {}
	public static void fillEquipment(short[] types, Vector out) {}
	public static void addItem(int id, int delta) {}
	public static void setCount(int id, int delta) { addItem(id, delta); }
	public static boolean isFull(int id, int max) { return false; }
	public static boolean adjustStock(int id, int delta) { return false; }
}
