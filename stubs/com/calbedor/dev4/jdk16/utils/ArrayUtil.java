// Stand-in for the maker's library (com.calbedor.dev4): array and list helpers.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

	public static boolean contain(String[] array, String str) {
		return array != null && Arrays.asList(array).contains(str);
	}

	/** a new array holding the elements of both arrays */
	public static String[] expand(String[] array, String[] more) {
		return com.calbedor.idm.util.StringHelper.mergeArrary(array, more);
	}

	public static String[] listToString(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	public static int[] toIntArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i).intValue();
		return result;
	}

	public static String toString(List list, String delim) {
		return com.calbedor.idm.util.ArrayUtil.toString(list, delim);
	}
}
