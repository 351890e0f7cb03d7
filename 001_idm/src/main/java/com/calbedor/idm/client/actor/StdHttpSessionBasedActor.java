/*
 * Base class for actors whose local login state lives in the HttpSession. The final request-level
 * checkLocalLogin, logout and loadLoginUser get the session and pass it to abstract session-level
 * methods that subclasses implement. checkLocalLogin and logout never create a session and skip
 * the subclass call when none exists, while loadLoginUser creates one first. Group operations only
 * log and report success, unremoveUser throws, and listUserGroupInfo parses a user's
 * userGroupInfos property for subclasses.
 */
package com.calbedor.idm.client.actor;

import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 基于 <code>javax.servlet.http.HttpSession</code>实现的简单应用
 */
public abstract class StdHttpSessionBasedActor implements IServletAppActor {
	private static final Logger LOG = Logger.getLogger(StdHttpSessionBasedActor.class);

	public void start(ServletContext application) {
		LOG.info("actor start, application" + application);
	}
	
	public void stop() {
		LOG.info("actor stop ");
	}

	/**
	 * @return false 表示需进一步判断是否已做过 local login
	 */
	public abstract boolean checkLocalLogin(HttpSession session) throws ActorException;

	public abstract void logout(HttpSession session) throws ActorException;

	public abstract void loadLoginUser(HttpServletRequest request, SSOUser user) throws ActorException;

	public FormValues extractExtraInput(HttpServletRequest request) throws ActorException {
		String sourceName = request.getParameter("sourceName");
		FormValues values = new FormValues();
		values.put("sourceName",sourceName);
		// Logs the collected values at info level, including a null sourceName when the parameter
		// is missing.
		LOG.info("extract extra login info, request = " + values.toString());
		return values;
	}

	public void loadAnonymous(HttpServletRequest request) throws ActorException {
		// do nothing
	}
	
	public boolean unremoveUser(SSOUser user, HttpServletRequest request) throws ActorException {
		throw new ActorException("not implement unremoveUser()!");
	}

	public final boolean checkLocalLogin(HttpServletRequest request) throws ActorException {
		// getSession(false) avoids creating a session just to answer no; a request without one
		// counts as not logged in.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		} else {
			return checkLocalLogin(session);
		}
	}

	public final void logout(HttpServletRequest request, HttpServletResponse response) throws ActorException {
		// With no session there is nothing to clear, so the subclass logout is not called.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		} else {
			logout(session);
		}
	}

	public final void loadLoginUser(HttpServletRequest request, HttpServletResponse response, SSOUser user)
			throws ActorException {
		// A session is created when none exists yet, so the login user is always loaded.
		HttpSession session = request.getSession(true);
		if (session == null) {
			return;
		} else {
			loadLoginUser(request, user);
		}
	}

	public final boolean useStandardHttpSession() {
		return true;
	}

	/**
	 * @return 若 HttpSession 不存在且不需要创建,则返回null
	 */
	public final String getSessionId(HttpServletRequest request, HttpServletResponse response, boolean needCreate)
			throws ActorException {
		HttpSession session = request.getSession(needCreate);
		if (session == null) {
			// Reached when needCreate is false and the request has no session.
			LOG.debug("can not get HttpSession, so reuturn null.");
			return null;
		} else {
			return session.getId();
		}
	}

	/**
	 * These group operations do nothing but log and return true so callers proceed; subclasses can
	 * override them to do real work.
	 */
	public boolean addGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("add group, group:" + group);
		return true;
	}

	public boolean delGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("delete group:" + group);
		return true;
	}

	public boolean updateGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("update group, group:" + group);
		return true;
	}

	public boolean moveToGroup(SSOUser user, SSOGroup group) throws ActorException {
		// group.getGroupProperty is dereferenced, so a null group throws NullPointerException
		// here.
		LOG.info("move user:" + user + " to  group:" + group.getGroupProperty());
		return true;
	}

	public boolean removeFromGroup(SSOUser user, SSOGroup group) throws ActorException {
		LOG.info("move user:" + user + " from group:" + group.getGroupProperty());
		return true;
	}
	

	/**
	 * 提取出用户所在组的信息并生成userGroupList
	 * @param user 封装后的用户属性对象
	 * @return 用户所在的用户组信息
	 */
	protected List listUserGroupInfo(SSOUser user){
		
		List userGroups = new ArrayList();

		// Entries are split on ";" and each entry on ":". For example "g1:3;g2:5" gives two
		// records, g1 with order 3 and g2 with order 5.
		String userGroupValues = user == null ? null : user.getProperty("userGroupInfos");
		
		if(user == null || StringHelper.isEmpty(userGroupValues)){
		    LOG.info("user [" + user + "] or userGroupInfos [" + userGroupValues +"] is null, return empty userGroupList.");
			return userGroups;
		} 
		
		String[] userGroupInfos = StringHelper.split(userGroupValues, ";");
		
		if(userGroupInfos == null || userGroupInfos.length == 0 ){
			LOG.info("userGroupInfos [" + userGroupValues + "] after split ["+ userGroupInfos +"] is null, return empty userGroupList.");
			return userGroups;
		} 											
		
		for(int i=0; i< userGroupInfos.length; i++){
			String userGroupInfo = userGroupInfos[i];
			String[] infos = StringHelper.split(userGroupInfo, ":");
			
			// Entries that split into fewer than two parts are skipped; parts past the second are
			// ignored.
			if(infos != null && infos.length >= 2){
				SSOUserGroup userGroup = new SSOUserGroup();
				userGroup.setGroupDN(infos[0]);
				// Turning the order text into a number is left to StringHelper.parseInt.
				userGroup.setUserOrderInGroup(StringHelper.parseInt(infos[1]));
				// Each record gets the owning user's name, so all returned records share one
				// userName.
				userGroup.setUserName(user.getUserName());
				userGroups.add(userGroup);
			}								
		}	
		
		return userGroups;				
	}	
	

	/**
	 * 取登录请求中的验证码(参数TRSIDSVerifyCode)。
	 */
	public String extractVerificationCode(HttpServletRequest request) throws ActorException {
		// Same parameter LegacyActorAdapter reads; null when absent.
		return request.getParameter("TRSIDSVerifyCode");
	}

}
