/*
 * Reads and writes users and groups in an LDAP directory through JNDI, turning User and Group
 * objects into attribute sets and back, and offers create, update, delete, lookup and paged
 * search. The constructors load the mapping and connection settings from a properties file into
 * the static cfgProps, build the connection environment and take the base DN; every operation then
 * hands env plus a DN, a filter string or a match set to LdapHelper or IDSLdapUtil. Search strings
 * come from buildLdapFilter, which maps each SearchFilter property to an LDAP attribute through a
 * USEROBJ_ or GROUPOBJ_ key and escapes the values. Results flow through toList into attrsToUser
 * or attrsToGroup; the paged variants skip to startPos, take one page, then drain the rest of the
 * enumeration to count a total. User and group DNs are derived from the parent group's DN, which
 * getGroupDN finds with a directory search on the group name, so that search comes before each
 * user write.
 */
package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.LdapHelper;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

/**
 * user和group的基本CURD
 */
public class LdapAccessor{

	/**
	 * 是否通过bind操作直接进行用户认证的属性名
	 */
	public static final String USER_AUTH_BY_BIND="USER_AUTH_BY_BIND";

	/**
	 * Debug output never carries passwords: attrsForLog strips password attributes, and the config
	 * and env dumps drop AUTH_PWD and the credentials.
	 */
	private static final Logger LOG=Logger.getLogger(LdapAccessor.class);

	/**
	 * Classpath resource read by PropertyUtil.assertAndLoadFromResource in initConfigProps.
	 */
	private static final String LDAP_CFG_FILE="/ldap.properties";
	/**
	 * 登陆用户名缺省映射为ldap属性的默认名
	 */
	private static final String DEFAULT_USERNAME_ATTR="uid";
	// connn env
	private Hashtable env;
	/**
	 * Static, so it is shared by every instance; each constructor reloads it and replaces the
	 * previous value, and getLdapConfigs returns whichever was loaded last.
	 */
	private static Properties cfgProps;

	/**
	 * Attribute that holds the login name; it names the RDN of user DNs and is read back as a
	 * required attribute in attrsToUser.
	 */
	private String userNameAttrName;
	private String trueNameAttrName;

	/**
	 * Has no default, so GROUPOBJ_groupName must be present in the file for group DNs, group
	 * attributes and attrsToGroup to use a real attribute.
	 */
	private String groupNameAttrName;
	// user/ou的ObjectClass属性
	private Attribute userObjectClassAttr;
	/**
	 * Used as the objectClass of group entries, and by createAttrs for any prefix other than
	 * USEROBJ_.
	 */
	private Attribute ouObjectClassAttr;
	// store ids's root dn
	private String baseDN;

	/**
	 * Builds the JNDI environment from the file and takes the base DN from the BASEDN key.
	 */
	public LdapAccessor(){
		// load configs
		cfgProps=initConfigProps();
		// If the file could not be loaded, initConfigProps returns null and initConfigs then
		// throws NullPointerException on its first getProperty call.
		env=initConfigs(cfgProps);

		userObjectClassAttr=LdapMapping.createIDSUserObjectClassAttr();
		ouObjectClassAttr=LdapMapping.createIDSGroupObjectClassAttr();

		this.baseDN=cfgProps.getProperty("BASEDN");

		userNameAttrName=cfgProps.getProperty("USEROBJ_userName", DEFAULT_USERNAME_ATTR);
		trueNameAttrName=cfgProps.getProperty("USEROBJ_trueName", "cn");
		groupNameAttrName=cfgProps.getProperty("GROUPOBJ_groupName");
	}

	/**
	 * Package-private variant that uses a ready-made environment; the base DN comes from its
	 * "baseDN" entry instead of the file, but attribute mappings are still read from the file.
	 */
	LdapAccessor(Hashtable env){
		// load configs
		cfgProps=initConfigProps();
		this.env=env;

		userObjectClassAttr=LdapMapping.createIDSUserObjectClassAttr();
		ouObjectClassAttr=LdapMapping.createIDSGroupObjectClassAttr();

		this.baseDN=(String)env.get("baseDN");

		userNameAttrName=cfgProps.getProperty("USEROBJ_userName", DEFAULT_USERNAME_ATTR);
		trueNameAttrName=cfgProps.getProperty("USEROBJ_trueName", "cn");
		groupNameAttrName=cfgProps.getProperty("GROUPOBJ_groupName");
	}

	/*---------- user oper ----------*/
	/**
	 * 用户的创建
	 * @param user,用户信息
	 */
	public void saveUser(User user) throws IdMException {
		// The set built here has no password yet; userPassword is added below from the original
		// password.
		Attributes newAttrs=userToAttrs(user);

		// The new entry sits under its group's DN, which getGroupDN gets by searching the group
		// name; the RDN attribute is userNameAttrName.
		String groupDN=getGroupDN(user.getGroupName());
		String newDN=LdapHelper.creatDNByParentGroupDN(userNameAttrName, user.getUserName(), groupDN);

		// 用原始密码设置userPassword属性
		String originPwd=user.getOriginPwd();
		if(LOG.isDebugEnabled()){
			LOG.debug(user.getUserName()+" originPwd=***");
		}
		// userPassword receives the plaintext original password; only the log line above hides it.
		newAttrs.put(new BasicAttribute("userPassword", originPwd));

		if(LOG.isDebugEnabled()){
			LOG.debug(LdapHelper.attrs2String(attrsForLog(newAttrs)));
		}

		user.setCreatedDateAsLong((System.currentTimeMillis()));
		LdapHelper.saveNewData(env, newDN, newAttrs);
		// The DN is recorded on the object only after saveNewData returns without throwing.
		user.setDN(newDN);
	}

	/**
	 * 更新user
	 * @param user,用户信息
	 */
	public void updateUser(User user) throws IdMException {
		Attributes attrs=userToAttrs(user);
		// 根据所在组计算用户DN
		String groupDN=getGroupDN(user.getGroupName());
		// The DN is recomputed from the current group name, so the entry must already sit under
		// that group; moving a user to another group goes through changeUserGroup.
		String userDN=LdapHelper.creatDNByParentGroupDN(userNameAttrName, user.getUserName(), groupDN);

		String newPwd=user.getOriginPwd();

		// Only the empty string keeps the stored password; any other value, including null, is put
		// into the update.
		if(!"".equals(newPwd)){
			if(LOG.isDebugEnabled()){
				LOG.debug("user "+user.getUserName()+" update Pwd=***");
			}
			attrs.put(new BasicAttribute("userPassword", newPwd));
		}
		IDSLdapUtil.updateData(env, userDN, attrs);
	}

