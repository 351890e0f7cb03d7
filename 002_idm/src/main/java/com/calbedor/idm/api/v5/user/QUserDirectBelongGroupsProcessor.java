/*
 * Returns the groups a user belongs to directly, but only after that user's name and password
 * authenticate for the calling co-app and client IP. Authentication failure ends the call before
 * any group lookup, and an empty result is reported as an error rather than as an empty list.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QUserDirectBelongGroupsProcessor implements IAPIProcessor {
	private IDSContext idsCtx;

	private static final Logger LOG = Logger.getLogger(QUserDirectBelongGroupsProcessor.class);
	private static final String NAME = "qDirectGroupsByUser";

	public QUserDirectBelongGroupsProcessor(final IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	@SuppressWarnings({"rawtypes", "unchecked" })
	public void process(IAPIRequest request, IAPIResponse response)
			throws IdMException {
		String sourceName = request.getParameter("sourceName", null);
		String userName = request.getParameter("userName", null);
		String password = request.getParameter("password", null);
		if (LOG.isDebugEnabled()) {
			LOG.debug("query user groups ,sourceName=[" + sourceName+",userName=[" + userName+"]!");  
		}
		
		IAuthnRequest authRequest = null;
		try {
			authRequest = new SimpleAuthnRequest(
					"userName", userName, password,
					sourceName, request.getCoAppName(),
					request.getClientIP(), "");
			// Authentication only gates the call. Any IdMException it throws is rethrown with code
			// -8 and the same message, so a wrong password never reaches the lookups below.
			this.idsCtx.getLoginController().authenticate(authRequest);
		} catch (IdMException e) {
			throw new IdMException(-8, e.getMessage());
		}
			
		// The user is looked up again by name and source through the user service once
		// authentication has passed.
		User user = this.idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
		
		List<Group> groups = this.idsCtx.getServiceContext().getGroupService().listDirectGroupsByUser(user);
		
		//for debug
		if (LOG.isDebugEnabled()) {
			LOG.debug("query user groups :" + groups + " by userName :" + userName + "!");
		}
		
		// A null or empty group list becomes error -9999 with an empty message, not a successful
		// empty response.
		if(groups == null || groups.size() == 0){
			throw new IdMException(-9999, "");
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("groups", groups);
		response.setProperties(properties);
	}

	public String getServiceName() throws IdMException {
		return QUserDirectBelongGroupsProcessor.NAME;
	}
}
