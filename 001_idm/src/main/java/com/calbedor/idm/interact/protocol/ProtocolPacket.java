/*
 * Holds one packet's header fields and its body in two forms: the raw bytes and the decoded string
 * array. Subclass constructors fill both forms together from whichever one they are given. Readers
 * go through bodyStrs. Indexed access checks bounds and returns null rather than throwing, and
 * counts fall back to 0 when no strings were decoded. A major version of 0 means unset and is
 * reported as 2.
 */
package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 代表TRSIDM协议的一个数据包，分两类<br>
 * 请求包 {@link: RequestPacket}和响应包{@link: ResponsePacket}
 */
public abstract class ProtocolPacket {
    /**
     * Number of body bytes. Both subclasses leave bodyDatas and bodyStrs null when this is not
     * positive.
     */
    protected short bodyLength;
    protected short packetId;
    protected byte encryptAlgo;
    protected byte reversed1;
    protected byte reversed2;
    protected byte processCmd;
    protected byte[] bodyDatas;
    protected String[] bodyStrs;

    private static final Logger logger = Logger.getLogger(ProtocolPacket.class);

    protected ProtocolPacket(){
	
    }
    /** 获取位置为index的数据
     * @param index
     * @return String
     */
    public String getData(byte index) {
	// Bounds come from getDataCountAsInt, not the byte count. A negative index, or one at or past
	// the end, returns null after a warning.
	if (bodyStrs == null || index < 0 || index >= getDataCountAsInt()) {
	   	logger.warn("get bodyStrs[" + bodyStrs + "], index[" + index +"], getDataCount[" + getDataCount() + "], bodyLength[" +bodyLength + "], return null!");
	    return null;
	}
	String data = null;
	try{
    	    data = bodyStrs[index];
	    return data;
	}catch(ArrayIndexOutOfBoundsException e){
	    logger.error("run error while get data by bodyStrs["+bodyStrs+"], index["+index+"], return null directly!",e);
	    return null;
	}
    }
    /**
     * The int index goes to getData(int), so an out-of-range index or an absent body hands null to
     * adjustLength.
     */
    public String getDataAndAdjustLength(int index,int adjustMaxLength) {
		return StringHelper.adjustLength(getData(index),adjustMaxLength);
	}
    
    /** 获取位置为index的数据
     * @param index
     * @return String
     */
    public String getData(int index) {
	if (bodyStrs == null) {
	    if(logger.isDebugEnabled()) {
	       	logger.debug("get bodyStrs["+ bodyStrs +"] is null!");
	    }
	    return null;
	}
	if (index < 0 || index >= getDataCountAsInt()) {
	    logger.warn("get index[" + index +"] and DataCount[" + getDataCountAsInt() +"], bodyLength["  + bodyLength + "], return null!");
	    return null;
	}
	return bodyStrs[index];
    }

    /** 返回本数据包包含的整数数据数量
     * @return int
     */
    public int getDataCountAsInt() {
    	if(bodyStrs != null){
    		return bodyStrs.length;
    	}
    	if(logger.isDebugEnabled())
    		logger.debug("get bodyStrs["+ bodyStrs + "] is null with bodyDatas[" + bodyDatas + "], so return dataCount as 0");
	return 0;
    }
    /** 返回本数据包包含的数据数量
     * @return byte
     */
    public byte getDataCount() {
	if(bodyStrs != null){
	    // The cast keeps only the low 8 bits, so 200 strings would read as -56; getDataCountAsInt
	    // gives the true count.
	    return (byte) bodyStrs.length;
	}
	if(logger.isDebugEnabled())
	    logger.debug("get bodyStrs["+ bodyStrs + "] is null with bodyDatas[" + bodyDatas + "], so return dataCount as 0");
	return 0;
    }
    /** 返回包体
     * no need to call this method but call toBytes instead.
     * @return String[]
     */
    public String[] getAllData() {
	return bodyStrs;
    }

    /** 返回本包的ID
     * @return short
     */
    public short getPacketId() {
	return packetId;
    }
    /** 返回发出本包的发布端ID或接收本包的接受端ID
     * @return String
     */
    public String getSenderId() {
	// Element 0 of the body is taken as the sender id. With no decoded body, bodyStrs is null and
	// this throws NullPointerException.
	return bodyStrs[0];
    }

    /** 返回包体长度值
     * @return short
     */
    public short getBodyLength() {
	return bodyLength;
    }

    private byte majorVersion = 0;
    public byte getMajorVersion() {
		// 未设置时按新版协议主版本号处理
		if(majorVersion == 0){
			// Request packets built from strings never call setMajorVersion, so they report here
			// the version 2 they were encoded with.
			return 2;
		}
		return majorVersion;
	}
    public byte getMinorVersion() {
		return 0;
	}
    /** 返回本包的类型
     * @return byte
     */
    public abstract byte getPacketType();
    /** 把此包转换为字节数组（包体）
     * @return byte[]
     */
    public abstract byte[] toBytes();
    /** 返回包头和报体的总长度
     */
    public short getLength(){
	return 0;
    }
	public void setMajorVersion(byte majorVersion) {
		this.majorVersion = majorVersion;
	}
}
