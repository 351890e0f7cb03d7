/*
 * Serves an LDAP-backed user source. start turns the source's properties into a JNDI environment
 * and builds the LdapAccessor that every lookup uses, so setUserSource and start must come before
 * any other call. authenticate finds the user by name, then tries an LDAP bind with that entry's
 * DN and the given password. Searches turn a parameter map into a SearchFilter, add a group-name
 * condition when needed, and rewrite every returned user with the prefixed name and this source,
 * with passwords cleared.
 */
package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.usersource.IUserSourceManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.usersource.accessor.IUserSourceAccessor;
import com.calbedor.idm.model.usersource.authenticate.IUserSourceAuthenticator;
import com.calbedor.idm.util.LdapHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

/**
 * LDAP用户源的认证器和搜索器: 经LdapAccessor读取用户源目录中的组织与用户(idsUser/idsGroup条目, 属性映射见/ldap.properties),
 * 以用户的DN绑定目录认证. 用户源配置(sourceCfg)的键同ldap.properties: LDAP_DRIVER_CLASS, LDAP_URL, AUTH_BY, AUTH_USER,
 * AUTH_PWD, BASEDN. 读出的用户名带用户源前缀, 来源为该用户源.
 */
public class LdapUserSource implements IUserSourceAuthenticator, IUserSourceAccessor {

	private UserSource userSource;

	private IUserSourceManager sourceManager;

	private LdapAccessor ldap;

	private String ldapUrl;

	private String ldapDriver;

	public void setUserSource(UserSource userSource) {
		this.userSource = userSource;
	}

	public void setSourceManager(IUserSourceManager sourceManager) {
		this.sourceManager = sourceManager;
	}

	public void start() throws IdMException {
		Properties cfg = userSource.getSourceProperty();
		ldapUrl = cfg.getProperty("LDAP_URL");
		// Without LDAP_DRIVER_CLASS, the JDK's built-in JNDI LDAP context factory is used.
		ldapDriver = cfg.getProperty("LDAP_DRIVER_CLASS", "com.sun.jndi.ldap.LdapCtxFactory");
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ldapDriver);
		env.put(Context.PROVIDER_URL, ldapUrl);
		// Only the exact value "simple" puts bind credentials into the environment; any other
		// value, or none, adds no principal or password.
		if ("simple".equals(cfg.getProperty("AUTH_BY"))) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, cfg.getProperty("AUTH_USER"));
			env.put(Context.SECURITY_CREDENTIALS, cfg.getProperty("AUTH_PWD"));
		}
		// "baseDN" is not a standard JNDI key; it travels in the same table that is handed to
		// LdapAccessor.
		env.put("baseDN", cfg.getProperty("BASEDN"));
		ldap = new LdapAccessor(env);
	}

	public boolean authenticate(String userName, String passwd) throws IdMException {
		User user = ldap.findUser("userName", userName);
		// An unknown user or an empty or null password returns false before any connection is
		// tried.
		return user != null && passwd != null && passwd.length() > 0
				&& LdapHelper.tryConnect(ldapUrl, String.valueOf(user.getIdOrDN()), passwd, ldapDriver);
	}

	public Group findGroup(String groupNameOrDn) throws IdMException {
		return ldap.findGroup("groupName", groupNameOrDn);
	}

	public PagedList pagedUser(SearchFilter sf) throws IdMException {
		return toSourceUsers(ldap.pagedUsersByFilter(sf));
	}

	public PagedList pagedUsersByGroup(Group group, SearchFilter sf, boolean includeSubGroups) throws IdMException {
		// Adds the group-name condition directly to the caller's filter, so that filter object is
		// changed.
		sf.addCondition("=", "groupName", group.getGroupName());
		return pagedUser(sf);
	}

	public PagedList searchSourceUsers(boolean likeMode, Map userParams, int startPos, int maxResults) throws IdMException {
		return pagedUser(toFilter(likeMode, userParams, startPos, maxResults));
	}

	public PagedList searchUsersByGroup(Group group, boolean likeMode, Map userParams, boolean includeSubGroups,
			int startPos, int maxResults) throws IdMException {
		return pagedUsersByGroup(group, toFilter(likeMode, userParams, startPos, maxResults), includeSubGroups);
	}

	private static SearchFilter toFilter(boolean likeMode, Map userParams, int startPos, int maxResults) {
		SearchFilter sf = SearchFilter.newSearchFilter(startPos, maxResults);
		// Every entry becomes one condition with the same operator, either "like" or "=". An empty
		// map leaves only the paging limits.
		for (Iterator it = userParams.entrySet().iterator(); it.hasNext();) {
			Map.Entry param = (Map.Entry) it.next();
			sf.addCondition(likeMode ? "like" : "=", (String) param.getKey(), param.getValue());
		}
		return sf;
	}

	/** 用户名加上用户源前缀, 来源记为本用户源; 口令留在用户源中, 由本认证器认证 */
	private PagedList toSourceUsers(PagedList users) {
		// Changes the returned users in place and hands back the same PagedList.
		for (Iterator it = users.getItems().iterator(); it.hasNext();) {
			User user = (User) it.next();
			user.setUserName(UserCreator.createUserNameBaseSource(user.getUserName(), userSource.getSourceName()));
			user.setSourceName(userSource.getSourceName());
			// Both password forms are cleared, so user objects read from this source carry no
			// password; checking one goes through authenticate.
			user.setPasswd(null);
			user.setReversiblePasswd(null);
		}
		return users;
	}
}
