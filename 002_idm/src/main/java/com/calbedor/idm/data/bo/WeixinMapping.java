/*
 * Mutable binding row that ties an open id under one app account to a user name, a co-application
 * and a mobile number. It also holds binding and register flags, a binding time, a node key and a
 * free-form properties string.
 */
package com.calbedor.idm.data.bo;

/**
 * 公众号的微信用户(openid)与IDS用户的绑定.
 */
public class WeixinMapping {
	private int id;
	private String userName;
	private String userOpenId;
	private String appWeixinID;
	private String coAppName;
	private String mobile;
	/**
	 * binding and bindingTime are set independently. setBinding(true) does not stamp bindingTime,
	 * and setBinding(false) leaves the old time in place.
	 */
	private boolean binding;
	private long bindingTime;
	/**
	 * Defaults to false; this class does not act on it.
	 */
	private boolean register;
	private String nodeKey;
	/**
	 * Kept as one unparsed string, unlike CustomizableEntity, which holds its extra attributes in
	 * a map.
	 */
	private String properties;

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

	public String getUserOpenId() {
		return userOpenId;
	}

	public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}

	public String getAppWeixinID() {
		return appWeixinID;
	}

	public void setAppWeixinID(String appWeixinID) {
		this.appWeixinID = appWeixinID;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isBinding() {
		return binding;
	}

	public void setBinding(boolean binding) {
		this.binding = binding;
	}

	public long getBindingTime() {
		return bindingTime;
	}

	public void setBindingTime(long bindingTime) {
		this.bindingTime = bindingTime;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}
}
