/*
 * Stores int values by string key under this object's lock; a later put for the same key replaces
 * the value.
 */
package valvadex.util;

import java.util.HashMap;

/**
 * String to int map.
 */
public class StringIntMap {
	private final HashMap<String, Integer> map = new HashMap<String, Integer>();

	public synchronized void put(String key, int value) {
		map.put(key, value);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}
}
