/*
 * Builds a local request context from five fields of an operation record's JSON, renaming them on
 * the way: operationIP becomes clientIP, operationTime ClientTime, coSessionId ClientSessionId,
 * referURL ReferURL and operationURI Uri. Any failure gives null, so callers must accept a null
 * context.
 */
package com.calbedor.idm.api.v5.user.useroperation;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.util.RequestContext;

import java.util.HashMap;
import java.util.Map;

public class UserOperationRecordUtil {
	/**
	 * 根据json字符串生成请求上下文
	 */
	public static RequestContext buildRequestContextByJson(String jsonMsg){
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			String clientIP = JSONUtil.getValue(jsonMsg, "operationIP");
			String coSessionId = JSONUtil.getValue(jsonMsg, "coSessionId");
			String operateTime = JSONUtil.getValue(jsonMsg, "operationTime");
			String referURL = JSONUtil.getValue(jsonMsg, "referURL");
			String operationURI = JSONUtil.getValue(jsonMsg, "operationURI");
			parameters.put("clientIP", clientIP);
			parameters.put("ClientTime", operateTime);
			parameters.put("ClientSessionId", coSessionId);
			parameters.put("ReferURL", referURL);
			parameters.put("Uri", operationURI);
			return RequestContext.getLocalRequestContext(parameters,null);
		} catch (Throwable e) {
			return null;
		}
	}
}
