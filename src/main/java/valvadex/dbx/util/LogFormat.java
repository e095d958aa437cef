/*
 * Builds log lines. Each line starts with a timestamp from DateUtil's helper. Then, as the ConfLog
 * flags allow, come the object name, the thread name in ANSI green, and the call site in ANSI
 * yellow, followed by the message. The call site is found from a fresh Throwable's stack: it is
 * the frame just after the first valvadex.dbx.Logger frame, shown as the simple class name, the
 * method and the line.
 */
package valvadex.dbx.util;

import valvadex.dbx.conf.ConfLog;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;

public class LogFormat {
	protected static final String WHATA_AGENT_LOGGER = "valvadex.dbx.Logger";
	protected static final StackTraceElement EMPTY_STACK_ELEMENT = new StackTraceElement("", "", "", 0);

	public static DateTimeHelper dateHelper = DateUtil.helper;

	static StackTraceElement extract(Throwable t) {
		StackTraceElement[] se = t.getStackTrace();
		// The loop stops one before the end so that se[i + 1] stays in range. If the logger frame
		// is absent or last, the empty sentinel is returned.
		int max = se.length - 1;
		for (int i = 0; i < max; i++) {
			if (WHATA_AGENT_LOGGER.equals(se[i].getClassName()))
				return se[i + 1];
		}
		return EMPTY_STACK_ELEMENT;
	}

	private static String getCaller() {
		Throwable t = new Throwable();
		StackTraceElement se = extract(t);
		// The check is by identity, so only the shared sentinel means that no caller was found.
		if (se == EMPTY_STACK_ELEMENT){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(lastWord(se.getClassName(), '.'));
		sb.append('.').append(se.getMethodName());
		sb.append('(').append(se.getLineNumber()).append(')');

		return sb.toString();
	}

	/**
	 * Keeps the text after the last '.', e.g. "valvadex.dbx.util.LogFormat" gives "LogFormat". A
	 * name without a dot, or with only a leading dot, is returned whole.
	 */
	private static char[] lastWord(String s, char c) {
		int x = s.lastIndexOf('.');

		if (x > 0) {
			x++;
			char out[] = new char[s.length() - x];
			s.getChars(x, s.length(), out, 0);
			return out;
		} else {
			return s.toCharArray();
		}
	}

	/**
	 * Prints this class's simple name in brackets, "[LogFormat]", to exercise lastWord.
	 */
	public static void main(String[] args) {

		String nm = LogFormat.class.getName();
		char[] o = lastWord(nm, '.');
		StringBuilder b = new StringBuilder();
		b.append(o);
		System.out.println("[" + b + "]");

	}

	public static String build(String oname, String id, String message) {
		// The capacity is only a starting size; longer lines make the builder grow.
		StringBuilder sb = new StringBuilder(101 + 50);

		sb.append(LogFormat.dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled) {
			sb.append("[").append(oname).append("]");
		}
		if (ConfLog.log_thread_enabled) {
			sb.append("[").append("\u001b[32m").append(Thread.currentThread().getName()).append("\u001b[0m").append("]");
		}
		if (ConfLog.log_caller_enabled) {
			sb.append("[").append("\u001b[33m").append(LogFormat.getCaller()).append("\u001b[0m").append("] ");
		}
		// With every flag off, the line is the timestamp, a space, then "(id) message".
		sb.append("(").append(id).append(") ").append(message);
		return sb.toString();
	}

	public static String build(String oname, String message) {
		StringBuilder sb = new StringBuilder(51);

		sb.append(LogFormat.dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled) {
			sb.append("[").append(oname).append("]");
		}
		if (ConfLog.log_thread_enabled) {
			sb.append("[").append("\u001b[32m").append(Thread.currentThread().getName()).append("\u001b[0m").append("]");
		}
		if (ConfLog.log_caller_enabled) {
			sb.append("[").append("\u001b[33m").append(LogFormat.getCaller()).append("\u001b[0m").append("] ");
		}
		sb.append(message);
		return sb.toString();
	}

}
