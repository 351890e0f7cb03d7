/*
 * Exposes the user authentication web service as userAuthService, version 1.0, forwarding
 * credentials to UserAuthProcessor. The default-source variant passes null as the source name and
 * leaves the choice of source to the processor.
 */
package com.calbedor.idm.api.ws.user;

import com.calbedor.idm.api.ws.user.processor.UserAuthProcessor;

public class UserAuthService {
	private static final String SERVICE_NAME = "userAuthService";
	private static final String SERVICE_VERSION = "1.0";

	public String getServiceType() {
		return SERVICE_NAME;
	}

	public String getServiceVersion() {
		return SERVICE_VERSION;
	}

	public String[] doUserAuthService(String userName, String password, String sourceName) throws Exception {
		return UserAuthProcessor.process(userName, password, sourceName);
	}

	public String[] doUserAuthServiceDefaultSource(String userName, String password) throws Exception {
		return UserAuthProcessor.process(userName, password, null);
	}
}
