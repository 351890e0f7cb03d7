/*
 * Parses a delimited property string into a map, reads five group fields from it, and rejects the
 * request with code -1 when the group name is empty. Otherwise it builds a Group and passes it to
 * the group service reached through the server's model service. Success is reported as code 0
 * through ServiceUtil's simple response, tagged with GroupAddService. Exceptions from parsing or
 * from addGroup are not caught here and reach the caller.
 */
package com.calbedor.idm.api.ws.group.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.group.GroupAddService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

public class GroupAddProcessor {

	private static final Logger LOG = Logger.getLogger(GroupAddProcessor.class);

	/**
	 * The splitters go straight to String2Map, so "groupName=a&groupDesc=b" with "&" and "="
	 * yields groupName "a" and groupDesc "b".
	 */
	public static String[] process(String groupProperties, String outerSpliter, String innerSpliter) throws Exception {

		Map userMap = StringHelper.String2Map(groupProperties, outerSpliter, innerSpliter);
		String groupName = StringHelper.trim((String) userMap.get("groupName"));
		String groupDesc = StringHelper.trim((String) userMap.get("groupDesc"));
		String groupEmail = StringHelper.trim((String) userMap.get("groupEmail"));
		String displayName = StringHelper.trim((String) userMap.get("displayName"));
		String parentGroupName = StringHelper.trim((String) userMap.get("parentGroupName"));

		LOG.info("add a new group, group info: groupName=[" + groupName + "]," + "diaplayName=[" + displayName + "],"
				+ "parentGroupName=[" + parentGroupName + "]," + "groupEmail=[" + groupEmail + "]," + "groupDesc=["
				+ groupDesc + "]");
		// Only the name is checked; email, description, display name and parent are set on the
		// Group as they arrived.
		if (StringHelper.isEmpty(groupName)) {
			return ServiceUtil.getErrorResponse(-1, "机构名为空", GroupAddService.class);
		}

		Group group = new Group();
		group.setGroupName(groupName);
		group.setGroupMail(groupEmail);
		group.setGroupDesc(groupDesc);
		group.setParentGroupName(parentGroupName);
		group.setDisplayName(displayName);

		IDSContext idsCtx = IdmServerFactory.getIdmServer().getModelService();

		idsCtx.getServiceContext().getGroupService().addGroup(group);
		int responseCode = 0;
		String responseDesc = "add [" + groupName + "] group successfully.";
		LOG.info("add group successfully! group info: groupName=" + groupName + ",diaplayName: " + displayName
				+ ",parentGroupName=" + parentGroupName);
		return ServiceUtil.getSimpleResponse(responseCode, responseDesc, GroupAddService.class);
	}
}
