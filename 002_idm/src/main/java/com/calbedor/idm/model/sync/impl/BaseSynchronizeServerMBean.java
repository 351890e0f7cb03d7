/*
 * Empty standard MBean interface that lets the server register with JMX.
 */
package com.calbedor.idm.model.sync.impl;

public interface BaseSynchronizeServerMBean {
}
