/*
 * Routes reads and writes by attribute name. A name that is a writable bean property goes to the
 * field through commons-beanutils, and any other name goes into a string map. The CustomField
 * overloads choose the route from isBasicAttribute and keep one change log per attribute on
 * writes. The type name, found by walking up the class chain, yields the property names for the
 * object's id and name.
 */
package com.calbedor.idm.data.bo.common;

import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Relationship;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.user.ICustomFieldOperator;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 可以扩展自定义属性的业务对象. 基本属性按属性名读写对象自身的属性, 自定义属性保存在
 * customProperties 中(映射文件中的 dynamic-component). 经 setProperty(CustomField, String)
 * 改变的属性记入 changeLogs.
 * 对象类型名为直接继承本类的类名(首字母小写, 如 coApp), 对象名和对象id分别取"类型名+Name"和"类型名+Id"属性.
 */
public abstract class CustomizableEntity implements ICustomFieldBusinessObject, ICustomFieldOperator {

	private static final Logger LOG = Logger.getLogger(CustomizableEntity.class);

	protected String baseUrl;

	private Map<String, String> customProperties = new HashMap<String, String>();

	private Map<String, AttributeChangeLog> changeLogs = new HashMap<String, AttributeChangeLog>();

	private List<Relationship> relationships = new ArrayList<Relationship>();

	/**
	 * Reads only the custom map and never a bean property, so a basic attribute such as a subclass
	 * field reads as null here; use the CustomField overload to read basic attributes.
	 */
	public String getProperty(String name) {
		return (customProperties == null) ? null : customProperties.get(name);
	}

	/** 对象有该名称的可写属性(基本属性)时设置它, 否则设置同名的自定义属性 */
	public void setProperty(String name, String value) {
		// BeanUtils errors are logged and swallowed, and the method returns anyway, so a value
		// that fails conversion leaves the field unchanged and never reaches the custom map.
		if (PropertyUtils.isWriteable(this, name)) {
			try {
				BeanUtils.setProperty(this, name, value);
			} catch (Exception e) {
				LOG.warn("cannot set " + name + " of " + getClass().getSimpleName() + ": " + e);
			}
			return;
		}
		// Hibernate 在所有自定义属性都为空时载入null
		if (customProperties == null)
			customProperties = new HashMap<String, String>();
		customProperties.put(name, value);
	}

	public void setValueOfCustomField(String name, String value) {
		setProperty(name, value);
	}

	/**
	 * Custom fields are looked up by name in the map. Basic fields are read through BeanUtils,
	 * which returns a string, and a read error gives null.
	 */
	public String getProperty(CustomField field) {
		if (!field.isBasicAttribute())
			return getProperty(field.getFieldName());
		try {
			return BeanUtils.getProperty(this, field.getFieldName());
		} catch (Exception e) {
			LOG.warn("cannot read " + field + " of " + getClass().getSimpleName() + ": " + e);
			return null;
		}
	}

	public void setProperty(CustomField field, String value) {
		String name = field.getFieldName();
		String oldValue = getProperty(field);
		// Example: with old value A, setting B and then C leaves one log with before A and after
		// C. Setting A afterwards updates that log's after value to A, so a log can remain even
		// when the value has returned to its original.
		if (!StringHelper.avoidNull(oldValue).equals(StringHelper.avoidNull(value))) {
			AttributeChangeLog changeLog = changeLogs.get(name);
			if (changeLog == null) {
				changeLog = new AttributeChangeLog();
				changeLog.setAttrName(name);
				changeLog.setBeforeUpdateValueObject(oldValue);
				changeLogs.put(name, changeLog);
			}
			changeLog.setAfterUpdateValueObject(value);
		}
		if (!field.isBasicAttribute()) {
			setProperty(name, value);
			return;
		}
		try {
			BeanUtils.setProperty(this, name, value);
		} catch (Exception e) {
			LOG.warn("cannot set " + field + " of " + getClass().getSimpleName() + ": " + e);
		}
	}

	/**
	 * Returns true at the first field whose name has a log entry; an empty list gives false.
	 */
	public boolean isChanged(List<CustomField> customFields) {
		for (CustomField field : customFields) {
			if (changeLogs.containsKey(field.getFieldName()))
				return true;
		}
		return false;
	}

	public Map<String, AttributeChangeLog> getChangeLogs() {
		return changeLogs;
	}

	public void setChangeLogs(Map<String, AttributeChangeLog> changeLogs) {
		// A null argument is replaced with an empty map, so the later get, put and containsKey
		// calls never meet null.
		this.changeLogs = (changeLogs == null) ? new HashMap<String, AttributeChangeLog>() : changeLogs;
	}

	/**
	 * Builds a fresh AttributeChangeLog only to use its getReadableValue formatting. The
	 * three-argument overload ignores its contexts and delegates here.
	 */
	public String getReadableProperty(CustomField field) {
		return new AttributeChangeLog().getReadableValue(field, getProperty(field));
	}

	public String getReadableProperty(CustomField field, IDSContext idsCtx, RequestContext context) {
		return getReadableProperty(field);
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}

	public int getObjectId() {
		// Example: for type name coApp this reads coAppId. A read error makes readProperty return
		// null, which is handed to StringHelper.parseInt with 0 as its second argument.
		return StringHelper.parseInt(readProperty(getOperatorType() + "Id"), 0);
	}

	public String getOperatorName() {
		return readProperty(getOperatorType() + "Name");
	}

	public String getOperatorType() {
		Class cls = getClass();
		// Climbs until the parent class is CustomizableEntity, so a grandchild still reports the
		// name of the direct subclass; on a direct subclass the loop does not run. Example: CoApp
		// becomes coApp after uncapitalize.
		while (cls.getSuperclass() != CustomizableEntity.class)
			cls = cls.getSuperclass();
		return StringUtils.uncapitalize(cls.getSimpleName());
	}

	private String readProperty(String name) {
		try {
			return BeanUtils.getProperty(this, name);
		} catch (Exception e) {
			LOG.warn("cannot read " + name + " of " + getClass().getSimpleName() + ": " + e);
			return null;
		}
	}

	protected Object clone() throws CloneNotSupportedException {
		CustomizableEntity copy = (CustomizableEntity) super.clone();
		if (customProperties != null)
			copy.customProperties = new HashMap<String, String>(customProperties);
		// The copy gets new containers holding the same entries, so adding or removing entries on
		// either side does not affect the other, while the AttributeChangeLog and Relationship
		// objects are shared. A null customProperties stays null in the copy.
		copy.changeLogs = new HashMap<String, AttributeChangeLog>(changeLogs);
		copy.relationships = new ArrayList<Relationship>(relationships);
		return copy;
	}
}
