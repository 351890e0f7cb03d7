/*
 * Base notification sender that posts a text body to an HTTP gateway. Subclasses supply the
 * display name and the success test, and may override the URL, charset, content and body hooks.
 * Settings are read key by key from the stored sender's JSON configuration, and the default field
 * list defines only sendUrl. If init has not been called, every setting falls back to its default
 * value and the status reads as enabled.
 */
package com.calbedor.idm.model.notification.sender.impl;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Notification;
import com.calbedor.idm.data.bo.NotificationSender;
import com.calbedor.idm.model.notification.INotificationSender;
import com.calbedor.idm.model.notification.NotifyConst;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

/**
 * 通过HTTP网关发送的发送器: 把getInputBody的内容POST到buildSendUrl的地址, 由isSuccess判断网关的响应.
 * 配置项由getAllFieldDefinitions定义, 以JSON形式存于发送器配置中.
 */
public abstract class HttpNotificationSender implements INotificationSender {

	private static final Logger LOG = Logger.getLogger(HttpNotificationSender.class);

	protected NotificationSender senderObject;

	public void init(NotificationSender senderObject) {
		this.senderObject = senderObject;
	}

	public String getStatus() {
		return senderObject == null ? NotifyConst.SENDER_STATUS_ENABLE : senderObject.getStatus();
	}

	public abstract String getDisplayName();

	/** 网关的响应是否表示发送成功 */
	protected abstract boolean isSuccess(String response, Notification notification);

	/** 配置项: 网关地址sendUrl */
	public List<CustomField> getAllFieldDefinitions() {
		List<CustomField> list = new ArrayList<CustomField>();
		CustomField sendUrl = new CustomField();
		sendUrl.setDataType("String");
		sendUrl.setDescription("网关地址");
		sendUrl.setDisplayName("网关地址");
		sendUrl.setFieldName("sendUrl");
		list.add(sendUrl);
		return list;
	}

	/** 配置项的值, 未配置时为defaultValue */
	protected String getFromDefinitions(String key, String defaultValue) {
		String value = senderObject == null ? null : JSONUtil.getValue(senderObject.getConfiguration(), key);
		return StringHelper.isEmpty(value) ? defaultValue : value;
	}

	public Map<String, String> buildConfigurationMap(RequestContext requestContext) {
		Map<String, String> configurations = new HashMap<String, String>();
		for (CustomField field : getAllFieldDefinitions()) {
			// A parameter absent from the request is stored through avoidNull, so every defined
			// field still gets an entry in the map.
			configurations.put(field.getFieldName(), StringHelper.avoidNull(requestContext.getParameter(field
					.getFieldName())));
		}
		return configurations;
	}

	public ActionMessages validate(ActionMessages messages, Map<String, String> configurations) {
		for (CustomField field : getAllFieldDefinitions()) {
			// Only fields flagged not-null are checked; each empty one adds a message keyed by its
			// field name.
			if (field.isNotNull() && StringHelper.isEmpty(configurations.get(field.getFieldName()))) {
				messages.addActionMessage(new ActionMessage(field.getFieldName(), "", field.getDisplayName() + "不能为空"));
			}
		}
		return messages;
	}

	protected String buildSendUrl(Notification notification) {
		return getFromDefinitions("sendUrl", "");
	}

	protected String getCharset() {
		return "UTF-8";
	}

	protected String getContent(Notification notification) {
		return notification.getContent();
	}

	protected String getInputBody(Notification notification) {
		return getContent(notification);
	}

	public boolean send(Notification notification) {
		PostMethod post = null;
		try {
			post = new PostMethod(buildSendUrl(notification));
			// The body is encoded with getCharset(), which is UTF-8 unless overridden; no content
			// type is passed to the entity.
			post.setRequestEntity(new StringRequestEntity(getInputBody(notification), null, getCharset()));
			// The status code returned by executeMethod is discarded, so success is decided only
			// by isSuccess reading the response body.
			new HttpClient().executeMethod(post);
			return isSuccess(post.getResponseBodyAsString(), notification);
		} catch (Exception e) {
			LOG.error("fail to send " + notification + " by " + getDisplayName(), e);
			// The exception message is kept in statusDesc; the notification server keeps that text
			// when the send finally fails.
			notification.setStatusDesc(e.getMessage());
			return false;
		} finally {
			// Because this release is in a finally block, it runs on both success and failure.
			// post is still null here only if building the URL or creating the method threw.
			if (post != null) {
				post.releaseConnection();
			}
		}
	}
}
