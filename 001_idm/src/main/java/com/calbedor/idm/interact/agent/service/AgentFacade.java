/*
 * Gives callers one shared access point to the agent from AgentFactory, answering whether SSO is
 * in use and whether its socket is alive; both checks log and return false when the factory
 * supplied no agent.
 */
package com.calbedor.idm.interact.agent.service;

import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.IAgent;

import org.apache.log4j.Logger;

public class AgentFacade {
	private static final Logger logger=Logger.getLogger(AgentFactory.class);
	private static IAgent agent = null;
	
	private static AgentFacade agentFacade=new AgentFacade();
	
	/**
	 * The agent field is static, so every construction replaces the agent seen by all instances.
	 */
	public AgentFacade(){
		agent = AgentFactory.getInstance();
	}
	
	public  boolean useSSO() {
		if (agent == null){
			logger.info("agent is null from agentFactory ,so return false.");
			return false;
		}
		return agent.useSSO();
	}

	/**
	 * connection is live,if there is no live ,return false
	 * @return
	 */
	public boolean isConnectionAlive() {
		if (agent == null){
			logger.info("agent is null from agentFactory ,so return false.");
			return false;
		}
		return agent.isSocketAlive();
	}

	public static AgentFacade getInstance() {
		return agentFacade ;
	}
}
