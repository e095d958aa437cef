/*
 * Routes property access either to JVM system properties or, when DbxMultiAgent is "true" at class
 * load, to a private Properties object.
 */
package valvadex.dbx;

import java.util.HashSet;
import java.util.Properties;

import valvadex.util.StringUtil;

public class SystemX {
	/**
	 * First segments of property keys that always stay on the JVM properties.
	 */
	static HashSet<String> sys = new HashSet<String>();
	static boolean multiAgent;
	static Properties local;
	static {
		sys.add("java");
		sys.add("os");
		sys.add("user");
		sys.add("file");

		multiAgent = "true".equals(System.getProperty(
				"DbxMultiAgent", "false"));
		local = new Properties();
	}

	public static String getProperty(String key, String def) {
		if (multiAgent) {
			return local.getProperty(key, def);
		} else {
			return System.getProperty(key, def);
		}
	}

	public static String getProperty(String key) {
		// A key such as "java.version", whose first segment is in sys, always reads System; the
		// two-argument getProperty makes no such exception.
		if (key.indexOf(".") > 0
				&& sys.contains(StringUtil.firstWord(key, "."))) {
			return System.getProperty(key);
		} else {
			if (multiAgent) {
				return local.getProperty(key);
			} else {
				return System.getProperty(key);
			}
		}
	}

	/**
	 * Returns the live object, so changes to it affect later reads.
	 */
	public static Properties getProperties() {
		if (multiAgent) {
			return local;
		} else {
			return System.getProperties();
		}
	}

	public static void setProperty(String key, String value) {
		if (multiAgent) {
			local.setProperty(key, value);
		} else {
			System.setProperty(key, value);
		}
	}
}
