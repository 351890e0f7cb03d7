/*
 * Describes one Hadoop installation used for analysis: its address, login, an analysis processor
 * class name, an install path and a charset. Every text setter except those for connectionIP and
 * createdUserName passes its value through StringHelper.adjustLength, with a limit of 40 for name
 * and 255 for the rest. Two helpers derive paths from filePath. getSqoopPath points at a sqoop
 * directory beside that path, and getUserlogPath points at the user log directory inside it.
 */
package com.calbedor.idm.data.bo.useroperation;

import com.calbedor.idm.util.StringHelper;

import org.apache.commons.io.FilenameUtils;

public class UserOperationHadoopInfo {

    private int id;

    private String name;

    private String displayName;

    private String connectionIP;

    private String analysisProcessorClass;

    private String filePath;

    private String connectionUserName;

    private String connectionPassword;

    private String createdUserName;

    private long createdTime = System.currentTimeMillis();
    
    private String charset;
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = StringHelper.adjustLength(name, 40);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = StringHelper.adjustLength(displayName, 255);
    }
    
    public String getConnectionIP() {
        return connectionIP;
    }

    public void setConnectionIP(String connectionIP) {
        this.connectionIP = connectionIP;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = StringHelper.adjustLength(filePath, 255);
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

    public String getConnectionUserName() {
        return connectionUserName;
    }

    public void setConnectionUserName(String connectionUserName) {
        this.connectionUserName = StringHelper.adjustLength(connectionUserName, 255);
    }

    public String getConnectionPassword() {
        return connectionPassword;
    }

    public void setConnectionPassword(String connectionPassword) {
        this.connectionPassword = StringHelper.adjustLength(connectionPassword, 255);
    }

    public String getAnalysisProcessorClass() {
        return analysisProcessorClass;
    }

    public void setAnalysisProcessorClass(String analysisProcessorClass) {
        this.analysisProcessorClass = StringHelper.adjustLength(analysisProcessorClass, 255);
    }

    /**
     * Drops one trailing slash, cuts at the last separator and appends "/sqoop". For example,
     * "/opt/hadoop/" becomes "/opt/hadoop", then "/opt", then "/opt/sqoop". filePath must be
     * non-null and contain a separator; with none, indexOfLastSeparator returns -1 and substring
     * throws StringIndexOutOfBoundsException.
     */
    public String getSqoopPath() {
        String foldPath = filePath.endsWith("/") ? filePath.substring(0, filePath.length() - 1) : filePath;
        return new StringBuilder().append(foldPath.substring(0, FilenameUtils.indexOfLastSeparator(foldPath))).append("/sqoop").toString();
    }

    /**
     * Appends to filePath as stored, without trimming a trailing slash: "/opt/hadoop" gives
     * "/opt/hadoop/logs/userlogs/". A null filePath yields "null/logs/userlogs/".
     */
    public String getUserlogPath() {
        return new StringBuilder().append(filePath).append("/logs/userlogs/").toString();
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = StringHelper.adjustLength(charset, 255);
    }

    /**
     * Leaves connectionPassword out entirely while listing every other field, so the password
     * never appears in this text.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("UserOperationHadoopInfo [id=").append(id).append(", name=").append(name)
                .append(", displayName=").append(displayName).append(", connectionIP=").append(connectionIP)
                .append(", analysisProcessorClass=").append(analysisProcessorClass).append(", filePath=")
                .append(filePath).append(", connectionUserName=").append(connectionUserName)
                .append(", createdUserName=").append(createdUserName).append(", createdTime=").append(createdTime)
                .append(", charset=").append(charset).append("]").toString();
    }

    

}
