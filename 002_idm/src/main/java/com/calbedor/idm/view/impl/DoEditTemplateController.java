/*
 * Implements the view-controller contract with an empty handler, so requests routed here change
 * nothing and write no response.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.view.IViewController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoEditTemplateController implements IViewController {

	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response, IdentityServer idmServer) throws Exception {

		
	}

}
