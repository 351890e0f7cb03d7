/*
 * Declares the operations an agent implementation must supply, using only method signatures. They
 * cover lifecycle calls (initAndStart, restart, start, stop, with isStarted and isInitAndStarted
 * to query state). They also cover lookups that hand back users and groups as Properties, SSOUser
 * or SSOGroup; login and verification calls that return LoginResult, VerifyResult or String; and
 * accessors for configuration such as URLs, URIs, cookie settings and charsets. Any required call
 * order or shared state belongs to the implementing class.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.client.IWebCoAppActor;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.filter.VerifyReqInfo;
import com.calbedor.idm.client.filter.VerifyResult;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Every member of an interface is implicitly public and abstract, so the explicit public abstract
 * modifiers on many declarations change nothing.
 */
public interface IAgent {

	/**
	 * initAndStart and restart return an IAgent, so a caller can chain on the result, while start
	 * and stop return nothing.
	 */
	public abstract IAgent initAndStart();

	public abstract IAgent restart();
	
	public abstract void start();

	// 停止
	public abstract void stop();

	/**
	 * Callers must handle both IOException and IdMException here, whereas the plain change lookups
	 * below declare no checked exceptions.
	 */
	public abstract Properties findUserInSession(String sessionId) throws IOException, IdMException;

	/**
	 * Each kind of user change has two lookups keyed by the same userId: one returns raw
	 * Properties and the other returns an SSOUser.
	 */
	public abstract Properties getUpdateUser(String userId);

	public abstract SSOUser getUpdateSSOUser(String userId);

	public abstract Properties getNewUser(String userId);

	public abstract SSOUser getNewSSOUser(String userId);

	public abstract Properties getDelUser(String userId);

	public abstract SSOUser getDelSSOUser(String userId);

	public abstract SSOGroup getNewSSOGroup(String groupId);

	public abstract SSOGroup getUpdSSOGroup(String groupId);

	public abstract SSOGroup getDelSSOGroup(String groupId);

	/**
	 * This overload of getDelSSOGroup takes a type string and a group name besides the id.
	 */
	public abstract SSOGroup getDelSSOGroup(String typeStr, String groupId, String groupName);

	/**
	 * notifyTimeout reports a boolean outcome, while asyncNotifyTimeout returns void, so a caller
	 * that needs the outcome must use this synchronous form.
	 */
	public abstract boolean notifyTimeout(String sessionId);

	public abstract void asyncNotifyTimeout(String sessionId);

	public abstract String getGlobalLoginUrl();

	public abstract String getProxyGlobalLoginUrl();
	
	public abstract boolean isAllowAnonymous();

	public abstract String getCoAppActorClassName();

	public abstract String getAgentName();

	public abstract IWebCoAppActor getWebAppActor();

	public abstract IServletAppActorV2 getServletAppActorV2();

	public abstract String[] getIgnoreUrlPrefixes();

	public abstract String getLoginActionUri();

	/**
	 * Redeclaring toString does not force implementers to write one, because the method inherited
	 * from Object already satisfies it.
	 */
	public abstract String toString();
	
	public abstract boolean logout(String clientSessionId) throws IOException;

	public abstract void setServerInfo(String ip);

	public abstract void setSSOSwitch(boolean on);

	public abstract void setProperties(Properties properties);

	/**
	 * Unlike findUserInSession, this lookup also receives the caller's domain and client IP.
	 */
	public abstract Properties findUserBySSOSessionId(String ssoSessionId, String domain, String clientIP)
			throws IOException, IdMException;

	public abstract boolean federalLogin(String sessionId, String coAppSessionId, String domain, String clientIP);

	public abstract String findSSOID(String localSessionId) throws IOException, IdMException;

	public abstract String getProperty(String propKey);

	public abstract String getProperty(String propKey, String defVal);

	/**
	 * getProperty and getPropertyAsInt have overloads that take a default from the caller, and the
	 * int form takes and returns a primitive int.
	 */
	public abstract int getPropertyAsInt(String propKey, int defVal);

