/*
 * Holds what every authentication request shares: the user source, target application and client
 * IP set at construction. It also holds a per-request listener that IdMAuthenticator calls with
 * the result, and an extra-data map. Subclasses define the user lookup through getLoginType and
 * getLoginKey.
 */
package com.calbedor.idm.model.auth.request;

import com.calbedor.idm.model.session.listener.DefaultAuthListener;
import com.calbedor.idm.model.session.listener.IAuthListener;
import com.calbedor.idm.util.RequestContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 认证请求的基类: 登录来源(用户源)、目标应用和客户端IP.
 */
public abstract class AbstractAuthnRequest implements IAuthnRequest {

	protected String sourceName;
	protected String destCoApp;
	protected String authClientIP;
	private RequestContext requestContext;
	/**
	 * Each request owns its own DefaultAuthListener, and with no setter the listener is fixed at
	 * creation.
	 */
	private final IAuthListener authListener = new DefaultAuthListener();
	private final Map<String, Object> extraData = new HashMap<String, Object>();

	public AbstractAuthnRequest(String sourceName, String destCoApp, String authClientIP) {
		this.sourceName = sourceName;
		this.destCoApp = destCoApp;
		this.authClientIP = authClientIP;
	}

	/** 登录方式: 0为用户名/密码, 1为CA证书 */
	public abstract int getAuthBy();

	/** 查找用户所用的属性名, 如userName */
	public abstract String getLoginType();

	/** 查找用户所用的属性值 */
	public abstract Object getLoginKey();

	public String getSourceName() {
		return sourceName;
	}

	public String getDestCoApp() {
		return destCoApp;
	}

	public String getAuthClientIP() {
		return authClientIP;
	}

	public void setRequestCotext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	/** 附加数据, 如发起认证的HttpServletRequest */
	public void addExtraData(String key, Object value) {
		extraData.put(key, value);
	}

	public IAuthListener getAuthListener() {
		return authListener;
	}
}
