/*
 * Looks up a group in the user source named by sourceName and returns its data as response data
 * keys with code 1. The internal source is searched by groupName through the group service, a
 * directory source by groupDN, and any other source by groupName. If nothing is found, the data
 * keys stay null.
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

import org.apache.log4j.Logger;

/**
 * Desc: 同步创建组织对象<br/>
 */
public class SyncAddGroupProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger LOG = Logger.getLogger(SyncAddGroupProcessor.class);
    private static final String NAME = "syncAddGroupV5";

    public SyncAddGroupProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String coAppName = apiRequest.getCoAppName();
        String groupName = apiRequest.getParameter("groupName", "");
        String groupDN = apiRequest.getParameter("groupDN", "");
        String sourceName = apiRequest.getParameter("sourceName", "");

        LOG.info("SyncAddGroup, coAppName =" + coAppName + ", groupName=" + groupName + ", sourceName= " + sourceName + ", groupDN: " + groupDN);
        // source is consulted only when sourceName is not the internal source.
        UserSource source = idsCtx.getSourceMgr().getUserSource(sourceName);
        String[] responseData = null;
        Group newGroup = null;

        if (UserCreator.isInternalSource(sourceName)) {
            newGroup = idsCtx.getServiceContext().getGroupService().findGroupById(groupName);
        } else if (source.isDirectory()) {
            newGroup = idsCtx.getSourceMgr().getSourceAccessor(sourceName).findGroup(groupDN);
        } else {
            newGroup = idsCtx.getSourceMgr().getSourceAccessor(sourceName).findGroup(groupName);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("newGroup:" + newGroup);
        }

        if (newGroup != null) {
            // The group's data is flattened into a string array for the calling application named
            // by coAppName.
            responseData = ProcessorHelper.loadGroupInfoToArray(newGroup, coAppName, idsCtx);
            LOG.info("responseData = " + responseData);
        }

        // Code 1 is set whether or not a group was found, and callers see a missing group only as
        // null data keys.
        apiResponse.setCode(1);
        apiResponse.setDataKeys(responseData);

    }

    @Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
