/*
 * Pairs a ResponsePacket with the node key it came with. Both values are set only in the
 * constructor and read back through the getters, since the class has no setters.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.interact.protocol.ResponsePacket;

/**
 * Agent跟IDS交换数据时返回的包对象.
 */
public class ResponseResult {
    private ResponsePacket responsePacket;
    /**
     * Stored exactly as passed, with no check, so a null given here comes back from getNodeKey.
     */
    private String nodeKey;

    /**
     * @param responsePacket ResponsePacket
     */
    public ResponseResult(ResponsePacket responsePacket, String nodeKey) {
        super();
        this.responsePacket = responsePacket;
        this.nodeKey = nodeKey;
    }

    /**
     * @return ResponsePacket
     */
    public ResponsePacket getResponsePacket() {
        return responsePacket;
    }

    /**
     * @return String
     */
    public String getNodeKey() {
        return nodeKey;
    }

}
