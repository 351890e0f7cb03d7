/*
 * Shared base for WeChat actions. The subclass finds the owning app, the raw body is read, and it
 * is decrypted only when that app has an algorithm configured. Both results are returned in a map.
 * setIDSContext forwards to the inherited setContext.
 */
package com.calbedor.idm.api.v5.weixin;

import com.calbedor.idm.api.v5.HTTPAPIBaseAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 微信动作基类: 请求体按所属应用的加密设置解密, 响应按应用的加密设置加密(同HTTP API)
 */
public abstract class BaseWeixinAction extends HTTPAPIBaseAction implements IWeixinAction {

	public void setIDSContext(IDSContext idsCtx) {
		setContext(idsCtx);
	}

	/** 请求所属的应用, 找不到时返回null */
	protected abstract CoApp findCoApp(HttpServletRequest request) throws IdMException;

	/**
	 * 读取请求体; 所属应用设置了加密算法时按"摘要&密文"格式解密并校验摘要.
	 * @return "body"为明文请求体, "CoApp"为所属应用(可能为null)
	 */
	protected Map<String, Object> decryptRequestBody(HttpServletRequest request) throws IdMException {
		// The app is looked up first because the decryption decision depends on it.
		CoApp coApp = findCoApp(request);
		// A missing body becomes an empty string, so the later steps never see null.
		String body = StringHelper.avoidNull(RequestUtil.getRequestBody(request));
		if (coApp != null && StringHelper.isNotEmpty(coApp.getAlgorithm())) {
			// Decrypts using the request's declared character encoding. With no app, or an app
			// without an algorithm, the body passes through as read.
			body = decryptRequest(body, coApp, request.getCharacterEncoding());
		}
		Map<String, Object> result = new HashMap<String, Object>();
		// The keys "body" and "CoApp" are the ones IDSWeixinAction.parse reads back.
		result.put("body", body);
		result.put("CoApp", coApp);
		return result;
	}
}
