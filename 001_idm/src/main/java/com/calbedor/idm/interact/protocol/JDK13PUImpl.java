/*
 * Implements the packet conversions with plain byte arithmetic and System.arraycopy. The header is
 * written and read at fixed offsets, with the two 16-bit fields stored high byte first. A body is
 * each item's encoded bytes followed by the separator. parseFromBytes reads the type, length and
 * version from the header, copies the body that follows it, and builds a RequestPacket or
 * ResponsePacket according to the type byte.
 */
package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.util.StringHelper;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * <p>
 * 将当前类看做一个协议的Utility类，利用它可以完成协议转换
 * <p>
 */
class JDK13PUImpl extends AbstractPU {

    private static final Logger LOG = Logger.getLogger(JDK13PUImpl.class);

    /*pack*/ JDK13PUImpl() {
    }

    @Override
    byte[] convertPacketHead2Bytes(short bodyLen, byte type, short packetID, byte cmdOrErrcode, byte encryptAlgo,
            byte reversed1, byte reversed2, byte processCmd) {
        // The header is always 16 bytes, and the assignments below fill every slot.
        byte[] headBytes = new byte[16];

        // 包头识别串 "IPPI"
        headBytes[0] = 73;
        headBytes[1] = 80;
        headBytes[2] = 80;
        headBytes[3] = 73;


        headBytes[4] = ProtocolConst.PROTOCOL_MAJ_VER;
        headBytes[5] = ProtocolConst.PROTOCOL_MIN_VER;

        //headBytes[6]表示的是原来bodyLen头字节
        headBytes[6] = (byte) (bodyLen >> 8);
        // % 256 keeps the low 8 bits; for example, bodyLen 300 gives byte 6 = 1 (300 >> 8) and
        // byte 7 = 44.
        headBytes[7] = (byte) (bodyLen % 256); // % : 模

        headBytes[8] = type;

        //headBytes[9]表示的是原来packetID头字节
        headBytes[9] = (byte) (packetID >> 8);
        headBytes[10] = (byte) (packetID % 256); // % : 模
        // Byte 11 holds the command for requests and the error code for responses, which is why
        // parseFromBytes reads POS_CMD and POS_ERRCODE from the same offset.
        headBytes[11] = cmdOrErrcode;

        headBytes[12] = encryptAlgo;
        headBytes[13] = reversed1;
        headBytes[14] = reversed2;
        headBytes[15] = processCmd;

        return headBytes;
    }

    /**
     * 计算包体长度
     * @param data 需要解析的数据
     * @return 解析后的短型长度
     */
    @Override
    short parseBodyLength(byte data[]) {
        if (data == null || data.length < 16) {
            throw new IllegalArgumentException("the bytes is null, or its length < 16");
        }

        byte lenHi = data[6];
        byte lenLo = data[7];
        // Bytes are signed, so a low byte above 127 arrives negative and is shifted back into
        // 0..255; length 200 is stored as hi 0, lo -56, and 256 + (-56) restores 200.
        short remain = (lenLo < 0) ? (short) (256 + lenLo) : (short) lenLo;

        return (short) ((lenHi << 8) + remain);
    }

    /**
     * 将短型转换为相应的字节数组
     * @param value 待转换的短型
     * @return 转换后的字节数组
     */
    @Override
    byte[] short2Bytes(short value) {
        byte[] result = new byte[2];

        result[0] = (byte) (value >> 8);
        // Masking with 0xff keeps only the low 8 bits, so 300 becomes {1, 44}.
        result[1] = (byte) (value & 0xff);

        return result;
    }

    /**
     * 将具有字符串数组形式的包体数据转换成对应的字节数组
     * @param body  具有字符串数组形式的包体内容
     * @param bodyLen 包体长度
     * @return 得到对应的字节数组
     */
    @Override
    byte[] stringArray2PacketBodyBytes(String[] body, short bodyLen) {
        // Version 1 with no server charset leads getCharsetName to its GBK default.
        byte PROTOCOL_MAJ_OLD_VER = 1;
        return stringArray2PacketBodyBytes(body, bodyLen, PROTOCOL_MAJ_OLD_VER, null);
    }

