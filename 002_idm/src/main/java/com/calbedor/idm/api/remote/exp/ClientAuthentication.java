/*
 * Contract for deciding whether an incoming servlet request comes from an accepted client.
 */
package com.calbedor.idm.api.remote.exp;

import javax.servlet.http.HttpServletRequest;

public interface ClientAuthentication
{
	public boolean clientAuthenticate(HttpServletRequest request);
}
