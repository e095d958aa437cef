package valvadex.util;

import java.util.LinkedHashSet;

/**
 * Set of strings that keeps insertion order.
 */
public class StringLinkedSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public synchronized void put(String s) {
		set.add(s);
	}

	public synchronized boolean contains(String s) {
		return set.contains(s);
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	/** Walks a snapshot, so the set may change meanwhile. */
	public StringEnumer elements() {
		final String[] a = getArray();
		return new StringEnumer() {
			private int i;

			public boolean hasMoreElements() {
				return i < a.length;
			}

			public String nextString() {
				return a[i++];
			}
		};
	}
}
