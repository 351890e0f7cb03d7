/*
 * Runs analyser jars on a remote Hadoop host over SSH. start must be called first: it stores the
 * Hadoop settings that isAlive, analysis and getName read. uploadAnalyser instead uses the
 * settings passed to it. analysis builds a "hadoop jar" command from the analyser and the result,
 * and records the outcome on that same result.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisProcessor;
import com.calbedor.idm.util.SSHUtil;

import org.apache.log4j.Logger;

/**
 *
 * @Description Hadoop分析服务实现
 */
public class HadoopAnalysisProcessor implements IUserOperationAnalysisProcessor {
	private UserOperationHadoopInfo userOperationHadoopInfo;
	private static final Logger logger = Logger.getLogger(HadoopAnalysisProcessor.class); 

	@Override
	public void start(IDSContext idsCtx, UserOperationHadoopInfo userOperationHadoopInfo) {
		this.userOperationHadoopInfo = userOperationHadoopInfo;
	}

	/**
	 * 判断当前服务是否存活：hadoop fs -ls 的输出不为空。
	 * @return
	 */
	@Override
	public boolean isAlive() {
		// With filePath "/opt/hadoop" the command is "/opt/hadoop/bin/hadoop fs -ls". The host
		// counts as alive when that command prints any stdout.
		String retrurnStr = SSHUtil.executeCmd(userOperationHadoopInfo.getConnectionIP(), 
				userOperationHadoopInfo.getConnectionUserName(), 
				userOperationHadoopInfo.getConnectionPassword(), 
				new StringBuilder(String.valueOf(userOperationHadoopInfo.getFilePath()))
				.append("/bin/hadoop fs -ls").toString()).getStdOutputString();
		return !StringHelper.isEmpty(retrurnStr);
	}

	/**
	 *	上传分析程序到指定的hadoop服务器路径上。
	 *	上传前会判断指定hadoop的分析程序路径下是否存在分析程序（存在则不再上传）。 
	 */
	@Override
	public boolean uploadAnalyser(UserOperationAnalyser analyserInfo,
			UserOperationHadoopInfo userOperationHadoopInfo) {
		// Presence is tested with "ls <filePath> |grep <fileName>". grep matches substrings, so
		// any listed name containing the jar name counts as already uploaded.
		String returnStr = SSHUtil.executeCmd(userOperationHadoopInfo.getConnectionIP(), 
				userOperationHadoopInfo.getConnectionUserName(), 
				userOperationHadoopInfo.getConnectionPassword(), 
				new StringBuilder("ls ").append(userOperationHadoopInfo.getFilePath())
				.append(" |grep ").append(analyserInfo.getFileName()).toString()).getStdOutputString();
		if(StringHelper.isEmpty(returnStr)){
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("have not upload analyser [").append(analyserInfo)
						.append("] to hadoop [").append(userOperationHadoopInfo).append("], reUpload again.").toString());
			}
			// Copies the analyser's local path into the Hadoop file path and returns the upload's
			// own result. When the file is found, the method returns true without uploading.
			return SSHUtil.upload(userOperationHadoopInfo.getConnectionIP(), 
					userOperationHadoopInfo.getConnectionUserName(), 
					userOperationHadoopInfo.getConnectionPassword(), 
					analyserInfo.getPath(), userOperationHadoopInfo.getFilePath());
		}
		return true;
	}
	
	/**
	 * 根据分析服务以及指定的分析任务配置，执行分析，封装并返回分析结果
	 */
	@Override
	public UserOperationAnalysisResult analysis(UserOperationAnalysisJob job, 
			UserOperationAnalyser analyserInfo, UserOperationAnalysisResult result) {
		String jobName = result.getName();
		// With filePath "/opt/hadoop", jar "a.jar", main class "M", import path "/in/r1" and name
		// "7_1" the command is "/opt/hadoop/bin/hadoop jar /opt/hadoop/a.jar M /in/r1 7_1", with
		// both logs appended under userlogPath and no separator added.
		String analysisCmd = new StringBuilder(String.valueOf(userOperationHadoopInfo.getFilePath())).append("/bin/hadoop jar ")
				.append(userOperationHadoopInfo.getFilePath()).append("/").append(analyserInfo.getFileName())
				.append(" ").append(analyserInfo.getMainClass()).append(" ").append(result.getImportPath())
				.append(" ").append(jobName).append(" 1>>").append(userOperationHadoopInfo.getUserlogPath())
				.append(result.getStdlogName()).append(" 2>>").append(userOperationHadoopInfo.getUserlogPath())
				.append(result.getErrlogName()).toString();
		boolean sshResult = SSHUtil.executeCmd(userOperationHadoopInfo.getConnectionIP(), 
				userOperationHadoopInfo.getConnectionUserName(), 
				userOperationHadoopInfo.getConnectionPassword(), 
				analysisCmd).isSuccess();
		// The result path is set to the import path whether or not the command succeeded. Only the
		// status reflects the SSH outcome.
		result.setResultPath(result.getImportPath());
		result.setTaskStatusEnum(sshResult?UserOperationAnalysisResult.TaskStatus.ANALYZE_END:UserOperationAnalysisResult.TaskStatus.ANALYZE_FAILED);
		return result;
	}

	@Override
	public String getName() {
		return userOperationHadoopInfo.getName();
	}

}
