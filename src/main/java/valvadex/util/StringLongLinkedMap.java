package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String to long map that keeps insertion order and drops the oldest entries past max.
 */
public class StringLongLinkedMap {
	private int max;
	private final LinkedHashMap<String, Long> map = new LinkedHashMap<String, Long>() {
		protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
			return max > 0 && size() > max;
		}
	};

	public synchronized StringLongLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	/** 0 when the key is absent. */
	public synchronized long get(String key) {
		Long v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized void put(String key, long value) {
		map.put(key, value);
	}
}
