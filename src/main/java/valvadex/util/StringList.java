/*
 * Unsynchronized list wrapper; get throws IndexOutOfBoundsException for an index outside 0 to size
 * minus 1.
 */
package valvadex.util;

import java.util.ArrayList;

/**
 * List of strings.
 */
public class StringList {
	private final ArrayList<String> list = new ArrayList<String>();

	public void add(String s) {
		list.add(s);
	}

	public String get(int i) {
		return list.get(i);
	}

	public int size() {
		return list.size();
	}
}
