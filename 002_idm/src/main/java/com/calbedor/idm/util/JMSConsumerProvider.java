/*
 * Keeps one JMS connection and session per instance and hands out a consumer on them.
 * createConsumer first releases whatever the previous call opened, then builds the connection,
 * session and destination through JMSUtil. stop releases them. Both methods are synchronized, so
 * the shared fields are not swapped mid-call.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.exception.IdMException;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * 提供一个在已启动连接上的消息消费者; 连接和会话保持打开, 直到 stop() 或下一次 createConsumer()
 */
public class JMSConsumerProvider {
	private Connection connection;
	private Session session;

	public synchronized MessageConsumer createConsumer(String factoryName, String className, String url,
			String queueName) throws IdMException, JMSException {
		stop();
		connection = JMSUtil.getJNDIConnection(factoryName, className, url);
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Destination destination = (Destination) JMSUtil.getDestination(factoryName, className, url, queueName);
		if (destination == null)
			destination = session.createQueue(queueName);
		MessageConsumer consumer = session.createConsumer(destination);
		// Started last, after the consumer exists, so delivery begins only once setup is complete.
		connection.start();
		return consumer;
	}

	public synchronized void stop() {
		JMSUtil.releaseConnection(connection, session);
		connection = null;
		session = null;
	}
}
