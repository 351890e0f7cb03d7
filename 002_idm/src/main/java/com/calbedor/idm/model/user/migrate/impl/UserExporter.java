/*
 * Exports a job's users by building an HQL query from the job's group and search expression. It
 * then writes the users into one zip file of CSV or XLS entries, each holding at most the per-file
 * limit. export fills the inherited migrateJob, idsCtx and exportedFields before write reads them,
 * so write only runs inside export. Each entry has a header row of field names followed by one row
 * per user. export returns the total number of users.
 */
package com.calbedor.idm.model.user.migrate.impl;

import com.csvreader.CsvWriter;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 导出任务组织中(符合条件)的用户: 每个csv或xls文件至多maxResultPerFile个用户, 打包为"文件名.zip".
 */
public class UserExporter extends AbstractExporter {

	public int export(MigrateJob job, IDSContext idsCtx) throws IdMException {
		this.migrateJob = job;
		this.idsCtx = idsCtx;
		// Columns are appended to exportedFields, so each export needs a fresh exporter, as
		// MigrateManager creates one per job.
		exportedFields.addAll(idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true));
		StringBuilder hql = new StringBuilder("from User where 1 = 1");
		Map<String, Object> params = new HashMap<String, Object>();
		// An empty group or "EveryOne" adds no group condition, so every user is considered.
		if (StringHelper.isNotEmpty(job.getGroupName()) && !"EveryOne".equals(job.getGroupName())) {
			hql.append(" and userName in (select userName from UserGroupMapping where groupName = :groupName)");
			params.put("groupName", job.getGroupName());
		}
		if (StringHelper.isNotEmpty(job.getSearchExpression())) {
			// The expression is inserted as HQL inside parentheses and ANDed with the other
			// conditions.
			hql.append(" and (").append(job.getSearchExpression()).append(')');
		}
		List users = idsCtx.getDbAccessor().listHQLQuery(hql.toString(), params);
		// With no limit, the whole result fits one file. max(..., 1) keeps the step above zero
		// when there are no users, so the loop below still advances.
		int perFile = job.getMaxResultPerFile() > 0 ? job.getMaxResultPerFile() : Math.max(users.size(), 1);
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(buildFilePath() + ".zip"));
			try {
				// Example: 250 users with a limit of 100 give entries 1 (users 0–99), 2 (100–199)
				// and 3 (200–249). n == 1 ensures that zero users still produce one entry holding
				// only the header.
				for (int from = 0, n = 1; from < users.size() || n == 1; from += perFile, n++) {
					// Entry names follow "<fileName>_<n>.<fileType>", numbered from 1.
					zip.putNextEntry(new ZipEntry(job.getFileName() + "_" + n + "." + job.getFileType()));
					write(zip, users.subList(from, Math.min(users.size(), from + perFile)));
					zip.closeEntry();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// The message shows the base path without the ".zip" suffix.
			throw new IdMException("fail to export users to " + buildFilePath(), e);
		}
		return users.size();
	}

	/** 首行为属性名, 其后每行一个用户 */
	private void write(OutputStream out, List users) throws IOException {
		String[] headers = new String[exportedFields.size()];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = exportedFields.get(i).getFieldName();
		}
		if ("xls".equals(migrateJob.getFileType())) {
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet sheet = workbook.createSheet();
			// r runs from 0 to size inclusive: row 0 holds the headers, and row r holds user r-1.
			for (int r = 0; r <= users.size(); r++) {
				String[] cells = r == 0 ? headers : generateCellValueAsString((User) users.get(r - 1));
				HSSFRow row = sheet.createRow(r);
				for (int c = 0; c < cells.length; c++) {
					row.createCell(c).setCellValue(cells[c]);
				}
			}
			workbook.write(out);
		} else {
			// The CSV is encoded in the server's configured encoding. Values are separated by
			// commas.
			CsvWriter writer = new CsvWriter(out, ',', Charset.forName(idsCtx.getServer().getEncoding()));
			writer.writeRecord(headers);
			for (Object user : users) {
				writer.writeRecord(generateCellValueAsString((User) user));
			}
			// Flushed rather than closed, so the zip stream stays open for the next entry.
			writer.flush();
		}
	}
}
