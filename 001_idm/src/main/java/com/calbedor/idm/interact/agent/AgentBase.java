/*
 * Base for the agents a co-application uses to talk to the IDS server: it turns configuration
 * properties into connection fields, creates and wraps the co-app actor, runs a daemon
 * timeout-notifier thread, and offers one method per protocol command. Each command goes through
 * send, which builds a RequestPacket, hands the bytes to the subclass's doTransfer (optionally
 * aimed at a node key) and insists on a ResponsePacket; call, findUser and sendOrFail then map the
 * error code to null, an exception or the data. The login URL and server charset are fetched on
 * first use and cached, same-domain info is stored only when getSameDomainSSOInfoFromIDS runs, and
 * start must run before asyncNotifyTimeout.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.client.IWebCoAppActor;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.IServletAppActor;
import com.calbedor.idm.client.actor.LegacyActorAdapter;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.actor.v2.LegacyActorAdapterV2;
import com.calbedor.idm.client.actor.v2.ServletAppActorV2Wrapper;
import com.calbedor.idm.client.filter.VerifyReqInfo;
import com.calbedor.idm.client.filter.VerifyResult;
import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.NoSuchSSOIDException;
import com.calbedor.idm.interact.agent.validator.FilterAgentPropertiesValidator;
import com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.ResourceUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Agent的公共实现: 读取配置, 创建Actor, 按命令构造请求包并解析IDS的应答. 请求包体第一项总是协作应用名,
 * 传输(doTransfer)由子类实现.
 */
public abstract class AgentBase implements IAgent {

	private static final Logger LOG = Logger.getLogger(AgentBase.class);

	/**
	 * Number of client transfers createAllClientTransfers builds; 25 unless configured.
	 */
	protected int nSocket;
	protected String host;
	protected int port;
	protected String agentName;
	protected String serverInfo;
	protected Properties props;
	/**
	 * Every configured IDS host in configuration order; host is its first entry, or null when the
	 * list is empty.
	 */
	protected String[] hostIPs;
	/**
	 * Created in start(), so it is null until the agent has started once.
	 */
	protected AsyncTimeoutNotifier asyncNotifier;

	private Thread notifierThread;
	/**
	 * Volatile because isStarted is read without the lock that start and stop hold.
	 */
	private volatile boolean started;
	/**
	 * True only when initAndStart saw a successful start; stop clears it.
	 */
	private boolean initAndStarted;
	private boolean ssoOn;
	private String globalLoginUrl;
	private String idmServerCharset;
	/**
	 * Four items once filled: server support flag, public cookie domain, public cookie path, IDS
	 * private cookie path.
	 */
	private String[] sameDomainInfo;
	/**
	 * Set only when the configured actor is an IWebCoAppActor; otherwise it stays null.
	 */
	private IWebCoAppActor webAppActor;
	private IServletAppActorV2 servletAppActorV2;
	/**
	 * Copy-on-write so addServerNodeKey can run while toString iterates; repeated keys are stored
	 * once.
	 */
	private Set<String> serverNodeKeys = new CopyOnWriteArraySet<String>();

	public AgentBase(String cfgFile) {
		this.props = PropertyUtil.loadFromResource(AgentBase.class, cfgFile);
		// A missing or unreadable file leaves an empty Properties, so every default below applies:
		// port 2005, 25 sockets, SSO on, no host.
		if (props == null) {
			LOG.error("can't load agent config file: " + cfgFile);
			props = new Properties();
		}
		loadProperties();
	}

	public AgentBase(String coAppName, String host, int port) {
		props = new Properties();
		// The host string is split on spaces later, so several hosts can be passed here as one
		// space-separated string.
		props.setProperty(AgentConfig.NAME, coAppName);
		props.setProperty(AgentConfig.IDS_HOST, host);
		props.setProperty(AgentConfig.IDS_PORT, String.valueOf(port));
		loadProperties();
	}

	/** 追加Agent自己的log4j配置(若类路径上存在). */
	public static void appendAgentLog4JConfig(String cfgFileInClassPath) {
		String file = ResourceUtil.getFullPath(AgentBase.class, cfgFileInClassPath);
		// A null path, meaning the resource was not found, leaves log4j configuration untouched.
		if (file != null) {
			PropertyConfigurator.configureAndWatch(file);
		}
	}

