/*
 * Configuration of one external OAuth site, holding its endpoints, app credentials, initial
 * password and attribute mapping, plus transfer, which turns a user-info map from the site into a
 * String map keyed by local attribute names.
 */
package com.calbedor.idm.data.bo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 用户可以用来登录的第三方OAuth站点, 以及其用户属性与IDS属性的对应关系.
 */
public class OpenAuthSite {
	private int id;
	private String name;
	private String appKey;
	private String appSecret;
	private String authorizationURL;
	private String accessTokenURL;
	private String userInfoUrl;
	private String callBackUrl;
	private String baseUrl;
	private String userInitPwd;
	private String attributeMapping;

	/**
	 * 按attributeMapping("站点属性:IDS属性;...")把站点的用户属性转为IDS属性;
	 * 没有配置对应关系时, 每个属性保留原名.
	 */
	public Map<String, String> transfer(Map userInfo) {
		// A new map is built on each call, so callers may modify it freely; a null input gives it
		// back empty.
		Map<String, String> result = new HashMap<String, String>();
		if (userInfo == null) {
			return result;
		}
		// A blank or whitespace-only mapping means pass-through: every entry is kept, and both its
		// key and its value are turned into strings with String.valueOf.
		if (attributeMapping == null || attributeMapping.trim().length() == 0) {
			for (Iterator it = userInfo.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Entries with null values are dropped, so String.valueOf never turns a missing
				// value into the text "null".
				if (entry.getValue() != null) {
					result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
			return result;
		}
		// Example: "uid:userName; nick :nickName" splits into two pairs, and after trimming the
		// second one has source key "nick" and target "nickName". Only source keys named in the
		// mapping reach the result; every other attribute is dropped.
		String[] pairs = attributeMapping.split(";");
		for (int i = 0; i < pairs.length; i++) {
			int pos = pairs[i].indexOf(':');
			// Skips a pair with no colon (pos -1) or with nothing before the colon (pos 0), such
			// as the empty piece left by a trailing ";".
			if (pos <= 0) {
				continue;
			}
			// Splitting at the first colon lets a target name contain further colons. If two pairs
			// map to the same target, the later pair with a non-null value wins.
			Object value = userInfo.get(pairs[i].substring(0, pos).trim());
			if (value != null) {
				result.put(pairs[i].substring(pos + 1).trim(), String.valueOf(value));
			}
		}
		return result;
	}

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

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getAuthorizationURL() {
		return authorizationURL;
	}

	public void setAuthorizationURL(String authorizationURL) {
		this.authorizationURL = authorizationURL;
	}

	public String getAccessTokenURL() {
		return accessTokenURL;
	}

	public void setAccessTokenURL(String accessTokenURL) {
		this.accessTokenURL = accessTokenURL;
	}

	public String getUserInfoUrl() {
		return userInfoUrl;
	}

	public void setUserInfoUrl(String userInfoUrl) {
		this.userInfoUrl = userInfoUrl;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUserInitPwd() {
		return userInitPwd;
	}

	public void setUserInitPwd(String userInitPwd) {
		this.userInitPwd = userInitPwd;
	}

	public String getAttributeMapping() {
		return attributeMapping;
	}

	public void setAttributeMapping(String attributeMapping) {
		this.attributeMapping = attributeMapping;
	}
}
