package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.model.IDSContext;

/**
 * @Description 分析结果格式化处理服务
 *
 */
public interface IUserOperationAnalysisResultFormatter {
	/**
	 * 启动格式化服务
	 * @param idsCtx
	 */
	public void start(IDSContext idsCtx);
	
	/**
	 * 停止格式化服务
	 */
	public void stop();
	
	/**
	 * 格式化分析结果：分析结果原始数据->格式化数据
	 * @param result
	 * @return
	 */
	public IFormattedData format(UserOperationAnalysisResult result);
}
