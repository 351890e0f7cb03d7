/*
 * Cluster message with no payload, tagged LightLoad; sizeof reports 0.
 */
package com.calbedor.idm.ha.message;

/**
 * 全局配置信息刷新消息
 */
public class GlobalConfigReloadMessage implements ClusterMessage, LightLoad{
	private static final long serialVersionUID = 1L;


	public int sizeof() {
		
		return 0;
	}
	
	/**
	 * Yields "class=" followed by the full class name, e.g.
	 * class=com.calbedor.idm.ha.message.GlobalConfigReloadMessage.
	 */
	public String toString(){
		StringBuffer buffer=new StringBuffer(40);
		buffer.append("class=").append(this.getClass().getName());
		return buffer.toString();
	}
}
