/*
 * Classifies a request's servlet path for the single-sign-on filter by comparing it with URI lists
 * that the IAgent supplies. Registration, logout, verify-only and local login-action paths must
 * match exactly, while ignored paths match by prefix. needIgnore can also answer a request itself:
 * it forwards agent pages to an internal location, or sends an error when no dispatcher is found.
 * Every check reads its list from the agent on each call instead of caching it, so the agent
 * reference is the only state held. Callers must pass a non-null servletPath, since each method
 * calls equals, trim or startsWith on it.
 */
package com.calbedor.idm.client.filter;

import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 对客户的各种环节进行过滤。
 */
public class SSOFilterProcessor {
    private static final Logger LOG = Logger.getLogger(SSOFilterProcessor.class);
    /**
     * Source of every URI list and property used here; set once by the constructor and never
     * replaced.
     */
    private IAgent agent;
    /**
     * 构造对象
     * @param agent
     */
    public SSOFilterProcessor(IAgent agent) {
        this.agent = agent;
    }

    /**
     * 判断是否是用户注册请求
     */
    protected boolean isRegRequest(HttpServletRequest req) {
        // Compares the request's own servlet path, not a caller-supplied one; a null list means no
        // request counts as a registration request.
        String[] regUserURIs = agent.getRegUserURIs();
        if (regUserURIs != null) {
            String servletPath = req.getServletPath();
            for (int i = 0; i < regUserURIs.length; i++) {
                if (servletPath.equals(regUserURIs[i]))
                    return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Returns true when the filter should not apply SSO handling, either because the response was
     * already produced here or because the path is blank, under /WEB-INF/, or starts with a
     * configured ignore prefix. When mustProcess is true it returns false before any of these
     * checks.
     */
    public boolean needIgnore(String servletPath, HttpServletRequest req, HttpServletResponse resp, boolean mustProcess)throws ServletException, IOException {
        if(mustProcess) return false;
        String[] ignoreUrlPrefixes = agent.getIgnoreUrlPrefixes();
        // Both tests must hold: the passed path starts with /idsAgents/ and the request's servlet
        // path ends in .jsp. For example, /idsAgents/status.jsp is served from
        // /WEB-INF/idsAgentPages/ followed by whatever RequestUtil.getCurrentPage returns.
        if (servletPath.startsWith("/idsAgents/") && req.getServletPath().endsWith(".jsp")) {
            String agentJsp = new StringBuffer("/WEB-INF/idsAgentPages/").append(RequestUtil.getCurrentPage(
                    req)).toString();
            RequestDispatcher rdDug = req.getRequestDispatcher(agentJsp);
            if (rdDug != null)
                rdDug.forward(req, resp);
            else
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        new StringBuffer("[IDSAgent]page not found: ").append(agentJsp).toString());
            // Returns true after either the forward or the error, because the response is already
            // handled and the caller must not process it further.
            return true;
        }
        // Whitespace-only paths count as blank here and are skipped.
        if (servletPath.trim().length() == 0)
            return true;
        // /WEB-INF/ paths are skipped and logged; the check runs before the configured prefixes,
        // so it applies even when no prefix list exists.
        if (servletPath.startsWith("/WEB-INF/")) {
            LOG.info(new StringBuffer("ignore /WEB-INF/*. fullPath=").append(servletPath).toString());
            return true;
        }
        // Prefix match, so a prefix /static/ skips /static/a.css; the first matching prefix ends
        // the loop, and a null list skips nothing.
        if (ignoreUrlPrefixes != null) {
            for (int i = 0; i < ignoreUrlPrefixes.length; i++) {
                if (servletPath.startsWith(ignoreUrlPrefixes[i]))
                    return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * 判断是否是注销请求
     */
    public boolean isLogoutRequest(String servletPath) {
        // Logout needs an exact match, so /logout/x does not match a configured /logout; a null
        // list means nothing is a logout request.
        String[] logoutURIs = agent.getLogoutURIs();
        if (logoutURIs != null) {
            for (int i = 0; i < logoutURIs.length; i++) {
                if (servletPath.equals(logoutURIs[i]))
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 判断是否只是验证用户是否单点登录
     */
    public boolean isVerifyButNotLoginRequest(String servletPath) {
        // A blank path is never verify-only, and this is decided before the property is read.
        if (servletPath.trim().length() == 0) {
            return false;
        }
        // The property verifyButNotLogin.uri holds a comma-separated list; with /a,/b only the
        // exact paths /a and /b match.
        String[] justVerifyPrefixes = StringHelper.split(agent.getProperty(
                "verifyButNotLogin.uri", null), ",");
        if (justVerifyPrefixes != null) {
            for (int i = 0; i < justVerifyPrefixes.length; i++) {
                if (servletPath.equals(justVerifyPrefixes[i])) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuffer("needVerifyButNotLogin(req), servletPath=").append(
                                servletPath).toString());
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 验证是否是本地登陆页面请求
     * @param servletPath
     * @return
     */
    public boolean isSSOLoginReqByLocalPage(String servletPath) {
        // Exact equality with the agent's login action URI.
        return servletPath.equals(agent.getLoginActionUri());
    }
}
