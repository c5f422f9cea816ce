package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// named picture sheets, and the item database (/item.txt) with the inventory
public final class FontLoader {
	// the item database by id (null: no item), with the counts owned
	static ItemData[] items = readItems("/item.txt");
	// name -> BitmapFont, or MISSING for a picture that could not be read
	private static Hashtable sheets = new Hashtable();
	/**
	 * A marker so a missing picture is not tried again until unload clears it.
	 */
	private static final Object MISSING = new Object();
	static final int MAX_COUNT = 99;

	// "/path/file.png", or "dir_file" for /dir/file.png; null when the picture is missing
	public static BitmapFont load(String name) {
		return load(name, 0, 0);
	}

	// tile size 0: the whole picture; a sheet cached with another tile size is read again
	public static BitmapFont load(String name, int tileW, int tileH) {
		if (name == null) {
			return null;
		}
		Object cached = sheets.get(name);
		if (cached == MISSING) {
			return null;
		}
		BitmapFont sheet = (BitmapFont) cached;
		// Tile size 0 accepts a cached sheet of any tile size. A different tile size reads the
		// picture again and replaces the cache entry.
		if (sheet != null && (tileW <= 0 || sheet.getWidth() == tileW && sheet.getHeight() == tileH)) {
			return sheet;
		}
		String path = name;
		if (!name.startsWith("/")) {
			int sep = name.indexOf('_');
			// "system_15" becomes "/system/15.png". Only the first '_' splits, so "a_b_c" becomes
			// "/a/b_c.png".
			path = sep < 0 ? "/" + name + ".png" : "/" + name.substring(0, sep) + "/" + name.substring(sep + 1) + ".png";
		}
		try {
			sheet = new BitmapFont(path, tileW, tileH);
			sheets.put(name, sheet);
			return sheet;
		} catch (Exception e) {
			sheets.put(name, MISSING);
			return null;
		}
	}

	public static void unload(String name) {
		if (name != null) {
			// Also clears a MISSING mark, so the next load tries the file again.
			sheets.remove(name);
		}
	}

	public static ItemData getItem(int id) {
		// Id 0 and negative ids give null, so 0 serves as "none", as in an empty equipped slot.
		return id > 0 && id < items.length ? items[id] : null;
	}

	// the items of the ids (skills of a fighter), in that order; 0 and unknown ids are skipped
	public static void fillSkillList(short[] ids, Vector out, int mode) {
		out.removeAllElements();
		for (int i = 0; ids != null && i < ids.length; ++i) {
			ItemData item = getItem(ids[i]);
			if (item != null) {
				out.addElement(item);
			}
		}
	}

	// the owned items (count > 0) whose type is one of types, by id
	public static void fillItemList(short[] types, Vector out, int mode) {
		out.removeAllElements();
		// Ascending id order. An item is added once even if types repeats its type.
		for (int id = 0; id < items.length; ++id) {
			ItemData item = items[id];
			if (item != null && item.count > 0) {
				for (int t = 0; t < types.length; ++t) {
					if (item.type == types[t]) {
						out.addElement(item);
						break;
					}
				}
			}
		}
	}

	// the sell list: owned items of the types, each with stock = count and nothing sold yet
	public static void filterItems(short[] types, Vector out, int mode) {
		fillItemList(types, out, mode);
		for (int i = 0; i < out.size(); ++i) {
			ItemData item = (ItemData) out.elementAt(i);
			// Stock and sold are reset each time the list is built.
			item.stock = item.count;
			item.sold = 0;
		}
	}

	// owned equipment of the slot types (the caller adds the "unequip" row)
	public static void fillEquipment(short[] types, Vector out) {
		fillItemList(types, out, 0);
	}

	public static void addItem(int id, int delta) {
		ItemData item = getItem(id);
		if (item != null) {
			// The count never drops below 0. MAX_COUNT is enforced only in adjustStock.
			item.count = Math.max(0, item.count + delta);
		}
	}

	public static boolean isFull(int id, int max) {
		ItemData item = getItem(id);
		// An unknown id counts as full.
		return item == null || item.count >= max;
	}

	// a shop's buy (delta > 0) or sale (delta < 0); true when the item could not be added
	public static boolean adjustStock(int id, int delta) {
		ItemData item = getItem(id);
		// A count of 97 plus 3 is refused. Sales of known items are always accepted.
		if (item == null || delta > 0 && item.count + delta > MAX_COUNT) {
			return true;
		}
		if (delta < 0) {
			// Selling 5 of 3 owned adds 3 to sold.
			item.sold += Math.min(-delta, item.count);
		}
		addItem(id, delta);
		return false;
	}

	// lines "id|type|name|price|n0,n1,...|description|code,event,..." (the last field optional: ShopScreen runs
	// event instead of the purchase for code 65, instead of the sale for code 66); '#' starts a comment line
	private static ItemData[] readItems(String path) {
		Vector read = new Vector();
		int maxId = 0;
		try {
			String[] lines = GameUtil.readLines(FontLoader.class.getResourceAsStream(path));
			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].startsWith("#")) {
					continue;
				}
				String[] f = GameUtil.split(lines[i], '|');
				ItemData item = new ItemData();
				item.id = GameUtil.parseValue(f[0]);
				item.type = GameUtil.parseValue(f[1]);
				item.name = f[2];
				item.price = GameUtil.parseValue(f[3]);
				// Rounded down, so a price of 15 sells for 7.
				item.salePrice = item.price / 2;
				item.effects = parseShorts(f[4]);
				item.description = f.length > 5 && f[5].length() > 0 ? f[5] : null;
				// A missing last field gives null, not an empty array.
				item.triggers = f.length > 6 ? parseShorts(f[6]) : null;
				read.addElement(item);
				// Ids may have gaps, and a repeated id keeps the later line. A bad line ends
				// reading, and the items before it are kept.
				maxId = Math.max(maxId, item.id);
			}
		} catch (Exception e) {
			GameUtil.handleError("item:" + e);
		}
		ItemData[] table = new ItemData[maxId + 1];
		for (int i = 0; i < read.size(); ++i) {
			ItemData item = (ItemData) read.elementAt(i);
			table[item.id] = item;
		}
		return table;
	}

	// "1,2,3" (empty: no numbers)
	static short[] parseShorts(String s) {
		if (s.trim().length() == 0) {
			return new short[0];
		}
		String[] parts = GameUtil.split(s, ',');
		short[] out = new short[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			// Values are truncated to short.
			out[i] = (short) GameUtil.parseValue(parts[i]);
		}
		return out;
	}
}
