/*
 * Plain mutable holder for a user value, a signature and a numeric timestamp, with getters and
 * setters. Nothing in the class checks or links the three fields, and toString prints all of them.
 */
package com.calbedor.idm.model.oauth.impl;

public class OAuthUserResult {

	private String oauth_user;

	private String oauth_signature;

	/**
	 * This is a primitive long, so an unset timestamp reads as 0 rather than null.
	 */
	private long oauth_timestamp;

	/**
	 * @return oauth_user
	 */
	public String getOauth_user() {
		return oauth_user;
	}

	/**
	 * @param oauth_user
	 *            oauth_user
	 */
	public void setOauth_user(String oauth_user) {
		this.oauth_user = oauth_user;
	}

	/**
	 * @return oauth_signature
	 */
	public String getOauth_signature() {
		return oauth_signature;
	}

	/**
	 * @param oauth_signature
	 *            oauth_signature
	 */
	public void setOauth_signature(String oauth_signature) {
		this.oauth_signature = oauth_signature;
	}

	/**
	 * @return oauth_timestamp
	 */
	public long getOauth_timestamp() {
		return oauth_timestamp;
	}

	/**
	 * @param oauth_timestamp
	 *            oauth_timestamp
	 */
	public void setOauth_timestamp(long oauth_timestamp) {
		this.oauth_timestamp = oauth_timestamp;
	}

	/**
	 * @return OAuthUserResultAsJson [oauth_user=" + oauth_user +
	 *         ", oauth_signature=" + oauth_signature + ", oauth_timestamp=" +
	 *         oauth_timestamp + "]
	 */
	@Override
	public String toString() {
		return "OAuthUserResultAsJson [oauth_user=" + oauth_user
				+ ", oauth_signature=" + oauth_signature + ", oauth_timestamp="
				+ oauth_timestamp + "]";
	}
}
