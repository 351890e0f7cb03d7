/*
 * Serves the HTTP SSO entry point. doService turns a servlet request into an APIRequest, hands it
 * to the base action's doAction, renders the IAPIResponse as XML or JSON according to the
 * requested format, and encrypts the text through the base class before returning it. Reserved
 * parameters are copied onto the request as they are. All other non-empty parameters go through
 * the base class's loader, with Base64 decoding on for every version except v3.5, and that same
 * version test picks one of two XML layouts. Response codes written into every body built here
 * first pass through getCode, which rewrites them via the codeMapping given at construction. The
 * shared idsCtx must be set through setContext before use, because request building and rendering
 * both look up the calling CoApp through it.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.dev4.jdk16.utils.ArrayUtil;
import com.calbedor.dev4.jdk16.utils.JSONBuilder;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *         外部系统通过HTTP SSO接口进行访问的交互入口
 */
public class HTTPSSOAPIAction extends HTTPAPIBaseAction {
	public static final Logger LOG = Logger.getLogger(HTTPSSOAPIAction.class);
	/**
	 * Maps original integer codes to replacement codes; getCode casts whatever it holds for a key
	 * to Integer, so every value must be an Integer.
	 */
	private Map codeMapping;

	// HTTPSSO参数名比较随意所以定义一个保留参数名的数组
	private static final String[] PARAMS_RESERVED = { "serviceName",
			"coAppName", "idsServiceType", "type", "version", "secretKey" };

	/**
	 * The mapping is kept by reference and read on every getCode call, so later changes to the
	 * passed map show up in responses.
	 */
	public HTTPSSOAPIAction(Map codeMapping) {
		this.codeMapping = codeMapping;
	}

	@Override
	public void setContext(IDSContext idsCtx) {
		// Must run before doService: buildHttpSSOAPIRequest and the renderers dereference idsCtx
		// to find the CoApp, the relationship manager and the real-name service.
		this.idsCtx = idsCtx;
	}

	public String doService(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// serviceName is read before anything else so that it is available for the error response
		// if building the request fails.
		String apiName = RequestUtil.getParameterSafe(request, "serviceName");

		// 1 建立apiRequest对象
		long startBuildRequest = System.currentTimeMillis();
		String type = RequestUtil.getParameterAndTrim(request, "type");

		APIRequest apiRequest = null;
		try {
			// Failures while building the request are answered here with an error body rather than
			// thrown, so doAction is never reached for them.
			apiRequest = buildHttpSSOAPIRequest(request);
		} catch (IdMException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("build apiRequest failed ! reason : " + e);
			}
			// The exception's code is remapped before it goes into both the IDSCode header and the
			// error body, so the two always agree on this path.
			int errCode = getCode(e.getErrCode());
			if (response != null)
				response.setHeader("IDSCode", errCode + "");

			if (LOG.isDebugEnabled()) {
				LOG.debug("build apiRequest failed ! IDSCode : " + errCode);
			}
			// The raw "type" parameter chooses the error layout, not the format value stored on
			// the request.
			String errResponse = buildErrorResponse(errCode, e.getMessage(),
					apiName, type);
			// No APIRequest exists here, so the application name for encryption comes straight
			// from the "appName" parameter.
			return super.encryptResponseInfo(errResponse,
					RequestUtil.getParameterAndTrim(request, "appName"),
					apiName, type);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("the serviceName [" + apiName
					+ "] , build std api request from http sso request cost time ["
					+ (System.currentTimeMillis() - startBuildRequest)
					+ "]ms !");
		}

		// 2 获取apiresponse对象
		IAPIResponse resp = super.doAction(apiName, apiRequest);

		// set response code to httpresponse header
		if (response != null)
			response.setHeader("IDSCode", resp.getCode() + "");

		// 3 获取responseInfo
		long startBuildResponse = System.currentTimeMillis();
		// Rendering must finish before encryption, because encryptResponseInfo works on the
		// complete text and the coAppName taken from the built request.
		String responseInfo = buildResponseInfo(apiRequest, resp, apiName);

		if (LOG.isDebugEnabled()) {
			LOG.debug("the serviceName [" + apiName
					+ "] , build response cost time ["
					+ (System.currentTimeMillis() - startBuildResponse) + "]ms !");
		}

		// 对结果进行加密
		long beginEncryptTime = System.currentTimeMillis();
		String encryptedResult = super.encryptResponseInfo(responseInfo,
				apiRequest.getCoAppName(), apiName, type);

		if (LOG.isDebugEnabled()) {
			LOG.debug("the apiName = "
					+ apiName
					+ " to encrypting response cost time = "
					+ (System.currentTimeMillis() - beginEncryptTime) + "ms !");
		}

