/*
 * Handles the OAuth authorize step. It reads client_id, redirect_uri (Base64-wrapped when
 * enc=base64) and response_type, and answers 400 if any of them is empty. It then asks the
 * federated auth server whether the current SSO session already holds an access token for this
 * client. If so, it issues an authorization code, builds the client callback URI, refreshes that
 * existing token and redirects the browser to the callback. If there is no such token, or code
 * generation or URI building fails, gotoLogin records the OAuth state and forwards to the consent
 * page or to the login page.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OAuthAuthorizeProcessor implements IFederateMethodProcessor {
	
	private final static Logger logger = Logger.getLogger(OAuthAuthorizeProcessor.class);
	
	private IDSContext idsCtx;

	public OAuthAuthorizeProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String clientId = RequestUtil.getParameterAndTrim(request, "client_id");
		// redirect_uri is URL-decoded before the enc check, so a Base64 value is unwrapped
		// URL-first, then Base64; gotoLogin builds its return URL in exactly the reverse layering.
		String redirectUri = UrlUtil.decode(RequestUtil.getParameterAndTrim(
				request, "redirect_uri"));
		String encode = RequestUtil.getParameterAndTrim(request,
				"enc");
		if ("base64".equalsIgnoreCase(encode)) {
			redirectUri = Base64Util.decode(redirectUri, "utf-8");
		}
		String responseType = RequestUtil.getParameterAndTrim(
				request, "response_type");
		// The empty check runs after decoding, so an enc=base64 value that decodes to an empty
		// string is also rejected with 400.
		if(StringHelper.isEmpty(clientId)
				|| StringHelper.isEmpty(responseType)
				|| StringHelper.isEmpty(redirectUri)) {
			OAuthResponseHelper.error(response, 
					HttpServletResponse.SC_BAD_REQUEST, 
					"client_id, response_type, redirect_uri can not be empty when authorize.");
			return;
		}
		
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().getSSOSession(request, response);
		OAuthRequestToken oAuthRequestToken = new OAuthRequestToken();
		oAuthRequestToken.setAppKey(clientId);				//coApp.clientId
		oAuthRequestToken.setCallBackUrl(redirectUri);
		// response_type is kept in the grant-type slot; gotoLogin reads it back from there when it
		// rebuilds the return URL.
		oAuthRequestToken.setGrantType(responseType);
		String preauthorizedToken = null;
		// A lookup failure is only logged and leaves preauthorizedToken null, so the user is sent
		// to login or consent rather than shown an error.
		try {
			preauthorizedToken = idsCtx.getFederatedAuthServer()
					.findAccesssToken(oAuthRequestToken, ssoSession);
		} catch(IdMException e){
			logger.error(new StringBuilder()
				.append("findAccesssToken error, oAuthRequestToken[")
				.append(oAuthRequestToken)
				.append("]").toString());
		}
		String code = null;
		if(preauthorizedToken != null) {
			// 已授权过，直接生成code
			try {
				code = idsCtx.getFederatedAuthServer()
						.generateAuthCode(oAuthRequestToken, ssoSession);
			} catch (IdMException e) {
				logger.error(new StringBuilder()
						.append("generateAuthCode error by oAuthRequestToken[")
						.append(oAuthRequestToken).append("], SSOSession[")
						.append(ssoSession).append("]").toString(), e);
			}
			if(logger.isDebugEnabled()) logger.debug(new StringBuilder()
			.append("generateAuthCode [").append(code).append("] by oAuthRequestToken[")
			.append(oAuthRequestToken).append("], SSOSession[")
			.append(ssoSession).append("]").toString());
			
			// code is null either when the server returned none or when generateAuthCode threw,
			// and both cases fall back to gotoLogin instead of redirecting without a code.
			if(code == null) {
				gotoLogin(oAuthRequestToken, ssoSession, request, response);
				return;
			}
			String realRedirectUri;
			// The code must be on the token before buildRedirectUri so the callback URI can carry
			// it.
			oAuthRequestToken.setCode(code);
			try {
				realRedirectUri = idsCtx.getFederatedAuthServer().buildRedirectUri(oAuthRequestToken);
			} catch (IdMException e) {
				logger.error(new StringBuilder()
						.append("buildRedirectUri error, oAuthRequestToken[")
						.append(oAuthRequestToken).append("]").toString(), e);
				
				gotoLogin(oAuthRequestToken, ssoSession, request, response);
				return;
			}
			
			// 刷新accessToken
			try {
				// realRedirectUri is already built at this point, so a refresh failure is only
				// logged and the redirect with the new code still goes out.
				OAuthAccessToken accessToken = new OAuthAccessToken();
				accessToken.setAccessToken(preauthorizedToken);
				idsCtx.getFederatedAuthServer().refreshAccessToken(accessToken);
			} catch (IdMException e) {
				logger.error(new StringBuilder()
						.append("refreshAccessToken error, OAuthAccessToken[")
						.append(preauthorizedToken).append("]").toString(), e);
			}
			
			response.sendRedirect(realRedirectUri);
			return;
		} else {
			gotoLogin(oAuthRequestToken, ssoSession, request, response);
			return;
		}
	}

	/**
	 * Calls initOAuthInfo first to tie the request token to the session; if that throws, a JSON
	 * error is written and nothing is forwarded. Otherwise it exposes client_id as a request
	 * attribute and does a server-side forward, so the browser URL stays on this endpoint.
	 */
	private void gotoLogin(OAuthRequestToken oAuthRequestToken,
			ISSOSession ssoSession,HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		try {
			idsCtx.getFederatedAuthServer().initOAuthInfo(
					oAuthRequestToken, ssoSession);
		} catch (IdMException e) {
			String message = new StringBuilder()
					.append("initOAuthInfo error, by oAuthRequestToken[")
					.append(oAuthRequestToken).append("], SSOSession[")
					.append(ssoSession).append("]").toString();
			logger.error(message, e);
			OAuthResponseHelper.error(response, e, message);
			return;
		}
		
		request.setAttribute("client_id", oAuthRequestToken.getAppKey());
		
		// A logged-in session goes to the consent JSP, whose form is expected to post to the
		// decision step; any other session goes to login.
		if (ssoSession.isLogined()) {

			// 已登录，到授权页面
			request.getRequestDispatcher("/admin/federate/authorize.jsp").forward(request, response);
		} else {
			
			// 未登录，到登录页面
			
			//builder returnUrl
			String returnUrl = request.getContextPath()
					+ "/service?idsServiceType=federatedAuth&method=authorize";
			
			
			// The return URL re-enters this same authorize method after login. client_id and
			// response_type are appended as they are, without URL-encoding.
			String clientId = oAuthRequestToken.getAppKey();
			returnUrl = RequestUtil.addQryParam(returnUrl, 
					new StringBuilder().append("client_id")
					.append("=").append(clientId).toString());

			String responseType = oAuthRequestToken.getGrantType();
			returnUrl = RequestUtil.addQryParam(returnUrl, 
					new StringBuilder().append("response_type")
					.append("=").append(responseType).toString());

			// enc=base64 tells the next authorize pass to Base64-decode redirect_uri. This matches
			// the encoding applied just below: Base64 first, then URL-encoding.
			returnUrl = RequestUtil.addQryParam(returnUrl, 
					new StringBuilder().append("enc")
					.append("=").append("base64").toString());
					
			String redirectUri = oAuthRequestToken.getCallBackUrl();
			returnUrl = RequestUtil.addQryParam(returnUrl, 
					new StringBuilder().append("redirect_uri")
					.append("=").append(UrlUtil.encode(Base64Util.encode(redirectUri, "utf-8"))).toString());
			
			// The whole returnUrl is URL-encoded once more, so its own & and = reach the login URL
			// builder as part of a single returnUrl value.
			request.getRequestDispatcher(idsCtx.getServer().buildOAuthLoginUrlForForward(
							new StringBuilder().append("returnUrl")
									.append("=").append(UrlUtil.encode(returnUrl)).toString()))
							.forward(request, response);
		}
	}
}
