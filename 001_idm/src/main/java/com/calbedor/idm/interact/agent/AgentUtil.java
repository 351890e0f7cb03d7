/*
 * Tracks whether a request is already bound to an SSO identity. The binding is kept in either the
 * standard HttpSession or cookies, and each call chooses between them through the agent servlet
 * actor's useStandardHttpSession. A binding is an SSO id stored under the agent's anonymous-flag
 * name, plus a guest marker stored under com.calbedor.ids.guest. Both can also arrive in the query
 * string, and they are copied into the store once a binding is accepted. Cookie mode also requires
 * a co-session id cookie, written by saveCoSessionIdInCookie, to equal the actor's current session
 * id. Other helpers pick a logout return URL and carry POST parameters across a redirect in a
 * Base64 cookie and an auto-submit JSP.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AgentUtil {
    private static final Logger LOG = Logger.getLogger(AgentUtil.class);

    /**
     * Reports whether the request has an SSO binding, either carried in the URL or already stored.
     * As a side effect, it may copy URL-only values into the session or cookies.
     */
    public static boolean alreadyBindSSO(CookieHelper ckHelper, IAgent agent) {
        boolean useStdHttpSession = agent.getServletAppActorV2()
                .useStandardHttpSession();

        LOG.debug("useStdHttpSession: " + useStdHttpSession);
        if(useStdHttpSession) {
            return alreadyBindSSOFromSession(ckHelper, agent);
        } else {
            return alreadyBindSSOFromCookie(ckHelper, agent);
        }
    }

    /**
     * Clears the SSO id and the guest marker from whichever store the actor's mode selects. The
     * co-session id cookie is not touched.
     */
    public static void removeSSOBind(CookieHelper ckHelper, IAgent agent) {
        if(agent.getServletAppActorV2().useStandardHttpSession()) {
            removeSSOBindFromSession(ckHelper, agent);
        } else {
            removeSSOBindFromCookie(ckHelper, agent);
        }
    }

    /**
     * Session-mode check: returns true when any of four sources is present, namely the id or the
     * guest marker, in the session or in the URL. Unlike the cookie variant, it makes no
     * co-session comparison.
     */
    private static boolean alreadyBindSSOFromSession(CookieHelper ckHelper,
            IAgent agent) {
        // getSession(false) never creates a session, so a request without one is treated as
        // unbound instead of starting a session.
        HttpSession session = ckHelper
                .getRequest().getSession(false);

        LOG.debug("HttpSession from ckHelper.getRequest().getSession(false): "+session);
        if(session == null) {
            return false;
        }

        LOG.debug("HttpSession ID: " + session.getId());

        String ssoIdInUrl = getBindSSOIdInUrl(ckHelper.getRequest());
        String ssoIdInSession = null;
        try{
            // getAttribute throws IllegalStateException on an invalidated session, and the cast
            // fails if a non-String is stored. Both are caught here and count as unbound.
            ssoIdInSession = (String)session.getAttribute(agent.getAnonymousFlag());
        } catch(Exception e) {
            LOG.warn("the ERROR can ignore: " + e.toString());
            return false;
        }
        String agModeInUrl = getBindAgModeInUrl(ckHelper.getRequest().getQueryString());
        String agModeInSession = (String)session.getAttribute("com.calbedor.ids.guest");

        boolean mayGuest = (ssoIdInSession != null || ssoIdInUrl != null || agModeInSession != null || agModeInUrl != null);
        LOG.debug("Already bind ssoId in httpSession: " + mayGuest
                + "; httpSessionId is: " + session + "; ssoIdInSession: "
                + ssoIdInSession + "; ssoIdInUrl: " + ssoIdInUrl
                + "; agModeInSession: " + agModeInSession + "; agModeInUrl: "
                + agModeInUrl);

        // Stores values that arrived only in the URL, so later requests without those query
        // parameters still count as bound. Values already in the session are not overwritten, and
        // the guest marker is stored as the constant 1.
        if(mayGuest) {
            if(ssoIdInSession == null && ssoIdInUrl != null) {
                session.setAttribute(agent.getAnonymousFlag(), ssoIdInUrl);
            }

            if(agModeInSession == null && agModeInUrl != null) {
                session.setAttribute("com.calbedor.ids.guest", "1");
            }
        }

        return mayGuest;
    }

    /**
     * Stores the given id under the anonymous-flag name. In session mode nothing is stored when no
     * session exists yet, because none is created here.
     */
    public static void saveSSOId(String ssoIdInUrl, CookieHelper ckHelper,
            IAgent agent) {
        if(agent.getServletAppActorV2().useStandardHttpSession()) {
            HttpSession session = ckHelper.getRequest().getSession(false);
            if(session != null) {
                session.setAttribute(agent.getAnonymousFlag(), ssoIdInUrl);
            }
        } else {
            ckHelper.addCookie(agent.getAnonymousFlag(), ssoIdInUrl);
        }
    }
    
    /**
     * Cookie-mode check: the same four-source test as the session variant, ANDed with an exact
     * match between the co-session id cookie and the actor's current session id. Example: an id in
     * the URL with a co-session cookie from an older session yields false, and no cookies are
     * written.
     */
    private static boolean alreadyBindSSOFromCookie(CookieHelper ckHelper,
            IAgent agent) {
        String ssoIdInUrl = getBindSSOIdInUrl(ckHelper.getRequest());
        String ssoIdInCookie = ckHelper.getValue(agent.getAnonymousFlag());
        
        LOG.debug("ssoIdInUrl: " + ssoIdInUrl + "; ssoIdInCookie: " + ssoIdInCookie);
        
        String agModeInUrl = getBindAgModeInUrl(ckHelper.getRequest().getQueryString());
        String agModeInCookie = ckHelper.getValue("com.calbedor.ids.guest");
        
        boolean mayGuest = (ssoIdInCookie != null || ssoIdInUrl != null || agModeInCookie != null || agModeInUrl != null);
        
        // Passes create=true to the actor, so this lookup may start a session. If the co-session
        // cookie is missing, its null value makes the equals test false.
        String currentCoSessionId = agent.getServletAppActorV2().getSessionId(ckHelper.getRequest(), ckHelper.getResponse(), true);
        String coSessionIdInCookie = ckHelper.getValue(agent.getCoSessionIdFlag());
        LOG.debug("currentCoSessionId: " + currentCoSessionId + "; " +
                "coSessionIdInCookie: " + coSessionIdInCookie);
        boolean coSessionIdInCookieEqualsCurrentSessionId = currentCoSessionId.equals(coSessionIdInCookie); 
        boolean alreadyBindSSO = mayGuest && coSessionIdInCookieEqualsCurrentSessionId;
        LOG.debug("alreadyBindSSO: " + alreadyBindSSO + "; mayGuest: " + mayGuest
                + "; coSessionId in Cookie equals current sessionId: " + coSessionIdInCookieEqualsCurrentSessionId);
        
        // Only a fully accepted binding copies URL values into cookies; existing cookie values are
        // kept.
        if(alreadyBindSSO) {
            if(ssoIdInCookie == null && ssoIdInUrl != null) {
                ckHelper.addCookie(agent.getAnonymousFlag(), ssoIdInUrl);
            }
            
            if(agModeInCookie == null && agModeInUrl != null) {
                ckHelper.addCookie("com.calbedor.ids.guest", "1");
            }
        }

        return alreadyBindSSO;
    }
    
    private static void removeSSOBindFromCookie(CookieHelper ckHelper,
            IAgent agent) {
        ckHelper.removeCookie("com.calbedor.ids.guest");
        ckHelper.removeCookie(agent.getAnonymousFlag());
    }
    
    /**
     * An IllegalStateException here means the session was invalidated between lookup and removal.
     * Nothing is left to clear, so it is only logged.
     */
    private static void removeSSOBindFromSession(CookieHelper ckHelper,
            IAgent agent) {
        HttpSession session = ckHelper.getRequest().getSession(false);
        if(session != null) {
            try {
                session.removeAttribute(agent.getAnonymousFlag());
                session.removeAttribute("com.calbedor.ids.guest");
            } catch (IllegalStateException e) {
                if (LOG.isDebugEnabled())
                    LOG.debug("the ERROR can ignore. session.removeAttribute fail: "
                        + e.toString());
            }
        }
    }

    /**
     * Reads only the stored id, from the session or the anonymous-flag cookie. Unlike
     * alreadyBindSSO it does not look at the URL, and it returns null when nothing is stored.
     */
    public static String getBindSSOId(CookieHelper ckHelper, IAgent agent) {
        String bindSSOId = null;
        if(agent.getServletAppActorV2().useStandardHttpSession()) {
            bindSSOId = getBindSSOIdFromSession(ckHelper, agent);
        } else {
            bindSSOId = getBindSSOIdFromCookie(ckHelper, agent);
        }
        return bindSSOId;
    }

    /**
     * Takes the value of com.calbedor.idm.gSessionId from the raw query string, using its last
     * occurrence, and returns everything after the '=' up to the end of the string. Example:
     * a=1&com.calbedor.idm.gSessionId=XYZ gives XYZ.
     */
    public static String getBindSSOIdInUrl(HttpServletRequest request) {
        String qryStr = request.getQueryString();
        if(qryStr == null)
            return null;

        int pos = qryStr.lastIndexOf("com.calbedor.idm.gSessionId"
                + "=");
        if(pos == -1)
            return null;
        // At the very start of the string there is no preceding character to check.
        if(pos == 0)
            return qryStr
                    .substring("com.calbedor.idm.gSessionId"
                            .length() + 1);

        // A match not preceded by '&' is the tail of a longer parameter name, such as
        // xcom.calbedor.idm.gSessionId=, so it gives null.
        if(qryStr.charAt(pos - 1) != '&')
            return null;
        return qryStr
                .substring(pos
                        + "com.calbedor.idm.gSessionId".length()
                        + 1);
    }

    private static String getBindSSOIdFromCookie(CookieHelper ckHelper,
            IAgent agent) {
        String bindSSOId = ckHelper.getValue(agent.getAnonymousFlag());
        return bindSSOId;
    }

    /**
     * Returns the literal text agMode=1 when that flag appears in the query string, otherwise
     * null. Callers in this class only test the result for null.
     */
    static String getBindAgModeInUrl(String reqQueryString) {
        String agModeFlag = "agMode" + "=1";

        if (StringHelper.isEmpty(reqQueryString)) {
            return null;
        }

        // lastIndexOf means only the final occurrence is checked for a valid boundary; no earlier
        // occurrence is tried.
        int pos = reqQueryString.lastIndexOf(agModeFlag);

        if (pos < 0) {
            return null;
        }

        // the flag counts only at the start or right after '&' or '?'
        if (pos == 0) {
            return agModeFlag;
        } else {
            char preChar = reqQueryString.charAt(pos - 1);

            if ((preChar != '&') & (preChar != '?')) {
                return null;
            }

            return agModeFlag;
        }
    }

    /**
     * Handles null the same way as the session-mode check: no session, an invalidated session or a
     * non-String value all give null.
     */
    private static String getBindSSOIdFromSession(CookieHelper ckHelper,
            IAgent agent) {
        HttpSession session = ckHelper.getRequest().getSession(false);

        if(session == null) {
            return null;
        }

        try{
            return (String)session.getAttribute(agent.getAnonymousFlag());
        } catch(Exception e) {
            LOG.warn("the ERROR can ignore: " + e.toString());
            return null;
        }
    }

    /**
     * Changes nothing on the response. It returns early on null, and when the response is already
     * committed it only logs that fact.
     */
    public static void processHttpServeltResponse(HttpServletResponse response) {
        if (response == null)
            return;

        if (response.isCommitted()) {
            LOG.info("call page actor, response has been commited");
            return;
        }
    }

    /**
     * Resolves the agent through AgentFactory.getInstance() and delegates.
     */
    public static String getLogoutReturnUrl(HttpServletRequest request) {
        return getLogoutReturnUrl(request, AgentFactory.getInstance());
    }

    /**
     * Picks the URL to return to after logout: a non-empty targeturl wins, otherwise retUrl is
     * used. If both are empty, it falls back to RequestUtil.getContextRoot, called with the
     * request and the agent's getOriginalHostHttpHeader(). Example: retUrl=/a with an empty
     * targeturl gives /a.
     */
    public static String getLogoutReturnUrl(HttpServletRequest request,
            IAgent agent) {
        String oldReturnUrl = request.getParameter("retUrl");
        String newReturnUrl = request
                .getParameter("targeturl");

        String actualRetUrl;
        if (!StringHelper.isEmpty(newReturnUrl)) {
            actualRetUrl = newReturnUrl;
        } else {
            actualRetUrl = oldReturnUrl;
        }

        if (StringHelper.isEmpty(actualRetUrl)) {
            actualRetUrl = RequestUtil.getContextRoot(request, agent
                    .getOriginalHostHttpHeader());
        }
        return actualRetUrl;
    }

    /**
     * Forwards to /WEB-INF/idsAgentPages/autoSubmit.jsp with the target URL and a POST-parameter
     * string set as request attributes. Parameters saved earlier by savePostParamInCookie take
     * priority. Otherwise the current request's POST parameters are used, or an empty string when
     * there are none.
     */
    public static void forwardToAutosubmitPageWithPostParam(
            HttpServletRequest request, HttpServletResponse response,
            CookieHelper ckHelper, String originUrl)
            throws ServletException, IOException {
        boolean hasPostParamInCookie = havePostParamInCookie(ckHelper);
        LOG.debug("hasPostParamInCookie with cookie name["
                + "com.calbedor.ids.app.postParam" + "]: "
                + hasPostParamInCookie);
        String appOriginalpostPrameters = "";
        if (hasPostParamInCookie) {
            // The cookie holds Base64 of the UTF-8 parameter string, matching the encoding used in
            // savePostParamInCookie.
            appOriginalpostPrameters = Base64Util.decode(ckHelper
                    .getValue("com.calbedor.ids.app.postParam"), "UTF-8");
            LOG.debug("originUrl: " + originUrl
                    + "; appOriginalpostPrameters: "
                    + appOriginalpostPrameters + "; encodedPostParam in Cookie: "
                    + ckHelper.getValue("com.calbedor.ids.app.postParam"));

            // The cookie is removed after it is read, so the saved parameters are used for one
            // forward only.
            ckHelper.removeCookie("com.calbedor.ids.app.postParam");
        } else {
            String postPrametersInRequest = RequestUtil
                    .getPostParametersAsString(request);
            LOG.debug("hasPostParam in current request: "
                    + StringHelper.isEmpty(postPrametersInRequest));
            if (!StringHelper.isEmpty(postPrametersInRequest)) {
                LOG
                        .debug("postPrametersInRequest: "
                                + postPrametersInRequest);
                appOriginalpostPrameters = postPrametersInRequest;
            }
        }
        // These attributes must be set before the forward, because the dispatched page receives
        // this same request.
        request.setAttribute("targetUrl", originUrl);
        request.setAttribute("postParameters", appOriginalpostPrameters);

        request.getRequestDispatcher("/WEB-INF/idsAgentPages/autoSubmit.jsp")
                .forward(request, response);
    }

    /**
     * Tests only whether the cookie exists, so a cookie with an empty value still counts.
     */
    public static boolean havePostParamInCookie(CookieHelper ckHelper) {
        if (ckHelper.getCookie("com.calbedor.ids.app.postParam") != null) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request's POST parameters, Base64-encoded over UTF-8, in
     * com.calbedor.ids.app.postParam, where forwardToAutosubmitPageWithPostParam reads them on a
     * later request. Nothing is written when the request has no POST parameters.
     */
    public static void savePostParamInCookie(HttpServletRequest request,
            CookieHelper ckHelper) {
        String appOriginalPostParams = RequestUtil
                .getPostParametersAsString(request);
        String encodedPostParams = Base64Util.encode(appOriginalPostParams,
                "UTF-8");
        LOG.debug("appOriginalPostParams: " + appOriginalPostParams
                + "; encodedPostParams: " + encodedPostParams);
        if (!StringHelper.isEmpty(appOriginalPostParams)) {
            LOG.info("has appOriginalPostParams in request, save it into cookie");
            ckHelper.addCookie("com.calbedor.ids.app.postParam",
                    encodedPostParams);
        }
    }

    /**
     * Writes the co-session id cookie that the cookie-mode check compares with the actor's current
     * session id. A null or empty argument is replaced by that current id, fetched with
     * create=true, so a later check matches. The existing cookie value is only logged, then
     * overwritten.
     */
    public static void saveCoSessionIdInCookie(CookieHelper ckHelper, IAgent agent, String coSessionId) {
        String valueInCookie = ckHelper.getValue(agent.getCoSessionIdFlag());
        if(StringHelper.isEmpty(coSessionId)) {
            coSessionId = agent.getServletAppActorV2().getSessionId(ckHelper.getRequest(), ckHelper.getResponse(), true);
        }
        LOG.debug("already has " + agent.getCoSessionIdFlag() + ": " + valueInCookie
                + " in cookie"
                + ", current coSessionId :" + coSessionId + "."
                );
        ckHelper.addCookie(agent.getCoSessionIdFlag(), coSessionId);
    }
    
    /**
     * Shorthand that always stores the actor's current session id.
     */
    public static void saveCoSessionIdInCookie(CookieHelper ckHelper, IAgent agent) {
        saveCoSessionIdInCookie(ckHelper, agent, null);
    }
}
