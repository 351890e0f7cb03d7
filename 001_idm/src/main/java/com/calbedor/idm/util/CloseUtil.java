/*
 * Closes a socket without throwing: a null socket is ignored and a close failure is only logged,
 * so it can be called from finally blocks.
 */
package com.calbedor.idm.util;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 关闭资源, 忽略关闭时的异常
 */
public class CloseUtil {

	private static final Logger LOG = Logger.getLogger(CloseUtil.class);

	public static void closeSocket(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			LOG.warn("fail to close socket " + socket + ": " + e);
		}
	}
}
