/*
 * Reads users from the first sheet of a binary Excel workbook for an import job. open must come
 * first: it loads the workbook, takes a row iterator over the first sheet and consumes the first
 * row as titles, recording each non-empty title in lower case with its column index. getNext then
 * takes the following row and builds a map from each title to that column's cell text, turning
 * numbers, booleans and formula results into strings. hasNext only asks the iterator, so it may be
 * called any number of times, and getNext itself returns null once rows run out.
 */
package com.calbedor.idm.model.user.migrate.impl;

import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.migrate.IImporter;
import com.calbedor.idm.model.user.migrate.MigrateException;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XlsImporter extends AbstractImporter implements IImporter {
    /** 日志记录器 **/
    private static final Logger logger = Logger.getLogger(XlsImporter.class);

    /** 行迭代器 **/
    private Iterator rowIterator = null;

    /** 用户属性名称列表 **/
    private String[] headers;

    /** 用户属性名到列标的映射 **/
    private Map<String, Integer> headerIndexes = new HashMap<String, Integer>();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean open(MigrateJob migrateJob, User operator, RequestContext requestContext, IDSContext idsCtx)
            throws IdMException {
        this.migrateJob = migrateJob;
        this.idsCtx = idsCtx;
        // 判断参数不为空
        if (StringHelper.isEmpty(migrateJob.getFilePath())) {
            // An empty path in the job fails with 6010 naming the job before any file is touched.
            throw new MigrateException(6010, "importer.job_filePath_empty", "任务没有设置路径",
                    new String[] { migrateJob.getJobName() });
        }

        this.rowIterator = initXLS(this.migrateJob);
        // A null iterator means the file could not be parsed as a workbook or its first sheet has
        // no row beyond index 0; both are reported as 6000.
        if (rowIterator == null || rowIterator.hasNext() == false) {
            rowIterator = null;
            throw new MigrateException(6000, "importer.xls_init_failed", "初始化EXCEL文件失败,不符合上传文件标准!",
                    new String[] {});
        }

        // 获取第一行
        initUserAttributeNameIndexMap(rowIterator, migrateJob);

        // rowIterator is non-null here, so open returns true unless an exception was thrown.
        if (this.rowIterator != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {
        // Only peeks at the iterator and does not consume a row, unlike the CSV importer.
        if (rowIterator != null && rowIterator.hasNext()) {
            return true;
        }
        return false;
    }

    /**
     * 获取行列中对应属性的值. <br>
     * 
     * @param row
     *            行 <br>
     * @param attrColumnName
     *            属性列 <br>
     * @return 行列中对应属性的值 <br>
     */
    protected String getCellContent(HSSFRow row, String attrColumnName) {
        // Returns null, with an error logged, when the row is null, the name is empty, the name is
        // not a known title, or the row has no cell in that column.
        if (row == null || StringHelper.isEmpty(attrColumnName)) {
            logger.error(new StringBuilder().append("get row[").append(row).append("] is null, or attrColumnName[")
                    .append(attrColumnName).append("] is empty, so return null directly!").toString());
            return null;
        }
        // 获取属性名对应的列标
        Object objectIndex = headerIndexes.get(attrColumnName);
        if (objectIndex == null) {
            logger.error(new StringBuilder().append("get cell index is null by attrColumnName[").append(attrColumnName)
                    .append("], cellIndex[").append(objectIndex).append("], row[").append(row.getRowNum())
                    .append("], so return null directly!").toString());
            return null;
        }

        // The name must already be lower-case, because the headerIndexes keys are.
        HSSFCell cell = row.getCell((Integer) objectIndex);
        if (cell == null) {
            logger.error(new StringBuilder().append("get cell is null by attrColumnName[").append(attrColumnName)
                    .append("], cellIndex[").append(objectIndex).append("], so return null directly!").toString());
            return null;
        }

        return getValue(cell);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getNext() throws IdMException {
        // 获取下一个行记录
        if (hasNext() == false) {
            // Returns null after the last row instead of throwing.
            return null;
        }

        // The title row was consumed in open, so the first call returns the first data row.
        HSSFRow row = (HSSFRow) rowIterator.next();

        Map<String, String> userProperties = new HashMap<String, String>();
        for (String header : headers) {
            // Titles are already lower-case, so key and lookup use the same form; with a duplicate
            // title both entries read the later column.
            userProperties.put(header.toLowerCase(), getCellContent(row, header.toLowerCase()));
        }
        // 从Excel文件导入用户时，userName和username都取登录名列的值
        userProperties.put("userName", getCellContent(row, "username"));
        userProperties.put("username", getCellContent(row, "username"));
        return userProperties;
    }

    /**
     * 初始化导入用户属性名称到列标位置的映射. <br>
     * 
     * @param iterator
     *            xls文件迭代器 <br>
     * @param attrInfo
     *            导入任务 <br>
     * @throws IdMException
     */
    private void initUserAttributeNameIndexMap(Iterator iterator, MigrateJob attrInfo) throws IdMException {
        // 获取第一行，来初始化用户属性
        HSSFRow firstRow = (HSSFRow) iterator.next();
        // One past the last column index, so titles after a gap in the title row are still read.
        int maxColumnNumber = (int) firstRow.getLastCellNum();
        // POI gives -1 for a row with no cells, so an empty title row fails with 6002.
        if (maxColumnNumber <= 0) {
            logger.error(new StringBuilder().append("first row of excel is not title row[").append(firstRow).append("]")
                    .toString());
            throw new MigrateException(6002, "can_not_get_first_title_row", "导入EXCEL文件第一列为空!", new String[0]);
        }
        List<String> headerList = new ArrayList<String>();
        // 各个属性值到列标号的映射
        for (int i = 0; i < maxColumnNumber; i++) {
            // Example: titles in columns A, B and D give getLastCellNum 4, so i runs 0 to 3;
            // column C is skipped, headers become [a, b, d] and indexes a to 0, b to 1, d to 3.
            String header = getCellContent(firstRow, i);
            // Columns with an empty title cell are skipped.
            if (StringHelper.isEmpty(header)) {
                continue;
            }
            // 属性名统一转为小写
            header = header.toLowerCase();
            headerList.add(header);
            headerIndexes.put(header, i);
        }
        // headers keeps title order and includes duplicates, while headerIndexes holds one index
        // per distinct title.
        headers = headerList.toArray(new String[headerList.size()]);
    }

    /**
     * 获取单元格的值. <br>
     * 
     * @param row
     *            行 <br>
     * @param cellIndex
     *            列标 <br>
     * @return 行列对应单元格的值 <br>
     */
    private String getCellContent(HSSFRow row, int cellIndex) {
        // Returns null for an empty cell.
        if (row == null || cellIndex < 0) {
            // Used only for the title row, reading by position instead of by title.
            return null;
        }
        HSSFCell cell = row.getCell(cellIndex);
        if (cell == null) {
            return null;
        }
        return getValue(cell);
    }

    /**
     * 解析xls文件单元格中内容. <br>
     * 
     * @param cell
     *            待解析xls文件单元格 <br>
     * @return 单元格值 <br>
     */
    private String getValue(HSSFCell cell) {
        logger.debug(new StringBuilder().append("begin to get value from cell [").append(cell).append("]").toString());
        int cellType = cell.getCellType();
        // Formula cells are read by the type of their cached result.
        if (cellType == HSSFCell.CELL_TYPE_FORMULA) {
            // The cached result is used without recalculation, so a formula evaluating to 2
            // returns "2" and one producing text returns that text.
            cellType = cell.getCachedFormulaResultType();
        }
        // Date-formatted cells take the numeric branch too and come back as their numeric day
        // value, not a formatted date.
        switch (cellType) {
        // Numeric cell value (number, date, or time)
        case HSSFCell.CELL_TYPE_NUMERIC:
            // 避免30000会变成30000.0
            double cellValue = cell.getNumericCellValue();
            // Whole numbers are written as plain digits, so 30000.0 becomes "30000"; 1.5 stays
            // "1.5".
            if (cellValue == Math.rint(cellValue) && !Double.isInfinite(cellValue)) {
                // BigDecimal of a whole double prints no exponent, so 1.0E20 comes out as
                // 100000000000000000000; infinities are excluded because BigDecimal rejects them.
                return new BigDecimal(cellValue).toPlainString();
            } else {
                return String.valueOf(cellValue);
            }
        case HSSFCell.CELL_TYPE_BOOLEAN:
            // Gives "true" or "false".
            return String.valueOf(cell.getBooleanCellValue());
        case HSSFCell.CELL_TYPE_ERROR:
            // Error cells, including formulas with an error result, yield null, as a missing cell
            // does.
            return null;
        // String and blank cells, and formulas with a string result, fall through to the
        // rich-text read.
        default: {
            // Blank cells give an empty string here.
            HSSFRichTextString richTextString = cell.getRichStringCellValue();
            String value = richTextString.getString();
            logger.debug(new StringBuilder().append("value [").append(value).append("] in richTextString [")
                    .append(richTextString).append("] is to return .").toString());
            return value;
        }
        }
    }

    /**
     * 初始化xls文件. <br>
     * 
     * @param job
     *            导入任务 <br>
     * @return 第一个工作表的行迭代器；文件无法解析或数据为空时返回null <br>
     * @throws IdMException
     */
    private Iterator initXLS(MigrateJob job) throws IdMException {
        // 加载数据文件
        InputStream readStream = null;
        try {
            // A missing file becomes 6005 with the path; parse failures below return null so that
            // open reports 6000 instead.
            readStream = new FileInputStream(job.getFilePath());
        } catch (FileNotFoundException e1) {
            throw new MigrateException(6005, "importer.init_file_missed", "初始化系统导入文件流失败!",
                    new String[] { job.getFilePath() });
        }

        // 如果传过来的文件不符合标准，则返回null
        HSSFWorkbook workBook = null;
        try {
            // The constructor reads and parses the whole stream; an IOException means the data is
            // not a readable workbook.
            workBook = new HSSFWorkbook(readStream);
        } catch (IOException e) {
            logger.error("can not parse excel.", e);
            return null;
        }

        HSSFSheet sheet = null;
        // Only the first sheet is read; any other sheets are ignored.
        sheet = workBook.getSheetAt(0);
        // getLastRowNum is the zero-based index of the last row, so 0 means the sheet holds at
        // most the title row and there is no user to import.
        if (sheet.getLastRowNum() == 0) {
            // Excel数据为空，返回null
            return null;
        }
        return sheet.rowIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportedFileType(String fileType) {
        // Exact, case-sensitive match: "xls" is accepted, "XLS" is not.
        return "xls".equals(fileType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedFileTypes() {
        return new String[] { "xls" };
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getHeaders() {
        // Titles here are already lower-case, unlike the CSV importer, which returns them as
        // written.
        return Arrays.asList(headers);
    }

    /**
     * No stream or reader is kept in a field, so there is nothing to release; the row iterator and
     * headers stay as open left them.
     */
    public void close() {
    }
}