	/**
	 * 删除用户
	 * @param user,用户信息
	 */
	public void removeUser(User user) throws IdMException {
		String groupDN=getGroupDN(user.getGroupName());
		// Derived the same way as in saveUser, so the group name must match the one the entry was
		// created under.
		String userDN=LdapHelper.creatDNByParentGroupDN(userNameAttrName, user.getUserName(), groupDN);
		LdapHelper.removeData(env, userDN);
	}

	/**
	 * 列出所有用户
	 */
	public List listUser(){
		SearchFilter sf=new SearchFilter();
		// "like" with an empty value becomes a presence test (attr=*), so this matches every
		// idsUser that has the mapped userName attribute.
		sf.addCondition("like", "userName", "");
		return findUsersByFilter(sf);
	}

	/**
	 * 根据指定用户属性名和属性值来获取用户信息,返回其中属性符合propName和propValue的第一个用户,若不存在,则返回null;
	 * @param propName,属性名称
	 * @param propValue,属性值
	 * @return
	 * @throws IdMException
	 */
	public User findUser(String propName,Object propValue) throws IdMException{

		try{
			// Falls back to the raw property name when no USEROBJ_ mapping exists, unlike
			// buildLdapFilter, which has no fallback.
			String actualPropName=cfgProps.getProperty("USEROBJ_"+propName,propName);
			// Example: if USEROBJ_email maps to mail and the value is a*b, the filter is
			// (&(objectclass=idsUser)(mail=a\2ab)).
			String filter=new StringBuffer(48).append("(&").append("(objectclass=idsUser)")
					.append('(').append(actualPropName).append('=')
					.append(escapeFilterValue(propValue)).append("))").toString();
			// Count limit 1 and null returned attributes, so at most the first match with all its
			// attributes comes back.
			NamingEnumeration answers=searchIDSData(filter, SearchControls.SUBTREE_SCOPE,
					1,null);
			if(null==answers||!answers.hasMore()){
				return null;
			}

			SearchResult sr=(SearchResult)answers.next();
			return attrsToUser(sr);
			
		}catch (NamingException e) {
			LOG.error("error on find user from LDAP!",e);
			return null;
		}
	}

