/*
 * Static entry point that turns raw packet bytes into a protocol packet by handing them straight
 * to PacketUtil.
 */
package com.calbedor.idm.interact.protocol;

/**
 * 协议文本转换器，负责将TCP中传送过来的byte[]转换为协议包
 * 
 *
 */
public class ProtocolParser
{
	/**
	 * 将一个byte[]对象解析成一个ProtocolPacket对象，可以是一个RequestPacket，
     * 也可以是ResponsePacket，取决于这个byte[]的包头中的协议类型。
	 * @param packetData
	 * @return 解析得到的协议包
	 */
	public static ProtocolPacket parseFromBytes(byte[] packetData){
		// No validation happens here, so null or malformed input reaches PacketUtil unchanged.
		return PacketUtil.parseFromBytes(packetData);
	}
}
