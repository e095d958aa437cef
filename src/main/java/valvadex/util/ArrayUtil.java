/*
 * Byte array checks that count null as empty, with length 0.
 */
package valvadex.util;

public class ArrayUtil {
	public static boolean isEmpty(byte[] b) {
		return b == null || b.length == 0;
	}

	public static int len(byte[] b) {
		return b == null ? 0 : b.length;
	}
}
