/*
 * Extends DemoActor so that logout only removes the LOGIN_FLAG attribute, leaving the session and
 * its other attributes alive, and login also stores the certificate from the "x509ca" property
 * under "X509Cert".
 */
package com.calbedor.idm.client;

import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <pre>
 * 协作应用的使用示例。
 * 在第一个示范用动作类的基础上: 
 * <ol>
 * <li>注销时只从会话中删除登陆标识</li>
 * <li>多加载一个证书属性</li>
 * </ol>
 * 
 * </pre>
 */
public class DemoActor2 extends DemoActor
{
	
	public DemoActor2()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.client.DemoActor#logout(javax.servlet.http.HttpSession)
	 */
	@Override
	public void logout(HttpSession session) 
	{
		if(session != null)
		{	
			// Removing the flag is enough for the inherited checkLocalLogin to report no login.
			session.removeAttribute(LOGIN_FLAG);
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.client.DemoActor#loadUserInfoToSession(java.util.Properties, javax.servlet.http.HttpSession, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void loadUserInfoToSession(Properties userProps, HttpSession session, HttpServletRequest request) 
	{
		String usrName = userProps.getProperty("userName");
		// A missing entry yields null, which clears "X509Cert"; a value of another type throws
		// ClassCastException.
		X509Certificate x509Cert = (X509Certificate) userProps.get("x509ca");
		session.setAttribute(LOGIN_FLAG, usrName);
		session.setAttribute("userProps", userProps);
		session.setAttribute("X509Cert", x509Cert);
	}

	
	
}
