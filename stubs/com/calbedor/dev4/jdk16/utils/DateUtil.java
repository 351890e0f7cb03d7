// Stand-in for the maker's library (com.calbedor.dev4): date formatting; delegates to
// com.calbedor.idm.util.DateUtil. Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String date2String(Date date, String pattern) {
		return com.calbedor.idm.util.DateUtil.DateToString(date, pattern);
	}

	public static String format2String(long millis, String pattern) {
		return com.calbedor.idm.util.DateUtil.timeMillisToString(millis, pattern);
	}

	public static String formatMillis(long millis) {
		return com.calbedor.idm.util.DateUtil.timeMillisToString(millis);
	}

	public static String formatMillis(long millis, String pattern) {
		return com.calbedor.idm.util.DateUtil.timeMillisToString(millis, pattern);
	}

	/** the last millisecond of the day of the date text; -1 if it cannot be parsed */
	public static long getDayEndAsMillis(String date, String pattern) {
		long millis = com.calbedor.idm.util.DateUtil.stringToTimeMillis(date, pattern);
		if (millis == -1L)
			return -1L;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}
}