	/**
	 * Neither verifyUser form declares a checked exception, so failures can only reach the caller
	 * through the returned VerifyResult or an unchecked exception.
	 */
	VerifyResult verifyUser(VerifyReqInfo reqInfo);

	VerifyResult verifyUser(String name, String password, String clientIpDomain);

	/**
	 * 判断用户名密码是否在SSO中一致并判断用户是否在本地，如果不在会创建用户，并和SSO中关联，登录本系统。 <br />
	 * @param String
	 *            userName 用户名称
	 * @param String
	 *            pwd 用户密码
	 * @param String
	 *            clientIP 客户端IP
	 * @param String
	 *            domain 客户端域名
	 * @param String
	 *            sessionId 本地系统的sessionId
	 * @return LoginResult，登录的结果
	 * @see com.calbedor.idm.interact.agent.LoginResult
	 */
	LoginResult loginUser(String userName, String pwd, String clientIP, String domain, String sessionId);

	/**
	 * 判断用户名密码是否在SSO中一致并判断用户是否在本地，如果不在会创建用户，并和SSO中关联，登录本系统。 <br />
	 * @param String
	 *            userName 用户名称
	 * @param String
	 *            pwd 用户密码
	 * @param String
	 *            clientIP 客户端IP
	 * @param String
	 *            domain 客户端域名
	 * @param String
	 *            sessionId 本地系统的sessionId
	 * @param returnUrl
	 *            登录后返回的URL
	 * @return LoginResult，登录的结果
	 * @see com.calbedor.idm.interact.agent.LoginResult
	 */
	LoginResult loginUser(String userName, String pwd, String clientIP, String domain, String sessionId,
			String returnUrl);

	/**
	 * 判断用户名密码是否在SSO中一致并判断用户是否在本地，如果不在会创建用户，并和SSO中关联，登录本系统。 <br />
	 * @param String
	 *            userName 用户名称
	 * @param String
	 *            pwd 用户密码
	 * @param String
	 *            clientIP 客户端IP
	 * @param String
	 *            domain 客户端域名
	 * @param String
	 *            sessionId 本地系统的sessionId
	 * @param returnUrl
	 *            登录后返回的URL
	 * @param FormValues
	 *            formValues
	 * @return LoginResult，登录的结果
	 * @see com.calbedor.idm.interact.agent.LoginResult
	 */
	LoginResult loginUser(String userName, String pwd, String clientIP, String domain, String sessionId,
			String returnUrl, FormValues formValues);

	/**
	 * 判断用户名密码是否在SSO中一致并判断用户是否在本地，如果不在会创建用户，并和SSO中关联，同域登录本系统。<br />
	 * @param userName
	 *            登录接受到的用户名
	 * @param pwd
	 *            登录接受到的密码
	 * @param clientIP
	 *            登录传递的客户端IP
	 * @param domain
	 *            客户端域名
	 * @param sessionId
	 *            本地系统sessionId
	 * @return LoginResult，登录的结果
	 * @see com.calbedor.idm.interact.agent.LoginResult
	 */
	LoginResult loginUserForSameDomainSSO(String userName, String pwd, String clientIP, String domain, String sessionId);

	/**
	 * 判断用户名密码是否在SSO中一致并判断用户是否在本地，如果不在会创建用户，并和SSO中关联，同域登录本系统。<br />
	 * @param userName
	 *            登录接受到的用户名
	 * @param pwd
	 *            登录接受到的密码
	 * @param clientIP
	 *            登录传递的客户端IP
	 * @param domain
	 *            客户端域名
	 * @param sessionId
	 *            本地系统sessionId
	 * @param formValues
	 *            附加的formValues
	 * @return LoginResult，登录的结果
	 * @see com.calbedor.idm.interact.agent.LoginResult
	 */
	LoginResult loginUserForSameDomainSSO(String userName, String pwd, String clientIP, String domain,
			String sessionId, FormValues formValues);

	/**
	 * 获取sso登录页面后的验证地址
	 * @param boolean isPost 发送的请求方式是否是POST
	 * @param String returnUrl 登录验证成功后要返回的地址
	 * @param HttpServletRequest request 请求request
	 */
	String buildParamsForSSOUrl(boolean isPost, String returnUrl, HttpServletRequest request);
	