    /**
     * 从字节数组中读取包数数据，并转化成所指定的协议包对象
     * @param data 指定数据包字节信息
     * @return 从字节数组中读取包数数据所指定的协议包对象
     */
    @Override
    ProtocolPacket parseFromBytes(byte[] data) {
        if (data == null) {
            LOG.warn("data=null! skip and return null!");
            return null;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("packetData=" + StringHelper.toString(data));
        }

        // A full header is required before any offset is read; shorter input throws rather than
        // returning null.
        if (data.length < ProtocolConst.PROTOCOL_HEAD_LENGTH) {
            LOG.error("protocol datas < " + ProtocolConst.PROTOCOL_HEAD_LENGTH, new Exception());
            throw new RuntimeException("protocol datas < " + ProtocolConst.PROTOCOL_HEAD_LENGTH);
        }

        byte type = data[ProtocolConst.POS_PACKETTYPE];
        // The length is read through PacketUtil, so it uses whichever implementation PacketUtil
        // selected.
        short bodyLen = PacketUtil.parseBodyLength(data);
        byte majorVersion = data[ProtocolConst.POS_MAJVER];

        if (LOG.isDebugEnabled()) {
            LOG.debug("packetType=" + type + ", bodyLen=" + bodyLen + ", majorVersion[" + majorVersion + "]");
        }

        byte bodyDatas[] = new byte[bodyLen];

        // Exactly bodyLen bytes are copied starting at offset 16, and anything after them is
        // ignored; data shorter than 16 + bodyLen makes arraycopy throw.
        System.arraycopy(data, ProtocolConst.PROTOCOL_HEAD_LENGTH, bodyDatas, 0, bodyDatas.length);

        if (type == ProtocolConst.TYPE_REQUEST) {
            byte cmd = data[ProtocolConst.POS_CMD];
            return new RequestPacket(cmd, bodyDatas, majorVersion, null);
        } else if (type == ProtocolConst.TYPE_RESPONSE) {
            byte errcode = data[ProtocolConst.POS_ERRCODE];
            byte processCmd = data[ProtocolConst.POS_RSCMD]; // 处理能力信息
            return new ResponsePacket(errcode, bodyDatas, processCmd, majorVersion);
        } else { // shouldn't happen
            LOG.error("invalid packet type! type=" + type);
            // Any type other than request or response yields null rather than an exception.
            return null;
        }
    }

    /**
     * 将具有字符串数组形式的包体数据转换成对应的字节数组
     * @param body  具有字符串数组形式的包体内容
     * @param bodyLen 包体数据的长度
     * @param majorVersion 指定信任服务器的主版本号
     * @param idmServerCharset 指定应用服务器的编码集
     * @return 转换后的字节数据
     */
    @Override
    byte[] stringArray2PacketBodyBytes(String[] body, short bodyLen, byte majorVersion, String idmServerCharset) {
        String charsetName = PacketUtil.getCharsetName(majorVersion, idmServerCharset);

        if (LOG.isDebugEnabled()) {
            LOG.debug("get charsetName[" + charsetName + "] by majorVersion[" + majorVersion + "]");
        }

        // The array is sized to the caller's bodyLen, not to the encoded content: shorter content
        // leaves trailing zero bytes, and longer content makes arraycopy throw
        // IndexOutOfBoundsException.
        byte bodyBytes[] = new byte[bodyLen];

        int dstPos = 0;
        byte temp[] = null;

        for (int i = 0; i < body.length; i++) {
            try {
                if (body[i] == null) {
                    // Null items are replaced in the caller's own array, so the input is modified
                    // in place.
                    body[i] = ProtocolConst.PROTOCOL_NULL_DATA;
                }

                temp = body[i].getBytes(charsetName);
                System.arraycopy(temp, 0, bodyBytes, dstPos, temp.length);

                dstPos += temp.length;

                // Every item, the last one included, is followed by the separator;
                // packetBodyBytes2StringArray depends on this to drop the trailing empty part.
                temp = ProtocolConst.SEPARATOR.getBytes(charsetName);
                System.arraycopy(temp, 0, bodyBytes, dstPos, temp.length);

                dstPos += temp.length;
            } catch (UnsupportedEncodingException e) {
                // If the charset is unsupported, the item is skipped without advancing dstPos, so
                // nothing is written for it.
                LOG.error("UnsupportedEncoding[" + charsetName + "] by majorVersion[" + majorVersion + "]");
            }
        }

        return bodyBytes;
    }
}
