/*
 * Sends one synchronized job as a persistent JMS text message per call to synchronize. Settings
 * are read from ConnectionInfo, a connection is obtained through JNDI and started, and a
 * transacted session is opened. A destination is then looked up or created, the body is built by
 * the protocol handler chosen by jmsType, and the message is sent and committed. The connection
 * and session are released in every outcome. validate only checks that a connection can be
 * obtained with the given factory, class name and URL.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.JMSUtil;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * 当同步方式JMS时使用的同步器
 */
public class JMSSynchronizer extends AbstractSynchronizer {

    private static final Logger logger = Logger.getLogger(JMSSynchronizer.class);
    /**
     * Holds the URL and factory name of the last connection that was started successfully; both
     * start empty, and synchronize compares the current settings against them.
     */
    String connectionUrl = "";
    String connectionFactory = "";

    @Override
    public void synchronize(SynchronizedJob job, ConnectionInfo connections) throws SynchronizerException {

        if (job == null)
            throw new IllegalArgumentException("synchronizedUser is null");

        // The factory name is read with get rather than getConfiguration, unlike the other
        // settings below.
        String factoryName = (String)connections.get("jmsFactory");
        Connection connection = null;
        Destination destination = null;

        Session session = null;
        String mqQueueName = connections.getConfiguration("jmsName");
        String destinationType = connections.getConfiguration("jmsDestiType");
        String newUrl = connections.getConfiguration("jmsUrl");

        // Because connection is a local that was just set to null, reconnect is true on every
        // call, so each call sets up its own connection, session and destination.
        boolean reconnect = connection == null || isConnectionInfoChanged(factoryName, newUrl);

        // 不存在连接或JMS同步配置信息发生变化 则需要重新创建连接
        if (reconnect) {

            logger.debug("connectionInfo has changed, so recreate a new connection . " +
                    "oldConnectionUrl :[" + connectionUrl + "], " +
                    "new connectionUrl :[" + newUrl + "], " +
                    "oldConnectionFacoryName :[" + connectionFactory + "], " +
                    "new connectionFactoryName :[" + factoryName + "]");

            JMSUtil.releaseConnection(connection, session);

            try {
                // A lookup failure is rethrown as SynchronizerException, with the detail taken
                // from the cause's message when there is a cause.
                connection = JMSUtil.getJNDIConnection(connections);
            } catch (IdMException e) {
                logger.error("cannot create connection by factoryName [" + factoryName + "].", e);
                throw new SynchronizerException("cannot create connection by factoryName [" + factoryName + "].",
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
            }

            try {
                connection.start();
                // The session is transacted, so the acknowledge mode is ignored and the sent
                // message is not delivered until session.commit() runs after send.
                session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
            } catch (JMSException e) {
                logger.error("failed to start connection [" + connection + "]", e);
                // Releases the half-opened connection before throwing, since the finally block
                // below is never reached from this branch.
                JMSUtil.releaseConnection(connection, session);
                throw new SynchronizerException("cannot start connection [" + connection + "].",
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
            }

            // These are recorded only after the connection and session started without error, so a
            // failed setup leaves the previous values in place.
            connectionUrl = newUrl;
            connectionFactory = factoryName;
        }

        try {

            // 若数据源发生变化 则需要连接也发生变化 这里涉及到一个问题 是可能存在多个队列监听的 MQQueueName应该是一个数组
            // 目前是只监听了一个队列是没什么问题的
            if (reconnect) {

                logger.debug("Destination info has changed, so recreate a new destination . " +
                        "new destinationType :[" + destinationType + "], " +
                        "new destinationName :[" + mqQueueName + "]");

                String className = connections.getConfiguration("jmsClassName");
                // A destination found through lookup takes precedence; when lookup returns null,
                // one is created from the session: "queue" gives a queue, and any other value,
                // null included, gives a topic.
                destination = (Destination) JMSUtil.getDestination(factoryName, className, newUrl, mqQueueName);
                if (destination == null) {
                    if("queue".equals(destinationType))
                        destination = session.createQueue(mqQueueName);
                    else
                        destination = session.createTopic(mqQueueName);
                }
            }

            MessageProducer producer = session.createProducer(destination); //创建生产者
            // Persistent delivery asks the provider to store the message so that it survives a
            // broker restart.
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            Message message = getMessage(job, connections, session);
            producer.send(message);
            session.commit();
            logger.debug("success to send message [" + message + "] to factory [" + factoryName + "] " +
                    "by type [" + destinationType + "] with mqQueueName [" + mqQueueName + "].");

        } catch (Exception e) {
            // Any failure in destination setup, message building, send or commit is logged and
            // wrapped in SynchronizerException, with the detail taken from the cause's message
            // when there is one.
            logger.error("failed to send message to factory [" + factoryName + "] " +
                    "by type [" + destinationType + "] with mqQueueName [" + mqQueueName + "].", e);
            throw new SynchronizerException("failed to send message to factory [" + factoryName + "] " +
                    "by type [" + destinationType + "] with mqQueueName [" + mqQueueName + "].",
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        } finally {
            // Runs after both success and failure, so no connection outlives the call.
            JMSUtil.releaseConnection(connection, session);//JMS发完消息后立刻关闭连接
        }
    }

    private boolean isConnectionInfoChanged(String factory, String newUrl) {
        // Returns false only when both the URL and the factory name match the stored values.
        if (newUrl.equals(connectionUrl) && factory.equals(connectionFactory))
        return false;
        else
        return true;

    }

    private Message getMessage(SynchronizedJob job, ConnectionInfo connections, Session session) throws JMSException {
        //获取同步信息类型jmsType
        String dataType = connections.getConfiguration("jmsType");
        // The jmsType setting selects the handler that turns the job into the message body string.
        ISyncProtocolBodyHandler handler = getProtocolHandler(dataType);
        String postStr = handler.build(job, connections);
        logger.debug("begin to send [" + postStr + "] to JMS by session [" + session + "]");
        return session.createTextMessage(postStr);
    }

    @Override
    public String getName() {
        return "JMS";
    }

    @Override
    public String getDesc() {
        return "JMS";
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean validate(Map connections) throws SynchronizerException {
        Connection connectionTest = null;
        try {
            connectionTest = JMSUtil.getJNDIConnection(getValue(connections, "jmsFactory"),
                                                       getValue(connections, "jmsClassName"),
                                                       getValue(connections, "jmsUrl"));
        } catch (IdMException e) {
            logger.error("failed to check connection for JMS by connections [" + connections + "] .", e);
            throw new SynchronizerException(e.getMessage(), e);
        } finally {
            JMSUtil.releaseConnection(connectionTest, null);
        }
        return true;
    }

    /**
     * Returns "" for an absent key or a null value; otherwise it returns the value's toString().
     */
    private String getValue(Map connections, String key) {
        Object object = connections.get(key);
        if (object == null)
            return "";
        return object.toString();
    }
}
