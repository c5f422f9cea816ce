package unnamed;

// the keys as the screens poll them: 0 up, 1 left, 2 down, 3 right, 4 fire, 5 left soft key, 6 right soft key
final class InputState {
	private static final int[] ACTIONS = { 1, 2, 6, 5, 8, -6, -7 };
	private static boolean[] held = new boolean[ACTIONS.length];
	private static boolean[] fresh = new boolean[ACTIONS.length];
	private static int[] pressFrame = new int[ACTIONS.length];
	private static int frame;

	private static int indexOf(int action) {
		for (int i = 0; i < ACTIONS.length; ++i) {
			if (ACTIONS[i] == action) {
				return i;
			}
		}
		return -1;
	}

	static void press(int action) {
		int i = indexOf(action);
		if (i >= 0) {
			held[i] = fresh[i] = true;
			pressFrame[i] = frame;
		}
	}

	static void release(int action) {
		int i = indexOf(action);
		if (i >= 0) {
			held[i] = false;
		}
	}

	// whileHeld false: a press not yet consumed; true: also while the key is held down
	static boolean pressed(int key, boolean whileHeld) {
		return fresh[key] || whileHeld && held[key];
	}

	static void consume() {
		for (int i = 0; i < fresh.length; ++i) {
			fresh[i] = false;
		}
	}

	// a press stays fresh for one whole frame after the one it came in
	static void endFrame() {
		for (int i = 0; i < fresh.length; ++i) {
			if (pressFrame[i] != frame) {
				fresh[i] = false;
			}
		}
		++frame;
	}

	static void reset() {
		for (int i = 0; i < held.length; ++i) {
			held[i] = fresh[i] = false;
		}
	}
}
