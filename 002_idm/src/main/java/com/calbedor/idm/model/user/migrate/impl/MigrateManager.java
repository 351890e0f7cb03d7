/*
 * Runs user import and export jobs on background threads, and keeps each running job in a shared
 * list so callers can refuse a duplicate. importToIds saves the uploaded file, picks an importer
 * by the file's extension and passes the import to start. exportFromIds checks the file type and
 * passes an export to start. start adds the job to runningJobs before its thread launches and
 * removes it when the work ends, whether the work succeeds or throws. Outcomes go to the log
 * manager with result 0 or -1. The caller only gets a status string.
 */
package com.calbedor.idm.model.user.migrate.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.migrate.IImporter;
import com.calbedor.idm.model.user.migrate.IMigrateManager;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * 用户导入导出任务管理: 每个任务一个后台线程; 正在执行的任务记在内存中.
 */
public class MigrateManager implements IMigrateManager {

	private static final Logger LOG = Logger.getLogger(MigrateManager.class);

	private static final String STARTED = "success_to_start_user_import";

	private final IDSContext idsCtx;

	/**
	 * Shared between request threads and job threads, so every read and write is inside
	 * synchronized (runningJobs).
	 */
	private final List<MigrateJob> runningJobs = new ArrayList<MigrateJob>();

	public MigrateManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * A job matches only when all five values are equal. ObjectUtils.equals treats two nulls as
	 * equal, so a null session id matches a running job whose session id is also null.
	 */
	public boolean existSameUserJob(String groupName, String operateType, String operatorName,
			String operatorSource, String ssoSessionId) {
		synchronized (runningJobs) {
			for (MigrateJob job : runningJobs) {
				if (ObjectUtils.equals(groupName, job.getGroupName()) && ObjectUtils.equals(operateType, job.getOperateType())
						&& ObjectUtils.equals(operatorName, job.getOperatorName())
						&& ObjectUtils.equals(operatorSource, job.getOperatorSource())
						&& ObjectUtils.equals(ssoSessionId, job.getSsoSessionId())) {
					return true;
				}
			}
		}
		return false;
	}