	/**
	 * 根据指定用户属性名和属性值来获取用户信息
	 * @param propName,属性名称
	 * @param propValue,属性值
	 * @return
	 */
	public List findUsers(String propName, Object propValue){
		try{

			// Matches by attribute set from createAttrs rather than a filter string; any exception
			// gives null, not an empty list.
			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, createAttrs(propName,
					propValue, "USEROBJ_"));

			return toList(answers, User.class);
		}catch (Exception e) {
			LOG.error("error on find user from LDAP!",e);
			return null;
		}
	}

	public List findUsersByFilter(SearchFilter searchs){
		// build AdUser Filter
		String filter=buildLdapFilter(searchs, "USEROBJ_");
		// Server-side count cap; the page window inside it is cut by toList.
		int limit=50000;
		try {
			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,limit,new String[]{"*","dn"});
			
		    // A maxResults of -1 returns every match; otherwise only the window from startPos is
		    // converted.
		    return toList(answers, User.class, searchs.getStartPos(), searchs.getMaxResults());
		} catch (Exception e) {
			LOG.error("error on find user from LDAP!",e);
			return null;
		}
	}

	/*---------- search oper ----------*/
	/**
	 * 在baseDN下按LDAP过滤表达式搜索IDS数据
	 * @param filter,LDAP过滤表达式
	 * @param scope ,SearchControls.SUBTREE_SCOPE/OBJECT_SCOPE/ONELEVEL_SCOPE
	 * @param limit,返回结果最大数量
	 * @param returnedAtts,返回的属性列表
	 * @return NamingEnumeration
	 * @throws IdMException
	 */
	public NamingEnumeration searchIDSData(String filter, int scope, int limit, String[] returnedAtts)
			throws IdMException{
		// All searches in this class that go through here are rooted at baseDN.
		return LdapHelper.searchData(env, baseDN, filter, scope,limit,returnedAtts);
	}

	/**
	 * 根据传入的过滤表达式<code>ldapFilter</code>来执行搜索;
	 * 搜索范围为<code>SearchControls.SUBTREE_SCOPE</code>,<br/>
	 * 最大返回结果条数为50000;如需指定其他范围或条数,可调用<code>searchIDSData</code>.
	 * @see SearchControls#SUBTREE_SCOPE
	 * @param ldapFilter
	 * @return
	 * @throws IdMException
	 */
	public NamingEnumeration searchIDSDataByLdapFilter(String ldapFilter) throws IdMException{
		return searchIDSData(ldapFilter, SearchControls.SUBTREE_SCOPE,50000,null);
	}

	/*---------- group oper ----------*/
	/**
	 * 保存group
	 * @param Group,组信息
	 */
	public void saveGroup(Group group) throws IdMException {
		Attributes newAttrs=groupToAttrs(group);
		String parentGroupDN;
		// The group named "EveryOne" is placed directly under baseDN; every other group goes under
		// the DN found for its parent group name.
		if(!group.getGroupName().equals("EveryOne")){
			parentGroupDN=getGroupDN(group.getParentGroupName());
		}else{
			parentGroupDN=baseDN;
		}
		String newDN=LdapHelper.creatDNByParentGroupDN(groupNameAttrName, group.getGroupName(),
				parentGroupDN);
		LdapHelper.saveNewData(env, newDN, newAttrs);
		// The group DN is set on the object only after the save succeeds.
		group.setGroupDN(newDN);
	}

	/**
	 * 获得group DN
	 * @param  group name
	 * @return
	 */
	public String getGroupDN(String groupName){
		String groupDN=null;
		SearchFilter sf=new SearchFilter();
		sf.addCondition("=", "groupName", groupName);
		String filter=buildLdapFilter(sf, "GROUPOBJ_");
		NamingEnumeration answers;
		try {
			answers = LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,50000,null);
			while (answers.hasMore()) {
				SearchResult sr=(SearchResult)answers.next();
				// The relative name is joined to baseDN, e.g. "ou=sales" and "o=ids" give
				// "ou=sales,o=ids"; with several matches the last one wins, and with none, or
				// after a logged error, null is returned.
				groupDN=sr.getName()+","+baseDN;
			}
		
		} catch (IdMException e) {
			e.printStackTrace();
		}catch (NamingException e) {
			e.printStackTrace();
		}
		return groupDN;
	}
	
	/**
	 * 获得group DN
	 * @param  group
	 * @return
	 */
	public String getGroupDN(Group group){
		String groupDN=null;
		SearchFilter sf=new SearchFilter();
		sf.addCondition("=", "groupName", group.getGroupName());
		// Same lookup as the String overload, taking the name from the Group.
		String filter=buildLdapFilter(sf, "GROUPOBJ_");
		NamingEnumeration answers;
		try {
			answers = LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,50000,null);
			while (answers.hasMore()) {
				SearchResult sr=(SearchResult)answers.next();
				groupDN=sr.getName()+","+baseDN;
			}
		
		} catch (IdMException e) {
			e.printStackTrace();
		}catch (NamingException e) {
			e.printStackTrace();
		}
		return groupDN;
	}

	/**
	 * 更新组织机构信息
	 * @param group
	 */
	public void updateGroup(Group group) throws IdMException {
		Attributes newAttrs=groupToAttrs(group);
		String parentGroupDN;
		if(!group.getGroupName().equals("EveryOne")){
			parentGroupDN=getGroupDN(group.getParentGroupName());
		}else{
			parentGroupDN=baseDN;
		}
		String groupDN=LdapHelper.creatDNByParentGroupDN(groupNameAttrName, group.getGroupName(),
				parentGroupDN);
		// Same DN rule as saveGroup, so a group whose parent changed is looked up under the new
		// parent's DN.
		IDSLdapUtil.updateData(env, groupDN, newAttrs);
	}

	/**
	 * 删除组织机构信息
	 * @param group
	 */
	public void removeGroup(Group group) throws IdMException {
		String parentGroupDN;
		if(!group.getGroupName().equals("EveryOne")){
			parentGroupDN=getGroupDN(group.getParentGroupName());
		}else{
			parentGroupDN=baseDN;
		}		
		String groupDN=LdapHelper.creatDNByParentGroupDN(groupNameAttrName, group.getGroupName(),
				parentGroupDN);
		// Same DN rule as saveGroup and updateGroup.
		LdapHelper.removeData(env, groupDN);
	}

	/**
	 * 获取指定条件属性的其中一个group
	 * @param propName,属性名称
	 * @param propValue,属性值
	 * @return
	 */
	public Group findGroup(String propName,Object propValue){
		SearchFilter sf=new SearchFilter();
		// propName goes through the GROUPOBJ_ mapping inside buildLdapFilter; only the first
		// result is used.
		sf.addCondition("=", propName, propValue);
		String filter=buildLdapFilter(sf, "GROUPOBJ_");

		try {
			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,50000,null);
			
			if(null==answers||!answers.hasMore()){
				return null;
			}
			
			SearchResult sr=(SearchResult)answers.next();
			Attributes attrs=sr.getAttributes();
			
			Group group=new Group();
		    group=attrsToGroup(attrs);
		    // The DN is built from the relative name plus baseDN, while toList uses
		    // getNameInNamespace.
		    group.setGroupDN(new StringBuffer(48).append(sr.getName()).append(',').append(baseDN).toString());
			return group;
		} catch (Exception e) {
			LOG.error("error on find user from LDAP!", e);
			return null;
		}  
	}

	/**
	 * 获取指定条件属性的所有group
	 * @param propName,属性名称
	 * @param propValue,属性值
	 * @return
	 */
	public List findGroups(String propName,Object propValue){
		try{
			// Attribute-set match like findUsers, using the group objectClass.
			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, createAttrs(propName,
					propValue, "GROUPOBJ_"));
			return toList(answers, Group.class);
		}catch (Exception e) {
			LOG.error("error on find user from LDAP!",e);
			return null;
		}
	}

	public List findGroupsByFilter(SearchFilter searchs){
		String filter=buildLdapFilter(searchs, "GROUPOBJ_");
		try {
			int limit=50000;
			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,limit,null);
			// Same windowing as findUsersByFilter; errors are printed and give null.
			return toList(answers, Group.class, searchs.getStartPos(), searchs.getMaxResults());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 列出所有组织机构信息
	 */
	public List listGroup(){
		SearchFilter sf=new SearchFilter();
		// The empty "like" value gives a presence filter on the mapped groupName attribute.
		sf.addCondition("like", "groupName", "");
		return findGroupsByFilter(sf);
	}

	// utility
	/**
	 * 将用户转换为LDAP属性
	 * @param user,用户信息
	 * @return
	 */
	Attributes userToAttrs(User user){
		Attributes newAttrs=new BasicAttributes();
		// The same objectClass Attribute instance is added to every set this method builds.
		newAttrs.put(this.userObjectClassAttr);
		// "ou" stores the group name on the user entry and is read back as the user's group in
		// attrsToUser.
		newAttrs.put(new BasicAttribute("ou", user.getGroupName()));
		newAttrs.put(new BasicAttribute(userNameAttrName, user.getUserName()));
		newAttrs.put(new BasicAttribute(trueNameAttrName, user.getTrueName()));
		newAttrs.put(new BasicAttribute("mail", user.getEmail()));
		newAttrs.put(new BasicAttribute("actived", user.isActived() ? "TRUE":"FALSE"));
		newAttrs.put(new BasicAttribute("userRole", String.valueOf(user.getUserRole())));
		newAttrs.put(new BasicAttribute("idsSignature", user.getSignature()));

		// 手机号
		String mobile=user.getMobile();
		// Only the empty string is skipped here; a null value is still put.
		if(!"".equals(mobile)){
			newAttrs.put(new BasicAttribute("mobile", mobile));
		}

		// 座机号
		String tel=user.getTel();
		if(!"".equals(tel)){
			newAttrs.put(new BasicAttribute("telephoneNumber", tel));
		}

		// 昵称
		String nickName=user.getNickName();
		if(!"".equals(nickName)){
			newAttrs.put(new BasicAttribute("displayName", nickName));
		}

		// 文档描述
		String desc=user.getDesc();
		if(!"".equals(user.getDesc())){
			newAttrs.put(new BasicAttribute("description", desc));
		}

		// 创建时间
		long createdDateAsLong=user.getCreatedDateAsLong();
		// String.valueOf of a long is never empty, so this attribute and the other numeric ones
		// below are always written, 0 included.
		if(!"".equals(String.valueOf(createdDateAsLong))){
			newAttrs.put(new BasicAttribute("createdDateAsLong", String
					.valueOf(createdDateAsLong)));
		}

		// 最后登录时间
		long lastLoginDate=user.getLastLoginDate();
		if(!"".equals(String.valueOf(lastLoginDate))){
			newAttrs.put(new BasicAttribute("lastLoginDate", String.valueOf(lastLoginDate)));
		}

		// 最后注销时间
		long lastLogoutDate=user.getLastLogoutDate();
		if(!"".equals(String.valueOf(lastLogoutDate))){
			newAttrs.put(new BasicAttribute("lastLogoutDate", String.valueOf(lastLogoutDate)));
		}

		// 可逆加密后的密码
		String reversiblePasswd=user.getReversiblePasswd();
		if(!"".equals(user.getReversiblePasswd())){
			newAttrs.put(new BasicAttribute("reversiblePasswd", reversiblePasswd));
		}

		// 唯一登录标识
		newAttrs.put(new BasicAttribute("uniqueLogin", user.isUniqueLogin() ? "TRUE":"FALSE"));

		// 注册来源
		String regFrom=user.getRegFrom();
		if(!"".equals(regFrom)){
			newAttrs.put(new BasicAttribute("regFrom", regFrom));
		}

		// 最后一次输错密码的时间
		String lastErrorPasswordDate=user.getLastErrorPasswordDate();
		if(!StringHelper.isEmpty(lastErrorPasswordDate)){
			newAttrs.put(new BasicAttribute("lastErrorPasswordDate", lastErrorPasswordDate));
		}

		// 锁结束时间
		long lockUntilThisTime=user.getLockUntilThisTime();
		if(!"".equals(String.valueOf(lockUntilThisTime))){
			newAttrs.put(new BasicAttribute("lockUntilThisTime", String.valueOf(lockUntilThisTime)));
		}

		// 用户连续输错登录密码的次数
		int errorPasswordCounter=user.getErrorPasswordCounter();
		if(!"".equals(String.valueOf(errorPasswordCounter))){
			newAttrs.put(new BasicAttribute("errorPasswordCounter", String
					.valueOf(errorPasswordCounter)));
		}

		// 借阅证号/工号
		String creditID=user.getCreditID();
		if(!StringHelper.isEmpty(creditID)){
			newAttrs.put(new BasicAttribute("creditID", creditID));
		}

		// 职务
		String position=user.getPosition();
		if(!StringHelper.isEmpty(position)){
			newAttrs.put(new BasicAttribute("position", position));
		}

		// 注册IP
		String regIP=user.getRegIP();
		if(!StringHelper.isEmpty(regIP)){
			newAttrs.put(new BasicAttribute("regIP", regIP));
		}

		// CA证书
		String caStr=user.getCaStr();
		if(!StringHelper.isEmpty(caStr)){
			newAttrs.put(new BasicAttribute("caStr", caStr));
		}
		
		//姓
		newAttrs.put(new BasicAttribute("sn", user.getFirstName()));
		
		//名
		newAttrs.put(new BasicAttribute("givenName", user.getLastName()));

		// The password is not part of this set; saveUser and updateUser add it separately.
		return newAttrs;
	}

	/**
	 * 根据<code>propName</code>指定的属性取数据源中的最大值
	 * @param type 待查询的类:User.class/Group.class
	 * @param propName
	 * @return 最大值;如果没有取到任何值,则返回-1;
	 */
	public  int getMaxValue(Class type,String propName){
		// Loads every group or user through the list methods, turns each back into attributes and
		// reads the mapped attribute as an int. Example: groups with displayOrder 3, 7 and 5 give
		// 7. An empty or null list, or a type other than User or Group, gives -1, and entries
		// whose value cannot be read are printed and skipped.
		Attributes attrs=new BasicAttributes();
		SearchFilter sf=new SearchFilter();
		int [] propValues;
		int maxPropValue=-1;
		if(Group.class.equals(type)){
			// The GROUPOBJ_ mapping must name an attribute that groupToAttrs writes, since the
			// value is read from the rebuilt set, not from the directory.
			String attrId=cfgProps.getProperty("GROUPOBJ_"+propName);
		    sf.addCondition("like", "groupName", "");	      
	        List groups=findGroupsByFilter(sf);
			if(groups==null)
				return maxPropValue;
			propValues=new int[groups.size()];
		    for(int i=0;i<groups.size();i++){
				Group grp=(Group)groups.get(i);
		    	attrs=groupToAttrs(grp);	  
				try {
					propValues[i]=LdapHelper.getAttrValueAsInt(attrs, attrId);
					if(maxPropValue<propValues[i])
					maxPropValue=propValues[i];
				} catch (NamingException e) {
					e.printStackTrace();
				}
				
			}
			
		}		
		
		if(User.class.equals(type)){
			String attrId=cfgProps.getProperty("USEROBJ_"+propName);
		    sf.addCondition("like", "userName", "");	      
	        List users=findUsersByFilter(sf);
			if(users==null)
				return maxPropValue;
			propValues=new int[users.size()];
		    for(int i=0;i<users.size();i++){
				User usr=(User)users.get(i);
		    	// Values come from the rebuilt attribute set, so only attributes that userToAttrs
		    	// writes can be measured.
		    	attrs=userToAttrs(usr);	  
				try {
					propValues[i]=LdapHelper.getAttrValueAsInt(attrs, attrId);
					if(maxPropValue<propValues[i])
					maxPropValue=propValues[i];
				} catch (NamingException e) {
					e.printStackTrace();
				}
				
			}
		    return maxPropValue;	
		}
		
		return maxPropValue;

	}

	/**
	 * 根据属性binding列表将属性转换为用户实体User对象
	 * @param sr,搜索结果
	 * @return
	 * @throws NamingException
	 */
	User attrsToUser(SearchResult sr) throws NamingException{
		Attributes attrs=sr.getAttributes();
		
		// An empty entry yields null, which toList adds to its result list as a null element.
		if(null==attrs||0==attrs.size()){
			LOG.warn("empty attrs!");
			return null;
		}

		if(LOG.isDebugEnabled()){
			LOG.debug(LdapHelper.attrs2String(attrsForLog(attrs)));
		}

		User user=new User();
		// Uses the full DN from the result.
		user.setDN(sr.getNameInNamespace());
		// The userName attribute is required: if it is absent, attrs.get returns null and this
		// line throws NullPointerException.
		user.setUserName((String)attrs.get(userNameAttrName).get());
		user.setNickName(LdapHelper.getAttrValue(attrs, "displayName"));
		user.setTrueName(LdapHelper.getAttrValue(attrs, trueNameAttrName));
		user.setDesc(LdapHelper.getAttrValue(attrs, "description"));
		user.setEmail(LdapHelper.getAttrValue(attrs, "mail"));
		user.setMobile(LdapHelper.getAttrValue(attrs, "mobile"));
		user.setTel(LdapHelper.getAttrValue(attrs, "telephoneNumber"));

		String reversiblePasswdStr=LdapHelper.getAttrValue(attrs, "reversiblePasswd");
		user.setReversiblePasswd(reversiblePasswdStr);

		// A stored reversible password is decrypted to fill passwd; otherwise the raw userPassword
		// value is used.
		if(!StringHelper.isEmpty(reversiblePasswdStr)){
			// 解密得到login加密前密码
			user.setPasswd(ReversibleEncryptUtil.decrypt(reversiblePasswdStr));
		}else{
			// 没有可逆加密的密码时,直接读取userPassword属性
			try {
				user.setPasswd(LdapHelper.getAttrValue(attrs, "userPassword"));
			}
			catch (Exception e) {
				Log.error("canot setPasswd from Ldap server!",e);
			}
		}

		user.setGroupName(LdapHelper.getAttrValue(attrs, "ou"));
		user.setActived(LdapHelper.getAttrValueAsBool(attrs, "actived"));
		user.setUserRole(LdapHelper.getAttrValueAsInt(attrs, "userRole"));

		// These long fields must hold decimal numbers; otherwise Long.parseLong throws
		// NumberFormatException out of this method.
		user.setCreatedDateAsLong(Long.parseLong(LdapHelper.getAttrValue(attrs, "createdDateAsLong")));
		user.setLastLoginDate(Long.parseLong(LdapHelper.getAttrValue(attrs, "lastLoginDate")));
		user.setLastLogoutDate(Long.parseLong(LdapHelper.getAttrValue(attrs, "lastLogoutDate")));
		user.setUniqueLogin(LdapHelper.getAttrValueAsBool(attrs, "uniqueLogin"));
		user.setRegFrom(LdapHelper.getAttrValue(attrs, "regFrom"));
		user.setLastErrorPasswordDate(LdapHelper.getAttrValue(attrs, "lastErrorPasswordDate"));
		user.setLockUntilThisTime(Long.parseLong(LdapHelper.getAttrValue(attrs, "lockUntilThisTime")));
		user.setErrorPasswordCounter(LdapHelper.getAttrValueAsInt(attrs, "errorPasswordCounter"));
		user.setCreditID(LdapHelper.getAttrValue(attrs, "creditID"));
		user.setPosition(LdapHelper.getAttrValue(attrs, "position"));
		user.setRegIP(LdapHelper.getAttrValue(attrs, "regIP"));
		user.setCaStr(LdapHelper.getAttrValue(attrs, "caStr"));
		
		// Reads back the same attributes userToAttrs writes for the name parts.
		user.setFirstName(LdapHelper.getAttrValue(attrs, "sn"));
		user.setLastName(LdapHelper.getAttrValue(attrs, "givenName"));

		return user;
	}

	private Attributes groupToAttrs(Group group){
		Attributes newAttrs=new BasicAttributes();
		newAttrs.put(this.ouObjectClassAttr);
		newAttrs.put(new BasicAttribute(groupNameAttrName, group.getGroupName()));
		// The level and display order are always written as decimal strings.
		newAttrs.put(new BasicAttribute("groupLevel", String.valueOf(group.getLevel())));

		String parent=group.getParentGroupName();
		// Only the empty string skips these optional attributes; null values are still put.
		if(!"".equals(parent)){
			newAttrs.put(new BasicAttribute("parentGroupName", parent));
		}

		// 展示名称
		String displayName=group.getDisplayName();
		if(!"".equals(displayName)){
			newAttrs.put(new BasicAttribute("idsGroupDisplayName", displayName));
		}

		// 文档描述
		String desc=group.getGroupDesc();
		if(!"".equals(desc)){
			newAttrs.put(new BasicAttribute("description", desc));
		}

		// 组织邮箱
		String groupMail=group.getGroupMail();
		if(!"".equals(groupMail)){
			newAttrs.put(new BasicAttribute("mail", groupMail));
		}

		// 显示顺序
		int displayOrder=group.getDisplayOrder();
		if(!"".equals(String.valueOf(displayOrder))){
			newAttrs.put(new BasicAttribute("displayOrder", String.valueOf(displayOrder)));
		}

		// 机构客服座机号
		String groupTel=group.getGroupTel();
		if(!StringHelper.isEmpty(groupTel)){
			newAttrs.put(new BasicAttribute("groupTel", groupTel));
		}

		return newAttrs;
	}

	private Group attrsToGroup(Attributes attrs) throws NamingException{
		Group group=new Group();

		// The group name attribute is required; if it is absent, attrs.get returns null and this
		// line throws NullPointerException.
		group.setGroupName((String)attrs.get(groupNameAttrName).get());
		group.setLevel(LdapHelper.getAttrValueAsInt(attrs, "groupLevel"));
		group.setParentGroupName(LdapHelper.getAttrValue(attrs, "parentGroupName"));

		// 机构描述
		group.setGroupDesc(LdapHelper.getAttrValue(attrs, "description"));

		// 机构邮箱
		group.setGroupMail(LdapHelper.getAttrValue(attrs, "mail"));
		// 机构别名
		group.setDisplayName(LdapHelper.getAttrValue(attrs, "idsGroupDisplayName"));
		// 显示顺序
		group.setDisplayOrder(LdapHelper.getAttrValueAsInt(attrs, "displayOrder"));
		// 机构客服座机号
		group.setGroupTel(LdapHelper.getAttrValue(attrs, "groupTel"));

		return group;
	}

	/**
	 * 主要将<code>searchs<code>中的条件转换为LDAP的过滤条件
	 * 
	 * @param searchs,用户信息查询条件
	 * @param prefix,字段映射属性前缀
	 * @return
	 */
	private String buildLdapFilter(SearchFilter searchs, String prefix){
		// Conditions are joined with AND inside one (& ...) that also pins the objectClass.
		byte totalConditions=searchs.getTotalConditions();
		// only USEROBJ/GROUPOBJ

		StringBuffer bufFilter=new StringBuffer("(&");

		// 查找对象的属性,匹配IdsUser或者idsgroup对象
		if("USEROBJ_".equals(prefix))
			bufFilter.append("(objectclass=idsUser)");
		else if("GROUPOBJ_".equals(prefix))
			bufFilter.append("(objectclass=idsGroup)");
		else{
			LOG.warn("invalid prefix!");
			// An unknown prefix gives "(=*)", with none of the conditions.
			return "(=*)";
		}

		for(byte i=0;i<totalConditions;i++){
			// No fallback: an unmapped property appends the literal text "null" as the attribute
			// name, because StringBuffer prints a null String that way.
			String attrId=cfgProps.getProperty(prefix+searchs.getPropertyName(i));
			String op=searchs.getRelationOp(i);

			// The operator checks are independent ifs, so an operator not listed here adds nothing
			// to the filter.
			if("=".equals(op))
				bufFilter.append("(").append(attrId).append("=").append(escapeFilterValue(searchs.getValue(i)))
						.append(")");

			if(">=".equals(op))
				bufFilter.append("(").append(attrId).append(">=").append(escapeFilterValue(searchs.getValue(i)))
						.append(")");

			if(">".equals(op))
				bufFilter.append("(").append(attrId).append(">").append(escapeFilterValue(searchs.getValue(i)))
						.append(")");

			if("<=".equals(op))
				bufFilter.append("(").append(attrId).append("<=").append(escapeFilterValue(searchs.getValue(i)))
						.append(")");

			if("<".equals(op))
				bufFilter.append("(").append(attrId).append("<").append(escapeFilterValue(searchs.getValue(i)))
						.append(")");

			// Substring match: "jo" gives (attr=*jo*), and an empty value gives (attr=*), which
			// only tests that the attribute is present.
			if("like".equals(op)){
				bufFilter.append("(").append(attrId).append("=*");
				if(!"".equals(searchs.getValue(i)))
					bufFilter.append(escapeFilterValue(searchs.getValue(i))).append("*");
				bufFilter.append(")");
			}

			// 前缀匹配
			if("preLike".equals(op)){
				// Prefix match: "jo" gives (attr=jo*).
				bufFilter.append("(").append(attrId).append("=");
				if(!"".equals(searchs.getValue(i)))
					bufFilter.append(escapeFilterValue(searchs.getValue(i))).append("*");
				bufFilter.append(")");
			}
		}
		// Example: userName like "jo" and userRole >= 2 give
		// (&(objectclass=idsUser)(uid=*jo*)(userRole>=2)) when uid and userRole are the mapped
		// attributes.
		bufFilter.append(")");// 闭合最外层(&
		if(LOG.isDebugEnabled()){
			LOG.debug("[buildLdapFilter] "+bufFilter);
		}
		return bufFilter.toString();
	}

	/**
	 * 转义LDAP过滤表达式中的特殊字符
	 * @param value
	 * @return
	 */
	private static String escapeFilterValue(Object value){
		// A null value becomes the text "null".
		String str=String.valueOf(value);
		StringBuffer buf=new StringBuffer(str.length());
		for(int i=0;i<str.length();i++){
			char c=str.charAt(i);
			// Backslash, asterisk, parentheses and NUL are replaced by a backslash and two hex
			// digits, so values cannot change the filter's structure; e.g. a*(b becomes a\2a\28b.
			switch(c){
			case '\\':
				buf.append("\\5c");
				break;
			case '*':
				buf.append("\\2a");
				break;
			case '(':
				buf.append("\\28");
				break;
			case ')':
				buf.append("\\29");
				break;
			case '\0':
				buf.append("\\00");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 去掉密码类属性后的副本,用于日志输出
	 * @param attrs
	 * @return
	 */
	private static Attributes attrsForLog(Attributes attrs){
		// Works on a clone so that removing attributes for the log leaves the set being saved
		// unchanged.
		Attributes logAttrs=(Attributes)attrs.clone();
		logAttrs.remove("userPassword");
		logAttrs.remove("reversiblePasswd");
		return logAttrs;
	}

	/**
	 * Builds the match set for the attribute-based searches: the objectClass of users or groups
	 * plus the mapped attribute. If propName has no mapping, only the objectClass remains in the
	 * set.
	 */
	private Attributes createAttrs(String propName,Object propValue,String prefix){
		if(LOG.isDebugEnabled()){
			LOG.debug("propName="+propName+", propValue="+propValue+", prefix="+prefix);
		}
		// 查看用户还是组来选取ObjectClass属性
		Attribute objectClassAttr="USEROBJ_".equals(prefix) ? this.userObjectClassAttr
				: this.ouObjectClassAttr;
		String attrId=cfgProps.getProperty(prefix+propName);

		Attributes matchAttrs=new BasicAttributes();
		matchAttrs.put(objectClassAttr);

		if(attrId!=null){
			matchAttrs.put(new BasicAttribute(attrId, propValue));
		}else{
			LOG.warn("not found the attribute mapped for "+propName+"!");
		}

		return matchAttrs;
	}

	/**
	 * Converts every result; types other than User or Group are read but not added, and null
	 * answers give an empty list.
	 */
	private List toList(NamingEnumeration answers, Class type) throws NamingException{
		List results=new java.util.ArrayList();
		SearchResult sr;
		if(answers!=null){

			while(answers.hasMore()){
				sr=(SearchResult)answers.next();
				Attributes attrs=sr.getAttributes();
			
				
				if(User.class.equals(type)){
					results.add(attrsToUser(sr));
				}
				else if(Group.class.equals(type)){
					Group group=new Group();
				    group=attrsToGroup(attrs);
				    // Groups take their full DN from the result.
				    group.setGroupDN(sr.getNameInNamespace());
					results.add(group);
				}

			}
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("return count="+results.size());
		}
		return results;
	}

	public List toUserList(NamingEnumeration answers) throws NamingException{
		return toList(answers, User.class);
	}

	/**
	 * startPos is zero-based. Example: startPos 20 and maxResult 10 skip records 0 to 19, take 20
	 * to 29, and stop when curPos reaches 29 (29-20 >= 9). The enumeration is left just after the
	 * last record taken, and the paged methods rely on that to count what remains.
	 */
	private List toList(NamingEnumeration answers, Class type, int startPos, int maxResult)
			throws NamingException{
		if(maxResult==-1){
			return toList(answers, type);
		}

		// A negative maxResult other than -1 makes this constructor throw
		// IllegalArgumentException.
		List results=new ArrayList(maxResult);
		int curPos=-1;// 首条记录位置

		if(answers!=null){
			while(answers.hasMore()){
				SearchResult sr=(SearchResult)answers.next();

				if(++curPos<startPos){
					continue;
				}

				Attributes attrs=sr.getAttributes();
		
				if(User.class.equals(type)){
					results.add(attrsToUser(sr));
				}
				else if(Group.class.equals(type)){
					Group group=new Group();
				    group=attrsToGroup(attrs);
				    group.setGroupDN(sr.getNameInNamespace());
					results.add(group);
				}
				
				if(curPos-startPos>=maxResult-1){
					break;
				}
			}
		}

		if(LOG.isDebugEnabled()){
			LOG.debug("return count="+results.size()+", startPos="+startPos+", maxResult="+maxResult);
		}
		return results;
	}

	/**
	 * Returns null when loading fails; the error is only logged.
	 */
	private Properties initConfigProps(){
		Properties cfgProps=null;
		try{
			cfgProps=PropertyUtil.assertAndLoadFromResource(LDAP_CFG_FILE);
		}catch (IdMException e) {
			LOG.error("load properties file["+LDAP_CFG_FILE+"] fail! ",e);
		}
		
		if(LOG.isDebugEnabled()){
			Properties logProps=null;
			if(cfgProps!=null){
				logProps=(Properties)cfgProps.clone();
				logProps.remove("AUTH_PWD");
			}
			LOG.debug("All cofigs: "+logProps);
		}
		return cfgProps;
	}

	/**
	 * Security keys are added only when AUTH_BY is "simple". Hashtable rejects null values, so a
	 * missing LDAP_DRIVER_CLASS or LDAP_URL throws NullPointerException here.
	 */
	private Hashtable initConfigs(Properties cfgProps){
		Hashtable env=new Hashtable(5);
		env.put(Context.INITIAL_CONTEXT_FACTORY, cfgProps.getProperty("LDAP_DRIVER_CLASS"));
		env.put(Context.PROVIDER_URL, cfgProps.getProperty("LDAP_URL"));

		if("simple".equals(cfgProps.getProperty("AUTH_BY"))){
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, cfgProps.getProperty("AUTH_USER"));
			env.put(Context.SECURITY_CREDENTIALS, cfgProps.getProperty("AUTH_PWD"));
		}

		if(LOG.isDebugEnabled()){
			Hashtable logEnv=(Hashtable)env.clone();
			logEnv.remove(Context.SECURITY_CREDENTIALS);
			LOG.debug("ldap conn params: "+logEnv);
		}
		return env;
	}

	/**
	 * @return Returns the ldapConfigs.
	 */
	static Properties getLdapConfigs(){
		// Static, so it returns the properties loaded by the most recent constructor.
		return cfgProps;
	}
	
	/*-------------------------------------------------------------------*/
	/**
	 * 删除baseDN下指定用户名的用户
	 * @param userName,用户名
	 */
	public void removeUser(String userName) throws IdMException{
		// This overload builds the DN directly under baseDN rather than under the user's group.
		String userDN=LdapHelper.createDN(userNameAttrName, userName, baseDN);
		LdapHelper.removeData(env, userDN);
	}

	/**
	 * @return Returns the baseDN.
	 */
	public String getBaseDN(){
		return baseDN;
	}

	public boolean authByBind(){
		// Reads USER_AUTH_BY_BIND from the config, with true passed as the default.
		return PropertyUtil.getPropertyAsBool(cfgProps, USER_AUTH_BY_BIND, true);
	}

	public Hashtable getEnvCopy(){
		// Hashtable.clone is shallow: callers may add or remove keys without touching env, but the
		// values are shared.
		return (Hashtable)env.clone();
	}

	/**
	 * 将用户移到指定组织机构下,即修改用户的ldap路径
	 * @param user
	 * @param groupName
	 * @throws IdMException
	 */
	public void changeUserGroup(User user, String groupName) throws IdMException{
		// 取得用户旧路径
		String oldDN=(String)user.getIdOrDN();
		// 将旧路径中的组名替换为新组名
		String newDN=StringHelper.replaceStr(oldDN, user.getGroupName(), groupName);
			
		// 修改用户的DN
		if(LOG.isDebugEnabled()){
			LOG.debug("oldDN="+oldDN+", newDN="+newDN);
		}
		LdapHelper.renameDN(env, oldDN, newDN);
		// The object's DN changes only after renameDN succeeds.
		user.setDN(newDN);
	}

	void testListAppAdmin(){
		SearchFilter sf=new SearchFilter();
		for(int i=0;i<4;i++){
			// Only i = 2 and 3 have bit 1 set, so two userRole "=" conditions are added; no search
			// is run.
			if((i&2)==2){
				sf.addCondition("=", "userRole", new Integer(i));
			}
		}
	}

	/**
	 * 根据封装的查询条件对用户进行深度分页查询
	 * @param searchs
	 * @return
	 */
	public PagedList pagedUsersByFilter(SearchFilter searchs){
		// build AdUser Filter
		String filter=buildLdapFilter(searchs, "USEROBJ_");
		// The total is worked out after the page is read. Example with startPos 20 and maxResult
		// 10: 25 matches give a 5-item page, so the total is 20 + 5 = 25; 100 matches give a full
		// page, and draining the 70 that remain gives 30 + 70 = 100. Totals never exceed the 50000
		// search limit.
		int startPos=searchs.getStartPos();
		int maxResult=searchs.getMaxResults();
		int limit=50000;
		try {
			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,limit,new String[]{"*","dn"});			
			List maxResultList=toList(answers, User.class, startPos, maxResult);
			// 获取查询的结果总数(耗时);若当前页未满,则传入的starPos和maxResultList.getSize()和,为本次查询的记录总数
			int itemTotal=0;// 查询的全部记录数

			int curPos=startPos;// 当前读位置,从前while循环中的curPos继续
			if(maxResult==-1)
				itemTotal=maxResultList.size();
			else if(maxResultList.size()<maxResult){
				itemTotal=startPos+maxResultList.size();
			}

			if(maxResultList.size()==maxResult){
				curPos+=maxResult;
				if(answers==null)
					itemTotal=curPos;

				if(answers!=null){
					// Reading the rest of the enumeration costs one pass over all remaining
					// results, and is done only when the page came back full.
					while(answers.hasMore()){
						answers.next();
						curPos++;
					}
					itemTotal=curPos;
				}
			}

			if(LOG.isDebugEnabled()){
				LOG.debug("return count="+itemTotal+", startPos="+startPos+", maxResult="+maxResult);
			}
			// The page index is startPos / maxResult, e.g. 20 / 10 = 2; with -1 it is 0.
			return new PagedList(maxResult==-1 ? 0 : startPos/maxResult, maxResult, itemTotal, maxResultList);
		} catch (Exception e) {
			LOG.error("error on find user from LDAP!",e);
			// Any failure gives an empty page with a total of 0 instead of an exception.
			return new PagedList(maxResult==-1 ? 0 : startPos/maxResult, maxResult, 0, Collections.EMPTY_LIST);
		}
	}

	/**
	 * Builds an accessor from the properties file and runs testListAppAdmin.
	 */
	public static void main(String[] args){
		LdapAccessor a=new LdapAccessor();

		a.testListAppAdmin();

	}

	public String getLdapUrl(){
		// Raw value from the last loaded config.
		return cfgProps.getProperty("LDAP_URL");
	}

	public String getLdapAuthUser(){
		return cfgProps.getProperty("AUTH_USER");
	}

	/**
	 *根据封装的查询条件对用户或群组进行深度分页查询
	 * @param type 待查询的类:<code>User.class</code>或是<code>Group.class</code>
	 * @param searchs
	 * @param currentDN 当前组织机构DN
	 * @return <code>PagedList</code>,保存有查询结果和分页信息
	 * @see User
	 * @see Group
	 */
	public PagedList pagedObjsByFilter(Class type,SearchFilter searchs,String currentDN){
		// Same counting as pagedUsersByFilter, but for users or groups, rooted at currentDN.
		int startPos=searchs.getStartPos();
		int maxResult=searchs.getMaxResults();
		int limit=50000;
		String filter=null;
		if(User.class.equals(type))
			filter=buildLdapFilter(searchs, "USEROBJ_");
		else if(Group.class.equals(type))
			filter=buildLdapFilter(searchs, "GROUPOBJ_");
		try {

			// An empty currentDN falls back to baseDN, so the search covers the whole tree.
			if(StringHelper.isEmpty(currentDN))
				currentDN=this.baseDN;

			NamingEnumeration answers=LdapHelper.searchData(env, currentDN, filter,
					SearchControls.SUBTREE_SCOPE,limit,new String[]{"*","dn"});
			
			// Converts results according to type through toList, so groups are filled too.
			List maxResultList=toList(answers, type, startPos, maxResult);

			int itemTotal=0;// 查询的全部记录数

			int curPos=startPos;// 当前读位置,从前while循环中的curPos继续
			if(maxResult==-1)
				itemTotal=maxResultList.size();
			else if(maxResultList.size()<maxResult){
				itemTotal=startPos+maxResultList.size();
			}

			if(maxResultList.size()==maxResult){
				curPos+=maxResult;
				if(answers==null)
					itemTotal=curPos;

				if(answers!=null){

					while(answers.hasMore()){
						answers.next();
						curPos++;
					}
					itemTotal=curPos;
				}
			}

			if(LOG.isDebugEnabled()){
				LOG.debug("return count="+itemTotal+", startPos="+startPos+", maxResult="+maxResult);
			}
			return new PagedList(maxResult==-1 ? 0 : startPos/maxResult, maxResult, itemTotal, maxResultList);
		} catch (Exception e) {
			LOG.error("error on find "+type+" from LDAP!",e);
			return new PagedList(maxResult==-1 ? 0 : startPos/maxResult, maxResult, 0, Collections.EMPTY_LIST);
		}
	}
	
	/**
	 *根据封装的查询条件对用户或群组进行深度分页查询
	 * @param type 待查询的类:<code>User.class</code>或是<code>Group.class</code>
	 * @param searchs
	 * @return <code>PagedList</code>,保存有查询结果和分页信息
	 * @see User
	 * @see Group
	 */
	public PagedList pagedObjsByFilter(Class type,SearchFilter searchs){
		// Same as the three-argument overload, always searching from baseDN.
		int startPos=searchs.getStartPos();
		int maxResult=searchs.getMaxResults();
		int limit=50000;
		String filter=null;
		if(User.class.equals(type))
			filter=buildLdapFilter(searchs, "USEROBJ_");
		else if(Group.class.equals(type))
			filter=buildLdapFilter(searchs, "GROUPOBJ_");
		try {

			NamingEnumeration answers=LdapHelper.searchData(env, baseDN, filter,
					SearchControls.SUBTREE_SCOPE,limit,new String[]{"*","dn"});
			
			// The enumeration is left after the page's last record so that the loop below counts
			// only the rest.
			List maxResultList=toList(answers, type, startPos, maxResult);

			int itemTotal=0;// 查询的全部记录数

			int curPos=startPos;// 当前读位置,从前while循环中的curPos继续
			if(maxResult==-1)
				itemTotal=maxResultList.size();
			else if(maxResultList.size()<maxResult){
				itemTotal=startPos+maxResultList.size();
			}

			if(maxResultList.size()==maxResult){
				curPos+=maxResult;
				if(answers==null)
					itemTotal=curPos;

				if(answers!=null){

					while(answers.hasMore()){
						answers.next();
						curPos++;
					}
					itemTotal=curPos;
				}
			}

			if(LOG.isDebugEnabled()){
				LOG.debug("return count="+itemTotal+", startPos="+startPos+", maxResult="+maxResult);
			}
			return new PagedList(maxResult==-1 ? 0 : startPos/maxResult, maxResult, itemTotal, maxResultList);
		} catch (Exception e) {
			LOG.error("error on find "+type+" from LDAP!",e);
			return new PagedList(maxResult==-1 ? 0 : startPos/maxResult, maxResult, 0, Collections.EMPTY_LIST);
		}
	}
}
