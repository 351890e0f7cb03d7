/*
 * Imports one relational table into a Hadoop directory by building a sqoop import command and
 * running it on a remote host over SSH. importRecord takes the connection URL, credentials, table
 * and columns from the data source config, and the target directory from the analysis result's
 * name. It appends sqoop's standard and error output to log files under the configured user log
 * path. Afterwards it records the import path on the result, and marks the result
 * IMPORT_DATA_FAILED when the SSH response reports failure. start only keeps the context, and stop
 * does nothing.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.DataSourceType;
import com.calbedor.idm.model.user.operation.IUserOperationImportProcessor;
import com.calbedor.idm.util.SSHUtil;

import org.apache.log4j.Logger;

/**
 * 用户轨迹，导入处理类，导入方式为sqoop
 */
public class SqoopImportProcessor implements IUserOperationImportProcessor {
	private static final Logger logger = Logger.getLogger(SqoopImportProcessor.class);
	private IDSContext idsCtx;

	@Override
	public void start(IDSContext idsContext) {
		this.idsCtx = idsContext;
	}

	@Override
	public void importRecord(UserOperationHadoopInfo userOperationHadoopInfo, UserOperationDataSourceConfig dataSourceConfig,
			UserOperationAnalysisResult targetObj) {
		// The result's name serves both as sqoop's target directory and, further down, as the
		// recorded import path.
		String targetDir = targetObj.getName();
		StringBuilder cmd = new StringBuilder();
		// Every variable part passes through shellQuote, so a value containing spaces or quotes
		// stays one shell argument. The 1>> and 2>> redirections append rather than overwrite, so
		// repeated imports with the same log names share their log files.
		cmd.append(shellQuote(userOperationHadoopInfo.getSqoopPath() + "/bin/sqoop")).append("   import -connect ")
				.append(shellQuote(dataSourceConfig.fetchConnectionUrl()))
				.append(" -username ").append(shellQuote(dataSourceConfig.getConnectionUserName())).append(" -password ")
				.append(shellQuote(dataSourceConfig.getConnectionPassword()))
				.append(" -target-dir ").append(shellQuote(targetDir)).append("   -table ").append(shellQuote(dataSourceConfig.getTableName()))
				.append(" -columns ").append(shellQuote(dataSourceConfig.getColumns())).append(" --fields-terminated-by  '\\t'").append(" 1>>")
				.append(shellQuote(userOperationHadoopInfo.getUserlogPath() + targetObj.getStdlogName())).append(" 2>>")
				.append(shellQuote(userOperationHadoopInfo.getUserlogPath() + targetObj.getErrlogName()));
		// 日志中不输出数据源密码
		String logCmd = cmd.toString().replace(" -password " + shellQuote(dataSourceConfig.getConnectionPassword()) + " ", " -password ****** ");
		// logCmd matches the quoted password together with its surrounding spaces, and the
		// trailing space is there because -target-dir follows the password. Only logCmd is logged,
		// while the unmasked command is the one sent over SSH.
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("begin to execute cmd [").append(logCmd).append("] , dataSource is [").append(dataSourceConfig)
					.append("].").toString());
		}
		SSHUtil.SSHResponse response = SSHUtil.executeCmd(userOperationHadoopInfo.getConnectionIP(), userOperationHadoopInfo.getConnectionUserName(),
				userOperationHadoopInfo.getConnectionPassword(), cmd.toString());
		boolean result = response.isSuccess();

		if (logger.isDebugEnabled()) {
			logger.debug(
					new StringBuilder("execute cmd [").append(logCmd).append("] success, result [").append(response.getStdOutputString())
							.append("], dataSource is [").append(dataSourceConfig).append("].").toString());
		}
		// The import path is recorded whether or not the command succeeded, and on success the
		// task status is left as it was.
		targetObj.setImportPath(targetDir);
		if (!result) {
			targetObj.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.IMPORT_DATA_FAILED);
		}
	}

	/**
	 * 将参数作为单个shell参数输出（单引号包裹）
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so it's becomes 'it'\''s'. String.valueOf turns a null value into the
		// quoted text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	@Override
	public String getName() {
		return "SQOOP_IMPORTER";
	}

	@Override
	public DataSourceType getDataSourceType() {
		return DataSourceType.JDBC;
	}

	@Override
	public void stop() {

	}
}
