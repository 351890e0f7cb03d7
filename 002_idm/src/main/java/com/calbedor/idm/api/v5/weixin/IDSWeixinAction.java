/*
 * Handles a WeChat callback. parse finds the app by the appWeixinID request parameter and decrypts
 * the body. It copies action, params and body from the outer JSON into APIRequest parameters, plus
 * content, sender and receiver from the nested body. doService replies with a localized text
 * saying whether the sender is bound to that account, ends the conversation, and encrypts the
 * reply per the app's settings.
 */
package com.calbedor.idm.api.v5.weixin;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * IDS通用的微信动作: 按公众号编号(应用扩展属性IDSEXT_WEIXINID)找到应用, 回复用户(openID)与该公众号的绑定状态并结束会话
 */
public class IDSWeixinAction extends BaseWeixinAction {

	private static final Logger logger = Logger.getLogger(IDSWeixinAction.class);

	public String getName() {
		return "IDSWeixinAction";
	}

	public void start() {
	}

	public APIRequest parse(HttpServletRequest request) throws IdMException {
		Map<String, Object> parsed = decryptRequestBody(request);
		String requestBody = (String) parsed.get("body");
		// The outer JSON's "body" value is itself JSON, and the content and user fields are read
		// from it.
		String body = getValueFromJSON(requestBody, "body");
		APIRequest apiRequest = new APIRequest(RequestContext.getAPIRequestContext(request));
		apiRequest.addParameter("action", getValueFromJSON(requestBody, "action"));
		apiRequest.addParameter("params", getValueFromJSON(requestBody, "params"));
		apiRequest.addParameter("body", body);
		apiRequest.addParameter("content", getValueFromJSON(body, "content"));
		// fromUserName is stored as the user's openID and toUserName as the account's WeChat ID.
		apiRequest.addParameter("userOpenID", getValueFromJSON(body, "fromUserName"));
		apiRequest.addParameter("appWeixinID", getValueFromJSON(body, "toUserName"));
		CoApp coApp = (CoApp) parsed.get("CoApp");
		// When no app matched, the app name stays unset, and doService then answers with the
		// "unavailable" message.
		if (coApp != null) {
			apiRequest.setAppName(coApp.getCoAppName());
		}
		return apiRequest;
	}

	public APIResponse doService(APIRequest apiRequest) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String key = "weixin.unavailable";
		// The binding is checked only when an app name is present; missing parameters are passed
		// as "".
		if (StringHelper.isNotEmpty(coAppName)) {
			key = idsCtx.getWeixinMappingManager().isBind(apiRequest.getParameter("userOpenID", ""),
					apiRequest.getParameter("appWeixinID", "")) ? "weixin.user.bind.true" : "weixin.user.bind.false";
		}
		Map<String, String> body = new HashMap<String, String>();
		body.put("msgType", "text");
		// The reply text is always looked up in the Chinese locale.
		body.put("content", idsCtx.getMessage(key, Locale.CHINESE));
		Map<String, String> map = new HashMap<String, String>();
		// Tells the caller that no follow-up request is expected and that the exchange ends here.
		map.put("isAskNextRequest", "false");
		map.put("action", "termination");
		// The inner body is serialized first and nested as a JSON string value inside the outer
		// map.
		map.put("body", JSONUtil.toJSON((Object) body));
		APIResponse response = new APIResponse();
		// Encrypted according to the app's settings; coAppName can be null here when no app
		// matched.
		response.setResponseBody(encryptResponseInfo(JSONUtil.toJSON((Object) map), coAppName, "", "json"));
		return response;
	}

	protected CoApp findCoApp(HttpServletRequest request) throws IdMException {
		// Asks for one result starting at position 0, so only the first matching app is used.
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		// The app is matched by the appWeixinID query parameter, not by toUserName from the JSON
		// body.
		sf.addEqCondition("IDSFLD_IDSEXT_WEIXINID", RequestUtil.getParameterAndTrim(request, "appWeixinID"));
		return idsCtx.getServiceContext().getCoAppService().findCoApp(sf);
	}

	private String getValueFromJSON(String json, String key) {
		// Catches any Throwable and returns "", so a malformed body yields empty parameters rather
		// than an exception.
		try {
			return StringHelper.avoidNull(JSONUtil.getValue(json, key));
		} catch (Throwable e) {
			logger.warn("fail to get [" + key + "] from [" + json + "]", e);
			return "";
		}
	}
}
