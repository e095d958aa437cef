/*
 * Equality helpers where two nulls are equal and a single null is unequal.
 */
package valvadex.util;

import java.util.Arrays;

public class CompareUtil {
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
