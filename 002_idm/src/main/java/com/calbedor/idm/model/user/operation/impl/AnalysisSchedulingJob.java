/*
 * Wraps one analysis job as a scheduler job. The constructor takes the cron expression and name
 * from the job. startJob loads the Hadoop and analyser settings, then registers this object with
 * the context's scheduler server. On each trigger, executeJob moves one shared result object
 * through its states: it creates and saves a result if none is held, imports every data source
 * into Hadoop, then runs the analysis processor. The result's status is persisted after each
 * stage. The held result is cleared on each normal exit, so a result passed to the constructor
 * serves only the first run.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.JobException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.scheduler.IDSJob;
import com.calbedor.idm.model.scheduler.ISchedulerServer;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisProcessor;
import com.calbedor.idm.model.user.operation.IUserOperationImportProcessor;
import com.calbedor.idm.model.user.operation.IUserOperationRecordService;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * @Description 分析任务调度对象：负责调度分析任务
 * 
 */
public class AnalysisSchedulingJob implements IDSJob{
	private UserOperationAnalysisJob analysisJob;
	private UserOperationHadoopInfo userOperationHadoopInfo;
	private UserOperationAnalyser analyserInfo;
	/**
	 * Shared by executeJob, updateResult and the import and analysis processors, which all change
	 * this same object. It is null between runs unless one was supplied.
	 */
	private UserOperationAnalysisResult analysisResult;//临时缓存中间处理结果（优先处理）
	private List<UserOperationDataSourceConfig> dataSources;
	private IDSContext idsCtx;
	private String cron;
	private String name;
	private IUserOperationAnalysisProcessor analysisProcessor;
	private static final Logger logger = Logger.getLogger(AnalysisSchedulingJob.class);
	
	/**
	 * 构造函数
	 * @param idsCtx 上下文对象
	 * @param dataSources 数据源配置
	 * @param analysisProcessor 分析服务
	 * @param job 任务
	 * @param analysisResult
	 */
	public AnalysisSchedulingJob(IDSContext idsCtx,  List<UserOperationDataSourceConfig> dataSources, 
			IUserOperationAnalysisProcessor analysisProcessor, UserOperationAnalysisJob job, 
			UserOperationAnalysisResult analysisResult){
		this.cron = job.getCronExpression();
		this.name = job.getDisplayName();
		this.idsCtx = idsCtx;
		this.dataSources = dataSources;
		this.analysisProcessor = analysisProcessor;
		this.analysisJob = job;
		this.analysisResult = analysisResult;
	}
	
	/**
	 * 根据时间表达式启动分析服务
	 */
	public void startJob(){
		ISchedulerServer schedulerServer = idsCtx.getSchedulerServer();
		// With no scheduler, the method returns before loading settings and nothing is registered.
		if(schedulerServer==null){
			logger.info(new StringBuilder("cannot get schedulerServer from idsCtx [").append(idsCtx).append("], cannot start job.").toString());
			return;
		}
		// Loading happens before registration so the first trigger has settings. A failed lookup
		// leaves the field null, and executeJob tries again.
		getInfo();
		try {
			schedulerServer.addIDSJob(this);
		} catch (JobException e){
			logger.error(new StringBuilder("failed to add job [").append(name).append("] with cron [").append(cron).append("].").toString(), e);
		}
	}
	
	/**
	 * Loads both lookups separately by the ids held in the job. One failing is logged and does not
	 * stop the other.
	 */
	private void getInfo(){
		recordDebugLog(new StringBuilder("init hadoop and analyser info by job [").append(analysisJob).append("].").toString());
		int hadoopId = analysisJob.getHadoopId();
		try {
			userOperationHadoopInfo = idsCtx.getServiceContext().getUserOperationRecordService().getHadoop(hadoopId);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to get userOperationHadoopInfo by id [").append(hadoopId).append("]. ").toString(), e);
		}
		int analyserId = analysisJob.getAnalyserId();
		try {
			analyserInfo = idsCtx.getServiceContext().getUserOperationRecordService().getAnalyser(analyserId);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to get analyserInfo by id [").append(analyserId).append("]. ").toString(), e);
		}
	}
	
