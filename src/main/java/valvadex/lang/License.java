package valvadex.lang;

import java.util.Arrays;
import java.util.Base64;

/**
 * Reads a project access key. The key text is Base64 of an 8-byte big-endian project code followed
 * by the security key bytes. Nothing is verified here; the collector checks the key.
 */
public class License {
	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	/**
	 * Throws IllegalArgumentException when the text does not have the key form.
	 */
	public static Key getKey(String text) {
		if (text == null)
			throw new IllegalArgumentException("no key text");
		byte[] b = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		if (b.length <= 8)
			throw new IllegalArgumentException("key text too short");
		Key k = new Key();
		for (int i = 0; i < 8; i++) {
			k.pcode = (k.pcode << 8) | (b[i] & 0xff);
		}
		k.security_key = Arrays.copyOfRange(b, 8, b.length);
		return k;
	}
}
