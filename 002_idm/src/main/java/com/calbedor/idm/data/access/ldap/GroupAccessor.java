/*
 * Maps Group objects to and from LDAP entries of the idsGroup object class. attrsToObject reads a
 * search result into a Group, and objectToAttrs builds the attribute set that save and update
 * write. Both use the attribute name configured under GROUPOBJ_groupName for the group name. save,
 * update and remove all derive the entry's DN through getDN, which places the group named EveryOne
 * directly under the base DN. Searches build a SearchFilter and pass it to the inherited filter
 * and find methods.
 */
package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.LdapHelper;
import com.calbedor.idm.util.StringHelper;

import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class GroupAccessor extends ObjectAccessor {

	private static final Logger LOG = Logger.getLogger(GroupAccessor.class);

	/**
	 * Configured name of the attribute that holds the group name; it also serves as the RDN
	 * attribute when DNs are built.
	 */
	private String groupNameAttrName;

	public GroupAccessor(Properties cfgProps) {
		super(cfgProps);
		groupNameAttrName = cfgProps.getProperty("GROUPOBJ_groupName");
	}

	String[] getObjectClassAttributeNames() {
		return new String[] { "idsGroup", "organizationalUnit", "top" };
	}

	// 将LDAP读出的属性值复制到对象中
	public Object attrsToObject(SearchResult sr) throws NamingException {
		Attributes attrs = sr.getAttributes();
		Group group = new Group();
		// Attributes.get returns null for an absent attribute, so an entry without the name
		// attribute throws here; the other fields are read through LdapHelper.
		group.setGroupName((String) attrs.get(groupNameAttrName).get());
		group.setLevel(LdapHelper.getAttrValueAsInt(attrs, "groupLevel"));
		group.setParentGroupName(LdapHelper.getAttrValue(attrs,
				"parentGroupName"));
		group.setGroupDesc(LdapHelper.getAttrValue(attrs, "description"));
		group.setGroupMail(LdapHelper.getAttrValue(attrs, "mail"));
		group.setDisplayName(LdapHelper.getAttrValue(attrs,
				"idsGroupDisplayName"));
		group.setDisplayOrder(LdapHelper
				.getAttrValueAsInt(attrs, "displayOrder"));
		group.setGroupTel(LdapHelper.getAttrValue(attrs, "groupTel"));
		return group;
	}

	public Group find(String propName, Object propValue) {
		SearchFilter sf = new SearchFilter();
		sf.addCondition("=", propName, propValue);

		String filter = buildLdapFilter(sf);

		try {
			// Any failure is logged and turned into null, so callers cannot tell an error from an
			// empty result.
			return (Group) super.find(filter, 50000);
		} catch (Exception e) {
			LOG.error("error on find user from LDAP!", e);

			return null;
		}
	}

	/**
	 * 将对象转为LDAP属性，用于新增或修改数据
	 * 
	 * @param obj
	 * @return
	 */
	Attributes objectToAttrs(Object obj) {
		Group group = (Group) obj;
		Attributes newAttrs = new BasicAttributes();
		// Optional string fields below are skipped only when they equal the empty string; groupTel
		// alone is checked with isEmpty.
		newAttrs.put(getObjectClassAttribute());
		// 取属性名相对于object的属性名
		newAttrs.put(new BasicAttribute(groupNameAttrName, group.getGroupName()));
		newAttrs.put(new BasicAttribute("groupLevel", String.valueOf(group
				.getLevel())));
		String parent = group.getParentGroupName();
		if (!"".equals(parent)) {
			newAttrs.put(new BasicAttribute("parentGroupName", parent));
		}
		String displayName = group.getDisplayName();
		if (!"".equals(displayName)) {
			newAttrs
					.put(new BasicAttribute("idsGroupDisplayName", displayName));
		}
		String desc = group.getGroupDesc();
		if (!"".equals(desc)) {
			newAttrs.put(new BasicAttribute("description", desc));
		}
		String groupMail = group.getGroupMail();
		if (!"".equals(groupMail)) {
			newAttrs.put(new BasicAttribute("mail", groupMail));
		}
		int displayOrder = group.getDisplayOrder();
		// String.valueOf of an int is never empty, so displayOrder is always written, for example
		// 0 as "0".
		if (!"".equals(String.valueOf(displayOrder))) {
			newAttrs.put(new BasicAttribute("displayOrder",
					String.valueOf(displayOrder)));
		}
		String groupTel = group.getGroupTel();
		if (!StringHelper.isEmpty(groupTel)) {
			newAttrs.put(new BasicAttribute("groupTel", groupTel));
		}
		return newAttrs;
	}

	public void update(Object obj) throws IdMException {
		Group group = (Group) obj;
		Attributes newAttrs = objectToAttrs(group);
		String groupDN = getDN(group);
		IDSLdapUtil.updateData(env, groupDN, newAttrs);
	}

	private String getDN(Group group) {
		String parentGroupDN;
		// 如果修改的是EveryOne的话，要特殊处理
		if (group.getGroupName().equals("EveryOne")) {
			parentGroupDN = baseDN;
		} else {
			parentGroupDN = getGroupDN(group.getGroupName());
		}
		String groupDN = LdapHelper.creatDNByParentGroupDN(groupNameAttrName,
				group.getGroupName(), parentGroupDN);
		return groupDN;
	}

	public void changeDN(Object obj, String newName) throws IdMException {
	}

	public void remove(Object obj) throws IdMException {
		Group group = (Group) obj;
		String groupDN = getDN(group);
		LdapHelper.removeData(env, groupDN);
	}

	public void save(Object obj) throws IdMException {
		Group group = (Group) obj;
		Attributes newAttrs = objectToAttrs(group);
		String newDN = getDN(group);
		LdapHelper.saveNewData(env, newDN, newAttrs);

		// The computed DN is stored on the group only after the entry was created without an
		// exception.
		group.setGroupDN(newDN);
	}

	public List list() {
		SearchFilter sf = new SearchFilter();
		// Lists groups with a like condition on groupName and an empty value; which entries match
		// is decided by the inherited filter building.
		sf.addCondition("like", "groupName", "");
		return this.findByFilter(sf);
	}

	@Override
	String getObjectClassName() {
		return "idsGroup";
	}

	@Override
	String getObjectAttributePrefix() {
		return "GROUPOBJ_";
	}

	Class getObjectClass() {
		return Group.class;
	}

	@Override
	String[] getReturningAttributes() {
		return null;
	}
}
