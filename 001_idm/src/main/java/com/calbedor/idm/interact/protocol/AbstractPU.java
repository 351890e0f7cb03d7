/*
 * Declares the conversions that PacketUtil forwards to: building a packet header, reading the body
 * length from it, encoding a string array as body bytes, and turning raw bytes into a request or
 * response packet.
 */
package com.calbedor.idm.interact.protocol;

/**
 * <p>
 * 协议工具的抽象实现类，定义协议转换的相关接口
 * </p>
 */
abstract class AbstractPU {

    abstract short parseBodyLength(byte[] data);

    abstract byte[] stringArray2PacketBodyBytes(String[] body,
            short bodyLen);

    abstract byte[] stringArray2PacketBodyBytes(String[] body,
        short bodyLen,byte majorVersion,String idmServerCharset);

    abstract ProtocolPacket parseFromBytes(byte[] data);

    abstract byte[] short2Bytes(short value);

    abstract byte[] convertPacketHead2Bytes(short bodyLen,
            byte type,
            short packetID,
            byte cmdOrErrcode,
            byte encryptAlgo,
            byte reversed1,
            byte reversed2,
            byte processCmd);

}
