/*
 * Handles the delUser command. It reads a Base64 user name from the userName header and decodes it
 * with the charset named in the encoding header. It then asks the agent for the matching SSOUser
 * and has the servlet app actor remove that user. Each failure ends in a 500 error through
 * sendError. Success writes the agent name followed directly by "delUser", with no separator, so
 * an agent named A replies "AdelUser".
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 删除用户请求处理器
 *
 */
public class DelUserProcessor extends AbstractIDSCmdProcessor
{
    private static final Logger LOG = Logger.getLogger(DelUserProcessor.class);
    private IAgent agent;
    private final String idsCmd="delUser";

    public DelUserProcessor(IAgent agent)
    {
        this.agent=agent;
    }

    public void process(HttpServletRequest req,HttpServletResponse resp)throws IOException
    {
        String userNameBase64 = req.getHeader("userName");
        String headerEncoding = req.getHeader("encoding");
        String userName = Base64Util.decode(userNameBase64,headerEncoding);
        // The same header is decoded again as UTF-8 and as GBK only for this log line, so a
        // charset mismatch shows up next to the header-based result.
        LOG.info("get del user http request, userNameBase64:"+userNameBase64+", decode userName by headerEncoding:"+userName+", decode userName by UTF-8:"+Base64Util.decode(userNameBase64, "UTF-8") +", decode username by GBK:"+Base64Util.decode(userNameBase64, "GBK"));
        //------------- get user --------------------------------------
        SSOUser ssoUser = null;
        ssoUser = agent.getDelSSOUser(userName);
        if(ssoUser == null){
            // send error msg.
            resp.sendError(500,new StringBuffer().append("[IDSAgent]user is null! (app, idsCmd)=").append(agent.getAgentName()).append(", ").append(idsCmd).toString());
            return;
        }
        //-------------------remove user--------------------------------------------
        boolean opResult =false;
        try
        {
            // Any Throwable from the actor, Errors included, becomes a 500 whose message carries
            // the throwable's toString.
            opResult = agent.getServletAppActorV2().removeUser(req,resp,ssoUser);
        }catch(Throwable t){
            LOG.error("[ActorErr]removeUser fail!", t);
            resp.sendError(500,new StringBuffer().append("[ActorErr]removeUser() fail! err=").append(t).toString());
            return;
        }
        // If the actor has already committed the response, nothing more is written, whether the
        // result was true or false.
        if(resp.isCommitted()) return;
        if(opResult==true){
            //successful.
            resp.getOutputStream().print(new StringBuffer(String.valueOf(agent.getAgentName())).append(idsCmd).toString());
        }
        else{
            //unsuccessful.
            resp.sendError(500,"[ActorErr]removeUser() return false!");
        }

    }

    public String getIDSCmd()
    {
        return idsCmd;
    }

}
