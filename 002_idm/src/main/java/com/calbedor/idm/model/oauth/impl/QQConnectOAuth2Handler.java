/*
 * Logs a user in through QQ Connect's OAuth 2 authorization-code flow and maps the returned QQ
 * profile to local user properties. prepareAuth redirects to the authorization page. authorization
 * then exchanges the returned code for a token, read from a query-string style body, looks up the
 * user's openid and fetches the profile, which needs both the token and the openid. The openid is
 * stored on the resulting OAuthAccessToken as its token secret, and getUserInfo(OAuthInfo, ...)
 * reads it back from there. The profile map goes through the inherited buildIdsUserProps, and this
 * class overrides buildIdsUserCustomed to fill nick name, gender and head image.
 */
package com.calbedor.idm.model.oauth.impl;

import com.calbedor.dev4.jdk16.utils.UrlUtil;
import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.auth.OAuthException;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpState;
import org.apache.log4j.Logger;

public class QQConnectOAuth2Handler extends BaseOpenAuthHandler {
	private static final Logger logger = Logger
			.getLogger(QQConnectOAuth2Handler.class);

	private static final String ENCODE = "utf-8";

	/**
	 * Reads the value of a parameter from a query-string style response.
	 */
	private String parseResponseToken(String responseText, String name) {
		if (StringHelper.isEmpty(responseText) || StringHelper.isEmpty(name)) {
			return "";
		}
		// start and nameLen together locate the first character of the value: at the very start of
		// the text the prefix is 'name=', elsewhere it is '&name='. For
		// 'access_token=ABC&expires_in=3600', access_token gives start 0 and nameLen 13; the value
		// ends at the '&' at index 16, giving 'ABC'. expires_in gives start 16 and nameLen 12, and
		// no '&' follows, giving '3600'.
		int start = 0;
		int nameLen = name.length();
		if (responseText.startsWith(name + "=")) {
			nameLen++;
		} else {
			String searchName = "&" + name + "=";
			start = responseText.indexOf(searchName);
			nameLen += 2;
		}
		// Only the '&name=' search can fail, because the leading-name branch keeps start at 0. A
		// missing name returns an empty string, just as empty input does, so callers test for
		// emptiness, not null.
		if (start < 0) {
			return "";
		}
		int end = responseText.indexOf('&', start + nameLen);
		if (end < 0) {
			return responseText.substring(start + nameLen);
		}
		return responseText.substring(start + nameLen, end);
	}

	/**
	 * Calls the site's configured user-info URL, not the fixed profile endpoint, to learn the
	 * openid for the token; the token is appended after '?' without encoding. An empty body, a
	 * body without enclosing braces, or an empty openid each raise can_not_get_oauth_userid.
	 */
	private String getOpenid(String accessToken, OpenAuthSite site)
			throws OAuthException {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(site.getUserInfoUrl());
		urlBuilder.append("?access_token=");
		urlBuilder.append(accessToken);
		String url = urlBuilder.toString();
		Map<String, String> paramsMap = new HashMap<String, String>();
		Response responseData = PureClient.getHttpResponse(url, paramsMap,
				new HttpState());
		String responseBody = responseData.getResponseBodyAsTrimStr();

		if (logger.isDebugEnabled()) {
			logger.debug("openid-responseBody:" + responseBody);
		}

		if (StringHelper.isEmpty(responseBody)) {
			logger.error("get openid is empty by responseData[" + responseData
					+ "], site[" + site + "]");
			throw new OAuthException("can_not_get_oauth_userid");
		}
		// the response wraps the json object, e.g. in a callback
		int leftBraceIndex = responseBody.indexOf('{');
		int rightBraceIndex = responseBody.lastIndexOf('}');
		if (leftBraceIndex < 0 || rightBraceIndex < 0
				|| rightBraceIndex < leftBraceIndex) {
			logger.error("get openid is empty by responseData[" + responseData
					+ "], site[" + site + "]");
			throw new OAuthException("can_not_get_oauth_userid");
		}
		// Cuts from the first '{' to the last '}' inclusive, so a body such as 'callback(
		// {"openid":"O1"} );' yields just the object text.
		String openidJson = responseBody.substring(leftBraceIndex,
				rightBraceIndex + 1);
		if (logger.isDebugEnabled()) {
			logger.debug("openid-json:" + openidJson);
		}
		String openid = JSONUtil.getValue(openidJson, "openid");
		if (StringHelper.isEmpty(openid)) {
			logger.error("get openid is empty by responseData[" + responseData
					+ "], site[" + site + "]");
			throw new OAuthException("can_not_get_oauth_userid");
		}
		return openid;
	}

