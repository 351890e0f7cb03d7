/*
 * Cluster message with no payload, marked neither LightLoad nor HeavyLoad; sizeof returns 0.
 */
package com.calbedor.idm.ha.message;

import java.io.Serializable;

public class MenuReloadMessage implements ClusterMessage,Serializable{
	private static final long serialVersionUID = -7030530583599072386L;

	public int sizeof() {
		return 0;
	}
}
