/*
 * Handles the disableUser command. It Base64-decodes the userName header through the one-argument
 * decode, ignoring any encoding header, and rejects an empty result with a 500. It then builds an
 * SSOUser directly from a Properties object that holds only that name, without asking the agent to
 * look the user up. The user is passed to the actor's disableUser, and the result is reported as
 * agent name plus disableUser, or as a 500.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 客户端收到服务disableUser的处理
 */
public class DisableUserProcessor extends AbstractIDSCmdProcessor {
    private static final Logger LOG = Logger.getLogger(UpdateUserProcessor.class);
    private IAgent agent;
    /**
     * Command key returned by getIDSCmd and quoted in the empty-name error.
     */
    private final String idsCmd="disableUser";
    
    public DisableUserProcessor(IAgent agent) {
        this.agent=agent;
    }
    
    public void process(HttpServletRequest req, HttpServletResponse resp)throws IOException {
        SSOUser ssoUser=null;
        String userNameBase64 = req.getHeader("userName");
        String userName=Base64Util.decode(userNameBase64);
        // Stops before any user is built when StringHelper.isEmpty reports the decoded name empty.
        if(StringHelper.isEmpty(userName)){
            LOG.error("process disable request error, userName is null");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,new StringBuffer(
                    "process disable request error, userName is null! (app, idsCmd)=").append(agent.getAgentName()).append(",").append(idsCmd).append(". host =").append(InetAddress.getLocalHost()).toString());
            return;
        }
        // The SSOUser carries just one property, userName, so the actor gets no other user
        // attributes.
        Properties props=new Properties();
        props.put("userName", userName);
        ssoUser=new SSOUser(props);
        // If the response is already committed, the method returns quietly without calling the
        // actor.
        if(resp.isCommitted()) return;
        boolean opResult=false;
        try {
            // Throwable is caught, so even Errors from the actor become a 500 with the exception
            // text.
            opResult = agent.getServletAppActorV2().disableUser(req, resp, ssoUser);
        } catch (Throwable e) {
            LOG.error("[ActorErr]disableUser fail!",e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,new StringBuffer(
                    "[ActorErr]disableUser() fail! err=").append(e).toString());
            return;
        }
        
        // Success writes the agent name plus disableUser, e.g. crmdisableUser.
        if (opResult) {
            resp.getOutputStream().print(new StringBuffer(
                            String.valueOf(agent.getAgentName())).append("disableUser").toString());
        } else {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"[ActorErr]disableUser() return false!");
        }
    }

    @Override
    public String getIDSCmd() {
        return this.idsCmd;
    }

}
