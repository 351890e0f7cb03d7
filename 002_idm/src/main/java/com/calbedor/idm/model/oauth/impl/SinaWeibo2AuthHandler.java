/*
 * Signs users in through Sina Weibo with the OAuth 2 authorization-code flow, using the weibo4j
 * client. prepareAuth redirects the browser to the site's authorization URL. On the callback,
 * authorization swaps the returned code for an access token, reads the Weibo user id from that
 * token, loads the user's profile and packs the results into an OAuthAccessToken with a property
 * map. getUserInfo later rebuilds that property map from the token and user id kept in OAuthInfo,
 * without a new code exchange. Every URL, key, secret and callback comes from the OpenAuthSite
 * passed in, and failures surface as OAuthException carrying a message key.
 */
package com.calbedor.idm.model.oauth.impl;

import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.auth.OAuthException;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import weibo4j.examples.oauth2.OAuth4Code;
import weibo4j.examples.user.ShowUser;
import weibo4j.http.AccessToken;
import weibo4j.model.User;

public class SinaWeibo2AuthHandler extends BaseOpenAuthHandler {

	private static final Logger logger = Logger.getLogger(SinaWeibo2AuthHandler.class);

	/**
	 * Sends the redirect before returning, and a redirect commits the response, so nothing more
	 * can be written to it. An IOException from the redirect is only logged. Either way an empty
	 * OAuthRequestToken is returned.
	 */
	@Override
	public OAuthRequestToken prepareAuth(HttpServletRequest request,
			HttpServletResponse response, OAuthInfo oauthInfo, OpenAuthSite site)
			throws IdMException, OAuthException {
		if(site == null) {
			logger.error("get sinaWeibo openAuthSite is null, so can not get OAuthRequestToken, return directly!");
			throw new OAuthException("can_not_get_open_auth_site");
		}
		try {
			// The query parameters are appended as given. For example, authorization URL A, app
			// key K and callback C produce A?client_id=K&response_type=code&redirect_uri=C.
			response.sendRedirect(site.getAuthorizationURL()+ "?client_id=" + site.getAppKey() +
					"&response_type=code&redirect_uri=" +  site.getCallBackUrl());
		} catch (IOException e) {
			logger.error("run error while send redirect to getAuthorizationURL["+site.getAuthorizationURL() , e);
		}
		OAuthRequestToken oAuthRequestToken = new OAuthRequestToken();
		return oAuthRequestToken;
	}

