/*
 * Demonstrates a session-based actor built on StdHttpSessionBasedActor: login stores the user name
 * under LOGIN_FLAG in the request's HttpSession, and checkLocalLogin tests for that attribute. The
 * user and group sync hooks print each property name and value to standard output, log the user or
 * group, and return true without changing any local store. extractExtraInput collects sourceName,
 * isAutoLogin and TRSIDSVerifyCode into a FormValues for the login flow. Logout invalidates the
 * whole session.
 */
package com.calbedor.idm.client.actor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 应用程序的典型使用示例。
 * 登陆后将用户名存入会话，并输出用户属性；用户和组的同步操作只输出信息。
 * </pre>
 */
public class DemoAppActor extends StdHttpSessionBasedActor {
	private static final Logger LOG = Logger.getLogger(DemoAppActor.class);

	/** 这个是往session中添加表示用户身份的属性的key */
	private static final String LOGIN_FLAG = "loginUser";

	public DemoAppActor() {
		super();
	}

	@Override
    public boolean checkLocalLogin(HttpSession session) throws ActorException
	{
		// session must be non-null; an invalidated session throws IllegalStateException, which is
		// read as not logged in.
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

	@Override
    public void loadLoginUser(HttpServletRequest request, SSOUser user) throws ActorException
	{
		// getSession() creates a session when none exists, so the flag always has a session to
		// land in.
		HttpSession session = request.getSession();
		session.setAttribute(LOGIN_FLAG, user.getUserName());
		Set names = user.propertyNames();
		// Each property name is cast to String, so a name of another type would throw
		// ClassCastException.
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			System.out.println("name: " + name);
			System.out.println("value: " + user.getProperty(name));
			
		}
		// Group info is only logged, never stored in the session.
		LOG.info("loadLoginUser, user groups info:"+user.getSSOGroups());
		
	}

	@Override
    public void logout(HttpSession session) throws ActorException
	{
		// Invalidation drops LOGIN_FLAG along with everything else; invalidating twice throws
		// IllegalStateException, which is ignored.
		try
		{
			session.invalidate();
		} catch (IllegalStateException ise)
		{
			;
		}
	}

	public boolean addUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		LOG.info("coApp add user, user:" + user + ",\n\r, ssoGroup:"
				+ user.getSSOGroup());

		Set names = user.propertyNames();
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			System.out.println("name: " + name);
			System.out.println("value: " + user.getProperty(name));

		}

		// The group list comes from an inherited helper and is only printed.
		List userGroups = listUserGroupInfo(user);
		System.out.println("user group [" + userGroups + "] .");
		
		return true;
	}

	public boolean disableUser(SSOUser user) throws ActorException {
		 LOG.info("DemoAppActor disableUser, user:" + user + ", userName:"
			+ user.getUserName());
		 return true;
	}

	public boolean enableUser(SSOUser user) throws ActorException {
		LOG.info("DemoAppActor enableUser, user:" + user + ", userName:"
				+ user.getUserName());
		return true;
	}

	public String extractUserName(HttpServletRequest request)
			throws ActorException {
		// Unlike AbstractWebCoAppActor, the name is not re-decoded as GBK; a missing parameter
		// becomes an empty string.
		String result = request.getParameter("userName");
		return result == null ? "" : result;
	}

	public String extractUserPwd(HttpServletRequest request)
			throws ActorException {
		String result = request.getParameter("password");
		return result == null ? "" : result;
	}
	
	/**
	 * 本例子中演示如何提取sourceName、isAutoLogin和TRSIDSVerifyCode参数.
	 */
	@Override
	public FormValues extractExtraInput(HttpServletRequest request)
			throws ActorException {
		String sourceName = request.getParameter("sourceName");
		String isAutoLogin = request.getParameter("isAutoLogin");
		// A missing parameter is stored as null; the keys are fixed non-empty strings, so put
		// never throws here.
		String TRSIDSVerifyCode = request.getParameter("TRSIDSVerifyCode");
		FormValues values = new FormValues();
		values.put("sourceName", sourceName);
		values.put("TRSIDSVerifyCode", TRSIDSVerifyCode);
		values.put("isAutoLogin", isAutoLogin);

		LOG.info("extract extra login info, request = " + values.toString());
		return values;
	}

	public boolean removeUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		LOG.info("coapp remove user,user:" + user);
		Set names = user.propertyNames();
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			System.out.println("name: " + name);
			System.out.println("value: " + user.getProperty(name));

		}

		return true;
	}

	public boolean updateUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		LOG.info("coapp update user,user:" + user + ",\n\r, ssoGroup:"
				+ user.getSSOGroup());

		Set names = user.propertyNames();
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			System.out.println("name: " + name);
			System.out.println("value: " + user.getProperty(name));
		}
		
		List userGroups = listUserGroupInfo(user);
		System.out.println("user group [" + userGroups + "] .");
		return true;
	}

	public boolean userExist(SSOUser user) throws ActorException {
		// Every user is reported as existing.
		return true;
	}

	/**
	 * 当在IDM管理平台上添加组之后,调用该方法。
	 * 
	 * @param group
	 * @param req
	 * @return 添加是否成功
	 */
	@Override
    public boolean addGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("add group, group:" + group);
		// Group property names are cast to String just as user ones are.
		Set names = group.propertyNames();
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			System.out.println("name: " + name);
			System.out.println("value: " + group.getProperty(name));

		}
		
		return true;
	}

	/**
	 * 当在IDM管理平台上删除组之后,调用该方法
	 * 
	 * @param group 所要删除的组
	 * @param req
	 * @return 删除是否成功
	 */
	@Override
    public boolean delGroup(SSOGroup group, HttpServletRequest req) {
		// Group deletion is only logged.
		LOG.info("delete group:" + group);
		return true;
	}

	/**
	 * 当在IDM管理平台上修改组之后,调用该方法
	 * 
	 * @param group
	 * @param req
	 * @return 修改是否成功
	 */
	@Override
    public boolean updateGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("update group, group:" + group);
		Set names = group.propertyNames();
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			System.out.println("name: " + name);
			System.out.println("value: " + group.getProperty(name));

		}
		return true;
	}

	@Override
    public boolean moveToGroup(SSOUser user, SSOGroup group) throws ActorException {
		// Same logging as the AbstractServletAppActor version.
		LOG.info("move user:" + user + " to  group:"
				+ group.getGroupProperty());
		return true;
	}

	@Override
    public boolean removeFromGroup(SSOUser user, SSOGroup group)
			throws ActorException {
		LOG.info("move user:" + user + " from group:"
				+ group.getGroupProperty());
		return true;
	}
}
