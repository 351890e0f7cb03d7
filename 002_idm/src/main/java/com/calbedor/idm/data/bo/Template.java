/*
 * Mutable record linking an event name and a language to message text: a title, a body, a sender
 * name, and a receiver type with a receivers string, all stored as given.
 */
package com.calbedor.idm.data.bo;

/**
 * 通知发送器对某个事件使用的消息模板.
 */
public class Template {
	private int id;
	private String name;
	private String eventName;
	private String language;
	private String noticeTitle;
	private String receiverType;
	/**
	 * receivers is a single string; this class neither splits it nor checks it against
	 * receiverType.
	 */
	private String receivers;
	private String senderName;
	/**
	 * templateContent is kept raw, and no placeholder substitution happens in this class, so
	 * values are filled in wherever the template is rendered.
	 */
	private String templateContent;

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
		this.name = name;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}

	public String getReceiverType() {
		return receiverType;
	}

	public void setReceiverType(String receiverType) {
		this.receiverType = receiverType;
	}

	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(String templateContent) {
		this.templateContent = templateContent;
	}
}
