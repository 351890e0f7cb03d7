/*
 * A server result packet carrying a result code, the command it answers, and a body kept as both
 * strings and bytes. String constructors encode the body with major version 1 unless one is given.
 * Byte constructors decode received bytes and also store the answered command. toBytes puts a
 * 16-byte header, built from length, id, result code and command, ahead of the body.
 */
package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 服务器返回结果包，包头(16字节)：
 * <li>0-1字节为 包体长度值
 * <li>2-3字节为 包ID。0-有序号整数 1-无序号整数
 * <li>4字节为 包类型标识 1-返回包
 * <li>5字节为 返回结果代码
 * <li>6字节为 处理请求命令代码
 * <li>7字节预留
 * <li>8字节预留
 * <li>9字节预留
 * <li>10-15字节预留
 * <br>
 * <li>包体: 包含的数据所占字节数（包括分隔符）以及数据本身
 */
public class ResponsePacket extends ProtocolPacket {

    /** 存储 byte类型的值表示当前返回后的结果 */
    private byte errCode;
    
    private static final Logger logger = Logger.getLogger(ResponsePacket.class);
    
	public byte getErrCode() {
		return errCode;
	}
    /**
     * 创建一个返回包
     * 
     * @param errcode
     *                返回结果代码
     * @param body
     *                该返回包的数据
     */
    public ResponsePacket(byte errcode, String[] body) {
    	// Encoding defaults to version 1 here, while RequestPacket's string constructors use 2.
    	byte PROTOCOL_MAJ_OLD_VER = 1; 
    	buildResponsePacket(errcode, body, PROTOCOL_MAJ_OLD_VER, null);
        
    }
    /**
     * 创建一个返回包
     * 
     * @param errcode
     *                返回结果代码
     * @param body
     *                该返回包的数据
     */
    public ResponsePacket(byte errcode, String[] body, byte majorVersion, String idmServerCharset) {
        buildResponsePacket(errcode, body, majorVersion, idmServerCharset);
    }

    /**
     * The version only drives encoding and is not stored, so getMajorVersion reports the default 2
     * unless setMajorVersion is called. A length of 0 or less leaves both body fields null.
     */
    private void buildResponsePacket(byte errcode, String[] body, byte majorVersion, String idmServerCharset) {
        this.errCode = errcode;
        
        bodyLength = PacketUtil.caculateBodyLength(body, majorVersion, idmServerCharset);
        
        if (bodyLength > 0) {
        	bodyStrs = body;
            bodyDatas = PacketUtil.stringArray2PacketBodyBytes(body, bodyLength, majorVersion, idmServerCharset);
        }
    }
    /**
     * 创建一个返回包
     * 
     * @param processCmd
     *                处理请求命令代码
     */
    public ResponsePacket(byte errcode, byte[] body, byte processCmd) {
        this.errCode = errcode;
        
        // A null body counts as empty, which leaves both body fields null.
        bodyLength = (body == null ? 0: (short) body.length);
        if (bodyLength > 0) {
            bodyDatas = body;
            // Decoded with the single-argument overload, so no version is recorded and
            // getMajorVersion reports 2.
            bodyStrs = PacketUtil.packetBodyBytes2StringArray(body);
        }
        setProcessCommand(processCmd);
    }
    public ResponsePacket(byte errcode, byte[] body, byte processCmd,byte majorVersion) {
        this.errCode = errcode;
        
        bodyLength = (body == null ? 0: (short) body.length);
        if (bodyLength > 0) {
            bodyDatas = body;
            bodyStrs = PacketUtil.packetBodyBytes2StringArray(body,majorVersion,null);
            // The version is recorded only when the body is non-empty.
            setMajorVersion(majorVersion);
        }
        if (logger.isDebugEnabled()) {
        	logger.debug("new ResponsePacket by errCode[" + errCode  + "], bodyLength[" + bodyLength + "], bodyDatas[" + bodyDatas + "], bodyStrs[" + bodyStrs + "]");            
        }
        setProcessCommand(processCmd);
    }

    public String toString() {
	StringBuffer sb = new StringBuffer(64);
	// Starts with Object's class-name-and-hash form, since ProtocolPacket does not override
	// toString.
	sb.append(super.toString()); 
	sb.append(" cmd="+processCmd);
	sb.append(";rsCode="+errCode);
    sb.append(";bodyLen=").append(bodyLength);
    sb.append(". body:  ").append(StringHelper.toString(bodyStrs, true, "; "));
    return sb.toString();
    }

    public byte getPacketType() {
	return 1;
    }

    public void setErrCode(byte b) {
	errCode = b;
    }
    public byte[] toBytes() {
	byte[] head = PacketUtil.responseHead2Bytes(bodyLength, packetId, errCode, processCmd);
	// Same layout as a request: 16 header bytes, then bodyLength body bytes, copied only when
	// present.
	byte[] pack = new byte[16 + bodyLength];
	System.arraycopy(head, 0, pack, 0, 16);
	if(bodyDatas != null){
	    System.arraycopy(bodyDatas, 0, pack, 16, bodyLength);
	}
	return pack;
    }
    public void setProcessCommand(byte cmd) {
    	// processCmd is the field inherited from ProtocolPacket; toBytes writes it into this
    	// packet's header.
    	processCmd = cmd;
    }
    public byte getProcessCommand() {
	return processCmd;
    }
    
}
