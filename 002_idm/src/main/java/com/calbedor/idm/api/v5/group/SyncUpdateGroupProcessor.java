/*
 * Looks up a group named in a sync-update request and returns its details as response data keys.
 * An internal source is searched by id through the group service, and any other source through its
 * accessor by name. There is no DN-based path here. The response code is always 1.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.UserCreator;

import org.apache.log4j.Logger;

public class SyncUpdateGroupProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(SyncUpdateGroupProcessor.class);
	private static final String NAME = "syncUpdateGroupV5";

	public SyncUpdateGroupProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String groupName = apiRequest.getParameter("groupName", "");
		String sourceName = apiRequest.getParameter("sourceName", "");
		LOG
				.info("SyncAddGroup, coAppName =" + coAppName + ", groupName="
						+ groupName + ", sourceName= " + sourceName);

		String[] responseData = null;
		Group newGroup = null;
		// The same groupName value serves as the id for internal sources and as the name for
		// external ones.
		if (UserCreator.isInternalSource(sourceName))
			newGroup = idsCtx.getServiceContext().getGroupService()
					.findGroupById(groupName);
		else {
			newGroup = idsCtx.getSourceMgr().getSourceAccessor(
					sourceName).findGroup(groupName);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("newGroup:" + newGroup);
		}

		// If no group is found, responseData stays null and the response still reports code 1 with
		// null data keys.
		if (newGroup != null) {
			responseData = ProcessorHelper.loadGroupInfoToArray(newGroup,
					coAppName, idsCtx);
			LOG.info("responseData = " + responseData);
		}
		apiResponse.setCode(1);
		apiResponse.setDataKeys(responseData);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
