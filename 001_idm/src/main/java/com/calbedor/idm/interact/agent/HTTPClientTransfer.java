/*
 * Carries the same IDS request packets as the socket transport, but over HTTP. Each request is
 * Base64-encoded into an idsRequest form field and posted through PureClient to the URL in
 * protocol.http.url. The trimmed response body is URL-decoded and then Base64-decoded back into
 * packet bytes. No connection is held, so close does nothing and isSocketAlive always reports
 * true, and init only checks that the URL answers a small packet. initCoAppConfig posts the
 * agent's configuration and stores the node key the server returns.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

public class HTTPClientTransfer implements IClientTransfer {

    // ----------------------类成员变量---------------------- //

	private static final Logger LOG = Logger.getLogger(HTTPClientTransfer.class);

    // ----------------------实例变量---------------------- //
 
	private String agentName;

	private String host;

	private int port;

	private Properties props;

	private String serverInfo;

	/**
	 * Stays empty until initCoAppConfig succeeds; unlike the socket transport, no server charset
	 * is kept.
	 */
	private String nodeKeyOfIDSServer = "";
	
	/**
	 * Read once in the constructor; if the property is absent it stays null and is passed
	 * unchanged to every post.
	 */
	private String url;
	
	private static final String UNKNOW_INFO = "unknow";
	
    // ----------------------构造方法---------------------- //

	public HTTPClientTransfer(String host, int port, String agentName,
			String serverInfo, Properties props) {
		this.host = host;
		this.port = port;
		this.agentName = agentName;
		this.serverInfo = StringHelper.isEmpty(serverInfo)? UNKNOW_INFO : serverInfo;
		this.props = props;
		// props must be non-null here, because getProperty is called on it directly.
		this.url = props.getProperty("protocol.http.url");
	}

    // ----------------------核心方法---------------------- //

	public void close() {}

	public String getHost() {
		return host;
	}

	public String getNodeKeyOfIDSServer() {
		return nodeKeyOfIDSServer;
	}

	public int getPort() {
		return port;
	}

	public byte[] getResponse(byte[] req) throws IOException{
		Map headers = new HashMap();
		headers.put("user-agent", "TRS Identity Server");
		// coAppName travels Base64-encoded in a header, built from agentName's bytes in the
		// platform default charset.
		headers.put("coAppName", Base64Util.encode(agentName.getBytes()));
		NameValuePair[] pairs = new NameValuePair[1];
		pairs[0] = new NameValuePair();
		pairs[0].setName("idsRequest");
		// The whole request packet goes into this single form field as Base64 text.
		pairs[0].setValue(Base64Util.encode(req));
		Response httpResponse = PureClient.postHttpRequest(url, headers, null ,pairs);
		if (httpResponse.isFail()) {
			Throwable t = httpResponse.getError();
			// An IOException cause is rethrown. Any other failure, including a missing error,
			// is logged and reported as a new IOException.
			if(t != null && t instanceof IOException){
				LOG.error(new StringBuilder("get http response[")
						.append(httpResponse)
						.append("] failed by url[")
						.append(url)
						.append("], headers[")
						.append(headers).append("], pairs[")
						.append(pairs).append("], Exception:")
					.toString(), t);
				throw (IOException)t;
			}else {
				LOG.error(new StringBuilder("run error while get http response[")
						.append(httpResponse)
						.append("] failed by url[")
						.append(url)
						.append("], headers[")
						.append(headers).append("], pairs[")
						.append(pairs).append("]")
				.toString(), 
				t);
				throw new IOException("get http response failed by url[" + url + "]");
			}
		}
		// The body is URL-decoded and then Base64-decoded, and the result is returned without any
		// check of its length or format.
		String responseBody = httpResponse.getResponseBodyAsTrimStr();
		byte[] decodeBytes = Base64Util.decodeBytes(UrlUtil.decode(responseBody));
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("send idsRequest: ")
										.append(pairs[0].getValue())
										.append(" to ")
										.append(url)
										.append(", responseBodyAsTrimStr: ")
										.append(responseBody)
										.append("; decodeBytes: [")
										.append(StringHelper.toString(decodeBytes))
										.append("]")
										.toString());
		}
		return decodeBytes;
	}

	public void init() throws IOException {
		// 此处远程去连接服务端, 看网络是否已通
		byte[] bs = new byte[0];
		try {
			RequestPacket req = new RequestPacket((byte) 100, bs, (byte) 2, null);
			getResponse(req.toBytes());
		} catch ( RuntimeException e ) {
			LOG.error( new StringBuilder("http ping fail on init! agent=").append(agentName).toString(), e );
			throw e;
		} catch ( IOException e ) {
			LOG.error( new StringBuilder("http ping disconnected! agent=").append(agentName).toString(), e );
			throw e;
		}
		LOG.info("init http client transfer successfully!");
	}

	/**
	 * No connection is held, so this transport always counts as alive to
	 * ClientTransferProxy.isSocketAlive.
	 */
	public boolean isSocketAlive() {
		return true;
	}

	public void initCoAppConfig() throws IOException {
		// logout.uri and allow.anonymous are read without trimming, unlike the other settings.
		String logoutUri = props.getProperty("logout.uri", "/logout.jsp") ;
		String allowGuest = props.getProperty("allow.anonymous", "n");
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
		try {
			// Sends the same nineteen values in the same order as the socket transport, but with
			// packet type 99; the three System.getProperty calls have no default, so those slots
			// may be null.
			req = new RequestPacket(
					(byte) 99, 
					new String[]{agentName, 
										logoutUri, 
										allowGuest, 
										serverInfo, 
										EnvUtil.getJavaEnvInfo(), 
										AgentVersion.getReleaseInfo(), 
										AgentVersion.getSourceLocation(), 
										System.getProperty("os.name"), 
										System.getProperty("user.name"), 
										System.getProperty("user.dir"),
										loginActionUri,
										loginUserNameField,
										loginPasswordField,
										ifUserNotExistOnIDSUseCoAppLoigc,
										actorClass,
										afterLoginOkGoToUrl,
										afterLoginFailGoToUrl,
										ssoUrl,
										switchOn},
					null);
		} catch (IdMException e) {
			LOG.error("this exception should NOT happen!", e);
			throw new RuntimeException(e);
		}
		byte[] bytesResp = (byte[])null;
		try{
			bytesResp = getResponse(req.toBytes());
		}catch(IOException ex){
			LOG.error(
					new StringBuilder("run error while get http response and init coApp config by RequestPacket[")
									.append(req)
									.append("]").toString(), 
					ex);
			// A failed post is logged together with the packet and rethrown unchanged.
			throw ex;
		}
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
		ResponsePacket resp = (ResponsePacket) packet;
		// Every errCode other than 1, including -116, fails with the same not-exist message; there
		// is no separate audit case as in the socket transport.
		if(resp.getErrCode() != 1){
			throw new IOException(new StringBuilder("the coAppName:[")
																	.append(agentName)
																	.append("] not exist on IDS Server: [")
																	.append(host)
																	.append(":")
																	.append(port)
																	.append("]").toString());
		}
		// Only slot 0 is read; the socket transport also reads a charset from slot 1.
		nodeKeyOfIDSServer = resp.getData(0);
	}

}