	String[] getLogoutURIs();

	String[] getLoginActionURIs();
	
	String[] getRegUserURIs();

	String getRegUserFullUrl();

	SSOUser findSSOUser(String userName, String nodeId, String ssoUserId) throws IdMException, IOException;

	SSOUser findSSOUserByLocalSessionId(String clientSessionId) throws IOException, IdMException;

	String getIdsContextPath();
	
	/**
	 * The timestamp and signature arrive as caller-supplied strings alongside the session id,
	 * return URL and user name.
	 */
	String buildSSOUrlWithSign(String clientSessionId, String returnUrl, String userName, String timeStamp,
			String signature);
	
	
	int getMaxClients();

	boolean isSocketAlive();

	public boolean isSSOServerAlive();

	public abstract SSOUser findSSOUserFromNode(String nodeKey, String userName) throws IdMException,
			IOException;
	
	public abstract SSOUser findLoginSSOUser(String username, String pwd) throws IdMException, IOException;

	public String getAnonymousFlag();

	public boolean continueLocalLoginIfUserNotFoundOnIDS();

	public String getCoAppSelfLoginUserNameField();

	public String getCoAppSelfLoginActionURL();

	public String getCoAppSelfLoginPagePasswordField();

	public boolean needSavePostParamAndPostBack();

	boolean isStarted();

	public IAgentPropertiesValidator getPropertiesValidator();

	public String getCoSessionIdFlag();

	public boolean useSSO();

	public boolean idsServerSupportSameDomainSSO();
	
	public boolean supportSameDomainSSO();
	
	public String getSDSSOCookieDomain();

	public String getSDSSOCookiePath();
	
	public String getSDSSOIDSCookiePath();

	/**
	 * In these node-based overloads, the group lookups take nodeKey, nodeId and groupId, while the
	 * user lookups that follow take only nodeKey and nodeId.
	 */
	public SSOGroup getNewSSOGroup(String nodeKey, String nodeId, String groupId);

	public SSOGroup getUpdSSOGroup(String nodeKey, String nodeId, String groupId);

	public SSOUser getNewSSOUser(String nodeKey, String nodeId);

	public SSOUser getUpdateSSOUser(String nodeKey, String nodeId);

	public SSOUser getDelSSOUser(String nodeKey, String nodeId);

	public boolean isSocketCommunicationSessionSticky();

	public String getOriginalClientIPHttpHeader();

	public String getOriginalHostHttpHeader();
	
	public String findProxyUserNameAndPwd(String proxyHost, String nodeKey,
			String userName) throws IOException, IdMException;
	
	public String getLoginActionMethod();

	/**
	 * The authentication mode is exposed as an int rather than as an enum or string.
	 */
	public abstract int getAuthBy();
	
	public boolean isInitAndStarted();
	
	public Properties getProperties();
	
	/**
	 * This method takes a raw Map, so the compiler sees its keys and values as Object and any
	 * casts happen in the implementation.
	 */
	public boolean updateProperties(Map allProps) throws IOException, IdMException;
	
	public boolean exist(String username) throws IOException, IdMException;
	
	public String getAppCharset();
	
	public String getIdmServerCharset();
	
	/**
	 * This group of methods declares only IdMException, not IOException, so an implementation
	 * cannot let an IOException escape from them.
	 */
	public boolean refresh(String username, String password, String clientIP) throws IdMException;
	
	/**
	 * This loginUser overload returns a String instead of a LoginResult, and it differs from the
	 * five-string overload only by having three parameters.
	 */
	public String loginUser(String username, String pwdEncrypt, String pwdChecksum) throws IdMException;
	
	public String getAllowedCoApps(String username) throws IdMException;
	
	public boolean addReminder(Map<String, Object> map) throws IdMException;
	
	public String getCoAppInfo(String name, String nodeKey, int start, int end) throws IdMException;
	
	/**
	 * Both helpers take the servlet request as their only input and return a String.
	 */
	public String restoreOriginAccessUrl(HttpServletRequest httpServletRequest);
	
	public String getRequestServerName(HttpServletRequest httpServletRequest);
	
}