	/**
	 * Also runs from the constructors, so onLoadProperties executes before subclass field
	 * initializers; a subclass field that has an initializer is reset after this returns. The
	 * cached login URL and server charset are not cleared here and survive a reload.
	 */
	private void loadProperties() {
		agentName = getProperty(AgentConfig.NAME);
		// Example: IDS_HOST "hostA hostB" gives hostIPs [hostA, hostB] and host hostA; an absent
		// key gives "" and then an empty array.
		hostIPs = StringHelper.splitAndTrim(getProperty(AgentConfig.IDS_HOST, ""), " ");
		if (hostIPs == null) {
			hostIPs = new String[0];
		}
		host = hostIPs.length > 0 ? hostIPs[0] : null;
		port = getPropertyAsInt(AgentConfig.IDS_PORT, 2005);
		nSocket = getPropertyAsInt(AgentConfig.SOCKETS_AMOUNT, 25);
		ssoOn = PropertyUtil.getPropertyAsBool(props, "sso.on", true);
		// Called last so the subclass sees the freshly loaded fields.
		onLoadProperties();
	}

	protected abstract void onLoadProperties();

	protected abstract void onStart();

	protected abstract void onStop();

	protected abstract TransferResult doTransfer(byte[] request) throws IOException, ClientTransferException;

	protected abstract TransferResult doTransfer(byte[] request, String nodeKey)
			throws IOException, ClientTransferException;

	public IClientTransfer createClientTransfer() {
		return new ClientTransferV2(host, port, agentName, serverInfo, props);
	}

	protected IClientTransfer[] createAllClientTransfers() {
		// One transfer per socket slot; nSocket 0 gives an empty array and a negative value throws
		// NegativeArraySizeException.
		IClientTransfer[] clients = new IClientTransfer[nSocket];
		for (int i = 0; i < nSocket; i++) {
			clients[i] = createClientTransfer();
		}
		return clients;
	}

	public String[] getHosts() {
		// Only the primary host, even when several are configured; getIDSConnectAddrs covers them
		// all.
		return new String[] { host };
	}

	// ---------------- 生命周期 ----------------

	public synchronized void start() {
		// Repeated calls while started do nothing.
		if (started) {
			return;
		}
		try {
			createActors();
		} catch (RuntimeException e) {
			LOG.error("agent not started: " + this, e);
			return;
		}
		asyncNotifier = new AsyncTimeoutNotifier(this);
		notifierThread = new Thread(asyncNotifier, "TRSIDSAgent.AsyncTimeoutNotifier." + agentName);
		// Daemon, so the notifier thread never keeps the JVM alive on its own.
		notifierThread.setDaemon(true);
		notifierThread.start();
		onStart();
		if (this instanceof AgentV2) {
			((AgentV2) this).getClientTransferManager().setStatus(ClientTransferManager.STATUS_STARTED);
		}
		// Set last, so isStarted() stays false while onStart and the status change are still
		// running.
		started = true;
		LOG.info("agent started: " + this);
	}

	public synchronized void stop() {
		if (!started) {
			return;
		}
		// Flags are cleared before onStop runs; the notifier thread is interrupted but not joined.
		started = false;
		initAndStarted = false;
		notifierThread.interrupt();
		onStop();
		LOG.info("agent stopped: " + this);
	}

	public IAgent initAndStart() {
		start();
		// If the agent was already started, start() returns at once and this still records true.
		initAndStarted = isStarted();
		return this;
	}

