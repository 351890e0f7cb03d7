/*
 * Result object that PureClient fills either with a status, a case-insensitive header map and a
 * trimmed body, or with a Throwable when the request never completed. The error form leaves
 * statusCode at 0 and the headers null, so isFail is true for it as well as for any status outside
 * 200 to 399.
 */
package com.calbedor.idm.http;

import java.util.Map;

/**
 * 一次HTTP请求的结果: 状态码、响应头、响应体, 或请求失败时的异常.
 */
public class Response {

	private String requestURL;

	private int statusCode;

	private Map responseHeaders;

	/**
	 * Starts as "" so the body getters never return null, even for the error form or a null body.
	 */
	private String body = "";

	private Throwable error;

	/** 请求未能完成(URL非法或发送时出错). */
	public Response(String requestURL, Throwable error) {
		this.requestURL = requestURL;
		this.error = error;
	}

	/**
	 * Package-private: only PureClient builds successful responses.
	 */
	Response(String requestURL, int statusCode, Map responseHeaders, String body) {
		this.requestURL = requestURL;
		this.statusCode = statusCode;
		this.responseHeaders = responseHeaders;
		if (body != null)
			this.body = body.trim();
	}

	/** 出错或状态码不是2xx/3xx. */
	public boolean isFail() {
		return error != null || !statusCodeIsFine();
	}

	public boolean statusCodeIsFine() {
		// Example: 302 counts as fine; 404, 500 and the 0 of an error response do not.
		return statusCode >= 200 && statusCode < 400;
	}

	public String getExceptionInfo() {
		return error == null ? null : error.toString();
	}

	public String getMainInfo() {
		// Same trimmed body as getResponseBodyAsTrimStr.
		return body;
	}

	public String getResponseBodyAsTrimStr() {
		return body;
	}

	public Throwable getError() {
		return error;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map getResponseHeaders() {
		return responseHeaders;
	}

	public String toString() {
		return new StringBuilder("Response[url=").append(requestURL).append(", status=").append(statusCode)
				.append(", error=").append(error).append("]").toString();
	}
}
