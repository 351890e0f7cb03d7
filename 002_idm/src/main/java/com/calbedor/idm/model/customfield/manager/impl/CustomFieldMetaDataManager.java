/*
 * Reads field metadata from CustomField rows with HQL built on each call, keyed by a table name
 * derived from the business-object class. The basic and extended flags map to a basicAttribute
 * filter, and extra conditions become further equality clauses. findMetaDataByName is the list
 * query with a fieldName condition. transferBasicAttributes seeds User and Group basic fields from
 * the static tables and skips names that already exist.
 */
package com.calbedor.idm.model.customfield.manager.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.common.CustomizableEntity;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.manager.ICustomFieldMetaDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从CustomField表读取属性的元数据; 业务对象的类名即元数据的tableName.
 */
public class CustomFieldMetaDataManager implements ICustomFieldMetaDataManager {

	private final IDSContext idsCtx;

	/**
	 * 用户的基本属性: 属性名, 显示名, 验证器, 标志(n 必填, r 注册页显示, s 系统写入).
	 * 昵称不能重复(CheckUserInfosProcessor), 故用validator_fieldvalue_Exist.
	 */
	private static final String[][] USER_BASIC_ATTRIBUTES = { { "userName", "用户名", "validator_userName", "nr" },
			{ "nickName", "昵称", "validator_fieldvalue_Exist", "r" }, { "trueName", "真实姓名", "validator_trueName", "r" },
			{ "firstName", "名", null, "" }, { "lastName", "姓", null, "" },
			{ "email", "邮箱", "validator_email", "r" }, { "mobile", "手机", "validator_phone", "r" },
			{ "tel", "电话", "validator_phone", "" }, { "fax", "传真", "validator_phone", "" },
			{ "corpName", "单位", "validator_loose", "" }, { "position", "职务", "validator_loose", "" },
			{ "desc", "描述", "validator_loose", "" }, { "userSSN", "社会保障号", "validator_loose", "" },
			{ "creditID", "证件号码", "validator_creditID", "" }, { "language", "语言", "validator_language", "" },
			{ "signature", "签名", "validator_loose", "" }, { "displayOrder", "排序", "validator_userOrder", "" },
			{ "labels", "标签", null, "s" }, { "realNameStatus", "实名状态", null, "s" }, { "status", "状态", null, "s" },
			{ "regFrom", "注册来源", null, "s" }, { "regIP", "注册IP", null, "s" }, { "regCoApp", "注册应用", null, "s" },
			{ "integrity", "信息完整度", null, "s" } };

	/** 组织的基本属性, 格式同USER_BASIC_ATTRIBUTES */
	private static final String[][] GROUP_BASIC_ATTRIBUTES = { { "groupName", "组织名", "validator_groupName", "n" },
			{ "displayName", "组织显示名", "validator_base_allow_white_space", "n" }, { "groupCode", "组织编码", null, "" },
			{ "groupDesc", "组织描述", "validator_loose", "" }, { "groupMail", "组织邮箱", "validator_groupEmail", "" },
			{ "groupTel", "组织电话", "validator_phone", "" }, { "groupAdminName", "组织负责人", null, "" },
			{ "displayOrder", "排序", "validator_nonnegative", "" } };

	public CustomFieldMetaDataManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public CustomField findMetaDataByName(Class boClass, String fieldName) throws IdMException {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("fieldName", fieldName);
		List<CustomField> fields = listMetaData(boClass, true, true, conditions);
		// When several rows match, the lowest id wins, because the query orders by id.
		return fields.isEmpty() ? null : fields.get(0);
	}

	public List<CustomField> listMetaData(Class boClass, boolean basic, boolean extended) throws IdMException {
		return listMetaData(boClass, basic, extended, null);
	}

