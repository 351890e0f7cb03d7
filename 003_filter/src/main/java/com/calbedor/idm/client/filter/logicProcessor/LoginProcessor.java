/*
 * Handles the login command for an existing local session. It finds the SSO user first from the
 * request parameters, then through the agent using the ssoSessionId header and the current session
 * id, and has the servlet app actor load that user. Failures are written as plain text in the
 * response body, with the local host, not as HTTP error statuses. Without a current session no
 * user is looked up, and only the agent name plus "login" is written.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.CookieHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 登录处理器
 *
 */
public class LoginProcessor extends AbstractIDSCmdProcessor
{
    private static final Logger LOG = Logger.getLogger(LoginProcessor.class);
    private IAgent agent;
    private final String idsCmd = "login";

    public LoginProcessor(IAgent agent)
    {
        this.agent = agent;
    }

    public String getIDSCmd()
    {
        return idsCmd;
    }

    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
    {
        // Passing false means a request with no local session yields null here, which selects the
        // else branch instead of creating a session.
        String curSessId = agent.getServletAppActorV2().getSessionId(req, resp, false); // false,不自动创建会话
        InetAddress localHost = InetAddress.getLocalHost();
        String ssoSessionId = req.getHeader("ssoSessionId"); // 获取请求头中的ssoSessionId

        if (curSessId != null)
        {
            SSOUser ssoUser = null;

            // (1)尝试由请求中的参数取得登录用户
            ssoUser = parseLoginSSOUser(req); // 由请求参数中的userName属性判断，若有则通过

            // (2)通过IDS核心按ssoSessionId与当前会话查找登录用户
            if (ssoUser == null)
            {
                try
                {
                    // Reached only when the parameters held no non-empty userName. A thrown
                    // Exception is logged and reported in the body, and processing stops.
                    ssoUser = agent.findLoginSSOUser(ssoSessionId, curSessId);
                }
                catch(Exception e)
                {
                    LOG.error(new StringBuffer().append("agent.findUserInSession(").append(curSessId).append(") error! ssoSessionId=").append(ssoSessionId).toString(), e);
                    resp.getOutputStream().print(new StringBuffer().append("agent.findUserInSession(").append(curSessId).append(") fail! host=").append(localHost).toString());
                    return;
                }
            }
            if (ssoUser == null) // 也没有找到用户信息
            {
                LOG.error(new StringBuffer().append("agent.findLoginSSOUser(").append(curSessId).append(") == null! ssoSessionId=").append(ssoSessionId).append(", host=").append(localHost).toString());
                resp.getOutputStream().print(new StringBuffer().append("agent.findUserInSession(").append(curSessId).append(") == null! host=").append(localHost).toString());
                return;
            }

            // 用户登录.
            if (resp.isCommitted()) return;
            // The old SSO binding is removed through a CookieHelper over this request and
            // response, and only while the response is still uncommitted, before the new user is
            // loaded.
            AgentUtil.removeSSOBind(new CookieHelper(req, resp), agent); // 移除历史SSO绑定.
            try
            {
                agent.getServletAppActorV2().loadLoginUser(req, resp, ssoUser);
                // The actor may commit the response itself. Only if it did not is the success line
                // written: agent name, "login", a space and the session id.
                if (!resp.isCommitted())
                { // 登录成功.
                    resp.getOutputStream().print(new StringBuffer(String.valueOf(agent.getAgentName())).append(idsCmd).append(" ").append(curSessId).toString());
                }
            }
            catch(Throwable e)
            {
                // The log names the session id and user, while the body names only the actor and
                // host.
                LOG.error(new StringBuffer().append(agent.getServletAppActorV2()).append(".loadLoginUser fail! (sessId,user)=").append(curSessId).append(",").append(ssoUser.getUserName()).append(". host=").append(localHost).toString(), e);
                resp.getOutputStream().print(new StringBuffer().append(agent.getServletAppActorV2()).append(".loadLoginUser fail! host=").append(localHost).toString());
                return;
            }
        }
        else
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(new StringBuffer().append("ignore expired local session [").append(curSessId).append("], ssoSessionId=").append(ssoSessionId).toString());
            }
            resp.getOutputStream().print(new StringBuffer(String.valueOf(agent.getAgentName())).append(idsCmd).toString()); // 不创建临时会话.
        }
    }

    /**
     * 由请求参数构造登录用户, 无userName参数时返回null.
     */
    private SSOUser parseLoginSSOUser(HttpServletRequest req)
    {
        // setCharacterEncoding only takes effect if no parameter has been read yet, so it comes
        // before getParameterNames. An unsupported charset is only logged, and parsing continues.
        try
        {
            req.setCharacterEncoding("GBK");
        }
        catch(UnsupportedEncodingException e)
        {
            LOG.error("fail set request encoding!", e);
        }

        Properties props = new Properties();
        // Every parameter is copied into Properties, keeping the first value of a multi-valued
        // name, so SSOUser is built from the whole parameter set.
        for (Enumeration enu = req.getParameterNames(); enu.hasMoreElements();)
        {
            String key = (String) enu.nextElement();
            props.setProperty(key, req.getParameter(key));
        }
        String userName = props.getProperty("userName");
        // An empty userName counts as absent: null is returned, and the caller falls back to the
        // agent lookup.
        if (userName != null && userName.length() != 0) // 当有userName属性时，就认为这是用户首次登录时放入的用户信息
        {
            return new SSOUser(props);
        }
        return null;
    }
}
