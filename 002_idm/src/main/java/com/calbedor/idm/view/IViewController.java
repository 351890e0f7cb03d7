/*
 * Contract for a web view controller: handle one HTTP request with access to the identity server.
 */
package com.calbedor.idm.view;

import com.calbedor.idm.IdentityServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IViewController {

	public void handleRequest(HttpServletRequest request,HttpServletResponse response,IdentityServer idmServer) throws Exception ;
 
}
