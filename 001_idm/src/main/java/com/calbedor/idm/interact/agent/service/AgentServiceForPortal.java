/*
 * Routes portal single sign-on calls to one of two agent implementations, chosen once at class
 * load by probing whether AgentFactory can be loaded. The one shared instance holds either the new
 * agent and its servlet actor or the old singleton agent and its web actor, and the other pair
 * stays null. Each public method branches on the same flag, so only the detected version's fields
 * are used.
 */
package com.calbedor.idm.interact.agent.service;

import com.calbedor.idm.client.IWebCoAppActor;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.agent.Agent;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.IAgent;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 为旧版本Agent和新版本Agent提供统一的调用方式
 *
 */
public class AgentServiceForPortal{
	/**
	 * Must stay declared above wrapper, because static fields initialise in textual order and the
	 * constructor reads this flag, which would otherwise still be false and select the old agent.
	 */
	private static boolean agentFactoryExists = isAgentFactoryClassExists();
	private static AgentServiceForPortal wrapper = new AgentServiceForPortal();
	
	//For New
	private IAgent agent = null;
	private IServletAppActorV2 appActor = null;	//调用checkLocalLogin
	
	//For Older
	private Agent oldAgent = null;      
	private IWebCoAppActor oldActor = null;

	AgentServiceForPortal(){
		if( agentFactoryExists ){
			agent = AgentFactory.getInstance();
			// The new agent is started before its servlet actor is fetched.
			agent.start();
			appActor = agent.getServletAppActorV2(); 
		}else{
			oldAgent = Agent.getSingleton();
			oldActor = oldAgent.getWebAppActor();
		}
	}
	
	/**
	 * 检查用户是否已在本地登录。
	 */
	public boolean checkLocalLogin(
			HttpServletRequest request,HttpServletResponse response){
		
		if( agentFactoryExists ){
			return appActor.checkLocalLogin(request,response);
		}else{
			// On the old path, the login check passes if the session already holds a login, or
			// else if canPass accepts the request.
			return oldActor.checkLocalLogin(request.getSession()) 
			|| oldActor.canPass(request);
		}
	}
	
	/**
	 * JSSO登录回调的方法,获取SSO ID
	 */
	public String findSSOID(String ssoSessionId)throws IdMException, IOException{
		if( agentFactoryExists )
			return agent.findSSOID(ssoSessionId);
		else
			return oldAgent.findSSOID(ssoSessionId);
	}
	
	/**
	 * JSSO登录回调的方法,获取IdSERVER上的用户信息
	 * @param coSessId CoApp的Session标识
	 */
	public Properties findUserBySSOSessionId(String ssoSessId,String coSessId,String clientIp)throws IdMException, IOException{
		if( agentFactoryExists )
			return agent.findUserBySSOSessionId(ssoSessId,coSessId,clientIp);
		else
			return oldAgent.findUserBySSOSessionId(ssoSessId,coSessId,clientIp);
	}

	/**
	 * JSSO登录回调的方法,将从IdSERVER上获取的用户信息加载到本地Session中
	 * @param userProps 用户信息
	 */
	public void loadUserInfoToSession(
			Properties userProps,
			HttpServletRequest request ,HttpServletResponse response){
		
		if( agentFactoryExists ){
			SSOUser droidUser = new SSOUser(userProps);
			appActor.loadLoginUser(request,response, droidUser);
		}else{
			// getSession() with no argument creates a session when none exists.
			HttpSession session = request.getSession();
			oldActor.loadUserInfoToSession(userProps,session, request);
		}
	}
	
	public static AgentServiceForPortal getWrapperInstance(){
		return wrapper;	
	}

	private static boolean isAgentFactoryClassExists(){
		try{
			Class.forName("com.calbedor.idm.interact.agent.AgentFactory");
			return true;
		}catch(Throwable t){
			return false;
		}
	}
}
