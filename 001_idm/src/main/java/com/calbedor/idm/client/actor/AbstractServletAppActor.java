/*
 * Base IServletAppActor whose lifecycle, user-status and group hooks only log at info level and
 * return true, so subclasses override just the hooks they need. extractExtraInput gathers the
 * sourceName parameter into a FormValues, and extractVerificationCode reads TRSIDSVerifyCode as it
 * stands.
 */
package com.calbedor.idm.client.actor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class AbstractServletAppActor implements IServletAppActor{

	private static final Logger LOG = 
		Logger.getLogger(AbstractServletAppActor.class);

	public void start(ServletContext application) {
		LOG.info("actor start, application" + application);
	}

	public void stop() {
		LOG.info("actor stop");
	}

	public boolean disableUser(SSOUser user) throws ActorException {
		// user must be non-null; its property set is what gets logged.
		LOG.info("disable user, user:" + user.getProperties());
		return true;
	}

	public boolean enableUser(SSOUser user) throws ActorException {
		LOG.info("enable user, user:" + user.getProperties());
		return true;
	}

	public boolean unremoveUser(SSOUser user, HttpServletRequest request)
			throws ActorException {
		LOG.info("unremove user, user:" + user.getProperties());
		return true;
	}

	/**
	 * 当在IDM管理平台上添加组之后,调用该方法。
	 * 
	 * @param group
	 * @param req
	 * @return 添加是否成功
	 */
	public boolean addGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("add group, group:" + group.getGroupProperty());
		return true;
	}

	/**
	 * 当在IDM管理平台上修改组之后,调用该方法。
	 * 
	 * @param group
	 * @param req
	 * @return 修改是否成功
	 */
	public boolean updateGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("update group, group:" + group.getGroupProperty());
		return true;
	}

	public boolean delGroup(SSOGroup group, HttpServletRequest req) {
		LOG.info("delete group:" + group.getGroupProperty());
		return true;
	}

	public boolean moveToGroup(SSOUser user, SSOGroup group)
			throws ActorException {
		// Logs the user object itself, not its properties; group must be non-null.
		LOG.info("move user:" + user + " to  group:"
				+ group.getGroupProperty());
		return true;
	}

	public boolean removeFromGroup(SSOUser user, SSOGroup group)
			throws ActorException {
		LOG.info("move user:" + user + " from group:"
				+ group.getGroupProperty());
		return true;
	}

	public FormValues extractExtraInput(HttpServletRequest request)
			throws ActorException {
		// A missing sourceName is stored as null; FormValues accepts null values but not empty
		// names.
		String sourceName = request.getParameter("sourceName");
		FormValues values = new FormValues();
		values.put("sourceName", sourceName);

		LOG.info("extract extra login info, request = " + values.toString());
		return values;
	}

	/**
	 * 取登录请求中的验证码(参数TRSIDSVerifyCode)。
	 */
	public String extractVerificationCode(HttpServletRequest request) throws ActorException {
		// Returns null when the parameter is absent.
		return request.getParameter("TRSIDSVerifyCode");
	}

}