	public List<CustomField> listMetaData(Class boClass, boolean basic, boolean extended,
			Map<String, Object> conditions) throws IdMException {
		// If neither kind is requested, an empty list comes back without any query.
		if (!basic && !extended) {
			return new ArrayList<CustomField>();
		}
		// Conditions are copied, so adding tableName and basicAttribute never alters the caller's
		// map.
		Map<String, Object> params = new HashMap<String, Object>();
		if (conditions != null) {
			params.putAll(conditions);
		}
		StringBuilder hql = new StringBuilder("from CustomField where tableName = :tableName");
		// This put runs after putAll, so a tableName key in the conditions is overwritten by the
		// class-derived name.
		params.put("tableName", tableName(boClass));
		// When both kinds are wanted, no basicAttribute filter is added. basic=true with
		// extended=false adds basicAttribute = true, and the reverse adds false.
		if (basic != extended) {
			params.put("basicAttribute", basic);
		}
		// Every key except tableName becomes "and key = :key", so condition keys must be
		// CustomField property names. For example {fieldName} yields "from CustomField where
		// tableName = :tableName and fieldName = :fieldName order by id".
		for (String name : params.keySet()) {
			if (!"tableName".equals(name)) {
				hql.append(" and ").append(name).append(" = :").append(name);
			}
		}
		List<CustomField> fields = idsCtx.getDbAccessor().listHQLQuery(hql.append(" order by id").toString(), params);
		// A null result from the accessor is treated as failure; an empty list is a normal result.
		if (fields == null) {
			throw new IdMException("fail to list the custom fields of " + boClass + " by " + conditions);
		}
		return fields;
	}

	/** 首次启动时写入User和Group基本属性的元数据(已有的不重复写入) */
	public void transferBasicAttributes() throws IdMException {
		transferBasicAttributes(User.class, USER_BASIC_ATTRIBUTES);
		transferBasicAttributes(Group.class, GROUP_BASIC_ATTRIBUTES);
	}

	private void transferBasicAttributes(Class boClass, String[][] attributes) throws IdMException {
		for (String[] attribute : attributes) {
			// Names that already exist are skipped, so repeated runs add only the missing rows.
			if (findMetaDataByName(boClass, attribute[0]) != null) {
				continue;
			}
			// Flag letters: n sets notNull, r shows the field on the register page, s marks it
			// system-written. For example, "nr" on userName gives notNull and register display but
			// no system write.
			boolean systemWrite = attribute[3].indexOf('s') >= 0;
			CustomField field = new CustomField();
			field.setTableName(boClass.getSimpleName());
			field.setFieldName(attribute[0]);
			field.setDisplayName(attribute[1]);
			field.setValidatorType(attribute[2]);
			// Only displayOrder and integrity are stored as int; every other basic attribute is a
			// string.
			field.setDataType("displayOrder".equals(attribute[0]) || "integrity".equals(attribute[0]) ? "int" : "string");
			field.setStatus(CustomField.STATUS_ENABLE);
			field.setBasicAttribute(true);
			field.setNotNull(attribute[3].indexOf('n') >= 0);
			field.setSystemWrite(systemWrite);
			field.setDisplayInRegPage(attribute[3].indexOf('r') >= 0);
			field.setDisplayInSelfPage(true);
			field.setDisplayInAdminReadPage(true);
			// System-written fields are hidden from the admin add and edit pages but still shown
			// on the self page and the admin read page.
			field.setDisplayInAdminAddPage(!systemWrite);
			field.setDisplayInAdminEditPage(!systemWrite);
			idsCtx.getDbAccessor().save(field);
		}
	}

	/** 业务对象类(或其代理、子类)对应的tableName, 如User */
	private static String tableName(Class boClass) {
		// Climbs to the class just below CustomizableEntity or Object, so a subclass or proxy maps
		// to its base entity name. A subclass of User gives User.
		while (boClass.getSuperclass() != null && boClass.getSuperclass() != CustomizableEntity.class
				&& boClass.getSuperclass() != Object.class) {
			boClass = boClass.getSuperclass();
		}
		return boClass.getSimpleName();
	}
}
