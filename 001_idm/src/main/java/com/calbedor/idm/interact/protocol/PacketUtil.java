/*
 * Gives the package one static entry point for packet conversion. A static initializer picks the
 * ByteBuffer-based or the byte-arithmetic implementation from the running JDK, and header, length
 * and parsing calls are forwarded to it. Body encoding checks its input here and then delegates,
 * while length calculation and body decoding are done in this class. getCharsetName is shared by
 * all body paths, so counting, writing and decoding use one charset for a given version and server
 * charset. stringArray2PacketBodyBytes sizes its output from the bodyLen it is given, so that
 * value should come from caculateBodyLength called with the same version and charset.
 */
package com.calbedor.idm.interact.protocol;

import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <p>
 * 协议转换的工具类，根据JDK版本选择具体的实现
 * </p>
 */
public class PacketUtil {
    private static final Logger LOG = Logger.getLogger(PacketUtil.class);

    /**
     * The separator's characters are not regex metacharacters, so this pattern matches the
     * separator literally.
     */
    private static final Pattern SEPARATOR = Pattern.compile(ProtocolConst.SEPARATOR);

    /**
     * Set once by the static block; if neither JDK check passes it stays null, and every
     * delegating method then throws NullPointerException.
     */
    private static AbstractPU puImpl = null;

    static {
        // The checks run from newest to oldest, so the ByteBuffer implementation wins whenever
        // both hold.
        if (EnvUtil.isJDK14OrHigher()) {
            puImpl = new JDK14PUImpl();
        } else if (EnvUtil.isJDK13OrHigher()) {
            puImpl = new JDK13PUImpl();
        }
    }

    public static byte[] requestHead2Bytes(short len, short id, byte cmd) {
        // Requests carry encryption algorithm id 0, and both reserved bytes and the
        // process-command byte are 0.
        return convertPacketHead2Bytes(len, ProtocolConst.TYPE_REQUEST, id, cmd, ProtocolConst.ENCRYPT_ALGO_0,
                (byte) 0, (byte) 0, (byte) 0);
    }

    public static byte[] responseHead2Bytes(short len, short id, byte rsCode, byte processCmd) {
        // The result code goes into byte 11, the slot requests use for the command, and processCmd
        // goes into byte 15.
        return convertPacketHead2Bytes(len, ProtocolConst.TYPE_RESPONSE, id, rsCode, ProtocolConst.ENCRYPT_ALGO_0,
                (byte) 0, (byte) 0, processCmd);
    }

    /**
     * 计算包体长度
     * @param data 需要解析的数据
     * @return 解析后的短型长度
     */
    public static short parseBodyLength(byte data[]) {
        return puImpl.parseBodyLength(data);
    }

    /**
     * 将短型转换为相应的字节数组
     * @param value 待转换的短型
     * @return 转换后的字节数组
     */
    static byte[] short2Bytes(short value) {
        return puImpl.short2Bytes(value);
    }

    /**
     * 将包头信息转换为字节数组
     * @param bodyLen 包体长度
     * @param type 包类型
     * @param packetID 包ID
     * @param cmdOrErrcode	命令或错误
     * @param encryptAlgo 采用哪种加解密
     * @param reversed1 保留字符一
     * @param reversed2 保留字符二
     * @param processCmd 处理命令的信息
     * @return 包头的字节数组
     */
    static byte[] convertPacketHead2Bytes(short bodyLen, byte type, short packetID, byte cmdOrErrcode, byte encryptAlgo,
            byte reversed1, byte reversed2, byte processCmd) {
        return puImpl.convertPacketHead2Bytes(bodyLen, type, packetID, cmdOrErrcode, encryptAlgo, reversed1, reversed2,
                processCmd);
    }

