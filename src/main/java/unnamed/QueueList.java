package unnamed;

// the list held by a CommandQueue
final class QueueList {
	Object[] items = new Object[16];
	int length;
}
