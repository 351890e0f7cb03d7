/*
 * Abstract base that keeps the local address in a plain string field with its accessors. It leaves
 * storing and reading the remote address to each subclass through the two abstract methods.
 */
package com.calbedor.idm.ha.message;

public abstract class AddressedMessage {
	/** 本机地址 */
	protected String localAddress;

	/** 
	 * 
	 * <b>功能描述：</b>获取本机地址高可用<br/>
	 * 
	 * @return
	 */
	public String getLocalAddress() {
		return localAddress;
	}

	/** 
	 * 
	 * <b>功能描述：</b>设置本机地址高可用<br/>
	 * 
	 * @param localAddress
	 */
	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	/** 
	 * 
	 * <b>功能描述：</b>获取远程地址高可用<br/>
	 * 
	 * @return
	 */
	public abstract String getRemoteAddress();

	/** 
	 * 
	 * <b>功能描述：</b>设置远程地址高可用<br/>
	 * 
	 * @param remoteAddress
	 */
	public abstract void setRemoteAddress(String remoteAddress);
}