		return encryptedResult;
	}

	/**
	 * 建立错误信息的响应结果
	 * 
	 * @param errCode
	 *            错误码
	 * @param message
	 *            错误信息
	 * @param apiName
	 *            api名称
	 * @param type
	 *            类型
	 * @return 响应结果
	 */
	private String buildErrorResponse(int errCode, String message,
			String apiName, String type) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("code=[" + errCode + "],desc=[" + message
					+ "],serviceName=[" + apiName + "],type=[" + type + "]!");
		}
		String errorMessage = "";
		// Only the exact strings "ids/json;charset=utf-8" and "ids/text;charset=utf-8" select JSON
		// or text; any other value, including a plain "json" or an absent type, falls to the XML
		// branch.
		if ("ids/json;charset=utf-8".equals(type)) {
			JSONBuilder jsBuild = new JSONBuilder();
			jsBuild.add("serviceName", apiName);
			jsBuild.add("code", errCode);
			jsBuild.add("desc", message);
			// errorClass always names this action class here, whereas the success path's JSON uses
			// the response's own error class.
			jsBuild.add("errorClass", this.getClass().getName());
			errorMessage = jsBuild.toJSONObjString();
		} else if ("ids/text;charset=utf-8".equals(type)) {
			errorMessage = new StringBuilder("serviceName:").append(apiName)
					.append(";").append("code:").append(errCode).append(";")
					.append("desc:").append(message).append(";")
					.append("errorClass:").append(this.getClass().getName())
					.toString();
		} else {
			errorMessage = ProcessorHelper.getErrorResponseAsXMLForHttpSSO(
					errCode, message, apiName);
		}
		return errorMessage;
	}

	/**
	 * 构建httpssorequest
	 * 
	 * @param request
	 *            httpservletrequest
	 * @return api对象
	 * @throws IdMException
	 *             构建失败时的异常
	 */
	private APIRequest buildHttpSSOAPIRequest(HttpServletRequest request)
			throws IdMException {
		// The base class records the raw request before any parameter is consumed, so what it
		// stores reflects the request exactly as received.
		super.recordOriginalRequest(request);

		APIRequest apiRequest = new APIRequest(
				RequestContext.getWebRequestContext(request));

		// 设置调用方appName/secretKey/version
		apiRequest.setAppName(RequestUtil.getParameterAndTrim(request,
				"coAppName"));
		apiRequest.setSecretKey(RequestUtil.getParameterAndTrim(request,
				"secretKey"));
		// The version set here is what isNeedBase64Decode later checks; v3.5, which is also the
		// value passed as the third argument, is the only version that skips Base64 decoding.
		apiRequest.setVersion(RequestUtil.getParameterAndTrim(request,
				"version", "v3.5"));
		// 设置返回报文的格式
		String format = StringHelper.avoidEmpty(request.getParameter("type"),
				"xml");

		// type defaults to "xml" when empty; buildResponseInfo later compares this value
		// case-sensitively against "xml", "json" and "text".
		apiRequest.setFormat(format);

		// 设置isReturnAppInfo
		apiRequest.addParameter("isReturnAppInfo", "true");

		// 获取应用
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(
				apiRequest.getCoAppName());

		// httpsso参数名比较随意所以需要逐一检查
		Enumeration keys = request.getParameterNames();
		// Holds only non-reserved parameters with non-empty values; empty ones are dropped here
		// and never reach the loader.
		Map<String, Object> needDecryptParams = new HashMap<String, Object>();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = request.getParameter(key);
			// Reserved names such as coAppName and secretKey are stored without any decryption or
			// decoding.
			if (ArrayUtil.contain(PARAMS_RESERVED, key)) {
				apiRequest.addParameter(key, value);
				continue;
			}
			if (StringHelper.isNotEmpty(value)) {
				needDecryptParams.put(key, value);
			}
		}

		// api调用中的加密解密机制进行base64的处理
		boolean isDefaultBase64Decode = isNeedBase64Decode(apiRequest);

		// 设置参数
		super.loadParamsToAPIRequest(needDecryptParams, coApp, "UTF-8",
				apiRequest, isDefaultBase64Decode);

		// 会话ID
		apiRequest.setCoSessionId(apiRequest.getParameter("coSessionId", ""));
		// 客户端IP
		apiRequest.setClientIP(apiRequest.getParameter("clientIP",
				RequestUtil.getRemoteAddr(request)));
		return apiRequest;
	}

	/**
	 * 非v3.5版本的sso的参数需要进行base64Decode操作
	 * 
	 * @param apiRequest
	 *            请求对象
	 * @return 判断是否需要base64Decode的结果
	 */
	private boolean isNeedBase64Decode(IAPIRequest apiRequest) {
		String version = apiRequest.getVersion();
		// For example version "v3.6" returns true and the exact string "v3.5" returns false; the
		// result also chooses the newer XML layout in buildHttpSSOAPIAsXML and getEntityElement.
		return !"v3.5".equals(version);
	}

	/**
	 * 构建响应内容
	 * 
	 * @param apiRequest
	 *            请求对象
	 * @param response
	 *            接口
	 * @param apiName
	 *            接口名称
	 */
	private String buildResponseInfo(APIRequest apiRequest,
			IAPIResponse response, String apiName) {
		String format = apiRequest.getFormat();

		// XML格式返回
		if ("xml".equals(format)) {
			// The XML renderer receives the whole request because it needs both the version and
			// the coAppName.
			return buildHttpSSOAPIAsXML(response, apiName, apiRequest);
		}

		if ("json".equals(format)) {
			return buildHttpSSOAPIAsJSON(response, apiName,
					apiRequest.getCoAppName());
		}

		if ("text".equals(format)) {
			return buildHttpSSOAPIAsTEXT(response, apiName);
		}

		// Any format other than the three exact strings, for example "JSON" in upper case, gets
		// code 407 in the v3.5-style XML error layout, whatever the request's version.
		return getErrorAsXML(407,
				"响应结果格式不合法！", apiName);
	}

	/**
	 * 过滤响应结果的错误码格式
	 * 
	 * @param originalCode
	 *            旧错误码
	 * @return 新错误码
	 */
	private int getCode(int originalCode) {
		// Example: with a mapping {1001 → 200}, getCode(1001) returns 200 while getCode(500)
		// returns 500 unchanged.
		return (Integer) (!codeMapping.containsKey(Integer
				.valueOf(originalCode)) ? Integer.valueOf(originalCode)
				: codeMapping.get(Integer.valueOf(originalCode)));
	}

	/**
	 * 构建xml格式的响应
	 * 
	 * @param response
	 *            接口
	 * @param serviceName
	 *            接口名称
	 * @return xml格式的响应值
	 */
	private String buildHttpSSOAPIAsXML(IAPIResponse response,
			String serviceName, IAPIRequest request) {

		// 根据响应结果是Simple还是Entity状态分别处理
		String type = getResType(response);
		// The code is remapped once here and reused for all three layouts below.
		int code = getCode(response.getCode());
		String desc = response.getDescription();

		if ("error".equals(type)) {
			// Non-v3.5 requests get the ProcessorHelper error layout with the response's error
			// class name; v3.5 requests get the local responseBody layout, which leaves the class
			// name out.
			return isNeedBase64Decode(request) ? ProcessorHelper
					.getErrorResponseAsXML(code, desc,
							response.getErrClassName(), serviceName)
					: getErrorAsXML(code, desc, serviceName);
		}

		if ("entity".equals(type)) {
			// getEntityElement and the wrapper chosen below use the same flag, so the element
			// shape always matches the wrapper that receives it.
			Element bodyElement = getEntityElement(
					isNeedBase64Decode(request), response, serviceName,
					request.getCoAppName());
			return isNeedBase64Decode(request) ? ProcessorHelper
					.getResponseXML(bodyElement, serviceName)
					: ProcessorHelper.getResponseXMLForHttpSSO(bodyElement,
							code, serviceName);
		}

		// 默认返回simple
		return isNeedBase64Decode(request) ? ProcessorHelper
				.getSuccessResponseAsXML(code, desc, "", serviceName)
				: getSimpleAsXML(code, desc, serviceName);
	}

	/**
	 * 获得响应结果的XML表述
	 * 
	 * @param isNewType
	 *            api版本
	 * @param response
	 *            接口
	 * @param serviceName
	 *            接口名称
	 * @param coAppName
	 *            应用名称
	 * @return xml格式的响应值
	 */
	private Element getEntityElement(boolean isNewType, IAPIResponse response,
			String serviceName, String coAppName) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = null;
		// The newer layout puts entity data straight under a "response" root that also carries the
		// remapped code; the v3.5 layout nests it in "responseBody/responseContent" and leaves the
		// code to getResponseXMLForHttpSSO.
		if (isNewType) {
			Element bodyElement = document.addElement("response");
			bodyElement.addAttribute("type", "entity");
			bodyElement.addElement("code").setText(
					String.valueOf(getCode(response.getCode())));
			rootElement = bodyElement;
		} else {
			Element bodyElement = document.addElement("responseBody");
			bodyElement.addAttribute("type", "entity");
			rootElement = bodyElement.addElement("responseContent");
		}

		// The sections below are checked one after another and can all add to the same content
		// element, unlike the JSON path where the first matching section ends the method.
		Map<String, Object> properties = response.getProperties();
		// 如果相应结果没有出错，则获取相应的属性值
		if (properties == null || properties.size() < 0) {
			return rootElement;
		}

		// 解构OAuth认证返回的对象

		OAuthInfo oauthInfo = (OAuthInfo) response.getProperties().get(
				"oauthInfo");
		if (oauthInfo != null) {
			String loginUserName = (String) properties.get("loginUserName");
			buildOauthInfoAsXML(oauthInfo, loginUserName, rootElement);
		}

		// 获取应用
		CoApp serverApp = this.idsCtx.getCoAppManager().findCoAppByName(
				coAppName);
		// 获取登录用户、属性以及不同的属性信息
		User user = (User) properties.get("user");
		if (user != null) {
			List<CustomField> customField = (List<CustomField>) properties
					.get("customField");
			List coApps = (List) properties.get("coApps");
			List groups = (List) properties.get("groups");
			String sdToken = (String) properties.get("sdToken");
			String sourceName = (String) properties.get("sourceName");
			String coSessionId = (String) properties.get("coSessionId");
			buildSingleUserInfoAsXML(serverApp, user, customField, coApps,
					groups, sdToken, sourceName, coSessionId, rootElement,
					properties);
		}

		// 批量获取用户信息、属性以及不同的属性信息
		Map<User, List<CustomField>> users_fileds = (Map<User, List<CustomField>>) properties
				.get("users");
		if (users_fileds != null) {
			// When "users" is present, StartPos, pageSize and Total are unboxed directly, so each
			// must be present as an Integer or unboxing fails.
			int startPos = ((Integer) properties.get("StartPos")).intValue();
			int maxResult = ((Integer) properties.get("pageSize")).intValue();
			int total = ((Integer) properties.get("Total")).intValue();
			buildPagedUserInfoAsXML(serverApp, users_fileds, startPos,
					maxResult, total, rootElement);
		}
		// 获取注销用户信息、属性以及不同的属性信息
		List<CoApp> coApps = (List<CoApp>) properties.get("AccessCoApps");
		// If both the single-user branch and this one run with access apps enabled, the content
		// element ends up with two separate "coApps" children.
		if (coApps != null && serverApp.isReturnAccessApps()) {
			buildLogoutInfoAsXML(coApps, rootElement);
		}
		// Returns the document root rather than rootElement; in the v3.5 layout that is the
		// enclosing responseBody, not the responseContent that received the data.
		return document.getRootElement();
	}

	/**
	 * 获得simple结果的XML描述
	 * 
	 * @param code
	 *            错误码
	 * @param desc
	 *            描述
	 * @param serviceName
	 *            api名称
	 * @return simple类型的响应结果
	 */
	private String getSimpleAsXML(int code, String desc, String serviceName) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("responseBody");
		rootElement.addAttribute("type", "simple");
		// A null description becomes empty text, so the element is always present.
		rootElement.addElement("responseContent").setText(
				desc == null ? "" : desc);
		return ProcessorHelper.getResponseXMLForHttpSSO(rootElement, code,
				serviceName);
	}

	/**
	 * 将错误码以及描述信息封装成XML格式
	 * 
	 * @param code
	 *            错误码
	 * @param desc
	 *            描述
	 * @param serviceName
	 *            api名称
	 * @return error类型的xml结构
	 */
	private String getErrorAsXML(int code, String desc, String serviceName) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("responseBody");
		rootElement.addAttribute("type", "error");
		// desc is split on ";" and ":"; when that yields any entries, only the "message" entry is
		// shown, and if there is no such key the content element is left empty.
		Map<String, Object> codeAndDesc = StringHelper.String2Map(desc, ";",
				":");
		String description = "";
		if (codeAndDesc == null || codeAndDesc.isEmpty()) {
			description = desc;
		} else {
			description = (String) codeAndDesc.get("message");
		}

		rootElement.addElement("responseContent").setText(
				description == null ? "" : description);
		return ProcessorHelper.getResponseXMLForHttpSSO(rootElement, code,
				serviceName);
	}

	/**
	 * 构建oauth认证返回的对象
	 * 
	 * @param oauthInfo
	 *            OAuthInfo对象
	 * @param loginUserName
	 *            登录用户名
	 * @param contentElement
	 *            xml元素
	 */
	private void buildOauthInfoAsXML(OAuthInfo oauthInfo,
			String loginUserName, Element contentElement) {
		ProcessorHelper.buildXMLData("accessToken",
				oauthInfo.getAccessToken(), contentElement);
		ProcessorHelper.buildXMLData("accessTokenSecret",
				oauthInfo.getAccessTokenSecret(), contentElement);
		ProcessorHelper.buildXMLData("token", oauthInfo.getOauthToken(),
				contentElement);
		ProcessorHelper.buildXMLData("tokenSecret",
				oauthInfo.getTokenSecret(), contentElement);
		ProcessorHelper.buildXMLData("user_id",
				String.valueOf(oauthInfo.getOauthUserId()), contentElement);
		ProcessorHelper.buildXMLData("screen_name",
				oauthInfo.getOauthDisplayName(), contentElement);
		// 增加登录用户描述字段
		if (!StringHelper.isEmpty(loginUserName)) {
			// Placed between screen_name and sessionType, so the element order differs depending
			// on whether a login name was supplied.
			ProcessorHelper.buildXMLData("loginUserName", loginUserName,
					contentElement);
		}
		ProcessorHelper.buildXMLData("sessionType",
				oauthInfo.getSessionType(), contentElement);
		ProcessorHelper.buildXMLData("tokenVerifier",
				oauthInfo.getTokenVerifier(), contentElement);
	}

	/**
	 * 构建用户登录系统给出的响应结果
	 * 
	 * @param serverApp
	 *            应用对象
	 * @param user
	 *            用户对象
	 * @param customFields
	 *            自定义用户属性列表
	 * @param coApps
	 *            应用列表
	 * @param groups
	 *            分组列表
	 * @param sdToken
	 *            sdToken
	 * @param sourceName
	 *            用户源名称
	 * @param coSessionId
	 *            会话ID
	 * @param contentElement
	 *            xml元素
	 * @param properties
	 *            响应属性
	 */
	private void buildSingleUserInfoAsXML(CoApp serverApp, User user,
			List<CustomField> customFields, List coApps, List groups,
			String sdToken, String sourceName, String coSessionId,
			Element contentElement, Map<String, Object> properties) {
		if (StringHelper.isNotEmpty(sdToken)) {
			ProcessorHelper
					.buildXMLData("sdToken", sdToken, contentElement);
		}

		if (StringHelper.isNotEmpty(sourceName)) {
			// Whether the element is written depends on the sourceName property, but the text
			// written comes from user.getSourceName().
			ProcessorHelper.buildXMLData("sourceName", user.getSourceName(),
					contentElement);
		}

		if (StringHelper.isNotEmpty(coSessionId)) {
			ProcessorHelper.buildXMLData("coSessionId", coSessionId,
					contentElement);
		}

		String loginResultMsg = (String) properties.get("LoginResultMsg");
		if (StringHelper.isNotEmpty(loginResultMsg)) {
			ProcessorHelper.buildXMLData("loginResultMsg", loginResultMsg,
					contentElement);
		}
		// 添加用户属性信息
		getUserInfoAndFilter(serverApp, user, customFields, contentElement);
		// 返回过滤后所有者组信息
		if (serverApp.isReturnOrgs() && groups != null) {
			Element groupElement = contentElement.addElement("directGroups");
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Group group = (Group) it.next();
				Element subGroupElement = groupElement.addElement("group");
				ProcessorHelper.buildXMLData("groupId", group.getId(),
						subGroupElement);
				ProcessorHelper.buildXMLData("groupDisplayName",
						group.getDisplayName(), subGroupElement);
				// 添加组邮箱字段：
				ProcessorHelper.buildXMLData("groupEmail",
						group.getGroupMail(), subGroupElement);
			}
		}

		// Returning early here skips the app list when the application does not return access apps
		// or when no list was supplied.
		if (!serverApp.isReturnAccessApps() || coApps == null) {
			return;
		}
		// 返回配置权限的应用信息
		Element coAppsElement = contentElement.addElement("coApps");
		for (Iterator it = coApps.iterator(); it.hasNext();) {
			CoApp app = (CoApp) it.next();
			Element coAppElement = coAppsElement.addElement("coApp");
			ProcessorHelper.buildXMLData("coAppId",
					String.valueOf(app.getCoAppId()), coAppElement);
			ProcessorHelper.buildXMLData("coAppName", app.getCoAppName(),
					coAppElement);
			ProcessorHelper.buildXMLData("coAppDisplayName", app.getDisName(),
					coAppElement);
			ProcessorHelper.buildXMLData("coAppUrl", app.getRootUrl(),
					coAppElement);
		}
	}

	/**
	 * 过滤用户信息构建响应结果
	 * 
	 * @param app
	 *            应用对象
	 * @param user
	 *            用户对象
	 * @param customFields
	 *            自定义用户属性列表
	 * @param contentElement
	 *            响应结果主题
	 */
	private void getUserInfoAndFilter(CoApp app, User user,
			List<CustomField> customFields, Element contentElement) {
		if (customFields != null && customFields.size() > 0) {
			String fieldName = "";
			for (CustomField customField : customFields) {
				fieldName = customField.getFieldName();
				// 如果是可逆加密密码 获取明码
				if ("reversiblePasswd".equals(fieldName)) {
					// No continue follows, so a reversiblePasswd field produces both a
					// plainUserPwd element holding the decrypted value and, below, a
					// reversiblePasswd element with the stored property.
					ProcessorHelper.buildXMLData("plainUserPwd",
							ReversibleEncryptUtil.decrypt(user
									.getReversiblePasswd()), contentElement);
				}
				// 增加关联关系的过滤规则
				if ("relationship".equals(fieldName)) {
					// The relationship field is computed by the relationship manager for API reads
					// instead of being read from the user's properties, and the continue stops it
					// from being written a second time.
					ProcessorHelper.buildXMLData("relationship",
							this.idsCtx.getRelationshipManager()
									.buildRelationShip(user, "", app,
											CustomFieldOperationType.OPERATION_TYPE_API_READ),
							contentElement);
					continue;
				}

				ProcessorHelper.buildXMLData(fieldName, user
						.getProperty(customField), contentElement);
			}
		}

		// 获取身份扩展信息,添加引入的字段属性：
		Map<String, Object> realnameInfo = null;
		try {
			// A null map is passed, so the service builds the real-name data from scratch; any
			// Throwable is logged and ignored so the rest of the user XML is still returned.
			realnameInfo = this.idsCtx.getServiceContext()
					.getRealNameAuthenticationService().buildUserRealnameInfo(
							null, user.getSourceName(), user.getUserName(),
							app, CustomFieldOperationType.OPERATION_TYPE_API_READ);
		} catch (Throwable e) {
			LOG.error("", e);
		}
		if (realnameInfo == null || realnameInfo.isEmpty()) {
			return;
		}

		// Null values are skipped and the others are written through toString, each as its own
		// element named by the map key.
		for (String key : realnameInfo.keySet()) {
			Object valueObj = realnameInfo.get(key);
			if (valueObj == null) {
				continue;
			}
			ProcessorHelper.buildXMLData(key, valueObj.toString(),
					contentElement);
		}
	}

	private void buildLogoutInfoAsXML(List<CoApp> coApps, Element contentElement) {
		// Produces the same coApp element shape as the access-app list in
		// buildSingleUserInfoAsXML.
		Element coAppsElement = contentElement.addElement("coApps");
		for (Iterator it = coApps.iterator(); it.hasNext();) {
			CoApp app = (CoApp) it.next();
			Element coAppElement = coAppsElement.addElement("coApp");
			ProcessorHelper.buildXMLData("coAppId",
					String.valueOf(app.getCoAppId()), coAppElement);
			ProcessorHelper.buildXMLData("coAppName", app.getCoAppName(),
					coAppElement);
			ProcessorHelper.buildXMLData("coAppDisplayName", app.getDisName(),
					coAppElement);
			ProcessorHelper.buildXMLData("coAppUrl", app.getRootUrl(),
					coAppElement);
		}
	}

	/**
	 * 过滤多个用户信息与用户可读属性
	 * 
	 * @param serverApp
	 *            应用对象
	 * @param users_fileds
	 *            用户Map
	 * @param startPos
	 *            开始Id
	 * @param maxResult
	 *            最大返回数量
	 * @param total
	 *            总数量
	 * @param contentElement
	 *            相应结果主题
	 */
	private void buildPagedUserInfoAsXML(CoApp serverApp,
			Map<User, List<CustomField>> users_fileds, int startPos,
			int maxResult, int total, Element contentElement) {

		// One "User" element is added per map key in the map's own iteration order, and each
		// user's allowed fields are filtered separately.
		for (User user : users_fileds.keySet()) {
			Element usersElement = contentElement.addElement("User");
			List<CustomField> AllowReadAttributes = users_fileds.get(user);
			getUserInfoAndFilter(serverApp, user, AllowReadAttributes,
					usersElement);
		}
		// Paging totals come after all User elements, even when the map is empty.
		ProcessorHelper.buildXMLData("StartPos", String.valueOf(startPos),
				contentElement);
		ProcessorHelper.buildXMLData("pageSize", String.valueOf(maxResult),
				contentElement);
		ProcessorHelper.buildXMLData("Total", String.valueOf(total),
				contentElement);
	}

	/**
	 * 构建json格式的响应
	 * 
	 * @param response
	 *            接口
	 * @param serviceName
	 *            接口名称
	 * @param coAppName
	 *            应用名称
	 * @return json格式的响应值
	 */
	private String buildHttpSSOAPIAsJSON(IAPIResponse response,
			String serviceName, String coAppName) {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("serviceName", serviceName);
		// The body code is remapped, unlike the IDSCode header set in doService.
		jsonObject.put("code", this.getCode(response.getCode()));
		jsonObject.put("desc", response.getDescription());

		// Because getResType prefers "entity" whenever properties are non-empty, a failed response
		// that carries properties loses its errorClass and gets the entity data instead.
		String responseType = getResType(response);
		if ("error".equals(responseType)) {
			jsonObject.put("errorClass", response.getErrClassName());
		}
		if ("entity".equals(responseType)) {
			Map<String, Object> properties = response.getProperties();
			jsonObject = buildEntityInfoAsJSON(jsonObject, properties,
					coAppName);

		}
		return jsonObject.toString();
	}

	private JSONObject buildEntityInfoAsJSON(JSONObject jsonObject,
			Map<String, Object> properties, String coAppName) {
		// 如果相应结果没有出错，则获取相应的属性值
		if (properties == null || properties.size() < 0) {
			return jsonObject;
		}

		// 解构OAuth认证返回的对象
		OAuthInfo oauthInfo = (OAuthInfo) properties.get("oauthInfo");
		if (oauthInfo != null) {
			String loginUserName = (String) properties.get("loginUserName");
			return buildOauthInfoAsJSON(jsonObject, oauthInfo, loginUserName);
		}

		// 获取应用
		CoApp serverApp = this.idsCtx.getCoAppManager().findCoAppByName(
				coAppName);
		// 获取登录用户、属性以及不同的属性信息
		User user = (User) properties.get("user");
		if (user != null) {
			List<CustomField> customFields = (List<CustomField>) properties
					.get("customField");
			List<CoApp> coApps = (List<CoApp>) properties.get("coApps");
			List<Group> groups = (List<Group>) properties.get("groups");
			String sdToken = (String) properties.get("sdToken");
			String sourceName = (String) properties.get("sourceName");
			String coSessionId = (String) properties.get("coSessionId");
			return buildLoginUserInfoAsJson(serverApp, jsonObject, user,
					customFields, coApps, groups, sdToken, sourceName,
					coSessionId);

		}

		// 批量获取用户信息、属性以及不同的属性信息
		Map<User, List<CustomField>> users_fileds = (Map<User, List<CustomField>>) properties
				.get("users");
		if (users_fileds != null) {
			int startPos = ((Integer) properties.get("StartPos")).intValue();
			int pageSize = ((Integer) properties.get("pageSize")).intValue();
			int total = ((Integer) properties.get("Total")).intValue();
			return buildPagedUserInfoAsJSON(jsonObject, users_fileds, startPos,
					pageSize, total);
		}

		// 获取注销用户信息、属性以及不同的属性信息
		List<CoApp> coApps = (List<CoApp>) properties.get("AccessCoApps");
		// Access apps are returned only when the calling application allows it; otherwise the
		// object keeps just serviceName, code and desc.
		if (coApps != null && serverApp.isReturnAccessApps()) {
			return buildLogoutInfoAsJson(jsonObject, coApps);
		}

		return jsonObject;
	}

	private JSONObject buildLogoutInfoAsJson(JSONObject jsonObject,
			List<CoApp> coApps) {
		// "data" becomes an object holding one "coApps" array.
		Map<String, Object> appsAttribute = new HashMap<String, Object>();
		getCoAppAttributeInfoAsJSON(coApps, appsAttribute);
		jsonObject.put("data", JSONUtil.toJSON(appsAttribute));
		return jsonObject;
	}

	private JSONObject buildPagedUserInfoAsJSON(JSONObject jsonObject,
			Map<User, List<CustomField>> users_fileds, int startPos,
			int pageSize, int total) {

		// Paging fields are written before the map check, so they appear even when the map is
		// null.
		jsonObject.put("StartPos", startPos);
		jsonObject.put("pageSize", pageSize);
		jsonObject.put("Total", total);
		if (users_fileds == null || users_fileds.size() < 0) {
			return jsonObject;
		}
		List<Map<String, Object>> allUserInfo = new ArrayList<Map<String, Object>>();
		for (User user : users_fileds.keySet()) {
			Map<String, Object> userInfo = getUserAttributeAsJSON(user,
					users_fileds.get(user));
			allUserInfo.add(userInfo);
		}
		// Each user becomes one object in the "data" array, in the map's iteration order.
		jsonObject.put("data", JSONUtil.toJSONArray(allUserInfo));

		return jsonObject;
	}

	private JSONObject buildOauthInfoAsJSON(JSONObject jsonObject,
			OAuthInfo oauthInfo, String loginUserName) {
		Map<String, Object> oauthInfosAsMap = new HashMap<String, Object>();

		oauthInfosAsMap.put("accessToken", oauthInfo.getAccessToken());
		oauthInfosAsMap.put("accessTokenSecret",
				oauthInfo.getAccessTokenSecret());
		oauthInfosAsMap.put("token", oauthInfo.getOauthToken());
		oauthInfosAsMap.put("tokenSecret", oauthInfo.getTokenSecret());
		// The user id is stored as returned by getOauthUserId, whereas the XML path converts it
		// with String.valueOf.
		oauthInfosAsMap.put("user_id", oauthInfo.getOauthUserId());
		oauthInfosAsMap.put("screen_name", oauthInfo.getOauthDisplayName());

		// 额外增加loginUserName字段
		if (StringHelper.isNotEmpty(loginUserName)) {
			oauthInfosAsMap.put("loginUserName", loginUserName);
		}
		oauthInfosAsMap.put("sessionType", oauthInfo.getSessionType());
		oauthInfosAsMap.put("tokenVerifier", oauthInfo.getTokenVerifier());
		jsonObject.put("data", JSONUtil.toJSON(oauthInfosAsMap));
		return jsonObject;
	}

	private JSONObject buildLoginUserInfoAsJson(CoApp serverApp,
			JSONObject jsonObject, User user, List<CustomField> customFields,
			List<CoApp> coApps, List<Group> groups, String sdToken,
			String sourceName, String coSessionId) {
		// 填充json对象数据
		Map<String, Object> userAllInfo = new HashMap<String, Object>();
		if (StringHelper.isNotEmpty(sdToken)) {
			userAllInfo.put("sdToken", sdToken);
		}

		if (StringHelper.isNotEmpty(coSessionId)) {
			userAllInfo.put("coSessionId", coSessionId);
		}

		if (StringHelper.isNotEmpty(sourceName)) {
			userAllInfo.put("sourceName", sourceName);
		}

		// 获取用户属性并构建userJson
		Map<String, Object> userInfo = getUserAttributeAsJSON(user,
				customFields);

		// 过滤增加的身份属性字段和引入的身份属性字段
		if (user != null) {
			// The service's return value replaces userInfo, so only what it returns reaches
			// "user"; unlike the XML path there is no catch here, so its exceptions propagate out
			// of doService.
			userInfo = this.idsCtx.getServiceContext()
					.getRealNameAuthenticationService()
					.buildUserRealnameInfo(userInfo, user.getSourceName(),
							user.getUserName(), serverApp,
							CustomFieldOperationType.OPERATION_TYPE_API_READ);
		}

		userAllInfo.put("user", JSONUtil.toJSON(userInfo));
		// Relationship data is always included in JSON, whereas the XML path adds it only when
		// "relationship" is among the custom fields.
		userAllInfo
				.put(
						"relationship",
						this.idsCtx.getRelationshipManager()
								.buildRelationShip(user, "", serverApp,
										CustomFieldOperationType.OPERATION_TYPE_API_READ));

		if (serverApp.isReturnOrgs()) {
			// When groups is null this still writes an empty "directGroups" array, because the
			// helper always adds the key.
			getGroupsAttributeInfoAsJSON(groups, userAllInfo);
		}

		if (serverApp.isReturnAccessApps()) {
			getCoAppAttributeInfoAsJSON(coApps, userAllInfo);
		}

		jsonObject.put("data", JSONUtil.toJSON(userAllInfo));
		return jsonObject;
	}

	private void getCoAppAttributeInfoAsJSON(List<CoApp> coApps,
			Map<String, Object> userAllInfo) {
		List<Map<String, Object>> coAppsInfo = new ArrayList<Map<String, Object>>();
		// A null or empty list yields an empty array under "coApps" rather than omitting the key.
		if (coApps != null && coApps.size() > 0) {
			for (CoApp coApp : coApps) {
				Map<String, Object> SingleAppInfo = new HashMap<String, Object>();
				SingleAppInfo.put("coAppId", coApp.getCoAppId());
				SingleAppInfo.put("coAppName", coApp.getCoAppName());
				SingleAppInfo.put("coAppDisplayName", coApp.getDisName());
				SingleAppInfo.put("coAppUrl", coApp.getRootUrl());
				coAppsInfo.add(SingleAppInfo);
			}
		}
		userAllInfo.put("coApps", JSONUtil.toJSONArray(coAppsInfo));
	}

	private void getGroupsAttributeInfoAsJSON(List<Group> groups,
			Map<String, Object> userAllInfo) {
		List<Map<String, Object>> groupsInfo = new ArrayList<Map<String, Object>>();
		if (groups != null && groups.size() > 0) {
			for (Group group : groups) {
				Map<String, Object> singleGroupInfo = new HashMap<String, Object>();
				singleGroupInfo.put("groupId", group.getId());
				singleGroupInfo.put("groupDisplayName", group.getDisplayName());
				singleGroupInfo.put("groupEmail", group.getGroupMail());
				groupsInfo.add(singleGroupInfo);
			}
		}
		userAllInfo.put("directGroups", JSONUtil.toJSONArray(groupsInfo));
	}

	private Map<String, Object> getUserAttributeAsJSON(User user,
			List<CustomField> customFields) {
		Map<String, Object> userInfo = new HashMap<String, Object>();
		// For reversiblePasswd both plainUserPwd and the field itself are put; a repeated field
		// name overwrites the earlier value in the map.
		if (customFields != null && customFields.size() >= 0) {
			for (CustomField customField : customFields) {
				String fieldName = customField.getFieldName();
				// 如果是可逆加密密码 获取明码
				if ("reversiblePasswd".equals(fieldName)) {
					userInfo.put("plainUserPwd", ReversibleEncryptUtil
							.decrypt(user.getReversiblePasswd()));
				}
				userInfo.put(fieldName, user.getProperty(customField));
			}
			return userInfo;
		}
		return userInfo;
	}

	private String buildHttpSSOAPIAsTEXT(IAPIResponse response,
			String serviceName) {
		return null;
	}

	/**
	 * 获取请求的类型
	 * 
	 * @param response
	 *            结果集
	 * @return 获取请求结果的请求类型
	 */
	private String getResType(IAPIResponse response) {
		Map properties = response.getProperties();
		String type = "simple";
		// The entity check runs last, so non-empty properties give "entity" even for a failed
		// response; for example, a failure with no properties gives "error" and a success with no
		// properties gives "simple".
		if (!response.isSuccess()) {
			type = "error";
		}
		if (properties != null && properties.size() > 0) {
			type = "entity";
		}
		return type;
	}
}
