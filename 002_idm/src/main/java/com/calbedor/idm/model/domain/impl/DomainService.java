/*
 * Finds domains by name through the DB accessor and keeps user–domain links through the
 * user-domain manager. Assigning a co-app instead writes the domain onto the CoApp and saves it
 * through the context's co-app manager. Unknown names raise IdMException code -14, worded with the
 * configurable display name for a domain.
 */
package com.calbedor.idm.model.domain.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserDomain;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.domain.IDomainService;
import com.calbedor.idm.model.domain.IUserDomainManager;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

/**
 * 域服务: 委托IUserDomainManager管理用户与域的关系.
 */
public class DomainService implements IDomainService {

	private final IDSContext idsCtx;

	private final IUserDomainManager userDomainManager;

	public DomainService(IDSContext idsCtx, IUserDomainManager userDomainManager) {
		this.idsCtx = idsCtx;
		this.userDomainManager = userDomainManager;
	}

	public Domain find(String domainName) throws IdMException {
		return idsCtx.getDbAccessor().findObj(Domain.class, "name", domainName);
	}

	private Domain findExisting(String domainName) throws IdMException {
		Domain domain = find(domainName);
		if (domain == null) {
			throw new IdMException(-14, getDomainMetaName() + "[" + domainName + "]不存在!");
		}
		return domain;
	}

	public Domain getDomain(User user) throws IdMException {
		List<UserDomain> userDomains = userDomainManager.list(user);
		// A user with no links, whether the list is null or empty, falls back to the row flagged
		// defaultDomain.
		if (userDomains == null || userDomains.isEmpty()) {
			return idsCtx.getDbAccessor().findObj(Domain.class, "defaultDomain", Boolean.TRUE);
		}
		// With several links, only the first one is used.
		return find(userDomains.get(0).getDomainName());
	}

	public void assign(User user, String domainName) throws IdMException {
		Domain domain = findExisting(domainName);
		// The link is added only when missing, so repeated assigns don't duplicate it.
		if (!userDomainManager.isConfirm(user, domain)) {
			userDomainManager.add(user, domain);
		}
	}

	/** 域名为空时应用不属于任何域; 应用连同所属的域一起存入缓存 */
	public void assign(CoApp coApp, String domainName) throws IdMException {
		// An empty name clears the app's domain. A non-empty unknown name throws before the app is
		// touched.
		Domain domain = StringHelper.isEmpty(domainName) ? null : findExisting(domainName);
		coApp.setDomainName(domain == null ? null : domain.getName());
		coApp.setDomain(domain);
		idsCtx.getCoAppManager().update(coApp);
	}

	public void confirm(User user, Domain domain) throws IdMException {
		if (domain != null && !userDomainManager.isConfirm(user, domain)) {
			userDomainManager.add(user, domain);
		}
	}

	public boolean canAccess(User user, CoApp coApp) throws IdMException {
		Domain domain = coApp == null ? null : coApp.getDomain();
		// Access is granted when the app is null or has no domain, when its domain is the default,
		// or when the user is linked to it. Otherwise this throws and never returns false.
		if (domain == null || domain.isDefaultDomain() || userDomainManager.isConfirm(user, domain)) {
			return true;
		}
		throw new IdMException("用户[" + user.getUserName() + "]不属于应用[" + coApp.getCoAppName() + "]所在的"
				+ getDomainMetaName() + "[" + domain.getName() + "]");
	}

	public String getDomainMetaName() {
		// The display name for the domain concept comes from global config key
		// sys.domain.metadata_name, with 域 as the default.
		return idsCtx.getGlobalConfigMgr().getConfigValue("sys.domain.metadata_name", "域");
	}
}
