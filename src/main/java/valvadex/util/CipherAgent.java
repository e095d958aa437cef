package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (settings) with AES-128/GCM under a key derived from a seed text, e.g. the
 * host name. The result is Base64 of a 12-byte random IV followed by the ciphertext and tag; a wrong
 * key or altered text fails to decrypt.
 */
public class CipherAgent {
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private final SecretKeySpec key;

	public CipherAgent(String seed) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest(("valvadex.cipher:" + (seed == null ? "" : seed)).getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LEN];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LEN + enc.length];
			System.arraycopy(iv, 0, out, 0, IV_LEN);
			System.arraycopy(enc, 0, out, IV_LEN, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws when the text is not one this key encrypted.
	 */
	public String decrypt(String text) throws Exception {
		byte[] b = Base64.getDecoder().decode(text.trim());
		if (b.length <= IV_LEN)
			throw new IllegalArgumentException("cipher text too short");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, b, 0, IV_LEN));
		return new String(c.doFinal(b, IV_LEN, b.length - IV_LEN), StandardCharsets.UTF_8);
	}
}
