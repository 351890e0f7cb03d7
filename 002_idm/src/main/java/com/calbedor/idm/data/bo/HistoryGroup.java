/*
 * Holds organization-node data in the same shape as Group: name, hierarchy, level, order, tree
 * flags, DN strings and sync source, but without the virtual-group, creator or sync base DN
 * fields. The groupName field serves as internal id, primary key and equality key, and getId and
 * setId read and write it directly. Text setters validate and keep the old value when they reject
 * input, the numeric id setters throw below their bounds, and the getters for description, mail
 * and parent name map null to an empty string. equals also treats two records whose names are both
 * null as equal.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.common.IObject;
import com.calbedor.idm.data.bo.common.CustomizableEntity;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringValidator;

public class HistoryGroup extends CustomizableEntity implements IObject
{
	/**
	 * 根组织的id
	 */
	public static final int ROOT_GROUP_ID = -1;

	/**
	 * MULTI_GROUP_SEPERATOR
	 */
	public static final String MUTIL_GROUP_SEPERATOR = ";";

	/**
	 * 下面的是系统内部组织id
	 */
	private String id;

	private String groupCode;

	private String groupDesc;

	private String groupMail;

	private int level;

	private String displayName;

	private int displayOrder; // 该组织的定义序号，相当于其在该级目录下的定义顺序

	private String groupAdminName; // 部门负责人
	private String groupTel; // 部门电话

	private boolean nextNodeIsEndNode;

	private boolean endNode;

	private String groupDN;

	private String groupDisplayNameDN;

	private String sourceName; // 该组织所属的同步数据源名称

	/**
	 * 下面的是外部表现给用户的id
	 */
	private String groupName;

	/**
	 * Numeric parent id; setParentGroupId accepts ROOT_GROUP_ID (-1) and above.
	 */
	private int parentGroupId;

	// 父组织的groupName
	private String parentGroupName;

	/**
	 * Numeric id, 0 until setGroupId stores a non-negative value.
	 */
	private int groupId;

	public HistoryGroup()
	{
	}

	public Object getPrimaryKey()
	{
		// The name is the key, matching equals and hashCode.
		return this.groupName;
	}

	/**
	 * 获取groupdesc.
	 * 
	 * @return 返回 groupdesc.
	 */
	public String getGroupDesc() {
		return groupDesc != null ? groupDesc : "";
	}

	/**
	 * 设置 groupdesc.
	 * 
	 * @param groupDesc
	 *            The groupdesc to set.
	 */
	public void setGroupDesc(String groupDesc) {
		// The check uses a limit of 255 and allows empty input; when it fails, the old description
		// stays and no error is raised.
		if(StringValidator.basicValidateAllowEmpty(groupDesc,255))
			this.groupDesc = groupDesc;
	}

	/**
	 * Getter of groupMail
	 * 
	 * @return groupMail
	 */
	public String getGroupMail() {
		return groupMail == null ? "" : groupMail;
	}

	/**
	 * Setter of groupMail
	 * 
	 * @param groupMail
	 */
	public void setGroupMail(String groupMail) {
		// Input that StringHelper.isEmpty reports as empty stores an empty string; a non-empty
		// value failing isValidEmail is ignored, keeping the previous address.
		if (StringHelper.isEmpty(groupMail)) {
			this.groupMail = "";
			return;
		}
		if (StringValidator.isValidEmail(groupMail))
			this.groupMail = groupMail;
	}

	public boolean passValidate() throws IdMException {
		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(32) ;
		// Prints the id field, which only setGroupName sets, so after setId alone this part may
		// show null.
		sb.append("groupId=") .append(this.id) ;
		sb.append(";displayName=") .append(this.displayName) ;
		sb .append(";level=") .append(this.level) ;
		return sb.toString() ;
	}

	/**
	 * 获取 level.
	 * 
	 * @return 返回 level.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * 设置 level.
	 * 
	 * @param level
	 *            The level to set.
	 */
	public void setLevel(int level) {
		// Values below ROOT_GROUP_ID are ignored: setLevel(-1) stores -1, while setLevel(-5) keeps
		// the current level.
		if(level>=ROOT_GROUP_ID)
		{
			this.level = level;
		}
	}

	/**
	 * 获取 displaygroupName.
	 * 
	 * @return 返回 displaygroupName.
	 */
	public String getDisplayName()
	{
		// An empty display name falls back to the name, e.g. displayName null with groupName "hr"
		// returns "hr".
		if(StringHelper.isEmpty(this.displayName))
			return this.groupName;
		return this.displayName;
	}

	/**
	 * 设置 displaygroupName.
	 * 
	 * @param displayName
	 *            The displaygroupName to set.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getGroupTel() {
		return groupTel;
	}

	public void setGroupTel(String groupTel) {
		this.groupTel = groupTel;
	}

	/**
	 * 根组织是直接定义为EveryOne的
	 */
	public boolean isRootGroup()
	{
		// The root is recognized by the name "EveryOne", not by any numeric id.
		return "EveryOne".equals(this.getId());
	}

	public String getGroupAdminName()
	{
		return groupAdminName;
	}

	public void setGroupAdminName(String groupAdminName)
	{
		this.groupAdminName = groupAdminName;
	}

	/**
	 * @return the nextNodeIsEndNode
	 */
	public boolean isNextNodeIsEndNode()
	{
		return nextNodeIsEndNode;
	}

	/**
	 * @param nextNodeIsEndNode
	 *            the nextNodeIsEndNode to set
	 */
	public void setNextNodeIsEndNode(boolean nextNodeIsEndNode)
	{
		this.nextNodeIsEndNode = nextNodeIsEndNode;
	}

	/**
	 * @return the endNode
	 */
	public boolean isEndNode()
	{
		return endNode;
	}

	/**
	 * @param endNode
	 *            the endNode to set
	 */
	public void setEndNode(boolean endNode)
	{
		this.endNode = endNode;
	}

	public String getGroupCode()
	{
		return groupCode;
	}

	public void setGroupCode(String groupCode)
	{
		this.groupCode = groupCode;
	}

	public String getGroupDN()
	{
		return groupDN;
	}

	public void setGroupDN(String groupDN)
	{
		this.groupDN = groupDN;
	}

	public String getGroupDisplayNameDN()
	{
		return groupDisplayNameDN;
	}

	public void setGroupDisplayNameDN(String groupDisplayNameDN)
	{
		this.groupDisplayNameDN = groupDisplayNameDN;
	}

	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		if(!(obj instanceof HistoryGroup))
		{
			return false;
		}
		HistoryGroup other = (HistoryGroup) obj;
		// The reference test covers two null names, so null against null gives true; otherwise
		// only a non-null name is compared with equals, so "a" against null gives false and null
		// against "a" gives false.
		return this.groupName == other.groupName
				|| (this.groupName != null && this.groupName.equals(other.groupName));
	}

	public int hashCode()
	{
		// Uses the same field as equals; a null name hashes to 0, consistent with null names being
		// equal.
		return groupName == null ? 0 : groupName.hashCode();
	}

	/**
	 * 返回该组织在系统内部使用的id.
	 * 
	 * @return String 返回该组织在系统内部使用的id.
	 */
	public String getId()
	{
		return this.groupName;
	}

	/**
	 * 设置该组织在系统内部使用的id.
	 * 
	 * @param id 该组织在系统内部使用的id.
	 */
	public void setId(String id)
	{
		// Writes only groupName; the id field that toString prints keeps its old value.
		this.groupName = id;
	}

	/**
	 * 获取该父组织系统内部使用的id.
	 * 
	 * @return String 父组织系统内部使用的id.
	 */
	public String getParentId()
	{
		// Returns the raw parent name, which may be null, whereas getParentGroupName returns an
		// empty string for null.
		return this.parentGroupName;
	}

	/**
	 * 设置该用父组织的系统内部使用的id.
	 * 
	 * @param parentId 父组织系统内部使用的id.
	 */
	public void setParentId(String parentId)
	{
		this.parentGroupName = parentId;
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}



	/**
	 * 获取 groupId.
	 * 
	 * @return 返回 groupId.
	 */
	public int getGroupId()
	{
		return groupId;
	}

	/**
	 * 获取 groupName.
	 * 
	 * @return 返回 groupName.
	 */
	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * 设置 groupName.
	 * 
	 * @param groupName
	 *            The groupName to set.
	 */
	public void setGroupName(String groupName)
	{
		// Also sets the id field so toString reflects the new name.
		this.groupName = groupName;
		this.id = groupName;
	}

	public String getParentGroupName()
	{
		return this.parentGroupName == null ? "" : this.parentGroupName;
	}

	public int getParentGroupId()
	{
		return this.parentGroupId;
	}

	public void setParentGroupName(String parentGroupName)
	{
		this.parentGroupName = parentGroupName;
	}

	public void setParentGroupId(int parentId)
	{
		// -1 marks the root and is accepted; anything lower throws before the field changes.
		if(parentId < ROOT_GROUP_ID)
			throw new RuntimeException("id小于零!");
		this.parentGroupId = parentId;
	}

	/**
	 * 设置 groupId.
	 * 
	 * @param groupId
	 *            The groupId to set.
	 */
	public void setGroupId(int groupId) {
		// Any negative value, including -1, is rejected with IllegalArgumentException.
		if(groupId < 0)
		{
			throw new IllegalArgumentException("id小于零!");
		}
		this.groupId = groupId;
	}

}
