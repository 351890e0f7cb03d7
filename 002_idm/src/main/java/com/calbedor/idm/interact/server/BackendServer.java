/*
 * Runs a plain TCP server for cooperating-application agents on the port from local config key
 * backPort. The constructor maps command bytes to operators; startServer binds the socket and
 * starts an acceptor thread that gives each Connection its own daemon thread. A Connection reads
 * framed request packets and passes them to dispatch, which checks the licence, then to process,
 * which chooses init, ping or a mapped operator, and writes the reply plus an end byte. A
 * successful init binds the connection to a CoApp and node, which the counting and listing methods
 * read from the shared connection list.
 */
package com.calbedor.idm.interact.server;

import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppNode;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.agentop.APIAgentOperator;
import com.calbedor.idm.model.service.agentop.AddReminderOperator;
import com.calbedor.idm.model.service.agentop.GetAllowedCoAppsOperator;
import com.calbedor.idm.model.service.agentop.GetCoAppInfoOperator;
import com.calbedor.idm.model.service.agentop.GetIdmServerCharsetOperator;
import com.calbedor.idm.model.service.agentop.GetServerInfoOperator;
import com.calbedor.idm.model.service.agentop.IAgentOperator;
import com.calbedor.idm.model.service.agentop.RefreshOperator;
import com.calbedor.idm.model.service.agentop.VerifyAndCoLoginOperator;
import com.calbedor.idm.util.CloseUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * 与Agent交互的后台Socket服务器, 监听本地配置backPort. 每个连接一个线程: 读取请求包(包头+包体+EOF_CHAR),
 * 按命令交给IAgentOperator处理, 写回响应包(+EOF_CHAR). 初始化命令(81)登记连接所属的协作应用.
 */
public class BackendServer {

	private static final Logger LOG = Logger.getLogger(BackendServer.class);

	private IDSContext idsCtx;

	private int port;

	/**
	 * Keyed by command byte and filled only in the constructor; commands not found here, other
	 * than init on a socket and ping, get an RS_NULL reply from process.
	 */
	private Map<Byte, IAgentOperator> operators = new HashMap<Byte, IAgentOperator>();

	/**
	 * Copy-on-write so acceptor and connection threads can add and remove entries while stopServer
	 * and the counting methods iterate over a snapshot without locking.
	 */
	private List<Connection> connections = new CopyOnWriteArrayList<Connection>();

	private ServerSocket serverSocket;

