/*
 * Builds a new IDSContext bound to the given IdentityServer on every call.
 */
package com.calbedor.idm.model;

import com.calbedor.idm.IdentityServer;

/**
 * 创建IDSContext.
 */
public class IDSContextFactory {

	public static IDSContext createInstance(IdentityServer server) {
		return new IDSContext(server);
	}
}
