/*
 * Wraps text in ANSI escape sequences that set a colour and then reset it.
 */
package valvadex.util;

/**
 * Colours a text for a terminal.
 */
public class AnsiPrint {
	/**
	 * Example: code 31 and "x" give ESC[31mx ESC[0m, so later output returns to default.
	 */
	private static String color(int code, Object text) {
		return "\u001b[" + code + "m" + text + "\u001b[0m";
	}

	public static String red(Object text) {
		return color(31, text);
	}

	public static String green(String text) {
		return color(32, text);
	}

	public static String yellow(String text) {
		return color(33, text);
	}

	public static String cyan(String text) {
		return color(36, text);
	}
}
