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

	private static volatile long delta = 0;

	/** Moves the offset to the server's clock by the given share (1.0 takes it whole). */
	public static void setServerTime(long serverTime, double rate) {
		long d = serverTime - System.currentTimeMillis();
		delta += (long) ((d - delta) * rate);
	}

	public static long currentTime() {
		return System.currentTimeMillis() + delta;
	}

	public static long now() {
		return currentTime();
	}

	/** The time cut down to its minute, in milliseconds. */
	public static long getMinUnit(long time) {
		return time - time % MILLIS_PER_MINUTE;
	}

	/** The time cut down to its five minutes, in milliseconds. */
	public static long getFiveMinUnit(long time) {
		return time - time % MILLIS_PER_FIVE_MINUTE;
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
