package com.calbedor.idm.model.customfield.manager.impl;

import com.calbedor.idm.data.bo.CustomField;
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

	public CustomFieldMetaDataManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public CustomField findMetaDataByName(Class boClass, String fieldName) throws IdMException {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("fieldName", fieldName);
		List<CustomField> fields = listMetaData(boClass, true, true, conditions);
		return fields.isEmpty() ? null : fields.get(0);
	}

	public List<CustomField> listMetaData(Class boClass, boolean basic, boolean extended) throws IdMException {
		return listMetaData(boClass, basic, extended, null);
	}

	public List<CustomField> listMetaData(Class boClass, boolean basic, boolean extended,
			Map<String, Object> conditions) throws IdMException {
		if (!basic && !extended) {
			return new ArrayList<CustomField>();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		if (conditions != null) {
			params.putAll(conditions);
		}
		StringBuilder hql = new StringBuilder("from CustomField where tableName = :tableName");
		params.put("tableName", tableName(boClass));
		if (basic != extended) {
			params.put("basicAttribute", basic);
		}
		for (String name : params.keySet()) {
			if (!"tableName".equals(name)) {
				hql.append(" and ").append(name).append(" = :").append(name);
			}
		}
		List<CustomField> fields = idsCtx.getDbAccessor().listHQLQuery(hql.append(" order by id").toString(), params);
		if (fields == null) {
			throw new IdMException("fail to list the custom fields of " + boClass + " by " + conditions);
		}
		return fields;
	}

	/** 业务对象类(或其代理、子类)对应的tableName, 如User */
	private static String tableName(Class boClass) {
		while (boClass.getSuperclass() != null && boClass.getSuperclass() != CustomizableEntity.class
				&& boClass.getSuperclass() != Object.class) {
			boClass = boClass.getSuperclass();
		}
		return boClass.getSimpleName();
	}
}
