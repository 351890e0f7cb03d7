/*
 * Describes a JDBC source for importing user operation records: connection details, a table with a
 * column list and a where filter, and an importer id. Every text setter except setCreatedUserName
 * passes its value through StringHelper.adjustLength with a limit of 255 before storing it.
 * fetchConnectionUrl resolves the usable URL from the stored connectionUrl. An import processor
 * can be attached at runtime without becoming part of the serialized state.
 */
package com.calbedor.idm.data.bo.useroperation;

import com.calbedor.idm.model.user.operation.IUserOperationImportProcessor;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.StringHelper;

public class UserOperationDataSourceConfig {

    private int id;

    private String displayName;

    private String connectionUrl;

    private String connectionUserName;

    private String connectionPassword;

    private String tableName;
    
    private String columns;
    
    private String where;

    private int importerId;
    
    private String createdUserName;

    private long createdTime = System.currentTimeMillis();
    
    /**
     * transient keeps the processor out of Java serialization, so it has to be set again after an
     * instance is deserialized.
     */
    private transient IUserOperationImportProcessor importProcessor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        displayName = StringHelper.adjustLength(displayName, 255);
        this.displayName = displayName;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    /**
     * Unlike getConnectionUrl, which returns the stored text unchanged, this accepts two stored
     * forms. A value starting with "jdbc:" is returned as is. Any other non-empty value is handed
     * to JSONUtil.getValue, and its "connectionUrl" entry is returned. A value that
     * StringHelper.isEmpty reports as empty gives an empty string rather than null.
     */
    public String fetchConnectionUrl() {
        if(StringHelper.isEmpty(connectionUrl)) {
            return "";
        }
        
        if(connectionUrl.startsWith("jdbc:")) {
            return connectionUrl;
        }else {
            return JSONUtil.getValue(connectionUrl, "connectionUrl");
        }
    }
    
    /**
     * The 255 limit applies to the whole stored text, including any JSON wrapping around the URL,
     * not just the URL itself.
     */
    public void setConnectionUrl(String connectionUrl) {
        connectionUrl = StringHelper.adjustLength(connectionUrl, 255);
        this.connectionUrl = connectionUrl;
    }

    public String getConnectionUserName() {
        return connectionUserName;
    }

    public void setConnectionUserName(String connectionUserName) {
        connectionUserName = StringHelper.adjustLength(connectionUserName, 255);
        this.connectionUserName = connectionUserName;
    }

    public String getConnectionPassword() {
        return connectionPassword;
    }

    public void setConnectionPassword(String connectionPassword) {
        connectionPassword = StringHelper.adjustLength(connectionPassword, 255);
        this.connectionPassword = connectionPassword;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        tableName = StringHelper.adjustLength(tableName, 255);
        this.tableName = tableName;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        columns = StringHelper.adjustLength(columns, 255);
        this.columns = columns;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        where = StringHelper.adjustLength(where, 255);
        this.where = where;
    }

    public int getImporterId() {
        return importerId;
    }

    public void setImporterId(int importerId) {
        this.importerId = importerId;
    }

    public String getCreatedUserName() {
        return createdUserName;
    }

    public void setCreatedUserName(String createdUserName) {
        this.createdUserName = createdUserName;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Prints "***" in place of the password whatever its value, so the stored password never
     * appears in the output. The text starts with "UserOperationDataSource" rather than the
     * class's full name.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("UserOperationDataSource [id=").append(id).append(", displayName=")
                .append(displayName).append(", connectionUrl=").append(connectionUrl).append(", connectionUserName=")
                .append(connectionUserName).append(", connectionPassword=").append("***")
                .append(", tableName=").append(tableName).append(", columns=").append(columns).append(", where=")
                .append(where).append(", importerId=").append(importerId).append(", createdUserName=")
                .append(createdUserName).append(", createdTime=").append(createdTime).append("]").toString();
    }

    public IUserOperationImportProcessor getImportProcessor() {
        return importProcessor;
    }

    public void setImportProcessor(IUserOperationImportProcessor importProcessor) {
        this.importProcessor = importProcessor;
    }

}
