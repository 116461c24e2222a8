/*
 * Formats the current time and reshapes date strings. Each call makes its own SimpleDateFormat
 * with Locale.US, so month names and digits do not follow the device's language, and no formatter
 * is shared between threads.
 */
package kr.co.callalin.mdev.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings in caller-given formats. A string that does not parse is returned unchanged.
 */
public class NXDateUtil {

	public static String getCurrentTimeFormat(String format) {
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}

	/**
	 * Identical to getCurrentTimeFormat.
	 */
	public static String getTodayDateString(String format) {
		return getCurrentTimeFormat(format);
	}

	public static String changeHour(String date, String format, int hour) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateFormat.parse(date));
			// hour may be negative, and the calendar carries past midnight: "23:30" with "HH:mm"
			// and 2 becomes "01:30".
			calendar.add(Calendar.HOUR_OF_DAY, hour);
			return dateFormat.format(calendar.getTime());
		} catch (ParseException e) {
			return date;
		}
	}

	public static String formattedDate(String date, String fromFormat, String toFormat) {
		try {
			// parse reads from the start of the string and ignores trailing text it does not need.
			Date parsed = new SimpleDateFormat(fromFormat, Locale.US).parse(date);
			return new SimpleDateFormat(toFormat, Locale.US).format(parsed);
		} catch (ParseException e) {
			return date;
		}
	}
}
