/*
 * Keeps OAuth records in one in-memory list guarded by the instance lock. Expired records are
 * removed whenever add or a lookup runs; update and delete do not remove them. A single private
 * search serves all four lookups and picks the compared field by a numeric mode. The
 * server-and-session lookup creates an anonymous record with the guest lifetime when nothing
 * matches.
 */
package com.calbedor.idm.model.oauth.impl;

import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.oauth.IOAuthInfoManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 内存中的OAuth认证信息. 过期(最后修改时刻加有效时长已过)的信息在每次存取时清除.
 * 授权码存于accessTokenSecret(见CXFOAuthDataProvider).
 */
public class OAuthInfoManager implements IOAuthInfoManager {

	private final IDSContext idsCtx;

	private final List<OAuthInfo> infos = new ArrayList<OAuthInfo>();

	public OAuthInfoManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public synchronized void add(OAuthInfo oAuthInfo) throws IdMException {
		purgeExpired();
		infos.add(oAuthInfo);
	}

	public synchronized void update(OAuthInfo oAuthInfo) throws IdMException {
		// Presence is checked by reference: the same object is left as is, but an equal yet
		// distinct copy is appended as a second entry.
		if (!containsSame(oAuthInfo)) {
			infos.add(oAuthInfo);
		}
	}

	public synchronized void delete(OAuthInfo oAuthInfo) throws IdMException {
		for (Iterator<OAuthInfo> it = infos.iterator(); it.hasNext();) {
			if (it.next() == oAuthInfo) {
				it.remove();
			}
		}
	}

	/**
	 * This method is not synchronized itself, but the private find it calls is.
	 */
	public OAuthInfo find(String accessToken) throws IdMException {
		return accessToken == null ? null : find(0, accessToken, null);
	}

	public synchronized OAuthInfo find(String oauthServerName, String ssoSessionId) throws IdMException {
		OAuthInfo info = find(1, oauthServerName, ssoSessionId);
		// If either key is null, null is returned instead of creating a record with a missing key.
		if (info == null && oauthServerName != null && ssoSessionId != null) {
			info = new OAuthInfo();
			long now = System.currentTimeMillis();
			info.setOauthServerName(oauthServerName);
			info.setSsoSessionId(ssoSessionId);
			info.setTokenCreatedTime(now);
			info.setTokenLastModifiedTime(now);
			info.setSessionType(OAuthInfo.SESSION_TYPE_ANONYMOUS);
			// New records start as anonymous; with the default guest setting of 30 minutes, the
			// lifetime is 1,800,000 ms.
			info.setTokenExpiryTime(getExpiryTimeAsMillis(OAuthInfo.SESSION_TYPE_ANONYMOUS));
			infos.add(info);
		}
		return info;
	}

	public OAuthInfo findByClientId(String clientId, String ssoSessionId) throws IdMException {
		return find(2, clientId, ssoSessionId);
	}

	public OAuthInfo findByCode(String code) throws IdMException {
		return code == null ? null : find(3, code, null);
	}

	/** by: 0访问令牌, 1认证站点和会话, 2客户端和会话, 3授权码 */
	private synchronized OAuthInfo find(int by, String key, String ssoSessionId) {
		purgeExpired();
		for (OAuthInfo info : infos) {
			String value = by == 0 ? info.getAccessToken() : by == 1 ? info.getOauthServerName()
					: by == 2 ? info.getClientId() : info.getAccessTokenSecret();
			// Modes 0 and 3 match on the key alone. Modes 1 and 2 also need an equal, non-null
			// session id, so a null session never matches in those modes.
			if (key != null && key.equals(value)
					&& (by == 0 || by == 3 || ssoSessionId != null && ssoSessionId.equals(info.getSsoSessionId()))) {
				return info;
			}
		}
		return null;
	}

	private boolean containsSame(OAuthInfo oAuthInfo) {
		for (OAuthInfo info : infos) {
			if (info == oAuthInfo) {
				return true;
			}
		}
		return false;
	}

	private void purgeExpired() {
		long now = System.currentTimeMillis();
		for (Iterator<OAuthInfo> it = infos.iterator(); it.hasNext();) {
			OAuthInfo info = it.next();
			// A lifetime of zero or less never expires. For example, a record modified at t=1,000
			// ms with a 1,800,000 ms lifetime is removed once now exceeds 1,801,000.
			if (info.getTokenExpiryTime() > 0 && info.getTokenLastModifiedTime() + info.getTokenExpiryTime() < now) {
				it.remove();
			}
		}
	}

	/** 与SSO会话的闲置超时一致(配置单位为分钟) */
	public long getExpiryTimeAsMillis(String sessionType) {
		if (OAuthInfo.SESSION_TYPE_LOGINED.equals(sessionType)) {
			// The default of 720 minutes gives 43,200,000 ms. Any session type other than logined,
			// including null, uses the guest setting.
			return idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.ssoSession.logined.timeoutInterval", 720) * 60 * 1000L;
		}
		return idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.ssoSession.guest.timeoutInterval", 30) * 60 * 1000L;
	}
}
