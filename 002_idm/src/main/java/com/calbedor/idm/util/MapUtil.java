package com.calbedor.idm.util;

import java.util.Map;

/**
 * Map工具
 */
public class MapUtil {

	/** 形如"{k1=v1, k2=v2}"; null时为"null" */
	public static String toString(Map map) {
		// Follows the map's own toString; HashMap entries come in no set order.
		return String.valueOf(map);
	}
}
