/*
 * Authenticates a user name and password against an identity source through the server's model
 * authenticator, and turns the outcome into a web-service response array built by ServiceUtil.
 * process logs the attempt, delegates to authUser, and answers code 0 on success or -1 on failure.
 * authUser is also called by the edit and query processors to check a caller's credentials before
 * they do any work.
 */
package com.calbedor.idm.api.ws.user.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.user.UserAuthService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.model.auth.IdMAuthenticator;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;

import org.apache.log4j.Logger;

/**
 * 用户认证接口
 * 
 */
public class UserAuthProcessor {
	private static final Logger LOG = Logger.getLogger(UserAuthProcessor.class);

	public static String[] process(String userName, String password, String sourceName) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("user auth ,sourceName=[").append(sourceName).append("] ,userName=[")
					.append(userName).append("]!").toString());
		}

		if (authUser(sourceName, userName, password)) { // 认证通过
			LOG.info(new StringBuilder("user auth successfully!userName=[").append(userName).append("]!").toString());
			return ServiceUtil.getSimpleResponse(0, new StringBuilder("用户[")
					.append(userName).append("]认证通过!").toString(), UserAuthService.class);
		}

		return ServiceUtil.getErrorResponse(-1, new StringBuilder("用户[")
				.append(userName).append("]认证失败！").toString(), UserAuthService.class);
	}

	/**
	 * Returns true only when the authenticator returns a result whose isPass is true. A failed
	 * check and any exception both yield false, but only the exception is logged, so callers
	 * cannot tell the two apart.
	 */
	protected static boolean authUser(String sourceName, String userName, String password) {
		IdMAuthenticator authenticator = IdmServerFactory.getIdmServer().getModelService().getAuthenticator();
		IAuthnRequest authRequest = new SimpleAuthnRequest(userName, password, sourceName, "ids", null);
		try {
			IAuthnResult result = authenticator.authenticate(authRequest);
			if (!result.isPass()) {
				return false;
			}
		} catch (Exception e) {
			LOG.error(new StringBuilder("the user[").append(userName).append("]authentication failed!, ").toString(), e);
			return false;
		}

		return true;
	}
}
