/*
 * Holds one localized message row (key, locale, content, type and timestamps). For simplified
 * Chinese metadata keys of users, groups or co-apps, it derives the field name a key refers to by
 * stripping a known prefix.
 */
package com.calbedor.idm.data.bo;

import java.util.Locale;

public class I18NMessage {
	private int id;
	private String key;
	private String locale;
	private String content;
	private String type;
	private long lastModified;
	private long createdTime;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLocale() {
		return this.locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getLastModified() {
		return this.lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getCreatedTime() {
		return this.createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Returns an empty string unless the locale equals the zh_CN locale string and the type is the
	 * simple name User, Group or CoApp; in those cases key must be non-null, since startsWith is
	 * called on it.
	 */
	public String getFieldName() {
		String fieldName = "";
		if (!Locale.SIMPLIFIED_CHINESE.toString().equals(this.locale)) {
			return fieldName;
		}
		// Within each type the specific prefixes are tested before the bare one, because the bare
		// prefix matches them too: trsids.metadata.user.desc_email yields email here, but would
		// yield desc_email if the bare test ran first.
		if (User.class.getSimpleName().equals(this.type)) {
			if (this.key.startsWith("trsids.metadata.user.defaultvalue_"))
				fieldName = this.key.substring("trsids.metadata.user.defaultvalue_"
						.length());
			else if (this.key.startsWith("trsids.metadata.user.optionvalues_"))
				fieldName = this.key.substring("trsids.metadata.user.optionvalues_"
						.length());
			else if (this.key.startsWith("trsids.metadata.user.desc_"))
				fieldName = this.key.substring("trsids.metadata.user.desc_".length());
			else if (this.key.startsWith("trsids.metadata.user."))
				fieldName = this.key.substring("trsids.metadata.user.".length());
		}
		// The three type blocks are separate ifs, but type can equal only one simple name, so at
		// most one block assigns fieldName; a key matching none of its prefixes leaves the result
		// empty.
		if (Group.class.getSimpleName().equals(this.type)) {
			if (this.key.startsWith("trsids.metadata.group.defaultvalue_"))
				fieldName = this.key.substring("trsids.metadata.group.defaultvalue_"
						.length());
			else if (this.key.startsWith("trsids.metadata.group.optionvalues_"))
				fieldName = this.key.substring("trsids.metadata.group.optionvalues_"
						.length());
			else if (this.key.startsWith("trsids.metadata.group.desc_"))
				fieldName = this.key.substring("trsids.metadata.group.desc_".length());
			else if (this.key.startsWith("trsids.metadata.group."))
				fieldName = this.key.substring("trsids.metadata.group.".length());
		}
		// The last coapp prefix keeps its trailing dot, so "trsids.metadata.coapp.name" gives
		// "name", like the User and Group branches.
		if (CoApp.class.getSimpleName().equals(this.type)) {
			if (this.key.startsWith("trsids.metadata.coapp.defaultvalue_"))
				fieldName = this.key.substring("trsids.metadata.coapp.defaultvalue_"
						.length());
			else if (this.key.startsWith("trsids.metadata.coapp.optionvalues_"))
				fieldName = this.key.substring("trsids.metadata.coapp.optionvalues_"
						.length());
			else if (this.key.startsWith("trsids.metadata.coapp.desc_")) {
				fieldName = this.key.substring("trsids.metadata.coapp.desc_".length());
			} else if (this.key.startsWith("trsids.metadata.coapp."))
				fieldName = this.key.substring("trsids.metadata.coapp.".length());
		}
		return fieldName;
	}

	/**
	 * Omits id, type and lastModified; a null field prints as the text null.
	 */
	public String toString() {
		return new StringBuilder("I18NMessage").append("(").append("key=")
				.append(this.key).append(",").append("locale=")
				.append(this.locale).append(",").append("content=")
				.append(this.content).append(",").append("createdTime=")
				.append(this.createdTime).append(")").toString();
	}
}
