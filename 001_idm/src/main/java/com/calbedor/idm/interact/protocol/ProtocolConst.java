package com.calbedor.idm.interact.protocol;

/**
 * 用于定义与Token协议相关的常量。
 */
public class ProtocolConst {

    // 包头的识别串（0~3），"IPPI"
    public static final byte PROTOCOL_ID[] = new byte[] { 73, 80, 80, 73 };

    // 包头长度（Header Length）
    public static final byte PROTOCOL_HEAD_LENGTH = 16;

    // 主版本号
    public static final byte PROTOCOL_MAJ_VER = 2;
    // 次版本号
    public static final byte PROTOCOL_MIN_VER = 0;

    // 指示协议主版本号信息的位置（4 位）
    public static final byte POS_MAJVER = 4;
    // 指示协议次版本号信息的位置（5位）
    public static final byte POS_MINVER = 5;

    // 包体长度所在的位置（6~7位）
    public static final int POS_BODYLENGTH = 6;

    // 包类型（8 位）
    public static final byte POS_PACKETTYPE = 8;

    // 包ID（9~10 位）
    public static final byte POS_BEGIN_PACKETID = 9;

    // 命令信息所在位置（11 位）
    public static final byte POS_CMD = 11;

    // 错误码信息所在位置（11 位）
    public static final byte POS_ERRCODE = 11;

    // 包加密算法位置（12 位）
    public static final byte POS_ENCRY = 12;

    // 处理信息所在的位置（15 位）
    public static final byte POS_RSCMD = 15;

    // 包类型取值定义：请求
    public static final byte TYPE_REQUEST = 0;
    // 包类型取值定义：响应
    public static final byte TYPE_RESPONSE = 1;

    // 包命令定义：查找单点登录票据中的用户信息
    public static final byte CMD_FIND_USER_IN_SESSION = 1;
    // 包命令定义：通知用户登出事件
    public static final byte CMD_NOTIFY_LOGOUT = 2;

    // 包命令定义：通知超时事件
    public static final byte CMD_NOTIFY_TIMEOUT = 3;
    // 包命令定义：登录用户
    public static final byte CMD_LOGIN_USER = 4;
    // 包命令定义：同域单点登录用户
    public static final byte CMD_LOGIN_USER_FOR_SAMEDOMAIN_SSO = 26;

    // 包命令定义：增加用户同步
    public static final byte CMD_SYNC_ADDUSER = 5;
    // 包命令定义：删除用户同步
    public static final byte CMD_SYNC_DELUSER = 6;
    // 包命令定义：更新用户同步
    public static final byte CMD_SYNC_UPDUSER = 7;

    // 包命令定义：根据应用令牌寻找单点登录令牌
    public static final byte CMD_FIND_SSOID_BY_APPSESSIONID = 9;
    // 包命令定义：根据单点登录令牌寻找对应的用户数据
    public static final byte CMD_FIND_USER_BY_SSOID = 10;
    // 包命令定义：根据用户名与密码返回代理用户信息
    public static final byte CMD_FIND_PROXY_USERNAME_AND_PWD = 14;

    // 包命令定义：增加组织同步
    public static final byte CMD_SYNC_ADDGROUP = 21;
    // 包命令定义：删除组织同步
    public static final byte CMD_SYNC_DELGROUP = 22;
    // 包命令定义：更新组织同步
    public static final byte CMD_SYNC_UPDGROUP = 23;

    // 包命令定义：根据gsessionId获取用户信息
    public static final byte CMD_FIND_USER_IN_SSOSESSION = 24;

    // 包命令定义：获取单点登录url地址信息
    public static final byte CMD_GET_SSOURL = 91;
    // 包命令定义：获取同域信息
    public static final byte CMD_GET_SAMEDOMAIN_INFO = 92;
    // 包命令定义：根据原始客户端ip获取令牌信息
    public static final byte CMD_GET_ORIGINAL_CLIENT_IP_TOKEN_INFO = 93;

    // 包命令定义：获取初始化配置
    public static final byte CMD_INIT_CONFIG = 81;
    // 包命令定义：联邦单点登录
    public static final byte CMD_LOGIN_FED = 11;
    // 包命令定义：验证用户
    public static final byte CMD_VERIFY_USER = 12;
    // 包命令定义：验证共用对象名称
    public static final byte CMD_VERIFY_COAPPNAME = 13;
    // 包命令定义：ping检测
    public static final byte CMD_PING = 100;
    // 包命令定义：通过HTTP获取初始化配置
    public static final byte CMD_HTTP_INIT_CONFIG = 99;
    // 包命令定义：获取共用对象的认证信息
    public static final byte CMD_GET_COAPP_AUTH_BY = 94;
    // 包命令定义：添加共用对象及其管理员用户
    public static final byte CMD_ADD_COAPP_AND_ADMIN_USER = 101;
    // 包命令定义：配置组织同步
    public static final byte CMD_CONFIG_GROUP_SYNCHRONIZE = 102;
    // 包命令定义：配置用户同步
    public static final byte CMD_CONFIG_USER_SYNCHRONIZE = 103;
    // 包命令定义：查询共用对象名称是否已经存在
    public static final byte CMD_QUERY_COAPPNAME_EXIST = 104;
    // 包命令定义：获取应用系统服务器编码
    public static final byte CMD_GET_IDM_SERVER_CHARSET = 105;
    // 刷新令牌
    public static final byte CMD_REFRESH_TOKEN = 82;
    //验证并协同登录
    public static final byte CMD_VERIFY_AND_COLOGIN = 83;
    //获取允许访问的共用对象列表
    public static final byte CMD_GET_ALLOWED_COAPPS = 106;
    //获取共用对象信息
    public static final byte CMD_GET_COAPP_INFO = 107;
    //添加待办事项
    public static final byte CMD_ADD_REMINDER = 108;

