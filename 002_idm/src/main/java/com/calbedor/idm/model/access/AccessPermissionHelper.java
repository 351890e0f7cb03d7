/*
 * Turns stored access-permission strings into display text. Time windows are split on the
 * multi-pattern separator, and each start-end pair is rewritten as HH:mm. The windows are then
 * rejoined with the readable separator. IP segments are only rejoined with that readable
 * separator. Both methods use the AccessPermission separator constants, so changing a constant
 * changes both parsing and output.
 */
package com.calbedor.idm.model.access;

import com.calbedor.idm.data.bo.AccessPermission;
import com.calbedor.idm.util.StringHelper;

/**
 * 访问限制(时间段, IP段)的显示格式转换
 */
public class AccessPermissionHelper {

	/**
	 * 如 "1100-1210;1120-1310" 得到 "11:00-12:10，11:20-13:10"
	 */
	public static String parseWholeTimePatternAsString(String patterns) {
		String[] items = StringHelper.split(patterns, AccessPermission.TIME_PATTERN_SEPARATOR_MUTILPATTERNS);
		StringBuffer sb = new StringBuffer();
		// A null split result ends the loop at once and yields an empty string instead of an
		// exception.
		for (int i = 0; items != null && i < items.length; i++) {
			String[] ends = StringHelper.split(items[i].trim(), AccessPermission.TIME_PATTERN_SEPARATOR_STARTEND);
			// The separator is appended only once something has been written, so the output never
			// starts with one.
			if (sb.length() > 0)
				sb.append(AccessPermission.IP_SEGMENT_SEPARATOR_MULTI_READABLE);
			for (int j = 0; ends != null && j < ends.length; j++) {
				if (j > 0)
					sb.append(AccessPermission.TIME_PATTERN_SEPARATOR_STARTEND);
				// Each end is trimmed first, so spaces around the start-end separator do not
				// defeat the four-character check in toHourMinute.
				sb.append(toHourMinute(ends[j].trim()));
			}
		}
		return sb.toString();
	}

	/** "1100" 得到 "11:00", 其他格式原样返回 */
	private static String toHourMinute(String time) {
		return time.length() == 4 ? time.substring(0, 2) + ":" + time.substring(2) : time;
	}

	/**
	 * 如 "10.0.0.1-10.0.0.9;192.168.1.1" 得到 "10.0.0.1-10.0.0.9，192.168.1.1"
	 */
	public static String parseWholeAllowAccessIpSegmentAsReadableString(String segments) {
		// Empty input returns "" immediately, so split is never called on it.
		return StringHelper.isEmpty(segments) ? "" : StringHelper.toString(StringHelper.split(segments, AccessPermission.IP_SEGMENT_SEPARATOR_MULTI),
				AccessPermission.IP_SEGMENT_SEPARATOR_MULTI_READABLE);
	}
}
