package valvadex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThreadUtil {

	/**
	 * Sleeps; an interrupt only ends the sleep early. A negative time does not sleep.
	 */
	public static void sleep(long millis) {
		if (millis <= 0)
			return;
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * A thread name made of the thread's class name.
	 */
	public static String getName(Thread t) {
		return t.getClass().getName();
	}
}
