/*
 * Speaks the IDS request/response protocol over one Socket, which the caller must open with init
 * before any other call. getResponse writes a request followed by EOF_CHAR. It then reads back a
 * 16-byte head, a body of the length the head declares, and a trailing EOF_CHAR, holding the
 * instance lock for the whole exchange. initCoAppConfig sends the agent's configuration through
 * getResponse and keeps the node key and charset the server returns. An IO failure in socket
 * creation, getResponse or initCoAppConfig closes and drops the socket through recycle, so
 * isSocketAlive is false until init runs again.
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

/**
 * 通过Socket与IDS交互的Agent传输实现.
 * 本类，调用方负责初始化
 */
public class ClientTransferV2 implements IClientTransfer {

    // ----------------------类成员变量---------------------- //

	private static final Logger LOG = Logger.getLogger(ClientTransferV2.class);

    // ----------------------常量定义---------------------- //

	private static final String DUMMY_SSL = "dummySSL";
	
	/**
	 * Default socketType; any other value makes createSocket build an SSL socket.
	 */
	private static final String PLAIN_SOCKET = "plain";
	
	private static final String UNKNOW_INFO = "unknow";
	
	/**
	 * Equals 32767, the largest body length that the short returned by PacketUtil.parseBodyLength
	 * can hold.
	 */
	public static final int MAX_RESPONSE = Short.MAX_VALUE;
	
	private static final int EOF_CHAR = 0x19;

    // ----------------------实例变量---------------------- //

	private String agentName;

	private String host;

	private int port;

	private Properties props;

	/**
	 * Null before init and after recycle; isSocketAlive tests only this reference, not the state
	 * of the connection.
	 */
	private Socket socket;

	/**
	 * Guard flags: init returns at once while either flag is set, and close returns at once while
	 * isStopping is set.
	 */
	protected volatile boolean isStarting = false;

	protected volatile boolean isStopping = false;

	private String serverInfo;
	
	private String nodeKeyOfIDSServer;
	
	private String idmServerCharset;

    // ----------------------构造方法---------------------- //

	public ClientTransferV2(String host, int port, String agentName,
			String serverInfo, Properties props) {
		this.host = host;
		this.port = port;
		this.agentName = agentName;
		// A serverInfo that StringHelper.isEmpty judges empty is replaced with UNKNOW_INFO, so
		// that parameter slot always has a value.
		this.serverInfo = StringHelper.isEmpty(serverInfo)? UNKNOW_INFO : serverInfo;
		this.props = props;
	}


    // ----------------------核心方法---------------------- //


	public void recycle() {
		// Closes through CloseUtil and clears the field; every failure path calls this, so a
		// failed socket is not reused.
		CloseUtil.closeSocket(socket);
		socket = null;
		LOG.debug(new StringBuilder("recycle socket[ ").append(socket).append(" ]").toString());
	}
	
