/*
 * Specialises a sync job to users only: objType always reads as "User", the naming key is always
 * userName, the log type is 2, and toString adds the group path taken from properties.
 */
package com.calbedor.idm.data.bo;

public class UserSynchronizedJob extends SynchronizedJob{

	@Override
	public String getLogMessage(){
		StringBuffer msgBuffer = new StringBuffer();
		msgBuffer.append("编号为(").append(getId()).append(")的任务将人员(");
		String userId = (String)getPropertiesMap().get("userId");
		if(userId!=null){
			msgBuffer.append(userId).append(",");
		}
		msgBuffer.append(this.userName);
		msgBuffer.append(")同步(").append(getOperationDesc(this.operation));
		msgBuffer.append(")到应用(").append(this.coAppName).append(")");
		return msgBuffer.toString();
	}
	
	@Override
	public void setObjType(String objType) {
		// The argument is ignored, so even inherited code that reads the objType field directly
		// sees "User".
		super.setObjType(User.class.getSimpleName());
	}

	/**
	 * 得到当前对象的DN属性表名
	 */
	@Override
	public String getObjectDN() {
		return "userName";
	}
	
	@Override
	public String getObjType(){
		return User.class.getSimpleName();
	}
	
	@Override
	public byte getLogType(){
		return 2;
	}
	
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		String fullPath = (String)getPropertiesMap().get("groupFullPath");
		// A missing groupFullPath prints as empty rather than "null".
		buffer.append(";group]=").append(fullPath==null? "":fullPath);
		return buffer.toString();
	}
}
