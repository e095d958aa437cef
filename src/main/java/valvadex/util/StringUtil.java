package valvadex.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** The text trimmed, or "" for null. */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimToEmpty(String s) {
		return trimEmpty(s);
	}

	/** The leading digits of the text, after leading blanks. */
	public static String trimDigit(String s) {
		if (s == null)
			return null;
		s = s.trim();
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		return s.substring(0, i);
	}

	/** The text before the first delimiter, or the whole text. */
	public static String firstWord(String s, String delim) {
		if (s == null)
			return null;
		int x = s.indexOf(delim);
		return x < 0 ? s : s.substring(0, x);
	}

	/** The text after the last delimiter, or the whole text. */
	public static String lastWord(String s, String delim) {
		if (s == null)
			return null;
		int x = s.lastIndexOf(delim);
		return x < 0 ? s : s.substring(x + delim.length());
	}

	public static String padding(int len, char c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(c);
		return sb.toString();
	}

	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	/** The pieces between the separators, empty ones included. */
	public static String[] split(String s, char c) {
		ArrayList<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		out.add(s.substring(start));
		return out.toArray(new String[out.size()]);
	}

	/** The trimmed, non-empty tokens between any of the delimiter characters. */
	public static String[] tokenizer(String s, String delim) {
		ArrayList<String> out = new ArrayList<String>();
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, delim);
			while (st.hasMoreTokens()) {
				String t = st.nextToken().trim();
				if (t.length() > 0)
					out.add(t);
			}
		}
		return out.toArray(new String[out.size()]);
	}

	public static String truncate(String s, int len) {
		return s == null || s.length() <= len ? s : s.substring(0, len);
	}
}
