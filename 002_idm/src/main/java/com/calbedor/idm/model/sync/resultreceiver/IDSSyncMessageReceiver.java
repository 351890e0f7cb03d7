/*
 * Runs a background thread that polls a JMS queue for JSON sync messages, checks them, passes user
 * or group actions to a configurable handler and sends a JSON result to a reply queue. start must
 * be called first, because it stores the context and configuration that the thread and the handler
 * lookup read. Each poll cycle opens and releases its own JNDI context and queue connection, and
 * each reply opens its own connection. stop sets a shared volatile flag and interrupts the thread
 * to end the loop.
 */
package com.calbedor.idm.model.sync.resultreceiver;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncResultReceiver;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.JMSUtil;
import com.calbedor.idm.util.LogUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.log4j.Logger;

public class IDSSyncMessageReceiver implements ISyncResultReceiver {

  protected IDSContext idsCtx;

  private GlobalConfigMgr configMgr = null;

  /**
   * Last connection URL and factory name used for a reply; isConnectionInfoChanged compares
   * against them.
   */
  private String connectionUrl = "";

  private String connectionFactory = "";

  protected ConnectionInfo connectionInfo;
  
  /**
   * Handler instances keyed by class name, so each configured handler class is created and started
   * once.
   */
  private Map<String, ISyncMessageReceiveHandler> syncMessageReceiveHandlerCache = new Hashtable<String, ISyncMessageReceiveHandler>();

  /**
   * Volatile so that the receiver thread sees a stop request made on another thread.
   */
  private volatile boolean threadDone = false;
  
  private JMSReceiverThread jmsReceiverThread;

  private final static Logger LOG = Logger
      .getLogger(IDSSyncMessageReceiver.class);

  /**
   * The handler class name is read from configuration on every call, so changing the setting
   * switches handlers at the next message.
   */
  private ISyncMessageReceiveHandler getHandler() throws IdMException {
    String handlerName = configMgr.getConfigValue("sys.synchronize.by_jms_receiver_handler", "com.calbedor.idm.model.sync.resultreceiver.IDSSyncMessageReceiveHandler");
    ISyncMessageReceiveHandler handler = syncMessageReceiveHandlerCache.get(handlerName);
    if(handler==null){
      handler = (ISyncMessageReceiveHandler) ClassUtil
      .getInstanceByClassName(handlerName);
    
      if (handler == null) {
        throw new IdMException(
            "fail to initialize ISyncMessageReceiveHandler, handlerName:"
                + handlerName);
      }
      // start runs before the handler is cached, so if start throws, nothing is cached and
      // creation is tried again on the next message.
      handler.start(idsCtx, connectionInfo);
      syncMessageReceiveHandlerCache.put(handlerName, handler);
    }
    
    return handler;
  }

  private boolean judgeJSONMessage(String msg) {
    try {
      JSONUtil.assertValidJSON(msg);
    } catch (Exception e) {
      // On invalid JSON the error goes both to the logger and to the context's log manager, and
      // false makes handleMessage reply with a format error.
      LOG.error("assertValidJSON failed, message[" + msg + "]", e);
      idsCtx.getLogManager().log("从消息中间件中读取同步消息 失败,消息格式不正确", "SYSTEM",
          (byte) 9, "", "", -1, "IDS", "", e.getMessage() + "，同步信息："+msg, LogUtil.getCaller());
      return false;
    }
    return true;
  }

  public String handleMessage(String msg) throws IdMException {
    String resultMsg = "";
    // An empty message returns an empty string with no JSON around it, and receiveMessage still
    // sends that empty string as the reply.
    if (StringHelper.isEmpty(msg)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("msg is empty, no more operation, return .");
      }
      return resultMsg;
    }
    
    if(!judgeJSONMessage(msg)){
      // The map is empty here, so the reply holds only Result FALSE and the format-error Reason.
      return buildResult("消息格式不正确", new HashMap<String,String>());
    }

    // extract returns empty strings for keys it cannot read, so processing continues with blank
    // fields.
    String objType = extract(msg, "ObjType");
    String synchronizeID = extract(msg, "SynchronizeID");
    String targetCoApp = extract(msg, "TargetCoApp");
    
