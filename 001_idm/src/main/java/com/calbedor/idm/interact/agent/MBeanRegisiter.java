/*
 * Registers a ClientTransferManager with JMX so it can be inspected or managed through an MBean
 * server. registerSocketHostManagerMBean reuses the first MBeanServer already known to
 * MBeanServerFactory, or creates one if none exists. It then registers the manager under a fixed
 * object name. Every failure is logged rather than thrown, and in that case the caller gets null
 * instead of an ObjectInstance.
 */
package com.calbedor.idm.interact.agent;

import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class MBeanRegisiter {

	static ObjectInstance registerSocketHostManagerMBean(ClientTransferManager socketHostMngr) {
		MBeanServer server;
		try {
			// A null agent id asks for every registered server, so index 0 is simply the first one
			// found.
			List mbservers = MBeanServerFactory.findMBeanServer(null);
			if (mbservers.size() > 0) {
				server = (MBeanServer) mbservers.get(0);
			} else {
				// No MBeanServer has been registered with the MBeanServerFactory yet, so create one.
				server = MBeanServerFactory.createMBeanServer();
			}
		} catch (SecurityException e) {
			LOG.error("fail to get MBeanServer", e);
			return null;
		}

		ObjectName objName = null;
		ObjectInstance objInstance = null;
		try {
			// Because the name is fixed, registering a second manager in the same server raises
			// InstanceAlreadyExistsException and leaves the first registration in place.
			objName = new ObjectName("com.calbedor.idm.mbeans:type=ClientTransferManager");
			objInstance = server.registerMBean(socketHostMngr, objName);

			LOG.info("Registered mbean " + objName.getCanonicalName() + " successfully" + "; objInstance="
					+ objInstance);
		} catch (MalformedObjectNameException e) {
			// objName is still null when the name fails to parse, so only the exception message is
			// logged here.
			LOG.error("fail to registerMBean:" + e.getMessage(), e);
		} catch (NullPointerException e) {
			LOG.error("fail to registerMBean " + objName.getCanonicalName(), e);
		} catch (InstanceAlreadyExistsException e) {
			LOG.error("fail to registerMBean " + objName.getCanonicalName(), e);
		} catch (MBeanRegistrationException e) {
			LOG.error("fail to registerMBean " + objName.getCanonicalName(), e);
		} catch (NotCompliantMBeanException e) {
			LOG.error("fail to registerMBean " + objName.getCanonicalName(), e);
		}

		return objInstance;
	}

	private static final Logger LOG = Logger.getLogger(MBeanRegisiter.class);
}
