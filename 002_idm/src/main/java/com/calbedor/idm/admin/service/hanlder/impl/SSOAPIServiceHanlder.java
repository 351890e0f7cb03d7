/*
 * Entry point for SSO API requests. It stores the SSO session id from the identity server on the
 * request, picks an identity provider by the request_type parameter and lets that provider process
 * the request. start creates and starts the IDP server that service depends on, and stop stops it.
 * When the IDP server is not running, or no provider matches, a small HTML status page is written
 * instead.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.saml.idp.core.IDPServer;
import com.calbedor.idm.saml.idp.core.IIdentityProvider;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * SSO同步认证系统处理方法
 * 
 */

public class SSOAPIServiceHanlder implements IServiceHandler {

	private static final Logger LOG = Logger
			.getLogger(SSOAPIServiceHanlder.class);

	private IDSContext idsCtx;
	private IdentityServer idmServer;	
	private IDPServer idpServer;	
	private String stauts = "stop";
	public SSOAPIServiceHanlder(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() {
		idmServer = idsCtx.getServer();		
		// A new IDP server is built on each start, so stop and getManagedInstance act on the one
		// created most recently.
		idpServer = new IDPServer(idsCtx);
		idpServer.start();
		stauts = "start";
		LOG.info(new StringBuilder("SSOAPIServiceHanlder init, ")
			.append("idmServer: ").append(idmServer)
			.append("; idpServer: ").append(idpServer)
			.toString());
	
	}
	
	@Override
	public void stop() {		
		idpServer.stop();
		stauts = "stop";
		LOG.info("SSOAPIServiceHanlder destroy");
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {	
		String ssoSessionId = idmServer.getSSOSessionId(request, response);
		// The session id is passed on as the request attribute idsSSOSessionId for the processing
		// that follows.
		request.setAttribute("idsSSOSessionId", ssoSessionId);
		
		String requestType = request.getParameter("request_type");
		LOG.info("ssoSessionId: "+ssoSessionId);
		LOG.info("requestType: "+requestType);
		
		if(!idpServer.isStarted()){
			LOG.warn("idpManager is not started , stop all operation");
			 showInfoPage(response, false);
			 return;
		}
		IIdentityProvider idp = idpServer.getIdentityProvider(requestType);
		// An unmatched request_type gets the green "in service" page, not an error status.
		if(idp == null){
			 LOG.warn("can not find  match  Identity provider!!");			
			 showInfoPage(response, true);
			 return;
		}
		try {
			idp.process(request,response);
		} catch (IdMException e) {
			LOG.error("idp processing error  ", e);
			 // IdMException is wrapped so the failure is raised to the servlet container as a
			 // ServletException.
			 throw new ServletException(e);
		}
	}
	
	private void showInfoPage(HttpServletResponse response,
			boolean onService) throws IOException{
		// The page is written in GBK. onService chooses between the green available message and
		// the red unavailable message.
		response.setContentType("text/html; charset=GBK");
		PrintWriter pw = response.getWriter();
		StringBuffer sb = new StringBuffer(256);
		sb.append("<HTML><HEAD><TITLE>Acme 身份服务器</TITLE></HEAD>");
		sb.append("<body>");
		if(onService){
			sb.append("<font size=5 color=\"green\">");
			sb.append("欢迎访问IDS, SSO API Server端目前正常提供服务!");
		}else{
			sb.append("<font size=5 color=\"red\">");
			sb.append("欢迎访问IDS, SSO API Server端目前无法提供服务，请检查运行环境和配置是否正确!");
		}
		sb.append("</font>");
		pw.println(sb);
		pw.println("</body></html>");		
	}

	@Override
	public Object getManagedInstance() {
		return idpServer;
	}

	@Override
	public String getStatus() {
		return stauts;
	}
}