    String timeStamp = extract(msg, "TimeStamp");
    String version = extract(msg, "Version");
    if (LOG.isDebugEnabled()) {
      LOG.debug("objType is [" + objType + "],synchronizeID[" + synchronizeID + "],targetCoApp[" + targetCoApp + "], timeStamp[" + timeStamp + "],version[" + version + "]. Handle this request by objType .");
    }
    
    // These five request fields are echoed in the reply next to Result and Reason.
    Map<String,String> mapToResult = new HashMap<String,String>();
    mapToResult.put("ObjType", objType);
    mapToResult.put("TargetCoApp", targetCoApp);
    mapToResult.put("SynchronizeID", synchronizeID);
    mapToResult.put("TimeStamp", timeStamp);
    mapToResult.put("Version", version);
    
    String sourceFromName = idsCtx.getGlobalConfigMgr().getConfigValue("sys.synchronize.by.jms.source.from.name", "");
    // Only a TargetCoApp equal to the configured source name is processed; any other value gets a
    // FALSE reply and the handler is never called.
    if(!sourceFromName.equals(targetCoApp)){
      resultMsg = "同步应用与指定来源不一致，不能进行同步操作";
      LOG.warn("get target coapp is [" + targetCoApp + "],but sourceFromName is [" + sourceFromName + "],so can not sync operator.");
      return buildResult(resultMsg, mapToResult);
    }
    
    // Example: ObjType "Group" goes to handleGroupAction, while "User", an empty value or any
    // other text goes to handleUserAction.
    if ("Group".equals(objType)) {
      long beginTime = System.currentTimeMillis();
      resultMsg = getHandler().handleGroupAction(msg);
      if (LOG.isDebugEnabled()) {
        LOG.debug("succeed to handle group action by message [" + msg + "] . cost time [" + (System.currentTimeMillis() - beginTime) + "] .");
      }
      return buildResult(resultMsg, mapToResult);
    } 
    