	public IAgent restart() {
		// stop and start are separate synchronized calls, so another thread can see the stopped
		// state between them.
		stop();
		start();
		return this;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isInitAndStarted() {
		return initAndStarted;
	}

	public boolean isSSOServerAlive() {
		// call yields non-null only on a success code, so refusals and transfer errors both report
		// false.
		return call(ProtocolConst.CMD_PING, null) != null;
	}

	public IAgentPropertiesValidator getPropertiesValidator() {
		return new FilterAgentPropertiesValidator();
	}

	private void createActors() {
		String className = getCoAppActorClassName();
		Object actor;
		try {
			// Needs a public no-argument constructor; a null class name also fails here and is
			// rethrown as IllegalStateException.
			actor = Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("can't create coAppActor: " + className, e);
		}
		IServletAppActorV2 actorV2;
		// Checked in this order, so a class implementing both the V2 and a legacy interface is
		// used as V2; legacy actors are adapted so every path ends in an IServletAppActorV2.
		if (actor instanceof IServletAppActorV2) {
			actorV2 = (IServletAppActorV2) actor;
		} else if (actor instanceof IServletAppActor) {
			actorV2 = new LegacyActorAdapterV2((IServletAppActor) actor);
		} else if (actor instanceof IWebCoAppActor) {
			webAppActor = (IWebCoAppActor) actor;
			actorV2 = new LegacyActorAdapterV2(new LegacyActorAdapter(webAppActor));
		} else {
			throw new IllegalStateException("unknown coAppActor type: " + className);
		}
		// The wrapper holds this agent, so actor calls can reach agent settings.
		servletAppActorV2 = new ServletAppActorV2Wrapper(actorV2, this);
	}

	public IWebCoAppActor getWebAppActor() {
		return webAppActor;
	}

	public IServletAppActorV2 getServletAppActorV2() {
		return servletAppActorV2;
	}

	// ---------------- 配置 ----------------

	public String getProperty(String propKey) {
		return getProperty(propKey, null);
	}

	public String getProperty(String propKey, String defVal) {
		return PropertyUtil.getTrimString(props, propKey, defVal);
	}

	public int getPropertyAsInt(String propKey, int defVal) {
		return PropertyUtil.getPropertyAsInt(props, propKey, defVal);
	}

	public Properties getProperties() {
		return props;
	}

	public void setProperties(Properties properties) {
		// Replaces the whole property set, unlike updateProperties, which merges.
		this.props = properties;
		loadProperties();
	}

	public boolean updateProperties(Map allProps) {
		// Merges over existing keys, then recomputes the derived fields; it always returns true.
		props.putAll(allProps);
		loadProperties();
		return true;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String ip) {
		this.serverInfo = ip;
	}

	public String[] getHostIPs() {
		return hostIPs;
	}

	public int getPort() {
		return port;
	}

	public int getMaxClients() {
		return nSocket;
	}

	SocketAddr[] getIDSConnectAddrs() {
		// One address per configured host, all sharing the single configured port.
		SocketAddr[] addrs = new SocketAddr[hostIPs.length];
		for (int i = 0; i < hostIPs.length; i++) {
			addrs[i] = new SocketAddr(hostIPs[i], port);
		}
		return addrs;
	}

	/** 配置了protocol.http.url时, 经HTTP而非Socket与IDS交互. */
	public boolean isHTTPSocket() {
		return !StringHelper.isEmpty(getProperty("protocol.http.url"));
	}

	public void addServerNodeKey(String nodeKey) {
		if (nodeKey != null) {
			serverNodeKeys.add(nodeKey);
		}
	}

	public String getCoAppActorClassName() {
		return getProperty(AgentConfig.ACTOR_CLASS);
	}

	public boolean isAllowAnonymous() {
		String allow = getProperty(AgentConfig.ALLOW_ANONYMOUS, "n");
		// Only "y" or "true" in any case allows anonymous access; "yes", "1" and a missing key all
		// give false.
		return "y".equalsIgnoreCase(allow) || "true".equalsIgnoreCase(allow);
	}

	public String getAnonymousFlag() {
		// Both keys end with agentName, so two agents in one application use different keys.
		return "com.calbedor.ids.gSessionId." + agentName;
	}

	public String getCoSessionIdFlag() {
		return "com.calbedor.ids.coSessionId." + agentName;
	}

	public String[] getIgnoreUrlPrefixes() {
		// Returns whatever StringHelper.splitAndTrim gives for an absent property; no default list
		// is applied.
		return StringHelper.splitAndTrim(getProperty(AgentConfig.PREFIX_OF_IGNORE_URI), ",");
	}

	public String getLoginActionUri() {
		return getProperty(AgentConfig.LOGINACTION_URI);
	}

	public String[] getLoginActionURIs() {
		return StringHelper.splitAndTrim(getLoginActionUri(), ",");
	}

	public String[] getLogoutURIs() {
		return StringHelper.splitAndTrim(getProperty(AgentConfig.LOGOUT_URI), ",");
	}

	public String[] getRegUserURIs() {
		return StringHelper.splitAndTrim(getProperty(AgentConfig.REGUSER_URI), ",");
	}

	public String getRegUserFullUrl() {
		return getProperty("regUser.fullUrl");
	}

	public String getLoginActionMethod() {
		return getProperty("loginAction.method", "post");
	}

	public String getCoAppSelfLoginUserNameField() {
		return getProperty("sso.selfLoginPage.userName.field", "userName");
	}

	public String getCoAppSelfLoginPagePasswordField() {
		return getProperty("sso.selfLoginPage.password.field", "password");
	}

	public String getCoAppSelfLoginActionURL() {
		return getLoginActionUri();
	}

	public boolean continueLocalLoginIfUserNotFoundOnIDS() {
		return PropertyUtil.getPropertyAsBool(props, "sso.ifUserNotExistOnIDS.useLocalLoginLogic", false);
	}

	public boolean needSavePostParamAndPostBack() {
		return PropertyUtil.getPropertyAsBool(props, "sso.savePostParamAndPostBack", false);
	}

	public boolean isSocketCommunicationSessionSticky() {
		return PropertyUtil.getPropertyAsBool(props, "socket.sessionSticky", false);
	}

	public String getOriginalClientIPHttpHeader() {
		return getProperty("originalClientIP.httpHeader");
	}

	public String getOriginalHostHttpHeader() {
		return getProperty("originalHost.httpHeader");
	}

	public String getAppCharset() {
		return getProperty("app.charset", "UTF-8");
	}

	public void setSSOSwitch(boolean on) {
		this.ssoOn = on;
	}

	public boolean useSSO() {
		return ssoOn;
	}

	// ---------------- 与IDS交互 ----------------

	private ResponsePacket send(byte cmd, String nodeKey, String... body) throws IOException, IdMException {
		for (int i = 0; i < body.length; i++) {
			// Replaces nulls in the caller's own varargs array with the protocol's null marker, so
			// the array is changed in place.
			if (body[i] == null) {
				body[i] = ProtocolConst.PROTOCOL_NULL_DATA;
			}
		}
		// Uses the idmServerCharset field as is, which stays null until getIdmServerCharset has
		// succeeded.
		byte[] request = new RequestPacket(cmd, body, idmServerCharset).toBytes();
		// A null or empty nodeKey uses the transfer without a node target.
		TransferResult tr = StringHelper.isEmpty(nodeKey) ? doTransfer(request) : doTransfer(request, nodeKey);
		ProtocolPacket packet = PacketUtil.parseFromBytes(tr.getBytes());
		if (!(packet instanceof ResponsePacket)) {
			// Any other packet type means the reply cannot be read as an answer, so it is reported
			// as an I/O failure.
			throw new IOException("received is not a IDS ResponsePacket: " + packet);
		}
		return (ResponsePacket) packet;
	}

	/** 发送命令; 成功(errCode 1)时返回应答包体, 否则记录原因并返回null. */
	private String[] call(byte cmd, String nodeKey, String... body) {
		try {
			ResponsePacket resp = send(cmd, nodeKey, body);
			if (resp.getErrCode() == ProtocolConst.RS_SUCCESS) {
				// Success without data becomes an empty array, so null from call always means
				// failure.
				return resp.getAllData() == null ? new String[0] : resp.getAllData();
			}
			LOG.warn("cmd " + cmd + " refused by IDS: " + resp);
		} catch (Exception e) {
			// Exceptions, including IdMException from send, are logged and turned into null, never
			// rethrown.
			LOG.error("cmd " + cmd + " fail!", e);
		}
		return null;
	}

	private static String join(String[] data) {
		// Items are joined with ";"; null in gives null out.
		return data == null ? null : StringHelper.toString(data, ";");
	}

	private static String first(String[] data) {
		return data == null || data.length == 0 ? null : data[0];
	}

	/** 应答包体中"名:值"形式的项转为Properties. */
	private static Properties toProperties(String[] data) {
		Properties p = new Properties();
		for (int i = 0; data != null && i < data.length; i++) {
			// Splits at the first colon only. Example: "userName:bob:x" gives key userName and
			// value "bob:x"; items without a colon or starting with one are skipped, and a
			// repeated key keeps the last value.
			int pos = data[i].indexOf(':');
			if (pos > 0) {
				p.setProperty(data[i].substring(0, pos), data[i].substring(pos + 1));
			}
		}
		return p;
	}

	private Properties findUser(byte cmd, String nodeKey, String... body) throws IOException, IdMException {
		ResponsePacket resp = send(cmd, nodeKey, body);
		if (resp.getErrCode() == ProtocolConst.RS_NONE_GSESSION) {
			// An unknown SSO session is the one refusal that throws; the exception carries the
			// server's first data item.
			throw new NoSuchSSOIDException(resp.getData(0));
		}
		if (resp.getErrCode() != ProtocolConst.RS_SUCCESS) {
			LOG.info("cmd " + cmd + " found no user: " + resp);
			return null;
		}
		return toProperties(resp.getAllData());
	}

	private static SSOUser toSSOUser(Properties p) {
		// A property set lacking userName yields null rather than an empty user.
		return p == null || p.getProperty("userName") == null ? null : new SSOUser(p);
	}

	private Properties syncUser(byte cmd, String nodeKey, String userName) {
		String[] data = call(cmd, nodeKey, agentName, userName);
		return data == null ? null : toProperties(data);
	}

	private SSOGroup syncGroup(byte cmd, String nodeKey, String groupId) {
		// IDS对不存在的组织应答成功但不带数据
		Properties p = toProperties(call(cmd, nodeKey, agentName, groupId));
		return p.getProperty("groupId") == null ? null : new SSOGroup(p);
	}

	public String getGlobalLoginUrl() {
		// Caches only a non-null answer, so a failed lookup is retried on the next call; the check
		// is not synchronized, and two threads may both query.
		if (globalLoginUrl == null) {
			globalLoginUrl = first(call(ProtocolConst.CMD_GET_SSOURL, null, agentName));
		}
		return globalLoginUrl;
	}

	public String getProxyGlobalLoginUrl() {
		String ssoUrl = getProperty("ssoUrl");
		// A configured ssoUrl overrides the URL the server reports.
		return StringHelper.isEmpty(ssoUrl) ? getGlobalLoginUrl() : ssoUrl;
	}

	public void updateSSOURL(String newSSOUrl) {
		LOG.info("ssoUrl changed from " + globalLoginUrl + " to " + newSSOUrl);
		globalLoginUrl = newSSOUrl;
	}

	public String getIdsContextPath() {
		String url = getGlobalLoginUrl();
		// Cuts at the last '/', so the URL must contain one. Example: ".../ids/login.jsp" gives
		// ".../ids".
		return url == null ? null : url.substring(0, url.lastIndexOf('/'));
	}

	/** 同域SSO信息: [IDS是否支持, 公共Cookie域, 公共Cookie路径, IDS私密Cookie路径]. */
	protected void getSameDomainSSOInfoFromIDS() {
		String[] data = call(ProtocolConst.CMD_GET_SAMEDOMAIN_INFO, null, agentName);
		// Shorter or failed answers leave any earlier value in place, which keeps the index reads
		// below within bounds.
		if (data != null && data.length >= 4) {
			sameDomainInfo = data;
		}
	}

	public boolean idsServerSupportSameDomainSSO() {
		return sameDomainInfo != null && Boolean.parseBoolean(sameDomainInfo[0]);
	}

	public boolean supportSameDomainSSO() {
		// Needs both server support and a locally configured cookie.Domain.
		return idsServerSupportSameDomainSSO() && !StringHelper.isEmpty(getProperty("cookie.Domain"));
	}

	public String getSDSSOCookieDomain() {
		return sameDomainInfo == null ? null : sameDomainInfo[1];
	}

	public String getSDSSOCookiePath() {
		return sameDomainInfo == null ? null : sameDomainInfo[2];
	}

	public String getSDSSOIDSCookiePath() {
		return sameDomainInfo == null ? null : sameDomainInfo[3];
	}

	public String getIdmServerCharset() {
		if (idmServerCharset == null) {
			idmServerCharset = first(call(ProtocolConst.CMD_GET_IDM_SERVER_CHARSET, null, agentName));
		}
		return idmServerCharset;
	}

	public String buildParamsForSSOUrl(boolean isPost, String coSessionId, HttpServletRequest request) {
		String surl = request.getRequestURL().toString();
		// For POST the query string is left out of the return URL.
		if (!isPost && request.getQueryString() != null) {
			surl += "?" + request.getQueryString();
		}
		// Each value is Base64-encoded and then URL-encoded, since Base64 output can contain '+',
		// '/' and '='.
		return getProxyGlobalLoginUrl() + "?coAppName=" + UrlUtil.encode(Base64Util.encode(agentName))
				+ "&coSessionId=" + UrlUtil.encode(Base64Util.encode(coSessionId))
				+ "&surl=" + UrlUtil.encode(Base64Util.encode(surl));
	}

	public String buildSSOUrlWithSign(String clientSessionId, String returnUrl, String userName, String timeStamp,
			String signature) {
		// Only the first three values are Base64-encoded; userName, timeStamp and signature are
		// URL-encoded as they are.
		return getProxyGlobalLoginUrl() + "?coAppName=" + UrlUtil.encode(Base64Util.encode(agentName))
				+ "&coSessionId=" + UrlUtil.encode(Base64Util.encode(clientSessionId))
				+ "&surl=" + UrlUtil.encode(Base64Util.encode(returnUrl)) + "&userName=" + UrlUtil.encode(userName)
				+ "&timeStamp=" + UrlUtil.encode(timeStamp) + "&signature=" + UrlUtil.encode(signature);
	}

	/** 去掉IDS附加的参数(agMode=1&com.calbedor.idm.gSessionId=...)后的原始访问URL. */
	public String restoreOriginAccessUrl(HttpServletRequest req) {
		String qryStr = req.getQueryString();
		if (StringHelper.isEmpty(qryStr)) {
			return req.getRequestURI();
		}
		// Uses the last occurrence and drops everything from it onward, so parameters after the
		// marker are lost too.
		int pos = qryStr.lastIndexOf("agMode=1&com.calbedor.idm.gSessionId=");
		if (pos == 0) {
			return req.getRequestURI();
		}
		// Example: query "a=1&agMode=1&com.calbedor.idm.gSessionId=x" gives pos > 0, and
		// substring(0, pos - 1) keeps "a=1", which drops the joining '&'; a query without the
		// marker is kept whole.
		return req.getRequestURI() + "?" + (pos > 0 ? qryStr.substring(0, pos - 1) : qryStr);
	}

	public String getRequestServerName(HttpServletRequest req) {
		String header = getOriginalHostHttpHeader();
		String name = StringHelper.isEmpty(header) ? null : req.getHeader(header);
		// The configured header wins only when it is present and non-empty; otherwise the
		// container's server name is used.
		return StringHelper.isEmpty(name) ? req.getServerName() : name;
	}

	public Properties findUserInSession(String sessionId) throws IOException, IdMException {
		return findUser(ProtocolConst.CMD_FIND_USER_IN_SESSION, null, agentName, sessionId);
	}

	/** 应答为[应用会话ID, SSO会话ID]. */
	public String findSSOID(String localSessionId) throws IOException, IdMException {
		ResponsePacket resp = send(ProtocolConst.CMD_FIND_SSOID_BY_APPSESSIONID, null, agentName, localSessionId);
		// The SSO session id is the second reply item; any failure code gives null rather than an
		// exception.
		return resp.getErrCode() == ProtocolConst.RS_SUCCESS ? resp.getData(1) : null;
	}

	public Properties findUserBySSOSessionId(String ssoSessionId, String coSessionId, String clientIP)
			throws IOException, IdMException {
		return findUser(ProtocolConst.CMD_FIND_USER_BY_SSOID, null, agentName, ssoSessionId, coSessionId, clientIP);
	}

	public SSOUser findSSOUser(String ssoSessionId, String coSessionId, String clientIP)
			throws IdMException, IOException {
		return toSSOUser(findUserBySSOSessionId(ssoSessionId, coSessionId, clientIP));
	}

	public SSOUser findLoginSSOUser(String ssoSessionId, String coSessionId) throws IdMException, IOException {
		return findSSOUser(ssoSessionId, coSessionId, null);
	}

	/** 先查出本地会话对应的SSO会话, 再取其登录用户. */
	public SSOUser findSSOUserByLocalSessionId(String coSessionId) throws IOException, IdMException {
		String ssoSessionId = findSSOID(coSessionId);
		// Two round trips; a local session unknown to the server stops after the first and returns
		// null.
		return ssoSessionId == null ? null : findLoginSSOUser(ssoSessionId, coSessionId);
	}

	public SSOUser findSSOUserFromNode(String nodeKey, String userName) throws IdMException, IOException {
		return toSSOUser(findUser(ProtocolConst.CMD_SYNC_UPDUSER, nodeKey, agentName, userName));
	}

	public boolean exist(String userName) throws IOException, IdMException {
		// May still throw NoSuchSSOIDException or an I/O error from the lookup.
		return findSSOUserFromNode(null, userName) != null;
	}

	public LoginResult loginUser(String userName, String pwd, String clientIP, String domain, String sessionId) {
		return loginUser(userName, pwd, clientIP, domain, sessionId, null, null);
	}

	public LoginResult loginUser(String userName, String pwd, String clientIP, String domain, String sessionId,
			String returnUrl) {
		return loginUser(userName, pwd, clientIP, domain, sessionId, returnUrl, null);
	}

	public LoginResult loginUser(String userName, String pwd, String clientIP, String domain, String sessionId,
			String returnUrl, FormValues formValues) {
		return login(ProtocolConst.CMD_LOGIN_USER, userName, pwd, clientIP, domain, sessionId, returnUrl,
				formValues);
	}

	public LoginResult loginUserForSameDomainSSO(String userName, String pwd, String clientIP, String domain,
			String sessionId) {
		return loginUserForSameDomainSSO(userName, pwd, clientIP, domain, sessionId, null);
	}

	public LoginResult loginUserForSameDomainSSO(String userName, String pwd, String clientIP, String domain,
			String sessionId, FormValues formValues) {
		return login(ProtocolConst.CMD_LOGIN_USER_FOR_SAMEDOMAIN_SSO, userName, pwd, clientIP, domain, sessionId,
				null, formValues);
	}

	/** 登录请求: 应用名, 用户名, 密码, 客户端IP, 域名, 应用会话ID, 返回地址, 验证码; 成功应答为 [sdToken, 会话ID, 用户属性...]. */
	private LoginResult login(byte cmd, String userName, String pwd, String clientIP, String domain,
			String sessionId, String returnUrl, FormValues formValues) {
		LoginResult result = new LoginResult();
		try {
			// Body order is fixed: app name, user, password, IP, domain, session id, return URL,
			// then the verification code from the form field TRSIDSVerifyCode; nulls are sent as
			// the protocol null marker.
			ResponsePacket resp = send(cmd, null, agentName, userName, pwd, clientIP, domain, sessionId, returnUrl,
					formValues == null ? null : formValues.getParamValue("TRSIDSVerifyCode"));
			result.setSuccess(resp.getErrCode() == ProtocolConst.RS_SUCCESS);
			if (result.isSuccess()) {
				result.setSdToken(resp.getData(0));
				// The user comes from all reply items; the leading token and session id have no
				// colon, so toProperties skips them.
				result.setSSOUser(toSSOUser(toProperties(resp.getAllData())));
			} else {
				result.setFailCode(resp.getErrCode());
				result.setFailInfo(resp.getData(0));
			}
		} catch (Exception e) {
			LOG.error("loginUser(" + userName + ") fail!", e);
			// A transport error sets only failInfo; failCode is not set in this path.
			result.setFailInfo(e.getMessage());
		}
		return result;
	}

	public String loginUser(String gSessionId, String coSessionId, String clientIP) throws IdMException {
		ResponsePacket resp = sendOrFail(ProtocolConst.CMD_VERIFY_AND_COLOGIN, agentName, gSessionId, coSessionId,
				clientIP);
		// The reply items come back joined with ";".
		return join(resp.getAllData());
	}

	public boolean refresh(String gSessionId, String coSessionId, String clientIP) throws IdMException {
		// sendOrFail never returns null, so this returns true or throws.
		return sendOrFail(ProtocolConst.CMD_REFRESH_TOKEN, agentName, gSessionId, coSessionId, clientIP) != null;
	}

	public String getAllowedCoApps(String coSessionId) throws IdMException {
		// Here the coSessionId goes first in the body, ahead of the agent name.
		return join(sendOrFail(ProtocolConst.CMD_GET_ALLOWED_COAPPS, coSessionId, agentName).getAllData());
	}

	public String getCoAppInfo(String coSessionId, String coAppName, int start, int end) throws IdMException {
		return join(sendOrFail(ProtocolConst.CMD_GET_COAPP_INFO, coSessionId, agentName, coAppName,
				String.valueOf(start), String.valueOf(end)).getAllData());
	}

	/** 待办事项以"名~值|名~值"的形式发送. */
	public boolean addReminder(Map<String, Object> map) throws IdMException {
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> e = it.next();
			// Example: {a=1, b=2} gives "a~1|b~2"; order follows map iteration, an empty map sends
			// "", and '~' or '|' inside keys or values is not escaped.
			sb.append(e.getKey()).append('~').append(e.getValue()).append(it.hasNext() ? "|" : "");
		}
		return sendOrFail(ProtocolConst.CMD_ADD_REMINDER, agentName, sb.toString()) != null;
	}