    /**
     * 计算包体中各个对应数据项的总和
     * @param data 进行计算的包体数据
     * @param majorVersion 信任服务器的主版本号
     * @param idmServerCharset 应用服务器编码集
     * @return 指定包体中各个对应数据项的总和
     */
    static short caculateBodyLength(String[] data, byte majorVersion, String idmServerCharset) {
        if (data == null) {
            // A null array counts as length 0, which the encoder then rejects as a body length.
            return 0;
        }

        // The sum is a short, so totals above 32767 wrap to negative values, which
        // stringArray2PacketBodyBytes rejects by returning null.
        short result = 0;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("request data has null data! i = " + i);
                }
                // Null items become empty strings in the caller's array, matching what the encoder
                // writes for them.
                data[i] = "";
            }

            try {
                // For example, {"ab", null} with version 1 and no server charset counts 2 + 2 for
                // "ab" and its separator, plus 0 + 2 for the empty item, giving 6.
                result += data[i].getBytes(getCharsetName(majorVersion, idmServerCharset)).length;
            } catch (UnsupportedEncodingException e) {
                LOG.error("UnsupportedEncoding[" + getCharsetName(majorVersion, idmServerCharset) + "]", e);
            }
            // The separator is counted by its char count of 2, which equals its encoded size in
            // GBK and UTF-8; it is added even when encoding the item fails.
            result += ProtocolConst.SEPARATOR.length();
        }

        return result;
    }

    /**
     * 计算包体中各个对应数据项的总和
     * @param data 进行计算的包体数据
     * @return 指定包体中各个对应数据项的总和
     */
    static short caculateBodyLength(String[] data) {
        byte PROTOCOL_MAJ_OLD_VER = 1;
        return caculateBodyLength(data, PROTOCOL_MAJ_OLD_VER, null);
    }

    /**
     * 将具有字符串数组形式的包体数据转换成对应的字节数组
     * @param body  具有字符串数组形式的包体内容
     * @param bodyLen 包体数据的长度
     * @param majorVersion 指定信任服务器的主版本号
     * @param idmServerCharset 指定应用服务器的编码集
     * @return 转换后的字节数据
     */
    static byte[] stringArray2PacketBodyBytes(String[] body, short bodyLen, byte majorVersion, String idmServerCharset) {
        if (body == null) {
            LOG.error("body == null!");
            return null;
        }

        // Zero or negative lengths, including wrapped sums from caculateBodyLength, return null
        // before any buffer is allocated.
        if (bodyLen <= 0) {
            LOG.error("bodyLen <= 0!");
            return null;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("packet bodyLen=" + bodyLen + ", body: " + StringHelper.toString(body, true, "; "));
        }

        return puImpl.stringArray2PacketBodyBytes(body, bodyLen, majorVersion, idmServerCharset);
    }

    /**
     * 将具有字符串数组形式的包体数据转换成对应的字节数组
     * @param body  具有字符串数组形式的包体内容
     * @param bodyLen 包体数据的长度
     * @return 得到对应的字节数组
     */
    static byte[] stringArray2PacketBodyBytes(String[] body, short bodyLen) {
        byte PROTOCOL_MAJ_OLD_VER = 1;
        return stringArray2PacketBodyBytes(body, bodyLen, PROTOCOL_MAJ_OLD_VER, null);
    }

    /**
     * 将指定字节数组转换成字符串型的数组
     * @param body 需要处理的源内容
     * @param majorVersion 信任服务器的主版本号
     * @param idmServerCharset 应用服务器的编码集
     * @return 转换后的字符串型数组结果
     */
    static String[] packetBodyBytes2StringArray(byte[] body, byte majorVersion, String idmServerCharset) {
        try {
            String allData = new String(body, getCharsetName(majorVersion, idmServerCharset));

            if (LOG.isDebugEnabled()) {
                LOG.debug("get allData=" + allData + " by majorVersion[" + majorVersion + "], charset["
                        + getCharsetName(majorVersion, idmServerCharset) + "]");
            }

            String[] result = null;

            // A limit of -1 keeps trailing empty strings, so empty items at the end survive;
            // "a\n\rb\n\r" splits into ["a","b",""], and the final empty part is dropped below to
            // give ["a","b"].
            String[] parts = SEPARATOR.split(allData, -1);
            // The parts.length > 1 test makes an empty body decode to a one-element array rather
            // than an empty one.
            if (parts.length > 1 && parts[parts.length - 1].length() == 0) {
                result = new String[parts.length - 1];
                System.arraycopy(parts, 0, result, 0, result.length);
            } else {
                result = parts;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("get result[" + result + "] by allData=" + allData + " by majorVersion[" + majorVersion
                        + "], charset[" + getCharsetName(majorVersion, idmServerCharset) + "]");
            }

            return result;
        } catch (UnsupportedEncodingException e) {
            LOG.error("UnsupportedEncoding: " + getCharsetName(majorVersion, idmServerCharset), e);
            LOG.warn("get packet body stringArray result is null!");
            return null;
        }
    }

    /**
     * 判断指定的协议主版本号是否为2
     * @param majorVersion 指定协议主版本号
     * @return true表示主版本号为2；否则为false
     */
    public static boolean isMajorVersion2(byte majorVersion) {
        // PROTOCOL_MAJ_VER is 2, so only version byte 2 matches.
        if (ProtocolConst.PROTOCOL_MAJ_VER == majorVersion) {
            return true;
        }

        return false;
    }

    /**
     * 根据协议主版本号和编码集获取一新的编码集
     * @param majorVersion 指定协议主版本号
     * @param idmServerCharset 指定编码集
     * @return 指定主版本中重新获取的编码集
     */
    public static String getCharsetName(byte majorVersion, String idmServerCharset) {
        // 以往老版本所采用的默认编码方式
        String PACKET_BODY_CHARSET_OLD = "GBK";
        String charset = PACKET_BODY_CHARSET_OLD;

        // A non-empty server charset overrides the version-based choice entirely.
        if (!StringHelper.isEmpty(idmServerCharset)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("get charset[" + idmServerCharset + "] by idmServerCharset[" + idmServerCharset
                        + "], majorVersion[" + majorVersion + "]");
            }

            return idmServerCharset;
        }

        // Without a server charset, version 2 selects PACKET_BODY_CHARSET and any other version,
        // such as the 1 used by the legacy overloads, gets GBK.
        if (isMajorVersion2(majorVersion)) {
            charset = ProtocolConst.PACKET_BODY_CHARSET;

            if (LOG.isDebugEnabled()) {
                LOG.debug("get charset[" + charset + "] by idmServerCharset[" + idmServerCharset
                        + "], majorVersion[" + majorVersion + "]");
            }
        } else {
            charset = PACKET_BODY_CHARSET_OLD;

            if (LOG.isDebugEnabled()) {
                LOG.debug("get charset[" + charset + "] by idmServerCharset[" + idmServerCharset
                        + "], majorVersion[" + majorVersion + "]");
            }
        }

        return charset;
    }

    /**
     * 将字节数组转变为字符串数组
     * @param body 包体的字节数组
     * @return 转换后的字符串数组
     */
    static String[] packetBodyBytes2StringArray(byte[] body) {
        byte PROTOCOL_MAJ_OLD_VER = 1;
        return packetBodyBytes2StringArray(body, PROTOCOL_MAJ_OLD_VER, null);
    }

    /**
     * 从字节数组中读取包数数据，并转化成所指定的协议包对象
     * @param data 指定数据包字节信息
     * @return 从字节数组中读取包数数据所指定的协议包对象
     */
    public static ProtocolPacket parseFromBytes(byte[] data) {
        // Forwards to the selected implementation, which may return null for null input or an
        // unrecognised packet type.
        return puImpl.parseFromBytes(data);
    }
}
