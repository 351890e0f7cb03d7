/*
 * Exposes the user edit web service as userEditService, version 1.0, handing the delimited
 * property string and splitters to UserEditProcessor. The default variant fixes the splitters to
 * "&" between pairs and "=" within each pair.
 */
package com.calbedor.idm.api.ws.user;

import com.calbedor.idm.api.ws.user.processor.UserEditProcessor;

public class UserEditService {
	private static final String SERVICE_NAME = "userEditService";
	private static final String SERVICE_VERSION = "1.0";

	public String getServiceType() {
		return SERVICE_NAME;
	}

	public String getServiceVersion() {
		return SERVICE_VERSION;
	}

	public String[] doEditUserServiceDefault(String userProperties) throws Exception {
		return doEditUserService(userProperties, "&", "=");
	}

	public String[] doEditUserService(String userProperties, String outerSplitter, String innerSplitter)
			throws Exception {
		return UserEditProcessor.process(userProperties, outerSplitter, innerSplitter);
	}
}
