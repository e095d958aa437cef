/*
 * Adds ints under this object's lock; a duplicate changes nothing.
 */
package valvadex.util;

import java.util.HashSet;

/**
 * Set of ints.
 */
public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public synchronized void put(int v) {
		set.add(v);
	}
}
