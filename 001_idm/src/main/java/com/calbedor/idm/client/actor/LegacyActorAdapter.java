/*
 * Adapts an IWebCoAppActor to the IServletAppActor contract. User add, update and remove, name and
 * password extraction, anonymous loading, login loading and logout are forwarded to the wrapped
 * actor. Along the way an SSOUser becomes its user name and property set, and the request becomes
 * its HttpSession where the wrapped calls expect one. Group operations, enable/disable, unremove,
 * moveToGroup and removeFromGroup are not forwarded and throw ActorException instead. start and
 * stop only log, and userExist answers true without asking the wrapped actor, which is fixed at
 * construction and never null.
 */
package com.calbedor.idm.client.actor;

import com.calbedor.idm.client.IWebCoAppActor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 本类为 <code>com.calbedor.idm.client.IWebCoAppActor</code>(遗留)的适配器。
 */
public final class LegacyActorAdapter implements IServletAppActor {
	/**
	 * Wrapped actor; set once in the constructor and never null, so the forwarding methods call it
	 * without checks.
	 */
	private IWebCoAppActor legacyActor;
	/**
	 * Captured at construction so toString and the unsupported-operation messages can name the
	 * wrapped implementation.
	 */
	private String legacyActorClassName;
	private static final Logger LOG = Logger.getLogger(LegacyActorAdapter.class);

	/**
	 * @param oldActor
	 *            not null
	 */
	public LegacyActorAdapter(IWebCoAppActor oldActor) {
		// Rejecting null here is what lets every forwarding method dereference legacyActor
		// directly.
		if (oldActor == null) {
			throw new IllegalArgumentException("legacyActor is null!");
		}
		this.legacyActorClassName = oldActor.getClass().getName();
		this.legacyActor = oldActor;
	}
	
	public void start(ServletContext application) {
		LOG.info("actor start, application" + application);
	}
	
	public void stop(ServletContext application) {
		LOG.info("actor stop, application:" + application);
	}
	
	public boolean addUser(SSOUser user, HttpServletRequest request) throws ActorException {
		// The SSOUser's own property object is handed over, so any change the wrapped actor makes
		// to it is visible through the user.
		return legacyActor.addUser(user.getUserName(), user.getProperties(), request);
	}
	/**
	 * 调用 <code>IWebCoAppActor.canPass</code> 进一步判断本地是否已登录
	 */
	public boolean checkLocalLogin(HttpServletRequest request) throws ActorException {
		// request.getSession() creates a session when none exists, so this check may start one.
		// canPass is asked only when the session shows no login, and false comes back only when
		// both say no.
		if (legacyActor.checkLocalLogin(request.getSession())) {
			return true;
		} else if (legacyActor.canPass(request)) {
			return true;
		} else { // can not do more
			return false;
		}
	}

	public boolean disableUser(SSOUser user) throws ActorException {
		throw new ActorException("legacyActor not implement disableUser()!");
	}

	public boolean enableUser(SSOUser user) throws ActorException {
		throw new ActorException("legacyActor not implement enableUser()!");
	}

	/**
	 * 提取请求中的 sourceName 参数
	 */
	public FormValues extractExtraInput(HttpServletRequest request) throws ActorException {
		// A missing parameter yields null, which is still stored under sourceName.
		String sourceName = request.getParameter("sourceName");
		FormValues values = new FormValues();
		values.put("sourceName",sourceName);
		return values;
	}

	public String extractUserName(HttpServletRequest request) throws ActorException {
		return legacyActor.extractUserName(request);
	}

	public String extractUserPwd(HttpServletRequest request) throws ActorException {
		return legacyActor.extractUserPwd(request);
	}

	public void loadAnonymous(HttpServletRequest request) throws ActorException {
		legacyActor.loadAnonymous(request);
	}

	/**
	 * 调用 <code>IWebCoAppActor.loadUserInfoToSession</code> 完成本地登录
	 */
	public void loadLoginUser(HttpServletRequest request, HttpServletResponse response, SSOUser user)
		throws ActorException {
		// request.getSession() creates a session when none exists, so the user info always has a
		// session to go into; the response is not used.
		legacyActor.loadUserInfoToSession(user.getProperties(), request.getSession(), request);
	}

	public void logout(HttpServletRequest request, HttpServletResponse response) throws ActorException {
		legacyActor.logout(request.getSession());
	}

	public boolean removeUser(SSOUser user, HttpServletRequest request) throws ActorException {
		return legacyActor.removeUser(user.getUserName(), request);
	}

	public boolean unremoveUser(SSOUser user, HttpServletRequest request) throws ActorException {
		throw new ActorException("legacyActor not implement unremoveUser()!");
	}

	public boolean updateUser(SSOUser user, HttpServletRequest request) throws ActorException {
		return legacyActor.updateUser(user.getUserName(), user.getProperties(), request);
	}
	/**
	 * 对于 <code>IWebCoAppActor</code>, 直接返回true
	 */
	public boolean userExist(SSOUser user) throws ActorException {
		// Always true, so callers never treat a user as absent for this actor.
		return true;
	}
	

	public String toString()
	{
		// 160 is only the initial capacity; longer output grows the buffer.
		StringBuffer sb = new StringBuffer(160);
		sb.append("legacyActorClassName=").append(this.legacyActorClassName);
		sb.append("; legacyActor=").append(this.legacyActor);
		sb.append(". this=").append(super.toString());
		return sb.toString();
	}
	/**
	 * @return 若 HttpSession 不存在且不需要创建,则返回null
	 */
	public String getSessionId(HttpServletRequest request,
			HttpServletResponse response, boolean needCreate)
			throws ActorException {
		// With needCreate false and no existing session, getSession returns null and so does this
		// method; with true a session is created if needed.
		HttpSession session = request.getSession(needCreate);
		if (session == null) {
			return null;
		} else {
			return session.getId();
		}
	}

	public boolean useStandardHttpSession() {
		return true;
	}

	public boolean addGroup(SSOGroup group, HttpServletRequest req) {
		// These group operations fail instead of reporting success, unlike
		// StdHttpSessionBasedActor, which logs and returns true.
		throw new ActorException("legacyActor not implement addGroup(),class name:"+ legacyActorClassName);
	}

	public boolean delGroup(SSOGroup group, HttpServletRequest req) {
		throw new ActorException("legacyActor not implement delGroup(),class name:"+ legacyActorClassName);	
	}

	public boolean updateGroup(SSOGroup group, HttpServletRequest req) {
		throw new ActorException("legacyActor not implement updateGroup(),class name:"+ legacyActorClassName);
	}
	 
	public boolean moveToGroup(SSOUser user, SSOGroup group) throws ActorException {
		throw new ActorException("legacyActor not implement moveToGroup(),class name:"+ legacyActorClassName);
	}

	public boolean removeFromGroup(SSOUser user, SSOGroup group) throws ActorException {
		throw new ActorException("legacyActor not implement removeFromGroup(),class name:"+ legacyActorClassName);
	}

	/**
	 * The no-argument stop does nothing, while stop(ServletContext) logs.
	 */
	public void stop() {
		
	}

	/**
	 * 取登录请求中的验证码(参数TRSIDSVerifyCode)。
	 */
	public String extractVerificationCode(HttpServletRequest request) throws ActorException {
		// Null when the request carries no such parameter.
		return request.getParameter("TRSIDSVerifyCode");
	}

}
