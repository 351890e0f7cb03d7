/*
 * Joins this node to a JGroups cluster through a main bus and, when one is configured, a second
 * bus for HeavyLoad messages, then moves cluster traffic between those buses and local handlers.
 * receiveNotification queues incoming messages. A single dispatcher thread takes them and hands
 * each one to the receiver registered for its class. While probing is on, sends, receipts and
 * dispatches update three MessageRecorder instances and per-type MessageCount entries. Membership
 * events and monitor passes go to IClusterListener implementations, and start must succeed before
 * messages are sent or statistics are read.
 */
package com.calbedor.idm.ha;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.ha.message.AddressedMessage;
import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.CoAppReloadMessage;
import com.calbedor.idm.ha.message.GlobalConfigReloadMessage;
import com.calbedor.idm.ha.message.HeavyLoad;
import com.calbedor.idm.ha.message.MenuReloadMessage;
import com.calbedor.idm.ha.message.PasswordErrorMessage;
import com.calbedor.idm.ha.message.SessionAccessMessage;
import com.calbedor.idm.ha.message.SessionBindLoginMessage;
import com.calbedor.idm.ha.message.SessionCoBindMessage;
import com.calbedor.idm.ha.message.SessionCoLoginMessage;
import com.calbedor.idm.ha.message.SessionCoLogoutMessage;
import com.calbedor.idm.ha.message.SessionCoTimeoutMessage;
import com.calbedor.idm.ha.message.SessionLoginMessage;
import com.calbedor.idm.ha.message.SessionLogoutMessage;
import com.calbedor.idm.ha.message.SessionNewMessage;
import com.calbedor.idm.ha.message.SessionTimeoutMessage;
import com.calbedor.idm.ha.message.SyncSessionMessage;
import com.calbedor.idm.ha.message.VerifyCodeMessage;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.listener.ListenerController;
import com.calbedor.idm.model.receiver.ReceiverController;

import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;

public class JGroupSSOCluster implements ISSOCluster
{
	private static final Logger LOG = Logger.getLogger(JGroupSSOCluster.class);

	/**
	 * Once the queue's high-water mark passes this size, new records are logged as warnings.
	 */
	private static final int maxAllowedQueueSize = 500;
	
	/**
	 * Name of the main bus; the heavy bus uses this name plus HEAVY_BUS_APPENDIX.
	 */
	private static String BUS_NAME = "IDSBUS";

	private static String HEAVY_BUS_APPENDIX = "_HEAVY";

	private IConfig idsProps;

	/**
	 * mainBus carries all traffic, except that HeavyLoad messages go on dataBus when it exists.
	 */
	private BusConsumer mainBus = null, dataBus = null;

	private ListenerController listenerController;

	/**
	 * There is one recorder per stage: messages received from a bus, messages sent to one, and
	 * messages handed to receivers.
	 */
	private MessageRecorder receivedRecorder = new MessageRecorder();

	private MessageRecorder sentRecorder = new MessageRecorder();

	private MessageRecorder dispatchedRecorder = new MessageRecorder();

	private ClusterTable clusterTable = new ClusterTable();

	private ClusterMonitorThread monitorThread;

	private MessageDispatcherThread dispatcherThread;
	
	/**
	 * Longest single handleMessage time in milliseconds; maxDurationMessageInfo stores it as
	 * "duration|message".
	 */
	private long maxDuration = 0;
	
	private String maxDurationMessageInfo = "";

	/**
	 * Hand-off between the bus callbacks, which put, and the dispatcher thread, which takes; its
	 * capacity is set at the end of start.
	 */
	private BoundedLinkedQueue messages = new BoundedLinkedQueue();
	/**
	 * 用于标志监控状态
	 */
	private boolean isProbe;

	private long creationTime;

	private String localAddress = "";
	
	/**
	 * Maps a message's fully qualified class name to its MessageCount; initStatMaps builds it and
	 * stop empties it.
	 */
	private Map recMsgCountMap = null;

	private ReceiverController receiverController = null;

	/**
	 * Highest queue length that receiveNotification has observed.
	 */
	private int maxQueueSize;

