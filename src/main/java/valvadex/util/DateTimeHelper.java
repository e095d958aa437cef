package valvadex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formats and day units in one time zone.
 */
public class DateTimeHelper {
	private final TimeZone zone;

	private DateTimeHelper(TimeZone zone) {
		this.zone = zone;
	}

	public static DateTimeHelper getDateTimeHelper() {
		return new DateTimeHelper(TimeZone.getDefault());
	}

	public static DateTimeHelper getDateTimeHelper(TimeZone zone) {
		return new DateTimeHelper(zone);
	}

	private SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(zone);
		return f;
	}

	public String datetime(long time) {
		return format("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	public String yyyymmdd(long time) {
		return format("yyyyMMdd").format(new Date(time));
	}

	/** The start of the day written as yyyyMMdd, in milliseconds; -1 when it is no date. */
	public long yyyymmdd(String date) {
		try {
			return format("yyyyMMdd").parse(date).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** The time moved by the given number of months. */
	public long getMonth(long time, int delta) {
		Calendar c = Calendar.getInstance(zone);
		c.setTimeInMillis(time);
		c.add(Calendar.MONTH, delta);
		return c.getTimeInMillis();
	}

	/** Days since 1970 in this time zone, for the current time. */
	public long getDateUnit() {
		long now = DateUtil.currentTime();
		return (now + zone.getOffset(now)) / DateUtil.MILLIS_PER_DAY;
	}
}
