package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time of the agent, kept in step with the collector's clock by setServerTime.
 */
public class DateUtil {
	public static final long MILLIS_PER_MINUTE = 60 * 1000L;
	public static final long MILLIS_PER_FIVE_MINUTE = 5 * MILLIS_PER_MINUTE;
	public static final long MILLIS_PER_DAY = 24 * 60 * MILLIS_PER_MINUTE;

	public static DateTimeHelper helper = DateTimeHelper.getDateTimeHelper();

	private static long delta = 0;

	/** Takes the server's clock: later currentTime() calls follow it. */
	public static void setServerTime(long serverTime, double rate) {
		delta = (long) ((serverTime - System.currentTimeMillis()) * rate);
	}

	public static long currentTime() {
		return System.currentTimeMillis() + delta;
	}

	public static long now() {
		return currentTime();
	}

	public static long getMinUnit(long time) {
		return time / MILLIS_PER_MINUTE;
	}

	public static long getFiveMinUnit(long time) {
		return time / MILLIS_PER_FIVE_MINUTE;
	}

	public static String timestamp() {
		return timestamp(currentTime());
	}

	public static String timestamp(long time) {
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(new Date(time));
	}

	/** An elapsed time as "N days HH:mm:ss". */
	public static String uptime(long millis) {
		long sec = millis / 1000;
		long days = sec / 86400;
		sec %= 86400;
		return String.format("%d days %02d:%02d:%02d", days, sec / 3600, sec % 3600 / 60, sec % 60);
	}
}
