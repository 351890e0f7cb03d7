/*
 * Records one relationship of a subject, identified by subjectId, to another party identified by
 * an attribute name and value. It also stores the party's type, the relationship code and extra
 * properties text. getReadableRelationship turns the code into a Chinese label, and the setType
 * overload derives the type from an object's class.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.model.user.ICustomFieldBusinessObject;

public class Relationship {
	private int id;
	private int subjectId;//隶属实体ID
	private String objectAttrName;//隶属实体的名字（可能是real_name，也可以是login_name）
	private String objectAttrValue;
	private String type;
	private String relationship;
	private String objectName;
	private long createdTime;
	private String from;
	private String properties;

	public String toString() {
		return new StringBuilder().append("Relationship [id=").append(this.id)
				.append(", subjectId=").append(this.subjectId)
				.append(", objectAttrName=").append(this.objectAttrName)
				.append(", objectAttrValue=").append(this.objectAttrValue)
				.append(", type=").append(this.type).append(", relationship=")
				.append(this.relationship).append(", objectName=")
				.append(this.objectName).append(", createdTime=")
				.append(this.createdTime).append(", from=").append(this.from)
				.append(", properties=").append(this.properties).append("]")
				.toString();
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getProperties() {
		return this.properties;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return this.from;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getCreatedTime() {
		return this.createdTime;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSubjectId() {
		return this.subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getObjectAttrName() {
		return this.objectAttrName;
	}

	public void setObjectAttrName(String objectAttrName) {
		this.objectAttrName = objectAttrName;
	}

	public String getObjectAttrValue() {
		return this.objectAttrValue;
	}

	public void setObjectAttrValue(String objectAttrValue) {
		this.objectAttrValue = objectAttrValue;
	}

	public String getType() {
		return this.type;
	}

	
	/**
	 * 关联方的类型，是user还是group
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getRelationship() {
		return this.relationship;
	}

	/**
	 * Maps SPOUSE, CHILDREN, FATHER and MOTHER to the Chinese words for spouse, children, father
	 * and mother; any other code, including null or a lower-case spelling, falls back to the word
	 * for friend.
	 */
	public String getReadableRelationship() {
		if ("SPOUSE".equals(this.relationship)) {
			return "配偶";
		}else if("CHILDREN".equals(this.relationship)){
			return "子女";
		}else if("FATHER".equals(this.relationship)){
			return "父亲";
		}else if("MOTHER".equals(this.relationship)){
			return "母亲";
		}else{
			return "朋友";
		}
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	/**
	 * Treats id 0, the int default, as new; every other id, negative ones included, counts as
	 * existing.
	 */
	public boolean isNew() {
		if (this.id == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A null object defaults the type to User; otherwise the runtime class's simple name is used,
	 * so a subclass yields its own name rather than the interface name. A bare setType(null) call
	 * does not compile, because both overloads accept null; cast the argument to pick one.
	 */
	public void setType(ICustomFieldBusinessObject obj) {
		if(obj==null){
			this.type = User.class.getSimpleName();
		}else{
			this.type = obj.getClass().getSimpleName();
		}
	}

}
