/*
 * Starts and stops the shared IdentityServer with the web application. init reuses the server
 * stored under the context attribute "idmServer", or creates and stores one. It then starts the
 * server with the real path of WEB-INF and publishes it through IdmServerFactory. destroy looks up
 * the same attribute and shuts that server down. LogExporterServlet reads the server from this
 * same attribute.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * 应用的启动servlet, 用于IdS的启动和关闭控制.
 */
public class IdSInitServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(IdSInitServlet.class); 
	
	public IdSInitServlet() {
		super();
	}
	
	/**
	 * @see javax.servlet.Servlet#init()
	 */ 
	@Override
	public void init() throws ServletException {
		super.init();
		LOG.info("init startup servlet start.");	
		ServletContext application = getServletContext();	 
		String webInfPath = application.getRealPath("/WEB-INF");
	
		IdentityServer idsServer = (IdentityServer) application
				.getAttribute("idmServer");
		if (idsServer == null) {
			idsServer = new IdentityServer();
			application.setAttribute("idmServer", idsServer);  
			LOG.info("application.setAttribute(idmServer) ok.");
		}
		try {
			idsServer.startServer(webInfPath);
			// This line runs only when startServer returns normally. After a start failure,
			// IdmServerFactory keeps whatever it held before, and the failure is logged but not
			// rethrown.
			IdmServerFactory.setIdmServer(idsServer);
		} catch (IdMException e) {
			LOG.error("TRS Identity Server start fail!", e);
		}
		LOG.info("init startup servlet end.");
	}
	
	/**
	 * @see javax.servlet.Servlet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		IdentityServer idsServer = (IdentityServer) this.getServletContext().getAttribute("idmServer");
		if (idsServer != null) {
			idsServer.shutdownServer();
		}
		if (LOG.isDebugEnabled())
			LOG.debug("destroy OK!");
	}
}
