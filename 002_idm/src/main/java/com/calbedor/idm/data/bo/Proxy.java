/*
 * Configuration and checks for one remote caller: the host allow-list, a permission bit mask, key
 * material, and the algorithm names and encoding used for messages. A Proxy is filled through
 * setters, then init() parses allowIPs into a lookup table that isValidIP consults. init must run
 * after allowIPs is set, or later changes to it are ignored by the table. A new instance defaults
 * to encrypted messages, DES and DSA names, ISO-8859-1 and no downloaded key.
 */
package com.calbedor.idm.data.bo;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

//代理访问业务逻辑对象类
public class Proxy {

	/** 权限掩码: 访问数据服务（远程调用） */
	public static final int PERMISSION_REMOTE_API = 0x01;

	/** 权限掩码: 访问管理服务（远程调用） */
	public static final int PERMISSION_MGM_API = 0x02;

	/** 权限掩码: 执行身份鉴别（远程调用） */
	public static final int PERMISSION_AUTH = 0x04;

	/** 明文通信 */
	public static final int MESSAGE_TYPE_PLAIN = 0x00;

	/** 加密通信 */
	public static final int MESSAGE_TYPE_ENCRYPTED = 0x01;

	// 数据表ID
	private int id;

	// 代理名称
	private String name;

	// 允许访问的IP列表，机器名称用逗号分隔，如果不限制则为*
	private String allowIPs = "";

	// 权限掩码
	private int permission = 0;

	// 使用次数
	private int usedCount = 0;

	// 创建时间
	private long createdTime = System.currentTimeMillis();

	// 公钥
	private String publicKey = "";

	// 私钥
	private String privateKey = "";

	// 是否已经下载了密钥
	private boolean downloaded = false;

	// 密钥加密算法
	private String keyAlgorithm = "DES";

	// 对密钥进行加密时使用的密钥
	private String keyData = "";

	// 加密算法
	private String cipherAlgorithm = "DES";

	// 签名算法
	private String signatureAlgorithm = "DSA";

	// 传递信息是采用明文模式还是加密模式（默认）
	private int messageType = MESSAGE_TYPE_ENCRYPTED;

	// 字符串编码方式（默认使用ISO-8859-1）
	private String encoding = "ISO-8859-1";

	// 是否已经初始化
	private boolean inited = false;

	// 允许访问的IP列表
	private Map mapAllowIPs = new Hashtable();

	// 与之对应的协作应用ID
	private int coAppId = -1;

	public Proxy() {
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

	public String getAllowIPs() {
		return allowIPs;
	}

	public void setAllowIPs(String allowIPs) {
		this.allowIPs = allowIPs;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public int getUsedCount() {
		return usedCount;
	}

	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public String getKeyData() {
		return keyData;
	}

	public void setKeyData(String keyData) {
		this.keyData = keyData;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public synchronized void init() {
		mapAllowIPs = new Hashtable();
		if (allowIPs != null) {
			StringTokenizer st = new StringTokenizer(allowIPs, ",");
			while (st.hasMoreTokens())
				mapAllowIPs.put(st.nextToken().trim(), "");

		}
		inited = true;
	}

	/**
	 * Matches only exact, trimmed entries. A whole-list "*" passes without init, while a "*" among
	 * other entries or a listed host needs init first. A null host makes Hashtable.get throw
	 * NullPointerException unless the first test already returned.
	 */
	public boolean isValidIP(String paramHost) {
		if ("*".equals(allowIPs))
			return true;
		if (mapAllowIPs.get(paramHost) != null) {
			return true;
		}
		if (mapAllowIPs.get("*") != null) {
			return true;
		}
		return false;
	}

	public boolean isInited() {
		return inited;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	/**
	 * Parses whitespace-separated decimal integers and ORs them together, so "1 4" yields 0x01 |
	 * 0x04 = 5. Null leaves the mask as it was, and an empty string clears it to 0. A non-numeric
	 * token throws NumberFormatException after the mask has already been reset.
	 */
	public void setPermission(String paramPermission) {
		if (paramPermission == null)
			return;
		StringTokenizer st = new StringTokenizer(paramPermission);
		permission = 0;
		while (st.hasMoreTokens()) {
			int value = Integer.valueOf(st.nextToken().trim()).intValue();
			permission |= value;
		}

	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isEncryptedMessage() {
		if (messageType == MESSAGE_TYPE_ENCRYPTED)
			return true;
		return false;
	}

	/**
	 * True only for an encrypted proxy whose key has not been downloaded, which is the state of a
	 * freshly constructed instance.
	 */
	public boolean isNeedDownloaded() {
		if (messageType == MESSAGE_TYPE_ENCRYPTED && !downloaded)
			return true;
		return false;
	}
}
