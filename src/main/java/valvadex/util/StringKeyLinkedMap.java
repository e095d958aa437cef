package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Map keyed by string that keeps insertion order. Subclasses override create to let intern make
 * missing values.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();

	/** Makes the value intern stores for a missing key; null stores nothing. */
	protected V create(String key) {
		return null;
	}

	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			if (v != null)
				map.put(key, v);
		}
		return v;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized V put(String key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(String key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized V removeFirst() {
		Iterator<V> it = map.values().iterator();
		if (!it.hasNext())
			return null;
		V v = it.next();
		it.remove();
		return v;
	}

	public synchronized String[] keyArray() {
		return map.keySet().toArray(new String[map.size()]);
	}

	/** Walks a snapshot of the keys, so the map may change meanwhile. */
	public StringEnumer keys() {
		final String[] k = keyArray();
		return new StringEnumer() {
			private int i;

			public boolean hasMoreElements() {
				return i < k.length;
			}

			public String nextString() {
				return k[i++];
			}
		};
	}

	/** A snapshot of the values. */
	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}
}
