/*
 * Contract for finding the user attributes, as custom field definitions, that an operator may use
 * for a given operation type. It also provides the fixed attribute sets shown on the registration
 * page and required when applying to become a developer.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.ICustomFieldOperator;

import java.util.List;

/**
 * 用户属性的可操作范围: 操作者(协作应用或用户)对某类操作可用的用户属性.
 */
public interface IUserGatewayService {

	List<CustomField> listAllAllowed(ICustomFieldOperator operator, CustomFieldOperationType operationType,
			boolean basic, boolean extended) throws IdMException;

	List<CustomField> listAllowedAttribute(ICustomFieldOperator operator, CustomFieldOperationType operationType,
			boolean basic, boolean extended) throws IdMException;

	/** 注册页显示的用户属性 */
	List<CustomField> listAllowedAttributeInRegPage(boolean basic, boolean extended) throws IdMException;

	/** 申请成为开发者时必填的用户属性 */
	List<CustomField> listAttListInApplyDeveloper() throws IdMException;
}
