/*
 * Contract for creating storage for one custom field: its mapping property and its table column.
 */
package com.calbedor.idm.model.customfield.manager;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;

/**
 * 为自定义属性建立存储: 映射中的属性及数据表中的列.
 */
public interface ICustomFieldTableColumnManager {

	void addTableColumn(CustomField customField) throws IdMException;
}
