/*
 * Plain mutable holder for one message's sender and receiver names, title, body, status text and
 * retry count, each read and written through getters and setters that do no validation and have no
 * side effects.
 */
package com.calbedor.idm.data.bo;

/**
 * 发给一个接收者的一条消息, 由指定的发送器发送.
 */
public class Notification {
	private int id;
	private String title;
	private String content;
	private String senderName;
	private String senderType;
	private String receiver;
	private String userName;
	private String statusDesc;
	/**
	 * Count of send attempts already made. It starts at 0 and changes only through setRetried;
	 * nothing in this class increments it.
	 */
	private int retried;
	/**
	 * Set to the wall-clock time in milliseconds when the object is constructed, so a new
	 * notification carries its creation time without a setter call. A loader or caller can still
	 * overwrite it through setCreatedTime.
	 */
	private long createdTime = System.currentTimeMillis();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderType() {
		return senderType;
	}

	public void setSenderType(String senderType) {
		this.senderType = senderType;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public int getRetried() {
		return retried;
	}

	public void setRetried(int retried) {
		this.retried = retried;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
