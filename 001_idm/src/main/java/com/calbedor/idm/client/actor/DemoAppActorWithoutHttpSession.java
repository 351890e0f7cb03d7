/*
 * Demonstrates an actor that reports useStandardHttpSession as false yet still keeps its login
 * state in the HttpSession taken from each request. The request-and-response overloads in the
 * coupling part forward to the session-based methods, so both call styles share LOGIN_FLAG and
 * "userProps". The sync hooks return true without doing anything, and every user is reported as
 * existing.
 */
package com.calbedor.idm.client.actor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 不使用标准HttpSession机制的应用程序示例。<br>
 * 会话相关的方法仍通过请求取得的<code>HttpSession</code>完成。
 */
public class DemoAppActorWithoutHttpSession extends AbstractServletAppActor {

	/** 这个是往session中添加表示用户身份的属性的key */
	private static final String LOGIN_FLAG = "loginUser";

	public DemoAppActorWithoutHttpSession() {
		super();
	}

	public boolean checkLocalLogin(HttpSession session) throws ActorException 
	{
		try
		{
			if (session.getAttribute(LOGIN_FLAG) != null)
			{
				return true;
			}
		} catch (IllegalStateException ise)
		{
			return false;
		}
		return false;
	}

	public void loadLoginUser(HttpServletRequest request, SSOUser user) throws ActorException 
	{
		HttpSession session = request.getSession();
		session.setAttribute(LOGIN_FLAG, user.getUserName());
		// The whole property set is stored next to the name flag.
		session.setAttribute("userProps", user.getProperties());
		System.out.println("user info:"+user);
		System.out.println("user group info:"+user.getSSOGroups());
	}

	public void logout(HttpSession session) throws ActorException 
	{
		try
		{
			session.invalidate();
		}
		catch (IllegalStateException ise)
		{
			;
		}
	}

	public boolean addUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		return true;
	}

	@Override
	public boolean disableUser(SSOUser user) throws ActorException {
		return true;
	}

	@Override
	public boolean enableUser(SSOUser user) throws ActorException {
		return true;
	}
	
	public String extractUserName(HttpServletRequest request) throws ActorException 
	{
		String result = request.getParameter("userName");
		return result == null ? "" : result;
	}

	public String extractUserPwd(HttpServletRequest request) throws ActorException 
	{
		String result = request.getParameter("password");
		return result == null ? "" : result;
	}

	public boolean removeUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		return true;
	}

	public boolean updateUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		return true;
	}

	public boolean userExist(SSOUser user) throws ActorException {
		return true;
	}

	//----------------------- Http Coupling part ----------------------- 
	
	public boolean checkLocalLogin(HttpServletRequest request) throws ActorException
	{
		// getSession() creates a session if none exists, so checking a fresh request leaves behind
		// an empty session and returns false.
		HttpSession session = request.getSession();
		return checkLocalLogin(session);
	}

	public String getSessionId(HttpServletRequest request,HttpServletResponse response, boolean create) throws ActorException 
	{		
		// The create flag and the response are ignored; a session is always created when missing.
		return request.getSession().getId();
	}	
	
	public void loadAnonymous(HttpServletRequest request) throws ActorException 
	{
	}
	
	public void loadLoginUser(HttpServletRequest request,HttpServletResponse response, SSOUser user) throws ActorException 
	{
		// The response is unused; forwarding keeps a single login path.
		loadLoginUser(request, user);
	}
	
	public void logout(HttpServletRequest request,
			HttpServletResponse response) throws ActorException 
	{
		// On a request without a session, one is first created and then invalidated.
		logout(request.getSession());
	}

	public boolean useStandardHttpSession() 
	{
		// Tells the caller not to rely on the standard HttpSession, even though the methods above
		// still use it.
		return false;
	}
}
