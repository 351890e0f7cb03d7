/*
 * Adds storage for a custom field in two steps. First the property definition is inserted into the
 * class's mapping file. Then a Hibernate Configuration built from that file alone runs a schema
 * update against the database.
 */
package com.calbedor.idm.model.customfield.manager.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.Hb3CustomFieldUtil;
import com.calbedor.idm.model.customfield.manager.ICustomFieldTableColumnManager;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * 把自定义属性写入业务对象的映射文件, 再按该映射更新数据表(只增加缺少的列).
 */
public class Hb3CustomFieldTableColumnManager implements ICustomFieldTableColumnManager {

	private static final Logger LOG = Logger.getLogger(Hb3CustomFieldTableColumnManager.class);

	private final IDSContext idsCtx;

	public Hb3CustomFieldTableColumnManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void addTableColumn(CustomField customField) throws IdMException {
		File hbmFile = Hb3CustomFieldUtil.addProperty(customField.getTableName(), customField.getFieldName(),
				customField.getHbmDefinition());
		// The Configuration holds only this one mapping plus the custom Hibernate properties, so
		// the update considers only that class's table.
		Configuration cfg = new Configuration().addProperties(idsCtx.getConfig().getCustomHBProps()).addFile(hbmFile);
		SchemaUpdate schemaUpdate = new SchemaUpdate(cfg);
		// execute(false, true) means the script is not printed but is run against the database.
		// SchemaUpdate adds missing columns and drops none.
		schemaUpdate.execute(false, true);
		List errors = schemaUpdate.getExceptions();
		// SchemaUpdate collects its failures instead of throwing, so the first one is rethrown
		// here. The mapping file keeps the added property either way.
		if (!errors.isEmpty()) {
			throw new IdMException("fail to add the column of " + customField, (Throwable) errors.get(0));
		}
		LOG.info("column of " + customField + " ready");
	}
}
