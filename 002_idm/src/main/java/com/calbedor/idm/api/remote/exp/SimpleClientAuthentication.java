/*
 * Accepts or rejects a request by matching its remote host string against an allow list that is
 * read from the identity server when the object is constructed. An empty list accepts every
 * client.
 */
package com.calbedor.idm.api.remote.exp;

import com.calbedor.idm.IdentityServer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SimpleClientAuthentication implements ClientAuthentication
{

	/**
	 * The list is static, so each new instance replaces it for all instances.
	 */
	private static List allowIPList;

	public SimpleClientAuthentication(IdentityServer idmServer)
	{
		allowIPList = initLegalClientIP(idmServer);
	}

	public boolean clientAuthenticate(HttpServletRequest request)
	{
		String clientIP = request.getRemoteHost();
		// An empty list means no restriction; otherwise the host string must be contained in the
		// list exactly.
		if (allowIPList.size() != 0)
			if (!allowIPList.contains(clientIP))
				return false;
		return true;
	}

	public List initLegalClientIP(IdentityServer idmServer)
	{
		List allowIPList = idmServer.getLegalClientIP();
		return allowIPList;
	}
}
