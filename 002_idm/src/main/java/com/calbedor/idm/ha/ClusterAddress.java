/*
 * Value holder pairing a cluster node's address string with a flag marking whether that node is
 * the coordinator; only the flag can change after construction, via setCoordinator.
 */
package com.calbedor.idm.ha;

/**
 * 集群地址类
 */
public class ClusterAddress {
    /**
     * 节点的地址
     */
    private String address;
    /**
     * 节点是否是协调者
     */
    private boolean coordinator;
    
    ClusterAddress(String address, boolean coordinator) {
        this.address = address;
        this.coordinator = coordinator;
    }

    /**
     *   判断是否为集群的协调者
     * 
     */
    boolean isCoordinator() {
        return coordinator;
    }
    
    /**
     *   设置节点是否为集群的协调者
     * 
     */
    void setCoordinator(boolean coordinator) {
        this.coordinator = coordinator;
    }
    String getAddress() {
        return address;
    }
    @Override
    public String toString() {
        // Produces text such as "address=nodeA,coordinator=true", with no spaces between the two
        // parts.
        StringBuffer buffer = new StringBuffer();
        buffer.append("address=").append(address).append(",");
        buffer.append("coordinator=").append(coordinator);
        return buffer.toString();
    }

}
