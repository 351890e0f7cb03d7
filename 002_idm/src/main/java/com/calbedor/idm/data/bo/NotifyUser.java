/*
 * Extends User with a notification e-mail address that is stored and returned as given, without
 * any check.
 */
package com.calbedor.idm.data.bo;

public class NotifyUser extends User{
	private String notifyEmail;

	public String getNotifyEmail() {
		return notifyEmail;
	}

	public void setNotifyEmail(String notifyEmail) {
		this.notifyEmail = notifyEmail;
	}

}
