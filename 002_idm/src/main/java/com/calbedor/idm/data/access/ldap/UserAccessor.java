package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.LdapHelper;
import com.calbedor.idm.util.StringHelper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class UserAccessor extends ObjectAccessor {

	private static final Logger LOG = Logger.getLogger(UserAccessor.class);

	private static final String DEFAULT_USERNAME_ATTR = "uid";

	private String userNameAttrName;

	private String trueNameAttrName;

	public UserAccessor(Properties cfgProps) {
		super(cfgProps);
		this.userNameAttrName = cfgProps.getProperty(
				"USEROBJ_" + "userName", DEFAULT_USERNAME_ATTR);
		this.trueNameAttrName = cfgProps.getProperty(
				"USEROBJ_" + "trueName", "cn");
	}

	String[] getObjectClassAttributeNames() {
		return new String[] { "idsUser", "inetOrgPerson", "organizationalPerson",
				"person", "top" };
	}

	Attributes objectToAttrs(Object obj) {
		User user = (User) obj;

		Attributes newAttrs = new BasicAttributes();
		newAttrs.put(getObjectClassAttribute());
		newAttrs.put(new BasicAttribute("ou", getGroupDN(user)));
		newAttrs.put(new BasicAttribute(this.userNameAttrName, user.getUserName()));
		newAttrs.put(new BasicAttribute(this.trueNameAttrName, user.getTrueName()));

		newAttrs.put(new BasicAttribute("sn", user.getTrueName()));
		newAttrs.put(new BasicAttribute("mail", user.getEmail()));
		newAttrs.put(new BasicAttribute("userRole", String.valueOf(user.getUserRole())));

		String signature = user.getSignature();
		newAttrs.put(new BasicAttribute("idsSignature", signature));

		String mobile = user.getMobile();
		if (!"".equals(mobile)) {
			newAttrs.put(new BasicAttribute("mobile", mobile));
		}
		String tel = user.getTel();
		if (!"".equals(tel)) {
			newAttrs.put(new BasicAttribute("telephoneNumber", tel));
		}
		String nickName = user.getNickName();
		if (!"".equals(nickName)) {
			newAttrs.put(new BasicAttribute("displayName", nickName));
		}
		String desc = user.getDesc();
		if (!"".equals(user.getDesc())) {
			newAttrs.put(new BasicAttribute("description", desc));
		}

		long createdDateAsLong = user.getCreatedDateAsLong();
		if (!"".equals(String.valueOf(createdDateAsLong))) {
			newAttrs.put(new BasicAttribute("createdDateAsLong", String
					.valueOf(createdDateAsLong)));
		}

		long lastLoginDate = user.getLastLoginDate();
		if (!"".equals(String.valueOf(lastLoginDate))) {
			newAttrs.put(new BasicAttribute("lastLoginDate", String
					.valueOf(lastLoginDate)));
		}

		long lastLogoutDate = user.getLastLogoutDate();
		if (!"".equals(String.valueOf(lastLogoutDate))) {
			newAttrs.put(new BasicAttribute("lastLogoutDate", String
					.valueOf(lastLogoutDate)));
		}

		String reversiblePasswd = user.getReversiblePasswd();
		if (!"".equals(user.getReversiblePasswd())) {
			newAttrs.put(new BasicAttribute("reversiblePasswd", reversiblePasswd));
		}

		newAttrs.put(new BasicAttribute("uniqueLogin",
				(user.isUniqueLogin() ? "TRUE" : "FALSE")));

		String regFrom = user.getRegFrom();
		if (!"".equals(regFrom)) {
			newAttrs.put(new BasicAttribute("regFrom", regFrom));
		}

		String lastErrorPasswordDate = user.getLastErrorPasswordDate();
		if (!StringHelper.isEmpty(lastErrorPasswordDate)) {
			newAttrs.put(new BasicAttribute("lastErrorPasswordDate",
					lastErrorPasswordDate));
		}

		long lockUntilThisTime = user.getLockUntilThisTime();
		if (!"".equals(String.valueOf(lockUntilThisTime))) {
			newAttrs.put(new BasicAttribute("lockUntilThisTime", String
					.valueOf(lockUntilThisTime)));
		}

		int errorPasswordCounter = user.getErrorPasswordCounter();
		if (!"".equals(String.valueOf(errorPasswordCounter))) {
			newAttrs.put(new BasicAttribute("errorPasswordCounter", String
					.valueOf(errorPasswordCounter)));
		}

		String creditID = user.getCreditID();
		if (!StringHelper.isEmpty(creditID)) {
			newAttrs.put(new BasicAttribute("creditID", creditID));
		}

		String position = user.getPosition();
		if (!StringHelper.isEmpty(position)) {
			newAttrs.put(new BasicAttribute("position", position));
		}

		String regIP = user.getRegIP();
		if (!StringHelper.isEmpty(regIP)) {
			newAttrs.put(new BasicAttribute("regIP", regIP));
		}

		String caStr = user.getCaStr();
		if (!StringHelper.isEmpty(caStr)) {
			newAttrs.put(new BasicAttribute("caStr", caStr));
		}

		return newAttrs;
	}

	private String getGroupDN(User user) {
		return user.getGroupName();
	}

	public void save(Object obj) throws IdMException {
		User user = (User) obj;
		String groupDN = getGroupDN(getGroupDN(user));
		String objectDN = LdapHelper.creatDNByParentGroupDN(this.userNameAttrName,
				user.getUserName(), groupDN);
		user.setCreatedDateAsLong(System.currentTimeMillis());

		Map properties = toProperties(user, groupDN);

		super.save(objectDN, properties);
		user.setDN(objectDN); // set DN back to User
	}

	private Map toProperties(User user, String groupDN) {
		Map properties = new Hashtable();
		properties.put("ou", groupDN);
		properties.put(this.userNameAttrName, user.getUserName());
		properties.put(this.trueNameAttrName, user.getTrueName());
		properties.put("sn", user.getTrueName());
		properties.put("mail", user.getEmail());
		properties.put("userRole", String.valueOf(user.getUserRole()));

		String signature = user.getSignature();
		properties.put("idsSignature", signature);
		
		//用户口令未加密
		properties.put("userPassword", user.getOriginPwd());
		
		String mobile = user.getMobile();
		if (!"".equals(mobile)) {
			properties.put("mobile", mobile);
		}
		String tel = user.getTel();
		if (!"".equals(tel)) {
			properties.put("telephoneNumber", tel);
		}
		String nickName = user.getNickName();
		if (!"".equals(nickName)) {
			properties.put("displayName", nickName);
		}
		String desc = user.getDesc();
		if (!"".equals(user.getDesc())) {
			properties.put("description", desc);
		}
		long createdDateAsLong = user.getCreatedDateAsLong();
		if (!"".equals(String.valueOf(createdDateAsLong))) {
			properties.put("createdDateAsLong", String.valueOf(createdDateAsLong));
		}

		long lastLoginDate = user.getLastLoginDate();
		if (!"".equals(String.valueOf(lastLoginDate))) {
			properties.put("lastLoginDate", String.valueOf(lastLoginDate));
		}

		long lastLogoutDate = user.getLastLogoutDate();
		if (!"".equals(String.valueOf(lastLogoutDate))) {
			properties.put("lastLogoutDate", String.valueOf(lastLogoutDate));
		}

		String reversiblePasswd = user.getReversiblePasswd();
		if (!"".equals(user.getReversiblePasswd())) {
			properties.put("reversiblePasswd", reversiblePasswd);
		}

		properties.put("uniqueLogin", (user.isUniqueLogin() ? "TRUE" : "FALSE"));

		String regFrom = user.getRegFrom();
		if (!"".equals(regFrom)) {
			properties.put("regFrom", regFrom);
		}

		String lastErrorPasswordDate = user.getLastErrorPasswordDate();
		if (!StringHelper.isEmpty(lastErrorPasswordDate)) {
			properties.put("lastErrorPasswordDate", lastErrorPasswordDate);
		}

		long lockUntilThisTime = user.getLockUntilThisTime();
		if (!"".equals(String.valueOf(lockUntilThisTime))) {
			properties
					.put("lockUntilThisTime", String.valueOf(lockUntilThisTime));
		}

		int errorPasswordCounter = user.getErrorPasswordCounter();
		if (!"".equals(String.valueOf(errorPasswordCounter))) {
			properties.put("errorPasswordCounter", String
					.valueOf(errorPasswordCounter));
		}

		String creditID = user.getCreditID();
		if (!StringHelper.isEmpty(creditID)) {
			properties.put("creditID", creditID);
		}

		String position = user.getPosition();
		if (!StringHelper.isEmpty(position)) {
			properties.put("position", position);
		}

		String regIP = user.getRegIP();
		if (!StringHelper.isEmpty(regIP)) {
			properties.put("regIP", regIP);
		}

		String caStr = user.getCaStr();
		if (!StringHelper.isEmpty(caStr)) {
			properties.put("caStr", caStr);
		}

		return properties;
	}

	public void update(Object obj) throws IdMException {
		User user = (User) obj;
		String groupDN = getGroupDN(getGroupDN(user));
		String userDN = LdapHelper.creatDNByParentGroupDN(this.userNameAttrName,
				user.getUserName(), groupDN);

		Map properties = toProperties(user, groupDN);
		super.update(userDN, properties);
	}

	public void remove(Object obj) throws IdMException {
		User user = (User) obj;
		String groupDN = getGroupDN(getGroupDN(user));
		String userDN = LdapHelper.creatDNByParentGroupDN(this.userNameAttrName,
				user.getUserName(), groupDN);
		super.remove(userDN);
	}

	public Object attrsToObject(SearchResult sr) throws NamingException {
		Attributes attrs = sr.getAttributes();

		if (attrs == null || attrs.size() == 0) {
			LOG.warn("empty attrs!");
			return null;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(LdapHelper.attrs2String(attrs));
		}

		User user = new User();
		user.setDN(sr.getNameInNamespace());
		user.setUserName((String) attrs.get(this.userNameAttrName).get());
		user.setNickName(LdapHelper.getAttrValue(attrs, "displayName"));
		user.setTrueName(LdapHelper.getAttrValue(attrs, this.trueNameAttrName));
		user.setDesc(LdapHelper.getAttrValue(attrs, "description"));
		user.setEmail(LdapHelper.getAttrValue(attrs, "mail"));
		user.setMobile(LdapHelper.getAttrValue(attrs, "mobile"));
		user.setTel(LdapHelper.getAttrValue(attrs, "telephoneNumber"));

		String reversiblePasswdStr = LdapHelper.getAttrValue(attrs, "reversiblePasswd");
		user.setReversiblePasswd(reversiblePasswdStr);
		if (!StringHelper.isEmpty(reversiblePasswdStr)) {
			user.setPasswd(ReversibleEncryptUtil.decrypt(reversiblePasswdStr));
		} else { // 从服务器中得到用户密码
			try {
				user.setPasswd(LdapHelper.getAttrValue(attrs, "userPassword"));
			} catch(Exception e) {Log.error("canot setPasswd from Ldap server!", e);}
		}

		user.setGroupName(LdapHelper.getAttrValue(attrs, "ou"));

		user.setActived(LdapHelper.getAttrValueAsBool(attrs, "actived"));
		user.setUserRole(LdapHelper.getAttrValueAsInt(attrs, "userRole"));
		user.setCreatedDateAsLong(Long.parseLong(LdapHelper.getAttrValue(attrs, "createdDateAsLong")));
		user.setLastLoginDate(Long.parseLong(LdapHelper.getAttrValue(attrs, "lastLoginDate")));
		user.setLastLogoutDate(Long.parseLong(LdapHelper.getAttrValue(attrs, "lastLogoutDate")));
		user.setUniqueLogin(LdapHelper.getAttrValueAsBool(attrs, "uniqueLogin"));
		user.setRegFrom(LdapHelper.getAttrValue(attrs, "regFrom"));
		user.setLastErrorPasswordDate(LdapHelper.getAttrValue(attrs,
				"lastErrorPasswordDate"));
		user.setLockUntilThisTime(Long.parseLong(LdapHelper.getAttrValue(attrs, "lockUntilThisTime")));
		user.setErrorPasswordCounter(LdapHelper.getAttrValueAsInt(attrs,
				"errorPasswordCounter"));
		user.setCreditID(LdapHelper.getAttrValue(attrs, "creditID"));
		user.setPosition(LdapHelper.getAttrValue(attrs, "position"));
		user.setRegIP(LdapHelper.getAttrValue(attrs, "regIP"));
		user.setCaStr(LdapHelper.getAttrValue(attrs, "caStr"));

		return user;
	}

	public User find(String propName, Object propValue) throws IdMException {
		try {
			// In LDAP, the attribute name is different !
			String actualPropName = cfgProps.getProperty("USEROBJ_"
					+ propName, propName);
			// we should do search like this:
			// (&(objectclass=idsUser)(userName=someone))
			
			String filter = new StringBuffer(48).append("(&(objectclass=idsUser)(")
					.append(actualPropName).append('=').append(escapeFilterValue(propValue)).append("))")
					.toString();
			return (User) super.find(filter, 1);
		} catch (NamingException e) {
			LOG.error("error on find user from LDAP!", e);

			return null;
		}
	}

	// escapes the LDAP filter special characters of a search value
	private static String escapeFilterValue(Object value) {
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public List list() {
		SearchFilter sf = new SearchFilter();

		sf.addCondition("like", "userName", "");

		return findByFilter(sf);
	}

	public void changeDN(Object obj, String groupName) throws IdMException {
		User user = (User) obj;
		String oldDN = (String) user.getIdOrDN();
		String newDN = StringHelper.replaceStr(oldDN, getGroupDN(user), groupName);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("oldDN=").append(oldDN).append(", newDN=")
					.append(newDN).toString());
		}

		LdapHelper.renameDN(this.env, oldDN, newDN);
		user.setDN(newDN);
	}

	String getObjectClassName() {
		return "idsUser";
	}

	String getObjectAttributePrefix() {
		return "USEROBJ_";
	}

	Class getObjectClass() {
		return User.class;
	}

	String[] getReturningAttributes() {
		return new String[] {"*", "cn"};
	}
}
