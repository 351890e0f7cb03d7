/*
 * Keeps one long-lived socket to a server, plain or SSL as the socketType property selects, and
 * exchanges framed request and response byte packets over it. getResponse writes a request plus a
 * terminator byte, then reads a 16-byte head, an optional body whose length comes from the head,
 * and the terminator. If that exchange fails, it reconnects through init and rethrows. run is a
 * background loop: while the socket is down it retries init every 30 seconds, and otherwise it
 * sends a probe packet every 5 minutes, until close clears enableDetect. initCoAppConfig registers
 * the agent and stores the charset that the probe later sends.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.TransferUtil;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.util.CloseUtil;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.SocketUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClientTransfer implements Runnable, IClientTransfer {
	private static final Logger LOG = Logger.getLogger(ClientTransfer.class);
	private static final String SSL_UNTRUSTED = "dummySSL";
	/**
	 * 检测间（5分钟）
	 */
	public final static int DETECT_INTERVAL = 5 * 60 * 1000;
	/**
	 * 重连间隔（30秒）
	 */
	public final static int RECONNECT_INTERVAL = 30 * 1000;
	public final static int MAX_RESPONSE = 32767;
	/**
	 * 协议包终止字节
	 */
	private final static int EOF_CHAR = 25;

	private String agentName;
	private String host;
	private int port;
	private Properties props;

	private Socket socket;
	/**
	 * Written by init, which both getResponse callers and the run loop can reach, and read by the
	 * loop on its own thread.
	 */
	private volatile boolean socketAlive;

	/**
	 * 是否可进行检测
	 */
	private boolean enableDetect;

	private String serverInfo;

	private String nodeKeyOfIDSServer;
	private String idmServerCharset;

	public ClientTransfer(String host, int port, String agentName,
			String serverInfo, Properties props) {
		this.host = host;
		this.port = port;
		this.agentName = agentName;
		this.serverInfo = serverInfo;
		this.props = props;
		this.enableDetect = true;
	}

	public void init() throws IOException {
		// Drops any previous connection first, so repeated retries do not keep old sockets open.
		CloseUtil.closeSocket(socket);
		try {
			socket = createSocket(host, port);
			socketAlive = true;
		} catch (IOException e) {
			LOG.error("fail to connect IDS Server: ["
					+ host + ":" + port + "]", e);
			socketAlive = false;
			CloseUtil.closeSocket(socket);
			throw e;
		}
		
		int soTimeout = PropertyUtil.getPropertyAsInt(props, "soTimeout",
				150000);
		// Values outside 15000 to 300000 ms fall back to 150000; for example, 10000 becomes
		// 150000, while 200000 is kept. This read timeout bounds how long readResponseBytes can
		// block.
		if (soTimeout < 15000
				|| soTimeout > 300000) {
			soTimeout = 150000;
		}
		SocketUtil.setTimeout(socket, soTimeout);
		SocketUtil.setTcpNoDelay(socket, true);
		// 打印连接时的 socket 详情
		LOG.info(SocketUtil.getSocketDetail(socket));
	}

	public byte[] getResponse(byte[] req) throws IOException {
		if (req == null)
			throw new IllegalArgumentException("request bytes is null!");
		if (LOG.isDebugEnabled()) {
			LOG.debug("socketAlive=" + socketAlive + ", send req="
					+ StringHelper.toString(req));
		}
		byte[] resp = null;
		try {
			// The lock stops the probe thread and other callers from interleaving request and
			// response bytes on the shared streams.
			synchronized (this) {
				sendRequestBytes(req, socket.getOutputStream());
				resp = readResponseBytes(socket.getInputStream());
			}
		} catch (IOException e) {
			LOG.error("sendRequestBytes fail! retry init. " + agentName, e);
			// Reconnect errors are only logged, so the caller still receives the original
			// IOException.
			try {
				init();
			} catch (Exception e1) {
				LOG.error("retry init fail! " + agentName, e1);
			}
			throw e;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("return resp=" + StringHelper.toString(resp));
		}
		return resp;
	}

	private Socket createSocket(String host, int port)
			throws UnknownHostException, IOException {
		// Only the exact value "plain" gives an unencrypted socket. Any other value, including an
		// absent one, gives SSL, with the untrusted flag set only for SSL_UNTRUSTED.
		if ("plain".equals(props.getProperty("socketType"))) {
			return new Socket(host, port);
		}
		return IDSSocketFactory.createSSLSocket(host, port,
				SSL_UNTRUSTED.equals(props.getProperty("socketType")));
	}

	public void close() {
		CloseUtil.closeSocket(socket);
		socketAlive = false;
		enableDetect = false;
	}

	private byte[] readResponseBytes(InputStream inStream) throws IOException {
		byte[] result = null;
		byte[] head = TransferUtil.readBytes(inStream, 16);// 读头
		short bodyLenth = PacketUtil.parseBodyLength(head);
		if (LOG.isDebugEnabled()) {
			LOG.debug("response head=" + StringHelper.toString(head)
					+ ", bodyLen=" + bodyLenth);
		}
		// The length is a short, so at most 32767. A zero or negative length returns the 16-byte
		// head alone.
		if (bodyLenth > 0) {
			byte[] body = TransferUtil.readBytes(inStream, bodyLenth);// 读体
			// The head is kept in front of the body so callers can parse a whole packet; a body
			// length of 20 yields a 36-byte array.
			result = new byte[head.length + body.length];
			System.arraycopy(head, 0, result, 0, head.length);
			System.arraycopy(body, 0, result, head.length, body.length);
		} 
		// The terminator is consumed even when it does not match, or when -1 signals end of
		// stream; a mismatch is only logged.
		int eofChar = inStream.read();// 读尾
		if (eofChar != EOF_CHAR) {
			LOG.error("invalid protocol eof char: " + eofChar);
		}
		return result == null ? head : result;
	}

	private void sendRequestBytes(byte[] bytes, OutputStream outStream)
			throws IOException {
		// Callers pass the packet without its terminator; it is appended here.
		outStream.write(bytes);
		outStream.write(EOF_CHAR);
		outStream.flush();
	}

	public void run() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("enableDetect=" + enableDetect);
		}
		while (enableDetect) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("socketAlive=" + socketAlive);
			}
			if (!socketAlive) {
				try {
					init();
				} catch (Exception e) {
					LOG.error("init fail!", e);
				}
				try {
					// The wait follows every reconnect attempt, whether it succeeded or failed.
					Thread.sleep(RECONNECT_INTERVAL);
				} catch (Exception e) {
					LOG.error("wait (reconnect) fail!", e);
				}
			} else {
				try {
					checkConnected();
				} catch (Exception e) {
					LOG.warn("check Connect fail!", e);
				}
				try {
					Thread.sleep(DETECT_INTERVAL);
				} catch (Exception e) {
					LOG.error("wait (detect) fail!", e);
				}
			}
		}
	}

	/**
	 * Sends type 100 with an empty payload; any framed reply counts as success, and the reply is
	 * not parsed. Before initCoAppConfig succeeds, idmServerCharset is still null here.
	 */
	private void checkConnected() throws IdMException, IOException {
		byte[] bs = new byte[0];
		try {
			RequestPacket req = new RequestPacket(
					(byte) 100, bs,
					(byte) 2, idmServerCharset);
			getResponse(req.toBytes());
		} catch (RuntimeException e) {
			LOG.error("fail on detect! agent=" + agentName, e);
			throw e;
		} catch (IOException e) {
			LOG.error("socket disconnected! agent=" + agentName, e);
			throw e;
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSocketAlive() {
		return socketAlive;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("agentName=").append(agentName);
		sb.append(';').append("socket=").append(socket);
		sb.append(';').append(super.toString());
		return sb.toString();
	}

	public String getNodeKeyOfIDSServer() {
		// Always returns null, not the stored node key.
		return null;
	}

	/**
	 * 发送客户端配置
	 * 
	 * @throws IOException
	 */
	public void initCoAppConfig() throws IOException {
		String logoutUri = props.getProperty("logout.uri", "/logout.jsp");
		String allowGuest = props.getProperty("allow.anonymous", "n");
		try {
			RequestPacket req = new RequestPacket(
					(byte) 81, new String[] { agentName,
							logoutUri, allowGuest, serverInfo,
							EnvUtil.getJavaEnvInfo(),
							AgentVersion.getReleaseInfo(),
							AgentVersion.getSourceLocation() }, null);
			byte[] bytesResp = getResponse(req.toBytes());
			ProtocolPacket packet = PacketUtil.parseFromBytes(bytesResp);
			if (!(packet instanceof ResponsePacket)) {
				LOG.error("received: [" + packet + "] not a ResponsePacket!"
						+ " IDS Server: [" + host + ":" + port + "]");
				throw new IOException("Received is not a IDS ResponsePacket!");
			}
			ResponsePacket resp = (ResponsePacket) packet;
			// Any error code other than 1 is reported as an unknown agent name.
			if (resp.getErrCode() != 1) {
				throw new IOException("the coAppName:[" + agentName + "]"
						+ " not exist on IDS Server: [" + host + ":" + port
						+ "]");
			}
			// Reply data index 0 holds the node key and index 1 holds the charset used by later
			// probes.
			nodeKeyOfIDSServer = resp.getData(0);
			idmServerCharset = resp.getData(1);
			LOG.info(agentName + " connected IDS, localSocketAddr="
					+ socket.getLocalSocketAddress() + ", idsSocketAddr="
					+ host + ":" + port + ", nodeKeyOfIDSServer="
					+ nodeKeyOfIDSServer + ", idmServerCharset="
					+ idmServerCharset);
		} catch (IdMException e) {
			// IdMException is only logged, so the method returns normally with both fields
			// unchanged.
			LOG.error("fail on send init info!", e);
		}
	}
}
