/*
 * Handles the updUser command on a client application. It reads the user name from the request
 * header, asks the agent for the matching SSOUser and passes it to the agent's servlet actor's
 * updateUser. Each failure ends the request as HTTP 500, with the agent name and command in the
 * message. Success writes the agent name followed by updUser to the response body.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 客户端收到服务updUser的处理
 */
public class UpdateUserProcessor extends AbstractIDSCmdProcessor{
    private static final Logger LOG = Logger.getLogger(UpdateUserProcessor.class);
    private IAgent agent;
    private final String idsCmd="updUser";
    public UpdateUserProcessor(IAgent agent) {
        this.agent=agent;
    }
    /**
     * 处理updUser命令，开发者根据具体的业务逻辑处理相关的事情
     */
    public void process(HttpServletRequest req,HttpServletResponse resp) throws IOException {
        //获取请求头中UserName的值，并按照指定的编码转换成用户名。
        String userName = ProcessorUtil.getUserNameFromRequestHeader(req);
        //转换成SSOUser的对象
        SSOUser ssoUser = agent.getUpdateSSOUser(userName);
        if (ssoUser == null) {
            LOG.error("[IDSAgent]user is null!");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new StringBuffer("[IDSAgent]user is null! (app, idsCmd)=").append(agent.getAgentName()).append(", ").append(idsCmd).append(". host=").append(InetAddress.getLocalHost()).toString());
        } else {
            boolean opResult=false;
            try {
                opResult = agent.getServletAppActorV2().updateUser(req, resp, ssoUser);
            } catch (Throwable t) {
                LOG.error(new StringBuffer("[ActorErr]updUser fail! (app, idsCmd)=").append(agent.getAgentName()).append(", ").append(idsCmd).toString(),t);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        new StringBuffer("[ActorErr]updUser() fail! (app, idsCmd)=").append(agent.getAgentName()).append(", err=").append(t.getClass()).toString());
                return;
            }
            // The actor may already have written or redirected; once the response is committed
            // nothing more is sent, whatever opResult is.
            if(resp.isCommitted())return;
            if (opResult) {
                // For an agent named crm the body is crmupdUser, with no separator; String.valueOf
                // writes null if the name is null.
                resp.getOutputStream().print(new StringBuffer(
                                String.valueOf(agent.getAgentName())).append("updUser").toString());
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"[ActorErr]updUser() return false!");
            }
        }
    }

    /**
     *获取当前处理的IDS命令
     */
    @Override
    public String getIDSCmd() {
        return this.idsCmd;
    }

}
