/*
 * Pairs a user with a co-app and the name of a message provider. User and co-app can come through
 * the two-argument constructor or setters, while the provider is set only by its setter.
 */
package com.calbedor.idm.data.bo;

public class Message {
	private User user;
	private String messageProvider;
	private CoApp coApp;

	public Message() {
	}

	public Message(User user, CoApp coApp) {
		this.user = user;
		this.coApp = coApp;
	}

	public void setCoApp(CoApp coApp) {
		this.coApp = coApp;
	}

	public CoApp getCoApp() {
		return this.coApp;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public User getUser() {
		return this.user;
	}

	public void setMessageProvider(String messageProvider) {
		this.messageProvider = messageProvider;
	}

	public String getMessageProvider() {
		return this.messageProvider;
	}
}