	/** 发送命令; 不成功时抛出带IDS错误码和描述的IdMException. */
	private ResponsePacket sendOrFail(byte cmd, String... body) throws IdMException {
		ResponsePacket resp;
		try {
			resp = send(cmd, null, body);
		} catch (IOException e) {
			// IOException is wrapped here; an IdMException from send propagates unchanged.
			throw new IdMException("cmd " + cmd + " fail!", e);
		}
		if (resp.getErrCode() != ProtocolConst.RS_SUCCESS) {
			// Carries the server error code and the reply items joined with ";".
			throw new IdMException(resp.getErrCode(), join(resp.getAllData()));
		}
		return resp;
	}

	public boolean federalLogin(String ssoSessionId, String coAppSessionId, String domain, String clientIP) {
		return call(ProtocolConst.CMD_LOGIN_FED, null, agentName, ssoSessionId, coAppSessionId, domain,
				clientIP) != null;
	}

	public VerifyResult verifyUser(VerifyReqInfo reqInfo) {
		return verifyUser(reqInfo.getUserName(), reqInfo.getPassword(), reqInfo.getClientIP());
	}

	public VerifyResult verifyUser(String name, String password, String clientIpDomain) {
		try {
			ResponsePacket resp = send(ProtocolConst.CMD_VERIFY_USER, null, agentName, name, password,
					clientIpDomain);
			// legal comes from the reply code; failInfo is the first reply item either way.
			return new VerifyResult(resp.getErrCode() == ProtocolConst.RS_SUCCESS, resp.getData(0));
		} catch (Exception e) {
			LOG.error("verifyUser(" + name + ") fail!", e);
			return new VerifyResult(false, e.getMessage());
		}
	}

