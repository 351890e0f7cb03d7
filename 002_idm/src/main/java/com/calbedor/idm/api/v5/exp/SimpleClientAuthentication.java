/*
 * Admits a request when the legal client IP list from the identity server is empty, or when the
 * list contains the request's remote host value.
 */
package com.calbedor.idm.api.v5.exp;

import com.calbedor.idm.IdentityServer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SimpleClientAuthentication implements ClientAuthentication {	
	/**
	 * Static, so each new instance replaces the list that every instance checks.
	 */
	private static List allowIPList;
	
	public SimpleClientAuthentication(IdentityServer idmServer) {
		allowIPList = initLegalClientIP(idmServer);
	}
	
	public boolean clientAuthenticate(HttpServletRequest request) {
		String clientIP = request.getRemoteHost();
		if (allowIPList.size() != 0) {
			if (!allowIPList.contains(clientIP)) {
				return false;
			}
		}
		return true;
	}
	
	public List initLegalClientIP(IdentityServer idmServer){
		List allowIPList = idmServer.getLegalClientIP();
		return allowIPList;

	}
}
