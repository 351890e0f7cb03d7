/*
 * Holds a received message's content, the processor name and a status string, with plain
 * accessors.
 */
package com.calbedor.idm.data.bo;

/**
 * 收到的消息, 保存到其处理器处理完为止.
 */
public class MessageData {
	private int id;
	private String content;
	private String processor;
	private String status;
	/**
	 * Stamped with the current time whenever an instance is built; setCreatedTime overwrites it
	 * with any given value.
	 */
	private long createdTime = System.currentTimeMillis();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
