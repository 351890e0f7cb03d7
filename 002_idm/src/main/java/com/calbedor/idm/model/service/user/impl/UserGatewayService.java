/*
 * Answers which user attribute metadata an operator or a page may use. Operator-based lists are
 * delegated to IUserGatewayManager. The registration-page and developer-application lists filter
 * the user metadata by flags on each field.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IUserGatewayService;
import com.calbedor.idm.model.user.ICustomFieldOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户属性的可操作范围: 委托IUserGatewayManager和用户属性元数据.
 */
public class UserGatewayService implements IUserGatewayService {

	private final IDSContext idsCtx;

	public UserGatewayService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public List<CustomField> listAllAllowed(ICustomFieldOperator operator, CustomFieldOperationType operationType,
			boolean basic, boolean extended) throws IdMException {
		return idsCtx.getUserGatewayManager().listAllAllowed(operator, operationType, basic, extended);
	}

	public List<CustomField> listAllowedAttribute(ICustomFieldOperator operator,
			CustomFieldOperationType operationType, boolean basic, boolean extended) throws IdMException {
		// Identical to listAllAllowed; both interface methods share one path.
		return listAllAllowed(operator, operationType, basic, extended);
	}

	public List<CustomField> listAllowedAttributeInRegPage(boolean basic, boolean extended) throws IdMException {
		List<CustomField> fields = new ArrayList<CustomField>();
		// basic and extended select which metadata groups are scanned; only fields flagged for the
		// registration page are kept, in metadata order.
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, basic, extended)) {
			if (field.isDisplayInRegPage()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public List<CustomField> listAttListInApplyDeveloper() throws IdMException {
		List<CustomField> fields = new ArrayList<CustomField>();
		// Both basic and extended metadata are scanned, and the field's enabled status is not
		// checked here.
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true)) {
			if (field.isDeveloperNecessary()) {
				fields.add(field);
			}
		}
		return fields;
	}
}
