/*
 * Exposes the user registration web service as userRegisterService, version 1.0, passing a
 * delimited property string and its splitters to UserRegisterProcessor. The default variant uses
 * "&" between pairs and "=" within each, e.g. "k1=v1&k2=v2".
 */
package com.calbedor.idm.api.ws.user;

import com.calbedor.idm.api.ws.user.processor.UserRegisterProcessor;

public class UserRegisterService {
	private static final String SERVICE_NAME = "userRegisterService";
	private static final String SERVICE_VERSION = "1.0";

	public String getServiceType() {
		return SERVICE_NAME;
	}

	public String getServiceVersion() {
		return SERVICE_VERSION;
	}

	public String[] doRegisterUserServiceDefault(String userProperties) throws Exception {
		return doRegisterUserService(userProperties, "&", "=");
	}

	public String[] doRegisterUserService(String userProperties, String outerSplitter, String innerSplitter)
			throws Exception {
		return UserRegisterProcessor.process(userProperties, outerSplitter, innerSplitter);
	}
}
