/*
 * Holds one pending request together with the decision fields (status, auditor, auditTime, mark,
 * action). The full constructor stamps the creation time with the current epoch milliseconds,
 * while the no-argument constructor leaves it 0. setCreatedTime(Date) stores a Date-typed value
 * into that same long field.
 */
package com.calbedor.idm.data.bo;

import java.util.Date;

/**
 * 等待管理员审核的申请(实名认证, 组织变更, 注册等).
 */
public class AuditItem {
	private int id;
	private String userName;
	private String type;
	private String email;
	private String operatorIp;
	private String reason;
	private String content;
	private String groupName;
	private String status;
	private String auditor;
	/**
	 * Epoch milliseconds; stays 0 until setAuditTime is called.
	 */
	private long auditTime;
	private String mark;
	private int action;
	/**
	 * Written both by setCreatedTimeAsLong and by setCreatedTime(Date); there is no Date getter,
	 * only the long one.
	 */
	private long createdTimeAsLong;

	public AuditItem() {
	}

	public AuditItem(String userName, String type, String email, String operatorIp, String reason, String content,
			String groupName) {
		this.userName = userName;
		this.type = type;
		this.email = email;
		this.operatorIp = operatorIp;
		this.reason = reason;
		this.content = content;
		this.groupName = groupName;
		// Stamped at construction, so a request built this way records when it was made.
		this.createdTimeAsLong = System.currentTimeMillis();
	}

	public void setCreatedTime(Date createdTime) {
		// A null Date maps to 0; a Date at epoch millisecond 1000 stores 1000.
		this.createdTimeAsLong = createdTime == null ? 0 : createdTime.getTime();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOperatorIp() {
		return operatorIp;
	}

	public void setOperatorIp(String operatorIp) {
		this.operatorIp = operatorIp;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public long getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(long auditTime) {
		this.auditTime = auditTime;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public long getCreatedTimeAsLong() {
		return createdTimeAsLong;
	}

	public void setCreatedTimeAsLong(long createdTimeAsLong) {
		this.createdTimeAsLong = createdTimeAsLong;
	}
}
