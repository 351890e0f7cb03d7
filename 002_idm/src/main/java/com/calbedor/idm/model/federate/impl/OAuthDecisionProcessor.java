/*
 * Handles the user's answer from the consent page. client_id, redirect_uri and oauthDecision are
 * required, otherwise the response is 400. "deny" redirects to the client callback without a code.
 * "allow" first records that the session's user has authorized this client. Any other non-empty
 * value skips that record but still tries to get a code. With a code the browser is redirected to
 * the callback carrying it; a null code or any IdMException ends in a JSON error written by
 * OAuthResponseHelper.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OAuthDecisionProcessor implements IFederateMethodProcessor {
	private final static Logger logger = Logger.getLogger(OAuthDecisionProcessor.class);
	
	private IDSContext idsCtx;

	public OAuthDecisionProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().getSSOSession(request, response);
		String clientId = RequestUtil.getParameterAndTrim(request, "client_id");
		// Decoded with an explicit utf-8 charset; unlike authorize, this handler does no
		// enc/Base64 unwrapping.
		String redirectUri = UrlUtil.decode(
				RequestUtil.getParameterAndTrim(request, "redirect_uri"), "utf-8");
		String decision = RequestUtil.getParameterAndTrim(request, "oauthDecision");
		if(StringHelper.isEmpty(clientId)
				|| StringHelper.isEmpty(decision)
				|| StringHelper.isEmpty(redirectUri)) {
			OAuthResponseHelper.error(response, 
					HttpServletResponse.SC_BAD_REQUEST,
					"client_id, oauthDecision, redirect_uri can not be empty when decision.");
			return;
		}
		
		OAuthRequestToken oAuthRequestToken = new OAuthRequestToken();
		oAuthRequestToken.setAppKey(clientId);				//coApp.clientId
		oAuthRequestToken.setCallBackUrl(redirectUri);
		
		String code = null;
		if ("deny".equals(decision)) {
			// not authorize
			String realRedirectUri;
			// No code is set on the token in this branch, so the callback URI is built without
			// one.
			try {
				realRedirectUri = idsCtx.getFederatedAuthServer().buildRedirectUri(oAuthRequestToken);
			} catch (IdMException e) {
				String message = new StringBuilder()
						.append("buildRedirectUri error, oAuthRequestToken[")
						.append(oAuthRequestToken).append("]").toString();
				logger.error(message, e);
				OAuthResponseHelper.error(response, e, message);
				return;
			}
			
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.sendRedirect(realRedirectUri);
			return;
		}
		
		try {
			// The user is looked up by the session's login name and source. Marking happens before
			// code generation in the same try block, so a failed lookup or mark means no code is
			// issued.
			if ("allow".equals(decision)) {
				// 用户同意，标记授权
				User user = idsCtx.getServiceContext().getUserService().findByName(ssoSession.getLoginUserName(), 
						ssoSession.getLoginUserSource());
				idsCtx.getFederatedAuthServer().markAsAuthorized(user, clientId);
			}
			// 生成code
			code = idsCtx.getFederatedAuthServer().generateAuthCode(oAuthRequestToken, ssoSession);
		} catch (IdMException e) {
			// One catch covers the user lookup, the marking and code generation, so this message
			// names generateAuthCode even when an earlier step failed.
			String message = new StringBuilder()
					.append("generateAuthCode error, decision[")
					.append(decision).append("], oAuthRequestToken[")
					.append(oAuthRequestToken).append("]").toString();
			logger.error(message, e);
			OAuthResponseHelper.error(response, e, message);
			return;
		}
		if(logger.isDebugEnabled()) logger.debug(new StringBuilder()
			.append("generateAuthCode code [").append(code).append("] by decision[")
			.append(decision).append("], oAuthRequestToken[")
			.append(oAuthRequestToken).append("]").toString());
		
		
		if (code != null) {
			oAuthRequestToken.setCode(code);
			String realRedirectUri;
			try {
				realRedirectUri = idsCtx.getFederatedAuthServer().buildRedirectUri(oAuthRequestToken);
			} catch (IdMException e) {
				String message = new StringBuilder()
						.append("buildRedirectUri error, oAuthRequestToken[")
						.append(oAuthRequestToken).append("]").toString();
				logger.error(message, e);
				OAuthResponseHelper.error(response, e, message);
				return;
			}
			response.sendRedirect(realRedirectUri);
			return;
		} else {
			// A null code ends in a 401 JSON error here, whereas the authorize step falls back to
			// the login page instead.
			OAuthResponseHelper.error(response, 
					HttpServletResponse.SC_UNAUTHORIZED, 
					new StringBuilder().append("generateAuthCode code is null by decision[")
					.append(decision).append("], oAuthRequestToken[")
					.append(oAuthRequestToken).append("]").toString());
			return;
		}
	}

}
