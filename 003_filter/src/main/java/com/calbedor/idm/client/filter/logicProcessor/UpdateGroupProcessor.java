/*
 * Handles the updGroup command. It decodes the group name from the headers and asks the agent's
 * update lookup for the matching SSOGroup, which it passes to the actor's updateGroup. A true
 * result writes the agent name followed by updGroup to the body. A null group, an exception or a
 * false result sends a 500, and the null-group message also quotes the decoded group name. The
 * response is not checked for being committed before the body is written.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

//客户端收到服务端updGroup的处理
public class UpdateGroupProcessor implements IDSCmdProcessor{
    private static final Logger LOG = Logger.getLogger(UpdateGroupProcessor.class);
    private IAgent agent=null;
    /**
     * This is the command key returned by getIDSCmd and used in error text. The text is updGroup,
     * not updateGroup.
     */
    private final String idsCmd="updGroup";
    public UpdateGroupProcessor(IAgent agent) {
        this.agent=agent;
    }

    /* (non-Javadoc)
     *客户端的操作
     * @see com.calbedor.idm.client.filter.logicProcessor.IDSCmdProcessor#process(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        SSOGroup ssoGroup=null;
        // process group sync request
        String groupName = ProcessorUtil.getGroupNameFromRequestHeader(req);
        //返回SSOGroup
        ssoGroup=agent.getUpdSSOGroup(groupName);
        // A null group sends a 500 naming the agent, the command, the decoded group name and the
        // local host.
        if(ssoGroup==null){
            LOG.error("[IDSAgent]group is null!");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new StringBuffer("[IDSAgent]group is null! (app, idsCmd,groupName)=").append(agent.getAgentName()).append(", ").append(idsCmd).append(" ,").append(groupName).append(". host=").append(InetAddress.getLocalHost()).toString());
        }else{
            boolean opResult=false;
            // Any Throwable from the actor is logged, reported as a 500 and followed by a return,
            // so no success body is written.
            try {
                //更新组
                opResult = agent.getServletAppActorV2().updateGroup(req, resp, ssoGroup);
            } catch (Throwable e) {
                LOG.error("[ActorErr]update group fail!",e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        new StringBuffer("[ActorErr]updateGroup() fail! err=").append(e).toString());
                return;
            }
            // Success writes the agent name plus updGroup, e.g. crmupdGroup.
            if (opResult) {
                resp.getOutputStream().print(new StringBuffer(
                                String.valueOf(agent.getAgentName())).append("updGroup").toString());
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]updateGroup() return false!");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.calbedor.idm.client.filter.logicProcessor.IDSCmdProcessor#getIDSCmd()
     */
    public String getIDSCmd() {
        return this.idsCmd;
    }

}