	/**
	 * Saves the current result state. Errors are only logged, so a failed save never interrupts
	 * the job.
	 */
	private void updateResult(){
		try {
			idsCtx.getServiceContext().getUserOperationRecordService().updateResult(RequestContext.getLocalRequestContext(""), analysisResult);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to update analysis result [").append(analysisResult).append("].").toString(), e);
		}
	}
	
	/**
	 * 执行分析任务：①同步数据；②分析
	 */
	@Override
	public void executeJob() throws JobException {
		recordDebugLog(new StringBuilder("=========start execute job by cron [").append(getTriggerExp()).append("]============").toString());
		IUserOperationRecordService recordService = idsCtx.getServiceContext().getUserOperationRecordService();
		// Builds a fresh result for this run. With job id 7, display name "daily" and now =
		// 123456, the name is "7_123456" and the display name is "daily_123456". If saving fails,
		// the run still continues with the unsaved object.
		if(analysisResult==null){
			analysisResult = new UserOperationAnalysisResult();
			long now = System.currentTimeMillis();
			analysisResult.setAnalyserId(analysisJob.getAnalyserId());
			analysisResult.setCreatedUserName("SYSTEM");
			analysisResult.setDisplayName(new StringBuilder(String.valueOf(analysisJob.getDisplayName())).append("_").append(now).toString());
			analysisResult.setJobId(analysisJob.getId());
			analysisResult.setName(new StringBuilder(String.valueOf(analysisJob.getId())).append("_").append(now).toString());
			try {
				recordService.addResult(RequestContext.getLocalRequestContext(""), analysisResult);
			} catch (IdMException e) {
				logger.error(new StringBuilder("failed to save analysis result [").append(analysisResult).append("].").toString(), e);
			}
		}
		// Retries loading in case startJob was skipped or its lookups failed.
		if(analyserInfo == null||userOperationHadoopInfo == null){
			getInfo();
		}
		// If either lookup is still missing, the run is recorded as INIT_TASK_FAILED and dropped
		// before any import.
		if(analyserInfo == null||userOperationHadoopInfo == null){
			analysisResult.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.INIT_TASK_FAILED);
			updateResult();
			analysisResult = null;
			return;
		}
		analysisResult.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.IMPORT_DATA);//标识任务开始运行
		updateResult();

		// Sources are imported in list order, and an empty list goes straight to analysis. Each
		// import processor may set IMPORT_DATA_FAILED on the shared result. The first such failure
		// is saved, the remaining sources and the analysis are skipped, and the result is cleared.
		for(UserOperationDataSourceConfig dataSource: dataSources){
			IUserOperationImportProcessor importProcessor = dataSource.getImportProcessor();
			importProcessor.importRecord(userOperationHadoopInfo, dataSource, analysisResult);
			if(analysisResult.getTaskStatusEnum() == UserOperationAnalysisResult.TaskStatus.IMPORT_DATA_FAILED) {
				updateResult();
				analysisResult = null;
				return;
			}
		}

		//执行真实的分析任务——修改分析结果状态为ANALYZE（分析任务开始运行）
		analysisResult.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.ANALYZE);
		// ANALYZE is persisted before the long-running analysis so the stored status shows it is
		// in progress.
		updateResult();
		analysisProcessor.analysis(analysisJob, analyserInfo, analysisResult);
		// Saves the status and result path that the analysis processor set on the result.
		updateResult();
		// Clearing here makes the next trigger create a new result.
		analysisResult = null;
		recordDebugLog("============execute job end=========");
	}
	
	private void recordDebugLog(String recordInfo){
		if(logger.isDebugEnabled()){
			logger.debug(recordInfo);
		}
	}
	
	@Override
	public String getTriggerExp() {
		return cron;
	}

	@Override
	public String getJobName() {
		return name;
	}

	@Override
	public boolean isClusterSupported() {
		return false;//不需要集群支持
	}

	@Override
	public String getJobGroupName() {
		return null;
	}

}