	/**
	 * The order of steps matters. The main bus starts first because the local address is read from
	 * it, and the controllers and stat maps are set up before the dispatcher thread begins taking
	 * messages. A failure on either bus is logged and rethrown before the dispatcher is started.
	 */
	public synchronized void start(IDSContext idsCtx) throws Exception 
	{
		this.idsProps = idsCtx.getConfig();
		String properties = this.idsProps.getConfig("ids.cluster.properties");
		try
		{
			this.mainBus = this.startBus(BUS_NAME, properties);
			localAddress = this.mainBus.getBus().getLocalAddress().toString();
		} 
		catch (Exception e)
		{
			LOG.error(new StringBuilder("Initialization ").append(BUS_NAME)
					.append(" bus failed!").toString(), e);
			throw e;
		}
		idsCtx.setBusConsumer(this.mainBus);
		properties = this.idsProps.getConfig("ids.cluster_heavy.properties");
		// The heavy bus is optional: it starts only when its property string is longer than 10
		// characters. A null, empty or short value leaves dataBus null, so HeavyLoad traffic stays
		// on mainBus.
		if ((properties != null) && (properties.length() > 10))
		{
			try
			{
				this.dataBus = this
						.startBus(new StringBuilder(String.valueOf(BUS_NAME))
								.append(HEAVY_BUS_APPENDIX).toString(),
								properties);
			} 
			catch (Exception e)
			{
				LOG.error(new StringBuilder("Initialization ").append(BUS_NAME)
						.append(HEAVY_BUS_APPENDIX).append(" bus failed!")
						.toString(), e);
				throw e;
			}
		}
		LOG.info(new StringBuilder("Data channel established, mainBus: ")
				.append(this.mainBus).append("; heavy dataBus: ").append(
						this.dataBus).toString());
		this.listenerController = ListenerController
				.getInstance(IClusterListener.class);
		this.receiverController = ReceiverController
				.getInstance(IMessageReceiver.class);
		this.isProbe=true;
		this.creationTime=System.currentTimeMillis();
		initStatMaps();
		startMessageDispatcher();
		// put waits once the queue holds this many messages.
		messages.setCapacity(5000000);
	}


	/**
	 * Starts the single consumer thread, which loops on dispatchMessage.
	 */
	void startMessageDispatcher()
	{
		dispatcherThread = new MessageDispatcherThread();
		dispatcherThread.setName("TRSIDS.JGroupSSOCluster-MessageDispatcher");
		dispatcherThread.start();
	}
	
	/**
	 * The monitor thread runs monitorCluster every MONITOR_SLEEP_MS milliseconds.
	 */
	void startClusterMonitor()
	{
		monitorThread = new ClusterMonitorThread();
		monitorThread.setName("TRSIDS.JGroupSSOCluster-ClusterMonitor");
		monitorThread.start();
	}

	void stopClusterMonitor()
	{
		if (monitorThread != null)
		{
			monitorThread.shutdown();
			monitorThread = null;
		}
	}
	
	void stopMessageDispatcher()
	{
		if(dispatcherThread!=null)
		{
			dispatcherThread.shutdown();
			dispatcherThread=null;
		}
	}

	/**
	 * Any exception from BusConsumer.start propagates unchanged to start, which logs it with the
	 * bus name.
	 */
	protected BusConsumer startBus(String busName, String properties)
			throws Exception
	{
		try
		{
			BusConsumer bus = new BusConsumer();
			bus.start(busName, properties, this);
			LOG.info(new StringBuilder("JGroups NotificationBus [").append(
					busName).append("] started successfully").toString());
			return bus;
		} 
		catch (Exception e)
		{
			throw e;
		} 
	}

	/**
	 * True once start has assigned mainBus.
	 */
	public boolean isActive()
	{
		if (this.mainBus != null) 
		{
			return true;
		}
		return false;
	}

