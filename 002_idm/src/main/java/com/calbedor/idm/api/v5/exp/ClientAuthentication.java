/*
 * Contract that decides whether the client of an HTTP request may call the API.
 */
package com.calbedor.idm.api.v5.exp;

import javax.servlet.http.HttpServletRequest;

public interface ClientAuthentication {
	public boolean clientAuthenticate(HttpServletRequest request);
}
