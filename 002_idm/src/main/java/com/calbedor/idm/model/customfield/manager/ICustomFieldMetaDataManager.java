package com.calbedor.idm.model.customfield.manager;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;

import java.util.List;
import java.util.Map;

/**
 * 业务对象(User, Group, CoApp)属性的元数据.
 */
public interface ICustomFieldMetaDataManager {

	/** 属性的元数据, 不存在时为null */
	CustomField findMetaDataByName(Class boClass, String fieldName) throws IdMException;

	/** 业务对象的属性: basic为基本属性, extended为自定义属性 */
	List<CustomField> listMetaData(Class boClass, boolean basic, boolean extended) throws IdMException;

	/** 同上, 另按conditions中的属性值过滤 */
	List<CustomField> listMetaData(Class boClass, boolean basic, boolean extended, Map<String, Object> conditions)
			throws IdMException;
}
