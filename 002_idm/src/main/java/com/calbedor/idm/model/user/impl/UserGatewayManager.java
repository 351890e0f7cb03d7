/*
 * Decides field by field whether an operator may use a user attribute for an operation type. A
 * collaborating app is checked against stored attribute mapping rows only while the gateway switch
 * is open; otherwise it gets every enabled field. Users are judged by the field's display flags.
 * listAllAllowed feeds filter, which clones a user and blanks every field outside the allowed set.
 * transfer resolves the operator and the operation code by name before filtering, and updateAssign
 * and deleteAttrMapping add or remove the mapping rows that the checks read.
 */
package com.calbedor.idm.model.user.impl;

import com.calbedor.idm.data.bo.AttrMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldOperator;
import com.calbedor.idm.model.user.IUserGatewayManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 协作应用可操作的用户属性: 属性网关(sys.user.attr_gateway_control_open)关闭时为全部可用属性, 打开时为授权给
 * 该应用的属性(AttrMapping). 用户可操作的属性由属性元数据中的页面显示设置决定.
 */
public class UserGatewayManager implements IUserGatewayManager {

	/**
	 * Shared HQL condition on the four mapping columns. params fills it, and callers may append a
	 * fieldName test.
	 */
	private static final String WHERE = " where operatorType = :operatorType and operatorName = :operatorName"
			+ " and operationType = :operationType and tableName = :tableName";

	private final IDSContext idsCtx;

