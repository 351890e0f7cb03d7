/*
 * Listens on a JMS destination for operation records sent by other applications and stores each
 * one through the user operation record service. On start, if the config switch
 * sys.user.operation.by.jms.receiver.open is on, a consumer is built from four config values
 * (factory, class, URL, destination name) and given a listener. The listener reads the same switch
 * again for every message, so turning it off stops recording without removing the listener. Each
 * text message is read as JSON: a request context is built from it and five fields are passed to
 * the record service. stop() stops the consumer provider and clears every reference.
 */
package com.calbedor.idm.api.v5.user.useroperation;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.IUserOperationRecordService;
import com.calbedor.idm.util.JMSConsumerProvider;
import com.calbedor.idm.util.RequestContext;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * JMSUserOperationRecordReceiver 利用JMS接收其他应用传来的用户数据记录，然后存储到数据库中
 */
public class JMSUserOperationRecordReceiver implements IContextModule {

	private IUserOperationRecordService userOperationRecordService;

	private final static Logger logger = Logger
			.getLogger(JMSUserOperationRecordReceiver.class);

	private JMSConsumerProvider jmsConsumerProvider;

	private GlobalConfigMgr configMgr;

	public JMSUserOperationRecordReceiver(IDSContext idsCtx) {
		this.userOperationRecordService = idsCtx.getServiceContext()
				.getUserOperationRecordService();
		// The provider is created and owned by this module and is stopped in stop().
		this.jmsConsumerProvider = new JMSConsumerProvider();
		this.configMgr = idsCtx.getGlobalConfigMgr();
	}

	/**
	 * 重载用户记录接收器
	 */
	public void reloadUserRecordReceiver() {
		// 1. 判断 jms接收是否开启
		boolean jmsOpen = configMgr.getConfigValueAsBool(
				"sys.user.operation.by.jms.receiver.open",
				false);
		// No consumer is created while the switch is off, so turning it on later has effect only
		// once this method runs again.
		if (!jmsOpen) {
			logger.debug("System has set jms close , so return directly .");
			return;
		}

		String connectionUrl = configMgr.getConfigValue(
				"sys.user.operation.by.jms.receiver.url", "");
		String className = configMgr.getConfigValue(
				"sys.user.operation.by.jms.receiver.class", "");
		String factoryName = configMgr
				.getConfigValue(
						"sys.user.operation.by.jms.receiver.factory",
						"");
		String connectionQueueName = configMgr
				.getConfigValue(
						"sys.user.operation.by.jms.receiver.name",
						"");

		MessageConsumer consumer = null;
		// Any failure to create the consumer or attach the listener is caught and logged at debug
		// level only, so start() still completes with no listener in place.
		try {
			consumer = jmsConsumerProvider.createConsumer(factoryName,
					className, connectionUrl, connectionQueueName);
			// 2. 设置监听器
			consumer.setMessageListener(new MessageListener() {

				@Override
				public void onMessage(Message message) {
					try {
						// 0. 接收之前再次判断 jms接收是否开启
						boolean jmsOpen = configMgr
								.getConfigValueAsBool(
										"sys.user.operation.by.jms.receiver.open",
										false);
						// While the switch is off, a delivered message is returned from without
						// being recorded.
						if (!jmsOpen) {
							logger.debug("jms receiver is closed ,so stop receive messages.");
							return;
						}
						// 1. 获取到消息，然后保存到数据库
						String msg = ((TextMessage) message).getText();
						// This returns null when building the context fails, and that null is
						// passed to record unchanged.
						RequestContext rc = UserOperationRecordUtil
								.buildRequestContextByJson(msg);
						String operationCode = JSONUtil.getValue(msg,
								"operationCode");
						String coappName = JSONUtil.getValue(msg, "appName");
						String secretKey = JSONUtil.getValue(msg, "secretKey");
						String objectGUID = JSONUtil.getValue(msg, "objectGUID");
						String tags = JSONUtil.getValue(msg, "tags");
						// the raw message carries the secret key, so only the other fields are logged
						logger.debug("Get Message: operationCode [" + operationCode
								+ "], appName [" + coappName + "], objectGUID ["
								+ objectGUID + "], tags [" + tags + "]");
						userOperationRecordService.record(rc, operationCode,
								coappName, secretKey, objectGUID, tags);
					} catch (JMSException e) {
						logger.error("failed to get message by jms, message ["
								+ message + "]", e);
					} catch (Throwable t) {
						// Every other failure, including ones from the record service, is caught
						// here so nothing is thrown out of onMessage.
						logger.error("failed to get message by jms, message ["
								+ message + "]", t);
					}
				}
			});
			logger.debug("succeed to set messageListener to consumer ["
					+ consumer + "] .");
		} catch (Throwable t) {
			logger.debug("failed to set messageListener to consumer ["
					+ consumer + "] .", t);
		}
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		long beginTime = System.currentTimeMillis();
		logger.debug("begin to load JMSUserRecordReceiver .");
		// 1. 重载消息接收处理器
		reloadUserRecordReceiver();
		long endTime = System.currentTimeMillis();
		logger.debug("succeed to load JMSUserRecordReceiver . cost time : ["
				+ (endTime - beginTime) + "] ms .");
	}

	@Override
	public String getConsoleName() {
		return "JMSUserOperationRecordReceiver";
	}

	@Override
	public void stop() {
		// Once the references are cleared, reloadUserRecordReceiver cannot run again on this
		// instance, and a listener that still fires fails on the null config and only logs the
		// error.
		userOperationRecordService = null;
		jmsConsumerProvider.stop();
		jmsConsumerProvider = null;
		configMgr = null;
	}
}
