/*
 * Specializes the synchronization job for groups. It pins the object type to Group's simple name
 * whatever argument is passed in. It also builds a Chinese log line from fields inherited from
 * SynchronizedJob plus an optional displayName property.
 */
package com.calbedor.idm.data.bo;

public class GroupSynchronizedJob extends SynchronizedJob {
	/**
	 * 功能：获取机构同步日志信息
	 * 
	 */
	public String getLogMessage() {
		StringBuffer msgBuffer = new StringBuffer();
		msgBuffer.append(new StringBuilder("编号为(").append(this.getId()).append(
				")的任务将机构(").toString());
		msgBuffer.append(userName);
		// The display name is appended only when present, so userName dev with displayName Sales
		// gives (dev,Sales) and without it just (dev); a non-String value under that key fails the
		// cast.
		String displayName = (String) this.getPropertiesMap().get("displayName");
		if (displayName != null) {
			msgBuffer.append(",").append(displayName);
		}
		msgBuffer.append(")同步(").append(getOperationDesc(operation));
		msgBuffer.append(")到应用(").append(coAppName).append(")");
		return msgBuffer.toString();
	}

	public void setObjType(String objType) {
		super.setObjType(Group.class.getSimpleName());
	}

	public String getObjectDN() {
		return "groupName";
	}

	public byte getLogType() {
		return 7;
	}

	public String getObjType() {
		return Group.class.getSimpleName();
	}
}
