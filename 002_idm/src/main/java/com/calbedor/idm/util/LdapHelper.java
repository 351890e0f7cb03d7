/*
 * Static LDAP operations over JNDI, each given an environment Hashtable that openContext turns
 * into an InitialDirContext. Write and search methods open a context, run one operation and close
 * it in finally, reporting naming errors as IdMException with the DN in the message. tryConnect
 * instead answers true or false. The attribute readers turn an attribute's first value into a
 * string, int or boolean, and createDN joins an attribute and a parent DN into a child name.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.exception.IdMException;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import org.apache.log4j.Logger;

/**
 * LDAP(JNDI)的基本操作: 连接、增删改名、搜索及属性读取. 每个操作打开并关闭自己的DirContext;
 * 搜索返回的NamingEnumeration在读完(或关闭)前保持底层连接.
 */
public class LdapHelper {
	private static final Logger LOG = Logger.getLogger(LdapHelper.class);

	/**
	 * Every connection setting, credentials included, comes from env.
	 */
	public static DirContext openContext(Hashtable env) throws NamingException {
		return new InitialDirContext(env);
	}

	/**
	 * Accepts null and logs instead of throwing, so it fits finally blocks where ctx was never
	 * opened.
	 */
	public static void close(DirContext ctx) {
		if (ctx == null)
			return;
		try {
			ctx.close();
		} catch (NamingException e) {
			LOG.error("fail on close ldap context!", e);
		}
	}

	/**
	 * 以简单认证方式绑定, 成功返回true
	 */
	public static boolean tryConnect(String ldapUrl, String userDN, String pwd, String ldapDriver) {
		// Creating the context performs the simple bind, so openContext returning at all is the
		// success test; the context is then closed at once in finally.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, ldapDriver);
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userDN);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		DirContext ctx = null;
		try {
			ctx = openContext(env);
			return true;
		} catch (NamingException e) {
			// Only the URL and DN are logged, not the password.
			LOG.warn("fail to connect ldap! ldapUrl=" + ldapUrl + ", userDN=" + userDN + ": " + e);
			return false;
		} finally {
			close(ctx);
		}
	}

	/**
	 * 如 ("cn", "bob", "ou=dev,dc=x") 得到 "cn=bob,ou=dev,dc=x"
	 */
	public static String createDN(String attrName, String attrValue, String baseDN) {
		// A null or empty baseDN gives a bare RDN such as "cn=bob"; attribute name and value are
		// concatenated unchanged.
		if (StringHelper.isEmpty(baseDN))
			return attrName + "=" + attrValue;
		return attrName + "=" + attrValue + "," + baseDN;
	}

	public static String creatDNByParentGroupDN(String attrName, String attrValue, String parentGroupDN) {
		return createDN(attrName, attrValue, parentGroupDN);
	}

	public static void saveNewData(Hashtable env, String dn, Attributes attrs) throws IdMException {
		DirContext ctx = null;
		try {
			ctx = openContext(env);
			// createSubcontext returns a context for the new entry, which is closed right away
			// because only the write matters.
			close(ctx.createSubcontext(dn, attrs));
		} catch (NamingException e) {
			throw new IdMException("保存数据到LDAP出错! dn=" + dn + ", " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	public static void removeData(Hashtable env, String dn) throws IdMException {
		DirContext ctx = null;
		try {
			ctx = openContext(env);
			// Deletes the single entry named by dn.
			ctx.destroySubcontext(dn);
		} catch (NamingException e) {
			throw new IdMException("从LDAP删除数据出错! dn=" + dn + ", " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	public static void renameDN(Hashtable env, String oldDN, String newDN) throws IdMException {
		DirContext ctx = null;
		try {
			ctx = openContext(env);
			// Both names are resolved from the context root, so newDN may also place the entry
			// under another parent.
			ctx.rename(oldDN, newDN);
		} catch (NamingException e) {
			throw new IdMException("LDAP改名出错! oldDN=" + oldDN + ", newDN=" + newDN + ", " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	/**
	 * 在baseDN下(单层)搜索属性值全部匹配的条目
	 */
	public static NamingEnumeration searchData(Hashtable env, String baseDN, Attributes matchAttrs)
			throws IdMException {
		DirContext ctx = null;
		try {
			ctx = openContext(env);
			// The attributes are matched as an AND of equality tests, and each result carries all
			// attributes of its entry.
			return ctx.search(baseDN, matchAttrs);
		} catch (NamingException e) {
			throw new IdMException("搜索LDAP出错! baseDN=" + baseDN + ", " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	/**
	 * 按LDAP过滤表达式搜索
	 * @param scope SearchControls.SUBTREE_SCOPE/OBJECT_SCOPE/ONELEVEL_SCOPE
	 * @param limit 返回结果最大数量, 0为不限
	 * @param returnedAtts 返回的属性, null为全部
	 */
	public static NamingEnumeration searchData(Hashtable env, String baseDN, String filter, int scope,
			int limit, String[] returnedAtts) throws IdMException {
		DirContext ctx = null;
		try {
			ctx = openContext(env);
			// The SearchControls arguments are the scope, the count limit, a time limit of 0
			// (none), the returned attributes, no bound objects and no link dereferencing.
			// Reaching the count limit raises SizeLimitExceededException while the enumeration is
			// read.
			return ctx.search(baseDN, filter, new SearchControls(scope, limit, 0, returnedAtts, false, false));
		} catch (NamingException e) {
			throw new IdMException("搜索LDAP出错! baseDN=" + baseDN + ", filter=" + filter + ", " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	/**
	 * 取属性的(第一个)值; 属性不存在时返回null, 二进制值按UTF-8转为字符串
	 */
	public static String getAttrValue(Attributes attrs, String attrId) throws NamingException {
		// A null attrs or attrId acts like a missing attribute and gives null; for a multi-valued
		// attribute attr.get() returns only the first value.
		Attribute attr = (attrs == null || attrId == null) ? null : attrs.get(attrId);
		Object value = (attr == null) ? null : attr.get();
		// Binary values arrive as byte[] and are read as UTF-8 text, so bytes 0x62 0x6f 0x62 give
		// "bob".
		if (value instanceof byte[]) {
			try {
				return new String((byte[]) value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return (value == null) ? null : value.toString();
	}

	/**
	 * 属性不存在或为空时返回0
	 */
	public static int getAttrValueAsInt(Attributes attrs, String attrId) throws NamingException {
		String value = getAttrValue(attrs, attrId);
		// Trimmed before parsing, so " 42 " gives 42; non-numeric text throws
		// NumberFormatException.
		return StringHelper.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
	}

	public static boolean getAttrValueAsBool(Attributes attrs, String attrId) throws NamingException {
		String value = getAttrValue(attrs, attrId);
		// After trimming, only "true" in any letter case counts; "yes", "1" and a missing value
		// all give false.
		return value != null && Boolean.valueOf(value.trim()).booleanValue();
	}

	public static String attrs2String(Attributes attrs) {
		if (attrs == null)
			return "attrs=null";
		StringBuilder sb = new StringBuilder("attrs[");
		try {
			// Each attribute prints through its own toString; a naming error during iteration is
			// appended, and the text is still closed with ']'.
			for (NamingEnumeration ne = attrs.getAll(); ne.hasMore();) {
				sb.append(ne.next()).append("; ");
			}
		} catch (NamingException e) {
			sb.append(e);
		}
		return sb.append(']').toString();
	}
}
