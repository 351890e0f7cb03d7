/*
 * Carries agent protocol traffic over HTTP. The Base64 form field is decoded into a packet, and
 * anything other than a request packet is answered with 400. The caller's address and port are
 * stamped onto the request before the backend server's dispatcher handles it. The dispatcher's
 * reply is serialized, Base64-encoded, URL-encoded and written as the response body. start and
 * stop only switch the status string.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Agent经HTTP(HTTPClientTransfer)的交互: /service?idsServiceType=agent. 表单项idsRequest为Base64编码的请求包,
 * 请求头coAppName为Base64编码的应用名; 请求包同Socket连接一样交给BackendServer处理, 应答为URL编码的Base64响应包.
 */
public class AgentHttpServiceHandler implements IServiceHandler {
	public static final String HANDLER_AGENT = "agent";
	private static final Logger LOG = Logger.getLogger(AgentHttpServiceHandler.class);
	private IDSContext idsCtx;
	/**
	 * Starts out stopped; only start() and stop() change this value.
	 */
	private String status = STAUTS_STOP;

	public AgentHttpServiceHandler(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() {
		this.status = STAUTS_START;
	}

	public void stop() {
		this.status = STAUTS_STOP;
	}

	public Object getManagedInstance() {
		return null;
	}

	public String getStatus() {
		return this.status;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ProtocolPacket packet = PacketUtil.parseFromBytes(Base64Util.decodeBytes(request.getParameter("idsRequest")));
		if (!(packet instanceof RequestPacket)) {
			// The coAppName header is decoded only to label the log line; it plays no part in
			// dispatching.
			LOG.error("not a RequestPacket: " + packet + " from " + request.getRemoteAddr() + ", coAppName="
					+ Base64Util.decode(request.getHeader("coAppName")));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		RequestPacket req = (RequestPacket) packet;
		// The address and port come from the servlet connection, so the backend sees the HTTP
		// caller as if it had connected over a socket.
		req.setRemoteAddr(request.getRemoteAddr());
		req.setRemotePort(request.getRemotePort());
		byte[] resp = idsCtx.getServer().getBackendServer().dispatch(req).toBytes();
		// URL-encoding after Base64 turns '+', '/' and '=' into %XX escapes, so the client must
		// URL-decode before Base64-decoding.
		response.getWriter().write(UrlUtil.encode(Base64Util.encode(resp)));
	}
}
