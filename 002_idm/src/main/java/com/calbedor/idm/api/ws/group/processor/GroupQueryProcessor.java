/*
 * Looks up one group through the group service and returns its fields as a single "&"/"="
 * delimited string with code 0. When no group is found it returns code -1 instead; both responses
 * are tagged with GroupQueryService. The incoming name is passed to findGroupById, and lookup
 * exceptions propagate to the caller.
 */
package com.calbedor.idm.api.ws.group.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.group.GroupQueryService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.Group;

import org.apache.log4j.Logger;

/**
 * 查询机构接口<br>
 * @功能描述 	查询机构信息
 */
public class GroupQueryProcessor {
	private static final Logger LOG = Logger.getLogger(GroupQueryService.class);

	public static String[] process(String groupName) throws Exception {
		// The guard skips building the message when debug logging is off.
		if (LOG.isDebugEnabled())
			LOG.debug("query a group ,group info: groupName=[" + groupName + "]");
		Group group = IdmServerFactory.getIdmServer().getModelService().getServiceContext().getGroupService()
				.findGroupById(groupName);
		if (group == null) {
			LOG.info("query a group failed!,group info: groupName=[" + groupName + "]");
			return ServiceUtil.getErrorResponse(-1, "组织[" + groupName + "]不存在！", GroupQueryService.class);
		}

		// The reply uses the key=value&key=value form that the add and edit operations parse, plus
		// groupTel, e.g. "groupName=a&displayName=b&...". Because of string concatenation, a null
		// field appears as the text null.
		String groupProperties = "groupName=" + group.getGroupName() + "&" + "displayName" + "="
				+ group.getDisplayName() + "&" + "parentGroupName" + "=" + group.getParentGroupName() + "&"
				+ "groupEmail" + "=" + group.getGroupMail() + "&" + "groupDesc" + "=" + group.getGroupDesc() + "&"
				+ "groupTel" + "=" + group.getGroupTel();

		LOG.info("query a group successfully!,group info: groupName=[" + groupName + "]," + "diaplayName=["
				+ group.getDisplayName() + "]," + "parentGroupName=[" + group.getParentGroupName() + "]"
				+ ",groupEmail=[" + group.getGroupMail() + "],groupDesc=[" + group.getGroupDesc() + "]"
				+ ",groupTel=[" + group.getGroupTel() + "]");

		return ServiceUtil.getSimpleResponse(0, groupProperties, GroupQueryService.class);

	}

}
