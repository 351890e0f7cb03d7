/*
 * Carries one event through its listeners: a fixed name and optional CoApp, a template variable
 * map, receiver and template settings that listeners may set, and a trail of handling steps.
 * Variables and routes only grow; EventManager.fire adds a route after each listener that handles
 * the event without throwing, and toString prints the variable names and that trail.
 */
package com.calbedor.idm.event;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次事件: 事件名、所属应用、模板变量、接收者, 以及事件经过的处理轨迹.
 */
public class EventContext {

	private final String eventName;

	private final CoApp coApp;

	private final Map<String, Object> variables = new HashMap<String, Object>();

	/**
	 * Appended by route in call order and read only by toString, giving the order in which
	 * handlers finished.
	 */
	private final List<EventContextRouter> routes = new ArrayList<EventContextRouter>();

	private User[] receivers;

	private String[] emailReceivers;

	private String templateName;

	private String sendType;

	public EventContext(String eventName) {
		this(eventName, null);
	}

	public EventContext(String eventName, CoApp coApp) {
		this.eventName = eventName;
		this.coApp = coApp;
	}

	/** 添加模板变量, 值为null时不添加 */
	public void add(String name, Object value) {
		// Skipping nulls means get returns null both for an unknown name and for one added with a
		// null value, and adding null never clears an existing value.
		if (value != null) {
			variables.put(name, value);
		}
	}

	public Object get(String name) {
		return variables.get(name);
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	/** 记录事件被clazz处理的一步 */
	public void route(Class clazz, String message) {
		// Keeps only the class name and message, so the trail is plain text.
		routes.add(new EventContextRouter(clazz.getName(), message));
	}

	/**
	 * False for both a null array and an empty one.
	 */
	public boolean hasEmailReceivers() {
		return emailReceivers != null && emailReceivers.length > 0;
	}

	public String getEventName() {
		return eventName;
	}

	public CoApp getCoApp() {
		return coApp;
	}

	public User[] getReceivers() {
		return receivers;
	}

	public void setReceivers(User[] receivers) {
		this.receivers = receivers;
	}

	public String[] getEmailReceivers() {
		return emailReceivers;
	}

	public void setEmailReceivers(String[] emailReceivers) {
		this.emailReceivers = emailReceivers;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	/**
	 * Prints variable names but not their values; coApp prints as null when the context was made
	 * without one.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("EventContext[").append(eventName).append(", coApp=")
				.append(coApp == null ? null : coApp.getCoAppName()).append(", variables=")
				.append(variables.keySet()).append(", routes=");
		for (EventContextRouter route : routes) {
			sb.append(route.getClazzName()).append(':').append(route.getMessage()).append(';');
		}
		return sb.append(']').toString();
	}
}
