/*
 * Handles the delGroup command. It decodes the group name from the headers, logs the name and the
 * resulting object at debug level, and asks the agent for the SSOGroup to delete. That group goes
 * to the actor's delGroup. A true result writes the agent name plus delGroup to the body, and
 * every other outcome sends a 500. Unlike addUser, it does not check whether the actor committed
 * the response before writing.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

//客户端收到服务端delGroup的处理
public class DelGroupProcessor implements IDSCmdProcessor{
    private static final Logger LOG = Logger.getLogger(DelGroupProcessor.class);
    private IAgent agent=null;
    /**
     * Command key returned by getIDSCmd and quoted in the null-group error.
     */
    private final String idsCmd="delGroup";
    public DelGroupProcessor(IAgent agent) {
        this.agent=agent;
    }

    /* (non-Javadoc)
     * @see com.calbedor.idm.client.filter.logicProcessor.IDSCmdProcessor#process(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void process(HttpServletRequest req,HttpServletResponse resp) throws IOException {
        SSOGroup ssoGroup=null;
        // process group sync request
        String groupName = ProcessorUtil.getGroupNameFromRequestHeader(req);
        if(LOG.isDebugEnabled()){
            LOG.debug(new StringBuffer("groupName:").append(groupName).toString());
        }
        //转换成要删除的SSOGroup对象
        ssoGroup=agent.getDelSSOGroup(groupName);
        if(LOG.isDebugEnabled()){
            LOG.debug(new StringBuffer("ssoGroup:").append(ssoGroup).toString());
        }
        // A null group means there is nothing to delete; the 500 message reports the agent, the
        // command and the local host.
        if(ssoGroup==null){
            LOG.error("[IDSAgent]group is null!");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new StringBuffer("[IDSAgent]group is null! (app, idsCmd)=").append(agent.getAgentName()).append(", ").append(idsCmd).append(". host=").append(InetAddress.getLocalHost()).toString());
        }else{
            boolean opResult=false;
            // Any Throwable from the actor is logged and turned into a 500, and the method returns
            // so that no success body follows.
            try {
                opResult = agent.getServletAppActorV2().delGroup(req, resp, ssoGroup);
            } catch (Throwable e) {
                LOG.error("[ActorErr]del group fail!",e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        new StringBuffer("[ActorErr]delGroup() fail! err=").append(e).toString());
                return;
            }
            // Success writes agent name plus delGroup, e.g. crmdelGroup; a false result gives a
            // fixed 500 message.
            if (opResult) {
                resp.getOutputStream().print(new StringBuffer(
                                String.valueOf(agent.getAgentName())).append("delGroup").toString());
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]delGroup() return false!");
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
