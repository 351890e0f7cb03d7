/*
 * List helper that joins items with a separator.
 */
package com.calbedor.idm.util;

import java.util.List;

/**
 * 数组与列表工具
 */
public class ArrayUtil {

	/** 用分隔符连接列表各项 */
	public static String toString(List list, String separator) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			// The separator goes only between items and each item uses its string form: a null
			// list gives null, an empty list gives "", and [a, null] with "," gives "a,null".
			sb.append(i > 0 ? separator : "").append(list.get(i));
		}
		return sb.toString();
	}
}
