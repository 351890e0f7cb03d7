/*
 * Describes one business-object attribute and derives from it the strings other code needs: an HQL
 * property path, a locale key, a mapping-file property element and an HTML form control.
 * getFormElementDefaultValueReally picks the stored value of the first default. getHtml merges
 * defaults with options, escapes every value it writes and marks the options that match the
 * current value. The many display and behaviour flags are plain accessors with no logic.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.util.StringHelper;

/**
 * 业务对象(User, Group, CoApp)属性的元数据. 基本属性(basicAttribute)是业务对象自身的属性,
 * 其它的自定义属性保存在业务对象的 customProperties 中, 并由 getHbmDefinition 写入映射文件.
 * 选项和缺省值的格式为 "显示值:存储值", 以逗号分隔.
 */
public class CustomField {

	/**
	 * Compared case-sensitively by isStatusEnable, so enable or Enable do not count as enabled.
	 */
	public static final String STATUS_ENABLE = "ENABLE";

	private int id;
	private String tableName;
	private String fieldName;
	private String displayName;
	private String description;
	private String dataType;
	private String status;
	private boolean basicAttribute;
	private boolean notNull;
	private boolean sensitive;
	private boolean systemWrite;
	private boolean needActivate;
	private boolean needBatchSearch;
	/** 该属性的变更是否记入变更日志(AttributeChangeLogManager, ChangeLogService按它查询) */
	private boolean needAudit;
	private boolean developerNecessary;
	private boolean displayInAdminAddPage;
	private boolean displayInAdminEditPage;
	private boolean displayInAdminReadPage;
	private boolean displayInCoAppApply;
	private boolean displayInRegPage;
	private boolean displayInSelfPage;
	private String formElementType;
	private String searchFormElementType;
	private String formElementDefaultValues;
	private String formElementOptionValues;
	private String validatorType;
	private String sendType;
	private int boConstructorDefinitionId;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * HQL中使用的属性路径, 自定义属性为 customProperties.fieldName
	 */
	public String getQualifiedFieldName() {
		// For a field named age this yields age when basic and customProperties.age otherwise.
		return basicAttribute ? fieldName : "customProperties." + fieldName;
	}

	public String getLocaleKey() {
		// Built from the raw fields, so a null part appears as the text null; table User and field
		// email give trsids.customField.User.email.
		return "trsids.customField." + tableName + "." + fieldName;
	}

