/*
 * Static helpers that build and split source-qualified user names (source name, delimiter, actual
 * name), create fixed admin and system User objects, and derive or strip Active Directory UPN
 * suffixes. createUserNameBaseSource adds the prefix that getSourceName and getActualUserName take
 * apart again. An empty source name, or ids_internal, leaves the name unprefixed.
 */
package com.calbedor.idm.model.usersource;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.StringHelper;

public class UserCreator 
{
	public static String createUserNameBaseSource(String actualUserName, String sourceName)
	{
		if ( isInternalSource(sourceName) )
		{
			return actualUserName;
		}
		
		if ( StringHelper.isEmpty(actualUserName) )
		{
			return actualUserName;
		}
		// The name is returned unchanged when sourceName plus the delimiter occurs anywhere in it,
		// not only at the start, so a name that is already qualified is not prefixed a second
		// time.
		if ( actualUserName.indexOf(new StringBuffer(sourceName)
							.append(UserSourceConst.SOURCE_USER_DELIM).toString() ) >= 0 )
		{
			return actualUserName;
		}
		
		StringBuffer sbUserName = new StringBuffer(sourceName);
		sbUserName.append(UserSourceConst.SOURCE_USER_DELIM);
		sbUserName.append(actualUserName);
		
		return sbUserName.toString();
	}
	
	public static User createNewAdminUser()
	{
		User user = new User();
		user.setUserName( "admin" );
		user.setNickName( "admin" );
		user.setActived(true);
		
		return user;
	}
	
	/** 系统自身作为操作者时使用的用户 */
	public static User createSystemUser()
	{
		User user = new User();
		user.setUserName( "SYSTEM" );
		user.setNickName( "SYSTEM" );
		user.setActived(true);
		return user;
	}

	/**
	 * 来源名为空; 页面把null拼进链接时会得到字符串"null", 同样视为空
	 */
	public static boolean isEmptySourceName(String sourceName)
	{
		return StringHelper.isEmpty(sourceName) || "null".equals(sourceName);
	}

	/**
	 * 由AD的baseDN中的dc部分得到UPN后缀, 如 "ou=staff,dc=example,dc=com" 得到 "@example.com"; 没有dc部分时为空串
	 */
	public static String getUserPrincipalNameSuffix(String baseDN)
	{
		StringBuffer domain = new StringBuffer();
		String[] rdns = StringHelper.split(baseDN, ",");
		for (int i = 0; rdns != null && i < rdns.length; i++)
		{
			String rdn = rdns[i].trim();
			// The match ignores case and needs more than three characters, so a bare "dc=" adds
			// nothing; for example, "DC=corp, dc=local" gives "@corp.local".
			if (rdn.length() > 3 && rdn.substring(0, 3).equalsIgnoreCase("dc="))
			{
				domain.append(domain.length() == 0 ? "@" : ".").append(rdn.substring(3).trim());
			}
		}
		return domain.toString();
	}

	/**
	 * 去掉AD用户名的UPN后缀, 如 "alice@example.com" 得到 "alice"
	 */
	public static String getADUserNameWithOutPrincipalNameSuffix(String userName)
	{
		if ( userName == null || userName.indexOf('@') < 0 )
		{
			return userName;
		}
		return userName.substring(0, userName.indexOf('@'));
	}

	public static boolean isInternalSource(String sourceName)
	{
		if ( StringHelper.isEmpty(sourceName) || 
				"ids_internal".equals(sourceName))
		{
			return true;
		}
		return false;
	}
	
	public static String getSourceName(String rawUserName)
	{
		if ( StringHelper.isEmpty(rawUserName) )
		{
			return null;
		}
		int position = rawUserName.indexOf(UserSourceConst.SOURCE_USER_DELIM);
		// Both -1 (no delimiter) and 0 (delimiter first) mean the name carries no source, so it
		// counts as internal.
		if ( position <= 0 )
		{
			return "ids_internal";
		}
		return rawUserName.substring(0, position);
	}
	
	public static String getActualUserName(String rawUserName)
	{
		if ( StringHelper.isEmpty(rawUserName) )
		{
			return null;
		}
		int position = rawUserName.indexOf(UserSourceConst.SOURCE_USER_DELIM);
		if ( position <= 0 )
		{
			return rawUserName;
		}
		// A name that ends right after the delimiter has nothing to extract, so it is returned
		// whole rather than as an empty string.
		if ( (position + UserSourceConst.SOURCE_USER_DELIM.length()) == rawUserName.length() )
		{
			return rawUserName;
		}
		return rawUserName.substring(position + UserSourceConst.SOURCE_USER_DELIM.length(), rawUserName.length());
	}
}
