/*
 * Records an agent's host, binary location and release text, plus the ports it holds; only this
 * package can edit the port list.
 */
package com.calbedor.idm.data.bo;

import java.util.ArrayList;
import java.util.List;

class ActiveAgent {
	private String host;

	private List ports;
	
	private String binLocation;
	
	private String releaseInfo;

	ActiveAgent(String host, String location, String release) {
		this.host = host;
		this.binLocation = location;
		this.releaseInfo = release;
		this.ports = new ArrayList();
	}

	void appendPort(int port) {
		ports.add(new Integer(port));
	}

	void removePort(int port) {
		// Boxing the port makes remove(Object) delete the matching value instead of treating the
		// port as an index.
		ports.remove(new Integer(port));
	}

	int portCount() {
		return ports.size();
	}

	/**
	 * Must be the last call: ports is null afterward, so the port methods throw
	 * NullPointerException.
	 */
	void destory() {
		ports.clear();
		ports = null;
	}

	public String getBinLocation() {
		return binLocation;
	}

	public String getHost() {
		return host;
	}

	public String getReleaseInfo() {
		return releaseInfo;
	}
	
}
