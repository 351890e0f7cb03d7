/*
 * Lists the groups one level below groupId through the group service and returns them under the
 * "groups" property. An empty outcome is reported as IdMException -9999.
 */
package com.calbedor.idm.api.v5.group;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QDirectSubGroupsProcessor implements IAPIProcessor {

    private IDSContext idsCtx;

    private static final Logger LOG = Logger.getLogger(QDirectSubGroupsProcessor.class);
    private static final String NAME = "qDirectSubGroups";

    public QDirectSubGroupsProcessor(IDSContext idsCtx) {
        this.idsCtx = idsCtx;
    }

    public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
        // groupId defaults to null and is passed to the service as it is.
        String groupId = apiRequest.getParameter("groupId", null);

        if (LOG.isDebugEnabled()) {
            LOG.debug("query direct sub groups by groupId ！ groupId = [" + groupId + "]");
        }

        // The empty list is only a placeholder, because the service result replaces it.
        List<Group> groups = new ArrayList<Group>();
        try {
            groups = idsCtx.getServiceContext().getGroupService().listSubGroupsOfNextLevel(groupId);
        } catch (IdMException e) {
            // A service error whose message contains this text is turned into code -9999 with the
            // same text. Other IdMExceptions are rethrown unchanged.
            if (e.getMessage().contains("组织为空, 无法获取其下一层级的子组织")) {
                throw new IdMException(-9999, "组织为空, 无法获取其下一层级的子组织");
            }else {
                throw e;
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("query direct sub groups :" + groups + " by groupId :" + groupId + "!");
        }

        // A null or empty list gives -9999 with an empty message, the same code used for an empty
        // result elsewhere in these processors.
        if (groups == null || groups.size() == 0) {
            throw new IdMException(-9999, "");
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("groups", groups);
        apiResponse.setProperties(properties);
    }

    @Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
