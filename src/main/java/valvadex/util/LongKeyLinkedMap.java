/*
 * Every method locks this object. The eviction hook reads max, so setMax takes effect at the next
 * put, and a max of 0 or less means no limit.
 */
package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map keyed by long that keeps insertion order. With setMax, the oldest entries are dropped once it
 * holds more than max.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedHashMap<Long, V> map;
	private int max;

	public LongKeyLinkedMap() {
		this(16, 0.75f);
	}

	public LongKeyLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<Long, V>(initCapacity, loadFactor) {
			protected boolean removeEldestEntry(Map.Entry<Long, V> eldest) {
				// Runs after each insert. With max 2 and three keys put, the first-put key is
				// removed and size stays 2; putting an existing key again does not move it.
				return max > 0 && size() > max;
			}
		};
	}

	public synchronized LongKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized void clear() {
		map.clear();
	}

	/** 0 when empty. */
	public synchronized long getFirstKey() {
		// Returns the oldest key; check isEmpty first when 0 may be a real key.
		return map.isEmpty() ? 0 : map.keySet().iterator().next();
	}

	public synchronized V removeFirst() {
		// Takes the oldest value through the iterator, so it.remove deletes that same entry.
		Iterator<V> it = map.values().iterator();
		if (!it.hasNext())
			return null;
		V v = it.next();
		it.remove();
		return v;
	}

	public synchronized long[] keyArray() {
		long[] out = new long[map.size()];
		int i = 0;
		for (Long k : map.keySet())
			out[i++] = k;
		return out;
	}
}
