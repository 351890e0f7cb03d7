/*
 * Static date helpers that create a new SimpleDateFormat on each call, so no formatter is shared
 * between threads. The formatting overloads all funnel into DateToString(Date, String). Parsing
 * funnels into stringToDate(String, String), which trims the input and yields null for empty or
 * unparsable text.
 */
package com.calbedor.idm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间的格式化与解析. 解析失败时返回null或-1.
 */
public class DateUtil {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private static final long MILLIS_PER_DAY = 24L * 3600 * 1000;

	public static String getCurrentDateTime() {
		return getCurrentDateTime(DATE_TIME_FORMAT);
	}

	public static String getCurrentDateTime(String format) {
		return DateToString(new Date(), format);
	}

	public static String DateToString(Date date, String format) {
		return date == null ? null : new SimpleDateFormat(format).format(date);
	}

	public static String DateToString(long timeMillis, String format) {
		return timeMillisToString(timeMillis, format);
	}

	public static String timeMillisToString(long timeMillis) {
		return timeMillisToString(timeMillis, DATE_TIME_FORMAT);
	}

	public static String timeMillisToString(long timeMillis, String format) {
		return DateToString(new Date(timeMillis), format);
	}

	/** 格式为yyyy-MM-dd */
	public static String timeToString(long timeMillis) {
		return timeMillisToString(timeMillis, DATE_FORMAT);
	}

	/** 格式为yyyy-MM-dd HH:mm:ss */
	public static Date stringToDate(String str) {
		return stringToDate(str, DATE_TIME_FORMAT);
	}

	public static Date stringToDate(String str, String format) {
		if (StringHelper.isEmpty(str)) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls over into the next year instead of failing.
			return new SimpleDateFormat(format).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** 解析失败时返回-1 */
	public static long stringToTimeMillis(String str, String format) {
		Date date = stringToDate(str, format);
		return date == null ? -1 : date.getTime();
	}

	/** 毫秒数串转为日期; 非法时返回null */
	public static Date longStrToDate(String millis) {
		try {
			// A null or non-numeric argument throws inside the try and so also returns null.
			return new Date(Long.parseLong(millis.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	/** 月数转为秒数, 每月按30天计 */
	public static int month2second(double months) {
		// E.g. 1.5 months = 1.5 * 30 * 86400 = 3888000 seconds; any fraction is truncated toward
		// zero.
		return (int) (months * 30 * 24 * 3600);
	}

	/** 今天零点的毫秒数 */
	public static long getThisMorning() {
		// Uses the default time zone and locale, so this is local midnight.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static Calendar toCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/** 两个日期(按日历日, 不计时分秒)相差的天数, 不分先后 */
	public static int betweenDays(Calendar one, Calendar other) {
		return (int) Math.abs(dayNumber(one) - dayNumber(other));
	}

	private static long dayNumber(Calendar cal) {
		// The zone and daylight offsets are added so the division counts local calendar days. E.g.
		// 23:00 and 01:00 on the next local day differ by 1 although they are only two hours
		// apart.
		return (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / MILLIS_PER_DAY;
	}
}
