/*
 * Declares the operations a servlet application exposes to its caller: start and stop hooks tied
 * to the ServletContext, session and login handling, adding, changing and removing users and
 * groups, and reading credentials and extra form input from a request. Every per-request method
 * receives both the request and the response, and each user or group change reports its outcome as
 * a boolean. Among the per-request methods, only the three group methods declare no
 * ActorException.
 */
package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface IServletAppActorV2 {

	/**
	 * Receives the ServletContext at startup; stop takes no arguments, so anything needed at
	 * shutdown must be kept by the implementation between the two calls.
	 */
	public abstract void start(ServletContext application);

	public abstract void stop();

	public abstract boolean checkLocalLogin(HttpServletRequest request,
			HttpServletResponse response) throws ActorException;

	/**
	 * This is the only method with a create flag, so the caller chooses on each call whether a
	 * session id may be produced rather than only looked up.
	 */
	public abstract String getSessionId(HttpServletRequest request,
			HttpServletResponse response, boolean create)
			throws ActorException;

	/**
	 * Has no request parameter, so its answer cannot depend on the current request.
	 */
	public abstract boolean useStandardHttpSession();

	public abstract void loadAnonymous(HttpServletRequest request,
			HttpServletResponse response) throws ActorException;

	/**
	 * Unlike loadAnonymous, this receives the SSOUser to load, alongside the request and response.
	 */
	public abstract void loadLoginUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract void logout(HttpServletRequest request,
			HttpServletResponse response) throws ActorException;

	public abstract boolean userExist(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract boolean removeUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract boolean unremoveUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract boolean updateUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract boolean addUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract boolean enableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;

	public abstract boolean disableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException;
	
	/**
	 * Both membership methods take the user and the target group together, so one call changes one
	 * user's membership in one group.
	 */
	public abstract boolean moveToGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group) throws ActorException;
	
	public abstract boolean  removeFromGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group) throws ActorException;

	/**
	 * The extract methods only read input from the request; none of them takes a user or group.
	 */
	public abstract String extractUserPwd(HttpServletRequest request,
			HttpServletResponse response) throws ActorException;

	public abstract String extractVerificationCode(
			HttpServletRequest request, HttpServletResponse response)
			throws ActorException;

	public abstract String extractUserName(HttpServletRequest request,
			HttpServletResponse response) throws ActorException;

	public abstract FormValues extractExtraInput(HttpServletRequest request,
			HttpServletResponse response) throws ActorException;

	/**
	 * The group methods declare no checked exception, so an implementation cannot throw
	 * ActorException from them and must report failure through the boolean result or an unchecked
	 * exception.
	 */
	public abstract boolean addGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group);
	
	public abstract boolean updateGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group);
	
	public abstract boolean  delGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group);
	
}
