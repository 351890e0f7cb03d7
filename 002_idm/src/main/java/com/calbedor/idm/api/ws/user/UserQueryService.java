/*
 * Exposes the user query web service as userQueryService, version 1.0, forwarding user name,
 * password and source name to UserQueryProcessor. The default variant goes through the
 * three-argument method with a null source name.
 */
package com.calbedor.idm.api.ws.user;

import com.calbedor.idm.api.ws.user.processor.UserQueryProcessor;

public class UserQueryService {
	private static final String SERVICE_NAME = "userQueryService";
	private static final String SERVICE_VERSION = "1.0";

	public String getServiceType() {
		return SERVICE_NAME;
	}

	public String getServiceVersion() {
		return SERVICE_VERSION;
	}

	public String[] doUserQueryService(String userName, String password, String sourceName) throws Exception {
		return UserQueryProcessor.process(userName, password, sourceName);
	}

	public String[] doUserQueryServiceDefault(String userName, String password) throws Exception {
		return doUserQueryService(userName, password, null);
	}

}
