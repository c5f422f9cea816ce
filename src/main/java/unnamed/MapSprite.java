package unnamed;

// a figure on the map: its place in pixels, its animation (shared by the sprites of one group) and its behaviour
final class MapSprite {
	int id;
	String group;
	Animation anim;
	boolean visible = true;
	boolean active = true;
	GameController behavior;
	int x;
	int y;
	/**
	 * One 24-pixel map cell by default, the grid the sprites walk on.
	 */
	int width = 24;
	int height = 24;
	int iconId = -1;
	int hideTicks;
	// 0 standing, else 1 + the direction it walks (0 down, 1 left, 2 up, 3 right)
	int walkState;
	int facing;

	// stops it, as it leaves the map
	void stop() {
		walkState = 0;
		// With no behaviour left, nothing here moves it any more.
		behavior = null;
	}
}
