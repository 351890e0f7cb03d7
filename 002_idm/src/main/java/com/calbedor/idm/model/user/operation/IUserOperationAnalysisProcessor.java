package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.model.IDSContext;

/**
 * @Description 分析服务（执行分析任务）
 *
 */
public interface IUserOperationAnalysisProcessor {
	
	/**
	 * 执行分析任务
	 * @param job
	 * @param analyser
	 * @param importedResult
	 * @return
	 */
	public UserOperationAnalysisResult analysis(UserOperationAnalysisJob job, UserOperationAnalyser analyser, 
			UserOperationAnalysisResult importedResult);
	
	/**
	 * 上传分析程序
	 * @param analyserInfo
	 * @param userOperationHadoopInfo
	 * @return
	 */
	public boolean uploadAnalyser(UserOperationAnalyser analyserInfo, UserOperationHadoopInfo userOperationHadoopInfo);

	/**
	 * 启动分析服务
	 * @param idsCtx
	 * @param userOperationHadoopInfo
	 */
	public void start(IDSContext idsCtx, UserOperationHadoopInfo userOperationHadoopInfo);
	
	/**
	 * 获取分析服务名称
	 * @return
	 */
	public String getName();
	
	/**
	 * 判断是否存活
	 * @return
	 */
	public boolean isAlive();
}
