package com.calbedor.idm.model.user.migrate;

import com.calbedor.idm.data.bo.FieldDefinition;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.List;

/**
 * 导出操作接口. <br>
 */
public interface IExporter {

	/** 导出器需要的额外配置项 */
	List<FieldDefinition> getExtraConfigurations();

	/** 按任务导出用户到任务的文件, 返回导出的用户数 */
	int export(MigrateJob job, IDSContext idsCtx) throws IdMException;
}
