package com.calbedor.idm.ha.message;

import java.io.Serializable;

/**
 * 集群消息接口. 
 * <br>其子类给定的功能是存储了集群信息中的单点信息。
 */
public interface ClusterMessage extends Serializable {
	/**
	 * 集群通信中消息本身的大小。
	 * 
	 * @return 消息大小
	 */
	public abstract int sizeof();
}
