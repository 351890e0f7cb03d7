/*
 * Implements the custom-field service on the metadata manager held by the context, with a
 * domain-mapping manager used for domain filtering. String type names are turned into bo classes,
 * so the String overloads route into the Class overloads. Validation builds one ValidateItem from
 * a field's metadata and hands the items to the context's validate service.
 */
package com.calbedor.idm.model.customfield.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.customfield.manager.ICustomFieldMetaDataManager;
import com.calbedor.idm.model.customfield.manager.IDomainCustomFieldMappingManager;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展属性服务: 委托ICustomFieldMetaDataManager, 域的归属由IDomainCustomFieldMappingManager判断.
 */
public class CustomFieldService implements ICustomFieldService {

	private final IDSContext idsCtx;

	private final IDomainCustomFieldMappingManager domainMappingManager;

	public CustomFieldService(IDSContext idsCtx, IDomainCustomFieldMappingManager domainMappingManager) {
		this.idsCtx = idsCtx;
		this.domainMappingManager = domainMappingManager;
	}

	/**
	 * The manager is fetched from the context on each call instead of stored, so calls follow
	 * whatever manager the context currently holds.
	 */
	private ICustomFieldMetaDataManager mgr() {
		return idsCtx.getCustomFieldMetaDataManager();
	}

	private static Class boClass(String type) throws IdMException {
		try {
			// type must be a simple class name in the bo package: "User" resolves to
			// com.calbedor.idm.data.bo.User, and an unknown name raises IdMException with code -6.
			return Class.forName("com.calbedor.idm.data.bo." + type);
		} catch (ClassNotFoundException e) {
			throw new IdMException(-6, "扩展属性的类型[" + type + "]不存在");
		}
	}

	private static List<String> names(List<CustomField> fields) {
		List<String> names = new ArrayList<String>();
		for (CustomField field : fields) {
			names.add(field.getFieldName());
		}
		return names;
	}

	public CustomField findMetaDataByName(Class boClass, String fieldName) throws IdMException {
		return mgr().findMetaDataByName(boClass, fieldName);
	}

	public CustomField findMetaDataByName(String type, String fieldName) throws IdMException {
		return findMetaDataByName(boClass(type), fieldName);
	}

	public List<CustomField> listCustomFields(Class boClass, boolean basic, boolean extended) throws IdMException {
		return mgr().listMetaData(boClass, basic, extended);
	}

	public List<CustomField> listCustomFields(Domain domain, Class boClass, boolean basic, boolean extended)
			throws IdMException {
		// The manager's list is copied, so the removals below never change the list it returned.
		List<CustomField> fields = new ArrayList<CustomField>(listCustomFields(boClass, basic, extended));
		// The loop walks backwards so that removing index i doesn't shift entries still to be
		// visited. A null domain skips the loop and returns every field.
		for (int i = fields.size() - 1; domain != null && i >= 0; i--) {
			if (!domainMappingManager.isBelongTo(fields.get(i), domain)) {
				fields.remove(i);
			}
		}
		return fields;
	}

	public List<String> listCustomFieldNames(Class boClass, boolean basic, boolean extended) throws IdMException {
		return names(listCustomFields(boClass, basic, extended));
	}

	public List<CustomField> listMetaData(String type, boolean basic) throws IdMException {
		return listCustomFields(boClass(type), basic, true);
	}

	public List<String> listMetaDataNames(String type, boolean basic) throws IdMException {
		return names(listMetaData(type, basic));
	}

	public List<CustomField> listValidCustomField(String type) throws IdMException {
		List<CustomField> fields = new ArrayList<CustomField>();
		// Takes both basic and extended fields and keeps only the enabled ones, in the manager's
		// order.
		for (CustomField field : listCustomFields(boClass(type), true, true)) {
			if (field.isStatusEnable()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public void addValidateItemByMetaData(ValidateItems items, CustomField field, String value,
			ICustomFieldBusinessObject object) throws IdMException {
		if (field == null) {
			throw new IdMException(-6, "扩展属性不存在");
		}
		// The object is passed as the user argument only when it is a User. The field's validator
		// type, names and notNull flag are copied into the item.
		items.addItem(new ValidateItem(field.getValidatorType(), field.getFieldName(), field.getDisplayName(), value,
				object instanceof User ? (User) object : null, object, null, null, field, field.isNotNull()));
	}

	public void validitMetaData(CustomField field, ValidateItems items, String fieldName, String fieldValue)
			throws IdMException {
		// Delegates with no business object, so the item carries no user; a null field still
		// throws.
		addValidateItemByMetaData(items, field, fieldValue, null);
	}

	public ActionMessages validate(Class boClass, String fieldName, String value, User user) throws IdMException {
		CustomField field = findMetaDataByName(boClass, fieldName);
		// An unknown field comes back as a single message instead of an exception, unlike
		// addValidateItemByMetaData, which throws.
		if (field == null) {
			ActionMessages messages = new ActionMessages();
			messages.addActionMessage(new ActionMessage(fieldName, value, "扩展属性[" + fieldName + "]不存在"));
			return messages;
		}
		ValidateItems items = new ValidateItems();
		addValidateItemByMetaData(items, field, value, user);
		// The result is whatever messages the context's validate service produces for this single
		// item.
		return idsCtx.getServiceContext().getValidateService().validate(items);
	}
}
