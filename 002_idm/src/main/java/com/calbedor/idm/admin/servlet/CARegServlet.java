/*
 * Starts registration with a client certificate. The validated certificate string is looked up
 * against existing users, and only a certificate not yet bound to any user is passed on, as the
 * caStr request attribute, to the registration page regUser.jsp. A certificate already in use, or
 * any failure while validating or looking it up, ends in a ServletException.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CARegServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(CARegServlet.class);
    
    private IdentityServer idsServer;
    private IDSContext idsCtx;
    

    protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
	    // print request info
	    if (LOG.isDebugEnabled()) {LOG.debug(RequestUtil.getRequestInfo(request));}

        // idsCtx is read again from the server on every request rather than once in init.
        this.idsCtx = idsServer.getModelService();
        String caStr = null;
        User user = null;
        try {
			caStr = idsCtx.getCAAuther().getValidCAStr(request);
			user = idsCtx.getUserManager().findByCAStr(caStr);
		} catch (Exception e) {
			LOG.error("证书验证失败", e);
			throw new ServletException("证书验证失败!", e);
		}
        // Registration needs an unused certificate, so finding a user is the error case here, the
        // reverse of the check in CALoginServlet.
        if(user != null) {
        	LOG.error("用户提交一个已经使用过的证书");
        	throw new ServletException("该证书已被使用! 重新打开浏览器选择新的证书！<br>该证书DN为" + caStr);
        }
        request.setAttribute("caStr", caStr);
        request.getRequestDispatcher("/admin/userhome/regUser.jsp").forward(request, response);
    }
    
    public void init(ServletConfig sc) throws ServletException {
        super.init(sc);
        // init only stores the server; idsCtx is set per request in service.
        this.idsServer = (IdentityServer)getServletContext().getAttribute("idmServer");
        LOG.info("idsServer=" + idsServer);
    }
}