	public boolean logout(String clientSessionId) throws IOException {
		try {
			return send(ProtocolConst.CMD_NOTIFY_LOGOUT, null, agentName, clientSessionId)
					.getErrCode() == ProtocolConst.RS_SUCCESS;
		} catch (IdMException e) {
			// Only the message is kept; the original IdMException is not attached as the cause.
			throw new IOException("logout(" + clientSessionId + ") fail: " + e.getMessage());
		}
	}

	public boolean notifyTimeout(String sessionId) {
		return call(ProtocolConst.CMD_NOTIFY_TIMEOUT, null, agentName, sessionId) != null;
	}

	public void asyncNotifyTimeout(String sessionId) {
		// Requires start() to have run, since asyncNotifier is created there.
		asyncNotifier.addNotify(sessionId);
	}

	public String findProxyUserNameAndPwd(String proxyHost, String nodeKey, String userName)
			throws IOException, IdMException {
		ResponsePacket resp = send(ProtocolConst.CMD_FIND_PROXY_USERNAME_AND_PWD, nodeKey, agentName, proxyHost,
				userName);
		return resp.getErrCode() == ProtocolConst.RS_SUCCESS ? resp.getData(0) : null;
	}

	public int getAuthBy() {
		String authBy = first(call(ProtocolConst.CMD_GET_COAPP_AUTH_BY, null, agentName));
		// No answer gives 0; surrounding spaces are trimmed, and a non-numeric answer throws
		// NumberFormatException.
		return authBy == null ? 0 : Integer.parseInt(authBy.trim());
	}

