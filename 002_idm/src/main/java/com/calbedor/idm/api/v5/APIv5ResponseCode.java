/*
 * Constants for the result codes of the version 5 API. Int codes travel in responses and
 * exceptions, and byte codes come back from the socket server. In the shown code,
 * HTTPAPIBaseAction raises IdMException with the parameter-error and digest codes.
 * HTTPSSOAPIHandler maps a subset of both kinds to HTTP-style statuses 200, 404 or 407. Positive,
 * negative and HTTP-like values are mixed, so a value's meaning depends on which constant a caller
 * compares it with.
 */
package com.calbedor.idm.api.v5;

/**
* api 返回错误码的定义
*/
public class APIv5ResponseCode {
    /**
     * Zero is success for the int codes, while the socket success byte is 1; HTTPSSOAPIHandler
     * maps both to 200.
     */
    public static final int API_RESPONSE_CODE_SUCESS = 0;
    
    public static final int API_RESPONSE_CODE_OBJECT_NOT_EXIST = -14;
    
    /**
     * HTTPAPIBaseAction.doAction returns -6 when a co-app's secret key fails validation, and
     * HTTPSSOAPIHandler maps -6 to 407.
     */
    public static final int API_RESPONSE_CODE_ERR_PARAMETERS = -6;
    
    public static final int API_RESPONSE_CODE_OBJECT_ALREADY_EXIST = -13;
    
    public static final int API_RESPONSE_CODE_UNKNOWN = 1000;
    
    public static final int API_RESPONSE_CODE_USERINFO_CHECK_OK = 1100;
    
    public static final int API_RESPONSE_CODE_USERINFO_CHECK_FAIL = 1101;
    
    public static final int API_RESPONSE_CODE_ERR_SERVER_INTERNAL = -2;
    
    public static final int API_RESPONSE_CODE_ERR_SERVER_DOWN = -7;
    
    public static final int API_RESPONSE_CODE_ERR_AUTH_FAIL = -8;
    
    public static final int API_RESPONSE_CODE_ERR_SEVICE_NOT_REG = -9;
    
    public static final int API_RESPONSE_CODE_ERR_UNKNOW = -12;
    
    /**
     * 用户变更已达最大限制
     */
    public static final int API_RESPONSE_CODE_USER_REG_NUMBER_LIMITED = -15;
    
    /*启用实名认证*/
    public static final int API_RESPONSE_CODE_OPEN_REALNAME_AUTH = 10;
    
    /**
     * 关闭用户实名认证
     */
    public static final int API_RESPONSE_CODE_STOP_REALNAME_AUTH = 11;
    
    /**
     * 实名认证成功,判断该用户是否为实名认证用户
     */
    public static final int API_RESPONSE_CODE_USER_IS_REALNAME = 12;
    /**
     * 实名认证失败,判断该用户是否为实名认证用户
     */
    public static final int API_RESPONSE_CODE_USER_IS_NOT_REALNAME = 13;
    
    /*密级绑定成功*/
    public static final int API_RESPONSE_CODE_USER_HAS_BIND = 14;
    
    /*密级绑定失败*/
    public static final int API_RESPONSE_CODE_USER_NOT_HAS_BIND = 15;
    
    /*表单(扩展字段)验证成功*/
    public static final int API_RESPONSE_CODE_USER_CUSTOMFIELD_CHECK_TRUE = 18;
    
    /*表单(扩展字段)验证失败*/
    public static final int API_RESPONSE_CODE_USER_CUSTOMFIELD_CHECK_FALSE = 19;
    
    public static final int API_RESPONSE_CODE_ERR_NETWORK = -3;
    
    public static final int API_RESPONSE_CODE_FAIL = -4;
    
    /**
     * 用户已经存在
     */
    public static final int API_RESPONSE_CODE_OBJECT_ALREADY_EXIST_TEMP = 7002;
    
    /**
     * 参数错误
     */
    public static final int API_RESPONSE_CODE_ERR_PARAMETERS_TEMP = 7001;
    
    /**
     * <注册用户未审核>
     */
    public static final int API_RESPONSE_CODE_USER_NOT_AUDIT = 1006;
    
    /**
     * <注册用户未激活>
     */
    public static final int API_RESPONSE_CODE_USER_NOT_ACTIVE = 1007;
    
    /**
     * <用户注册失败>
     */
    public static final int API_RESPONSE_CODE_USER_REG_FAIL = 1008;
    
    /**
     * <用户注册成功>
     */
    public static final int API_RESPONSE_CODE_USER_REG_OK = 1009;
    
    /*用户属性被占用异常*/
    public static final int API_RESPONSE_CODE_OBJECT_NOT_UNIQUE = 1038;
    
    /*用户未通过属性验证*/
    public static final int API_RESPONSE_CODE_USER_NOT_ACTIVE_ATTRIBUTE = 1048;

    /**
     * Raised by HTTPAPIBaseAction.decryptRequest when the server-side digest of the decrypted
     * request differs from the client's digest; HTTPSSOAPIHandler maps it to 407.
     */
    public static final int API_RESPONSE_CODE_ILLEGALITY_DIGEST = 7005;
    
