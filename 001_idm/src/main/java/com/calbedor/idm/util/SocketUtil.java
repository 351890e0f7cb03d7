/*
 * Applies socket options and formats socket state for logs. The setters log a SocketException and
 * return instead of throwing, so a failed option leaves the socket with its previous setting.
 * getSocketDetail returns a string even for a null socket.
 */
package com.calbedor.idm.util;

import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Socket 参数设置及详情输出
 */
public class SocketUtil {
	private static final Logger LOG = Logger.getLogger(SocketUtil.class);

	public static void setTimeout(Socket socket, int timeout) {
		try {
			// The timeout is in milliseconds; 0 means reads block without limit.
			socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			LOG.warn("fail to set soTimeout=" + timeout + " on " + socket, e);
		}
	}

	public static void setTcpNoDelay(Socket socket, boolean on) {
		try {
			socket.setTcpNoDelay(on);
		} catch (SocketException e) {
			LOG.warn("fail to set tcpNoDelay=" + on + " on " + socket, e);
		}
	}

	public static String getSocketDetail(Socket socket) {
		if (socket == null)
			return "socket=null";
		StringBuilder sb = new StringBuilder("socket[local=").append(socket.getLocalSocketAddress())
				.append(", remote=").append(socket.getRemoteSocketAddress())
				.append(", connected=").append(socket.isConnected())
				.append(", closed=").append(socket.isClosed());
		try {
			// The option getters throw SocketException once the socket is closed. For that reason
			// the addresses and flags are appended first, so they still appear.
			sb.append(", soTimeout=").append(socket.getSoTimeout())
					.append(", tcpNoDelay=").append(socket.getTcpNoDelay())
					.append(", keepAlive=").append(socket.getKeepAlive());
		} catch (SocketException e) {
			sb.append(", options unavailable: ").append(e);
		}
		return sb.append(']').toString();
	}
}
