/*
 * Handles the updSSOUrl command by passing the newSSOUrl header to the agent's updateSSOURL and
 * replying with the agent name.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 更新SSO地址处理器
 *
 */
public class UpdateSSOUrlProcessor extends AbstractIDSCmdProcessor
{

    private AgentBase agent;
    private final String idsCmd="updSSOUrl";

    public UpdateSSOUrlProcessor(IAgent agent)
    {
        // Only an AgentBase agent is kept; any other IAgent leaves the field null, and process
        // then replies with a message instead of updating.
        if(agent instanceof AgentBase)
            this.agent=(AgentBase)agent;
    }

    public void process(HttpServletRequest req,HttpServletResponse resp) throws IOException
    {
        if(agent==null){
            resp.getOutputStream().print("agent not a AgentBase instance! ");
            return;
        }
        // A missing header yields null, which is passed on unchanged.
        String ssoUrl=req.getHeader("newSSOUrl");
        agent.updateSSOURL(ssoUrl);
        resp.getOutputStream().print(agent.getAgentName());
    }

    public String getIDSCmd()
    {
        return idsCmd;
    }

}
