/*
 * Runs an OAuth 2 authorization-code login against a site described by OpenAuthSite. prepareAuth
 * redirects the browser to the site's authorization URL. When the browser comes back with a code,
 * authorization exchanges the code for an access token, fetches the user's profile with that token
 * and wraps both in an OAuthAccessToken. getUserInfo(OAuthInfo, ...) repeats only the profile
 * fetch, for a token stored earlier. Both paths end in the private getUserInfo, getUserInfoUrl and
 * parseUserInfo chain, and each outbound call gets its own new HttpState, so no client state is
 * shared between requests.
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
import com.calbedor.idm.model.oauth.IOpenAuthHandler;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpState;
import org.apache.log4j.Logger;

public class IDSOAuth2Handler implements IOpenAuthHandler {

	private final static String ENCODE = "utf-8";

	private final static Logger logger = Logger
			.getLogger(IDSOAuth2Handler.class);

	/**
	 * Parameters are joined with '&', so the configured authorization URL must already carry a
	 * query string. For example, a base ending in '?scope=x' becomes
	 * '...?scope=x&client_id=K&response_type=code&redirect_uri=<encoded callback>'. An IOException
	 * from the redirect is only logged, and the caller gets an empty OAuthRequestToken in either
	 * case.
	 */
	@Override
	public OAuthRequestToken prepareAuth(HttpServletRequest request,
			HttpServletResponse response, OAuthInfo oauthInfo,
			OpenAuthSite site) throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get IDS openAuthSite is null, "
					+ "so can not get OAuthRequestToken, return directly!");
			throw new OAuthException(
					"can_not_get_open_auth_site");
		}
		try {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(site.getAuthorizationURL());
			urlBuilder.append("&client_id=");
			urlBuilder.append(site.getAppKey());
			urlBuilder.append("&response_type=code&redirect_uri=");
			urlBuilder.append(UrlUtil.encode(site.getCallBackUrl(), ENCODE));
			response.sendRedirect(urlBuilder.toString());
		} catch (IOException e) {
			logger.error("run error while send redirect to getAuthorizationURL["
					+ site.getAuthorizationURL(), e);
		}
		return new OAuthRequestToken();
	}

	/**
	 * Reads the 'code' parameter that the site adds to the callback and exchanges it at the
	 * access-token URL, sending the app key and secret with it. It then fetches the user profile.
	 * The redirect_uri sent here is encoded from the same site.getCallBackUrl() as in prepareAuth,
	 * because the OAuth 2 token request must repeat the redirect URI used in the authorization
	 * request.
	 */
	@Override
	public OAuthAccessToken authorization(HttpServletRequest request,
			HttpServletResponse response, OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get openAuthSite is null, "
					+ "can not request authorization!");
			throw new OAuthException(
					"can_not_get_open_auth_site");
		}
		if (oAuthInfo == null) {
			logger.error("get oAuthInfo is null, regFrom["
					+ site.getName() + "], can not request authentication!");
			throw new OAuthException("can_not_get_oauth_info");
		}
		String code = request.getParameter("code");
		if (StringHelper.isEmpty(code)) {
			logger.error("get auth code is empty, "
					+ "can not pass renren authentication, throw exception directly!");
			throw new OAuthException("can_not_get_oauth_info");
		}

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(site.getAccessTokenURL());
		urlBuilder.append("&client_id=");
		urlBuilder.append(site.getAppKey());
		urlBuilder.append("&client_secret=");
		urlBuilder.append(site.getAppSecret());
		urlBuilder.append("&grant_type=authorization_code&code=");
		urlBuilder.append(UrlUtil.encode(code, ENCODE));
		urlBuilder.append("&redirect_uri=");
		urlBuilder.append(UrlUtil.encode(site.getCallBackUrl(), ENCODE));
		String url = urlBuilder.toString();

		// A raw Map from the pre-generics API; the 'accept' entry asking for JSON is the only item
		// handed to PureClient with this request.
		Map paramsMap = new HashMap();
		paramsMap.put("accept", "application/json");
		Response responseData = PureClient.getHttpResponse(url, paramsMap,
				new HttpState());
		String responseBody = responseData.getResponseBodyAsTrimStr();
		if (StringHelper.isEmpty(responseBody)) {
			logger.error("get oAuthAccessToken is empty by responseData["
					+ responseData + "], site[" + site + "]");
			throw new OAuthException(
					"can_not_get_oauth_access_token");
		}
		// The token body is parsed as JSON, and json-lib's optString gives an empty string rather
		// than null when 'access_token' or 'expires_in' is missing, so a missing key flows on as
		// an empty string.
		JSONObject jsonObj = JSONObject.fromObject(responseBody);
		String accessToken = jsonObj.optString("access_token");
		Map<String, String> userProps = getUserInfo(accessToken, site);
		return getOAuthAccessToken(accessToken,
				jsonObj.optString("expires_in"), userProps);
	}

	/**
	 * Builds the token from the transferred profile: 'userName' becomes the user id, and the nick
	 * name falls back to 'userName' when 'nickName' is empty. So {userName=u1} gives 'u1' for
	 * both.
	 */
	private OAuthAccessToken getOAuthAccessToken(String accessToken,
			String expiryTime, Map<String, String> userProps) {
		OAuthAccessToken oAuthAccessToken = new OAuthAccessToken();
		oAuthAccessToken.setUserId(userProps.get("userName"));
		String nickName = userProps.get("nickName");
		if (StringHelper.isEmpty(nickName)) {
			nickName = userProps.get("userName");
		}
		oAuthAccessToken.setNickName(nickName);
		oAuthAccessToken.setAccessToken(accessToken);
		oAuthAccessToken.setExpiryTime(expiryTime);
		oAuthAccessToken.setUserProps(userProps);
		return oAuthAccessToken;
	}

	/**
	 * Refresh path for a stored token: it checks its inputs as authorization does, then reuses the
	 * private profile fetch with oAuthInfo's access token.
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
		if (logger.isDebugEnabled()) {
			logger.debug("get accessToken by oAuthInfo[" + oAuthInfo
					+ "], site[" + site + "]");
		}
		return getUserInfo(accessToken, site);
	}

    /**
     * Shared by both public paths: builds the profile URL, performs the GET and passes the
     * response to parseUserInfo.
     */
    private Map<String, String> getUserInfo(String accessToken, OpenAuthSite site)
            throws IdMException {
        String userInfoUrl = getUserInfoUrl(accessToken, site);
        Response responseData = PureClient.getHttpResponse(userInfoUrl,
                new HashMap(), new HttpState());
        if (logger.isDebugEnabled()) {
            // the full url carries the client secret and access token
            logger.debug("get responseData[" + responseData.getMainInfo()
                    + "], responseCode[" + responseData.getStatusCode()
                    + "] by userInfoUrl[" + site.getUserInfoUrl() + "]");
        }
        return parseUserInfo(responseData, site);
    }

	/**
	 * Here too parameters are joined with '&', so site.getUserInfoUrl() must already contain a
	 * query string. The access token, app key and secret are appended as given, without URL
	 * encoding.
	 */
	private String getUserInfoUrl(String accessToken, OpenAuthSite site) throws OAuthException {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(site.getUserInfoUrl());
        urlBuilder.append("&token_type=bearer&access_token=");
        urlBuilder.append(accessToken);
        urlBuilder.append("&client_id=");
        urlBuilder.append(site.getAppKey());
        urlBuilder.append("&client_secret=");
        urlBuilder.append(site.getAppSecret());
        return urlBuilder.toString();
    }

	/**
	 * An empty body, or a JSON object with no entries, raises can_not_get_oauth_user_info.
	 * Otherwise the parsed map goes through site.transfer, and that result, not the raw map, is
	 * returned; getOAuthAccessToken reads 'userName' and 'nickName' from it.
	 */
	private Map<String, String> parseUserInfo(Response responseData,
			OpenAuthSite site) throws IdMException {
		String responseBodyStr = responseData.getResponseBodyAsTrimStr();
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
		Map<String, String> transferedUserProps = site.transfer(userInfoMap);
		if (logger.isDebugEnabled()) {
			logger.debug("get transfered userProps["
					+ transferedUserProps + "] by " + "userProps["
					+ userInfoMap + "]");
		}
		return transferedUserProps;
	}
}
