package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map keyed by int that keeps insertion order. With setMax, the oldest entries are dropped once it
 * holds more than max.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> map;
	private int max;

	public IntKeyLinkedMap() {
		this(16, 0.75f);
	}

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<Integer, V>(initCapacity, loadFactor) {
			protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
				return max > 0 && size() > max;
			}
		};
	}

	/** Raw return so that a diamond receiver, new IntKeyLinkedMap<>(..).setMax(n), still assigns. */
	@SuppressWarnings("rawtypes")
	public synchronized IntKeyLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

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

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	/** 0 when empty. */
	public synchronized int getFirstKey() {
		return map.isEmpty() ? 0 : map.keySet().iterator().next();
	}

	public synchronized V getFirstValue() {
		return map.isEmpty() ? null : map.values().iterator().next();
	}

	public synchronized V removeFirst() {
		Iterator<V> it = map.values().iterator();
		if (!it.hasNext())
			return null;
		V v = it.next();
		it.remove();
		return v;
	}

	public synchronized int[] keyArray() {
		int[] out = new int[map.size()];
		int i = 0;
		for (Integer k : map.keySet())
			out[i++] = k;
		return out;
	}

	/** Walks a snapshot of the keys, so the map may change meanwhile. */
	public IntEnumer keys() {
		final int[] k = keyArray();
		return new IntEnumer() {
			private int i;

			public boolean hasMoreElements() {
				return i < k.length;
			}

			public int nextInt() {
				return k[i++];
			}
		};
	}
}
