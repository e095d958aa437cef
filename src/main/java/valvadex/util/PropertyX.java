package valvadex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Settings map with typed getters, file load/save, and cipher values: setCipherProperty stores
 * CIPHER_PREFIX + the CipherAgent text; getCipherValue decrypts such a value and returns any
 * other value as it is.
 */
public class PropertyX extends Properties {
	public static final String CIPHER_PREFIX = "{cipher}";
	private final transient CipherAgent cipher;

	/**
	 * Cipher values keyed to this host, as Configure.newPropetryX.
	 */
	public PropertyX() {
		this(SysJMX.getHostName());
	}

	public PropertyX(String cipherSeed) {
		this.cipher = new CipherAgent(cipherSeed);
	}

	/**
	 * Sets the value and returns it, so that a caller can set a field and the property at once.
	 */
	public synchronized String setProperty(String key, String value) {
		super.setProperty(key, value);
		return value;
	}

	/**
	 * A missing or non-numeric value gives 0.
	 */
	public int getInt(String key) {
		try {
			return Integer.parseInt(getProperty(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getProperty(key);
		if (v == null || v.trim().length() == 0)
			return def;
		return "true".equalsIgnoreCase(v.trim());
	}

	public void removeProperty(String key) {
		remove(key);
	}

	/**
	 * A null value removes the key.
	 */
	public void setCipherProperty(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			setProperty(key, CIPHER_PREFIX + cipher.encrypt(value));
		}
	}

	/**
	 * The plain text of a value set by setCipherProperty, a plain value as it is, null when absent
	 * or when the cipher value does not decrypt with this key.
	 */
	public String getCipherValue(String key) {
		String v = getProperty(key);
		if (v == null || v.startsWith(CIPHER_PREFIX) == false)
			return v;
		try {
			return cipher.decrypt(v.substring(CIPHER_PREFIX.length()));
		} catch (Exception e) {
			return null;
		}
	}

	public void load(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes "key=value" lines sorted by key, in the escaped ISO-8859-1 form Properties.load reads.
	 * Returns false when the file cannot be written.
	 */
	public boolean save(File file) {
		List<String> keys = new ArrayList<String>(stringPropertyNames());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			escape(sb, k, true);
			sb.append('=');
			escape(sb, getProperty(k), false);
			sb.append('\n');
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			FileUtil.close(out);
		}
	}

	private static void escape(StringBuilder sb, String s, boolean isKey) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case ' ':
				sb.append(isKey || i == 0 ? "\\ " : " ");
				break;
			case '=':
			case ':':
			case '#':
			case '!':
				if (isKey)
					sb.append('\\');
				sb.append(c);
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
	}
}
