/*
 * Builds, parses and checks same-domain SSO tokens made of a session id, an underscore and an
 * expiry in milliseconds. It also writes the cookies that carry SSO state across sites of one
 * domain. Each cookie-planting method follows the same steps. It looks the cookie up in the
 * request and returns if the cookie is absent and creation is not allowed. Otherwise it creates or
 * reuses the cookie, sets value, domain and path, and adds it to the response. The same-domain and
 * session-id cookies are then written a second time for the current host's domain, while the
 * per-application cookie and the auto-login pair are written once. All methods are static and keep
 * no state.
 */
package com.calbedor.idm.model.sso.samedomain;

import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SameDomainSSOHelper {

	protected static final Logger logger = Logger.getLogger(SameDomainSSOHelper.class);
	
	/**
	 * Parsing requires that splitting a token on this gives exactly two parts.
	 */
	private static final String SDTOKEN_SEPARATOR = "_";
	
	/**
	 * 产生同域token
	 * @param ssoSessionId	IDS单点会话Id
	 * @param validUtil		有效期
	 * @return	同域token
	 */
	public static String generateSDToken(String ssoSessionId, long validUtil) {
		// For session id s1 valid until 5000 ms this gives s1_5000; neither part is checked.
		return ssoSessionId + SDTOKEN_SEPARATOR + validUtil;
	}
	/**
	 * 获取同域token中的IDS会话Id
	 * @param sdToken
	 * @return
	 */
	public static String getSSOIdFromSDToken(String sdToken) {
		if (StringHelper.isEmpty(sdToken)) {
			return null;
		}
		String[] strArray = StringHelper.split(sdToken, SDTOKEN_SEPARATOR);
		if (strArray == null) {
			logger.debug("String array after split sdToken[" + sdToken + "] by " + SDTOKEN_SEPARATOR + " is null");
			return null;
		}
		// Any other part count, as from a malformed token, yields null, which isSDTokenValid
		// treats as invalid.
		if (strArray.length != 2) {
			logger.debug("String array after split sdToken[" + sdToken + "] length is " + strArray.length 
					+ ", " + " not equals 2, so return null");
			return null;
		}
		return strArray[0];
	}
	/**
	 * 获取同域token中的有效期
	 * @param sdToken
	 * @return - long	有效时间，毫秒数
	 */
	public static long getValidTimeFromSDToken(String sdToken) {
		if (StringHelper.isEmpty(sdToken)) {
			return 0;
		}
		String[] strArray = StringHelper.split(sdToken, SDTOKEN_SEPARATOR);
		if (strArray == null || strArray.length != 2) {
			return 0;
		}
		String timeStr = strArray[1];
		long time = 0;
		try {
			// Parses the second part, giving 5000 for s1_5000. A non-numeric part is logged and
			// leaves time at 0.
			time = new Long(timeStr);
		} catch (Exception e) {
			logger.error("Change time from String to long error, timeStr[" + timeStr + "]", e);
		}
		logger.debug("timeStr: " + timeStr + "; time: " + time);
		return time;
	}
	
	/**
	 * 判断同域token是否有效。同时满足两个条件才是同域token是有效的  1. 是否能从sdToken中解析出IDS单点会话Id;  2. 是否没有过有效期。
	 * @param sdToken	同域token
	 * @return - boolean	是否有效：true - 有效， false - 无效
	 */
	public static boolean isSDTokenValid(String sdToken) {
		//IDS Session
		if (getSSOIdFromSDToken(sdToken) == null) {
			return false;
		}
		//当前服务器时间，值大于sd-token中的值，则该sd-token已经过期，需要重新生成
		if (System.currentTimeMillis() >= getValidTimeFromSDToken(sdToken)) {
			// Expiry is exclusive: a token expiring exactly now is already invalid. The 0 returned
			// for a missing or unparseable time always lands here.
			return false;
		}
		return true;
	}
	
	/**
	 * 通过查找 "trsidssdssotoken" Cookie，来判断用户是否有同域 Cookie。
	 * @param request
	 * @param response
	 * @return - boolean	true - 有同域Cookie， false - 无同域Cookie
	 */
	public static boolean hasSameDomainCookie(HttpServletRequest request, HttpServletResponse response) {
		CookieHelper cookieHelper = new CookieHelper(request, response);
		String sdToken = cookieHelper.getValue("trsidssdssotoken");
		// Only the presence of a non-empty value counts; the token's expiry is not checked.
		return StringHelper.isEmpty(sdToken) ? false: true;
	}

	/**
	 * 将IDS设置的同域Cookie埋入浏览器中，方便应用在同域下的站点获取。同域Cookie将会被不同的站点同时共享。
	 * 操作过程包括：
	 * 1. 寻找是否已经有该同域cookie(没有则创建)；2. 设置该cookie的值；3. 埋入浏览器
	 * @param request
	 * @param response
	 * @param sdToken	产生同域Cookie的Value
	 * @param allowCreateCookie	未找到同域Cookie，是否需要创建该Cookie。 true - 需要创建,  false - 不创建
	 * @param sdCookieDomain	产生同域Cookie的Domain
	 * @param sdCookiePath	产生同域Cookie的Path
	 * @param domainHttpHeaderToken 从HttpHeader获取domain的token 
	 */
	public static void plantSameDomainCookie(HttpServletRequest request, HttpServletResponse response, 
			String sdToken, boolean allowCreateCookie, String sdCookieDomain, String sdCookiePath, String domainHttpHeaderToken) {
		logger.debug("allowCreateCookie: " + allowCreateCookie + "; sdCookieDomain: " + sdCookieDomain + "; sdCookiePath: " + sdCookiePath);
		CookieHelper cookieHelper = new CookieHelper(request, response);
		// An existing cookie is refreshed even when creation is not allowed; only a missing one
		// needs the flag.
		Cookie newSDCookie = cookieHelper.getCookie("trsidssdssotoken");
		
		//如果 1. 没有找到cookie; 2. 又没有设置是否创建cookie的标志或为false。则不需要设置cookie
		if (newSDCookie == null && allowCreateCookie == false) {
			logger.debug("Can not find SameDomain Cookie in Domain[" + sdCookieDomain + "] Path[" + sdCookiePath + "], and not allow to create, so return directly");
			return ;
		}

		//如果 1. 没有找到cookie; 2. 但允许创建cookie、
		if (newSDCookie == null && allowCreateCookie == true) {
			newSDCookie = new Cookie("trsidssdssotoken", sdToken);
			logger.info("Can not find SameDomain Cookie in Domain[" + sdCookieDomain + "] Path[" + sdCookiePath + "], create one");
		} 
		//找到了cookie(或创建了一个Cookie), 以往设置的cookie的值（主要有效期不一样了）需要刷新。
		newSDCookie.setValue(sdToken);
		// A reused cookie still held its old value, hence the setValue above in both cases. Domain
		// and path are set again because a cookie read from a request does not carry them back.
		newSDCookie.setDomain(sdCookieDomain);
		newSDCookie.setPath(sdCookiePath);
		// No max age is set, so under the servlet default the cookie lasts for the browser
		// session.
		response.addCookie(newSDCookie);	//埋入浏览器
		logger.debug("Plant Same Domain Cookie   in Domain[" + sdCookieDomain + "] Path[" + sdCookiePath + "] OK!");
		// A second cookie with the same name, value and path is written for the current host's
		// domain, in addition to the configured one.
		plantCookieInCurrentDomain(request, response,"trsidssdssotoken", sdToken,sdCookiePath,domainHttpHeaderToken);
	}
	/**
	 * 将IDS设置的同域Cookie埋入浏览器中，方便应用在同域下的站点获取。同域Cookie将会被不同的站点同时共享。
	 * 操作过程包括：
	 * 1. 寻找是否已经有该同域cookie(没有则创建)；2. 设置该cookie的值；3. 埋入浏览器
	 * @param request
	 * @param response
	 * @param sdToken	产生同域Cookie的Value
	 * @param allowCreateCookie	未找到同域Cookie，是否需要创建该Cookie。 true - 需要创建,  false - 不创建
	 * @param sdCookieDomain	产生同域Cookie的Domain
	 * @param sdCookiePath	产生同域Cookie的Path
	 */
	public static void plantSameDomainCookie(HttpServletRequest request, HttpServletResponse response, 
			String sdToken, boolean allowCreateCookie, String sdCookieDomain, String sdCookiePath) {
		// Passes an empty header name, so the current-domain copy takes its domain from the host
		// lookup rather than a header.
		plantSameDomainCookie(request,response,sdToken,allowCreateCookie,sdCookieDomain,sdCookiePath,"");
	}
	private static void plantCookieInCurrentDomain(HttpServletRequest request, HttpServletResponse response,
			String cookieName,String cookieValue,String cookiePath,String domainHttpHeaderToken) {
		Cookie cookie = new Cookie(cookieName, cookieValue);
		String currentDomain = "";
		// A named header, when given, supplies the domain directly. Otherwise the level-2 domain
		// of the original host is used.
		if(!StringHelper.isEmpty(domainHttpHeaderToken)){
			currentDomain = request.getHeader(domainHttpHeaderToken);
			if(logger.isDebugEnabled()){
				logger.debug("domainHttpHeaderToken[" + domainHttpHeaderToken + "], currentDomain["+ currentDomain +"]");
			}
		}
		String serverName = RequestUtil.getOriginalHost(request, domainHttpHeaderToken);
		// Falls back to the host whenever the header value is absent or empty, not only when no
		// header name was given.
		currentDomain = StringHelper.isEmpty(currentDomain)? UrlUtil.getDomainByLevel(serverName, 2) : currentDomain;
		if(logger.isDebugEnabled()){
			logger.debug("get currentDomain["+currentDomain+"], request.getServerName()["+serverName+"]");
		}
		cookie.setDomain(currentDomain);//主域
		cookie.setPath(cookiePath);
		response.addCookie(cookie);	//埋入浏览器
	}
	public static void plantIDSCookie(HttpServletRequest request, HttpServletResponse response,
			boolean allowCreateCookie, String ssoId, String sdCookieDomain, String idsCookiePath,String domainHttpHeaderToken) {
		logger.debug("allowCreateCookie: " + allowCreateCookie + "; sdCookieDomain: " + sdCookieDomain + "; idsCookiePath: " + idsCookiePath);
		CookieHelper cookieHelper = new CookieHelper(request, response);
		// Same rule as for the same-domain cookie: an existing cookie is always reused, and a
		// missing one is created only when allowed.
		Cookie idsCookie = cookieHelper.getCookie("trsidsssosessionid");
		
		//如果 1. 没有找到cookie; 2. 又没有设置是否创建cookie的标志或为false。则不需要设置cookie
		if (idsCookie == null && allowCreateCookie == false) {
			logger.debug("Can not find IDS Cookie  in Domain[" + sdCookieDomain + "] Path[" + idsCookiePath + "], and not allow to create, so return directly");
			return ;
		}

		//如果 1. 没有找到cookie; 2. 但允许创建cookie、
		if (idsCookie == null && allowCreateCookie == true) {
			idsCookie = new Cookie("trsidsssosessionid", ssoId);
			logger.info("Can not find IDS Cookie  in Domain[" + sdCookieDomain + "] Path[" + idsCookiePath + "], create one");
		} 
		//找到了cookie(或创建了一个Cookie), 以往设置的cookie的值（主要有效期不一样了）需要刷新。
		idsCookie.setValue(ssoId);
		// Domain and path are reset on a reused cookie as well. Then a copy goes to the current
		// domain, as in plantSameDomainCookie.
		idsCookie.setDomain(sdCookieDomain);
		idsCookie.setPath(idsCookiePath);
		response.addCookie(idsCookie);	//埋入浏览器
		logger.debug("Plant IDS Cookie in Domain[" + sdCookieDomain + "] Path[" + idsCookiePath + "] OK!");
		plantCookieInCurrentDomain(request,response,"trsidsssosessionid",ssoId,idsCookiePath,domainHttpHeaderToken);
	}
	public static void plantIDSCookie(HttpServletRequest request, HttpServletResponse response,
			boolean allowCreateCookie, String ssoId, String sdCookieDomain, String idsCookiePath) {
		// Empty header name: the current-domain copy takes its domain from the host.
		plantIDSCookie(request,response,allowCreateCookie,ssoId,sdCookieDomain,idsCookiePath,"");
	}
	
	/**
	 * 移除同域Cookie
	 */
	public static void removeSameDomainCookie(HttpServletRequest request, HttpServletResponse response, String domain, String path) {
		logger.debug("Remove same domain cookie");
		CookieHelper cookieHelper = new CookieHelper(request, response);
		// The helper takes path before domain.
		cookieHelper.removeCookie("trsidssdssotoken", path, domain);
	}
	
	public static void plantAutoLoginCookie(HttpServletRequest req, HttpServletResponse resp, String userInfoCookie, String userSourceInfoCookie, int age,String sdCookieDomain, String sdCookiePath) {
		if(!StringHelper.isEmpty(userInfoCookie)){
			// Every '=' in the user info becomes '*' before storing; a null or empty value passes
			// through unchanged.
			userInfoCookie = userInfoCookie.replace('=', '*');
		}
		Cookie userCookie = new Cookie("idsALInfo",userInfoCookie);
		Cookie userSourceCookie = new Cookie("idsALUserSource",userSourceInfoCookie);
		userCookie.setDomain(sdCookieDomain);
		userSourceCookie.setDomain(sdCookieDomain);
		// Both cookies share age, domain and path. Under the servlet API, a zero age deletes them
		// and a negative age keeps them for the browser session.
		userCookie.setMaxAge(age);
		userCookie.setPath(sdCookiePath);
		userSourceCookie.setMaxAge(age);
		userSourceCookie.setPath(sdCookiePath);
		resp.addCookie(userCookie);
		resp.addCookie(userSourceCookie);
	}
	public static void plantAppCurrentLoginedSSOIDCookie(HttpServletRequest request, HttpServletResponse response,
			boolean allowCreateCookie, String ssoId, String sdCookieDomain, String idsCookiePath,String agentName) {
		logger.debug("allowCreateCookie: " + allowCreateCookie + "; sdCookieDomain: " + sdCookieDomain + "; idsCookiePath: " + idsCookiePath + "; agentName: "+agentName);
		CookieHelper cookieHelper = new CookieHelper(request, response);
		// The name is suffixed with agentName, so each agent gets its own cookie.
		// getAppCurrentLoginedSSOID must be given the same agentName to find it.
		Cookie appCurrentLoginedSSOIDCookie = cookieHelper.getCookie("trsidsAppCurrentLoginedSSOSessionId_"+agentName);
		
		//如果 1. 没有找到cookie; 2. 又没有设置是否创建cookie的标志或为false。则不需要设置cookie
		if (appCurrentLoginedSSOIDCookie == null && allowCreateCookie == false) {
			logger.debug("Can not find appCurrentLoginedSSOIDCookie Cookie  in Domain[" + sdCookieDomain + "] Path[" + idsCookiePath + "], and not allow to create, so return directly");
			return ;
		}

		//如果 1. 没有找到cookie; 2. 但允许创建cookie、
		if (appCurrentLoginedSSOIDCookie == null && allowCreateCookie == true) {
			appCurrentLoginedSSOIDCookie = new Cookie("trsidsAppCurrentLoginedSSOSessionId_"+agentName, ssoId);
			logger.info("Can not find appCurrentLoginedSSOIDCookie Cookie  in Domain[" + sdCookieDomain + "] Path[" + idsCookiePath + "], create one");
		} 
		//找到了cookie(或创建了一个Cookie), 以往设置的cookie的值（主要有效期不一样了）需要刷新。
		appCurrentLoginedSSOIDCookie.setValue(ssoId);
		appCurrentLoginedSSOIDCookie.setDomain(sdCookieDomain);
		appCurrentLoginedSSOIDCookie.setPath(idsCookiePath);
		// Unlike the same-domain and session-id cookies, no copy is written for the current host's
		// domain.
		response.addCookie(appCurrentLoginedSSOIDCookie);	//埋入浏览器
		logger.debug("Plant appCurrentLoginedSSOIDCookie Cookie in Domain[" + sdCookieDomain + "] Path[" + idsCookiePath + "] OK!");
	}
	public static String getAppCurrentLoginedSSOID(HttpServletRequest request, HttpServletResponse response,String agentName){
		CookieHelper sdCookieHelper = new CookieHelper(request, response);
		// Reads the agent-specific name built exactly as in plantAppCurrentLoginedSSOIDCookie.
		String appCurrentLoginedSSOID = sdCookieHelper.getValue("trsidsAppCurrentLoginedSSOSessionId_"+agentName);
		return appCurrentLoginedSSOID;
	}
}