	public String importToIds(HttpServletRequest request, final MigrateJob job) throws IdMException {
		// Read before the loop because setFilePath below replaces the job's path with the saved
		// file's path. The fail file is later created in this original directory.
		final String dir = job.getFilePath();
		try {
			// Each non-form part with a name is saved. If several files are uploaded, each one
			// overwrites the job's file name, type and path, so only the last is imported.
			for (Object obj : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
				FileItem item = (FileItem) obj;
				if (item.isFormField() || StringHelper.isEmpty(item.getName())) {
					continue;
				}
				// Keeps only the last path segment of the submitted name, so the file lands
				// directly in the job directory.
				String name = new File(item.getName()).getName();
				job.setFileName(name);
				// The type is the text after the last dot, lowercased: "Users.XLS" gives "xls". A
				// name with no dot gives the whole name lowercased, which no importer is expected
				// to accept.
				job.setFileType(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
				// The millisecond prefix gives the saved file a name like "<millis>_users.csv", so
				// uploads of the same name at different moments go to different files.
				job.setFilePath(new File(dir, System.currentTimeMillis() + "_" + name).getAbsolutePath());
				item.write(new File(job.getFilePath()));
			}
		} catch (Exception e) {
			throw new IdMException("fail to save the uploaded file", e);
		}
		// Still null here means no file part was written, given that the job arrives without a
		// file name.
		if (job.getFileName() == null) {
			return "no_upload_file";
		}
		IImporter supported = null;
		// Both importers are asked. If both accepted a type, the later one in the array would be
		// used.
		for (IImporter importer : new IImporter[] { new CsvImporter(), new XlsImporter() }) {
			if (importer.supportedFileType(job.getFileType())) {
				supported = importer;
			}
		}
		if (supported == null) {
			return "unsupported_file_type";
		}
		final IImporter importer = supported;
		// start returns as soon as the thread is launched, so STARTED is returned while the import
		// is still running.
		start(job, new Runnable() {
			public void run() {
				importUsers(job, importer, new File(dir, job.getFailFileName()));
			}
		});
		return STARTED;
	}

	public String exportFromIds(final MigrateJob job) {
		// The comparison is exact and case-sensitive, so only lowercase "csv" and "xls" reach
		// start.
		if (!"csv".equals(job.getFileType()) && !"xls".equals(job.getFileType())) {
			return "unsupported_file_type";
		}
		start(job, new Runnable() {
			public void run() {
				try {
					// The success log carries the user count returned by export and the job's
					// download path.
					log(job, "导出用户" + new UserExporter().export(job, idsCtx) + "个: " + job.getFileDownloadPath(), 0);
				} catch (Exception e) {
					LOG.error("fail to export users by " + job.getJobName(), e);
					log(job, "导出用户失败: " + e.getMessage(), -1);
				}
			}
		});
		return STARTED;
	}

	/**
	 * The job is added before the thread starts, so existSameUserJob already sees it once this
	 * request returns. The thread is named after the job.
	 */
	private void start(final MigrateJob job, final Runnable work) {
		synchronized (runningJobs) {
			runningJobs.add(job);
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					work.run();
				} finally {
					synchronized (runningJobs) {
						runningJobs.remove(job);
					}
				}
			}
		}, job.getJobName()).start();
	}

	/** 逐行新增用户到任务的组织; 失败的行及原因写入failFile */
	private void importUsers(MigrateJob job, IImporter importer, File failFile) {
		// Declared outside the try so the failure log can report how many users were added before
		// an error ended the import.
		int imported = 0;
		int failed = 0;
		Writer failWriter = null;
		try {
			User operator = idsCtx.getUserManager().findByName(job.getOperatorName(), job.getOperatorSource());
			importer.open(job, operator, RequestContext.getLocalRequestContext(job.getOperatorName()), idsCtx);
			// Keys are lowercased so that column headers match field names regardless of case:
			// "EMAIL" and "email" find the same field.
			Map<String, CustomField> fields = new HashMap<String, CustomField>();
			for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true)) {
				fields.put(field.getFieldName().toLowerCase(), field);
			}
			// Created only after the importer is opened and the fields are loaded. An earlier
			// failure leaves failWriter null, which the finally block checks.
			failWriter = new FileWriter(failFile);
			while (importer.hasNext()) {
				Map<String, String> row = importer.getNext();
				try {
					importUser(row, fields, job.getGroupName());
					imported++;
				} catch (IdMException e) {
					failed++;
					// Each line reads "userName: reason" and ends in CRLF. A row without a
					// userName column writes "null: ...".
					failWriter.write(row.get("userName") + ": " + e.getMessage() + "\r\n");
				}
			}
			log(job, "导入用户" + imported + "个, 失败" + failed + "个: " + job.getFileDownloadPath(), 0);
		} catch (Exception e) {
			LOG.error("fail to import users by " + job.getJobName(), e);
			log(job, "导入用户失败(已导入" + imported + "个): " + e.getMessage(), -1);
		} finally {
			// Runs even when open itself threw.
			importer.close();
			try {
				if (failWriter != null) {
					failWriter.close();
				}
			} catch (IOException e) {
				LOG.warn("fail to close " + failFile, e);
			}
		}
	}

	private void importUser(Map<String, String> row, Map<String, CustomField> fields, String groupName)
			throws IdMException {
		// This key is read exactly, unlike other columns, which match custom fields
		// case-insensitively.
		String userName = row.get("userName");
		if (StringHelper.isEmpty(userName)) {
			throw new IdMException("用户名为空");
		}
		// Only the user name is checked, so a duplicate name in the file fails on its second row
		// once the first row has been added.
		if (idsCtx.getUserManager().findByName(userName) != null) {
			throw new IdMException("用户已存在");
		}
		User user = new User();
		// Only columns that name a custom field and hold a non-empty value are copied. Unknown
		// columns are ignored.
		for (Map.Entry<String, String> entry : row.entrySet()) {
			CustomField field = fields.get(entry.getKey().toLowerCase());
			if (field != null && StringHelper.isNotEmpty(entry.getValue())) {
				user.setProperty(field, entry.getValue());
			}
		}
		// Set after the property loop, so these two values are applied last.
		user.setUserName(userName);
		user.setPasswd(row.get("passwd"));
		idsCtx.getUserManager().addUser(user, groupName);
	}

	private void log(MigrateJob job, String msg, int result) {
		// Every job log uses the same fixed type code and the "ids" module. Callers pass result 0
		// for success and -1 for failure.
		idsCtx.getLogManager().log(msg, job.getOperatorName(), (byte) 4, job.getClientIp(), job.getSsoSessionId(),
				result, "ids", null, null);
	}
}
