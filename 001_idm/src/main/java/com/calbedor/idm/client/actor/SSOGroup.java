/*
 * Holds one group's data read from a Properties object. The constructor copies the known keys into
 * fields once, and keeps the Properties object so getProperty, propertyNames and getGroupProperty
 * expose any other entries. When SSOUser builds a group, that object is the user's own property
 * set.
 */
package com.calbedor.idm.client.actor;

import java.util.Properties;
import java.util.Set;

/**
 * 封装 sso 用户组信息
 */
public class SSOGroup {
	
	private String groupId;
	private String groupCode;
	private String groupDisplayName;
	private String parentGroupId;
	private String groupFullPath;
	/**
	 * Kept by reference, not copied; later changes show through getProperty but not in the fields
	 * read in the constructor.
	 */
	private Properties groupProperty;
	private String groupDesc;
	private String sourceName;

	public SSOGroup(Properties groupProps) {
		if (groupProps == null) {
			throw new IllegalArgumentException("groupProps is null!");
		} else{
			this.groupProperty = groupProps;
			
			this.groupFullPath= this.groupProperty.getProperty("groupFullPath");
			this.groupId = groupProps.getProperty("groupId");
			this.groupDisplayName = groupProps.getProperty("groupDisplayName");
			// The parent id comes from key parentId, not parentGroupId.
			this.parentGroupId = groupProps.getProperty("parentId");
			this.groupCode = groupProps.getProperty("groupCode");
			this.groupDesc = groupProps.getProperty("groupDesc");
			this.sourceName = groupProps.getProperty("sourceName");
		}
	}
		/**
	 * @return returns the groupId.
	 */
	public String getGroupId() {
		return groupId;
	}	

	public String getGroupCode() {
		return groupCode;
	}

	public String getGroupDisplayName() {
		return groupDisplayName;
	}
	
	/**
	 * @return return parent.id
	 */
	public String getParentGroupId() {
		return parentGroupId;
	}

	/**
	 * 这里并没有对 group_fullpath 进行详细解析
	 */
	public String getGroupFullPath() {
		return groupFullPath;
	}

	/**
	 * 获取不同的sso 用户组自定义的一些属性信息
	 * @param propName
	 * @return
	 */
	public String getProperty(String propName) {
		// Returns null when the name is absent.
		return groupProperty.getProperty(propName, null);
	}
	
	public Properties getGroupProperty()
	{
		return this.groupProperty;
	}
	/**
	 * @return property名的 Set
	 */
	public Set propertyNames() {
		// keySet is a live view of the Properties, so it reflects later puts and removals.
		return this.groupProperty.keySet();
	}

	public String getGroupDesc() {
		return groupDesc;
	}

    public String getSourceName() {
		return sourceName;
	}
	public String toString()
	{
		StringBuilder sb = new StringBuilder(160);
		sb.append(super.toString())
		.append("; groupProperty: ").append(this.groupProperty);
		return sb.toString();
	}
}
