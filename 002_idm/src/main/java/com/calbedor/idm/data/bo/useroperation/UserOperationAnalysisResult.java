/*
 * Records one run of an analysis job and tracks its progress through a stage code. The nested
 * TaskStatus enum maps each stored integer to a stage, a running flag and a key string, while the
 * bean itself keeps only the raw int. getTaskStatusEnum, isAnalysisOk and canShowResult convert
 * that int back through getTaskStatusFromCode on every call. The run's name also yields the two
 * log file names.
 */
package com.calbedor.idm.data.bo.useroperation;

public class UserOperationAnalysisResult {

    /**
     * Codes run from 0 to 6 and then jump to 10 to 12 for the export stages, so 7, 8 and 9 match
     * no constant. Running is true only for INIT_TASK, IMPORT_DATA, ANALYZE and EXPORT_DATA; every
     * failure stage and both end stages report false.
     */
    public enum TaskStatus {
        INIT_TASK(0, true, "trsids.user.operation.analysis.result_init_task"), 
        INIT_TASK_FAILED(1, false, "trsids.user.operation.analysis.result_init_task_failed"), 
        IMPORT_DATA(2, true, "trsids.user.operation.analysis.result_import_data"), 
        IMPORT_DATA_FAILED(3, false, "trsids.user.operation.analysis.result_import_data_failed"), 
        ANALYZE(4, true, "trsids.user.operation.analysis.result_analyze"), 
        ANALYZE_FAILED(5, false, "trsids.user.operation.analysis.result_analyze_failed"),
        ANALYZE_END(6, false, "trsids.user.operation.analysis.result_analyze_end"),
        EXPORT_DATA(10, true, "trsids.user.operation.analysis.result_export_data"),
        EXPORT_DATA_FAILED(11, false, "trsids.user.operation.analysis.result_export_data_failed"),
        EXPORT_DATA_END(12, false, "trsids.user.operation.analysis.result_export_data_end");

        private int code;

        private boolean running;
        
        private String key;

        private TaskStatus(int code, boolean running, String key) {
            this.code = code;
            this.running = running;
            this.key = key;
        }

        public int getCode() {
            return code;
        }

        public boolean isRunning() {
            return running;
        }
        
        public String getKey() {
            return key;
        }
        
        /**
         * Scans values() in declaration order and returns the first constant whose code matches;
         * because the codes are unique, that is the only match. Any other code, such as 7 or -1,
         * yields null, and getTaskStatusEnum passes that null on to its callers.
         */
        public static TaskStatus getTaskStatusFromCode(int code) {
            TaskStatus[] allTaskStatus = TaskStatus.values();
            for (TaskStatus taskStatus : allTaskStatus) {
                if (taskStatus.getCode() == code) {
                    return taskStatus;
                }
            }

            return null;
        }

    }

    private int id;

    private String displayName;

    private String name;

    /**
     * Stores the raw TaskStatus code rather than the enum. The field starts at 0, which decodes to
     * INIT_TASK.
     */
    private int taskStatus;

    private int jobId;

    private int analyserId;

    private String resultPath;

    private String createdUserName;

    private long createdTime = System.currentTimeMillis();

    private String importPath;

    
    @Override
    public String toString() {
        return new StringBuilder().append("UserOperationAnalysisResult [id=").append(id).append(", displayName=")
                .append(displayName).append(", name=").append(name).append(", taskStatus=").append(taskStatus)
                .append(", jobId=").append(jobId).append(", analyserId=").append(analyserId).append(", resultPath=")
                .append(resultPath).append(", createdUserName=").append(createdUserName).append(", createdTime=")
                .append(createdTime).append(", importPath=").append(importPath).append("]").toString();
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

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getAnalyserId() {
        return analyserId;
    }

    public void setAnalyserId(int analyserId) {
        this.analyserId = analyserId;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImportPath() {
        return importPath;
    }

    public void setImportPath(String importPath) {
        this.importPath = importPath;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public TaskStatus getTaskStatusEnum(){
        return TaskStatus.getTaskStatusFromCode(this.taskStatus);
    }

    /**
     * Dereferences the argument, so passing null throws NullPointerException.
     */
    public void setTaskStatusEnum(TaskStatus taskStatus){
        this.taskStatus = taskStatus.getCode();
    }

    /**
     * Plain concatenation: the name "run1" gives "run1_std.log", and a null name gives
     * "null_std.log".
     */
    public String getStdlogName() {
        return this.name + "_std.log";
    }

    public String getErrlogName() {
        return this.name + "_err.log";
    }

    //分析已完成
    public boolean isAnalysisOk(){
        // True only at code 6; once the stored code moves on to an export stage such as 10, this
        // returns false. Calling equals on the constant makes an unknown code, which decodes to
        // null, return false instead of throwing.
        return TaskStatus.ANALYZE_END.equals(getTaskStatusEnum());
    }

    //允许展示处理结果
    public boolean canShowResult(){
        // True only at code 12. An export failure at 11, or a run that stopped at ANALYZE_END,
        // returns false.
        return TaskStatus.EXPORT_DATA_END.equals(getTaskStatusEnum());
    }

}
