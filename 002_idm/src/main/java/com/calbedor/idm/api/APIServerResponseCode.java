/*
 * Lists the integer result codes the remote API returns: zero for success, negative values for
 * failures, and positive values for user-state outcomes and temporary codes.
 */
package com.calbedor.idm.api;

/**
 * Some failures have a temporary variant: parameter errors use -6 or 7001 and duplicate objects
 * use -13 or 7002, so a failure check cannot rely on a negative value alone; 1009 marks a
 * submitted registration rather than an error.
 */
public class APIServerResponseCode {
	
	/** 执行成功*/
	public static final int RESPONSE_CODE_SUCESS = 0;

	/** 用户启用，但未审核*/
	public static final int RESPONSE_CODE_USER_NOT_AUDIT  = 1006;

	/** 用户未启用*/
	public static final int RESPONSE_CODE_USER_NOT_ACTIVE = 1007;
	
	/** 注册申请提交成功*/
	public static final int RESPONSE_CODE_USER_REG_OK = 1009;
	
	/** 系统内部出错*/
	public static final int RESPONSE_CODE_ERR_SERVER_INTERNAL = -2;
	
	/** 网络错误*/
	public static final int RESPONSE_CODE_ERR_NETWORK = -3;
	
	/** RESPONSE_CODE_FAIL 执行失败*/
	public static final int RESPONSE_CODE_FAIL = -4;
	
	/** RESPONSE_CODE_ERR_PARAMETERS 参数错误*/
	public static final int RESPONSE_CODE_ERR_PARAMETERS = -6;
	
	/** RESPONSE_CODE_ERR_PARAMETERS_TEMP 参数错误（临时码）*/
	public static final int RESPONSE_CODE_ERR_PARAMETERS_TEMP = 7001;
	
	/** RESPONSE_CODE_ERR_SERVER_DOWN 服务不可用*/
	public static final int RESPONSE_CODE_ERR_SERVER_DOWN = -7;	
	
	/** 无访问权限即无连接IDS的权限*/
	public static final int RESPONSE_CODE_ERR_AUTH_FAIL = -8;
	
	/** 接口无实现，即服务未注册*/
	public static final int RESPONSE_CODE_ERR_SEVICE_NOT_REG = -9;
	
	/** 未知的错误*/
	public static final int RESPONSE_CODE_ERR_UNKNOW = -12;
	
	/** 要添加的对象已经存在*/
	public static final int RESPONSE_CODE_OBJECT_ALREADY_EXIST = -13;

	/** 要添加的对象已经存在（临时码）*/
	public static final int RESPONSE_CODE_OBJECT_ALREADY_EXIST_TEMP = 7002;

	/**操作的对象不存在 */
	public static final int RESPONSE_CODE_OBJECT_NOT_EXIST = -14;

	/**用户注册时数量限制*/
	public static final int RESPONSE_CODE_USER_REG_NUMBER_LIMITED = -15;

}
