package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Set of ints that keeps insertion order. With setMax, the oldest values are dropped once it holds
 * more than max.
 */
public class IntLinkedSet {
	private int max;
	private final LinkedHashMap<Integer, Boolean> map = new LinkedHashMap<Integer, Boolean>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> eldest) {
			return max > 0 && size() > max;
		}
	};

	public synchronized IntLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized void put(int v) {
		map.put(v, Boolean.TRUE);
	}

	public synchronized boolean contains(int v) {
		return map.containsKey(v);
	}

	public synchronized void clear() {
		map.clear();
	}
}
