/*
 * Holds the two cluster session type codes; the private constructor blocks instantiation.
 */
package com.calbedor.idm.ha;

/**
 * 集群常量类
 */
public class ClusterConst {
    public static final String TYPE_LOGIN_SSOSESSION = "LS";

    public static final String TYPE_GUEST_SSOSESSION = "AS"; 

    private ClusterConst() { }
}