	/**
	 * Runs on the callback request. Checks go in order: site, oAuthInfo, error_code, then code, so
	 * a missing site is reported before anything else. After that, each step's result feeds the
	 * next, and an OAuthException from any step stops the chain.
	 */
	@Override
	public OAuthAccessToken authorization(HttpServletRequest request,
			HttpServletResponse response, OAuthInfo oAuthInfo, OpenAuthSite site)
			throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get openAuthSite is null, can not request authorization!");
			throw new OAuthException("can_not_get_open_auth_site");
		}
		if (oAuthInfo == null) {
			logger.error("get oAuthInfo is null, regFrom["+site.getName()+"], can not request authentication!");
			throw new OAuthException("can_not_get_oauth_info");
		}
		String error_code = request.getParameter("error_code");// 用户没有授权时
		// An error_code of 21330 ends the login as cancelled. Any other error_code value is
		// ignored here, and the method goes on to look for code.
		if(!StringHelper.isEmpty(error_code) && error_code.equals("21330")){
			logger.error("get error code is 21330 from sinaWeibo, so cancel login,throw exception directly!");
			throw new OAuthException("cancel_oauth_login");
		}
		String code = request.getParameter("code");
		if (StringHelper.isEmpty(code)) {
			logger.error("get auth code is empty, can not pass renren authentication, throw exception directly!");
			throw new OAuthException("can_not_get_auth_code_from_weibo4j");
		}
		// The user id is read from the token object, so the token must be obtained first, and the
		// profile lookup needs both.
		AccessToken sinaWeiboAccessToken = this.getSinaWeiboAccessToken(site, code);
		String weiboUserId = this.getSinaWeiboUserId(sinaWeiboAccessToken);
		User weiboUser = this.getWeiboUser(sinaWeiboAccessToken.getAccessToken(), weiboUserId, site.getBaseUrl());
		Map<String, String> userProps = this.buildIdsUserProps(weiboUser, site);
		return this.getOAuthAccessToken(sinaWeiboAccessToken, weiboUserId, weiboUser, userProps, code);
	}

	/**
	 * Copies the nickname, token, expiry and user id into the result. It stores the authorization
	 * code as the token verifier, which getUserInfo later requires to be non-empty.
	 */
	private OAuthAccessToken getOAuthAccessToken(
			AccessToken sinaWeiboAccessToken, String weiboUserId,
			User weiboUser, Map<String, String> userProps, String code) {
		OAuthAccessToken oAuthAccessToken = new OAuthAccessToken();
		oAuthAccessToken.setNickName(weiboUser.getName());
		oAuthAccessToken.setAccessToken(sinaWeiboAccessToken.getAccessToken());
		oAuthAccessToken.setExpiryTime(sinaWeiboAccessToken.getExpireIn());
		oAuthAccessToken.setUserId(weiboUserId);
		oAuthAccessToken.setUserProps(userProps);
		oAuthAccessToken.setTokenVerifier(code);
		logger.debug("get oAuthAccessToken["+oAuthAccessToken+"] by sinaWeiboAccessToken["+sinaWeiboAccessToken+
			"], weiboUserId["+weiboUserId+"], weiboUser["+weiboUser+"], userProps["+userProps+"], code["+code+"]");
		return oAuthAccessToken;
	}

	/**
	 * Fills the map passed in and returns that same map. A null or non-User argument leaves it
	 * unchanged. For a User it adds nickName, address, headUrl and desc, plus gender when one is
	 * present.
	 */
	@Override
	protected Map<String, String> buildIdsUserCustomed(Object t,
			Map<String, String> idsUserProps) {
		if(t == null) {
			logger.error("get thirdUser is null, so return idsUserProps["+idsUserProps+"] direcly!");
			return idsUserProps;
		}
		if(t instanceof User) {
			User weiboUser = (User)t;
			String nickName = weiboUser.getName();
			idsUserProps.put("nickName", nickName);//昵称，不能修改为realName
			String location = weiboUser.getLocation();
			idsUserProps.put("address", location);//地址
			String headUrl = weiboUser.getProfileImageUrl();
			idsUserProps.put("headUrl", headUrl);//头像
			String desc = weiboUser.getDescription();
			idsUserProps.put("desc", desc);//个人描述
			idsUserProps = this.buildGenderProperty(weiboUser, idsUserProps);
			if(logger.isDebugEnabled()) {
				logger.debug("get idsUserProps[" + idsUserProps +"] by weiboUser["+weiboUser+"] customed properties");
			}
			//手机号、邮箱、生日、学校、院系等等需要其他接口获取，不予考虑
		}else {
			logger.warn("get thirdUser["+t+"] is not weibo4j.model.User");
		}
		return idsUserProps;
	}

	/**
	 * Maps the gender letter to this system's code: "m" becomes "1", "f" becomes "2", and any
	 * other non-empty value, such as "n", becomes "3". An empty gender adds no key.
	 */
	private Map<String, String> buildGenderProperty(User weiboUser, Map<String, String> userProps) {
		String gender = weiboUser.getGender();
		if(!StringHelper.isEmpty(gender)){
			if("m".equals(gender)){//weibo4j：m：男、f：女、n：未知
				userProps.put("gender", "1");
			}else if("f".equals(gender)){
				userProps.put("gender", "2");
			}else{
				userProps.put("gender", "3");
			}
		}
		return userProps;
	}

	/**
	 * A thrown exception and a null user id both end in the same message key. The cause is
	 * attached only in the first case.
	 */
	private String getSinaWeiboUserId(AccessToken sinaWeiboAccessToken) throws OAuthException {
		String userId = null;
		try {
			userId = sinaWeiboAccessToken.getUid();
		} catch (Exception e) {
			logger.error("error while get userId by accessToken["+sinaWeiboAccessToken+"], errorInfo:", e);
			throw new OAuthException("call_sina_weibo4j_get_userid_method_error", e);
		}
		if(userId == null) {
			logger.error("can not get userId, so throw exception directly!");
			throw new OAuthException("call_sina_weibo4j_get_userid_method_error");
		}
		if(logger.isDebugEnabled()) {
			logger.debug("get weibo userId["+userId+"] by sinaWeiboAccessToken["+sinaWeiboAccessToken+"]");
		}
		return userId;
	}

	private AccessToken getSinaWeiboAccessToken(OpenAuthSite site, String code)
			throws OAuthException {
		AccessToken sinaWeiboAccessToken = null;
		try {
			logger.debug("get AuthorizationURL:" + site.getAuthorizationURL() + ",AccessTokenURL:"
					+ site.getAccessTokenURL() + ",AppKey:" + site.getAppKey()
					+ ",CallBackUrl:" + site.getCallBackUrl() + ",code:"
					+ code);
			// Passes the authorization URL, token URL, app key, secret, callback, the literal
			// "code" and the code value. Any exception or a null result becomes
			// call_sina_weibo4j_access_token_method_error.
			sinaWeiboAccessToken = OAuth4Code.requestAccessToken(
					site.getAuthorizationURL(),site.getAccessTokenURL(),site.getAppKey(),
					site.getAppSecret(), site.getCallBackUrl(), "code", code);
		} catch (Exception e) {
			logger.error("error while get accessToken by authorizeUrl["+site.getAuthorizationURL()+"]"
					+ ", client_id["+site.getAppKey()+"], redirect_uri["+site.getCallBackUrl()+
					"],response_type[code], errorInfo:", e);
			throw new OAuthException("call_sina_weibo4j_access_token_method_error", e);
		}
		if (sinaWeiboAccessToken == null) {
			logger.error("get accessToken is null, can not pass weibo authentication, throw exception directly!");
			throw new OAuthException("call_sina_weibo4j_access_token_method_error");
		}
		return sinaWeiboAccessToken;
	}

	/**
	 * 通过accessToken、userId、baseURL等信息获取第三方用户信息
	 * @param access_token
	 * @param userId
	 * @param baseURL
	 * @return
	 * @throws OAuthException
	 */
	private User getWeiboUser(String access_token, String userId, String baseURL) throws OAuthException {
		User weiboUser = null;
		try {
			// The profile is fetched from the site's base URL, not the authorization or token URL.
			// Errors and a null profile both map to call_weibo4j_show_user_methor_error.
			weiboUser = ShowUser.getUserInfo(baseURL, access_token, userId);
		} catch (Exception e) {
			logger.error("error while get weibo user by userId["+userId+"], access_token["
					+access_token+"], baseURL["+baseURL+"], errorInfo: ", e);
			throw new OAuthException("call_weibo4j_show_user_methor_error", e);
		}
		if(weiboUser == null) {
			logger.error("get weiboUser is null by accessToken["+access_token+"], userId["+userId+"], baseUrl["+baseURL
					+ "], can not pass weibo authentication, throw exception directly!");
			throw new OAuthException("call_weibo4j_show_user_methor_error");
		}
		logger.debug("get weiboUser["+weiboUser+"] by accessToken["+access_token+"], userId["+userId+"], baseURL["+baseURL+"]");
		return weiboUser;
	}

	/**
	 * Reads the access token and Weibo user id from OAuthInfo instead of exchanging a code. The
	 * stored verifier is checked only for presence and is not passed to the profile call. The user
	 * id and token are not checked before use.
	 */
	@Override
	public Map<String, String> getUserInfo(OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException, OAuthException {
		if (site == null) {
			logger.error("get openAuthSite is null, can not get userinfo!");
			throw new OAuthException("can_not_get_open_auth_site");
		}
		if (oAuthInfo == null) {
			logger.error("get oAuthInfo is null, regFrom[" + site.getName()
					+ "], can not get userinfo!");
			throw new OAuthException("can_not_get_oauth_info");
		}
		String code = oAuthInfo.getTokenVerifier();
		if (StringHelper.isEmpty(code)) {
			logger.error("get auth code is empty, can not pass renren authentication, throw exception directly!");
			throw new OAuthException("can_not_get_auth_code_from_weibo4j");
		}
		String weiboUserId = oAuthInfo.getOauthUserId();
		String accessToken = oAuthInfo.getAccessToken();
		if(logger.isDebugEnabled()) {
			logger.debug("get weiboUserId["+weiboUserId+"], accessToken["+accessToken+"] by oAuthInfo["+oAuthInfo+"]");
		}
		User weiboUser = this.getWeiboUser(accessToken, weiboUserId, site.getBaseUrl());
		return this.buildIdsUserProps(weiboUser, site);
	}

}
