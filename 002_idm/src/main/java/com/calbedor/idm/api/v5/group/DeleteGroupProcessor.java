/*
 * Deletes one group, chosen by groupName or else groupId, through the group service and answers
 * code 0 with a success description.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * Desc: 删除机构的api<br/>
 */
public class DeleteGroupProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger LOG = Logger.getLogger(DeleteGroupProcessor.class);
    private static final String NAME = "groupDelete";

    public DeleteGroupProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String groupId = apiRequest.getParameter("groupId", "");
        String groupName = apiRequest.getParameter("groupName", "");
        // groupName wins when both are given. For example, groupId=G1 with no groupName deletes
        // G1. With neither parameter, deleteGroup receives an empty string.
        if(StringHelper.isEmpty(groupName)) {
            groupName = groupId;
        }

        LOG.info("remove group by groupName = [" + groupName + "]!");
        try {
            idsCtx.getServiceContext().getGroupService().deleteGroup(groupName);
            LOG.info("success to remove group by groupName = [" + groupName + "]!");
            apiResponse.setCode(0);
            apiResponse.setDescription("管理员删除机构：[" + groupName + "] 成功!");
        } catch(IdMException e) {
            LOG.info("fail to remove group by groupName = [" + groupName + "]!");
            // Only IdMException is caught. It is rethrown as code -4 with the service's message,
            // and any other exception passes through unchanged.
            throw new IdMException(-4, e.getMessage());
        }
    }

	@Override
	public String getServiceName() throws IdMException {		
		return NAME;
	}
}
