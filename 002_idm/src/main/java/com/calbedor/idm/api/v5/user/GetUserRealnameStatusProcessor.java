/*
 * Answers whether a user has completed real-name verification, for a calling co-app. process first
 * checks that the co-app holds API-read permission on the user custom field named
 * "realNameStatus". If it does not, the response gets code -4 and no exception is thrown.
 * Otherwise it resolves the user by numeric id, or by name and source. It then fills the response
 * with code 0, the stored status as the result, and a description from the real-name
 * authentication service.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;

public class GetUserRealnameStatusProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(GetUserRealnameStatusProcessor.class);
	private static final String NAME = "getUserRealnameStatus";

	public GetUserRealnameStatusProcessor(final IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(final IAPIRequest apiRequest,
			final IAPIResponse apiResponse) throws IdMException {

		String coAppName = apiRequest.getCoAppName();
		CustomField realnameStatus = this.idsCtx
				.getCustomFieldMetaDataManager().findMetaDataByName(User.class,
						"realNameStatus");
		CoApp app = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
		// Permission is checked for this co-app against the field metadata found above, so reading
		// the status depends on access to that one field.
		boolean hasPermit = this.idsCtx.getUserGatewayManager().hasPermit(app,
				CustomFieldOperationType.OPERATION_TYPE_API_READ, realnameStatus);

		if (!hasPermit) {
			LOG.info("coapp [" + app + "] has no " + "api-read"
					+ " permit to user's realnamestatus. ");
			apiResponse.setCode(-4);
			apiResponse.setDescription("应用对用户实名状态无权限");
			return;
		}
		User user = null;
		// A missing or zero userId skips the id lookup, and an id that matches no user also falls
		// through to the name and source lookup below.
		int userId = apiRequest.getParameterAsInt("userId", 0);

		if (userId != 0) {
			user = this.idsCtx.getUserManager().findById(userId);
		}

		// userName is read outside the fallback block so the error log below can show it even when
		// only the id path ran.
		String userName = apiRequest.getParameter("userName", null);
		if (user == null) {
			String sourceName = apiRequest.getParameter("sourceName", null);
			user = this.idsCtx.getUserManager().findByName(userName, sourceName);
		}

		if (user == null) {
			LOG.error("user is null by userId [" + userId + "] or userName [" + userName + "].");
			throw new IdMException(-14,"用户不存在");
		} else {
			// The result carries the raw status stored on the user record, while the description
			// is computed separately by the service for the same user.
			String userRealnameStatus = user.getRealNameStatus();
			apiResponse.setCode(0);
			String description = this.idsCtx.getServiceContext()
					.getRealNameAuthenticationService()
					.getUserRealNameStatus(user);
			apiResponse.setDescription(description);
			apiResponse.setResult(userRealnameStatus);
			if (LOG.isDebugEnabled()) {
				LOG.debug("return [" + userRealnameStatus + "], apiResponse ["
						+ apiResponse + "]");
			}
		}
	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