	/**
	 * Unlike the generic handler, this one adds its own '?' to the authorization URL and sends an
	 * empty state parameter. A redirect IOException is logged, and an empty OAuthRequestToken is
	 * still returned.
	 */
	@Override
	public OAuthRequestToken prepareAuth(HttpServletRequest request,
			HttpServletResponse response, OAuthInfo oauthInfo,
			OpenAuthSite site) throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get qq connect openAuthSite is null, "
					+ "so can not get OAuthRequestToken, return directly!");
			throw new OAuthException("can_not_get_open_auth_site");
		}
		try {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(site.getAuthorizationURL());
			urlBuilder.append("?client_id=");
			urlBuilder.append(site.getAppKey());
			urlBuilder.append("&response_type=code&state=&redirect_uri=");
			urlBuilder.append(UrlUtil.encode(site.getCallBackUrl(), ENCODE));
			response.sendRedirect(urlBuilder.toString());
		} catch (IOException e) {
			logger.error("run error while send redirect to getAuthorizationURL["
					+ site.getAuthorizationURL(), e);
		}
		return new OAuthRequestToken();
	}

	/**
	 * Each step needs the one before: the code yields the token, the token yields the openid, and
	 * the token plus openid yield the profile. The token response is read as 'key=value&...' text.
	 * An empty access_token stops the flow, while a missing expires_in just becomes an empty
	 * string.
	 */
	@Override
	public OAuthAccessToken authorization(HttpServletRequest request,
			HttpServletResponse response, OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get openAuthSite is null, "
					+ "can not request authorization!");
			throw new OAuthException("can_not_get_open_auth_site");
		}
		if (oAuthInfo == null) {
			logger.error("get oAuthInfo is null, regFrom["
					+ site.getName() + "], can not request authentication!");
			throw new OAuthException("can_not_get_oauth_info");
		}
		String code = request.getParameter("code");
		if (StringHelper.isEmpty(code)) {
			logger.error("get auth code is empty, can not pass "
					+ "renren authentication, throw exception directly!");
			throw new OAuthException("can_not_get_oauth_info");
		}

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(site.getAccessTokenURL());
		urlBuilder.append("?client_id=");
		urlBuilder.append(site.getAppKey());
		urlBuilder.append("&client_secret=");
		urlBuilder.append(site.getAppSecret());
		urlBuilder.append("&grant_type=authorization_code&code=");
		urlBuilder.append(UrlUtil.encode(code, ENCODE));
		urlBuilder.append("&redirect_uri=");
		urlBuilder.append(UrlUtil.encode(site.getCallBackUrl(), ENCODE));
		String url = urlBuilder.toString();

		Map<String, String> paramsMap = new HashMap<String, String>();
		Response responseData = PureClient.getHttpResponse(url, paramsMap,
				new HttpState());
		String responseBody = responseData.getResponseBodyAsTrimStr();
		if (StringHelper.isEmpty(responseBody)) {
			logger.error("get oAuthAccessToken is empty by responseData["
					+ responseData + "], site[" + site + "]");
			throw new OAuthException(
					"can_not_get_oauth_access_token");
		}
		String accessToken = parseResponseToken(responseBody, "access_token");
		if (StringHelper.isEmpty(accessToken)) {
			logger.error("get oAuthAccessToken is empty by responseData["
					+ responseData + "], site[" + site + "]");
			throw new OAuthException(
					"can_not_get_oauth_access_token");
		}
		String expiresIn = parseResponseToken(responseBody, "expires_in");
		String openid = getOpenid(accessToken, site);
		Map<String, String> userProps = getUserInfo(accessToken, openid, site);
		return getOAuthAccessToken(accessToken, openid, expiresIn, userProps);
	}

	/**
	 * The openid, not any profile field, becomes the user id, and it also serves as the nick name
	 * when the profile's 'nickName' is empty.
	 */
	private OAuthAccessToken getOAuthAccessToken(String accessToken,
			String openid, String expiryTime, Map<String, String> userProps) {
		OAuthAccessToken oAuthAccessToken = new OAuthAccessToken();
		oAuthAccessToken.setUserId(openid);
		String nickName = userProps.get("nickName");
		if (StringHelper.isEmpty(nickName)) {
			nickName = openid;
		}
		oAuthAccessToken.setNickName(nickName);
		oAuthAccessToken.setAccessToken(accessToken);
		// the openid is kept as token secret for later user info requests
		oAuthAccessToken.setAccessTokenSecret(openid);
		oAuthAccessToken.setExpiryTime(expiryTime);
		oAuthAccessToken.setUserProps(userProps);
		return oAuthAccessToken;
	}

	/**
	 * The openid is read back from the access token secret, the slot that getOAuthAccessToken
	 * fills with it. Both values are passed on without further checks.
	 */
	@Override
	public Map<String, String> getUserInfo(OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get openAuthSite is null by oAuthInfo["
					+ oAuthInfo + "], site[" + site + "]!");
			throw new OAuthException(
					"can_not_get_open_auth_site");
		}
		if (oAuthInfo == null) {
			logger.error("get oAuthInfo is null by oAuthInfo["
					+ oAuthInfo + "], site[" + site + "]!");
			throw new OAuthException("can_not_get_oauth_info");
		}
		String accessToken = oAuthInfo.getAccessToken();
		String openid = oAuthInfo.getAccessTokenSecret();
		if (logger.isDebugEnabled()) {
			logger.debug("get accessToken by oAuthInfo[" + oAuthInfo
					+ "], site[" + site + "]");
		}
		return getUserInfo(accessToken, openid, site);
	}

	/**
	 * Fetches the profile for the token and openid, and raises can_not_get_oauth_user_info for an
	 * empty body or an empty JSON object. Otherwise it returns the map built by buildIdsUserProps.
	 */
	private Map<String, String> getUserInfo(String accessToken, String openid,
			OpenAuthSite site) throws IdMException {
		String userInfoUrl = getUserInfoUrl(accessToken, openid, site);
		Response responseData = PureClient.getHttpResponse(userInfoUrl,
				new HashMap<String, String>(), new HttpState());
		if (logger.isDebugEnabled()) {
			logger.debug("get responseData[" + responseData.getMainInfo()
					+ "], responseCode[" + responseData.getStatusCode()
					+ "] by openid[" + openid + "]");
		}
		String responseBodyStr = responseData.getResponseBodyAsTrimStr();
		if (logger.isDebugEnabled()) {
			logger.debug("info-responseBodyStr:" + responseBodyStr);
		}
		if (StringHelper.isEmpty(responseBodyStr)) {
			logger.error("get respnoseBodyStr[" + responseBodyStr
					+ "] is emtpy by responseData[" + responseData + "]!");
			throw new OAuthException("can_not_get_oauth_user_info");
		}
		Map<String, String> userInfoMap = (Map) JSONUtil.fromJSON(responseBodyStr,
				Map.class);
		if (userInfoMap == null || userInfoMap.size() == 0) {
			logger.error("get userInfoMap is empty by responseBodyStr["
					+ responseBodyStr + "], site[" + site + "]");
			throw new OAuthException("can_not_get_oauth_user_info");
		}

		return buildIdsUserProps(userInfoMap, site);
	}

	/**
	 * Uses a fixed QQ profile endpoint instead of a URL from the site, and sends the app key as
	 * oauth_consumer_key; the token and openid are appended without encoding.
	 */
	private String getUserInfoUrl(String accessToken, String openid,
			OpenAuthSite site) throws OAuthException {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder
				.append("https://graph.qq.com/user/get_user_info?access_token=");
		urlBuilder.append(accessToken);
		urlBuilder.append("&oauth_consumer_key=");
		urlBuilder.append(site.getAppKey());
		urlBuilder.append("&openid=");
		urlBuilder.append(openid);
		return urlBuilder.toString();
	}

	/**
	 * Writes the QQ-specific properties into idsUserProps in place and returns that same map. A
	 * null thirdUser leaves the map as it was.
	 */
	@Override
	protected Map<String, String> buildIdsUserCustomed(Object thirdUser,
			Map<String, String> idsUserProps) {
		if (thirdUser == null) {
			logger.error("get thirdUser is null, "
					+ "so return idsUserProps[" + idsUserProps + "] direcly!");
			return idsUserProps;
		}
		Map<String, String> qqUser = (Map<String, String>) thirdUser;
		idsUserProps.put("nickName",
				StringHelper.avoidNull(qqUser.get("nickname")));

		// Two specific gender values map to '1' and '2'; any other value, including null, maps to
		// '3'.
		String gender = qqUser.get("gender");
		if ("男".equals(gender)) {
			idsUserProps.put("gender", "1");
		} else if ("女".equals(gender)) {
			idsUserProps.put("gender", "2");
		} else {
			idsUserProps.put("gender", "3");
		}
		idsUserProps.put("headUrl",
				StringHelper.avoidNull(qqUser.get("figureurl_qq_2")));
		return idsUserProps;
	}
}
