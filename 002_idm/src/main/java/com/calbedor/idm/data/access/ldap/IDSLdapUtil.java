/*
 * Static LDAP helpers: building a user DN from its parts, testing a bind with a DN and password
 * against the configured LDAP URL, and writing attributes to an existing entry. updateData reads
 * the UPDATE_BY_ATTRS switch from the shared LDAP configuration on each call. It then replaces all
 * attributes in one request or one at a time, and always closes the context.
 */
package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.LdapHelper;
import com.calbedor.idm.util.PropertyUtil;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.log4j.Logger;

public class IDSLdapUtil {
	// 按属性更新LDAP数据
	public static final String UPDATE_BY_ATTRS = "UPDATE_BY_ATTRS";

	private static final Logger logger = Logger.getLogger(IDSLdapUtil.class);

	/**
	 * 拼出用户的DN值
	 * 
	 * @return
	 */
	static String createUserDN(String uidAttr, String uidValue,
			String ouAttr, String ouValue, String baseDN) {
		// For example uid, jdoe, ou, people and dc=example,dc=com give
		// uid=jdoe,ou=people,dc=example,dc=com; the values are appended as given.
		StringBuffer sb = new StringBuffer(80);
		sb.append(uidAttr);
		sb.append('=');
		sb.append(uidValue);
		sb.append(',');
		sb.append(ouAttr);
		sb.append('=');
		sb.append(ouValue);
		sb.append(',');
		sb.append(baseDN);
		return sb.toString();
	}

	/**
	 * 根据用户DN尝试连接
	 * @param userDN
	 * @param passwd
	 * @return true at connection success
	 */
	public static boolean tryConnectByDN(String userDN, String passwd){
		Properties cfgProps = LdapAccessor.getLdapConfigs();
		return LdapHelper.tryConnect(cfgProps.getProperty("LDAP_URL"),
				userDN, passwd, 
				cfgProps.getProperty("LDAP_DRIVER_CLASS"));
	}
	
	public static void updateData(Hashtable ldapEnv, String dn, Attributes attrs)
			throws IdMException {
		// Defaults to true, which selects the single bulk replace; false selects the per-attribute
		// loop.
		boolean updateAll = PropertyUtil.getPropertyAsBool(
				LdapAccessor.getLdapConfigs(), UPDATE_BY_ATTRS, true);
		DirContext ctx = null;
		try {
			ctx = LdapHelper.openContext(ldapEnv);
			// 逐个属性单独更新
			if (!updateAll) {
				Attribute attr = null;
				for (NamingEnumeration ne = attrs.getAll(); ne.hasMore();) {
					attr = (Attribute) ne.next();
					try {
						ctx.modifyAttributes(dn,
								new ModificationItem[] { new ModificationItem(
										DirContext.REPLACE_ATTRIBUTE, attr) });
					} catch (NamingException e) {
						logger.warn("attr=" + attr + ", dn=" + dn, e);
					}
				}
			} else {
				// Bulk mode sends one request, so a single bad attribute fails the whole update
				// and raises IdMException.
				ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
			}
		} catch (NamingException e) {
			logger.error("更新数据到LDAP出错!updateByAttrs=" + updateAll + ", dn=" + dn,
					e);
			throw new IdMException("更新数据到LDAP出错!" + e.getMessage(), e);
		} finally {
			LdapHelper.close(ctx);
		}
	}
}
