/*
 * Holds license property key names, the license file name and the integer status codes. It turns a
 * status plus the remaining trial days into display text, which is HTML-formatted for trial
 * states.
 */
package com.calbedor.idm;

public class LicenseConst {
	public static final String USER_CODE="userCode";
	public static final String REG_KEY="signature";

	/**
	 * 存储授权码的文件名.
	 */
	public static final String IDS_LICENSE_FILE_NAME="trsids.key";

	//user code.
	public static final String TEMP_USERCODE="TEMP";
	

	/**
	 * 在试用状态下，系统的状态。
	 */
	public static final int STATUS_TEMP = -1;
	/**
	 * 未注册状态.
	 */
	public static final int STATUS_EXPIRED = -2;
	public static final int STATUS_KEYMISSED = -3;
	public static final int STATUS_REGED = 1;

	public static final int TRIAL_DAYS = 60;
	
	/**
	 * For STATUS_TEMP, 5 days gives the text with a red bold 5, 0 gives the expires-today warning
	 * and -3 gives the already-expired one. An unlisted status such as 0 falls through to the
	 * unknown text.
	 */
	public static String getStatusString(int licenseStatus, int remainDays){
		switch( licenseStatus ){
		case LicenseConst.STATUS_REGED: 
			return "已注册";

		case LicenseConst.STATUS_TEMP: 
			if ( remainDays > 0 )
				return "试用( <font color='red' size='2'><b>"+remainDays+"</b></font> 天后过期, 请及时注册!)";
			else if ( remainDays == 0 )
				return "试用(<font color='red' size='2'><b>今天过期, 请马上注册!</b></font>)";
			else if ( remainDays < 0 )
				return "试用(<font color='red' size='2'><b>已过期, 请重新注册!</b></font>)";
			break;

		case LicenseConst.STATUS_KEYMISSED:
			return "license不存在";

		case LicenseConst.STATUS_EXPIRED:
			return "未注册";
		}
		return "未知"; 
	}
	
	public static final String KEY_LICENSECODE="licenseCode";
}