	public String getDisplayName() {
		// Falls back to fieldName when StringHelper.isEmpty reports displayName empty, so some
		// label is always shown.
		return StringHelper.isEmpty(displayName) ? fieldName : displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isStringType() {
		// A missing data type counts as string, as do string and text in any letter case.
		return StringHelper.isEmpty(dataType) || "string".equalsIgnoreCase(dataType) || "text".equalsIgnoreCase(dataType);
	}

	public boolean isIntegerType() {
		// Accepts both int and integer, ignoring case; a null dataType gives false because the
		// literal is the receiver.
		return "int".equalsIgnoreCase(dataType) || "integer".equalsIgnoreCase(dataType);
	}

	public boolean isBooleanType() {
		return "boolean".equalsIgnoreCase(dataType);
	}

	public boolean isDateAsLongType() {
		return "dateAsLong".equalsIgnoreCase(dataType);
	}

	public boolean isStatusEnable() {
		return STATUS_ENABLE.equals(status);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isBasicAttribute() {
		return basicAttribute;
	}

	public void setBasicAttribute(boolean basicAttribute) {
		this.basicAttribute = basicAttribute;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isSensitive() {
		return sensitive;
	}

	public boolean isSystemWrite() {
		return systemWrite;
	}

	public void setSystemWrite(boolean systemWrite) {
		this.systemWrite = systemWrite;
	}

	public boolean isNeedActivate() {
		return needActivate;
	}

	public boolean isNeedBatchSearch() {
		return needBatchSearch;
	}

	public boolean isDeveloperNecessary() {
		return developerNecessary;
	}

	public boolean isDisplayInAdminAddPage() {
		return displayInAdminAddPage;
	}

	public void setDisplayInAdminAddPage(boolean displayInAdminAddPage) {
		this.displayInAdminAddPage = displayInAdminAddPage;
	}

	public boolean isDisplayInAdminEditPage() {
		return displayInAdminEditPage;
	}

	public void setDisplayInAdminEditPage(boolean displayInAdminEditPage) {
		this.displayInAdminEditPage = displayInAdminEditPage;
	}

	public boolean isDisplayInAdminReadPage() {
		return displayInAdminReadPage;
	}

	public void setDisplayInAdminReadPage(boolean displayInAdminReadPage) {
		this.displayInAdminReadPage = displayInAdminReadPage;
	}

	public boolean isDisplayInCoAppApply() {
		return displayInCoAppApply;
	}

	public boolean isDisplayInRegPage() {
		return displayInRegPage;
	}

	public void setDisplayInRegPage(boolean displayInRegPage) {
		this.displayInRegPage = displayInRegPage;
	}

	public boolean isDisplayInSelfPage() {
		return displayInSelfPage;
	}

	public void setDisplayInSelfPage(boolean displayInSelfPage) {
		this.displayInSelfPage = displayInSelfPage;
	}

	public String getFormElementType() {
		return formElementType;
	}

	public void setFormElementType(String formElementType) {
		this.formElementType = formElementType;
	}

	public String getSearchFormElementType() {
		return searchFormElementType;
	}

	public String getFormElementDefaultValues() {
		return formElementDefaultValues;
	}

	public String getFormElementOptionValues() {
		return formElementOptionValues;
	}

	/**
	 * 缺省值中第一项的存储值, 如 "中文:zh_CN" 得到 "zh_CN"
	 */
	public String getFormElementDefaultValueReally() {
		// A null or empty split result yields the empty string instead of failing on values[0].
		String[] values = StringHelper.splitAndTrim(formElementDefaultValues, ",");
		if (values == null || values.length == 0)
			return "";
		String first = values[0];
		int pos = first.indexOf(':');
		// Without a colon the whole item is the value, so zh_CN stays zh_CN; with one, only the
		// part after the first colon is kept, so a:b:c gives b:c.
		return pos < 0 ? first.trim() : first.substring(pos + 1).trim();
	}

	public String getValidatorType() {
		return validatorType;
	}

	public void setValidatorType(String validatorType) {
		this.validatorType = validatorType;
	}

	public String getSendType() {
		return sendType;
	}

	/**
	 * 自定义属性在映射文件 customProperties 中的定义; 自定义属性的值都按字符串保存
	 */
	public String getHbmDefinition() {
		// Only text maps to the text type; every other data type, int and boolean included,
		// becomes string with length 255. The closing quote is part of type in both branches, so
		// the attribute is closed either way.
		String type = "text".equalsIgnoreCase(dataType) ? "text\"" : "string\" length=\"255\"";
		// For a string field age this produces <property name="age" column="age" type="string"
		// length="255"/>.
		return "<property name=\"" + fieldName + "\" column=\"" + fieldName + "\" type=\"" + type + "/>";
	}

	/**
	 * 该属性的表单元素; value 为 "addOp" 时表示新增, 取缺省值
	 */
	public String getHtml(String value) {
		// v is escaped before use so it can be compared directly with the escaped option values
		// below.
		String v = escape("addOp".equals(value) ? getFormElementDefaultValueReally() : value);
		String name = escape(fieldName);
		// An empty formElementType falls back to Input, which renders a text box.
		String type = StringHelper.avoidEmpty(formElementType, "Input");
		if ("Textarea".equalsIgnoreCase(type))
			return "<textarea name=\"" + name + "\">" + v + "</textarea>";
		// 与 AttributeChangeLog.getReadableValue 一样, 缺省值也是选项
		String[] options = StringHelper.split(StringHelper.isEmpty(formElementDefaultValues) ? formElementOptionValues
				: formElementDefaultValues + "," + StringHelper.avoidNull(formElementOptionValues), ",");
		// Types other than Select, Radio and Checkbox, or a null option list, fall back to one
		// input that is a password box only for Password and a text box otherwise. With defaults
		// a:1 and options b:2, the merged list is a:1,b:2.
		if (!"Select".equalsIgnoreCase(type) && !"Radio".equalsIgnoreCase(type) && !"Checkbox".equalsIgnoreCase(type)
				|| options == null)
			return "<input type=\"" + ("Password".equalsIgnoreCase(type) ? "password" : "text") + "\" name=\"" + name
					+ "\" value=\"" + v + "\"/>";
		StringBuilder sb = new StringBuilder();
		boolean select = "Select".equalsIgnoreCase(type);
		if (select)
			sb.append("<select name=\"").append(name).append("\">");
		for (String option : options) {
			int pos = option.indexOf(':');
			// Without a colon an option serves as both label and value; otherwise the label is
			// before the first colon and the value after it.
			String label = escape(pos < 0 ? option : option.substring(0, pos));
			String optionValue = escape(pos < 0 ? option : option.substring(pos + 1));
			// A value matches exactly or as one member of a comma list, so v of 1,3 marks options
			// 1 and 3 but not 13.
			boolean chosen = optionValue.equals(v) || ("," + v + ",").contains("," + optionValue + ",");
			if (select)
				sb.append("<option value=\"").append(optionValue).append(chosen ? "\" selected>" : "\">").append(label)
						.append("</option>");
			else
				sb.append("<input type=\"").append(type.toLowerCase()).append("\" name=\"").append(name)
						.append("\" value=\"").append(optionValue).append(chosen ? "\" checked/>" : "\"/>").append(label);
		}
		// Radio and checkbox inputs are emitted one after another with their labels, without a
		// surrounding element.
		return select ? sb.append("</select>").toString() : sb.toString();
	}

	private static String escape(String s) {
		// Ampersand is replaced first so the entities added afterwards are not escaped twice; null
		// becomes empty, and a<b becomes a&lt;b.
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String toString() {
		// Reads the raw fields, so unset values print as null and displayName is not used.
		return "CustomField[" + tableName + "." + fieldName + ", type=" + dataType + ", status=" + status + "]";
	}
}
