/*
 * Wraps a user's property set. The constructor requires a non-blank userName, copies the
 * well-known keys into fields, turns an optional caPem value into a certificate and builds one
 * SSOGroup from the same properties. The Properties object is kept and modified in place, and
 * getProperty, propertyNames and the package-private getProperties read it directly. lastLoginDate
 * and lastLoginIP are the only fields with setters, and setting them does not write back to the
 * properties.
 */
package com.calbedor.idm.client.actor;

import com.calbedor.idm.util.CAUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * 封装 sso 用户信息
 */
public class SSOUser {
	
	private String userName;
	
	private String encryptedUserPwd;
	
	private String mail;
		
	private String nickName;
	
	private String trueName;
	
	private X509Certificate certificate;
	
	/**
	 * Filled by buildSSOGroups in the constructor, so a constructed user holds one group unless
	 * buildSSOGroups is called again.
	 */
	private List<SSOGroup> ssoGroups = new ArrayList<SSOGroup>();
	
	/**
	 *   除了String类型properties以外, 其它非String类型的数据 如 X509Certificate 放在 这里
	 */
    private Properties props;
	
	private String lastLoginDate;
	
	private String lastLoginIP;	

	/**
	 * @param props not null
	 * @throws IllegalArgumentException
	 * 如果 props中有"caPem" 字段, 则将其封装为 X509Certificate类型, 以 "x509ca" 为key放入props 
	 */
	public SSOUser(Properties props) throws IllegalArgumentException {
		if (props == null) {
			throw new IllegalArgumentException("props is null!");
		}
		this.props = props;
		this.userName = props.getProperty("userName",null);
		// Whitespace-only names are rejected too: "  " trims to length 0.
		if (this.userName == null || this.userName.trim().length() == 0) {
			throw new IllegalArgumentException("userName: [" + userName + "] is empty!");
		}else {
			this.nickName = props.getProperty("nickName", null);
			this.encryptedUserPwd = props.getProperty("encryptedUserPwd", null);
			// The mail field is read from key email.
			this.mail = props.getProperty("email", null);
			this.trueName = props.getProperty("trueName", null); 
			
			this.lastLoginDate = props.getProperty("lastLoginDate", null);
			this.lastLoginIP = props.getProperty("lastLoginIP", null);

			String pureCAPem = props.getProperty("caPem");
			if (pureCAPem != null) {
				// The stored value is only the certificate body. It is wrapped in BEGIN/END
				// CERTIFICATE lines and written back, so later reads of caPem return the full PEM
				// text.
				String caPem = "-----BEGIN CERTIFICATE-----\n" + pureCAPem +"\n-----END CERTIFICATE-----";
				props.setProperty("caPem", caPem);
				try {
					props.put("x509ca", CAUtil.generateCertificate(caPem));
				} catch (CertificateException e) {
					// A parse failure is printed and construction continues, leaving x509ca as it
					// was.
					e.printStackTrace();
				}
			}
			// The certificate is read from x509ca whether this constructor parsed it or the caller
			// supplied it. It is null when neither happened.
			this.certificate = (X509Certificate)props.get("x509ca");
			
			buildSSOGroups(props);
		}
	}
	
	/**
	 * @param props 属性集合
	 */
	void buildSSOGroups(Properties props){
		// The group reads its fields from the user's own properties, so keys such as groupId and
		// parentId must be in the user's property set.
		SSOGroup ssoGroup = new SSOGroup(props);
		ssoGroups.add(ssoGroup);
	}

	/**
	 * @param propName
	 * @return NULL if can not find it
	 */
	public String getProperty(String propName) {
		return this.props.getProperty(propName,null);
	}
	/**
	 * @return property名的 Set
	 */
	public Set propertyNames() {
		// Live view of the keys, including the x509ca entry the constructor may add.
		return this.props.keySet();
	}

	public int totalPropertyKeys() {
		return this.props.size();
	}
	public String toString()
	{
		StringBuilder sb = new StringBuilder(300);
		sb.append(super.toString())
		.append("; props: ").append(this.props);
		return sb.toString();
	}
	/**
	 * @return DO NOT call it unless necessary
	 */
	Properties getProperties()
	{
		return this.props;
	}

	/**
	 * 获取加密后的用户密码
	 */
	public String getEncryptedUserPwd() {
		return encryptedUserPwd;
	}

	public String getMail() {
		return mail;
	}

	public String getNickName() {
		return nickName;
	}

	public String getTrueName() {
		return trueName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * @return
	 * 		may be null or empty
	 */
	public String getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(String date) {
		this.lastLoginDate = date;
	}

	public String getLastLoginIP() {
		return lastLoginIP;
	}

	public void setLastLoginIP(String ip) {
		this.lastLoginIP = ip;
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	//获取ssoGroup的第一个组函数
	public SSOGroup getSSOGroup(){
		if(this.ssoGroups.size() > 0){
			// Returns the first group, or null when the list is empty.
			return (SSOGroup)this.ssoGroups.get(0);
		}
		return null;
	}
	
	public List getSSOGroups(){
		return this.ssoGroups;
	}
}
