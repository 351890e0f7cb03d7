/*
 * Holds one queued task that pushes a user or group change to a connected application, with
 * operation and status kept as plain strings matched against the constants below. Extra attributes
 * travel in the properties string, which getPropertiesMap and setProperties(Map) convert through
 * StringParserUtil. Both fill in the object's naming key (userName or groupName, chosen by
 * objType) from userName when that key is absent. equals and hashCode use the application, user
 * name, creation and lock timestamps and the locker, not id. The isXxx predicates and
 * getLogMessage branch on operation and objType together.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.util.LangUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringParserUtil;

import java.util.Map;

/**
 * 同步任务POJO
 */
public class SynchronizedJob {
	//更新操作
	public static final String OPERATION_UPDATE = "update";
	//删除操作
	public static final String OPERATION_DELETE = "delete";
	//加入操作
	public static final String OPERATION_INSERT = "insert";
	
	//开通应用权限时添加操作
	public static final String OPERATION_INSERT_WHEN_ADDAUTH = "addAuth_insert";
	//取消应用权限时删除操作
	public static final String OPERATION_DELETE_WHEN_ADDAUTH = "cancelAuth_delete";
	
	//启用、停用
	public static final String OPERATION_ENABLEUSER = "enableUser";
	public static final String OPERATION_DISABLEUSER = "disableUser";
	
	//分配、移除机构
	public static final String OPERATION_MOVE_TO_GROUP = "moveToGroup";
	public static final String OPERATION_REMOVE_FROM_GROUP = "removeFromGroup";
	
	/**
	 * isTransient reports true while id is zero or negative, so the default 0 marks a job that has
	 * no number yet.
	 */
	protected int id;
	protected String userName;
	protected String locker;
	/**
	 * Starts as an empty string rather than null, so a fresh job hands a non-null value to
	 * StringParserUtil.String2Map until setProperties(String) stores something else.
	 */
	protected String properties = "";
	/**
	 * Set to construction time in milliseconds; it is one of the five fields that equals and
	 * hashCode compare.
	 */
	protected long lockedTime = System.currentTimeMillis();
	protected String sourceName;
	protected String groupDN;
	protected String sourceBaseDN;
	protected String objType;
	protected String groupKey;
	private String sourceFrom;
	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getObjType() {
		return objType;
	}

	public String getSourceBaseDN() {
		return sourceBaseDN;
	}

