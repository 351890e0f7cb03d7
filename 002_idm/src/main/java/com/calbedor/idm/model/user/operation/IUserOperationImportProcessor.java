package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.model.IDSContext;

/**
 * @Description 导入服务（原始数据导入hdfs）
 *
 */
public interface IUserOperationImportProcessor {
	
	/**
	 * 开启导入服务
	 * @param idsCtx
	 */
	public void start(IDSContext idsCtx);
	
	/**
	 * 停止导入服务
	 */
	public void stop();
	
	/**
	 * 根据配置的hadoop以及数据源信息，将指定表的原始数据导入到hdfs中，并更新指定分析结果信息。
	 * @param hadoopInfo
	 * @param config
	 * @param result
	 */
	public void importRecord(UserOperationHadoopInfo hadoopInfo, UserOperationDataSourceConfig config, 
			UserOperationAnalysisResult result);
	
	/**
	 * 获取导入服务名称
	 * @return
	 */
	public String getName();
	
	/**
	 * 获取导入处理服务数据源类型
	 * @return
	 */
	public DataSourceType getDataSourceType();
}
