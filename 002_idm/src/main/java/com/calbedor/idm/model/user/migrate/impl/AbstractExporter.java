/*
 * Base for exporters: holds the IDS context, the migrate job and the ordered list of fields to
 * export, turns a user into one row of strings that follows that list, and takes the output path
 * from the job.
 */
package com.calbedor.idm.model.user.migrate.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.FieldDefinition;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.migrate.IExporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出操作抽象类. <br>
 * 封装功能 <li>生成文件路径</li>
 * <li>从用户抽象信息读取用户属性</li> <br>
 */
public abstract class AbstractExporter implements IExporter {
	/** IDS上下文 **/
	protected IDSContext idsCtx;
	/** 导出任务 **/
	protected MigrateJob migrateJob = null;

	/** 导出用户属性信息列表 **/
	protected List<CustomField> exportedFields = new ArrayList<CustomField>();

	/**
	 * Returns one string per entry of exportedFields in the same order, so position i in the row
	 * matches field i; a null field leaves null at that position, and a null user gives null
	 * instead of an array.
	 */
	protected String[] generateCellValueAsString(User user) {
		if (user == null) {
			return null;
		}
		String[] attrValueArray = new String[exportedFields.size()];
		for (int i = 0; i < exportedFields.size(); i++) {
			CustomField attr = exportedFields.get(i);
			if (attr != null) {
				attrValueArray[i] = user.getProperty(attr);
			}
		}
		return attrValueArray;
	}
	
	/**
	 * Exporters with no extra settings inherit this empty list; a new list is built on each call.
	 */
	@Override
	public List<FieldDefinition> getExtraConfigurations(){
		return new ArrayList<FieldDefinition>();
	}

	/**
	 * 生成导入导出文件路径. <br>
	 * 
	 * @return 导入文件系统路径 <br>
	 */
	protected String buildFilePath() {
		return migrateJob.buildFilePath();
	}

}
