package valvadex.util;

import java.util.ArrayDeque;

/**
 * Two bounded FIFOs drained by one get(), which serves the first before the second. A put on a
 * full queue drops the item.
 */
public class RequestDoubleQueue<T> {
	private final ArrayDeque<T> queue1 = new ArrayDeque<T>();
	private final ArrayDeque<T> queue2 = new ArrayDeque<T>();
	private int capacity1;
	private int capacity2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		setCapacity(capacity1, capacity2);
	}

	/** Items already queued beyond a lowered capacity stay until taken. */
	public synchronized void setCapacity(int capacity1, int capacity2) {
		this.capacity1 = capacity1;
		this.capacity2 = capacity2;
	}

	/** False when the first queue is full and the item was dropped. */
	public synchronized boolean put1(T item) {
		return put(queue1, capacity1, item);
	}

	/** False when the second queue is full and the item was dropped. */
	public synchronized boolean put2(T item) {
		return put(queue2, capacity2, item);
	}

	private boolean put(ArrayDeque<T> q, int capacity, T item) {
		if (q.size() >= capacity)
			return false;
		q.add(item);
		notifyAll();
		return true;
	}

	/** Blocks until either queue has an item; interrupts are ignored. */
	public synchronized T get() {
		while (queue1.isEmpty() && queue2.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return queue1.isEmpty() ? queue2.poll() : queue1.poll();
	}
}
