/*
 * Maps the fixed permission type codes to their readable Chinese labels, and returns an empty
 * string for any other code.
 */
package com.calbedor.idm.util;

public class PermissionConstUtil {
	/**
	 * 获取权限类型可读方法。
	 * @param permissionType 权限类型。
	 * @return 返回权限类型可读字符串。
	 */
	public static String getReadablePermissionType(String permissionType) {
		
		// Comparing from the constant's side lets a null type fall through to the empty result
		// without an exception.
		if ("SYSTEM".equals(permissionType)) {
			return "系统类";
		} else if ("GROUP".equals(permissionType)) {
			return "机构类";
		} else if ("USER".equals(permissionType)) {
			return "用户类";
		} else if ("PERMISSION".equals(permissionType)) {
			return "权限类";
		} else if ("MENU".equals(permissionType)) {
			return "系统菜单类";
		} else if ("AUDIT".equals(permissionType)) {
			return "审计类";
		}
		
		return "";
		
	}
}
