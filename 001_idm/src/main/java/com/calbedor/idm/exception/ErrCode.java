/*
 * Defines integer status codes as static final constants, with no methods or state. Values fall
 * between 1000 and 9999, and some values are shared by two constants, so a raw number does not
 * always map back to a single constant.
 */
package com.calbedor.idm.exception;

/**
 * 系统错误状态代码
 * 
 */
public class ErrCode {

    /**
     * 未知错误
     */
    public static final int UNKNOWN               = 1000;
    
    /**
     * 套接字关闭
     */
    public static final int SOCKET_UNALIVE        = 1001;
    public static final int SAVETO_LDAP_ERR       = 1002;
    public static final int INJECT_INSTANCE_ERR   = 1003;
    public static final int START_SOCKET_ERR      = 1004;
    public static final int START_DBACCESSOR_ERR  = 1005;
    public static final int USER_NOT_AUDIT        = 1006;
    public static final int USER_NOT_ACTIVE       = 1007;
    public static final int USER_REG_FAIL         = 1008;
    public static final int USER_REG_OK           = 1009;
    /**
     * The values 1010 and 1011 are also held by CONNECT_DB_FAIL and ENTRY_NOT_EXIST below. An
     * equality test on either number therefore matches both names, and Java rejects a switch that
     * lists both constants of a pair as case labels.
     */
    public static final int START_IDSCONTEXT_INIT_ERR = 1010;
    public static final int START_IDSCONTEXT_START_ERR = 1011;
    //>> server exception >--|
    public static final int MAX                  = 9999;
    
    
    
    
    /**
     * MAX and ENV_ERROR are both 9999, so an equality test cannot tell them apart. These 9000 to
     * 9002 codes stay below that value.
     */
    public static final int SYS_LICENSE_ERROR     = 9000;
    public static final int SYS_LICENSE_EXPIRED   = 9001;
    public static final int SYS_LICENSE_ILLEGAL   = 9002;
    
    /**
     * 数据库链接失败
     */
    public static final int CONNECT_DB_FAIL       = 1010;
    /**
     * ENTRY_NOT_EXIST shares 1011 with START_IDSCONTEXT_START_ERR. The values 1012 and 1013 are
     * held by one constant each.
     */
    public static final int ENTRY_NOT_EXIST       = 1011;
    public static final int SAVENEW_TO_DB_ERR     = 1012;
    public static final int ENTRY_DUMP            = 1013;
    
    /**
     * 用户名/密码错误
     */
    public static final int USER_PASS_FAIL        = 1020;
    
    /**
     * 用户限制登录
     */
    public static final int USER_DENIED_BY_APP     = 1021;
    /**
     * 应用系统开启限制最大帐户登录次数
     */
    static final int USER_DENIED_BY_ONLYONCE  = 1022;
    /**
     * 非法的登录系统来源IP地址
     */
    public static final int LOGIN_IP_DENIES_BY_APP = 1023;
    /**
     * 帐户正在使用中
     */
    public static final int LIMIT_ONELOGINSESSION_BY_APP = 1022;

    /**
     * 验证码错误
     */
    public static final int VERIFY_CODE_ERROR     = 1024;

    /**
     * 应用系统开启限制最大密码尝试次数
     */
    public static final int USER_PASS_FAIL_AND_LIMIT_MAX_RETRY_PASSWORD_TIMES_BY_USER  = 1027;

    /**
     * 应用系统开启限制最大密码尝试次数
     */
    public static final int LIMIT_MAX_RETRY_PASSWORD_TIMES_BY_USER  = 1028;

    /**
     * 帐户正在使用中
     */
    public static final int LIMIT_ONELOGINSESSION_BY_USER = 1029;

    /**
     * 帐户正在使用中
     */
    public static final int LIMIT_ONELOGINSESSION_BY_SYS = 1030;

    /**
     * 帐户被系统访问监控管理模块限制
     */
    public static final int MONITOR_ACCESS_BLOCKED_USERNAME = 1031;
    /**
     * IP被系统访问监控管理模块限制
     */
    public static final int MONITOR_ACCESS_BLOCKED_IP = 1032;
    /**
     * 帐户被系统访问监控管理模块监听
     */
    public static final int MONITOR_ACCESS_WATCHED_USERNAME = 1033;
    /**
     * IP被系统访问监控管理模块监听
     */
    public static final int MONITOR_ACCESS_WATCHED_IP = 1034;

    /**
     * These codes continue after the monitor codes that end at 1034, and no constant here uses
     * 1025 or 1026. Like 1010 and 1011, the value 1022 is shared: the package-private
     * USER_DENIED_BY_ONLYONCE and LIMIT_ONELOGINSESSION_BY_APP both use it.
     */
    public static final int START_CURRENT_VERSION_IS_NOT_STARTED_BEFORE = 1035;
    public static final int UPGRADE_INTERRUPTED = 1036;
    public static final int UPGRADE_SHOULD_RUN_UPGRADE_GUIDE = 1037;

    /**
     * 环境错误
     */
    public static final int ENV_ERROR             = 9999;

    /**
     * 第三方组件用户尚未同步到用户库或离职
     */
    public static final int GET_3RDUSER_FAIL      = 2000;
}