	public Properties getNewUser(String userId) {
		return syncUser(ProtocolConst.CMD_SYNC_ADDUSER, null, userId);
	}

	public SSOUser getNewSSOUser(String userId) {
		return toSSOUser(getNewUser(userId));
	}

	public SSOUser getNewSSOUser(String nodeKey, String userName) {
		return toSSOUser(syncUser(ProtocolConst.CMD_SYNC_ADDUSER, nodeKey, userName));
	}

	public Properties getUpdateUser(String userId) {
		return syncUser(ProtocolConst.CMD_SYNC_UPDUSER, null, userId);
	}

	public SSOUser getUpdateSSOUser(String userId) {
		return toSSOUser(getUpdateUser(userId));
	}

	public SSOUser getUpdateSSOUser(String nodeKey, String userName) {
		return toSSOUser(syncUser(ProtocolConst.CMD_SYNC_UPDUSER, nodeKey, userName));
	}

	public Properties getDelUser(String userId) {
		return syncUser(ProtocolConst.CMD_SYNC_DELUSER, null, userId);
	}

	public SSOUser getDelSSOUser(String userId) {
		return toSSOUser(getDelUser(userId));
	}

	public SSOUser getDelSSOUser(String nodeKey, String userName) {
		return toSSOUser(syncUser(ProtocolConst.CMD_SYNC_DELUSER, nodeKey, userName));
	}

