/*
 * Redirects visitors to the user registration page and passes the registration source along
 * Base64-encoded in regFlg. It also lets a caller reload the mapping held by CoAppRegMap. init
 * loads that mapping from WEB-INF/coAppRegMap.properties. service first refuses any request
 * without a Referer. For idscmd=reloadRegMap it reloads from the same file and returns without
 * writing a response; every other request is redirected.
 */
package com.calbedor.idm.admin.servlet.extra;

import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CoAppRegUserServlet extends HttpServlet {

    private static final long serialVersionUID = 6720705601069837795L;
                                                      
    private static final String CMD_RELOAD_REGMAP = "reloadRegMap";
    private static final String URLPARAM_REGFROM = "regFrom";
    private static final String URLPARAM_CMD = "idscmd";
    
    private static final Logger logger =Logger.getLogger(CoAppRegUserServlet.class);
    
    /** (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String referUrl = RequestUtil.getReferUrl(request);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("[request]")
                .append(request.getRequestURI())
                .append(", refer=").append(referUrl).toString());
        }
        // A request with a missing, empty or blank Referer is refused, so this page cannot be
        // opened directly.
        if (referUrl == null || referUrl.trim().length() == 0) {
            throw new ServletException("您无权直接访问此页!");
        }
        String cmd = request.getParameter(URLPARAM_CMD);
        if (cmd != null && cmd.trim().length() > 0) {
            // Any other non-blank idscmd value is ignored, and the request goes on to the redirect
            // below.
            if (CMD_RELOAD_REGMAP.equals(cmd)) {
                // This reload swaps the static table that CoAppRegMap shares with every caller in
                // the webapp.
                CoAppRegMap.init(getServletContext().getRealPath("/WEB-INF/coAppRegMap.properties"));
                return;
            }  
        }
        String regFrom = request.getParameter(URLPARAM_REGFROM);
        StringBuffer buf = new StringBuffer(96);
        buf.append(request.getContextPath());
        buf.append("/admin/userhome/regUser.jsp");
        // A blank or missing regFrom redirects to the bare page URL with no query string.
        if (regFrom != null && regFrom.trim().length() > 0) {
            buf.append("?regFlg=");
            buf.append(Base64Util.encode(regFrom));
        }
        response.sendRedirect(buf.toString());
    }

    /** (non-Javadoc)
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException {
        super.init();
        CoAppRegMap.init(getServletContext().getRealPath("/WEB-INF/coAppRegMap.properties"));
    }

}
