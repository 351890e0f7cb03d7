/*
 * Adapts an older IServletAppActor to the IServletAppActorV2 contract by forwarding every call to
 * the wrapped actor held in a single field. The V2 methods take a request and a response, but the
 * older calls take narrower or reordered argument lists, so each method passes only what the older
 * signature accepts and drops the rest. The response reaches the wrapped actor only through
 * getSessionId, loadLoginUser and logout. The adapter keeps no other state, so lifecycle, session
 * behaviour and thread safety are whatever the wrapped actor provides.
 */
package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.IServletAppActor;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LegacyActorAdapterV2 implements IServletAppActorV2 {

	/**
	 * Set only in the constructor and never reassigned here; every method dereferences it without
	 * a check.
	 */
	private IServletAppActor servletActor;

	/**
	 * The argument is not checked for null, so a null actor is accepted here and the first
	 * forwarded call then throws NullPointerException.
	 */
	public LegacyActorAdapterV2(IServletAppActor actor) {
		this.servletActor = actor;
	}

	@Override
	public boolean addGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group) {
		// The older API takes the group first and the request second; the response is dropped.
		return servletActor.addGroup(group, request);
	}

	@Override
	public boolean addUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		// Same reordering as the group calls: user first, then request, with the response
		// discarded.
		return servletActor.addUser(user, request);
	}

	@Override
	public boolean checkLocalLogin(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		return servletActor.checkLocalLogin(request);
	}

	@Override
	public boolean delGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group) {
		return servletActor.delGroup(group, request);
	}

	@Override
	public boolean disableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		// Both the request and the response are dropped; the older call sees only the user, as do
		// enableUser and userExist.
		return servletActor.disableUser(user);
	}

	@Override
	public boolean enableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		return servletActor.enableUser(user);
	}

	@Override
	public boolean moveToGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group)
			throws ActorException {
		// Only the user and the group are forwarded; the request and response never reach the
		// older moveToGroup or removeFromGroup.
		return servletActor.moveToGroup(user, group);
	}

	@Override
	public boolean removeFromGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group)
			throws ActorException {
		return servletActor.removeFromGroup(user, group);
	}

	@Override
	public FormValues extractExtraInput(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		// The extract methods forward only the request, so the wrapped actor cannot write to the
		// response while reading input.
		return servletActor.extractExtraInput(request);
	}

	@Override
	public String extractUserName(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		return servletActor.extractUserName(request);
	}

	@Override
	public String extractUserPwd(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		return servletActor.extractUserPwd(request);
	}

	@Override
	public String getSessionId(HttpServletRequest request,
			HttpServletResponse response, boolean create) throws ActorException {
		// The create flag and the response pass through unchanged, so session creation behaves
		// exactly as in the wrapped actor.
		return servletActor.getSessionId(request, response, create);
	}

	@Override
	public void loadAnonymous(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		// Unlike loadLoginUser below, the response is dropped here, so the older loadAnonymous
		// works from the request alone.
		servletActor.loadAnonymous(request);
	}

	@Override
	public void loadLoginUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		// The older signature takes the same arguments in the same order, so this call forwards
		// everything it receives.
		servletActor.loadLoginUser(request, response, user);
	}

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response)
			throws ActorException {
		servletActor.logout(request, response);
	}

	@Override
	public boolean removeUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		// removeUser and unremoveUser keep the request but put the user first, matching the older
		// argument order.
		return servletActor.removeUser(user, request);
	}

	@Override
	public boolean unremoveUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		return servletActor.unremoveUser(user, request);
	}

	@Override
	public boolean updateGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group) {
		return servletActor.updateGroup(group, request);
	}

	@Override
	public boolean updateUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		return servletActor.updateUser(user, request);
	}

	@Override
	public boolean useStandardHttpSession() {
		return servletActor.useStandardHttpSession();
	}

	@Override
	public boolean userExist(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException {
		return servletActor.userExist(user);
	}

	@Override
	public void start(ServletContext application) {
		// start and stop are forwarded directly, so the caller must keep the start-before-stop
		// order the wrapped actor expects.
		servletActor.start(application);
	}

	@Override
	public void stop() {
		servletActor.stop();
	}

	@Override
	public String extractVerificationCode(HttpServletRequest request,
			HttpServletResponse response) throws ActorException {
		return servletActor.extractVerificationCode(request);
	}

}
