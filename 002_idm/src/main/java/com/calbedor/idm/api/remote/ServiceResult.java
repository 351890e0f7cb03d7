/*
 * Holds one service outcome as a numeric code plus a description. The constants group codes by
 * operation: 1100 and 1101 for user checks, 1000 to 1004 for adding users, and 2000 to 2004 for
 * apply and disable.
 */
package com.calbedor.idm.api.remote;

/**
 * 服务结果
 *
 */
public class ServiceResult {
	//{{检查用户的情况
    public static final int USERINFO_CHECK_OK = 1100;	//通过证实
    public static final int USERINFO_CHECK_FAIL = 1101;	//未通过证实
	//}}
	
	//{{新建用户的时候的情况
    public static final int ADDUSER_OK = 1000;	//通过证实
    public static final int ADDUSER_AUDIT = 1001;	//需要审核
    public static final int ADDUSER_FAIL = 1004;	//失败
	//}}

	//{{APPLY的时候各种情况
    public static final int APPLY_OK = 2000;		//成功
    public static final int APPLY_OK_NEED_AUDIT = 2001;		//需要审核
    public static final int APPLY_FAIL = 2002;		//失败
    
    //禁用操作
    public static final int DISABLE_OK = 2003;		//成功
    public static final int DISABLE_ERROR = 2004;	//失败
    //}}
    
    private int code;		//返回的代码
    private String info;	//返回的描述
    
    public ServiceResult(int code, String info) {
        this.code = code;
        this.info = info;
    }
    public int getCode() {
        return code;
    }
    public void setCode(int resultCode) {
        code = resultCode;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String resultInfo) {
        info = resultInfo;
    }
}
