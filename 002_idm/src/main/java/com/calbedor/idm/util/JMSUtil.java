/*
 * Static helpers that reach a JMS provider through JNDI. getJNDIContext builds an InitialContext
 * from a context-factory class and a provider URL, and the other methods look up connection
 * factories, queues and destinations in it. Methods that create their own context close it before
 * returning, while those handed a Context leave closing it to the caller. Lookup and creation
 * failures become IdMException, except getDestination, which returns null. The release methods
 * close the receiver, then the session, then the connection, and only log failures.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ConnectionInfo;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * 通过JNDI获取JMS连接、会话、目的地, 以及释放这些资源
 */
public class JMSUtil {
	private static final Logger LOG = Logger.getLogger(JMSUtil.class);

	/**
	 * @param className JNDI上下文工厂类, 如 org.apache.activemq.jndi.ActiveMQInitialContextFactory
	 * @param url JMS服务地址, 如 tcp://localhost:61616
	 */
	public static Context getJNDIContext(String className, String url) throws IdMException {
		// A raw Hashtable because InitialContext takes its environment in that form.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, className);
		env.put(Context.PROVIDER_URL, url);
		try {
			return new InitialContext(env);
		} catch (NamingException e) {
			throw new IdMException("cannot create JNDI context by class [" + className + "], url [" + url + "]", e);
		}
	}

	/**
	 * Wraps a naming failure with the name that was sought, so the message shows which entry was
	 * missing.
	 */
	private static Object lookup(Context ctx, String name) throws IdMException {
		try {
			return ctx.lookup(name);
		} catch (NamingException e) {
			throw new IdMException("cannot find [" + name + "] by JNDI", e);
		}
	}

	/**
	 * 获取一个(未启动的)连接, 查找连接工厂用的JNDI上下文随即关闭
	 */
	public static Connection getJNDIConnection(String factoryName, String className, String url)
			throws IdMException {
		// The connection comes back unstarted, and the context is closed in finally whether or not
		// creation succeeded. An object under factoryName that is not a ConnectionFactory throws
		// ClassCastException, which is not wrapped.
		Context ctx = getJNDIContext(className, url);
		try {
			return ((ConnectionFactory) lookup(ctx, factoryName)).createConnection();
		} catch (JMSException e) {
			throw new IdMException("cannot create connection by factoryName [" + factoryName + "]", e);
		} finally {
			realseCtx(ctx);
		}
	}

	/**
	 * 使用同步配置中的 jmsFactory、jmsClassName、jmsUrl
	 */
	public static Connection getJNDIConnection(ConnectionInfo connections) throws IdMException {
		// Reads the three JMS settings from the sync configuration by their keys and passes them
		// on unchanged.
		return getJNDIConnection(connections.getConfiguration("jmsFactory"),
				connections.getConfiguration("jmsClassName"), connections.getConfiguration("jmsUrl"));
	}

	/**
	 * Uses the caller's context and leaves it open; the queue connection is returned unstarted.
	 */
	public static QueueConnection getJNDIQueueConnection(Context ctx, String factoryName)
			throws IdMException, JMSException {
		return ((QueueConnectionFactory) lookup(ctx, factoryName)).createQueueConnection();
	}

	public static QueueSession getJNDIQueueSession(QueueConnection connection) throws JMSException {
		return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * 队列先按JNDI名查找, 查不到时由会话按名称创建
	 */
	public static QueueReceiver getJNDIQueueReceiver(Context ctx, QueueConnection connection,
			QueueSession session, String queueName) throws JMSException {
		Queue queue;
		try {
			// Any naming failure, not only a missing name, falls back to a queue that the session
			// creates by name.
			queue = (Queue) ctx.lookup(queueName);
		} catch (NamingException e) {
			queue = session.createQueue(queueName);
		}
		return session.createReceiver(queue);
	}

	/**
	 * 按JNDI名查找目的地(队列或主题), 查不到时返回null
	 */
	public static Object getDestination(String factoryName, String className, String url, String destinationName) {
		// Starts as null so the finally block skips closing when getJNDIContext itself failed.
		Context ctx = null;
		try {
			ctx = getJNDIContext(className, url);
			return ctx.lookup(destinationName);
		} catch (Exception e) {
			LOG.debug("destination [" + destinationName + "] not found by JNDI: " + e);
			return null;
		} finally {
			realseCtx(ctx);
		}
	}

	/**
	 * Accepts null and logs instead of throwing, so it can sit in finally blocks.
	 */
	public static void realseCtx(Context ctx) {
		if (ctx == null)
			return;
		try {
			ctx.close();
		} catch (NamingException e) {
			LOG.warn("fail to close JNDI context", e);
		}
	}

	public static void releaseConnection(Connection connection, Session session) {
		// The session closes before the connection, and each close has its own try, so a failed
		// session close still lets the connection close.
		try {
			if (session != null)
				session.close();
		} catch (JMSException e) {
			LOG.warn("fail to close session [" + session + "]", e);
		}
		try {
			if (connection != null)
				connection.close();
		} catch (JMSException e) {
			LOG.warn("fail to close connection [" + connection + "]", e);
		}
	}

	public static void releaseConnection(QueueConnection connection, QueueSession session, QueueReceiver receiver) {
		try {
			// The receiver closes first; the session and connection follow through the
			// two-argument overload.
			if (receiver != null)
				receiver.close();
		} catch (JMSException e) {
			LOG.warn("fail to close receiver [" + receiver + "]", e);
		}
		releaseConnection(connection, session);
	}
}
