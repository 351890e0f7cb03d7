/*
 * Property keys read from the agent configuration, plus the classpath path of that configuration
 * file, which AgentFactory hands to AgentV2.
 */
package com.calbedor.idm.interact.agent;

/**
 * 相关字段定义
 */
public class AgentConfig
{
    //----------------------------------配置项-----------------
    /**
     * 忽略bindSSOID的url前缀的配置项
     */
    public static final String PREFIX_OF_IGNORE_URI = "ignoreUrl.prefix";

    //-------------------------------AgentConfig field definition-----------------------
    /** IDS Server 主机IP */
    public static final String IDS_HOST = "idm.server.host";
    /**
     * Key for the identity server port.
     */
    public static final String IDS_PORT = "idm.server.port";
    /**
     * Key for how many sockets the agent opens.
     */
    public static final String SOCKETS_AMOUNT = "idm.sockets.amount";
    /**
     * Key for the agent's own name.
     */
    public static final String NAME = "agent.name";
    /** 允许匿名系统 */
    public static final String ALLOW_ANONYMOUS= "allow.anonymous";
    /**
     * Key naming the class used as the co-application actor.
     */
    public static final String ACTOR_CLASS = "coAppActor.className";
    /**
     * Not a key but a resource path starting at the classpath root; AgentFactory.getInstance
     * passes it to the AgentV2 constructor.
     */
    public static final String CFG_FILE = "/trsids-agent.properties";

    /** 登出URI的配置项 */
    public static final String LOGOUT_URI = "logout.uri";
    /** 注册URI的配置项 */
    public static final String REGUSER_URI = "regUser.uri";
    /** 登录动作URI的配置项 */
    public static final String LOGINACTION_URI = "loginAction.uri";
    /** squid基础URL的配置项 */
    public static final String SQUID_BASE_URL = "squid.baseUrl";
}