	/**
	 * Stops the main bus, then the heavy bus if there is one, clears the per-type counts and stops
	 * the dispatcher; after this, getMessageCount returns null for every type.
	 */
	public synchronized void stop()
	{
		LOG.info("JavaGroups shutting down...");

		stopBus(this.mainBus);
		if (this.dataBus != null)
		{
			stopBus(this.dataBus);
		}
		this.recMsgCountMap.clear();
		stopMessageDispatcher();
		LOG.info("JavaGroups shutdown complete.");
	}

	protected void stopBus(BusConsumer bus)
	{
		if (bus != null) 
		{
			bus.stop();

			bus = null;
		} 
		else 
		{
			LOG
					.warn("Notification bus wasn't initialized or finialize was invoked before!");
		}
	}

	/**
	 * An AddressedMessage is stamped with the local address before it is sent. HeavyLoad messages
	 * go on dataBus when it exists, and everything else goes on mainBus. With no main bus the
	 * message is dropped with a warning, but it is still recorded as sent while probing.
	 */
	public void sendNotification(ClusterMessage message) 
	{
		if (message instanceof AddressedMessage)
		{
			((AddressedMessage) message).setRemoteAddress(this.localAddress);
		}
		if ((message instanceof HeavyLoad) && (this.dataBus != null)) 
		{
			this.dataBus.sendNotification(message);
		} 
		else if (mainBus != null)
		{
			this.mainBus.sendNotification(message);
		}
		else
		{
			LOG.warn(new StringBuilder("neither mainBus nor dataBus is ready, so discard message[")
			.append(message).append("]").toString());
		}
		if(isProbe())
		{
			recordSentMessage(message);
		}
	}

	/**
	 * Routes like the broadcast variant but to a single member; mainBus is used without a null
	 * check, so start must have succeeded first.
	 */
	public void sendNotification(ClusterMessage message, Address address)
	{
		if (message instanceof AddressedMessage)
		{
			((AddressedMessage) message).setRemoteAddress(this.localAddress);
		}
		if ((message instanceof HeavyLoad) && (this.dataBus != null)) 
		{
			this.dataBus.sendNotification(message, address);
		} 
		else 
		{
			this.mainBus.sendNotification(message, address);
		}
		if (isProbe())
		{
			recordSentMessage(message);
		}
	}

	/**
	 * Runs for each incoming message: it queues the message for the dispatcher and updates the
	 * high-water mark.
	 */
	public void receiveNotification(ClusterMessage message)
	{
		try
		{
			messages.put(message);
		}
		catch (InterruptedException e)
		{
			LOG.warn(e.getMessage(),e);
		}
		
		if(messages.size()>maxQueueSize)
		{	
			maxQueueSize=messages.size();
			// A warning needs both a new maximum above 500 and a multiple of 100: a new high of
			// 600 warns, 601 does not, and 500 never does.
			if(maxQueueSize>maxAllowedQueueSize && maxQueueSize%100==0)
			{
				LOG.warn("maxQueueSize is record-breaking, current maxQueueSize is: "+maxQueueSize);
			}
		}
		// Listeners see received messages only while debug logging is enabled.
		if(LOG.isDebugEnabled())
		{
			dispatchMessageReceived(message);
		}
		if (isProbe()) 
		{
			recordReceivedMessage(message);
		}
	}

	/**
	 * Blocks in take until a message arrives. It returns null when interrupted, as shutdown does,
	 * or on any other error, so the dispatcher loop can re-check its running flag.
	 */
	ClusterMessage getMessage()
	{
		try
		{
			return (ClusterMessage) messages.take();
		}
		catch(NoSuchElementException e)
		{

		}
		catch(java.lang.Exception ex)
		{
			LOG.error(ex.getMessage(),ex);
		}
		return null;
	}
	
	/**
	 * Handles one queued message on the dispatcher thread. It looks up the receiver by the
	 * message's runtime class, times handleMessage and keeps the longest time. A message with no
	 * receiver is logged with a stack trace and is still timed and recorded.
	 */
	public void dispatchMessage()
	{
		ClusterMessage message =getMessage();
		if(message==null)
			return;	
		long started = System.currentTimeMillis();
		IMessageReceiver receiver=getReceiver(message);
		if(receiver!=null)
			receiver.handleMessage(message);
		else
		{
			LOG.error("Message:"+message+" not found receiver.",new Throwable());
		}
		long duration = System.currentTimeMillis() - started;
		if(duration>maxDuration)
		{
			maxDuration=duration;
			maxDurationMessageInfo=new StringBuilder().append(maxDuration).append("|").
			append(message.toString()).toString();
		}
		if (this.isProbe)
		{
			recordDispatchedMessage(duration, message);
		}
	}

