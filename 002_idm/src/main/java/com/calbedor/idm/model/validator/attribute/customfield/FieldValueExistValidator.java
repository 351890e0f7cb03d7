/*
 * Reports a conflict when a value for a User or Group field is already held by another object.
 * validate calls validateFieldValueExist, which dispatches on the object's type to a user or group
 * check; any other type passes. Both checks look up the field's metadata through idsCtx and query
 * stored objects, capped at 20. The object's id drives the decision: id 0 is treated as new, and
 * any match conflicts. For id > 0, a single match passes only if it is the object's own stored
 * value. Lookup failures mostly resolve to "no conflict".
 */
package com.calbedor.idm.model.validator.attribute.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Title: FieldValueExistValidator.java</p>
 * <p>Description: 自定义字段值重复性校验器</p>
 */
public class FieldValueExistValidator extends AbstractAttrValidator {

	private final static Logger LOG = Logger
			.getLogger(FieldValueExistValidator.class);
	public static final String NAME = "validator_fieldvalue_Exist";

	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages messages = super.validate(item);
		ActionMessage message = this.validateFieldValueExist(item.getItemKey(),
				item.getItemDisName(), item.getItemValue(), item.getObject());
		if (message == null) {
			return messages;
		}
		messages.addActionMessage(message);

