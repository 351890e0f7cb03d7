/*
 * Demonstrates a co-application actor that marks a login by storing the user name under LOGIN_FLAG
 * and the full property set under "userProps" in the session. checkLocalLogin looks for that same
 * attribute, so loadUserInfoToSession must run on a session before it reports a login. The add,
 * update and remove hooks only log at debug level and return true; logout, anonymous loading,
 * parameter extraction and canPass come from AbstractWebCoAppActor.
 */
package com.calbedor.idm.client;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 协作应用的典型使用示例。
 * 登陆后将用户名和用户属性存入会话，用户的同步操作只记录日志。
 * </pre>
 */
public class DemoActor extends AbstractWebCoAppActor
{
    private static final Logger LOG = Logger.getLogger(DemoActor.class);
    
	/** 这个是往session中添加表示用户身份的属性的key */
	final static String LOGIN_FLAG = "loginUser";
		
	public DemoActor()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.client.IWebCoAppActor#checkLocalLogin(javax.servlet.http.HttpSession)
	 */
	public boolean checkLocalLogin(HttpSession session) 
	{
		// A null session means no local login.
		if(session == null)
		{
			return false;
		}
		// getAttribute on an invalidated session throws IllegalStateException, which is read as
		// not logged in.
		try
		{
			if(session.getAttribute(LOGIN_FLAG) != null)
			{
				return true;
			}
		}
		catch (IllegalStateException ise)
		{
			return false;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.client.IWebCoAppActor#loadUserInfoToSession(java.util.Properties, javax.servlet.http.HttpSession, javax.servlet.http.HttpServletRequest)
	 */
    public void loadUserInfoToSession(Properties userProps, HttpSession session, HttpServletRequest req) 
	{
    	// userProps must be non-null; without a "userName" entry the flag value is null, and
    	// setAttribute with null acts as removeAttribute, so checkLocalLogin then returns false.
    	String usrName = userProps.getProperty("userName");
		session.setAttribute(LOGIN_FLAG, usrName);
		session.setAttribute("userProps", userProps);
		if(LOG.isDebugEnabled())
    	{
			LOG.debug("loadUser: " +usrName+ ", " + userProps);
    	}
	}
	
	@Override
	public boolean addUser(String userName, Properties userProps, HttpServletRequest req)
	{
		if(LOG.isDebugEnabled())
    	{
			LOG.debug("addUser: " + userName + ", " + userProps);
    	}
		return true;
	}

	/* (non-Javadoc)
	 * @see IWebCoAppActor#removeUser(java.lang.String, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean removeUser(String userName, HttpServletRequest req) 
	{
		if(LOG.isDebugEnabled())
    	{
			LOG.debug("removeUser: " + userName);
    	}
		return true;
	}

	/* (non-Javadoc)
	 * @see IWebCoAppActor#updateUser(java.lang.String, java.util.Properties, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean updateUser(String userName, Properties userProps, HttpServletRequest req) 
	{
		if(LOG.isDebugEnabled())
    	{
			LOG.debug("updateUser: " + userName + ", " + userProps);
    	}
		return true;
	}
}
