package unnamed;

// STUB: to be written (an item, skill or piece of equipment)
public final class ItemData {
	public int id;
	public int type;
	public String name;
	public String label;
	public String description;
	public short[] stats;
	public short[] effects;
	public int count;
	public int price;
	public int salePrice;
	public int priceValue;
	public int stock;
	public int sold;
	public short[] triggers;
	public String image;
}