		return messages;
	}

	private ActionMessage validateFieldValueExist(String itemKey,
			String itemDisName, String itemValue, Object object) {
		boolean isExist = this.checkValueIsExist(itemKey, object, itemValue);
		if (isExist) {
			return new ActionMessage(itemKey, itemDisName, "["+itemValue+"]" + "已被占用！");
		}
		return null;
	}

	private boolean checkValueIsExist(String itemKey,
			Object customFieldObject, String value) {
		// A null object, or one that is neither a User nor a Group, always reports no conflict.
		if (customFieldObject != null && customFieldObject instanceof User) {
			User user = (User) customFieldObject;
			return this.checkValueIsExistForUser(itemKey, user, value);
		}

		if (customFieldObject != null && customFieldObject instanceof Group) {
			Group group = (Group) customFieldObject;
			return this.checkValueIsExistForGroup(itemKey, group, value);
		}
		return false;
	}
	
	private boolean checkValueIsExistForGroup(String itemKey, Group group, String value) {
		if (this.idsCtx == null) {
			LOG.error("idsCtx is null!");
			return false;
		}
		
		CustomField customField = null;
		try {
			customField = this.idsCtx.getServiceContext()
					.getCustomFieldService()
					.findMetaDataByName(Group.class, itemKey);
		} catch (IdMException e) {
			// If the field metadata cannot be found, the value is not checked and passes.
			LOG.debug("find customField is null , fieldName = " + itemKey + " so return directly !");
			return false;
		}
		
		// Negative ids are never checked; the final branches depend on id 0 versus id > 0.
		if (group == null || group.getGroupId() < 0) {
			LOG.info("get group is null or groupId less than zero!");
			return false;
		}
		
		// Empty values of string-typed fields are never checked for uniqueness, so many objects
		// may leave the field blank.
		if(customField.isStringType() && StringHelper.isEmpty(value)){
    		return false;
    	}
		
		String fieldKey = "";
		Object valueObj = null;
		// Basic attributes are queried on their own column with a typed value; custom fields are
		// stored under "customProperties.<name>" and queried with the raw string.
		if (customField.isBasicAttribute()) {
			fieldKey = customField.getFieldName();
			valueObj = this.chageValyeType(customField, value);
		} else {
			fieldKey = "customProperties." + customField.getFieldName();
			valueObj = value;
		}
		
		List groupList = new ArrayList();
		try {
			// The query returns at most 20 rows, which is enough to tell zero, one and several
			// matches apart.
			groupList = this.idsCtx.getDbAccessor().findObjs(Group.class, fieldKey, valueObj, false, 0, 20);
		} catch (IdMException e) {
			LOG.error("find group by (fieldKey,value)=("+fieldKey+","+valueObj+")", e);
			return false;
		}
		
		int groupCount = groupList.size();
		
		// A group with id 0 is new, so any existing match is a conflict.
		if (group.getGroupId() == 0 && groupCount > 0) {
			return true;
		}
		
		Group oldGroup = null;
		try {
			// The stored group is located by display name, so its current property value can be
			// compared with the submitted one.
			oldGroup = this.idsCtx.getServiceContext().getGroupService().findGroupByDisplayName(group.getDisplayName());
		} catch (IdMException e) {
			LOG.warn("find group by groupDisplayName ["+group.getDisplayName()+"]", e);
			return false;
		}
		
		// Example: editing a group whose field still holds "A" finds one match, and the stored
		// value equals "A", so there is no conflict. Changing it to "B", already held by another
		// group, finds one match whose stored value is not "B", so it conflicts.
		if(group.getGroupId() > 0 && groupCount == 1){
			if (oldGroup != null
					&& value.equals(oldGroup.getProperty(customField))) {
				return false;
			} else {
				return true;
			}
		}else if(group.getGroupId() > 0 && groupCount > 1){
			return true;
		}else{
			return false;
		}
	}
	
	
	private boolean checkValueIsExistForUser(String itemKey, User user, String value) {
		if (this.idsCtx == null) {
			LOG.error("idsCtx is null!");
			return false;
		}
		
		CustomField customField = null;
		try {
			customField = this.idsCtx.getServiceContext()
					.getCustomFieldService()
					.findMetaDataByName(User.class, itemKey);
		} catch (IdMException e) {
			LOG.debug("find customField is null , fieldName = " + itemKey + " so return directly !");
			return false;
		}

		if (user == null || user.getUserId() < 0) {
			LOG.info("get user is null or userId less than zero!");
			return false;
		}

		// 字符串类型空值不做校验
		if(customField.isStringType() && StringHelper.isEmpty(value)){
    		return false;
    	}

		// 查询是否在确认表中
		int countInConfirm = 0;
		// Counts pending, unconfirmed confirm entries of types 2 and 3 that carry the same
		// attribute name and value. Any failure is logged and leaves the count at 0.
		SearchFilter sf = new SearchFilter();
		sf.addCondition("=", "attrName", customField.getFieldName());
		sf.addCondition("=", "attrValue", value);
		sf.addCondition("=", "confirmed", new Boolean(false));
		sf.addCondition("in", "type", new Integer[]{Integer.valueOf(3), Integer.valueOf(2)});
		try {
			countInConfirm = this.idsCtx.getConfirmManager().totalByFilter(sf);
		} catch (Throwable e) {
			LOG.error("run error while search confirm by sfConfirm[" + sf + "]", e);
		}
		
		String fieldKey = "";
		Object valueObj = null;
		// Same basic-versus-custom key choice as the group check; the typed conversion keeps the
		// query's value type matching the column.
		if (customField.isBasicAttribute()) {
			fieldKey = customField.getFieldName();
			// 增加对字段类型的检测，防止转换异常
			valueObj = this.chageValyeType(customField, value);
		} else {
			fieldKey = "customProperties." + customField.getFieldName();
			valueObj = value;
		}
		
		// 查询是否已存在系统中
		List userList = new ArrayList();
		try {
			userList = this.idsCtx.getDbAccessor().findObjs(User.class, fieldKey, valueObj, false, 0, 20);
		} catch (IdMException e) {
			LOG.error("find user by (fieldKey,value)=("+fieldKey+","+valueObj+")", e);
			return false;
		}
		int countInUser = userList.size();
		
		int userSumCount = countInUser + countInConfirm;
		
		// 如果为账号属性，查询转换账号名是否被占用
		if ("userName".equals(fieldKey)
				&& !this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.name.casesensitive", false)
				&& user.getUserId()==0) {
			List userNameInConvert = null;
			try {
				userNameInConvert = this.idsCtx.getUserManager().findUserByConvertUserName(value.toLowerCase());
			} catch (IdMException e) {
				LOG.error("find userName in covertUserName failed !", e);
			}
			if (userNameInConvert != null)
				userSumCount += userNameInConvert.size();
		} 
		
		// A new user name is also counted against account-mapping proxy login names and
		// user-mapping entries. A failed count is logged and adds nothing.
		if(user.getUserId()==0 && "userName".equals(fieldKey)){
			SearchFilter searchFilter = new SearchFilter();
			// check account mapping related account name is Existed
			searchFilter.addEqCondition("proxyLoginUserNameValue", value);
			try {
				userSumCount += this.idsCtx.getAccountMappingManager().total(searchFilter);
			} catch (IdMException e) {
				LOG.error("count accountMappings failed by searchFilter["+searchFilter+"]", e);
			}
			// check usermapping related user account is Existed
			try {
				userSumCount += this.idsCtx.getUserMappingManager().total(null, null, value);
			} catch (IdMException e) {
				LOG.error("count userMappings failed by coUserName["+value+"]", e);
			}
		}
		
		// 新增用户不能重复
		if(user.getUserId()==0 && userSumCount > 0){
			return true;
		}
		
		// 校验用户实名信息中是否已存在
		boolean isRepeatInRealName = this.checkIsRepeatInRealName(user, customField, value);
		if(isRepeatInRealName){
			if(LOG.isDebugEnabled()){
			   LOG.debug("value ["+value+"] for customField ["+customField+"] is repeat , cannot pass the validator .");
			}
			return true;
		}
		User oldUser = null;
		try {
			oldUser = this.idsCtx.getServiceContext().getUserService().findByName(user.getUserName(), null);
		} catch (IdMException e) {
			LOG.warn("find user by userName ["+user.getUserName()+"]", e);
			return false;
		}
		
		// For an existing user, the single match may be a confirm entry rather than a user row. It
		// is still accepted when the stored user's property already equals the value.
		if(user.getUserId() > 0 && userSumCount == 1){
			if (oldUser != null
					&& value.equals(oldUser.getProperty(customField))) {
				return false;
			} else {
				return true;
			}
		}else if(user.getUserId() > 0 && userSumCount > 1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Applies only to the creditID field. It searches real-name records with certificate type
	 * idcard and the given number, and reports a repeat if any returned record belongs to a
	 * different user name. Records owned by the same user are skipped.
	 */
	private boolean checkIsRepeatInRealName(User user, CustomField field, String value){
		if(user==null||field==null||StringHelper.isEmpty(value)){
			return false;
		}
		if(!"creditID".equals(field.getFieldName())){
			return false;
		}
		
		SearchFilter sFilter = SearchFilter.newSearchFilter(0, 1);
		sFilter.addEqCondition("certificateNum", value);
		sFilter.addEqCondition("certificateType", "idcard");
		List<UserRealNameInfo> uRealNameList = new ArrayList<UserRealNameInfo>();
		try {
			uRealNameList = this.idsCtx.getRealNameAuthenticationManager().total(sFilter);
		} catch (IdMException e2) {
			LOG.error("failed to check repeat value in realname info .", e2);
			return false;
		}
		if(uRealNameList==null||uRealNameList.size()==0){
			return false;
		}
		
		for(UserRealNameInfo uRealNameInfo: uRealNameList){
			if(user.getUserName().equals(uRealNameInfo.getUserName())){
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Converts the string for typed basic-attribute queries. An integer parse result of -1 becomes
	 * 0, so "-1" is queried as 0. Date-as-long fields become a long and boolean fields a boolean;
	 * other types stay as the string.
	 */
	private Object chageValyeType(CustomField customField, String value) { 
		if (customField.isIntegerType()) {
			return StringHelper.parseInt(value)==-1?0:StringHelper.parseInt(value);
		}
		if (customField.isDateAsLongType()) {
			return StringHelper.parseLong(value);
		}
		if (customField.isBooleanType()) {
			return StringHelper.parseBoolean(value);
		}
		return value;
	}
	
	@Override
	public String getValidatorName() {
		return NAME;
	}

}
