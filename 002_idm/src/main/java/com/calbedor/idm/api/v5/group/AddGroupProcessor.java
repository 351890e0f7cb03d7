/*
 * Creates a group from request parameters through the group service and answers code 0 with the
 * new group's name as the description.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.group.IGroupService;

import org.apache.log4j.Logger;

public class AddGroupProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger LOG = Logger.getLogger(AddGroupProcessor.class);
    private static final String NAME = "groupAdd";

    public AddGroupProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    @Override
    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {

        Group group = null;
        try {
            // Any exception thrown while building the group from the request, of whatever type,
            // becomes IdMException -6 carrying the original message.
            group = ProcessorHelper.parseRequestToGroupObj(apiRequest, null, true, idsCtx);
        } catch (Exception e) {
            throw new IdMException(-6, e.getMessage());
        }

        IGroupService groupService = idsCtx.getServiceContext().getGroupService();
        // Failures from addGroup are not wrapped and propagate unchanged.
        groupService.addGroup(group);

        // The name is read after addGroup, so it reflects the group as it was passed to the
        // service.
        String groupName = group.getGroupName();
        LOG.info("success to add group[" + group.getDisplayName() + "] by manager!");
        apiResponse.setCode(0);
        apiResponse.setDescription(groupName);
    }

	@Override
	public String getServiceName() throws IdMException {		
		return NAME;
	}
}
