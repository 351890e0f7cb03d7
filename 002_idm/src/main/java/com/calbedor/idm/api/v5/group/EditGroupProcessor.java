/*
 * Updates an existing group. It looks the group up by groupName or groupId, overlays the request
 * parameters onto the loaded object and saves it through the group service. It then writes an
 * operation log entry and answers code 0 naming the group's display name.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.api.v5.ProcessorHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class EditGroupProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger LOG = Logger.getLogger(EditGroupProcessor.class);
    private static final String NAME = "groupEdit";

    public EditGroupProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String groupId = apiRequest.getParameter("groupId", "");
        String groupName = apiRequest.getParameter("groupName", "");
        // Same fallback as the other group processors: groupId is used only when groupName is
        // empty.
        if (StringHelper.isEmpty(groupName)) {
            groupName = groupId;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("update group by manager,groupName = [" + groupName + "]!");
        }
        Group group = idsCtx.getServiceContext().getGroupService().findGroupById(groupName);

        // A missing group stops the request with code -14 before any request parsing or update
        // happens.
        if (group == null) {
            LOG.info("fail to query a group by groupName! groupName = [" + groupName + "]");
            throw new IdMException(-14, "机构编号[" + groupName + "]不存在！");
        }
        // The loaded group is passed in with the flag false, whereas AddGroupProcessor passes null
        // and true, so the request values are applied onto the stored object.
        group = ProcessorHelper.parseRequestToGroupObj(apiRequest, group, false, idsCtx);

        idsCtx.getServiceContext().getGroupService().updateGroup(group);
        // The label comes from sys.group.rootName and defaults to "机构". For group G1 the log text
        // becomes "更新机构G1".
        String rootName_label = idsCtx.getGlobalConfigMgr().getConfigValue("sys.group.rootName", "机构");
        RequestContext requestContext = apiRequest.getAPIRequestContext();
        // When the request has no RequestContext, null is logged in place of the request info.
        idsCtx.getLogManager().log("更新" + rootName_label + groupName, "SYSTEM", (byte) 7,
                apiRequest.getClientIP(), "", 0,
                apiRequest.getCoAppName(), "", "",
                LogUtil.getCaller(), requestContext == null ? null : requestContext.getRequestInfo(), "");

        LOG.info("success to update group by groupName = [" + groupName + "]!");
        apiResponse.setCode(0);
        // The description uses the updated display name, while the log entry above uses groupName.
        apiResponse.setDescription("管理员编辑机构：[" + group.getDisplayName() + "] 成功!");
    }

	@Override
	public String getServiceName() throws IdMException {		
		return NAME;
	}
}
