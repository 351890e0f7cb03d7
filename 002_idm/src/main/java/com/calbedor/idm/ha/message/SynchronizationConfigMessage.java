/*
 * Addressed cluster message about synchronization configuration; it stores its own remote address
 * and always reports a size of zero.
 */
package com.calbedor.idm.ha.message;

/**
 * 同步配置
 * 
 */
public class SynchronizationConfigMessage extends AddressedMessage implements ClusterMessage{
    
    private static final long serialVersionUID = 1L;

    private String remoteAddress;

    @Override
    public int sizeof() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces /local/remote from the inherited localAddress and this remoteAddress; an unset
        // address prints as null.
        builder.append("/").append(localAddress).append("/").append(remoteAddress);
        return builder.toString();
    }

    @Override
    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }
}
