/*
 * Lists the ways a custom field can be accessed: by the owner, by an admin, through the API, by
 * import or export, or by an application apply, each with a string code. The methods sort a
 * constant into read or write, and look up the User map that matches it: isCachedMapByUser tests
 * whether that map has entries, and isCachedKeyByUser tests whether it holds a key. Every
 * comparison uses the string code rather than the constant itself, and COAPP_APPLY is neither read
 * nor write and has no matching map.
 */
package com.calbedor.idm.data.bo;

import java.util.Map;

/**
 * 不同的操作类型访问
 */
public enum CustomFieldOperationType {


	/**
	 * 表示用户能通过自己界面能否读取此字段的值
	 * 用户可以通过自己界面读取此字段的值
	 */
	OPERATION_TYPE_OWNER_READ("ownerRead"),
	
	/**
	 * 用户能通过自己的界面修改此字段的值
	 */
	OPERATION_TYPE_OWNER_WRITE("ownerWrite"),
	
	/**
	 * 管理员界面读取值,包含：用户信息查看页面
	 */
	OPERATION_TYPE_ADMIN_READ("adminRead"),	
	
	/**
	 *  管理员界面搜索值（包含一些ajax获取用户信息的界面）
	 *  所有用户都有列表中的字段才显示
	 */
	OPERATION_TYPE_ADMIN_SEARCH("adminSearch"),	
	
	/**
	 * 管理员界面修改值,包含：用户信息编辑页面，各应用角色编辑页面
	 */
	OPERATION_TYPE_ADMIN_WRITE("adminWrite"),
	
	/**
	 * The API read and write codes have their own maps on User; API_READ counts as a read type and
	 * API_WRITE as a write type.
	 */
	OPERATION_TYPE_API_READ("apiRead"),
	
	OPERATION_TYPE_API_WRITE("apiWrite"),
	
	/**
	 * 管理员通过excel文件导入功能设置此字段的值
	 */
	OPERATION_TYPE_ADMIN_IMPORT("adminImport"),
	
	/**
	 * 管理员导出excel文件导出功能设置此字段的值
	 */
	OPERATION_TYPE_ADMIN_EXPORT("adminExport"),
	
	/**
	 * Has no User map, so isCachedMapByUser returns true for it and isCachedKeyByUser returns
	 * false; isReadType and isWriteType both return false.
	 */
	OPERATION_TYPE_COAPP_APPLY("coAppApply");
	
				
	private final String operationType;
	
	/**
	 * Always "", because the only constructor sets it that way.
	 */
	private final String operationDescription;
	
	public String getOperationType(){
		return this.operationType;
	}
	
	public String getOperationDescription(){
		return this.operationDescription;
	}
	
	CustomFieldOperationType(String operationType) {
	    this.operationType = operationType;
	    this.operationDescription="";
	}
	
	/**
	 * 返回此操作类型是否在changeMap缓存中
	 * @return false:此操作类型对应的Map缓存为空，true:对应Map缓存不为空，或此类型没有对应的Map缓存
	 */
	public boolean isCachedMapByUser(User operateUser){
		// operateUser must not be null. All nine maps are fetched, though only the one matching
		// this constant is examined.
		Map ownerReadMap=operateUser.getOwnerReadMap();
		Map adminReadMap=operateUser.getAdminReadMap();
		Map    adminSearchMap    =    operateUser.getAdminSearchMap();
		Map   apiReadMap=operateUser.getApiReadMap();
		Map   adminExportMap    =  operateUser.getAdminExportMap();
		
		Map	  ownerWriteMap=operateUser.getOwnerWriteMap();
		Map   adminWriteMap=operateUser.getAdminWriteMap();
		Map   apiWriteMap=operateUser.getApiWriteMap();
		Map   adminImportMap=operateUser.getAdminImportMap();
	
		// Returns false only when the matching map is null or empty. For example, OWNER_READ with
		// a null ownerReadMap gives false, and with one entry gives true. A constant that matches
		// no branch falls through to true.
		if(OPERATION_TYPE_OWNER_READ.getOperationType().equals(this.operationType)&&isMapEmpty(ownerReadMap))
			return false;
		else if(OPERATION_TYPE_ADMIN_READ.getOperationType().equals(this.operationType)&&isMapEmpty(adminReadMap))
			return false;
		else if(OPERATION_TYPE_ADMIN_SEARCH.getOperationType().equals(this.operationType)&&isMapEmpty(adminSearchMap))
			return false;
		else if(OPERATION_TYPE_API_READ.getOperationType().equals(this.operationType)&&isMapEmpty(apiReadMap))
			return false;
		else if(OPERATION_TYPE_ADMIN_EXPORT.getOperationType().equals(this.operationType)&&isMapEmpty(adminExportMap))
			return false;
		else if(OPERATION_TYPE_OWNER_WRITE.getOperationType().equals(this.operationType)&&isMapEmpty(ownerWriteMap))
			return false;
		else if(OPERATION_TYPE_ADMIN_WRITE.getOperationType().equals(this.operationType)&&isMapEmpty(adminWriteMap))
			return false;
		else if(OPERATION_TYPE_API_WRITE.getOperationType().equals(this.operationType)&&isMapEmpty(apiWriteMap))
			return false;
		else if(OPERATION_TYPE_ADMIN_IMPORT.getOperationType().equals(this.operationType)&&isMapEmpty(adminImportMap))
			return false;
		return true;
	}
	
	
	/**
	 * Treats a null map as empty.
	 */
	private boolean isMapEmpty(Map customFieldMap){
		if(customFieldMap!=null&&customFieldMap.size()!=0)
			return false;
		return true;
	}
	
