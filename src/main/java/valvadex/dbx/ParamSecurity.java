/*
 * Holds a parameter key and its hash. The key is the trimmed text of paramkey.txt under
 * valvadex.home, or a generated six-character key when that file is missing, unreadable or blank.
 * reload() writes a generated key to a missing file and does nothing while the file's modification
 * time is unchanged. encrypt and decrypt XOR a buffer with a repeating key.
 */
package valvadex.dbx;

import java.io.File;

import valvadex.lang.ref.BYTE;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class ParamSecurity {
	private static long lasttime = -1;

	public static void reload() {
		String home = SystemX.getProperty("valvadex.home", ".");
		File f = new File(home, "paramkey.txt");
		// The first call always proceeds, because lasttime starts at -1 and lastModified() is
		// never negative.
		if (f.lastModified() == lasttime) {
			return;
		}
		if (!f.exists()) {
			byte[] b = getKey();
			FileUtil.save(f, b);
			lasttime = f.lastModified();
			key = b;
			keyHash = HashUtil.hash(key);
		} else {
			lasttime = f.lastModified();
			byte[] b = FileUtil.readAll(f);
			if (b == null) {
				key = getKey();
			} else {
				String k = new String(b).trim();
				if (k.length() == 0)
					key = getKey();
				else
					key = k.getBytes();
			}
			keyHash = HashUtil.hash(key);
		}
	}

	private static byte[] getKey() {
		String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			int x = Math.abs((int) KeyGen.next()) % s.length();
			sb.append(s.charAt(x));
		}
		return sb.toString().getBytes();
	}

	/**
	 * Must come before keyHash, whose initializer hashes this value.
	 */
	private static byte[] key = getKey();
	
	public static int keyHash = HashUtil.hash(key);
	

	public static boolean isSafe(String skey) {
		if (skey == null || skey.length() == 0)
			return false;
		return CompareUtil.equals(key, skey.getBytes());
	}

	public static byte[] encrypt(byte[] b) {
		// Works in place and returns the same array; with a 6-byte key, byte 7 reuses key[0].
		for (int i = 0, j = 0; i < b.length; i++) {
			b[i] = (byte) (b[i] ^ key[j]);
			j = (j + 1) % key.length;
		}
		return b;
	}

	public static byte[] decrypt(byte[] b, byte[] dkey) {
		for (int i = 0, j = 0; i < b.length; i++) {
			// XOR is its own inverse, so running this with the key used by encrypt restores the
			// input.
			b[i] = (byte) (b[i] ^ dkey[j]);
			j = (j + 1) % dkey.length;
		}
		return b;
	}

	public static void main(String[] args) {
		String s = "A112fda12fafa34";
		BYTE c1 = new BYTE();
		byte[] b = encrypt(s.getBytes());
		reload();
		Logger.sysout("isSafe:" + isSafe("U8R2V4"));
		BYTE c2 = new BYTE();
		Logger.sysout(new String(decrypt(b, "VALVADEX".getBytes())));
		Logger.sysout("" + "VALVADEX".getBytes().length);
		Logger.sysout("" + (c1.value == c2.value));
	}
}
