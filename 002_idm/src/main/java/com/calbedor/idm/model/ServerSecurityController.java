/*
 * Checks remote API callers by application. beforeAccept(appName, machineIP) looks the application
 * up through the context's CoAppManager. It accepts the call only if the application exists and
 * its allowed-IP rule admits the source address. start and stop only set and clear a flag, which
 * isStarted reports.
 */
package com.calbedor.idm.model;

import com.calbedor.idm.common.ISecurityController;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 服务器端的应用接入安全控制器: 远程API(APIServletIPSecurity)受理请求前, 校验调用的应用是否存在、
 * 请求来源地址是否在该应用的允许IP之内. 数据的签名、加密和服务器密钥未提供.
 */
public class ServerSecurityController implements ISecurityController {

	/**
	 * Source of the CoAppManager used for every application lookup; it is supplied once by the
	 * constructor.
	 */
	private IDSContext idsCtx;

	/**
	 * Lifecycle flag; it stays false until start is called.
	 */
	private boolean started;

	public ServerSecurityController(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * @param appName
	 *            应用名
	 * @param machineIP
	 *            请求来源的IP地址
	 * @return 存在且允许该地址接入的应用
	 * @throws IdMException
	 *             应用不存在或地址不在允许IP之内
	 */
	public CoApp beforeAccept(String appName, String machineIP) throws IdMException {
		// The lookup is by name. A missing application is rejected before its IP rule is
		// consulted, so an unknown name always reports nonexistence rather than an IP refusal.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(appName);
		if (coApp == null) {
			throw new IdMException("coApp[" + appName + "] not exist!");
		}
		// The CoApp's isValidIP decides whether the address matches; machineIP is passed exactly
		// as received.
		if (!coApp.isValidIP(machineIP)) {
			throw new IdMException("IP[" + machineIP + "] is not allowed by coApp[" + appName + "]!");
		}
		return coApp;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public CoApp beforeAccept(String appid, String appkey, int type) throws IdMException {
		throw new UnsupportedOperationException();
	}

	public String beforeAccept(String data, String signature, String appid, String appkey, int type) throws IdMException {
		throw new UnsupportedOperationException();
	}

	public String beforeAccept(String data, String signature, String appid, String appkey) throws IdMException {
		throw new UnsupportedOperationException();
	}

	public String beforeAccept(String data, String signature, String appid, String appkey, String nonce, int type)
			throws IdMException {
		throw new UnsupportedOperationException();
	}

	public String beforeAccept(String data, String signature, String appid, String appkey, String nonce)
			throws IdMException {
		throw new UnsupportedOperationException();
	}

	public String[] beforeSend(String data, String appid) throws IdMException {
		throw new UnsupportedOperationException();
	}

	public PublicKey getServerPublicKey() throws IdMException {
		throw new UnsupportedOperationException();
	}

	public String getServerPublicKeyData() {
		throw new UnsupportedOperationException();
	}

	public PrivateKey getServerPrivateKey() throws IdMException {
		throw new UnsupportedOperationException();
	}
}
