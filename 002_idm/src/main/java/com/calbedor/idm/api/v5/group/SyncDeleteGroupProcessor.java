/*
 * Looks up a group that a sync-delete request names and reports its details back to the caller.
 * The lookup key depends on the source. An internal source is searched by id through the group
 * service, a directory source by DN, and any other source by group name. A found group is turned
 * into data keys by ProcessorHelper. Otherwise a three-entry fallback is built from the request
 * values, and the response code is 1 in both cases.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.UserCreator;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SyncDeleteGroupProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(SyncDeleteGroupProcessor.class);
	private static final String NAME = "syncDelGroupV5";

	public SyncDeleteGroupProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String groupName = apiRequest.getParameter("groupName", "");
		String groupDN = apiRequest.getParameter("groupDN", "");
		String sourceName = apiRequest.getParameter("sourceName", "");

		if (LOG.isDebugEnabled()) {
			LOG
					.debug("SyncDeleteGroup, coAppName =" + coAppName
							+ ", groupName=" + groupName + ", sourceName="
							+ sourceName + ", groupDN: " + groupDN);
		}

		// The source record is only consulted when the name is not internal. Its directory flag
		// decides whether groupDN or groupName is the lookup key.
		UserSource source = idsCtx.getSourceMgr().getUserSource(sourceName);
		Group group = null;
		if (UserCreator.isInternalSource(sourceName))
			group = idsCtx.getServiceContext().getGroupService()
					.findGroupById(groupName);
		else if (source.isDirectory())
			group = idsCtx.getSourceMgr().getSourceAccessor(sourceName)
					.findGroup(groupDN);
		else {
			group = idsCtx.getSourceMgr().getSourceAccessor(sourceName)
					.findGroup(groupName);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("newGroup:" + group);
		}

		// Stays null only until one of the two branches below fills it, so the response always
		// carries data keys.
		String[] responseData = null;
		if (group != null) {
			responseData = ProcessorHelper.loadGroupInfoToArray(group,
					coAppName, idsCtx);
			LOG.info("responseData = " + responseData);
		} else {
			// When no group is found, the caller still gets enough to identify it. Both entries
			// reuse groupName, e.g. groupName "g1" gives [coAppName, "groupId:g1",
			// "groupName:g1"].
			ArrayList groupInfos = new ArrayList();
			groupInfos.add(coAppName);
			groupInfos.add("groupId:" + groupName);
			groupInfos.add("groupName:" + groupName);
			responseData = (String[]) groupInfos.toArray(new String[groupInfos
					.size()]);
			LOG.info("responseData = " + responseData);
		}
		LOG.info("responseData = " + responseData);
		// Code 1 is set whether or not the group was found; only the data keys differ.
		apiResponse.setCode(1);
		apiResponse.setDataKeys(responseData);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
