/*
 * Holds a host and port pair; the fields are package-visible, so same-package code can change them
 * directly.
 */
package com.calbedor.idm.interact.agent;

/**
 * 简单SocketAddr对象.
 */
class SocketAddr {

    /**
     * IP地址或主机名.
     */
    String host;
    /**
     * 端口号.
     */
    int port;

    /**
     * The port is not range-checked; any int is stored.
     */
    SocketAddr(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return String
     */
    public String getHost() {
        return host;
    }

    /**
     * @return int
     */
    public int getPort() {
        return port;
    }
}
