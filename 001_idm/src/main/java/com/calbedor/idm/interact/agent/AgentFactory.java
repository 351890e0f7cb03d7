/*
 * Lazily builds one shared AgentV2 from the configuration file, appending the agent log4j config
 * first. Because getInstance is synchronized, concurrent first calls create only one agent.
 */
package com.calbedor.idm.interact.agent;

import org.apache.log4j.Logger;

/**
 * IAgent工厂
 *
 */
public class AgentFactory
{
    private static final Logger LOG = Logger.getLogger(AgentFactory.class);
    /**
     * Stays null until the first getInstance call, then is reused for the rest of the run.
     */
    private static AgentBase agent;

    /**
     * 获得 IAgent
     */
    public static synchronized AgentBase getInstance()
    {
        if(agent == null)
        {
            //装载日志配置
            AgentBase.appendAgentLog4JConfig("/log4j_idsagent.properties");
            agent = new AgentV2(AgentConfig.CFG_FILE);
            LOG.info("create agent instance: " + agent);
        }
        return agent;
    }
}
