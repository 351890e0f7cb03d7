/*
 * Base cluster message for synchronizing the data of one CoApp. It names the CoApp and one of the
 * three actions given by the constants below: addNew, update or delete. Both fields are set
 * through setters after construction and are only shown in toString, while sizeof always reports
 * zero.
 */
package com.calbedor.idm.ha.message;

/**
 * 同步消息
 *
 */
public class SynchronizerMessage implements ClusterMessage {
    private static final long serialVersionUID = 1L;

    /**
     * 新增数据动作.
     */
    public static final String SYNC_ADDNEW_ACTION   = "addNew";
    
    /**
     * 更新动作.
     */
    public static final String SYNC_UPDATE_ACTION   = "update";
    
    /**
     * 删除操作.
     */
    public static final String SYNC_DELETE_ACTION   = "delete"; 
    
    /**
     * CoApp名称
     */
    private String coAppName;
    /**
     * 同步操作：addNew(新增)|update(更新)|delete(删除)
     */
    private String action;

    @Override
    public int sizeof() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Example: CoApp app1 with action update prints coAppName:app1,action:update.
        buffer.append("coAppName:").append(this.coAppName);
        buffer.append(",action:").append(this.action);
        return buffer.toString();
    }

    public String getCoAppName() {
        return coAppName;
    }

    public void setCoAppName(String coAppName) {
        this.coAppName = coAppName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
