/*
 * Contract that decides which user attributes an operator may use for each operation type. It
 * lists the allowed fields, checks one field, reduces a copy of a user to its allowed fields, and
 * grants or revokes a collaborating app's right to a field.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户属性网关: 操作者(协作应用或用户)按操作类型可读写的用户属性.
 */
public interface IUserGatewayManager {

	/**
	 * basic and extended choose which groups of attribute metadata are taken into account.
	 */
	List<CustomField> listAllAllowed(ICustomFieldOperator operator, CustomFieldOperationType operationType,
			boolean basic, boolean extended) throws IdMException;

	boolean hasPermit(ICustomFieldOperator operator, CustomFieldOperationType operationType, CustomField field)
			throws IdMException;

	/** 用户的副本, 只保留协作应用可操作的属性 */
	User filter(User user, CoApp coApp, CustomFieldOperationType operationType) throws IdMException;

	/** 同filter; 操作者按类型(coApp或user)和名称给出, 操作类型如apiRead */
	User transfer(User user, String operatorType, String operatorName, String operationType) throws IdMException;

	/** 授权协作应用按操作类型操作该属性 */
	void updateAssign(CoApp coApp, CustomFieldOperationType operationType, CustomField field) throws IdMException;

	void deleteAttrMapping(CoApp coApp, CustomFieldOperationType operationType, CustomField field)
			throws IdMException;
}
