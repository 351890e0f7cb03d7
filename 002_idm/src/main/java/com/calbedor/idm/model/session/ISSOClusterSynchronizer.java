/*
 * Receives the session changes that other cluster nodes broadcast, one method per message type,
 * and applies them to the local session store. SSOSessionDatabase implements it with the same
 * internal steps its local methods use but skips the listener callback, so applying a message does
 * not trigger another broadcast.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.ha.message.PasswordErrorMessage;
import com.calbedor.idm.ha.message.SessionAccessMessage;
import com.calbedor.idm.ha.message.SessionBindLoginMessage;
import com.calbedor.idm.ha.message.SessionCoBindMessage;
import com.calbedor.idm.ha.message.SessionCoLoginMessage;
import com.calbedor.idm.ha.message.SessionCoLogoutMessage;
import com.calbedor.idm.ha.message.SessionCoTimeoutMessage;
import com.calbedor.idm.ha.message.SessionLoginMessage;
import com.calbedor.idm.ha.message.SessionLogoutMessage;
import com.calbedor.idm.ha.message.SessionNewMessage;
import com.calbedor.idm.ha.message.SessionTimeoutMessage;
import com.calbedor.idm.ha.message.SessionUpdateMessage;
import com.calbedor.idm.ha.message.SyncSessionMessage;
import com.calbedor.idm.ha.message.VerifyCodeMessage;

/**
 * 在本节点上应用其它节点传来的会话变更; 应用时不再通知集群.
 */
public interface ISSOClusterSynchronizer {

	/**
	 * In SSOSessionDatabase an id already present locally is left untouched.
	 */
	void createNew(SessionNewMessage message);

	void login(SessionLoginMessage message);

	void logout(SessionLogoutMessage message);

	void timeout(SessionTimeoutMessage message);

	void bindLogin(SessionBindLoginMessage message);

	void coBind(SessionCoBindMessage message);

	void coLogin(SessionCoLoginMessage message);

	/**
	 * In SSOSessionDatabase, coLogout and coTimeout apply the identical removal; only the message
	 * type differs.
	 */
	void coLogout(SessionCoLogoutMessage message);

	void coTimeout(SessionCoTimeoutMessage message);

	void setVerifyCode(VerifyCodeMessage message);

	void setPasswordErrorTimes(PasswordErrorMessage message);

	void update(SessionUpdateMessage message);

	void updateAccessedTime(SessionAccessMessage message);

	/** 新节点加入时收到的一批会话 */
	void appendSyncReceived(SyncSessionMessage message);
}
