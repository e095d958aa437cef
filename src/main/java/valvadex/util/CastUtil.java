package valvadex.util;

public class CastUtil {
	/** The number in the text, 0 when there is none. */
	public static int cint(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** true for "true", "yes", "y", "on" or "1", whatever the case. */
	public static boolean cboolean(String s) {
		if (s == null)
			return false;
		s = s.trim().toLowerCase();
		return s.equals("true") || s.equals("yes") || s.equals("y") || s.equals("on") || s.equals("1");
	}

	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}
}
