/*
 * Authenticates login requests by type. An SSO session, a client certificate or an AD token
 * resolves the user directly; other requests find the user by a login attribute and, unless
 * password-free, check the password. Every path ends in usable, which rejects missing and inactive
 * users. The outcome is reported to the request's listener before returning or rethrowing.
 */
package com.calbedor.idm.model.auth;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.access.ldap.IDSLdapUtil;
import com.calbedor.idm.data.access.ldap.LdapAccessor;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.ErrCode;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.ADTokenAuthnRequest;
import com.calbedor.idm.model.auth.request.AbstractAuthnRequest;
import com.calbedor.idm.model.auth.request.CAAuthnRequest;
import com.calbedor.idm.model.auth.request.CoLoginAuthRequest;
import com.calbedor.idm.model.auth.request.DomainAuthnRequest;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.NoPasswordAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

/**
 * IDS的认证器: 按认证请求的类型找到用户并校验其凭证(口令摘要、CA证书、AD令牌或已登录的SSO会话).
 */
public class IdMAuthenticator {

	private static final Logger LOG = Logger.getLogger(IdMAuthenticator.class);

	private final IDSContext idsCtx;

	public IdMAuthenticator(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/** 认证通过时返回结果, 否则抛出带错误码的IdMException; 结果也回报给请求的监听器 */
	public IAuthnResult authenticate(IAuthnRequest request) throws IdMException {
		try {
			// check never returns null, since every path passes through usable, so isPass is true
			// for any returned result; only an IdMException is reported to onLoginFail.
			final User user = check((AbstractAuthnRequest) request);
			request.getAuthListener().onLoginOK("0", "");
			return new IAuthnResult() {
				public boolean isPass() {
					return user != null;
				}

				public User getUser() {
					return user;
				}
			};
		} catch (IdMException e) {
			LOG.info("authenticate fail: " + request + ", " + e.getMessage());
			request.getAuthListener().onLoginFail(String.valueOf(e.getErrCode()), e.getMessage());
			throw e;
		}
	}

	private User check(AbstractAuthnRequest req) throws IdMException {
		if (req instanceof CoLoginAuthRequest) {
			ISSOSession session = ((CoLoginAuthRequest) req).getSSOSession();
			// The session must already be logged in; its user name and source give the lookup.
			if (!session.isLogined()) {
				throw new IdMException(ErrCode.USER_PASS_FAIL, "SSO会话[" + session.getId() + "]未登录");
			}
			return usable(idsCtx.getUserManager().findByName(session.getLoginUserName(), session.getLoginUserSource()));
		}
		if (req instanceof CAAuthnRequest) {
			try {
				String caStr = idsCtx.getCAAuther().getValidCAStr(((CAAuthnRequest) req).getCertificate());
				return usable(idsCtx.getUserManager().findByCAStr(caStr));
			} catch (GeneralSecurityException e) {
				throw new IdMException(ErrCode.USER_PASS_FAIL, "CA证书无效: " + e.getMessage());
			}
		}
		if (req instanceof ADTokenAuthnRequest) {
			String userName = idsCtx.getADTokenService().findUserName(((ADTokenAuthnRequest) req).getADToken());
			if (userName == null) {
				throw new IdMException(ErrCode.USER_PASS_FAIL, "AD令牌无效或已过期");
			}
			return usable(idsCtx.getUserManager().findByName(userName, req.getSourceName()));
		}
		// An unknown user gets the same message as a wrong password, while an inactive one gets
		// USER_NOT_ACTIVE.
		User user = usable(findUser(req));
		// 免密请求只由服务端为已登录的SSO会话构建
		if (!(req instanceof NoPasswordAuthnRequest)) {
			// Every remaining request other than NoPasswordAuthnRequest is cast to
			// DomainAuthnRequest for its password.
			checkPassword(user, ((DomainAuthnRequest) req).getPasswd(), req.getSourceName());
		}
		return user;
	}

	/** 按登录属性找用户: userName按用户源, userId按编号, 其它按同名的用户属性 */
	private User findUser(AbstractAuthnRequest req) throws IdMException {
		String type = req.getLoginType();
		String key = String.valueOf(req.getLoginKey());
		// The null test comes first because String.valueOf(null) gives "null"; a null or empty key
		// returns null, which usable turns into USER_PASS_FAIL.
		if (req.getLoginKey() == null || key.length() == 0) {
			return null;
		}
		if ("userName".equals(type)) {
			return idsCtx.getUserManager().findByName(key, req.getSourceName());
		}
		if ("userId".equals(type)) {
			return idsCtx.getUserManager().findById(StringHelper.parseInt(key));
		}
		// Any other type becomes a field name in the query, so it must be a letter followed by
		// word characters: "mobile" passes, "1x" or "a-b" is refused.
		if (type == null || !type.matches("[A-Za-z]\\w*")) {
			throw new IdMException(ErrCode.USER_PASS_FAIL, "登录方式[" + type + "]不正确");
		}
		return idsCtx.getDbAccessor().findObj(User.class, type, key);
	}

	private static User usable(User user) throws IdMException {
		if (user == null) {
			throw new IdMException(ErrCode.USER_PASS_FAIL, "用户名或密码错误");
		}
		if (!user.isActived()) {
			throw new IdMException(ErrCode.USER_NOT_ACTIVE, "用户[" + user.getUserName() + "]未启用");
		}
		return user;
	}

	/**
	 * 请求指明(外部)用户源时由该用户源的认证器认证; 用户保存在LDAP中时(userStore=LDAP)按ldap.properties的
	 * USER_AUTH_BY_BIND以用户DN绑定目录认证, 否则与目录中的口令比较; 保存在数据库中时以用户的salt加密口令后与保存的摘要比较
	 */
	private boolean passwordMatches(User user, String passwd, String sourceName) throws IdMException {
		// Internal source names skip the source lookup; an external source with an authenticator
		// checks the actual user name and decides alone.
		UserSource source = UserCreator.isInternalSource(sourceName) ? null : idsCtx.getSourceMgr().getUserSource(sourceName);
		if (source != null && source.getAuthenticator() != null) {
			return source.getAuthenticator().authenticate(UserCreator.getActualUserName(user.getUserName()), passwd);
		}
		LdapAccessor ldap = idsCtx.getLdapAccessor();
		if (ldap == null) {
			return idsCtx.getUIService().canPassLogin(user, passwd);
		}
		if (StringHelper.isEmpty(passwd)) {
			return false;
		}
		// Bind mode connects as the user's DN; otherwise the password must equal the value stored
		// on the user, and an empty password has already been refused.
		return ldap.authByBind() ? IDSLdapUtil.tryConnectByDN(String.valueOf(user.getIdOrDN()), passwd)
				: passwd.equals(user.getPasswd());
	}

	/** 校验口令(见passwordMatches); 记录当天输错的次数, 开启限制时超过上限即拒绝 */
	private void checkPassword(User user, String passwd, String sourceName) throws IdMException {
		IdentityServer server = idsCtx.getServer();
		String today = DateUtil.getCurrentDateTime("yyyy-MM-dd");
		// The stored count applies only if its date is today, so it resets daily without a write.
		// With max 5, a count of 4 dated today plus a wrong password saves 5 and throws the limit
		// code. The next try that day is refused here, before the password is checked.
		int errors = today.equals(user.getLastErrorPasswordDate()) ? user.getErrorPasswordCounter() : 0;
		boolean limited = server.isLimitMaxRetryPassword();
		int max = server.getAllowMaxRetryPasswordTimes();
		if (limited && errors >= max) {
			throw new IdMException(ErrCode.LIMIT_MAX_RETRY_PASSWORD_TIMES_BY_USER, "用户[" + user.getUserName()
					+ "]今天输错密码已达" + max + "次");
		}
		if (passwordMatches(user, passwd, sourceName)) {
			// The reset is written only when errors were counted today, avoiding an update on
			// every login.
			if (errors > 0) {
				user.setErrorPasswordCounter(0);
				idsCtx.getUserManager().updateUser(user);
			}
			return;
		}
		// The count and date are saved before the exception, even when no limit is on.
		user.setErrorPasswordCounter(errors + 1);
		user.setLastErrorPasswordDate(today);
		idsCtx.getUserManager().updateUser(user);
		if (limited && errors + 1 >= max) {
			throw new IdMException(ErrCode.USER_PASS_FAIL_AND_LIMIT_MAX_RETRY_PASSWORD_TIMES_BY_USER, "用户名或密码错误, 今天已输错"
					+ max + "次");
		}
		throw new IdMException(ErrCode.USER_PASS_FAIL, "用户名或密码错误");
	}
}
