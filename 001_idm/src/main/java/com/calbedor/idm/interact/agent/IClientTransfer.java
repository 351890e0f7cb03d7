/*
 * Declares a request/response channel to a server: init, byte-array exchange through getResponse,
 * liveness and host/port queries, and close.
 */
package com.calbedor.idm.interact.agent;

import java.io.IOException;

public interface IClientTransfer {
		
	void init() throws IOException;

	int getPort();

	byte[] getResponse(byte[] request) throws IOException;

	void close();

	boolean isSocketAlive();

	String getHost();

	String getNodeKeyOfIDSServer();

	void initCoAppConfig() throws IOException;

}
