/*
 * Callbacks through which the session store reports each local change, keyed by SSO session id
 * plus co-application details where relevant. The listener also sends cluster messages and exposes
 * the synchronizer that applies messages from peers.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.ha.message.ClusterMessage;

/**
 * 会话库的变更监听者: 会话库中每次本地变更(新建、登录、注销、超时等)都回调一个on...方法.
 */
public interface ISSODatabaseListener {

	void onCreateNew(String ssoSessionId, String clientIP);

	/**
	 * The argument order differs from ISSOSessionDatabase.login: here loginBy comes before
	 * loginUserSource.
	 */
	void onLogin(String ssoSessionId, String loginUserName, String clientIP, int loginBy, String loginUserSource);

	void onLogout(String ssoSessionId);

	void onTimeout(String ssoSessionId);

	void onBindLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName);

	void onCoBind(String ssoSessionId, String coAppName, String coSessionId);

	void onCoLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName);

	void onCoLogout(String ssoSessionId, String coAppName, String coSessionId);

	void onCoTimeout(String ssoSessionId, String coAppName, String coSessionId);

	void onVerifyCode(String ssoSessionId, String verifyCode);

	void onPasswordError(String ssoSessionId, int passwordErrorTimes);

	/** 把变更通知给集群中的其它节点 */
	void sendNotification(ClusterMessage message);

	/** 应用其它节点传来的变更的同步器; 没有时为null */
	ISSOClusterSynchronizer getSSOClusterSynchronizer();
}
