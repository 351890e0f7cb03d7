/*
 * Handles the addGroup command. It decodes the group name from the request headers, asks the agent
 * to build an SSOGroup from it, and hands that group to the agent's servlet app actor. On success
 * it writes the agent name followed by addGroup to the body, so an agent named crm gets
 * crmaddGroup. A null group, a thrown error or a false result each end in a 500 error instead.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

//客户端收到服务端addGroup的处理
public class AddGroupProcessor implements IDSCmdProcessor{
    private static final Logger LOG = Logger.getLogger(AddGroupProcessor.class);
    private IAgent agent=null;
    /**
     * Key returned by getIDSCmd; it also appears in the null-group error text.
     */
    private final String idsCmd="addGroup";
    public AddGroupProcessor(IAgent agent) {
        this.agent=agent;
    }
    /* (non-Javadoc)
     * @see com.calbedor.idm.client.filter.logicProcessor.IDSCmdProcessor#process(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void process(HttpServletRequest req,HttpServletResponse resp) throws IOException {
        String groupName =  ProcessorUtil.getGroupNameFromRequestHeader(req);
        //转换成SSOGroup的对象
        SSOGroup ssoGroup=agent.getNewSSOGroup(groupName);
        // With no group to add, the 500 message names the agent, the command and the local host.
        // InetAddress.getLocalHost can throw UnknownHostException, an IOException, which leaves
        // this method.
        if(ssoGroup==null){
            LOG.error("[IDSAgent]group is null!");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new StringBuffer("[IDSAgent]group is null! (app, idsCmd)=").append(agent.getAgentName()).append(", ").append(idsCmd).append(". host=").append(InetAddress.getLocalHost()).toString());
        }else{
            if(LOG.isDebugEnabled()){
                LOG.debug(new StringBuffer("SSOGroup :").append(ssoGroup).toString());
            }
            boolean opResult=false;
            // Throwable is caught, including Errors, so any failure in the actor becomes a 500 and
            // returns before a body is written.
            try {
                opResult = agent.getServletAppActorV2().addGroup(req, resp, ssoGroup);
            } catch (Throwable e) {
                LOG.error("[ActorErr]add group fail!",e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        new StringBuffer("[ActorErr]addGroup() fail! err=").append(e).toString());
                return;
            }
            if(LOG.isDebugEnabled()){
                LOG.debug(new StringBuffer("opResult :").append(opResult).toString());
            }
            // String.valueOf writes null as the text null, so a null agent name yields
            // nulladdGroup.
            if (opResult) {
                resp.getOutputStream().print(new StringBuffer(
                                String.valueOf(agent.getAgentName())).append("addGroup").toString());
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "[ActorErr]addGroup() return false!");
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
