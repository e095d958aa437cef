/*
 * Each method locks this object around one HashMap call, boxing the int key.
 */
package valvadex.util;

import java.util.HashMap;

/**
 * Map keyed by int.
 */
public class IntKeyMap<V> {
	private final HashMap<Integer, V> map = new HashMap<Integer, V>();

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(int key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public synchronized int[] keyArray() {
		// Sized and filled under the same lock, so no put can overflow the array; key order
		// follows the HashMap.
		int[] out = new int[map.size()];
		int i = 0;
		for (Integer k : map.keySet())
			out[i++] = k;
		return out;
	}

	public synchronized void clear() {
		map.clear();
	}
}
