/*
 * Shared XML builders for group query actions. A single group or a list of groups becomes a dom4j
 * document with a "response" root of type "entry" and one Group element per group. Each Group
 * element carries the name under groupId, display name, mail, parent id, phone, description, an
 * end-node flag, and a string of custom field values from getGroupCustomFieldValues. The four
 * accessor methods here all return null.
 */
package com.calbedor.idm.api.remote.manage.group;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AbstractGroupQueryAction extends GenericAction{

	public Document createGroupResponse(Group group) throws IdMException
	{
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		createGroupResponse(rootElement, group);
		return document;
	}
	
	/**
	 * Unlike GroupQueryAction, this writes the numeric parent id rather than the parent name.
	 * String.valueOf turns the id and the boolean flag into text such as "true". An IdMException
	 * from getGroupCustomFieldValues is passed on to the caller.
	 */
	public void createGroupResponse(Element rootElement, Group group)
			throws IdMException
	{
		Element groupElement = rootElement.addElement("Group");
		ActionResponseHelper.buildXMLData("groupId", group.getGroupName(),groupElement);
		ActionResponseHelper.buildXMLData("groupDisplayName", group.getDisplayName(),
				groupElement);
		ActionResponseHelper.buildXMLData("groupEmail", group.getGroupMail(),
				groupElement);
		ActionResponseHelper.buildXMLData("parentGroupId", String.valueOf(group.getParentId()),
				groupElement);
		ActionResponseHelper.buildXMLData("groupTel", group.getGroupTel(), groupElement);
		ActionResponseHelper.buildXMLData("groupDesc", group.getGroupDesc(),
				groupElement);
		ActionResponseHelper.buildXMLData("nextNodeIsEndNode",String.valueOf(group.isNextNodeIsEndNode()), groupElement);
		
		// 添加组织自定义字段的查询结果
		String allCustomFieldStr=getGroupCustomFieldValues(group);
		ActionResponseHelper.buildXMLData("allCustomField",allCustomFieldStr, groupElement);
	}
	
	/**
	 * Repeats the per-group logic of createGroupResponse inline for each list element, so a change
	 * to one must be made in both. An empty list yields a root with no Group children.
	 */
	public Document createGroupsResponseXML(List groups)throws IdMException{
		
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		for(int i=0;i<groups.size();i++){
		Element groupElement = rootElement.addElement("Group");
		// The cast requires every list element to be a Group.
		Group group=(Group) groups.get(i);
		ActionResponseHelper.buildXMLData("groupId", group.getGroupName(), groupElement);
		ActionResponseHelper.buildXMLData("groupDisplayName", group.getDisplayName(),
				groupElement);
		ActionResponseHelper.buildXMLData("groupEmail", group.getGroupMail(),
				groupElement);
		ActionResponseHelper.buildXMLData("parentGroupId", String.valueOf(group.getParentId()),
				groupElement);
		ActionResponseHelper.buildXMLData("groupTel", group.getGroupTel(), groupElement);
		ActionResponseHelper.buildXMLData("groupDesc", group.getGroupDesc(),
				groupElement);
		ActionResponseHelper.buildXMLData("nextNodeIsEndNode",String.valueOf(group.isNextNodeIsEndNode()), groupElement);
		
		// 添加组织自定义字段的查询结果
		String allCustomFieldStr=getGroupCustomFieldValues(group);
		ActionResponseHelper.buildXMLData("allCustomField",allCustomFieldStr, groupElement);
		}
		return document;
	}

	/**
	 * These return null rather than the empty strings that the group actions above return.
	 */
	@Override
	protected String getSequenceId() {
		return null;
	}

	@Override
	protected String getServiceSchema() {
		return null;
	}

	@Override
	protected String getServiceVersion() {
		return null;
	}

	@Override
	public String doService(HttpServletRequest request) throws IdMException {
		return null;
	}
}
