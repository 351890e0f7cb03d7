/*
 * Mutable record of one reminder: the user it targets, by id and name; the co-application that
 * raised it; its display content (title, body, icon, type and link); and two millisecond
 * timestamps.
 */
package com.calbedor.idm.data.bo;

/**
 * 协作应用向用户显示的提醒, 过期前一直显示.
 */
public class Reminder {
	private int id;
	/**
	 * userId and userName are separate fields, and so are coAppId and coAppName. Setting one field
	 * of a pair does not update the other, so callers must keep each pair consistent.
	 */
	private int userId;
	private String userName;
	private int coAppId;
	private String coAppName;
	private String title;
	private String content;
	private String icon;
	private String type;
	private String uri;
	private long createdTime;
	/**
	 * overdueTime is a plain long that defaults to 0. This class never compares it with the clock
	 * or with createdTime, so it performs no expiry check itself.
	 */
	private long overdueTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getOverdueTime() {
		return overdueTime;
	}

	public void setOverdueTime(long overdueTime) {
		this.overdueTime = overdueTime;
	}
}
