/*
 * Reads users from a CSV file for an import job, one record at a time, as maps from lower-cased
 * column title to cell text. open must come first: it stores the job and context, opens the job's
 * file, decodes it in the server's configured charset and takes the first row as column titles.
 * The caller then alternates hasNext, which moves the reader to the next record, with getNext,
 * which reads every titled column of that current record. close releases the stream and the
 * reader, after which hasNext returns false.
 */
package com.calbedor.idm.model.user.migrate.impl;

import com.csvreader.CsvReader;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.migrate.IImporter;
import com.calbedor.idm.model.user.migrate.MigrateException;
import com.calbedor.idm.util.RequestContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CsvImporter extends AbstractImporter implements IImporter {

    /** 日志记录器 **/
    private static final Logger logger = Logger.getLogger(CsvImporter.class);

    /** 输入读取流 **/
    private CsvReader reader;

    /** 导入用户属性名称数组 **/
    private String[] headers;

    /** 输入流 **/
    private InputStream readStream = null;

    /**
     * 初始化导入用户属性名称列表. <br>
     * 
     * @param reader
     *            输入读取流
     * @throws IdMException
     */
    private void initUserImportAttributes(MigrateJob migrateJob, CsvReader reader) throws IdMException {
        // 读取第一行作为属性名
        try {
            // readHeaders consumes the first record, so later readRecord calls start at the first
            // data row; if it throws, headers is not assigned and the empty check below reports
            // the file as having no title row.
            reader.readHeaders();
            headers = reader.getHeaders();
        } catch (IOException e) {
        }
        // 获取用户属性字符串
        if (headers == null || headers.length == 0) {
            throw new MigrateException(6002, "can_not_get_first_title_row", "导入文件第一行没有包含属性名", new String[0]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportedFileType(String fileType) {
        // Exact, case-sensitive match: "csv" is accepted, "CSV" is not.
        return "csv".equals(fileType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedFileTypes() {
        return new String[] { "csv" };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean open(MigrateJob migrateJob, User operatorUser, RequestContext requestContext, IDSContext idsCtx)
            throws IdMException {

        this.migrateJob = migrateJob;
        this.idsCtx = idsCtx;

        // 获取文件流
        try {
            // A missing file becomes error 6005 with the path as its argument.
            readStream = new FileInputStream(migrateJob.getFilePath());
        } catch (FileNotFoundException e) {
            throw new MigrateException(6005, "importer.csv_file_missed", "初始化系统导入文件不存在!",
                    new String[] { migrateJob.getFilePath() });
        }

        if (readStream == null) {
            // 抛出异常，报错
            throw new MigrateException(6000, "importer.csv_init_failed", "初始化系统导入文件流失败!",
                    new String[] { migrateJob.getFilePath() });
        }

        // 流转成reader
        Charset encoding = Charset.forName(idsCtx.getServer().getEncoding());
        // Charset.forName throws an unchecked exception if the configured encoding name is not one
        // the runtime supports.
        reader = new CsvReader(readStream, encoding);

        initUserImportAttributes(migrateJob, reader);

        // reader was assigned just above, so once the header step succeeds this returns true;
        // failures surface as exceptions instead.
        if (reader != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getHeaders() {
        // Returns a fixed-size list view of the titles with their original case, whereas the keys
        // built by getNext are lower-cased.
        return Arrays.asList(headers);
    }

    /**
     * 是否存在下一个导入的用户. <br>
     * 
     * @return 如果有用户信息则返回true；否则返回false <br>
     */
    public boolean hasNext() {
        try {
            // Each call advances to the following record, so it must be called exactly once before
            // each getNext; calling it twice skips a row.
            if (reader != null && reader.readRecord()) {
                return true;
            }
            return false;
        } catch (IOException e) {
            // An I/O error ends the import: resources are closed, reader becomes null, and this
            // and later calls return false.
            logger.error(e.getMessage(), e);
            // IOException表示发生了严重的错误，后面的无法继续处理
            this.close();
            return false;
        }
    }

    /**
     * 获取读取中某个属性值. <br>
     * 
     * @param attrName
     *            属性名称 <br>
     * @return csv文件中对应当前属性名的单元格值 <br>
     */
    protected String getValue(String attrName) {
        String attrValue = "";
        try {
            // Looks the cell up by column title in the current record; on an I/O error the empty
            // string set above is returned.
            attrValue = reader.get(attrName);
        } catch (IOException e) {
        }
        return attrValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getNext() throws IdMException {
        Map<String, String> userProperties = new HashMap<String, String>();
        for (String header : headers) {
            // Keys are lower-cased but the lookup uses the title as written, so a title "UserName"
            // with cell "demo1" gives key "username" with value "demo1".
            userProperties.put(header.toLowerCase(), getValue(header));
        }
        // 从CSV文件导入用户时，userName取登录名username的值
        userProperties.put("userName", userProperties.get("username".toLowerCase()));
        return userProperties;
    }

    /**
     * 释放导入操作资源. <br>
     * 必须要求忽略释放错误，如果一个资源未释放不能影响后面的资源的释放 <br>
     */
    public void close() {
        // Each resource is closed in its own try, so a failure closing the stream still lets the
        // reader be closed.
        try {
            if (readStream != null) {
                readStream.close();
            }
        } catch (IOException e) {
            logger.error(new StringBuilder().append("error to close readStream [").append(readStream).append("].")
                    .toString(), e);
        } catch (Throwable t) {
            // 捕获其他释放错误
            logger.error(new StringBuilder().append("error to cloase csvReader [").append(reader).append("] .")
                    .toString(), t);
        }
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Throwable t) {
            // 捕获其他释放错误
            logger.error(new StringBuilder().append("error to cloase csvReader [").append(reader).append("] .")
                    .toString(), t);
        }

        // 释放大对象的引用
        readStream = null;
        // With reader cleared, hasNext returns false after close.
        reader = null;
    }
}
