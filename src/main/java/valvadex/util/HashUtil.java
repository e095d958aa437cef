package valvadex.util;

import java.nio.charset.StandardCharsets;

/**
 * Stable hashes (FNV-1a) of texts and bytes, the same on every run and host.
 */
public class HashUtil {
	public static int hash(byte[] b) {
		int h = 0x811c9dc5;
		for (int i = 0; b != null && i < b.length; i++) {
			h ^= (b[i] & 0xff);
			h *= 0x01000193;
		}
		return h;
	}

	public static int hash(String s) {
		return s == null ? 0 : hash(s.getBytes(StandardCharsets.UTF_8));
	}

	public static long hash64(String s) {
		long h = 0xcbf29ce484222325L;
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			h ^= (b[i] & 0xff);
			h *= 0x100000001b3L;
		}
		return h;
	}
}
