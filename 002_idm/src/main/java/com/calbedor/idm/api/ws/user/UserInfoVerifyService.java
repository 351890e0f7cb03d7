/*
 * Exposes the user info verification web service as userInfoVerifyService, version 1.0. It
 * forwards a check name and value unchanged to UserInfoVerifyProcessor and returns that
 * processor's string array.
 */
package com.calbedor.idm.api.ws.user;

import com.calbedor.idm.api.ws.user.processor.UserInfoVerifyProcessor;

public class UserInfoVerifyService {
	private static final String SERVICE_NAME = "userInfoVerifyService";
	private static final String SERVICE_VERSION = "1.0";

	public String getServiceType() {
		return SERVICE_NAME;
	}

	public String getServiceVersion() {
		return SERVICE_VERSION;
	}

	public String[] doUserInfoVerifyService(String checkName, String checkValue) throws Exception {
		return UserInfoVerifyProcessor.process(checkName, checkValue);
	}

}
