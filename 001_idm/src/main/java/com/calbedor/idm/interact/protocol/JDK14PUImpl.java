/*
 * Implements the same conversions through java.nio.ByteBuffer, whose default big-endian order
 * writes and reads the 16-bit length and packet ID high byte first, giving the same header layout
 * as byte arithmetic. Header building fills a 16-byte buffer field by field and returns its
 * backing array. Body building puts each encoded item plus the separator into a buffer of the
 * given length. parseFromBytes reads header fields by absolute index and builds a request or
 * response packet; it returns null for null input, an unknown type, or an exception raised while
 * constructing the packet.
 */
package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * <p>
 * 实现针对JDK1.4且之后版本的协议Utility类。
 * <p>
 */
class JDK14PUImpl extends AbstractPU {

    private static final Logger LOG = Logger.getLogger(JDK14PUImpl.class);

    /*pack*/ JDK14PUImpl() {
    }

    @Override
    byte[] convertPacketHead2Bytes(short bodyLen, byte type, short packetID, byte cmdOrErrcode, byte encryptAlgo,
            byte reversed1, byte reversed2, byte processCmd) {
        // The fields below total 4+1+1+2+1+2+1+1+1+1+1 = 16 bytes, exactly PROTOCOL_HEAD_LENGTH,
        // so no slot is left unfilled; array() returns the whole backing array whatever the
        // position is.
        ByteBuffer buffer = ByteBuffer.allocate(ProtocolConst.PROTOCOL_HEAD_LENGTH);

        buffer.put(ProtocolConst.PROTOCOL_ID);

        buffer.put(ProtocolConst.PROTOCOL_MAJ_VER);

        // 次版本号固定为0
        buffer.put((byte) 0);

        // putShort writes big-endian, so bodyLen 300 lands as bytes 1 and 44 at offsets 6 and 7.
        buffer.putShort(bodyLen);

        buffer.put(type);

        buffer.putShort(packetID);

        buffer.put(cmdOrErrcode);

        buffer.put(encryptAlgo);

        buffer.put(reversed1);

        buffer.put(reversed2);

        buffer.put(processCmd);

        if (LOG.isDebugEnabled()) {
            LOG.debug(buffer + ", hasArray()=" + buffer.hasArray());
        }

        return buffer.array();
    }

    @Override
    short parseBodyLength(byte data[]) {
        if (data == null || data.length < ProtocolConst.PROTOCOL_HEAD_LENGTH) {
            throw new IllegalArgumentException("the bytes is null, or its length < "
                    + ProtocolConst.PROTOCOL_HEAD_LENGTH);
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);

        // The absolute getShort leaves the buffer position alone and reads offsets 6..7 as a
        // signed big-endian value.
        return buffer.getShort(ProtocolConst.POS_BODYLENGTH);
    }

    @Override
    byte[] short2Bytes(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);

        buffer.putShort(value);

        return buffer.array();
    }

    @Override
    byte[] stringArray2PacketBodyBytes(String[] body, short bodyLen, byte majorVersion, String idmServerCharset) {
        String charsetName = PacketUtil.getCharsetName(majorVersion, idmServerCharset);

        if (LOG.isDebugEnabled()) {
            LOG.debug("get charsetName[" + charsetName + "] by majorVersion[" + majorVersion + "]");
        }

        // Capacity is fixed at bodyLen: if the encoded items and separators exceed it, put throws
        // BufferOverflowException; if they are shorter, the trailing bytes stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(bodyLen);

        byte temp[] = null;

        for (int i = 0; i < body.length; i++) {
            try {
                if (body[i] == null) {
                    // Null items are replaced in the caller's array, so the input is modified in
                    // place.
                    body[i] = ProtocolConst.PROTOCOL_NULL_DATA;
                }

                temp = body[i].getBytes(charsetName);

                buffer.put(temp);

                // The separator follows every item, including the last, which the decoder strips
                // as an empty final part.
                buffer.put(ProtocolConst.SEPARATOR.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
                LOG.error("UnsupportedEncoding[" + charsetName + "] by majorVersion[" + majorVersion + "]");
            }
        }

        return buffer.array();
    }

    @Override
    byte[] stringArray2PacketBodyBytes(String[] body, short bodyLen) {
        // Version 1 with no server charset leads getCharsetName to its GBK default.
        byte PROTOCOL_MAJ_OLD_VER = 1;
        return stringArray2PacketBodyBytes(body, bodyLen, PROTOCOL_MAJ_OLD_VER, null);
    }

    @Override
    ProtocolPacket parseFromBytes(byte[] data) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("packetData=" + StringHelper.toString(data));
        }

        if (data == null) {
            LOG.warn("data=null! skip and return null!");
            return null;
        }

        // No header length check comes before these reads, so data shorter than 16 bytes makes the
        // absolute get calls throw IndexOutOfBoundsException outside the try block.
        ByteBuffer buffer = ByteBuffer.wrap(data);

        byte type = buffer.get(ProtocolConst.POS_PACKETTYPE);
        short bodyLen = buffer.getShort(ProtocolConst.POS_BODYLENGTH);
        byte majorVersion = buffer.get(ProtocolConst.POS_MAJVER);

        if (LOG.isDebugEnabled()) {
            LOG.debug("packetType=" + type + ", bodyLen=" + bodyLen + ", majorVersion[" + majorVersion + "]");
        }

        // A negative bodyLen fails here with NegativeArraySizeException, before the try block is
        // entered.
        byte bodyDatas[] = new byte[bodyLen];

        System.arraycopy(data, ProtocolConst.PROTOCOL_HEAD_LENGTH, bodyDatas, 0, bodyDatas.length);

        // Only packet construction is guarded; an exception from a constructor is logged and the
        // method falls through to return null.
        try {
            if (type == ProtocolConst.TYPE_REQUEST) {
                byte cmd = buffer.get(ProtocolConst.POS_CMD);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("new RequestPacket by bodyDatas[" + bodyDatas + "], processCmd[" + cmd
                            + "], packetType=" + type + ", bodyLen=" + bodyLen + ", majorVersion[" + majorVersion
                            + "]");
                }

                return new RequestPacket(cmd, bodyDatas, majorVersion, null);
            } else if (type == ProtocolConst.TYPE_RESPONSE) {
                // The error code shares byte 11 with the request command, and byte 15 carries the
                // process-command value.
                byte errcode = buffer.get(ProtocolConst.POS_ERRCODE);

                byte processCmd = buffer.get(ProtocolConst.POS_RSCMD); // 处理能力信息

                if (LOG.isDebugEnabled()) {
                    LOG.debug("new ResponsePacket by errcode[" + errcode + "], bodyDatas[" + bodyDatas
                            + "], processCmd[" + processCmd + "], packetType=" + type + ", bodyLen=" + bodyLen
                            + ", majorVersion[" + majorVersion + "]");
                }

                return new ResponsePacket(errcode, bodyDatas, processCmd, majorVersion);
            } else { // shouldn't happen
                LOG.error("invalid packet type! type=" + type + "bodyDatas[" + bodyDatas + "], packetType=" + type
                        + ", bodyLen=" + bodyLen + ", majorVersion[" + majorVersion + "]");
            }
        } catch (Exception e) {
            LOG.error("fail on try to create packet!bytes=" + StringHelper.toString(data), e);
        }

        // Reached for an unknown type or for a caught exception, and both cases end in null.
        LOG.warn("get ProtocolPacket is null by packetType=" + type + ", bodyLen=" + bodyLen + ", majorVersion["
                + majorVersion + "]");

        return null;
    }
}
