/*
 * Handles the logout command. With a local session, it removes the SSO binding, has the servlet
 * app actor log the session out, and replies with the agent name, "logout", a space and the
 * session id. Without a session it replies in the same format, so the id part reads "null".
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.CookieHelper;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 登出处理器
 *
 */
public class LogoutProcessor extends AbstractIDSCmdProcessor
{
    private static final Logger LOG =Logger.getLogger(LogoutProcessor.class);
    private IAgent agent;
    private final String idsCmd="logout";

    public LogoutProcessor(IAgent agent)
    {
        this.agent=agent;
    }

    public void process(HttpServletRequest req,HttpServletResponse resp)throws IOException
    {
        // false stops this call from creating a session just to end it.
        String sessionId=agent.getServletAppActorV2().getSessionId(req,resp,false); //false,不自动创建会话
        if(sessionId==null){
            if(LOG.isDebugEnabled()) LOG.debug(new StringBuffer().append("ignore expired session. sessionId=").append(sessionId).append(", apphost=").append(InetAddress.getLocalHost()).toString());
            resp.getOutputStream().print(new StringBuffer(String.valueOf(agent.getAgentName())).append(idsCmd).append(" ").append(sessionId).toString());
            return;
        }

        if(resp.isCommitted()) return;
        AgentUtil.removeSSOBind(new CookieHelper(req,resp),agent);
        // Exceptions from the actor's logout are not caught here and reach the caller; by then the
        // binding is already removed.
        agent.getServletAppActorV2().logout(req,resp);
        //----------------- write result. -------------------------------------------------------
        if(resp.isCommitted()) return;
        //successful.
        resp.getOutputStream().print(new StringBuffer(String.valueOf(agent.getAgentName())).append(idsCmd).append(" ").append(sessionId).toString());
    }

    public String getIDSCmd()
    {
        return idsCmd;
    }

}
