package valvadex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Command line options: "-key value" pairs and "-flag" switches (a switch's value is "").
 */
public class ShellArg {
	private final Map<String, String> options = new HashMap<String, String>();

	public ShellArg(String[] args) {
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i].startsWith("-") == false)
				continue;
			if (i + 1 < args.length && args[i + 1].startsWith("-") == false) {
				options.put(args[i], args[i + 1]);
				i++;
			} else {
				options.put(args[i], "");
			}
		}
	}

	public boolean hasKey(String key) {
		return options.containsKey(key);
	}

	/**
	 * The value given after key, "" for a switch, null when key is absent.
	 */
	public String get(String key) {
		return options.get(key);
	}
}
