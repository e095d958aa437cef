/*
 * Holds the agent's logging settings as static fields. The field initializers give defaults that
 * are usable before any configuration is read. apply overwrites every field from a Configure,
 * using the same defaults, so the values match whether or not it has run. isIgnoreLog answers
 * membership in the set that apply loaded last.
 */
package valvadex.dbx.conf;

import valvadex.dbx.Configure;
import valvadex.util.StringLinkedSet;

public class ConfLog {

	/**
	 * Defaults to the logs folder under the valvadex.home system property, or under the current
	 * directory when that property is unset.
	 */
	public static String log_root = System.getProperty("valvadex.home", ".") + "/logs";

	public static String log_name = "valvadex";

	public static boolean log_rotation_enabled = true;

	public static boolean log_oname_enabled = false;

	public static boolean log_caller_enabled = true;

	public static boolean log_thread_enabled = true;

	public static int log_keep_days = 7;

	private static StringLinkedSet log_ignore_set = new StringLinkedSet();

	public static String heapdump_root = System.getProperty("valvadex.home", ".") + "/dump";

	public static String log_timezone = "";
	public static void apply(Configure conf) {

		ConfLog.log_root = conf.getValue("log_root",System.getProperty("valvadex.home", ".") + "/logs");
		
		ConfLog.log_name = conf.getValue("log_name","valvadex");
		
		ConfLog.log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
		
		ConfLog.log_keep_days = conf.getInt("log_keep_days", 7);
		
		// Parsed from the comma-separated value of log_ignore_set, e.g. "a,b" gives the entries a
		// and b.
		ConfLog.log_ignore_set = conf.getStringSet("log_ignore_set", null, ",");
		
		ConfLog.heapdump_root = conf.getValue("heapdump_root", System.getProperty("valvadex.home", ".") + "/dump");
		
		ConfLog.log_timezone = conf.getValue("log_timezone", "");
		
		ConfLog.log_oname_enabled = conf.getBoolean("log_oname_enabled", false);
		
		ConfLog.log_caller_enabled= conf.getBoolean("log_caller_enabled", true);
		
		ConfLog.log_thread_enabled = conf.getBoolean("log_thread_enabled", true);

	}

	/**
	 * Compares the whole id against the entries, so an id is ignored only when it exactly matches
	 * one of them.
	 */
	public static boolean isIgnoreLog(String id) {
		return log_ignore_set.contains(id);
	}


}