	/**
	 * Five codes count as read: admin read, admin search, API read, owner read and admin export.
	 */
	public boolean isReadType(){
		if(OPERATION_TYPE_ADMIN_READ.getOperationType().equals(this.operationType)
				||OPERATION_TYPE_ADMIN_SEARCH.getOperationType().equals(this.operationType)
				||OPERATION_TYPE_API_READ.getOperationType().equals(this.operationType)
				||OPERATION_TYPE_OWNER_READ.getOperationType().equals(this.operationType)
				||OPERATION_TYPE_ADMIN_EXPORT.getOperationType().equals(this.operationType))
			return true;
		return false;
	}
	/**
	 * Four codes count as write: admin write, API write, owner write and admin import.
	 */
	public boolean isWriteType(){
		if(OPERATION_TYPE_ADMIN_WRITE.getOperationType().equals(this.operationType)
			||OPERATION_TYPE_API_WRITE.getOperationType().equals(this.operationType)
			||OPERATION_TYPE_OWNER_WRITE.getOperationType().equals(this.operationType)
			||OPERATION_TYPE_ADMIN_IMPORT.getOperationType().equals(this.operationType))
			return true;
		return false;
	}
	
	/**
	 * Unlike isCachedMapByUser, this does not check for null, so the map that matches must exist
	 * or containsKey throws NullPointerException; operateUser must not be null either.
	 */
	public boolean isCachedKeyByUser(User operateUser,Object key){
		Map ownerReadMap=operateUser.getOwnerReadMap();
		Map adminReadMap=operateUser.getAdminReadMap();
		Map    adminSearchMap    =    operateUser.getAdminSearchMap();
		Map   apiReadMap=operateUser.getApiReadMap();
		Map   adminExportMap    =  operateUser.getAdminExportMap();
		
		Map	  ownerWriteMap=operateUser.getOwnerWriteMap();
		Map   adminWriteMap=operateUser.getAdminWriteMap();
		Map   apiWriteMap=operateUser.getApiWriteMap();
		Map   adminImportMap=operateUser.getAdminImportMap();
	
		if(OPERATION_TYPE_OWNER_READ.getOperationType().equals(this.operationType)&&ownerReadMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_ADMIN_READ.getOperationType().equals(this.operationType)&&adminReadMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_ADMIN_SEARCH.getOperationType().equals(this.operationType)&&adminSearchMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_API_READ.getOperationType().equals(this.operationType)&&apiReadMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_ADMIN_EXPORT.getOperationType().equals(this.operationType)&&adminExportMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_OWNER_WRITE.getOperationType().equals(this.operationType)&&ownerWriteMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_ADMIN_WRITE.getOperationType().equals(this.operationType)&&adminWriteMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_API_WRITE.getOperationType().equals(this.operationType)&&apiWriteMap.containsKey(key))
			return true;
		else if(OPERATION_TYPE_ADMIN_IMPORT.getOperationType().equals(this.operationType)&&adminImportMap.containsKey(key))
			return true;
		return false;
	}
	
	/**
	 * True for any write type, import included, on a user that isNew; a null user gives false.
	 */
	public boolean isAddOperation(User toOperateUser) {
		if(toOperateUser==null)
			return false;
		if(isWriteType()&&toOperateUser.isNew())
			return true;		
		return false;
	}

	public boolean isImportOperation() {
		if(OPERATION_TYPE_ADMIN_IMPORT.getOperationType().equals(this.operationType))
			return true;
		return false;
	}
	
	/**
	 * Narrower than isAddOperation: only ADMIN_WRITE qualifies, so API_WRITE on a new user gives
	 * false here but true there. user is not checked for null.
	 */
	public boolean isAdminAddOperation(User user) {
		if(OPERATION_TYPE_ADMIN_WRITE.getOperationType().equals(this.operationType)&&user.isNew())
			return true;
		return false;
	}

}
