/*
 * Contract for looking up business-object field metadata and turning it into validation. Lookups
 * accept either a Class or a simple type name such as User. The basic and extended flags choose
 * built-in fields, custom fields or both. The validate methods build validation items from a
 * field's metadata rules.
 */
package com.calbedor.idm.model.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItems;

import java.util.List;

/**
 * 扩展属性服务: 属性元数据的查询和按元数据的校验. type为业务对象类的简单名, 如User、Group、CoApp.
 */
public interface ICustomFieldService {

	/**
	 * Looks up one field's metadata by class; the String overload below takes the simple class
	 * name instead.
	 */
	CustomField findMetaDataByName(Class boClass, String fieldName) throws IdMException;

	CustomField findMetaDataByName(String type, String fieldName) throws IdMException;

	/**
	 * basic selects built-in fields and extended selects custom fields; set both to get every
	 * field of the class.
	 */
	List<CustomField> listCustomFields(Class boClass, boolean basic, boolean extended) throws IdMException;

	/** 属于该域的属性; 没有指定域的属性属于所有域 */
	List<CustomField> listCustomFields(Domain domain, Class boClass, boolean basic, boolean extended)
			throws IdMException;

	List<String> listCustomFieldNames(Class boClass, boolean basic, boolean extended) throws IdMException;

	/** 扩展属性, basic为true时也含基本属性 */
	List<CustomField> listMetaData(String type, boolean basic) throws IdMException;

	List<String> listMetaDataNames(String type, boolean basic) throws IdMException;

	/** 启用的全部属性 */
	List<CustomField> listValidCustomField(String type) throws IdMException;

	/** 按属性元数据的校验规则加入一个校验项 */
	void addValidateItemByMetaData(ValidateItems items, CustomField field, String value,
			ICustomFieldBusinessObject object) throws IdMException;

	void validitMetaData(CustomField field, ValidateItems items, String fieldName, String fieldValue)
			throws IdMException;

	/** 按元数据校验一个属性值 */
	ActionMessages validate(Class boClass, String fieldName, String value, User user) throws IdMException;
}
