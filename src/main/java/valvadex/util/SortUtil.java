/*
 * Copies at most size elements and sorts only the slots it filled.
 */
package valvadex.util;

import java.util.Arrays;
import java.util.Enumeration;

public class SortUtil {
	/** The keys as texts, in ascending order. */
	public static String[] sort_string(Enumeration<Object> en, int size) {
		String[] out = new String[size];
		int i = 0;
		while (en.hasMoreElements() && i < size)
			out[i++] = String.valueOf(en.nextElement());
		Arrays.sort(out, 0, i);
		// An enumeration shorter than size yields a shorter array with no null slots.
		return i == size ? out : Arrays.copyOf(out, i);
	}
}
