/*
 * Cluster message with no payload, tagged LightLoad; sizeof reports 0.
 */
package com.calbedor.idm.ha.message;

import java.io.Serializable;

/**
 * 客户端应用信息刷新消息
 */
public class CoAppReloadMessage implements ClusterMessage, LightLoad, Serializable{
	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	public int sizeof() {
		
		return 0;
	}
}
