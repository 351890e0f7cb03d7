/*
 * Handles a remote delete-group request by name. It looks the group up through the group manager
 * and answers -14 if no group has that name, then asks the group service to delete it. Lookup
 * failures map to -4 with the exception message. Delete failures are logged with their stack trace
 * and also map to -4. Success returns code 0 with a message naming the group.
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

public class GroupDeleteAction extends GenericAction
{
	private static final Logger LOG = Logger.getLogger(GroupDeleteAction.class);
	private final static String SERVICE_NAME = "groupDelete";
	private final static String SERVICE_VERSION = "1.0";
	private final static String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException
	{
		String groupName = StringHelper.trim(getParameter(request, "groupName"));

		LOG.info(new StringBuilder("delete a group ,group info: groupName=[")
				.append(groupName).append("]").toString());

		IDSContext idsCtx = idmServer.getModelService();
		IGroupManager groupManager = idsCtx.getGroupManager();
		Group group = null;
		try
		{
			// The lookup serves only to give a distinct not-found error before deleting; the found
			// Group is not used afterwards.
			group = groupManager.findGroupByName(groupName);
		} catch (IdMException e1)
		{
			return super.getErrorResponseXML(-4,
					e1.getMessage(), GroupDeleteAction.class);
		}
		if (group == null)
		{
			return super.getErrorResponseXML(
					-14, new StringBuilder(
							"GroupName:").append(groupName).append("不存在！").toString(),
					GroupDeleteAction.class);
		}
		try
		{
			// Deletion is by name, not by the looked-up object. Catching Exception means runtime
			// failures also become a -4 response instead of propagating.
			idsCtx.getServiceContext().getGroupService().deleteGroup(groupName);
		} catch (Exception e)
		{
			LOG.error(
					new StringBuilder("delete[").append(groupName).append(
							"]group failed！").toString(), e);
			return getErrorResponseXML(-4, e
					.getMessage(), GroupDeleteAction.class);
		}

		// The code is 0 only when both the lookup and the delete succeeded.
		int responseCode = 0;
		String responseDesc = new StringBuilder("delete [").append(groupName)
				.append("] group successfully.").toString();
		
		LOG.info(new StringBuilder("delete [").append(groupName).append(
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
