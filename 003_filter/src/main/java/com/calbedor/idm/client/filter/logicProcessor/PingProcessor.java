/*
 * Answers the ping command by writing only the agent name, with no command suffix, so an agent
 * named A replies "A".
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * ping操作处理器  
 *
 */
public class PingProcessor extends AbstractIDSCmdProcessor
{
    private static final Logger LOG = Logger.getLogger(PingProcessor.class);
    private IAgent agent;
    private final String idsCmd="ping";

    public PingProcessor(IAgent agent)
    {
        this.agent=agent;
    }

    public void process(HttpServletRequest req,HttpServletResponse resp)throws IOException
    {
        // Each ping produces one info line with the caller's remote address, and another once the
        // reply has been written.
        LOG.info(new StringBuffer().append("agent begin response ping from ids server, remote Addr = ").append(req.getRemoteAddr()).toString());
        resp.getOutputStream().print(agent.getAgentName());
        LOG.info("agent finish response ping from ids server");
    }

    public String getIDSCmd()
    {
        return idsCmd;
    }

}
