/*
 * Mutable bean describing one configured sender: its names and type, the name of the class that
 * implements it, and a configuration string. All of them are read and written through plain
 * accessors.
 */
package com.calbedor.idm.data.bo;

/**
 * 已配置的通知发送器(邮件, 短信等)及其实现类.
 */
public class NotificationSender {
	private int id;
	private String name;
	private String displayName;
	private String description;
	/**
	 * Kept only as a class name string; nothing here loads or instantiates that class.
	 */
	private String senderClass;
	private String senderType;
	/**
	 * Free-form text that this class stores as given and does not parse.
	 */
	private String configuration;
	private String status;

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSenderClass() {
		return senderClass;
	}

	public void setSenderClass(String senderClass) {
		this.senderClass = senderClass;
	}

	public String getSenderType() {
		return senderType;
	}

	public void setSenderType(String senderType) {
		this.senderType = senderType;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