    // 请求处理结果定义：命令执行成功
    public static final byte RS_SUCCESS = (byte) 1;
    // 请求处理结果定义：命令未被成功识别
    public static final byte RS_NULL = (byte) -1;
    // 命令执行异常
    public static final byte RS_EXCEPTION = (byte) -10;

    // 命令执行异常:共用对象名称不存在
    public static final byte RS_EXCETION_COAPPNAME_NOT_EXIST = (byte) -101;
    // 命令执行异常：命令处理需要的单点登录票据不存在
    public static final byte RS_NONE_GSESSION = (byte) 10;
    // 命令执行异常：指定的单点登录票据中不存在用户信息
    public static final byte RS_NONE_USER_IN_GSESSION = (byte) 11;
    // 命令执行异常：用户被相应的共用对象拒绝
    public static final byte RS_USERDENIED_BY_COAPP = (byte) 12;
    // 命令执行异常：登录失败
    public static final byte RS_LOGIN_FAILURE = (byte) 20;
    // 命令执行异常：用户数据异常
    public static final byte RS_USERDATA_INVALID = (byte) 2;
    // 命令执行异常：非法应用服务器
    public static final byte ILLEGAL_APP = (byte) 3;
    // 系统正在关闭
    public static final byte RS_SERVER_STOPPING = (byte) 100;

    // 包体数据终止符（ASCII 值：25）
    public static final int EOF_CHAR = 0x19;

    // 包体数据项之间的分隔符
    public static final String SEPARATOR = "\n\r";

    // 包加密算法标识：0
    public static final byte ENCRYPT_ALGO_0 = 0;
    // 包加密算法标识：1
    public static final byte ENCRYPT_ALGO_1 = 1;
    // 包加密算法标识：2
    public static final byte ENCRYPT_ALGO_2 = 2;

    // 包体的编码格式
    public static final String PACKET_BODY_CHARSET = "utf-8";

    // 包允许的最大长度
    public static final short MAX_LENGTH = 32767;

    // 如果包体中某一数据项为NULL时的替代数据
    public static final String PROTOCOL_NULL_DATA = "";

    //protocol response json key: code
    public static String RESP_CODE = "code";
    //protocol response json key: message
    public static String RESP_MESSAGE = "message";

    // 命令执行异常：共用对象类型格式不正确
    public static final byte RS_EXCEPTION_COAPP_TYPE_FORMAT_INVALID = (byte) -102;
    // 命令执行异常:共用对象名称重复
    public static final byte RS_EXCEPTION_COAPP_NAME_DUPLICATE = (byte) -103;
    // 命令执行异常：共用对象版本号格式不正确
    public static final byte RS_EXCEPTION_COAPP_VERSION_FORMAT_INVALID = (byte) -104;
    // 命令执行异常：共用对象ROOTURL格式不正确
    public static final byte RS_EXCEPTION_COAPP_ROOTURL_FORMAT_INVALID = (byte) -105;
    // 命令执行异常：共用对象NOTIFYURL格式不正确
    public static final byte RS_EXCEPTION_COAPP_NOTIFYURL_FORMAT_INVALID = (byte) -106;
    // 命令执行异常：共用名称格式不正确
    public static final byte RS_EXCEPTION_COAPP_NAME_FORMAT_INVALID = (byte) -107;
    // 命令执行异常：共用显示名称格式不正确
    public static final byte RS_EXCEPTION_COAPP_DISPLAY_NAME_FORMAT_INVALID = (byte) -108;
    // 命令执行异常：添加共用对象失败
    public static final byte RS_EXCEPTION_ADD_COAPP_FAIL = (byte) -109;
    // 命令执行异常：添加共用对象管理员用户失败
    public static final byte RS_EXCEPTION_ADD_COAPP_ADMIN_USER_FAIL = (byte) -110;
    // 命令执行异常：添加共用对象管理员用户映射失败
    public static final byte RS_EXCEPTION_ADD_COAPP_ADMIN_USER_MAPPING_FAIL = (byte) -111;
    // 命令执行异常：开通共用对象管理员用户访问权限失败
    public static final byte RS_EXCEPTION_OPEN_COAPP_ADMIN_USER_ACCESSPERMISSION_FAIL = (byte) -112;
    //命令执行异常：获取同步管理器为空
    public static final byte RS_EXCEPTION_GET_SYNCHRONIZAER_MANAGER_NULL = (byte) -113;
    //命令执行异常：配置用户同步失败
    public static final byte RS_EXCEPTION_CONFIG_USER_SYNCHRONIZAER_FAIL = (byte) -114;
    //命令执行异常：连接ids服务端失败
    public static final byte RS_EXCEPTION_CONNECT_IDS_SERVER_FAIL = (byte) -115;
    //命令执行异常：共用对象未通过审核
    public static final byte RS_EXCEPTION_COAPP_NOT_PASS_AUDIT = (byte) -116;
    //命令执行异常：共用对象无效
    public static final byte RS_EXCEPTION_COAPP_INVALID = (byte) -117;

    //用来判断建立新的token的标识名称
    public static final String SSO_TOKEN_CREATE_NEW = "ssoTokenCreateNew";

}