	public void initCoAppConfig() throws IOException{
		// Each setting has a default, so a Properties without these keys still yields a complete
		// parameter list.
		String logoutUri = PropertyUtil.getTrimString(props, "logout.uri", "/logout.jsp") ;
		String allowGuest = PropertyUtil.getTrimString(props, "allow.anonymous", "n");
		String loginActionUri = PropertyUtil.getTrimString(props, "loginAction.uri", "/login");
		String loginUserNameField = PropertyUtil.getTrimString(props, "sso.selfLoginPage.userName.field", "userName") ;
		String loginPasswordField = PropertyUtil.getTrimString(props, "sso.selfLoginPage.password.field", "password") ;
		String ifUserNotExistOnIDSUseCoAppLoigc = PropertyUtil.getTrimString(props, "sso.ifUserNotExistOnIDS.useLocalLoginLogic", "false");
		String actorClass = PropertyUtil.getTrimString(props, "coAppActor.className", "unkown");
		String afterLoginOkGoToUrl = PropertyUtil.getTrimString(props, "afterLoginOk.gotoUrl", "notConfigure");
		String afterLoginFailGoToUrl = PropertyUtil.getTrimString(props, "afterLoginFail.gotoUrl", "notConfigure");
		String ssoUrl = PropertyUtil.getTrimString(props, "ssoUrl", "notConfigure");
		String switchOn = PropertyUtil.getTrimString(props, "sso.on", "true");
		
		RequestPacket req = null;
		ResponsePacket resp = null;
		// The entries are positional and the packet carries them in this order, so inserting or
		// reordering one shifts every later slot; there are nineteen values in all.
		String[] initParameters = new String[] { 
				agentName, 
				logoutUri, 
				allowGuest,
				serverInfo, 
				EnvUtil.getJavaEnvInfo(), 
				AgentVersion.getReleaseInfo(), 
				AgentVersion.getSourceLocation(), 
				System.getProperty("os.name", "unkown"), 
				System.getProperty("user.name", "unkown"), 
				System.getProperty("user.dir", "unkown"),
				loginActionUri,
				loginUserNameField,
				loginPasswordField,
				ifUserNotExistOnIDSUseCoAppLoigc,
				actorClass,
				afterLoginOkGoToUrl,
				afterLoginFailGoToUrl,
				ssoUrl,
				switchOn
		};
		
		try {
			// An IdMException from RequestPacket is wrapped in a RuntimeException, so it escapes
			// past the IOException handler below without calling recycle.
			req = new RequestPacket(
						(byte) 81, 
						initParameters,
						null);
			LOG.info(new StringBuilder("send init parameters to IDS, parameters are: ")
										.append(StringHelper.toString(initParameters, true, ";"))
										.toString());
		} catch (IdMException e) {
			LOG.error("this exception should NOT happen!", e);
			throw new RuntimeException(e);
		}
		
		try{
			byte[] bytesResp = getResponse(req.toBytes());
			ProtocolPacket packet = PacketUtil.parseFromBytes(bytesResp);
			if (!(packet instanceof ResponsePacket)) {
				LOG.error( new StringBuilder("received: [")
										.append(packet)
										.append("] not a ResponsePacket! IDS Server: [")
										.append(host)
										.append(":")
										.append(port)
										.append("]").toString());
				throw new IOException("Received is not a IDS ResponsePacket!");
			}
			resp = (ResponsePacket) packet;
			
			// Both -116 and any other value besides 1 fail with an IOException; only 1 lets the
			// method go on to read the response data.
			if ( resp.getErrCode() == -116 ){
				throw new IOException(
						new StringBuilder("the coAppName:[")
								.append(agentName)
								.append("] has not passed audit on IDS Server: [")
								.append(host)
								.append(":")
								.append(port)
								.append("] by errCode[")
								.append(resp.getErrCode())
								.append("]")
								.toString());
			}else if(resp.getErrCode() != 1){
				throw new IOException(
						new StringBuilder("the coAppName:[")
								.append(agentName)
								.append("] not exist on IDS Server: [")
								.append(host)
								.append(":")
								.append(port)
								.append("] by errCode[")
								.append(resp.getErrCode())
								.append("]")
						.toString());
			}
		}catch(IOException ex){
			// Any failure of the exchange, including a rejected errCode, drops the socket, so the
			// caller must run init again before retrying.
			recycle();
			throw ex;
		}
		// Slot 0 is kept as the node key and slot 1 as the server charset; socket is non-null here
		// because getResponse has just succeeded on it.
		nodeKeyOfIDSServer = resp.getData(0);
		idmServerCharset = resp.getData(1);
		LOG.info(new StringBuilder(String.valueOf(agentName))
								.append(" connected IDS, localSocketAddr=")
								.append(socket.getLocalSocketAddress())
								.append(", idsSocketAddr=")
								.append(host).append(":").append(port)
								.append(", nodeKeyOfIDSServer=").append(nodeKeyOfIDSServer)
								.append(", idmServerCharset=").append(idmServerCharset)
								.toString());
	}

	/**
	 * 真正去连接服务器, 建立Socket连接
	 * */
	public void init() throws IOException {
		// A call made while another init or a close is running returns without error and without
		// opening a socket.
		if (isStarting || isStopping) {
			return;
		}
		isStarting = true;
		// Any previous socket is closed first, so init always starts from a new connection.
		recycle();
		try {
			socket = createSocket(host, port);
			LOG.debug(new StringBuilder("create socket by host[").append(host).append("], port[").append(port).append("]").toString());
		} catch (IOException ex) {
			LOG.error(new StringBuilder("fail to connect IDS Server: [")
										.append(host)
										.append(":")
										.append(port)
										.append("]")
										.toString(), ex);
			recycle();
			// isStarting is cleared before rethrowing, so a later init is not skipped.
			isStarting = false;
			throw ex;
		}
		// Values outside 15000 to 300000 fall back to 150000: a configured 10000 becomes 150000,
		// while 200000 is kept.
		int soTimeout = PropertyUtil.getPropertyAsInt(props, "soTimeout",
				150000);
		if (soTimeout < 15000
				|| soTimeout > 300000) {
			soTimeout = 150000;
		}
		SocketUtil.setTimeout(socket, soTimeout);
		SocketUtil.setTcpNoDelay(socket, true);
		LOG.info(SocketUtil.getSocketDetail(socket));
		isStarting = false;
	}

