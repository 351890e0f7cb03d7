/*
 * Returns a user's profile to a client app. client_id, client_secret and access_token are
 * required, otherwise the response is 400. The federated auth server resolves the user behind the
 * token using those client credentials. buildUserMap keeps only the attributes the client's app is
 * allowed to read through the API, and the result is written as a JSON object. A null user gives a
 * bare 401 with no body.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class OAuthGetUserProcessor implements IFederateMethodProcessor {
	private final static Logger logger = Logger.getLogger(OAuthGetUserProcessor.class);
	
	private IDSContext idsCtx;
	
	public OAuthGetUserProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String clientId = RequestUtil.getParameterAndTrim(
				request, "client_id");
		String clientSecret = RequestUtil.getParameterAndTrim(
				request, "client_secret");
		String accessToken = RequestUtil.getParameterAndTrim(
				request, "access_token");
		if(StringHelper.isEmpty(clientId)
				|| StringHelper.isEmpty(clientSecret)
				|| StringHelper.isEmpty(accessToken)) {
			// The message echoes each received value in brackets, so the caller can see which one
			// was empty.
			OAuthResponseHelper.error(response, 
					HttpServletResponse.SC_BAD_REQUEST, 
					new StringBuilder()
						.append("client_id")
						.append("[").append(clientId)
						.append("]").append(", ")
						.append("client_secret")
						.append("[").append(clientSecret)
						.append("]").append(", ")
						.append("access_token")
						.append("[").append(accessToken)
						.append("]").append(" can not be empty when getUser.").toString());
			return;
		}
		
		OAuthAccessToken oAuthAccessToken = new OAuthAccessToken();
		oAuthAccessToken.setAccessToken(accessToken);
		oAuthAccessToken.setAppKey(clientId);
		oAuthAccessToken.setAppSecret(clientSecret);
		User user;
		try {
			user = idsCtx.getFederatedAuthServer().getUser(oAuthAccessToken);
		} catch (IdMException e) {
			// The secret is masked as *** in this log and error text, but the access token is
			// shown.
			String message = new StringBuilder()
					.append("can not get User, clientId[").append(clientId)
					.append("], clientSecret[").append("***")
					.append("], accessToken[").append(accessToken)
					.append("]").toString();
			logger.error(message, e);
			OAuthResponseHelper.error(response, e, message);
			return;
		}
		if(logger.isDebugEnabled()) logger.debug(new StringBuilder()
			.append("get user[").append(user)
			.append("] by OAuthAccessToken[").append(oAuthAccessToken)
			.append("]").toString());
		
		if (user != null) {
			// get coApp's available attributes, and filter user's attributes by coApps attributes
			Map<String, String> userProps = new HashMap<String, String>();
			userProps = buildUserMap(user, clientId);
			
			String json = JSONUtil.toJSON((Object) userProps);
			// no-store and no-cache keep the profile response out of browser and proxy caches.
			response.setHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Content-Type", "application/json;charset=UTF-8");
			response.getWriter().write(json);
		} else {
			// Only the status is set; no JSON body is written for an unknown token.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
	
	/**
	 * Looks up the federated client for clientId and lists its fields allowed for API read. Each
	 * non-null user property is copied under the field's name. The finally block always adds
	 * userName, so on any IdMException the map is just {"userName": ...}, and userName overwrites
	 * an allowed field of the same name. Example: allowed fields email and phone, with phone null,
	 * gives {email: ..., userName: ...}.
	 */
	private Map<String, String> buildUserMap(User user, String clientId) {
		Map<String, String> userProps = new HashMap<String, String>();
		try {
			CoApp coApp = idsCtx.getServiceContext().getCoAppService().findAvailableFederatedClient(clientId);
			// Throwing here routes a missing app through the same catch, so the caller gets a
			// userName-only map rather than an error.
			if(coApp == null) {
				throw new IdMException(
						new StringBuilder()
						.append("coApp not Found by appKey[")
						.append(clientId).append("]").toString());
			}
			List<CustomField> attrs = idsCtx.getServiceContext().getUserGatewayService()
        			.listAllAllowed(coApp,
        					CustomFieldOperationType.OPERATION_TYPE_API_READ, 
        					true, true);
			for(CustomField customField : attrs) {
				String key = customField.getFieldName();
				String value = user.getProperty(customField);
				if(value != null) {
					userProps.put(key, value);
				}
			}
		} catch (IdMException e) {
			logger.error(new StringBuilder()
					.append("build user map error, clientId[").append(clientId)
					.append("] user[").append(user).append("]").toString(), e);
		} finally {
			// user is non-null here because service calls this only when user != null.
			userProps.put("userName", user.getUserName());
		}
		return userProps;
	}

}
