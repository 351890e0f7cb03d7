/*
 * Holds what one transfer returned: the reply bytes and the key of the node that answered, kept in
 * plain accessors.
 */
package com.calbedor.idm.interact.agent;

/**
 * 一次传输的结果: 服务器应答的字节及应答的IDS节点.
 */
public class TransferResult {

	private byte[] bytes;

	private String nodeKey;

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}
}