    // 非组消息一律按用户消息处理
    long beginTime = System.currentTimeMillis();
    resultMsg = getHandler().handleUserAction(msg);
    if (LOG.isDebugEnabled()) {
      LOG.debug("succeed to handle user action by message [" + msg + "] . cost time [" + (System.currentTimeMillis() - beginTime) + "] .");
    }
    return buildResult(resultMsg, mapToResult);
  }

  /** 将处理结果信息封装成json格式 */
  private String buildResult(String resultMsg,Map<String,String> mapToResult) {
    // The handler text decides the outcome. An empty string gives Result TRUE with an empty
    // Reason; any other text gives FALSE with that text as Reason. The caller's map is changed in
    // place.
    if(StringHelper.isEmpty(resultMsg)){
    	mapToResult.put("Result", "TRUE");
    }else{
    	mapToResult.put("Result", "FALSE");
    }
    mapToResult.put("Reason", resultMsg);
    
    return JSONUtil.toJSON((Object) mapToResult);
  }

  /** 从json格式的消息中按key取值，失败时返回空串 */
  private String extract(String msg, String key) {
    try {
      String value = JSONUtil.getValue(msg, key);
      if (LOG.isDebugEnabled()) {
        LOG.debug("get value [" + value + "] from message [" + msg + "] by key [" + key + "].");
      }
      return value;
    } catch (Throwable t) {
      LOG.error("failed to get value from msg [" + msg + "] by key[" + key + "]", t);
    }
    return "";
  }

  public void stop() {
    stopJMSReceiverThread();
  }
  
  public void stopJMSReceiverThread() {
      // The flag is set before the interrupt, so when the interrupted sleep throws, the loop finds
      // threadDone set and exits.
      threadDone = true;
      if(jmsReceiverThread != null)
        jmsReceiverThread.interrupt();
  }


  /**
   * Sends one result as a persistent text message to the queue named by
   * sys.synchronize.by.jms.result.name, a different key from the inbound queue name.
   */
  private void responseMessage(String resultMsg) throws IdMException {
    long beginTime = System.currentTimeMillis();
    Connection connection = null;
    Destination destination = null;
    Session session = null;

    String url = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.url", "");
    String className = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.class", "");
    String factoryName = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.factory", "");
    String resultName = configMgr.getConfigValue("sys.synchronize.by.jms.result.name", "");
    
    // connection is a local that was just set to null, so reconnect is always true and every reply
    // opens a new connection.
    boolean reconnect = connection == null || isConnectionInfoChanged(factoryName, url);
    if (reconnect) {
      LOG.debug("connectionInfo has changed, so recreate a new connection . oldConnectionUrl :[" + connectionUrl + "], new connectionUrl :[" + url + "], " + "oldConnectionFacoryName :[" + connectionFactory + "], new connectionFactoryName :[" + factoryName + "]");
      
      JMSUtil.releaseConnection(connection, session); // force release
      try {
        connection = JMSUtil.getJNDIConnection(factoryName, className, url);
      } catch (IdMException e) {
          LOG.error("cannot create connection by factoryName [" + factoryName + "].", e);
          JMSUtil.releaseConnection(connection, session); // force release
          throw new SynchronizerException("cannot create connection by factoryName [" + factoryName + "].", e.getCause().getMessage(), e);
      }
      catch (Throwable t) {
        LOG.error("cannot create connection by factoryName [" + factoryName + "].", t);
        JMSUtil.releaseConnection(connection, session); // force release
        throw new SynchronizerException("cannot create connection by factoryName [" + factoryName + "].", t.getCause().getMessage(), t);
      }
      try {
        connection.start();
        // The session is transacted, so the message is delivered only at session.commit(); JMS
        // ignores the acknowledge mode for transacted sessions.
        session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
      } catch (JMSException e) {
        LOG.error("failed to start connection [" + connection + "]", e);
        JMSUtil.releaseConnection(connection, session); // force release
        throw new SynchronizerException("cannot start connection [" + connection + "].", e.getCause().getMessage(), e);
      } catch (Throwable t) {
        LOG.error("failed to start connection [" + connection + "]", t);
        JMSUtil.releaseConnection(connection, session); // force release
        throw new SynchronizerException("cannot start connection [" + connection + "].", t.getCause().getMessage(), t);
      }
      // These are recorded only after the connection has started, so a failed attempt leaves the
      // previous values in place.
      connectionUrl = url;
      connectionFactory = factoryName;
    }
    
    String destinationType =  "queue";

    try {
      if (reconnect) {
        LOG.debug("Destination info has changed, so recreate a new destination . new destinationType :[" + destinationType + "], new destinationName :[" + resultName + "]");
        // The destination is first looked up through JNDI; if that gives null, a queue is created
        // by name, because destinationType is fixed to queue.
        destination = (Destination) JMSUtil.getDestination(factoryName, className, url, resultName);
        if (destination == null) {
          if ("queue".equals(destinationType))
            destination = session.createQueue(resultName);
          else
            destination = session.createTopic(resultName);
        }
      }
      MessageProducer producer;
      producer = session.createProducer(destination);
      producer.setDeliveryMode(DeliveryMode.PERSISTENT);
      Message message = session.createTextMessage(resultMsg);
      producer.send(message);
      session.commit();
      LOG.debug("success to send message [" +message+ "] to factory [" + factoryName + "] by type [" + destinationType + "] with resultName [" + resultName + "].");
    } catch (Exception e) {
      LOG.error("failed to send message to factory [" + factoryName + "] by type [" + destinationType + "] with resultName [" + resultName + "].", e);
      throw new SynchronizerException("failed to send message to factory [" + factoryName + "] by type [" + destinationType + "] with resultName [" + resultName + "].", e.getCause().getMessage(), e);
    } finally {
      // Release runs whether the send succeeds or fails.
      JMSUtil.releaseConnection(connection, session);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("succeed to handle get resultMsg[" + resultMsg +"] cost time [" + (System.currentTimeMillis() - beginTime) +"]");
    }
  }

  /**
   * Returns false only when both the URL and the factory name equal the stored values; a change in
   * either one returns true.
   */
  private boolean isConnectionInfoChanged(String factory,String newUrl) {
    if (newUrl.equals(connectionUrl) && factory.equals(connectionFactory)) {
      return false;
    }
    return true;
  }
    
  // 接收外部系统的消息
  private void receiveMessage() throws IdMException, JMSException {
    // Read on every cycle, so switching the receiver on or off in configuration takes effect at
    // the next poll without restarting the thread.
    boolean jmsOpen = configMgr.getConfigValueAsBool("sys.synchronize.by.jms.receiver.open", false);
    if(!jmsOpen){
      LOG.debug("System has set jms close , so return directly .");
      return;
    }
    
        
    final String jmsUrl = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.url", "");
    final String className = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.class", "");
    final String factoryName = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.factory", "");
    final String jmsResultName = configMgr.getConfigValue("sys.synchronize.by.jms.receiver.name", "");
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("begin jmsConsumer, receive jmsUrl [" + jmsUrl + "] , className [" + className + "], factoryName [" + factoryName + "], queueName [" + jmsResultName + "].");
    }

    Context ctx = null;
    QueueConnection queueConnection = null;
    QueueSession queueSession = null;
    QueueReceiver queueReceiver = null;
    
    long createConnectTime = System.currentTimeMillis();
    try {
        // A new JNDI context, connection, session and receiver are built on every call and
        // released in the finally block.
        ctx = JMSUtil.getJNDIContext(className, jmsUrl);
        queueConnection = JMSUtil.getJNDIQueueConnection(ctx, factoryName);

        queueConnection.start();
        queueSession = JMSUtil.getJNDIQueueSession(queueConnection);
        queueReceiver = JMSUtil.getJNDIQueueReceiver(ctx, queueConnection, queueSession, jmsResultName);
               
        Message message = null;
        // 最多等待20秒
        message = queueReceiver.receive(20000L);
        if (LOG.isDebugEnabled()) {
          LOG.debug("receive original message [" + message + "] from JMS session[" + queueSession +"], queueReceiver[" +queueReceiver +"].");
        }
        // A timeout gives null; returning here still runs the finally cleanup.
        if (message == null) {
          return;
        }
        
        String msg = "";
        try {
          // A message that is not a TextMessage fails the cast and is only logged, which leaves
          // msg empty, so an empty reply is sent.
          msg = ((TextMessage) message).getText();
          if (LOG.isDebugEnabled()) {
            LOG.debug("receive message [" + msg + "] as text from JMS.");
          }
        } catch (Throwable t) {
            LOG.error("failed to get message by jms, message [" + message + "]", t);
        }
        
        try{
          // Failures while handling or replying are only logged, so one bad message does not stop
          // polling.
          String resultMsg = handleMessage(msg);   
          responseMessage(resultMsg);
        } catch (Throwable t) {
            LOG.error("failed to handle message by jms, message [" + message + "]", t);
        }
    } catch (IdMException e) {
        LOG.error("get receive message error", e);
    } finally {
        JMSUtil.releaseConnection(queueConnection, queueSession, queueReceiver);
        JMSUtil.realseCtx(ctx);
        
        if (LOG.isDebugEnabled()) {
        	LOG.debug("close connection  by used time[" + (System.currentTimeMillis() - createConnectTime) + "], session[" + queueSession + "], queueReceiver[" + queueReceiver + "]");
        }
    }
  }

  public void start(IDSContext idsCtx, ConnectionInfo connInfo) {
    // The fields are set before the thread starts because the thread reads idsCtx and configMgr on
    // its first cycle.
    this.idsCtx = idsCtx;
    configMgr = idsCtx.getGlobalConfigMgr();
    connectionInfo = connInfo;
    
    startJMSReciverThread();
  }
  
  public void startJMSReciverThread(){
    // A second call does nothing once a thread exists; stop does not clear this field, so calling
    // this after stop starts no new thread.
    if (jmsReceiverThread == null) {
      jmsReceiverThread = new JMSReceiverThread();
      jmsReceiverThread.setName("TRSIDS.JMSReceiverThread-" + this.hashCode());
      jmsReceiverThread.start();
      LOG.info("JMSReceiverThread started successfully.");
    }
  }

  class JMSReceiverThread extends Thread {
    @Override
    public void run() {
      while (!threadDone) {
        // Re-read on each loop with a default of 30, then multiplied by 100 to get milliseconds,
        // so 30 means a 3000 ms pause after each receive. The receive itself can wait up to 20
        // seconds.
        int resultReceiverInterval = idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.jms.result.receiver.interval", 30);
        try { 
          try {
            receiveMessage();
          } catch (JMSException e) {
            LOG.error("receive jms message error,", e);
          }
          sleep(resultReceiverInterval*100);
        } catch (Throwable t) {
            LOG.error("JMSReceiverThread initialize error :", t);
        }
      }
    }
  }
 
}
