/*
 * Answers a remote group query with an XML description of one group. It takes the groupName
 * parameter and fetches the group through the group service; on a miss it returns GenericAction's
 * empty response. On a hit it builds a dom4j document whose "response" root, typed "entry", holds
 * one Group element with six child values. It then passes that root element to getResponseXML.
 */
package com.calbedor.idm.api.remote.group;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GroupQueryAction extends GenericAction
{
	private static final Logger LOG = Logger.getLogger(GroupQueryAction.class);
	private final static String SERVICE_NAME = "groupQuery";
	private final static String SERVICE_VERSION = "1.0";
	private final static String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException
	{
		// Unlike the add, edit and delete actions, this value is not trimmed, so surrounding
		// spaces reach the lookup unchanged.
		String groupName = getParameter(request, "groupName");

		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuilder("query a group ,group info: groupName=[")
					.append(groupName).append("]").toString());
		}

		// The groupName value is what gets passed to findGroupById. An exception thrown here is
		// not caught and leaves the method.
		Group group = idmServer.getModelService().getServiceContext()
				.getGroupService().findGroupById(groupName);

		if (group == null)
		{
			LOG.info(new StringBuilder(
					"query a group failed!,group info: groupName=[").append(groupName)
					.append("]").toString());
			// A missing group is not an error response: it is logged at info level and answered
			// with an empty response.
			return super.getEmptyResponseXML();
		}

		LOG.info(new StringBuilder(
				"query a group successfully!,group info: groupName=[").append(
				groupName).append("]").toString());
		return getResponseXML(createGroupResponse(group).getRootElement());
	}

	/**
	 * A fresh document is built on each call, so requests do not share elements; only its root is
	 * handed on.
	 */
	private Document createGroupResponse(Group group)
	{
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		createGroupResponse(rootElement, group);
		return document;
	}

	/**
	 * The order of the buildXMLData calls fixes the order of the child elements in the Group
	 * element.
	 */
	private void createGroupResponse(Element rootElement, Group group)
	{		
		Element groupElement = rootElement.addElement("Group");
		ActionResponseHelper.buildXMLData("groupName", group.getGroupName(),
				groupElement);
		ActionResponseHelper.buildXMLData("displayName", group.getDisplayName(),
		 		groupElement);
		ActionResponseHelper.buildXMLData("groupEmail", group.getGroupMail(),
		 		groupElement);
		ActionResponseHelper.buildXMLData("parentGroupName", group
				.getParentGroupName(), groupElement);
		// Level is numeric, so it is turned into text with String.valueOf, for example 2 becomes
		// "2".
		ActionResponseHelper.buildXMLData("level", String.valueOf(group
				.getLevel()), groupElement);
		ActionResponseHelper.buildXMLData("groupDesc", group.getGroupDesc(),
				groupElement);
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
