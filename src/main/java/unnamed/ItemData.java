package unnamed;

// an item, skill or piece of equipment of /item.txt (FontLoader.items)
public final class ItemData {
	public int id;
	// 0-7 consumables by target, 10-14 equipment of slot type-10, 20-27 skills by target, 30 key items
	public int type;
	public String name;
	public String description;
	// the numbers of the item:
	// consumable: [1] animation id, [2] HP restored, [3] MP restored
	// skill: [1] animation id, [2] MP cost, [3] power, [4] required level, [5] level, [6] max level,
	//        [7] next-level skill id (itself at the max level), [8] upgrade cost
	// equipment: [1] job id, [2] max HP bonus, [3] max MP bonus, [4] required level, [5]..[8] bonus to stats 6..9
	public short[] effects;
	// the number owned (not counting the pieces worn)
	public int count;
	/**
	 * The shop's asking price.
	 */
	public int price;
	// what selling gives: price / 2
	public int salePrice;
	// in the sell list: stock is the number owned when the list was filled, sold the number sold since
	public int stock;
	/**
	 * stock minus sold is what is still left to sell.
	 */
	public int sold;
	public short[] triggers;
}
