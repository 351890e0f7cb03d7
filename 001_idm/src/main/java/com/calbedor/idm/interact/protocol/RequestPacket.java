/*
 * A client request packet: a command byte plus a body kept as both strings and bytes, built either
 * by encoding a string array or by decoding received bytes. String constructors reject null, then
 * encode with major version 2 and the optional server charset. Byte constructors reject null and
 * decode, recording the given version, or 1 when none is passed. toBytes puts a 16-byte header
 * from PacketUtil in front of the body. The remote address and port are only stored for callers
 * and play no part in encoding.
 */
package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.exception.IdMException;

/**
 * 由访问 IDM 系统的SDK和应用 所发出的请求发出的请求包
 * <li>包头16字节（0-15）：
 * <li>0-1字节为 包体长度值
 * <li>2-3字节为 包ID 
 * <li>4字节为 包类型标识
 * <li>5字节为 请求命令标识
 * <li>6-15字节保留
 * 
 * <li>包体：即包含的数据
 */
public class RequestPacket extends ProtocolPacket {
    /** 存储 byte类型的值表示当前处理命令 */
    private byte cmd;

    private String remoteAddr;

    private int remotePort;

    /**
     * 创建一个请求包
     * 
     * @param cmd
     *                该请求包的命令ID
     * @param body
     *                该请求包的数据
     */
    public RequestPacket(byte cmd, String[] body) throws IdMException {
    	if (body == null) {
    		throw new IdMException("参数为null!");
    	}
    	buildRequesetPacket(cmd, body, null);
    }
    /**
     * Encoding here always uses version 2 and does not store it, which matches the default
     * getMajorVersion returns. A body length of 0 or less leaves bodyStrs and bodyDatas null.
     */
    private void buildRequesetPacket(byte cmd, String[] body, String idmServerCharset) {
        this.cmd = cmd;
        
        // 按新版协议主版本号(2)编码包体
        bodyLength = PacketUtil.caculateBodyLength(body, (byte) 2, idmServerCharset);
        if (bodyLength > 0) {
            bodyStrs = body;
            bodyDatas = PacketUtil.stringArray2PacketBodyBytes(body, bodyLength, (byte) 2, idmServerCharset);
        }
    }
    /**
     * 创建一个请求包
     * 
     * @param cmd
     *                该请求包的命令ID
     * @param body
     *                该请求包的数据
     */
    public RequestPacket(byte cmd, String[] body, String idmServerCharset) throws IdMException {
    	if (body == null) {
    		throw new IdMException("参数为null!");
    	}
    	buildRequesetPacket(cmd, body, idmServerCharset);
    }

    /**
     * 创建一个请求包
     * 
     * @param cmd
     *                该请求包的命令ID
     * @param body
     *                该请求包的数据
     */
    public RequestPacket(byte cmd, byte[] body) {
    	if(body == null){
    		throw new IllegalArgumentException("bytes of body is null!");
    	}
    	// Raw bodies that come without a stated version are decoded as version 1.
    	byte PROTOCOL_MAJ_OLD_VER = 1;                        
    	buildRequestPacket(cmd, body, PROTOCOL_MAJ_OLD_VER, null);
    }
    
    /**
     * 创建一个请求包
     * 
     * @param cmd
     *                该请求包的命令ID
     * @param body
     *                该请求包的数据
     */
    public RequestPacket(byte cmd, byte[] body,byte majorVersion, String idmServerCharset) {
    	if(body == null){
    		throw new IllegalArgumentException("bytes of body is null!");
    	}
    	buildRequestPacket(cmd, body, majorVersion, idmServerCharset);
	}
    private void buildRequestPacket(byte cmd, byte[] body, byte majorVersion, String idmServerCharset) {
		this.cmd = cmd;
	        // The length is cast to short, so it stays correct only for bodies up to 32767 bytes.
	        // An empty array leaves both body fields null and the version unrecorded, so
	        // getMajorVersion then reports 2.
	        bodyLength = (short) body.length;
	        if (bodyLength > 0) {
	            bodyDatas = body;
	            bodyStrs = PacketUtil.packetBodyBytes2StringArray(body,majorVersion, idmServerCharset);
	            setMajorVersion(majorVersion);
	        }
	    }

    /** 返回本请求包的命令ID
     * @return byte
     */
    public byte getCommand() {
	return cmd;
    }
    public void setCommand(byte b){
    	cmd = b;
    }
    /*
     * @see com.calbedor.idm.interact.protocol.ProtocolPacket#toBytes()
     */
    public byte[] toBytes() {
        byte[] head = PacketUtil.requestHead2Bytes(bodyLength, packetId, cmd);
        // Header plus body: a 10-byte body gives a 26-byte array, with the body at offsets 16 to
        // 25.
        byte[] pack = new byte[16 + bodyLength];
        System.arraycopy(head, 0, pack, 0, 16);
        // bodyDatas is null only when bodyLength was not positive, so in that case nothing follows
        // the header.
        if(bodyDatas != null){
        	System.arraycopy(bodyDatas, 0, pack, 16, bodyLength);
        }
        return pack;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append("<bodyLen=").append(bodyLength);
        sb.append(";cmd=").append(cmd);
        // ProtocolPacket does not override toString, so this appends Object's class-name-and-hash
        // form.
        sb.append(';').append(super.toString());
        sb.append('>');
        return sb.toString();
    }

    /*
     * @see com.calbedor.idm.interact.protocol.ProtocolPacket#getPacketType()
     */
    public byte getPacketType() {
	// 0 marks a request; ResponsePacket returns 1.
	return 0;
    }
    public String getRemoteAddr() {
        return remoteAddr;
    }
    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }
    public int getRemotePort() {
        return remotePort;
    }
    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
    
}
