package com.calbedor.idm.ha.message;

import java.io.Serializable;

/**
 * 单点数据库清除消息
 */
public class ResetDatabaseMessage implements ClusterMessage, LightLoad, Serializable {
	private static final long serialVersionUID = 1L;

	public String toString() {
		return super.toString();
	}

	/**
	 * Fixed size of 2 although the message has no fields.
	 */
	public int sizeof() {
		return 2;
	}
}
