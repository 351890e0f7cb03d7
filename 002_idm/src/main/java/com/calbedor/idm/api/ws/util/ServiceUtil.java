/*
 * Defines integer and string response codes for web-service replies, with 0 for success and
 * negative values for failure kinds. It also builds a three-slot string array holding code,
 * description and class text.
 */
package com.calbedor.idm.api.ws.util;

public class ServiceUtil {
	public static final int RESPONSE_CODE_SUCESS = 0;
	public static final String RESPONSE_CODE_SUCESS_STR = "0";
	
	public static final int RESPONSE_CODE_ERR_OBJECT_NOT_FOUND = -1;	
	public static final String RESPONSE_CODE_ERR_OBJECT_NOT_FOUND_STR = "-1";	
	public static final int RESPONSE_CODE_ERR_EXCEPTION_THROWED=-2;
	public static final String RESPONSE_CODE_ERR_EXCEPTION_THROWED_STR = "-2";	
	public static final int RESPONSE_CODE_ERR_INTERNEL_NETWORK=-3;
	public static final String RESPONSE_CODE_ERR_INTERNEL_NETWORK_STR = "-3";	
	public static final int RESPONSE_CODE_ERR_NORMAL=-4;
	public static final String RESPONSE_CODE_ERR_NORMAL_STR = "-4";	
	public static final int RESPONSE_CODE_ERR_DATABASE = -5;
	public static final String RESPONSE_CODE_ERR_DATABASE_STR = "-5";
	public static final int RESPONSE_CODE_ERR_PARAMETERS = -6;
	public static final String RESPONSE_CODE_ERR_PARAMETERS_STR = "-6";
	
	/**
	 * Only delegates to getSimpleResponse, so error replies share the same three-slot layout.
	 */
	public static String[] getErrorResponse(int errCode, String errMsg, Class errClass) {
		String[] rs = getSimpleResponse(errCode, errMsg, errClass);
		return rs;
	}
	
	/**
	 * Slot 0 holds the code as text (-6 becomes "-6"), slot 1 the description as given and slot 2
	 * the class's toString, so a null class throws NullPointerException.
	 */
	public static String[] getSimpleResponse(int code, String desc, Class responseClass) {
		String[] res = new String[3];
		res[0] = String.valueOf(code);
		res[1] = desc;
		res[2] = responseClass.toString();
		return res;
	}
}
