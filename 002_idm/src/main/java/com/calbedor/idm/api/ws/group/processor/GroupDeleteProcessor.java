/*
 * Deletes a group by name only after confirming it exists. The group manager looks it up first: a
 * lookup exception becomes code -2 with its message, and a null result becomes code -1. Only then
 * does the group service delete it. A delete failure is logged and returned as -2, and success
 * returns 0, all tagged with GroupDeleteService.
 */
package com.calbedor.idm.api.ws.group.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.group.GroupDeleteService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.IGroupManager;

import org.apache.log4j.Logger;

/**
 * 机构删除接口GroupDeleteService<br>
 * @功能描述 根据组织名删除组织
 */
public class GroupDeleteProcessor {
	private static final Logger LOG = Logger.getLogger(GroupAddProcessor.class);

	public static String[] process(String groupName) throws Exception {

		LOG.info("delete a group ,group info: groupName=[" + groupName + "]");

		IDSContext idsCtx = IdmServerFactory.getIdmServer().getModelService();
		IGroupManager groupManager = idsCtx.getGroupManager();
		Group group = null;
		try {
			group = groupManager.findGroupByName(groupName);
		} catch (Exception e1) {
			return ServiceUtil.getErrorResponse(-2, e1.getMessage(), GroupDeleteService.class);
		}
		// Checking existence first lets a missing group be reported as -1, distinct from the -2
		// used for service failures.
		if (group == null) {
			return ServiceUtil.getErrorResponse(-1, "GroupName:" + groupName + "不存在！", GroupDeleteService.class);
		}
		try {
			idsCtx.getServiceContext().getGroupService().deleteGroup(groupName);
		} catch (Exception e) {
			LOG.error("delete[" + groupName + "]group failed！", e);
			return ServiceUtil.getErrorResponse(-2, e.getMessage(), GroupDeleteService.class);
		}
		int responseCode = 0;
		String responseDesc = "delete group [" + groupName + "] successfully.";
		LOG.info("delete group [" + groupName + "] successfully!");
		return ServiceUtil.getSimpleResponse(responseCode, responseDesc, GroupDeleteService.class);
	}
}
