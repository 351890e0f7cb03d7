/*
 * Holds the settings of one scheduled analysis job as a plain mutable bean. It keeps a cron
 * expression for timing, integer references to a Hadoop entry and an analyser, a string of data
 * source ids, and class names for exporting and presenting output. No method checks or converts
 * input: each setter stores its argument as given, and each getter returns the stored field. The
 * only derived output is toString.
 */
package com.calbedor.idm.data.bo.useroperation;

public class UserOperationAnalysisJob {
    
    private int id; 

    private String displayName;

    /**
     * Kept as text; nothing here parses or validates the cron syntax, so a malformed expression is
     * stored unchanged.
     */
    private String cronExpression;
    
    private int hadoopId;
    
    private int analyserId;
    
    private String createdUserName;
    
    /**
     * Defaults to the milliseconds since the epoch at construction time. setCreatedTime replaces
     * it, so an instance rebuilt from stored values keeps its earlier stamp only if the caller
     * sets it explicitly.
     */
    private long createdTime = System.currentTimeMillis();
    
    /**
     * Several ids share this one string; how they are separated and parsed is left to the code
     * that reads the field.
     */
    private String dataSourceIds;
    
    private String exporterClass;
    
    private String exportConfigurations;
    
    private String viewerClass;

    private String formatterClass;
    
    private String renderClass;
    
    public String getViewerClass() {
        return viewerClass;
    }

    public void setViewerClass(String viewerClass) {
        this.viewerClass = viewerClass;
    }

    public String getFormatterClass() {
        return formatterClass;
    }

    public void setFormatterClass(String formatterClass) {
        this.formatterClass = formatterClass;
    }

    public String getRenderClass() {
        return renderClass;
    }

    public void setRenderClass(String renderClass) {
        this.renderClass = renderClass;
    }

    public String getExportConfigurations() {
        return exportConfigurations;
    }

    public void setExportConfigurations(String exportConfigurations) {
        this.exportConfigurations = exportConfigurations;
    }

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
        this.displayName = displayName;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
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

    public int getHadoopId() {
        return hadoopId;
    }

    public void setHadoopId(int hadoopId) {
        this.hadoopId = hadoopId;
    }

    public int getAnalyserId() {
        return analyserId;
    }

    public void setAnalyserId(int analyserId) {
        this.analyserId = analyserId;
    }

    public String getDataSourceIds() {
        return dataSourceIds;
    }

    public void setDataSourceIds(String dataSourceIds) {
        this.dataSourceIds = dataSourceIds;
    }

    public String getExporterClass() {
        return exporterClass;
    }

    public void setExporterClass(String exporterClass) {
        this.exporterClass = exporterClass;
    }

    /**
     * Lists the fields through exporterClass only; exportConfigurations and the viewer, formatter
     * and render class names do not appear in the output.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("UserOperationAnalysisJob [id=").append(id).append(", displayName=")
                .append(displayName).append(", cronExpression=").append(cronExpression).append(", hadoopId=")
                .append(hadoopId).append(", analyserId=").append(analyserId).append(", createdUserName=")
                .append(createdUserName).append(", createdTime=").append(createdTime).append(", dataSourceIds=")
                .append(dataSourceIds).append(", exporterClass=").append(exporterClass).append("]").toString();
    }
}
