/*
 * Withdraws a user's access to a collaborating application. process resolves the app and the user,
 * with sourceName defaulting to "ids_internal". It refuses with code 12 when the user has no
 * access to that app. Only then does it call reduceUserAccess, and it reports code 0 with a
 * description on success.
 */
package com.calbedor.idm.api.v5.permission;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.access.IAuthorityScopeService;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 取消用户访问应用
 * 
 */
public class ReduceUserAccessAppProcessor implements IAPIProcessor {

	private IDSContext idsCtx = null;

	private static final Logger LOG = Logger
			.getLogger(ReduceUserAccessAppProcessor.class);

	private static final String NAME = "reduceUserAccessApp";

	public ReduceUserAccessAppProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		String sourceName = apiRequest.getParameter("sourceName", null);
		String userName = apiRequest.getParameter("userName", null);
		String coAppName = apiRequest.getParameter("coAppName", null);
		

		// Same default source as the granting processor, so a call without sourceName looks the
		// user up in "ids_internal".
		if (StringHelper.isEmpty(sourceName)) {
			sourceName = "ids_internal";
		}

		IAuthorityScopeService authorityService = idsCtx.getAccessCtrl()
				.getAuthorityScopeService();

		if (LOG.isDebugEnabled()) {
			LOG.debug("ReduceUserAccessAppAction,sourceName=[" + sourceName
					+ "],userName=[" + userName + "],coAppName=[" + coAppName
					+ "]!");
		}

		CoApp coApp = idsCtx.getUIService().findCoAppByName(coAppName);

		if (coApp == null) {
			LOG.error("the coApp["+coAppName+"]is not exsit!");
			throw new IdMException(-14, "协作应用[" + coAppName + "]不存在 ！");
		}
		
		// The User object is needed only for the access check below; reduceUserAccess itself is
		// given the name and source.
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
		
		if( user == null ) {
			throw new IdMException(-14,"用户[" + userName + "]不存在");
		}
		
		// Checking first turns revoking a grant that does not exist into error 12 instead of
		// passing it on to reduceUserAccess.
		if( authorityService.hasAccessAuthority(user, coApp) == false ) {
			throw new IdMException(12,"用户[" + userName + "]没有应用[" + coAppName + "]的访问权限，无法取消！");
		}

		authorityService.reduceUserAccess(
				userName, sourceName, coApp.getCoAppId(), "Remote API",
				apiRequest.getAPIRequestContext());

		int responseCode = 0;
		String responseDesc = "success to reduce user access app!"
				+ "userName = [" + userName + "],coAppName = [" + coAppName
				+ "].";
		if (LOG.isDebugEnabled()) {
			LOG.debug(responseDesc);
		}
		apiResponse.setCode(responseCode);
		apiResponse.setDescription(responseDesc);
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}

}