	/**
	 * backPort is read once here, so changing it takes effect only for a new instance. Each
	 * APIAgentOperator receives an API action name followed by the parameter names used for that
	 * action.
	 */
	public BackendServer(final IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		this.port = idsCtx.getGlobalConfigMgr().getLocalConfigMgr().getConfigAsInt("backPort");
		operators.put(ProtocolConst.CMD_REFRESH_TOKEN, new RefreshOperator(idsCtx));
		operators.put(ProtocolConst.CMD_VERIFY_AND_COLOGIN, new VerifyAndCoLoginOperator(idsCtx));
		operators.put(ProtocolConst.CMD_GET_IDM_SERVER_CHARSET, new GetIdmServerCharsetOperator(idsCtx));
		operators.put(ProtocolConst.CMD_GET_ALLOWED_COAPPS, new GetAllowedCoAppsOperator(idsCtx));
		operators.put(ProtocolConst.CMD_GET_COAPP_INFO, new GetCoAppInfoOperator(idsCtx));
		operators.put(ProtocolConst.CMD_ADD_REMINDER, new AddReminderOperator(idsCtx));
		// Two commands share the server-info operator, each with its own instance.
		operators.put(ProtocolConst.CMD_GET_SSOURL, new GetServerInfoOperator(idsCtx));
		operators.put(ProtocolConst.CMD_GET_SAMEDOMAIN_INFO, new GetServerInfoOperator(idsCtx));
		operators.put(ProtocolConst.CMD_NOTIFY_LOGOUT, new APIAgentOperator(idsCtx, "logout", "appName", "coSessionId"));
		operators.put(ProtocolConst.CMD_NOTIFY_TIMEOUT, new APIAgentOperator(idsCtx, "timeOut", "appName", "coSessionId"));
		operators.put(ProtocolConst.CMD_FIND_SSOID_BY_APPSESSIONID,
				new APIAgentOperator(idsCtx, "findSSOID", "appName", "coSessionId"));
		operators.put(ProtocolConst.CMD_FIND_USER_BY_SSOID,
				new APIAgentOperator(idsCtx, "loginBySSOID", "appName", "ssoSessionId", "coSessionId", "clientIP"));
		operators.put(ProtocolConst.CMD_VERIFY_USER,
				new APIAgentOperator(idsCtx, "userAuth", "appName", "userName", "password", "clientIP"));
		operators.put(ProtocolConst.CMD_GET_COAPP_AUTH_BY, new APIAgentOperator(idsCtx, "getCoAppAuth", "appName"));
		operators.put(ProtocolConst.CMD_SYNC_ADDUSER, new APIAgentOperator(idsCtx, "syncAddUserV5", "appName", "userName"));
		operators.put(ProtocolConst.CMD_SYNC_DELUSER, new APIAgentOperator(idsCtx, "syncDelUserV5", "appName", "userName"));
		operators.put(ProtocolConst.CMD_SYNC_UPDUSER, new APIAgentOperator(idsCtx, "syncUpdateUserV5", "appName", "userName"));
		operators.put(ProtocolConst.CMD_SYNC_ADDGROUP, new APIAgentOperator(idsCtx, "syncAddGroupV5", "appName", "groupName"));
		operators.put(ProtocolConst.CMD_SYNC_DELGROUP, new APIAgentOperator(idsCtx, "syncDelGroupV5", "appName", "groupName"));
		operators.put(ProtocolConst.CMD_SYNC_UPDGROUP,
				new APIAgentOperator(idsCtx, "syncUpdateGroupV5", "appName", "groupName"));
		operators.put(ProtocolConst.CMD_FIND_USER_IN_SESSION,
				new APIAgentOperator(idsCtx, "findUserInfoBySSOV5", "appName", "coSessionId"));
		// A single instance serves both the ordinary login command and the same-domain login
		// command.
		IAgentOperator loginByUP = new APIAgentOperator(idsCtx, "loginByUP", "appName", "userName", "password",
				"clientIP", "domain", "coSessionId", "returnUrl", "TRSIDSVerifyCode");
		operators.put(ProtocolConst.CMD_LOGIN_USER, loginByUP);
		operators.put(ProtocolConst.CMD_LOGIN_USER_FOR_SAMEDOMAIN_SSO, loginByUP);
		operators.put(ProtocolConst.CMD_LOGIN_FED,
				new APIAgentOperator(idsCtx, "loginBySSOID", "appName", "ssoSessionId", "coSessionId", "domain", "clientIP"));
		operators.put(ProtocolConst.CMD_FIND_PROXY_USERNAME_AND_PWD,
				new APIAgentOperator(idsCtx, "findProxyUserNameAndPwd", "appName", "proxyHost", "userName"));
		operators.put(ProtocolConst.CMD_ADD_COAPP_AND_ADMIN_USER, new APIAgentOperator(idsCtx, "addCoAppAndAdminUser",
				"appName", "coAppType", "coAppVersion", "coAppRootUrl", "notifyUrl"));
		operators.put(ProtocolConst.CMD_CONFIG_GROUP_SYNCHRONIZE,
				new APIAgentOperator(idsCtx, "configGroupSync", "appName", "notifyUrl"));
		operators.put(ProtocolConst.CMD_CONFIG_USER_SYNCHRONIZE,
				new APIAgentOperator(idsCtx, "configUserSync", "appName", "coAppType", "notifyUrl"));
		// 应用已注册时成功, 否则RS_EXCETION_COAPPNAME_NOT_EXIST(Agent据此自动添加应用)
		final IAgentOperator queryExist = new APIAgentOperator(idsCtx, "queryAppNameExist", "appName");
		// Passes the reply through only when its first data field is exactly "true"; any other
		// value, null included, keeps the data but swaps the code to
		// RS_EXCETION_COAPPNAME_NOT_EXIST.
		operators.put(ProtocolConst.CMD_QUERY_COAPPNAME_EXIST, new IAgentOperator() {
			public ResponsePacket process(RequestPacket req) throws IdMException {
				ResponsePacket resp = queryExist.process(req);
				if ("true".equals(resp.getData(0))) {
					return resp;
				}
				return new ResponsePacket(ProtocolConst.RS_EXCETION_COAPPNAME_NOT_EXIST, resp.getAllData(),
						req.getMajorVersion(), null);
			}
		});
		// HTTP传输的初始化(HTTPClientTransfer), 应答同CMD_INIT_CONFIG: [nodeKey, 字符集]
		operators.put(ProtocolConst.CMD_HTTP_INIT_CONFIG, new IAgentOperator() {
			public ResponsePacket process(RequestPacket req) throws IdMException {
				// Fills the API request from the packet: app name from data field 0, client
				// address and port from the remote fields set before dispatch, and the command
				// byte as a string; if httpInit fails the reply is the app-not-exist code with
				// empty data.
				APIRequest apiRequest = new APIRequest();
				apiRequest.setAppName(req.getData(0));
				apiRequest.setClientIP(req.getRemoteAddr());
				apiRequest.addParameter("command", String.valueOf(req.getCommand()));
				apiRequest.addParameter("port", String.valueOf(req.getRemotePort()));
				if (idsCtx.getApiServer().process("httpInit", apiRequest, new APIResponse()).isSuccess()) {
					return new ResponsePacket(ProtocolConst.RS_SUCCESS, new String[] { idsCtx.getNodeKey(), "utf-8" },
							req.getMajorVersion(), null);
				}
				return new ResponsePacket(ProtocolConst.RS_EXCETION_COAPPNAME_NOT_EXIST, new String[0],
						req.getMajorVersion(), null);
			}
		});
	}

