/*
 * Holds a client's IP list, user agent and header dump as strings.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.util.StringHelper;

public class RequestInfo {

	private String ipList;

	private String userAgent;

	private String allHeaders;

	public String getIpList() {
		return ipList;
	}

	public void setIpList(String ipList) {
		this.ipList = ipList;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getAllHeaders() {
		return allHeaders;
	}

	/**
	 * Stores StringHelper.adjustLength(allHeaders, 800) rather than the raw argument, so the
	 * getter can return something other than what was passed.
	 */
	public void setAllHeaders(String allHeaders) {
		this.allHeaders = StringHelper.adjustLength(allHeaders, 800);
	}

}