	public UserGatewayManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public List<CustomField> listAllAllowed(ICustomFieldOperator operator, CustomFieldOperationType operationType,
			boolean basic, boolean extended) throws IdMException {
		List<CustomField> allowed = new ArrayList<CustomField>();
		// Keeps the assigned field names per table, so each table is queried at most once per
		// call. When the operator is not controlled nothing is stored and assigned stays null.
		Map<String, List> assignedByTable = new HashMap<String, List>();
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, basic, extended)) {
			List assigned = assignedByTable.get(field.getTableName());
			if (assigned == null && isControlled(operator)) {
				assigned = idsCtx.getDbAccessor().listHQLQuery("select fieldName from AttrMapping" + WHERE,
						params(operator, operationType, field));
				assignedByTable.put(field.getTableName(), assigned);
			}
			// For a controlled app, a failed query (null) sends permits to !isControlled, which is
			// false, so the field is denied.
			if (permits(operator, operationType, field, assigned)) {
				allowed.add(field);
			}
		}
		return allowed;
	}

	public boolean hasPermit(ICustomFieldOperator operator, CustomFieldOperationType operationType, CustomField field)
			throws IdMException {
		// Uncontrolled operators and null fields need no query; permits decides from the field
		// alone.
		if (field == null || !isControlled(operator)) {
			return permits(operator, operationType, field, null);
		}
		Map<String, Object> params = params(operator, operationType, field);
		params.put("fieldName", field.getFieldName());
		// The query is narrowed to this one field, so the list either holds its name or is empty.
		return permits(operator, operationType, field, idsCtx.getDbAccessor()
				.listHQLQuery("select fieldName from AttrMapping" + WHERE + " and fieldName = :fieldName", params));
	}

	private static Map<String, Object> params(ICustomFieldOperator operator, CustomFieldOperationType operationType,
			CustomField field) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("operatorType", operator.getOperatorType());
		params.put("operatorName", operator.getOperatorName());
		params.put("operationType", operationType.getOperationType());
		params.put("tableName", field.getTableName());
		return params;
	}

	private boolean isControlled(ICustomFieldOperator operator) {
		// Only collaborating apps are subject to the gateway, and only while the server reports it
		// as open.
		return operator instanceof CoApp && idsCtx.getServer().isUserAttributeGatewayOpen();
	}

	/** assigned: 网关控制时授权给操作者的属性名 */
	private boolean permits(ICustomFieldOperator operator, CustomFieldOperationType operationType, CustomField field,
			List assigned) {
		// A missing or disabled field is never permitted, whoever the operator is.
		if (field == null || !field.isStatusEnable()) {
			return false;
		}
		if (operator instanceof CoApp) {
			// For an app, a null list allows the field only when the app is uncontrolled;
			// otherwise the field name must be in the list. For example, with the gateway open and
			// mappings [email], email is allowed but mobile is not.
			return assigned == null ? !isControlled(operator) : assigned.contains(field.getFieldName());
		}
		// Non-app operators are judged by page display flags. Owner writes also exclude
		// system-written fields, admin writes accept either the edit page or the add page, and
		// operation types not listed allow everything.
		switch (operationType) {
		case OPERATION_TYPE_OWNER_READ:
			return field.isDisplayInSelfPage();
		case OPERATION_TYPE_OWNER_WRITE:
			return field.isDisplayInSelfPage() && !field.isSystemWrite();
		case OPERATION_TYPE_ADMIN_READ:
		case OPERATION_TYPE_ADMIN_SEARCH:
		case OPERATION_TYPE_ADMIN_EXPORT:
			return field.isDisplayInAdminReadPage();
		case OPERATION_TYPE_ADMIN_WRITE:
		case OPERATION_TYPE_ADMIN_IMPORT:
			return field.isDisplayInAdminEditPage() || field.isDisplayInAdminAddPage();
		case OPERATION_TYPE_COAPP_APPLY:
			return field.isDisplayInCoAppApply();
		default:
			return true;
		}
	}

	public User filter(User user, CoApp coApp, CustomFieldOperationType operationType) throws IdMException {
		// The cast selects the private overload that takes an operator; without it the call would
		// resolve back to this same method.
		return filter(user, (ICustomFieldOperator) coApp, operationType);
	}

	private User filter(User user, ICustomFieldOperator operator, CustomFieldOperationType operationType)
			throws IdMException {
		if (user == null) {
			return null;
		}
		List<String> allowed = new ArrayList<String>();
		for (CustomField field : listAllAllowed(operator, operationType, true, true)) {
			allowed.add(field.getFieldName());
		}
		User copy;
		try {
			// Fields are blanked on a clone, not on the user that was passed in.
			copy = (User) user.clone();
		} catch (CloneNotSupportedException e) {
			throw new IdMException(e);
		}
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true)) {
			// userName is kept even when it is not in the allowed set, so the copy stays
			// identifiable.
			if (!allowed.contains(field.getFieldName()) && !"userName".equals(field.getFieldName())) {
				copy.setProperty(field, null);
			}
		}
		copy.setChangeLogs(null);
		return copy;
	}

	public User transfer(User user, String operatorType, String operatorName, String operationType)
			throws IdMException {
		// Any operatorType other than "coApp" is looked up as a user name.
		ICustomFieldOperator operator = "coApp".equals(operatorType)
				? idsCtx.getCoAppManager().findCoAppByName(operatorName)
				: idsCtx.getUserManager().findByName(operatorName);
		if (operator == null) {
			throw new IdMException(-14, operatorType + " [" + operatorName + "] not exist");
		}
		// The string is matched against each enum constant's operation code. A code that matches
		// none is an error, not an empty result.
		for (CustomFieldOperationType type : CustomFieldOperationType.values()) {
			if (type.getOperationType().equals(operationType)) {
				return filter(user, operator, type);
			}
		}
		throw new IdMException("unknown operation type " + operationType);
	}

	public void updateAssign(CoApp coApp, CustomFieldOperationType operationType, CustomField field)
			throws IdMException {
		Map<String, Object> params = params(coApp, operationType, field);
		params.put("fieldName", field.getFieldName());
		// A mapping is saved only if none exists yet for these five values, so granting the same
		// field again adds no duplicate.
		if (idsCtx.getDbAccessor().totalByHQL("select count(*) from AttrMapping" + WHERE + " and fieldName = :fieldName",
				params) == 0) {
			idsCtx.getDbAccessor().save(new AttrMapping(coApp.getOperatorType(), coApp.getOperatorName(),
					operationType.getOperationType(), field.getTableName(), field.getFieldName()));
		}
	}

	public void deleteAttrMapping(CoApp coApp, CustomFieldOperationType operationType, CustomField field)
			throws IdMException {
		Map<String, Object> params = params(coApp, operationType, field);
		params.put("fieldName", field.getFieldName());
		// Deletion matches the same five values. If no such mapping exists, nothing is removed and
		// no error is raised.
		idsCtx.getDbAccessor().execute(AttrMapping.class, "delete from AttrMapping" + WHERE
				+ " and fieldName = :fieldName", params);
	}
}
