package com.calbedor.idm.model.notification;

import com.calbedor.idm.data.bo.Notification;
import com.calbedor.idm.data.bo.NotificationSender;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.util.RequestContext;

import java.util.Map;

/**
 * 消息发送器: 按所配置的NotificationSender把Notification发给接收者.
 */
public interface INotificationSender {

	/** 以发送器的配置(名称、状态、JSON形式的配置项)初始化 */
	void init(NotificationSender senderObject);

	/** 发送器标识, 即接收地址的类型, 如mobile */
	String getSenderIdentity();

	/** 发送器状态, 见NotifyConst.SENDER_STATUS_* */
	String getStatus();

	/** 用户在本发送器下的接收地址, 不可达时为空 */
	String getReceiver(User user);

	/** 从请求中取出本发送器的各配置项 */
	Map<String, String> buildConfigurationMap(RequestContext requestContext);

	/** 校验配置项, 错误加入messages并返回 */
	ActionMessages validate(ActionMessages messages, Map<String, String> configurations);

	/** 发送, 成功时返回true */
	boolean send(Notification notification);
}