	public SSOGroup getNewSSOGroup(String groupId) {
		return syncGroup(ProtocolConst.CMD_SYNC_ADDGROUP, null, groupId);
	}

	public SSOGroup getNewSSOGroup(String nodeKey, String nodeId, String groupId) {
		// The group is synced from the node given by nodeKey.
		return syncGroup(ProtocolConst.CMD_SYNC_ADDGROUP, nodeKey, groupId);
	}

	public SSOGroup getUpdSSOGroup(String groupId) {
		return syncGroup(ProtocolConst.CMD_SYNC_UPDGROUP, null, groupId);
	}

	public SSOGroup getUpdSSOGroup(String nodeKey, String nodeId, String groupId) {
		return syncGroup(ProtocolConst.CMD_SYNC_UPDGROUP, nodeKey, groupId);
	}

	public SSOGroup getDelSSOGroup(String groupId) {
		return syncGroup(ProtocolConst.CMD_SYNC_DELGROUP, null, groupId);
	}

	/** 被删除的组已不在IDS上, 由推送的信息直接构造. */
	public SSOGroup getDelSSOGroup(String typeStr, String groupId, String groupName) {
		Properties p = new Properties();
		p.setProperty("groupId", groupId);
		p.setProperty("groupDisplayName", groupName);
		p.setProperty("groupType", typeStr);
		return new SSOGroup(p);
	}

