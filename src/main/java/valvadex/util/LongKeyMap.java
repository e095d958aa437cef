/*
 * Each method locks this object around one HashMap call with the long key boxed; keyArray copies
 * the keys under that lock, in HashMap order.
 */
package valvadex.util;

import java.util.HashMap;

/**
 * Map keyed by long.
 */
public class LongKeyMap<V> {
	private final HashMap<Long, V> map = new HashMap<Long, V>();

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	public synchronized long[] keyArray() {
		long[] out = new long[map.size()];
		int i = 0;
		for (Long k : map.keySet())
			out[i++] = k;
		return out;
	}

	public synchronized void clear() {
		map.clear();
	}
}