    /**
     * 协同应用失效
     */
    public static final int API_RESPONSE_CODE_COAPP_EXPIRED = 7006;
    
    /**
     * -9999 lies outside every other range in this class, so no server or socket code shares its
     * value.
     */
    public static final int API_RESPONSE_CODE_EMPTY_RESPONSE = -9999;
    
    /**
     * These three share their values with HTTP statuses 404, 406 and 407, and 404 and 407 are also
     * the targets HTTPSSOAPIHandler maps codes to.
     */
    public static final int API_RESPONSE_CODE_OBJECT_NOT_FOUND = 404;

    public static final int API_RESPONSE_CODE_ERR_NORMAL = 407;

    public static final int API_RESPONSE_CODE_CHECK_INTEGRITY_FAILED = 406;
    
    //原socket返回码，仅是一个中间状态的返回码，需要转换为可识别的返回码
    public static final byte API_RESPONSE_CODE_NULL = -1;

    /**
     * Socket codes are bytes, so they must be widened to int before they sit next to the int codes
     * as map keys; HTTPSSOAPIHandler casts them for that reason.
     */
    public static final byte API_RESPONSE_CODE_SOCKET_SUCCESS = 1; //成功

    public static final byte API_RESPONSE_CODE_ILLEGAL_APP = 3; //非法客户端
    
    /**
     * 0xa, 0xb and 0xc equal 10, 11 and 12, the same numbers as the real-name authentication int
     * codes, so once widened to int they cannot be told apart by value.
     */
    public static final byte API_RESPONSE_CODE_NONE_GSESSION = 0xa; //无会话
    
    public static final byte API_RESPONSE_CODE_NONE_USER_IN_GSESSION = 0xb; //会话中无用户
    
    public static final byte API_RESPONSE_CODE_USERDENIED_BY_COAPP = 0xc; //用户无权限访问该CoApp
    
    /**
     * 0x14 is 20; HTTPSSOAPIHandler maps it to 407.
     */
    public static final byte API_RESPONSE_CODE_LOGIN_FAILURE = 0x14; //登录失败
    
    //socket服务器返回的错误码（负数）
    public static final byte API_RESPONSE_COAPPNAME_NOT_EXIST = (byte)-101; //协同应用名称不存在
    /**
     * The negative socket errors count down one at a time from -101 to -117, all inside the byte
     * range of -128 to 127, so the (byte) casts leave every value unchanged.
     */
    public static final byte API_RESPONSE_CODE_COAPP_TYPE_FORMAT_INVALID = (byte)-102; //协同应用类别参数格式不正确
    public static final byte API_RESPONSE_CODE_COAPP_NAME_DUPLICATE = (byte)-103; //协同应用名称重复
    public static final byte API_RESPONSE_CODE_COAPP_VERSION_FORMAT_INVALID = (byte)-104; //协同应用版本
    public static final byte API_RESPONSE_CODE_COAPP_ROOTURL_FORMAT_INVALID = (byte)-105; //协同应用首页地址
    public static final byte API_RESPONSE_CODE_COAPP_NOTIFYURL_FORMAT_INVALID = (byte)-106; //协同应用订阅地址
    public static final byte API_RESPONSE_CODE_COAPP_NAME_FORMAT_INVALID = (byte)-107; //协同应用名称
    public static final byte API_RESPONSE_CODE_COAPP_DISPLAY_NAME_FORMAT_INVALID = (byte)-108; //协同应用显示名称
    
    public static final byte API_RESPONSE_CODE_ADD_COAPP_FAIL = (byte)-109; //新增本地协同应用失败
    public static final byte API_RESPONSE_CODE_ADD_COAPP_ADMIN_USER_FAIL = (byte)-110; //新增本地协同应用管理员失败
    public static final byte API_RESPONSE_CODE_ADD_COAPP_ADMIN_USER_MAPPING_FAIL = (byte)-111; //添加管理员映射关系失败
    public static final byte API_RESPONSE_CODE_OPEN_COAPP_ADMIN_USER_ACCESSPERMISSION_FAIL = (byte)-112; //开通本地协同应用管理员访问授权失败
    public static final byte API_RESPONSE_CODE_GET_SYNCHRONIZAER_MANAGER_NULL = (byte)-113;//未找到同步管理器
    public static final byte API_RESPONSE_CODE_CONFIG_USER_SYNCHRONIZAER_FAIL = (byte)-114; //为协同应用配置用户同步器失败
    public static final byte API_RESPONSE_CODE_USER_CUSTOMFIELD_CONFIG_ERROR = (byte)-115; //用户属性配置错误
    
    public static final byte API_RESPONSE_CODE_USER_PWDCHECK_FAIL = (byte)-116; //用户密码验证失败
    
    public static final byte API_RESPONSE_CODE_USER_REALNAME_FAIL = (byte)-117;//用户未真实性认证
    
}