	/** 配置了coApp.autoAdd=true且IDS上尚无本协作应用时, 启动时通知IDS添加. */
	protected boolean shouldNotifyIdsToAddCoApp() {
		// call returns null for both a negative answer and a transport error, so either case
		// counts as the app not existing.
		return PropertyUtil.getPropertyAsBool(props, "coApp.autoAdd", false)
				&& call(ProtocolConst.CMD_QUERY_COAPPNAME_EXIST, null, agentName) == null;
	}

	protected void notifyIdsToAddCoApp() {
		// Properties that are not set are sent as the protocol null marker by send.
		call(ProtocolConst.CMD_ADD_COAPP_AND_ADMIN_USER, null, agentName, getProperty("coApp.type"),
				getProperty("coApp.version"), getProperty("coApp.rootUrl"), getProperty("coApp.notifyUrl"));
	}

	protected void notifyIdsToConfigGroupSync() {
		call(ProtocolConst.CMD_CONFIG_GROUP_SYNCHRONIZE, null, agentName, getProperty("coApp.notifyUrl"));
	}

	protected void notifyIdsToConfigUserSync() {
		call(ProtocolConst.CMD_CONFIG_USER_SYNCHRONIZE, null, agentName, getProperty("coApp.type"),
				getProperty("coApp.notifyUrl"));
	}

	public String toString() {
		// Lists every configured host and the node keys seen so far.
		return getClass().getSimpleName() + "[" + agentName + "@" + StringHelper.toString(hostIPs, true, " ") + ":"
				+ port + ", started=" + started + ", idsNodes=" + serverNodeKeys + "]";
	}
}
