/*
 * Handles a remote edit-group request. It reads and trims the group name and four optional fields,
 * loads the existing group by name, applies only the fields that were supplied, and saves the
 * group through the group service. Lookup or update failures give -4, a missing group gives -14,
 * and success gives 0 with a message naming the group.
 */
package com.calbedor.idm.api.remote.group;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GroupEditAction extends GenericAction
{
	private static final Logger LOG = Logger.getLogger(GroupEditAction.class);
	private final static String SERVICE_NAME = "groupEdit";
	private final static String SERVICE_VERSION = "1.0";
	private final static String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException
	{
		String groupName = StringHelper.trim(getParameter(request, "groupName"));
		String groupDesc = StringHelper.trim(getParameter(request, "groupDesc"));
		String groupEmail = StringHelper.trim(getParameter(request, "groupEmail"));
		String displayName = StringHelper
				.trim(getParameter(request, "displayName"));
		String parentGroupName = StringHelper.trim(getParameter(request,
				"parentGroupName"));

		LOG.info(new StringBuilder("edit a group ,group info: groupName=[").append(
				groupName).append("],groupDesc=[").append(groupDesc).append(
				"],groupEmail=[").append(groupEmail).append("],displayName=[")
				.append(displayName).append("],parentGroupName=[").append(
						parentGroupName).append("]").toString());
		IDSContext idsCtx = idmServer.getModelService();
		IGroupManager groupManager = idsCtx.getGroupManager();
		Group group = null;
		try
		{
			// The group must already exist; its stored values are the base that the request's
			// fields overwrite.
			group = groupManager.findGroupByName(groupName);
		} catch (IdMException e1)
		{
			return super.getErrorResponseXML(-4,
					e1.getMessage(), GroupEditAction.class);
		}
		if (group == null)
		{
			return super.getErrorResponseXML(
					-14, new StringBuilder(
							"GroupName:").append(groupName).append("不存在！").toString(),
					GroupEditAction.class);
		}

		// A null field leaves the stored value unchanged, so a client can send just the fields it
		// wants to change. For example, a request with only groupName=a and groupDesc=x updates
		// the description and keeps a's email, display name and parent.
		if (groupDesc != null)
			group.setGroupDesc(groupDesc);
		if (groupEmail != null)
			group.setGroupMail(groupEmail);
		if (displayName != null)
			group.setDisplayName(displayName);
		// Changing the parent goes through the same null check, so omitting parentGroupName keeps
		// the group where it is.
		if (parentGroupName != null)
			group.setParentGroupName(parentGroupName);

		try
		{
			// The whole modified object is saved. Any exception, including unchecked ones, is
			// logged with its stack trace and returned as -4 with its message.
			idsCtx.getServiceContext().getGroupService().updateGroup(group);
		} catch (Exception e)
		{
			LOG.error(
					new StringBuilder("edit [").append(groupName).append(
							"]group failed！").toString(), e);
			return getErrorResponseXML(-4, e
					.getMessage(), GroupEditAction.class);
		}

		int responseCode = 0;
		String responseDesc = new StringBuilder("edit [").append(groupName).append(
				"] group successfully.").toString();
	
		LOG.info(new StringBuilder("edit [").append(groupName).append(
				"] group successfully!").toString());
		return getSimpleResponseXML(responseCode, responseDesc);
	}

	protected String getSequenceId()
	{
		return "";
	}

	protected String getServiceSchema()
	{
		return SERVICE_SCHEMA;
	}

	public String getServiceType()
	{
		return SERVICE_NAME;
	}

	protected String getServiceVersion()
	{
		return SERVICE_VERSION;
	}

}
