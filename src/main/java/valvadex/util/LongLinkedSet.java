package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Set of longs that keeps insertion order. With setMax, the oldest values are dropped once it holds
 * more than max.
 */
public class LongLinkedSet {
	private int max;
	private final LinkedHashMap<Long, Boolean> map = new LinkedHashMap<Long, Boolean>() {
		protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
			return max > 0 && size() > max;
		}
	};

	public synchronized LongLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized void put(long v) {
		map.put(v, Boolean.TRUE);
	}

	public synchronized boolean contains(long v) {
		return map.containsKey(v);
	}

	public synchronized void clear() {
		map.clear();
	}
}
