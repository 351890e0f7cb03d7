/*
 * Defines shared constants for the remote API: the response formats a caller can request through
 * the type parameter, the content type and separators for each format, request parameter names,
 * and integer status values for real-name and custom-field checks.
 */
package com.calbedor.idm.api;

/**
 * In the text format the separators combine as key=value pairs joined by &, e.g. a=1&b=2. The int
 * status values 10 to 13, 18 and 19 are all distinct, so one int can carry any of them without
 * ambiguity.
 */
public class APIServerConst {

	/** 返回结果类型:Xml*/
	public static final String RESPONSE_TYPE_XML = "xml";
	
	/** 返回结果类型:文本型*/
	public static final String RESPONSE_TYPE_TEXT = "text";
	
	/** 返回结果类型:Json*/
	public static final String RESPONSE_TYPE_JSON = "json";
	
	/** Http Response的类型:文本型*/
	public static final String IDS_HTTPRESPONSE_CONTENTTYPE_TEXT = "ids/text;charset=utf-8";
	
	/** Http Response的类型:JSON*/
	public static final String IDS_HTTPRESPONSE_CONTENTTYPE_JSON = "ids/json;charset=utf-8";
	
	/** Http Response的类型:XML*/
	public static final String IDS_HTTPRESPONSE_CONTENTTYPE_XML = "text/xml;charset=utf-8";
	
	/** 分隔符*/
	public static final String TXT_RESPONSE_SPLIT_TOKEN = "&";
	
	/** 分隔符，如 ServiceName=abc的等号*/
	public static final String TXT_RESPONSE_KEY_VALUE_TOKEN = "=";
	
	/**调用远程服务的操作者的名称：RemoteAPI*/
	public static final String PARAM_OPERATOR_NAME_REMOTE_API = "RemoteAPI";

	/** 参数名：AppName*/
	public static final String PARAM_COAPP_NAME = "appName";
	
	/** 参数名：指定返回的类型:如，json,text,xml*/
	public static final String PARAM_METHOD_RESPONSE_TYPE = "type";

	/** 参数名：接口方法名：如，login*/
	public static final String PARAM_METHOD_NAME = "method";
	
	/** 参数名：管理服务的标识*/
	public static final String PARAM_MANAGE_SERVICE_TAG = "manageServiceTag";

	/** accessed：Y*/
	public static final String ACCESSED_APPLICATIONS = "Y";
	
	/** accessed：N*/
	public static final String NOACCESSED_APPLICATIONS = "N";
	
	/**系统参数值开启实名制 true*/
	public static final int SYS_OPEN_REALNAME_AUTH = 10;
	
	/**系统参数值不开启实名制 false*/
	public static final int SYS_STOP_REALNAME_AUTH = 11;
	
	/**用户是实名制 true*/
	public static final int USER_IS_REALNAME = 12;
	
	/**用户不是实名制 false*/
	public static final int USER_IS_NOT_REALNAME = 13;

	/**用户扩展字段参数检测通过 true*/
	public static final int USER_CUSTOMFIELD_CHECK_TRUE = 18;

	/**用户扩展字段参数检测未通过 false*/
	public static final int USER_CUSTOMFIELD_CHECK_FALSE = 19;

}
