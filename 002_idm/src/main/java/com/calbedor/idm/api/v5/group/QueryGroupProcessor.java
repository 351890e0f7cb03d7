/*
 * Finds a single group, by groupName or groupId when either is set and otherwise by
 * groupDisplayNameDN. The group is returned as a one-element list under the "groups" property.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Desc: 查询组织的信息<br/>
 */
public class QueryGroupProcessor implements IAPIProcessor {

    private IDSContext idsCtx;
    private static final Logger LOG = Logger.getLogger(QueryGroupProcessor.class);
    /**
     * One string holds three comma-separated service names.
     */
    private static final String NAME =
            "groupQuery,groupQueryByGroupId,groupQueryByGroupDisplayNameDN";

    public QueryGroupProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        String groupId = apiRequest.getParameter("groupId", "");
        String groupName = apiRequest.getParameter("groupName", "");
        String groupDisplayNameDN = apiRequest.getParameter("groupDisplayNameDN", "");
        // After this fallback, groupName holds groupId whenever groupName was empty.
        if(StringHelper.isEmpty(groupName)) {
            groupName = groupId;
        }

        Group group = null;
        // The ID lookup always uses groupName. The DN lookup runs only when both groupId and
        // groupName are empty; for example, a request carrying only groupDisplayNameDN takes the
        // else branch.
        if (!StringHelper.isEmpty(groupId) || !StringHelper.isEmpty(groupName)) {
            group = idsCtx.getServiceContext().getGroupService().findGroupById(groupName);
        } else {
            group = idsCtx.getServiceContext().getGroupService().findGroupByGroupDisplayNameDN(groupDisplayNameDN);
        }

        if (group == null) {
            LOG.info("query a group failed!,group info:groupId, groupName,groupDisplayNameDN:(" +
                    groupId + "," + groupName + "," + groupDisplayNameDN + ")");
            // Not found is reported as code -9999 with an empty message.
            throw new IdMException(-9999, "");
        }

        // 将查询到的组织放入列表
        List<Group> groups = new ArrayList<Group>();
        groups.add(group);

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("groups", groups);

        LOG.info("query a group success!,group info:groupId, groupName,groupDisplayNameDN:(" +
                groupId + "," + groupName + "," + groupDisplayNameDN + ")");
        apiResponse.setProperties(properties);
    }

    @Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
