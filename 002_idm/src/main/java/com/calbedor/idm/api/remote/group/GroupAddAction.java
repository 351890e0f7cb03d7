/*
 * Handles a remote add-group request. It reads and trims five request parameters, logs them, and
 * rejects an empty group name with error code -6. Otherwise it builds a Group from the values and
 * passes it to the group service. On success it returns a simple response with code 0 and a
 * description naming the group. Exceptions from addGroup are not caught in this method and
 * propagate to the caller as IdMException or unchecked exceptions.
 */
package com.calbedor.idm.api.remote.group;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GroupAddAction extends GenericAction
{
	private static final Logger LOG = Logger.getLogger(GroupAddAction.class);
	private final static String SERVICE_NAME = "groupAdd";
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

		LOG.info(new StringBuilder("add a new group, group info: groupName=[")
				.append(groupName).append("],diaplayName=[").append(displayName)
				.append("],parentGroupName=[").append(parentGroupName)
				.append("],groupEmail=[").append(groupEmail).append("],groupDesc=[")
				.append(groupDesc).append("]").toString());

		// Only the name is required; the other four values go into the Group as they come back
		// from trimming.
		if (StringHelper.isEmpty(groupName))
		{
			return super.getErrorResponseXML(
					-6, "组织名为空",
					GroupAddAction.class);
		}

		Group group = new Group();
		group.setGroupName(groupName);
		group.setGroupMail(groupEmail);
		group.setGroupDesc(groupDesc);
		group.setParentGroupName(parentGroupName);
		group.setDisplayName(displayName);

		// This is the only place the group is stored; nothing before it checks for an existing
		// group of the same name.
		idmServer.getModelService().getServiceContext().getGroupService().addGroup(
				group);

		// A code of 0 marks success in the response.
		int responseCode = 0;
		String responseDesc = new StringBuilder("add [").append(groupName).append(
				"] group successfully.").toString();
	
		LOG.info(new StringBuilder("add group successfully! group info: groupName=")
				.append(groupName).append(",diaplayName: ").append(displayName)
				.append(",parentGroupName=").append(parentGroupName).toString());
		return getSimpleResponseXML(responseCode, responseDesc);
	}

	/**
	 * These four accessors supply the identity that GenericAction asks each action for. This
	 * action has no sequence id or schema, type "groupAdd" and version "1.0".
	 */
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
