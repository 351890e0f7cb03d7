/*
 * Implements the view controller contract with an empty body, so a request sent to it changes
 * nothing and writes no response.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.view.IViewController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoAddTemplateController implements IViewController {

	public void handleRequest(HttpServletRequest request,
			                  HttpServletResponse response,
			                  IdentityServer idmServer) throws Exception {
	}
}