	public void setSourceBaseDN(String sourceBaseDN) {
		this.sourceBaseDN = sourceBaseDN;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Also set at construction and part of equals/hashCode, so two jobs built in different
	 * milliseconds differ even with the same application, user and locker.
	 */
	protected long createdTime = System.currentTimeMillis();
	protected String coAppName;
	/**
	 * Starts at zero for a new job; only the setter changes it here.
	 */
	protected long triedCount = 0L;
	protected String operation;
	protected String reason;	

	/**
	 * 成功的时候，status为success,失败的时候status为fail
	 */
	protected String status;
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Initialised to construction time like createdTime and lockedTime, but it takes no part in
	 * equals or hashCode.
	 */
	protected long followTime = System.currentTimeMillis();
	/**
	 * Status values kept as plain strings; the status field is not checked against this list
	 * anywhere in this class.
	 */
	public static final String SYNCHRONIZEDJOB_STATUS_TOSEND = "tosend";
	public static final String SYNCHRONIZEDJOB_STATUS_SUCCESS = "success";
	public static final String SYNCHRONIZEDJOB_STATUS_FAIL = "fail";
	public static final String SYNCHRONIZEDJOB_STATUS_SENDED = "sended";
	public static final String SYNCHRONIZEDJOB_STATUS_SENDING = "sending";
	public static final String SYNCHRONIZEDJOB_STATUS_SENDEDFAIL = "sendedfail";
	/**
	 * 操作类型
	 * @return 操作类型
	 */
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	/**
	 * 操作编号
	 * @return 同步任务（操作）编号
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCoAppName() {
		return coAppName;
	}
	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	public long getTriedCount() {
		return triedCount;
	}
	public void setTriedCount(long triedCount) {
		this.triedCount = triedCount;
	}
	public String getLocker() {
		return locker;
	}
	public void setLocker(String lockerName) {
		this.locker = lockerName;
	}
	public long getLockedTime() {
		return lockedTime;
	}
	public void setLockedTime(long lockedTime) {
		this.lockedTime = lockedTime;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	/**
	 * A non-empty groupDN field wins; otherwise the "groupDN" entry of the parsed properties is
	 * used, and "" when neither exists, so the result is never null. Each getPropertiesMap call
	 * parses the properties string again.
	 */
	public String getGroupDN() {
		if(StringHelper.isNotEmpty(groupDN))
			return groupDN;
		else if(getPropertiesMap()!=null && getPropertiesMap().get("groupDN")!=null)
			return getPropertiesMap().get("groupDN").toString();
		else 
			return "";
	}
	public void setGroupDN(String groupDN) {
		this.groupDN = groupDN;
	}
	
	
	@Override
	public String toString() {
		// Goes through getGroupDN, so a group DN stored only inside properties still appears here.
		StringBuffer buffer = new StringBuffer();
		buffer.append("[coAppName=").append(coAppName);
		buffer.append(";userName=").append(userName);
		buffer.append(";sourceName=").append(sourceName);
		buffer.append(";groupDN=").append(getGroupDN());
		buffer.append(";operation=").append(operation);
		buffer.append(";lockerName=").append(locker);
		buffer.append(";triedCount=").append(triedCount);
		buffer.append(";status=").append(status);
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Matches the argument, not the operation field, case-insensitively against each operation
	 * constant and returns its Chinese label. Any other value gives "未知操作", and a null argument
	 * throws NullPointerException on the first equalsIgnoreCase.
	 */
	public String getOperationDesc(String operation){

		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_INSERT)){
			return "添加";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_INSERT_WHEN_ADDAUTH)){
			return "开通应用权限时添加";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_DELETE)){
			return "删除";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_DELETE_WHEN_ADDAUTH)){
			return "取消应用权限时删除";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_UPDATE)){
			return "更新";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_ENABLEUSER)){
			return "启用用户";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_DISABLEUSER)){
			return "停用用户";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_MOVE_TO_GROUP)){
			return "分配机构";
		}
		if(operation.equalsIgnoreCase(SynchronizedJob.OPERATION_REMOVE_FROM_GROUP)){
			return "移除机构";
		}
		return "未知操作";
	}
	
	/**
	 * Text is built only when objType equals the simple name of User or of Group; any other
	 * objType gives an empty string. Example: id 7, userId "u1", userName "zhang", operation
	 * "insert", coAppName "oa" gives 编号为(7)的任务将人员(u1,zhang)同步(添加)到应用(oa).
	 */
	public String getLogMessage(){
		StringBuffer msgBuffer = new StringBuffer();
		
		if(User.class.getSimpleName().equals(objType)){
			msgBuffer.append("编号为(").append(getId()).append(")的任务将人员(");
			// The cast expects a String; a different value type under "userId" throws
			// ClassCastException.
			String userId = (String)getPropertiesMap().get("userId");
			if(userId!=null){
				msgBuffer.append(userId).append(",");
			}
			msgBuffer.append(this.userName);
			msgBuffer.append(")同步(").append(getOperationDesc(this.operation));
			msgBuffer.append(")到应用(").append(this.coAppName).append(")");
		}
		if(Group.class.getSimpleName().equals(objType)){
			// For groups, userName holds the group's own name, and displayName from properties is
			// appended after a comma when present.
			msgBuffer.append("编号为(").append(getId()).append(")的任务将机构(").append(this.userName);
			String displayName = (String)getPropertiesMap().get("displayName");
			if(displayName!=null){
				msgBuffer.append(",").append(displayName);
			}
			msgBuffer.append(")同步(").append(getOperationDesc(this.operation));
			msgBuffer.append(")到应用(").append(this.coAppName).append(")");
		}
		
		return msgBuffer.toString();
	}
	
	
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	/**
	 * 得到同步任务（操作）的属性
	 * @return 同步任务（操作）的属性的字符串形式
	 */
	public String getProperties() {
		return properties;
	}
	/**
	 * 设置同步任务（操作）的属性
	 * @param properties  同步任务（操作）的属性的字符串形式
	 */
	public void setProperties(String properties) {
		this.properties = properties;
	}
	/**
	 * 得到同步任务（操作）的属性
	 * @return 同步任务（操作）的属性Map形式
	 */
	public Map getPropertiesMap() {
		// Parses the stored string on every call, then adds the naming key with userName only if
		// it is missing. Example: objType "Group", userName "dept1" and no groupName entry give a
		// map with groupName=dept1. Edits to the returned map reach the properties string only if
		// it is passed back through setProperties(Map).
		Map outProperties = StringParserUtil.String2Map(properties);
		String objectDN = getObjectDN();
		if(!StringHelper.isEmpty(objectDN) && !outProperties.containsKey(objectDN)){
			outProperties.put(objectDN,this.userName);
		}
		return outProperties;
	}
	/**
	 * 设置同步任务（操作）的属性
	 * @param inProperties 同步任务（操作）的属性的Map形式
	 */
	public void setProperties(Map inProperties) {
		// Writes the naming key into the caller's own map before serialising it, so objType and
		// userName must be set before this call. A null map throws here whenever objType is User
		// or Group.
		String objectDN = getObjectDN();
		if(!StringHelper.isEmpty(objectDN) && !inProperties.containsKey(objectDN)){
			inProperties.put(objectDN,this.userName);
		}
		this.properties = StringParserUtil.Map2String(inProperties);
	}
	
	@Override
	public boolean equals(Object obj) {
		// id, operation, status and properties are ignored, so two jobs with different operations
		// can still compare equal.
		if (obj instanceof SynchronizedJob) {
			SynchronizedJob currJob = (SynchronizedJob) obj;
			if (LangUtil.equals(coAppName, currJob.getCoAppName())
					&& LangUtil.equals(userName, currJob.getUserName())
					&& createdTime == currJob.getCreatedTime()
					&& lockedTime == currJob.getLockedTime()
					&& LangUtil.equals(locker, currJob.getLocker())) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields equals compares, using the usual 31 multiplier. Each long is
		// folded to an int by XORing its high and low 32 bits.
		int result = coAppName == null ? 0 : coAppName.hashCode();
		result = 31 * result + (userName == null ? 0 : userName.hashCode());
		result = 31 * result + (int) (createdTime ^ (createdTime >>> 32));
		result = 31 * result + (int) (lockedTime ^ (lockedTime >>> 32));
		result = 31 * result + (locker == null ? 0 : locker.hashCode());
		return result;
	}

	public long getFollowTime() {
		return followTime;
	}
	public void setFollowTime(long followTime) {
		this.followTime = followTime;
	}
	
	/**
	 * 判定该对象是否是临时对象
	 */
	public boolean isTransient(){
		// The value of id alone decides the result.
		if(this.id <= 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isInsert(){
		// Compares case-insensitively and counts addAuth_insert as an insert. A null operation
		// throws NullPointerException, unlike isInsertGroup, which compares case-sensitively and
		// returns false for null.
		if(this.operation.equalsIgnoreCase(SynchronizedJob.OPERATION_INSERT) || this.operation.equalsIgnoreCase(SynchronizedJob.OPERATION_INSERT_WHEN_ADDAUTH)){
			return true;
		}
		return false;
	}
	
	public boolean isUpdate(){
		// Same null rule as isInsert, with no auth-related variant to match.
		return this.operation.equalsIgnoreCase(SynchronizedJob.OPERATION_UPDATE);
	}
	
	public boolean isDelete(){
		// Treats cancelAuth_delete as a delete as well.
		if(this.operation.equalsIgnoreCase(SynchronizedJob.OPERATION_DELETE) || this.operation.equalsIgnoreCase(SynchronizedJob.OPERATION_DELETE_WHEN_ADDAUTH)){
			return true;
		}
		return false;
	}
	

	/**
	 * 得到当前对象的DN属性表名
	 */
	public String getObjectDN() {
		// Chooses the property key that carries the object's name. An empty result makes both
		// property conversions skip adding that key.
		if("User".equals(this.objType)){
			return "userName";
		}else if("Group".equals(this.objType)){
			return "groupName";
		}
		return "";
	}
	
	public byte getLogType(){
		// The subclass for user jobs overrides this with 2.
		return 4;
	}

	public String getSourceFrom() {
		return sourceFrom;
	}

	public void setSourceFrom(String sourceFrom) {
		this.sourceFrom = sourceFrom;
	}

	public boolean isInsertGroup() {
		// Matches case-sensitively and also requires objType Group; a null operation simply fails
		// the match.
		if(!SynchronizedJob.OPERATION_INSERT.equals(getOperation()) && !SynchronizedJob.OPERATION_INSERT_WHEN_ADDAUTH.equals(getOperation())){
			return false;
		}
		
		if(!Group.class.getSimpleName().equals(getObjType())){
			return false;
		}
		return true;
	}
	
	public boolean isMoveToGroup() {
		// Only user jobs qualify, and the operation must match exactly.
		if(!SynchronizedJob.OPERATION_MOVE_TO_GROUP.equals(getOperation())){
			return false;
		}
		
		if(!User.class.getSimpleName().equals(getObjType())){
			return false;
		}
		return true;
	}
	
	public boolean isRemoveFromGroup() {
		// Same rule as isMoveToGroup, applied to the remove-from-group operation.
		if(!SynchronizedJob.OPERATION_REMOVE_FROM_GROUP.equals(getOperation())){
			return false;
		}
		
		if(!User.class.getSimpleName().equals(getObjType())){
			return false;
		}
		return true;
	}
	
	public boolean isEnableUser() {
		// Needs the exact enableUser string and objType User.
		if(!SynchronizedJob.OPERATION_ENABLEUSER.equals(getOperation())){
			return false;
		}
		
		if(!User.class.getSimpleName().equals(getObjType())){
			return false;
		}
		return true;
	}
	
	public boolean isDisableUser() {
		// Needs the exact disableUser string and objType User.
		if(!SynchronizedJob.OPERATION_DISABLEUSER.equals(getOperation())){
			return false;
		}
		
		if(!User.class.getSimpleName().equals(getObjType())){
			return false;
		}
		return true;
	}
	
	public boolean isInsertUser() {
		// Mirrors isInsertGroup but requires objType User.
		if(!SynchronizedJob.OPERATION_INSERT.equals(getOperation()) && !SynchronizedJob.OPERATION_INSERT_WHEN_ADDAUTH.equals(getOperation())){
			return false;
		}
		
		if(!User.class.getSimpleName().equals(getObjType())){
			return false;
		}
		return true;
	}
}
