package valvadex.util;

import java.util.ArrayDeque;

/**
 * Bounded FIFO handing items from producers to a consumer thread. A put on a full queue drops the
 * item.
 */
public class RequestQueue<T> {
	private final ArrayDeque<T> queue = new ArrayDeque<T>();
	private final int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	/** False when the queue is full and the item was dropped. */
	public synchronized boolean put(T item) {
		if (queue.size() >= capacity)
			return false;
		queue.add(item);
		notifyAll();
		return true;
	}

	/** Blocks until an item arrives; interrupts are ignored. */
	public synchronized T get() {
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return queue.poll();
	}

	/** Waits at most timeout ms; null when nothing arrived. */
	public synchronized T get(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (queue.isEmpty() && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				return null;
			}
			left = end - System.currentTimeMillis();
		}
		return queue.poll();
	}
}