	private void dispatchMessageReceived(ClusterMessage message) 
	{
		IClusterListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				listeners[i].onMessageReceived(message);
			}
		}
		else
		{
			LOG.error(new StringBuilder("No listeners found for messageReceived.message:")
			.append(message).toString());
		}
	}

	private IClusterListener[] getListeners() 
	{
		IClusterListener[] listeners = (IClusterListener[]) this.listenerController
				.getListeners().toArray(new IClusterListener[0]);

		return listeners;
	}

	private void dispatchMemberJoined(Address localAddress, Address joinedAddress)
	{
		IClusterListener[] listeners = getListeners();
		if (listeners != null) 
		{
			for (int i = 0; i < listeners.length; i++)
			{
				listeners[i].onMemberJoined(localAddress, joinedAddress);
			}
		}
		else
		{
			LOG.error(new StringBuilder("No listeners found for memberJoined.localAddress:")
			.append(localAddress).append(",joinedAddress:").append(joinedAddress).toString());
		}
	}

	private void dispatchMonitor(ISSOCluster cluster) 
	{
		IClusterListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				listeners[i].onMonitor(this);
			}
		}
		else
		{
			LOG.error("No listeners found for monitor.");
		}
	}

	private void dispatchMemberLeft(Address localAddress, Address leftAddress)
	{
		IClusterListener[] listeners = getListeners();
		if (listeners != null) 
		{
			for (int i = 0; i < listeners.length; i++) 
			{
				listeners[i].onMemberLeft(localAddress, leftAddress);
			}
		}
		else
		{
			LOG.error(new StringBuilder("No listeners found for memberLeft.localAddress:")
			.append(localAddress).append(",joinedAddress:").append(leftAddress).toString());
		}
	}
	
	private IMessageReceiver getReceiver(ClusterMessage message)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(new StringBuilder("Message clazz:").append(
					message.getClass().getName()).append("; message content: ")
					.append(message.toString()).toString());
		}
		// The lookup key is the runtime class of the message.
		return (IMessageReceiver)this.receiverController.getReciever(message.getClass());
	}

	private void recordSentMessage(ClusterMessage message)
	{
		statSentMessages(message);
		this.sentRecorder.record(message);
	}
	
	/**
	 * Only classes registered in initStatMaps have an entry; for any other class, get returns
	 * null, the instanceof test fails and the message is skipped here, though its recorder still
	 * counts it.
	 */
	private void statSentMessages(ClusterMessage message)
	{
		Object obj=recMsgCountMap.get(message.getClass().getName());
		if(obj instanceof MessageCount)
			((MessageCount)obj).incSent();
	}
	private void statReceivedMessages(ClusterMessage message)
	{
		Object obj=recMsgCountMap.get(message.getClass().getName());
		if(obj instanceof MessageCount)
			((MessageCount)obj).incReceived(message);
	}
	
	private void recordReceivedMessage(ClusterMessage message)
	{
		statReceivedMessages(message);
		this.receivedRecorder.record(message);
	}

	private void recordDispatchedMessage(long duration, ClusterMessage message) 
	{
		statDispatchedMessage(duration,message);
		this.dispatchedRecorder.record(message);
	}
	private void statDispatchedMessage(long duration, ClusterMessage message) 
	{
		Object obj=recMsgCountMap.get(message.getClass().getName());
		if(obj instanceof MessageCount)
			((MessageCount)obj).incDispatch(duration, message);
	}
	public String toString() 
	{
		StringBuffer buffer = new StringBuffer(200);
		buffer.append(";bus=").append(this.mainBus);
		buffer.append(";busHeavy=").append(this.dataBus);
		return buffer.toString();
	}

	/**
	 * Only the coordinator forwards the join to listeners, so listeners on other nodes are not
	 * told.
	 */
	public void memberJoined(Address address) 
	{
		LOG.info(new StringBuilder("member joined, Address=").append(address).toString());
		boolean isCoordinator = mainBus.getBus().isCoordinator();
		LOG.info(new StringBuilder("isCoordinator=").append(isCoordinator).toString());	
		if(isCoordinator)
		{
			dispatchMemberJoined(mainBus.getBus().getLocalAddress(), address);
		}	
	}

	/**
	 * As with joins, only the coordinator notifies listeners.
	 */
	public void memberLeft(Address address) 
	{
		LOG.info(new StringBuilder("member left, Address=").append(address).toString());
		boolean isCoordinator = mainBus.getBus().isCoordinator();
		LOG.info(new StringBuilder("isCoordinator=").append(isCoordinator).toString());	
		if(isCoordinator)
		{
			dispatchMemberLeft(mainBus.getBus().getLocalAddress(), address);	
		}	
	}
	
	/**
	 * The long count is narrowed to int; MessageRecorder resets it at Integer.MAX_VALUE, so the
	 * cast keeps its value.
	 */
	public int getSentMessages() {
		return (int)this.sentRecorder.getMessages();
	}

	public int getReceivedMessages() {
		return (int)this.receivedRecorder.getMessages();
	}

	public int getSentBytes() {
		return (int)this.sentRecorder.getBytes();
	}

	public int getReceivedBytes() {
		return (int)this.receivedRecorder.getBytes();
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	/**
	 * Returns -1 until the first message is recorded.
	 */
	public long getLastSentTime() {
		return this.sentRecorder.getLastestTime();
	}

	public long getLastReceivedTime() {
		return this.receivedRecorder.getLastestTime();
	}
	
	public String[] getLastSentMessages()
	{
		return this.sentRecorder.getLastestMessages();
	}

	public String[] getLastReceivedMessages() {
		return this.receivedRecorder.getLastestMessages();
	}

	public boolean isProbe()
	{
		return isProbe;
	}

	/**
	 * Turning probing off stops the sent, received and dispatched statistics; the queue high-water
	 * mark and maxDuration keep updating.
	 */
	public void setProbe(boolean isProbe)
	{
		this.isProbe = isProbe;
	}
	
	public long getReceviedMessagesRecycleTimes()
	{	
		return this.receivedRecorder.getMessagesRecycleTimes();
	}
	
	public long getSentMessagesRecycleTimes()
	{	
		return this.sentRecorder.getMessagesRecycleTimes();
	}

	public Map getReceivedMessageCountMap() {
		return recMsgCountMap;
	}
	/**
	 * Registers a counter for each of the sixteen classes below, keyed by fully qualified class
	 * name.
	 */
	private void initStatMaps()
	{
		recMsgCountMap=new Hashtable();
		initStatMessageKey(CoAppReloadMessage.class);
		initStatMessageKey(GlobalConfigReloadMessage.class);
		initStatMessageKey(SessionAccessMessage.class);
		initStatMessageKey(SessionBindLoginMessage.class);
		initStatMessageKey(SessionCoBindMessage.class);
		initStatMessageKey(SessionCoLoginMessage.class);
		initStatMessageKey(SessionCoLogoutMessage.class);
		initStatMessageKey(SessionCoTimeoutMessage.class);
		initStatMessageKey(SessionLoginMessage.class);
		initStatMessageKey(SessionLogoutMessage.class);
		initStatMessageKey(SessionNewMessage.class);
		initStatMessageKey(SessionTimeoutMessage.class);
		initStatMessageKey(VerifyCodeMessage.class);
		initStatMessageKey(SyncSessionMessage.class);
		initStatMessageKey(MenuReloadMessage.class);
		initStatMessageKey(PasswordErrorMessage.class);
	}
	private void initStatMessageKey(Class clazz)
	{
		recMsgCountMap.put(clazz.getName(), new MessageCount(clazz.getName()));
	}
	private static final int MONITOR_SLEEP_MS = 5000;

	/**
	 * Calls monitorCluster, then sleeps MONITOR_SLEEP_MS, until running is cleared; an interrupted
	 * sleep is ignored.
	 */
	class ClusterMonitorThread extends Thread
	{
		private boolean running = true;

		public void run()
		{

			LOG.info("JGroupSSOCluter monitor thread started...");

				while (this.running)
				{
					monitorCluster();
					try 
					{
						Thread.sleep(MONITOR_SLEEP_MS);
					} 
					catch (InterruptedException e)
					{
					}
				}
			LOG.info("JGroupSSOCluter monitor thread shutdown.");
		}

		/**
		 * join is called before interrupt, so shutdown can block for up to one sleep period plus
		 * one monitorCluster pass.
		 */
		public void shutdown()
		{
			this.running = false;
			try
			{
				join();
			} 
			catch (InterruptedException e)
			{
				LOG.error(e.getMessage(), e);
			}
			this.interrupt();
		
		}
	}
	/**
	 * Exceptions from receivers are logged and the loop continues, so one failing message does not
	 * stop dispatching.
	 */
	class MessageDispatcherThread extends Thread
	{
		private boolean running = true;

		public void run()
		{

			LOG.info("JGroupSSOCluter message dispatcher thread started...");

				while (this.running)
				{
					try
					{
						dispatchMessage();				
					}
					catch(java.lang.Exception e)
					{
						LOG.warn("Error while dispatch cluster messages! ",e);
					}
				}

			LOG.info("JGroupSSOCluter message dispatcher thread shutdown.");
		}

		/**
		 * Clears the flag and interrupts a dispatcher blocked in take(), so it exits without
		 * waiting for another message.
		 */
		public void shutdown()
		{
			this.running = false;		
			this.interrupt();
		}
	}
	/**
	 * Adds each current member not yet in clusterTable as a non-coordinator entry, then sets the
	 * local entry's coordinator flag and notifies listeners. The local address must be among the
	 * members, because its table lookup is used without a null check.
	 */
	void monitorCluster() 
	{
		if (mainBus == null) return;
		Vector members = mainBus.getNotificationBus().getMembership();
		for (int i = 0; i < members.size(); i++)
		{
			String address =((Address) members.get(i)).toString();
			ClusterAddress clusterAddress = clusterTable.get(address);
			if (LOG.isDebugEnabled())
			{
				LOG.debug(i+" member:"+address +",clusterAddress:"+clusterAddress);
			}
			if (clusterAddress == null)
			{
				clusterTable.addCluster(new ClusterAddress(address.toString(), false));
				if (LOG.isDebugEnabled())
				{
					LOG.debug(i+" member:"+address +",clusterAddress:"+clusterAddress +" is New.");
				}
			}
		}
		boolean isCoordinator = mainBus.getBus().isCoordinator();
		clusterTable.get(localAddress).setCoordinator(isCoordinator);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("localAddress:"+localAddress+",isCoordinator:"+isCoordinator);
		}
		dispatchMonitor(this);
	}


	public ClusterTable getClusterTable()
	{
		return clusterTable;
	}

	public String getLocalAddress()
	{
		return localAddress;
	}

	public boolean isCoordinator()
	{
		return mainBus.getBus().isCoordinator();
	}

	public boolean isStarted()
	{
		if (this.mainBus != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 before start has created the main bus.
	 */
	public int getNodesNumber()
	{
		if(mainBus==null)return 0;
		return  mainBus.getNotificationBus().getMembership().size();
	}

	public String getMaxDurationMessageInfo()
	{
		return maxDurationMessageInfo;
	}

	/**
	 * Returns null for a class not registered in initStatMaps, and for every class after stop.
	 */
	public MessageCount getMessageCount(Class messageClass)
	{
		return (MessageCount)recMsgCountMap.get(messageClass.getName());
	}

	public long getMaxDuration()
	{
		return maxDuration;
	}

	/**
	 * Highest queue length since start; nothing here resets it.
	 */
	public int getMaxQueueMessageSize()
	{
		return maxQueueSize ;
	}
	
	public int getCurrentQueueMessageSize()
	{
		return messages.size(); 
	}



}
