/*
 * Extends the ordinary login controller so that a domain authentication request first checks
 * whether the named user exists in the requested user source. If the user is absent, the first
 * matching user from the configured JIT source is copied into IDS before the parent's
 * authentication runs. Other request types, and domain requests with an empty user name, go
 * straight to the parent.
 */
package com.calbedor.idm.model.login;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.DomainAuthnRequest;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;
import com.calbedor.idm.model.usersource.accessor.IUserSourceAccessor;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 即时(JIT)登录: 用户尚不在IDS中时, 先从JIT数据源(用户源sys.login.jit.sourceName)导入再认证.
 */
public class JitLoginController extends LoginController {

	private static final Logger LOG = Logger.getLogger(JitLoginController.class);

	/**
	 * One importer exists per controller; as an inner class it reads idsCtx from the enclosing
	 * controller.
	 */
	private final JitUserManager jitUserManager = new JitUserManager();

	public JitLoginController(IDSContext idsCtx) {
		super(idsCtx);
	}

	public JitUserManager getJitUserManager() {
		return jitUserManager;
	}

	public IAuthnResult authenticate(IAuthnRequest request) throws IdMException {
		if (request instanceof DomainAuthnRequest) {
			DomainAuthnRequest domainRequest = (DomainAuthnRequest) request;
			String userName = domainRequest.getUserName();
			if (!StringHelper.isEmpty(userName)
					&& idsCtx.getUserManager().findByName(userName, domainRequest.getSourceName()) == null) {
				// The import runs before authentication so that the parent authenticator can find
				// the new user. If the JIT source has no match, nothing is added and
				// authentication still runs. If the configured JIT source does not exist, an
				// exception is thrown and authentication is skipped.
				jitUserManager.saveUserFromJitResourceToIDS(userName);
			}
		}
		return super.authenticate(request);
	}

	public class JitUserManager {

		/** 在JIT数据源中按用户名找到用户并保存到IDS; 找不到时不做任何事 */
		public void saveUserFromJitResourceToIDS(String userName) throws IdMException {
			String sourceName = idsCtx.getGlobalConfigMgr().getConfigValue("sys.login.jit.sourceName", "");
			IUserSourceAccessor accessor = idsCtx.getSourceMgr().getSourceAccessor(sourceName);
			if (accessor == null) {
				throw new IdMException("JIT数据源[" + sourceName + "]不存在");
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("userName", userName);
			// This asks for at most one row starting at offset 0. Only that first match is saved,
			// with null as the second argument to addUser.
			PagedList users = accessor.searchSourceUsers(false, params, 0, 1);
			if (users == null || users.getItems() == null || users.getItems().isEmpty()) {
				LOG.info("user[" + userName + "] not found in jit source[" + sourceName + "]");
				return;
			}
			idsCtx.getUserManager().addUser((User) users.getItems().get(0), null);
			LOG.info("user[" + userName + "] saved from jit source[" + sourceName + "]");
		}
	}
}