	/**
	 * 获取Socket IO对象, 发送地址请求包, 获取包的返回数据
	 * @throws IOException 
	 * */
	public byte[] getResponse(byte[] request) throws IOException {
		// Only checks that init left a socket; a connection the peer has closed is found by the
		// write or read below.
		if (!isSocketAlive()) {
			throw new IOException( 
					new StringBuilder("socket not alive: ")
											.append(this)
											.toString());
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug( 
					new StringBuilder("send req=")
										.append(StringHelper.toString(request))
										.toString());
		}
		byte[] resp= (byte[])null;
		// 把sendRequestBytes和readResponseBytes放到同一个锁中进行控制, 同一时间只能有一个发送对IDS的请求
		try{
			// The write and the read share one lock, so two threads cannot interleave requests on
			// the shared streams or read each other's responses.
			synchronized (this) {
				sendRequestBytes(request, socket.getOutputStream());
				resp= readResponseBytes(socket.getInputStream());
			}
		}catch(IOException ex){
			LOG.error( 
					new StringBuilder("getResponse failed.Socket:")
											.append(SocketUtil.getSocketDetail(socket))
											.toString(),
					ex);
			// recycle after a failure makes isSocketAlive false, so later calls fail fast until
			// init reconnects.
			recycle();
			throw ex;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(
					new StringBuilder("return resp=")
											.append(StringHelper.toString(resp))
											.toString());
		}
		return resp;
	}

	/** 
	 * 创建与服务器的Socket连接
	 */
	protected Socket createSocket( String host, int port)
		throws UnknownHostException, IOException {
		String socketType = PropertyUtil.getTrimString( props, "socketType",
				PLAIN_SOCKET);
		// Only the exact value plain yields an unencrypted socket; every other value goes to
		// IDSSocketFactory, with the flag true only for dummySSL.
		if (PLAIN_SOCKET.equals(socketType)) {
			return new Socket(host, port);
		} else {
			return IDSSocketFactory.createSSLSocket(
					host, 
					port, 
					DUMMY_SSL.equals(socketType));
		}

	}
	
	/**
	 * 回收Socket链接
	 */
	public void close() {
		if (isStopping) {
			return;
		}
		// isStopping stays set while recycle runs, so a concurrent init returns without
		// reconnecting.
		isStopping = true;
		recycle();
		isStopping = false;
	}

	/**
	 * 读取socket返回内容，首先读取头部16个字节，然后解析出body部分的长度，最后读取body内容， 最后读取output 末尾的EOF字符。
	 * 
	 * @param inStream
	 *            socket的输入流
	 * @return 返回socket流的所有输出
	 * @throws IOException
	 */
	protected byte[] readResponseBytes(InputStream inStream) throws IOException {
		byte[] result = (byte[]) null;
		byte[] head = TransferUtil.readBytes(inStream,
				16);
		// The body length is a short, so at most 32767 body bytes are read; zero or a negative
		// value means no body is read.
		short bodyLenth = PacketUtil.parseBodyLength(head);
		if (LOG.isDebugEnabled()) {
			LOG.debug( 
					new StringBuilder("response head=")
									.append(StringHelper.toString(head))
									.append(", bodyLen=")
									.append(bodyLenth)
									.toString());
		}

		if (bodyLenth > 0) {
			byte[] body = TransferUtil.readBytes(inStream, bodyLenth);
			// Example: a bodyLen of 40 gives a 56-byte result, with the head in bytes 0 to 15 and
			// the body after it.
			result = new byte[head.length + body.length];
			System.arraycopy(head, 0, result, 0, head.length);
			System.arraycopy(body, 0, result, head.length, body.length);
		}
		int eofChar= inStream.read();
		// A wrong trailing byte, or -1 at end of stream, is only logged, and the response is still
		// returned.
		if(eofChar!=EOF_CHAR){
			LOG.error(
					new StringBuilder("invalid protocol eof char: ")
								.append(eofChar)
								.toString());
		}
		// With no body, the 16-byte head alone is returned.
		return result == null ? head : result;
	}

	/**
	 * 发送相应的请求包(实际上是一个byte流 ), 写到socket连接上, 注意需要写EOF_CHAR
	 */
	protected void sendRequestBytes(byte[] bytes, OutputStream outStream)
			throws IOException {
		outStream.write(bytes);
		// EOF_CHAR ends every request frame, matching the byte that readResponseBytes expects
		// after each response; flush pushes the request out before the read begins.
		outStream.write(EOF_CHAR);
		outStream.flush();
	}


    // ----------------------实例方法---------------------- //


	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSocketAlive() {
		if (socket != null) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("agentName=").append(agentName);
		sb.append(';').append("socket=").append(socket);
		sb.append(';').append(" idsHost=").append(host).append(":").append(port);
		sb.append(';').append(" nodeKey=").append(this.nodeKeyOfIDSServer);
		sb.append(';').append(super.toString());
		return sb.toString();
	}
	
	public String getNodeKeyOfIDSServer(){
		return nodeKeyOfIDSServer;
	}
}
