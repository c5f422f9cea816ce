package unnamed;

// a first-in first-out list: the script's commands (added from the key events, taken in the frame task), or a
// map's animated tile sequences
final class CommandQueue {
	QueueList sequence = new QueueList();

	synchronized void reset() {
		sequence.length = 0;
	}

	synchronized void add(Object o) {
		insert(sequence.length, o);
	}

	// puts o before the rest, at position at
	synchronized void insert(int at, Object o) {
		QueueList list = sequence;
		if (list.length == list.items.length) {
			Object[] bigger = new Object[list.length * 2];
			System.arraycopy(list.items, 0, bigger, 0, list.length);
			list.items = bigger;
		}
		System.arraycopy(list.items, at, list.items, at + 1, list.length - at);
		list.items[at] = o;
		++list.length;
	}

	synchronized Object next() {
		QueueList list = sequence;
		Object o = list.items[0];
		System.arraycopy(list.items, 1, list.items, 0, --list.length);
		list.items[list.length] = null;
		return o;
	}
}
