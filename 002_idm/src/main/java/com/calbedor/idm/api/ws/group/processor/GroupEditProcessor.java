/*
 * Updates an existing group from a delimited property string parsed the same way as in the add
 * path. The group is loaded by name through the group manager, non-null fields are copied onto the
 * loaded object, and the group service saves it. Lookup and update exceptions become code -2
 * responses carrying the exception message, a missing group becomes -1, and success is 0, all
 * tagged with GroupEditService. The name serves only as the lookup key and is never reassigned.
 */
package com.calbedor.idm.api.ws.group.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.group.GroupEditService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 机构编辑 GroupEditService<br>
 * 
 * @功能描述 根据机构名保存机构信息
 */
public class GroupEditProcessor {

	private static final Logger LOG = Logger.getLogger(GroupAddProcessor.class);

	public static String[] process(String groupProperties, String outerSpliter, String innerSpliter)
			throws Exception {

		// Same key=value format as the add operation, e.g. "groupName=a&displayName=b" split with
		// "&" and "=".
		Map userMap = StringHelper.String2Map(groupProperties, outerSpliter, innerSpliter);
		String groupName = StringHelper.trim((String) userMap.get("groupName"));
		String groupDesc = StringHelper.trim((String) userMap.get("groupDesc"));
		String groupEmail = StringHelper.trim((String) userMap.get("groupEmail"));
		String displayName = StringHelper.trim((String) userMap.get("displayName"));
		String parentGroupName = StringHelper.trim((String) userMap.get("parentGroupName"));

		LOG.info("edit a group ,group info: groupName=[" + groupName + "]," + "groupDesc=[" + groupDesc + "],"
				+ "groupEmail=[" + groupEmail + "],displayName=[" + displayName + "]," + "parentGroupName=["
				+ parentGroupName + "]");

		IDSContext idsCtx = IdmServerFactory.getIdmServer().getModelService();
		IGroupManager groupManager = idsCtx.getGroupManager();
		Group group = null;
		try {
			group = groupManager.findGroupByName(groupName);
		} catch (Exception e1) {
			return ServiceUtil.getErrorResponse(-2, e1.getMessage(), GroupEditService.class);
		}
		if (group == null) {
			return ServiceUtil.getErrorResponse(-1, "GroupName:" + groupName + "不存在！", GroupEditService.class);
		}
		// Each field is applied only when non-null, giving partial updates: if only the email
		// comes back non-null, just the mail changes and the stored description, display name and
		// parent stay as they were.
		if (groupDesc != null) {
			group.setGroupDesc(groupDesc);
		}
		if (groupEmail != null) {
			group.setGroupMail(groupEmail);
		}
		if (displayName != null) {
			group.setDisplayName(displayName);
		}
		if (parentGroupName != null) {
			group.setParentGroupName(parentGroupName);
		}
		try {
			// The object saved is the one loaded from the manager, so fields this request never
			// touches are written back with their stored values.
			idsCtx.getServiceContext().getGroupService().updateGroup(group);
		} catch (Exception e) {
			LOG.error("edit [" + groupName + "]group failed！", e);
			return ServiceUtil.getErrorResponse(-2, e.getMessage(), GroupEditService.class);
		}
		int responseCode = 0;
		String responseDesc = "edit group [" + groupName + "] successfully.";
		LOG.info("edit group [" + groupName + "] successfully!");
		return ServiceUtil.getSimpleResponse(responseCode, responseDesc, GroupEditService.class);
	}
}