	/**
	 * The socket is bound on the calling thread, so a port already in use throws IOException to
	 * the caller rather than inside the acceptor.
	 */
	public synchronized void startServer() throws IOException {
		final ServerSocket ss = new ServerSocket(port);
		serverSocket = ss;
		Thread acceptor = new Thread("BackendServer-" + port) {
			public void run() {
				// The loop ends once stopServer closes this socket: accept throws, the closed
				// check suppresses the error log, and the while test then fails.
				while (!ss.isClosed()) {
					try {
						Connection conn = new Connection(ss.accept());
						// Listed before its thread starts, so the connection is already counted
						// when its first request arrives; Connection.run removes it in finally.
						connections.add(conn);
						Thread t = new Thread(conn, "BackendServer-" + conn.socket.getRemoteSocketAddress());
						// Daemon threads do not keep the JVM running on their own, matching the
						// acceptor thread.
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						if (!ss.isClosed())
							LOG.error("fail to accept on port " + port, e);
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		LOG.info("BackendServer listening on port " + port);
	}

	/**
	 * Synchronized with startServer so the socket field is not replaced while being closed; the
	 * server socket is skipped when the server was never started, and the connection sockets are
	 * closed afterwards in either case.
	 */
	public synchronized void stopServer() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				LOG.warn("fail to close " + serverSocket, e);
			}
			serverSocket = null;
		}
		// 关闭连接后, 各连接线程读取失败而结束.
		for (Connection conn : connections)
			CloseUtil.closeSocket(conn.socket);
	}

	public int getSocketPort() {
		return port;
	}

	public String getSocketType() {
		return "plain";
	}

	/**
	 * True when at least one connection that finished init belongs to an app with the same name.
	 */
	public boolean isCoAppConnected(CoApp coApp) {
		return totalConnectedThreads(coApp.getCoAppName()) > 0;
	}

	/**
	 * Counts connections, not distinct nodes; two sockets from the same app both count.
	 */
	public int totalConnectedThreads(String coAppName) {
		return listClientNodes(coAppName).size();
	}

	/**
	 * Distinct app names over connections that completed init; connections still waiting for init
	 * have a null coApp and are ignored.
	 */
	public int totalConnectedCoApps() {
		Set<String> names = new HashSet<String>();
		for (Connection conn : connections)
			if (conn.coApp != null)
				names.add(conn.coApp.getCoAppName());
		return names.size();
	}

	/**
	 * @return 该协作应用已初始化的各连接的节点信息(CoAppNode)
	 */
	public List listClientNodes(String coAppName) {
		List<CoAppNode> nodes = new ArrayList<CoAppNode>();
		for (Connection conn : connections)
			if (conn.coApp != null && conn.coApp.getCoAppName().equals(coAppName))
				nodes.add(conn.node);
		return nodes;
	}

	/**
	 * 处理Agent的一个请求包, Socket连接和HTTP接收方(AgentHttpServiceHandler)共用. 请求包的远端地址须已设置.
	 */
	public ResponsePacket dispatch(RequestPacket req) {
		return dispatch(req, null);
	}

	/**
	 * 入口的注册码检查: 无有效注册码时, 任何命令都不交给处理者, 应答同拒绝初始化(协作应用不存在).
	 */
	private ResponsePacket dispatch(RequestPacket req, Connection conn) {
		// The licence check runs before every command, ping and init included; the refusal reuses
		// the app-not-exist code and echoes the request's command, as process does.
		if (idsCtx.getServer().noValidLicense()) {
			LOG.error("no valid license, refuse command " + req.getCommand() + " from " + req.getRemoteAddr() + ":"
					+ req.getRemotePort());
			ResponsePacket resp = new ResponsePacket(ProtocolConst.RS_EXCETION_COAPPNAME_NOT_EXIST, new String[0],
					req.getMajorVersion(), null);
			resp.setProcessCommand(req.getCommand());
			return resp;
		}
		return process(req, conn);
	}

	/**
	 * 通过注册码检查之后, 按命令交给处理者; CMD_INIT_CONFIG只在Socket连接(conn)上处理.
	 */
	ResponsePacket process(RequestPacket req, Connection conn) {
		// When no handler matches, resp stays null and becomes RS_NULL with empty data; an
		// exception from init or an operator becomes RS_EXCEPTION carrying the exception message,
		// possibly null, as the only data field.
		byte cmd = req.getCommand();
		String from = req.getRemoteAddr() + ":" + req.getRemotePort();
		ResponsePacket resp = null;
		try {
			if (cmd == ProtocolConst.CMD_INIT_CONFIG && conn != null) {
				resp = conn.init(req);
			} else if (cmd == ProtocolConst.CMD_PING) {
				resp = new ResponsePacket(ProtocolConst.RS_SUCCESS, new String[0], req.getMajorVersion(), null);
			} else if (operators.containsKey(cmd)) {
				resp = operators.get(cmd).process(req);
			} else {
				LOG.warn("unknown command " + cmd + " from " + from);
			}
		} catch (Exception e) {
			LOG.error("fail to process " + req + " from " + from, e);
			resp = new ResponsePacket(ProtocolConst.RS_EXCEPTION, new String[] { e.getMessage() },
					req.getMajorVersion(), null);
		}
		if (resp == null)
			resp = new ResponsePacket(ProtocolConst.RS_NULL, new String[0], req.getMajorVersion(), null);
		// Every reply, error replies included, carries the request's command.
		resp.setProcessCommand(cmd);
		return resp;
	}

	/**
	 * Handles one socket on its own thread; coApp is volatile because this thread writes it in
	 * init and unregister while other threads read it in the counting and listing methods.
	 */
	private class Connection implements Runnable {
		private final Socket socket;
		private volatile CoApp coApp;
		/**
		 * Not volatile: init writes node before the volatile coApp, so a thread that reads a
		 * non-null coApp also sees the matching node.
		 */
		private CoAppNode node;

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				while (true) {
					// Frame layout: a fixed-length head, a body whose length is parsed from the
					// head (a negative length counts as zero), then one end byte. E.g. a parsed
					// body length of 30 gives a buffer of head length plus 30 bytes.
					byte[] head = new byte[ProtocolConst.PROTOCOL_HEAD_LENGTH];
					in.readFully(head);
					byte[] pack = new byte[head.length + Math.max(0, PacketUtil.parseBodyLength(head))];
					System.arraycopy(head, 0, pack, 0, head.length);
					in.readFully(pack, head.length, pack.length - head.length);
					// A wrong or missing end byte is only logged; the packet is still parsed and
					// answered.
					if (in.read() != ProtocolConst.EOF_CHAR)
						LOG.warn("invalid protocol eof char from " + socket);
					ProtocolPacket packet = PacketUtil.parseFromBytes(pack);
					// Anything other than a request packet ends the loop, and finally then closes
					// the connection.
					if (!(packet instanceof RequestPacket)) {
						LOG.error("not a RequestPacket: " + packet + " from " + socket);
						break;
					}
					RequestPacket req = (RequestPacket) packet;
					// The remote address and port are set before dispatch because the licence log,
					// init and the HTTP-init handler all read them.
					req.setRemoteAddr(socket.getInetAddress().getHostAddress());
					req.setRemotePort(socket.getPort());
					// Replies go out in request order, one at a time, since each connection
					// handles its packets sequentially on a single thread.
					out.write(dispatch(req, this).toBytes());
					out.write(ProtocolConst.EOF_CHAR);
					out.flush();
				}
			} catch (IOException e) {
				// A peer closing the socket ends readFully with an EOFException, which lands here
				// and is logged only at debug level.
				LOG.debug("connection " + socket + " ended: " + e);
			} finally {
				// Cleanup order: close the socket, drop the connection from the list so counts
				// stop including it, then remove its agent info from the bound app.
				CloseUtil.closeSocket(socket);
				connections.remove(this);
				unregister();
			}
		}

		/**
		 * 初始化: 包体依次为 agentName, logout.uri, allow.anonymous, serverInfo, javaEnv, agentVersion,
		 * classLocation, os.name, user.name, user.dir, loginAction.uri, 用户名域, 密码域, useLocalLoginLogic,
		 * actor类, 登录成功/失败地址, ssoUrl, sso.on; 返回 [nodeKey, 字符集].
		 */
		private ResponsePacket init(RequestPacket req) throws IdMException {
			String name = req.getData(0);
			String ip = req.getRemoteAddr();
			CoApp app = idsCtx.getCoAppManager().findCoAppByName(name);
			// Unknown name gives the not-exist code, an app that fails passedAudit gives the
			// not-pass-audit code, and only on success is a node looked up for this IP; a null
			// node with a success code is reported as RS_NULL.
			byte code = ProtocolConst.RS_SUCCESS;
			if (app == null)
				code = ProtocolConst.RS_EXCETION_COAPPNAME_NOT_EXIST;
			else if (!app.passedAudit())
				code = ProtocolConst.RS_EXCEPTION_COAPP_NOT_PASS_AUDIT;
			CoAppNode appNode = code == ProtocolConst.RS_SUCCESS
					? idsCtx.getCoAppManager().getValidateCoAppNode(app, ip) : null;
			if (appNode == null) {
				LOG.error("refuse init of coApp[" + name + "] from " + socket + ", code=" + code);
				return new ResponsePacket(code == ProtocolConst.RS_SUCCESS ? ProtocolConst.RS_NULL : code,
						new String[0], req.getMajorVersion(), null);
			}
			appNode.setLogoutUri(req.getData(1));
			// allow.anonymous is true for "y" or "true" in any letter case; anything else, null
			// included, is false.
			appNode.setAllowGuest("y".equalsIgnoreCase(req.getData(2)) || "true".equalsIgnoreCase(req.getData(2)));
			appNode.setAgentAppServer(req.getData(3));
			appNode.setAgentTechPlat(req.getData(4));
			appNode.setAgentVersion(req.getData(5));
			appNode.setAgentLocation(req.getData(6));
			appNode.setAgentOS(req.getData(7));
			appNode.setAgentOSUser(req.getData(8));
			appNode.setAgentWorkDir(req.getData(9));
			appNode.setLoginActionUri(req.getData(10));
			appNode.setCoAppLoginPageUserNameField(req.getData(11));
			appNode.setCoAppLoginPagePasswordField(req.getData(12));
			appNode.setCoAppActorClassName(req.getData(14));
			appNode.setLoginOKUrl(req.getData(15));
			appNode.setLoginFailUrl(req.getData(16));
			appNode.setSsoUrl(req.getData(17));
			// SSO stays on unless the field is a case-insensitive "false", so a null value keeps
			// it on.
			appNode.setUseSso(!"false".equalsIgnoreCase(req.getData(18)));
			appNode.setAgentTransferMode("socket");
			appNode.setLastConnectTime(System.currentTimeMillis());
			APIRequest apiRequest = new APIRequest();
			apiRequest.setAppName(name);
			apiRequest.setClientIP(ip);
			apiRequest.setCoAppPort(req.getRemotePort());
			idsCtx.getCoAppManager().updateRuntimeInfoOnly(apiRequest, app, appNode);
			// Clears any earlier binding of this same connection, so a repeated init removes the
			// old agent info before the new entry is appended.
			unregister();
			app.appendAgentInfo(ip, req.getRemotePort(), req.getData(6), req.getData(5));
			// node is written before the volatile coApp so readers that see coApp also see this
			// node.
			node = appNode;
			coApp = app;
			idsCtx.getLogManager().log("协作应用建立连接", "SYSTEM", (byte) 3, ip + ":" + req.getRemotePort(), "N/A", 0,
					name, "N/A", "localhost");
			// Reply data is the node key followed by the fixed charset utf-8.
			return new ResponsePacket(ProtocolConst.RS_SUCCESS, new String[] { idsCtx.getNodeKey(), "utf-8" },
					req.getMajorVersion(), null);
		}

		private void unregister() {
			// Reads coApp once and nulls the field before removing agent info, so a later call,
			// such as the one in run's finally after a re-init, finds null and does nothing.
			CoApp app = coApp;
			if (app != null) {
				coApp = null;
				app.removeAgentInfo(socket.getInetAddress().getHostAddress(), socket.getPort());
			}
		}
	}
}
