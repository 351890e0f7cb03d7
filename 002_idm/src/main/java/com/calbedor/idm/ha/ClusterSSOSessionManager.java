/*
 * Replicates single sign-on session changes across a cluster on top of the base session manager.
 * Local session database callbacks each build one message keyed by the session id and broadcast it
 * through idsCtx, while incoming messages reach handleMessage, pass through onEvent and are
 * applied to clusterSynchronizer. When a member joins, a sender thread is started in
 * synchronizerGroup, and synchronizeSessions pushes this node's logged-in and then guest sessions
 * to one address in batches. prepareSessionEnvironment must run before incoming messages take
 * effect, start registers the listener and receivers, and stop interrupts any sync threads still
 * running.
 */
package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.PasswordErrorMessage;
import com.calbedor.idm.ha.message.SessionBindLoginMessage;
import com.calbedor.idm.ha.message.SessionCoBindMessage;
import com.calbedor.idm.ha.message.SessionCoLoginMessage;
import com.calbedor.idm.ha.message.SessionCoLogoutMessage;
import com.calbedor.idm.ha.message.SessionCoTimeoutMessage;
import com.calbedor.idm.ha.message.SessionLoginMessage;
import com.calbedor.idm.ha.message.SessionLogoutMessage;
import com.calbedor.idm.ha.message.SessionMessage;
import com.calbedor.idm.ha.message.SessionNewMessage;
import com.calbedor.idm.ha.message.SyncSessionMessage;
import com.calbedor.idm.ha.message.VerifyCodeMessage;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.listener.ListenerController;
import com.calbedor.idm.model.receiver.ReceiverController;
import com.calbedor.idm.model.session.ISSOClusterSynchronizer;
import com.calbedor.idm.model.session.ISSODatabaseListener;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.ISSOSessionDatabase;
import com.calbedor.idm.model.session.SSOSessionDatabase;
import com.calbedor.idm.model.session.SSOSessionManager;
import com.calbedor.idm.util.LogUtil;

import org.apache.log4j.Logger;
import org.jgroups.Address;

public class ClusterSSOSessionManager extends SSOSessionManager implements
		ISSODatabaseListener, IMessageReceiver,IClusterListener {
	protected static final Logger LOG = Logger.getLogger(ClusterSSOSessionManager.class);
	
    /**
     * 配置项名，即新节点加入时传给会话的数据包的尺寸的配置项名称
     */
    private static final String CFGKEY_SYNC_BULKSIZE = "sessionSyncOnMemberJoin.bulkSize";
    
    /**
     * 默认为20000
     */
    private static final int DEFAULT_BULKSIZE = 20000;
    
	/**
	 * Chosen in prepareSessionEnvironment: the session database itself, or null when the V2
	 * session database is in use. While it is null, onEvent drops every incoming message, and
	 * getSSOClusterSynchronizer returns null.
	 */
	protected ISSOClusterSynchronizer clusterSynchronizer;

    /**
     * 用于同步会话的子线程组，它属于当前类。<br>
     * 停止时以interrupt()中断方式来处理。
     */
    private ThreadGroup synchronizerGroup = new ThreadGroup("TRSIDS.SessionSyncSender.Group");

    
	/**
	 * Registers this manager as the listener of the session database held by the superclass, so
	 * each local session change calls back into the on* methods below.
	 */
	public ClusterSSOSessionManager( IDSContext idsCtx) {
		super( idsCtx);
        this.sessionDatabase.setListener( this);
	}

    /**
     * When the V2 database is not in use, the cast requires the session database to implement
     * ISSOClusterSynchronizer; otherwise it throws ClassCastException.
     */
    @Override
    public void prepareSessionEnvironment()
    {
        super.prepareSessionEnvironment();

        if( shouldUseSessionDatabaseV2( globalConfigMgr.getLocalConfigMgr()))
            clusterSynchronizer = null;
        else
            clusterSynchronizer = (ISSOClusterSynchronizer)sessionDatabase;
    }
    
    /**
     * 消息机制的回调函数
     * @param clusterMessage 传来的消息对象
     */
    public void onEvent( ClusterMessage clusterMessage)
    {
        // 没有集群同步器时不处理
        if( clusterSynchronizer == null)
            return;

        // A session message applies its own change to the synchronizer, while a bulk sync message
        // is handed to the synchronizer as one received batch.
        if( clusterMessage instanceof SessionMessage)
        {
            SessionMessage sm = (SessionMessage)clusterMessage;
            sm.onReceived( clusterSynchronizer);
        }
        else if( clusterMessage instanceof SyncSessionMessage)
            clusterSynchronizer.appendSyncReceived( (SyncSessionMessage)clusterMessage);
        else
            LOG.error("bad message arrived: " + clusterMessage);
    }
	/**
	 * 发送通知
	 */
	@Override
	public void sendNotification(ClusterMessage message) {
		// Sent with no target, so it is broadcast to the whole cluster, unlike the batches in
		// synchronizeSessions.
		idsCtx.sendClusterMessage(message);
	}
    
	
    /**
     * 协助集群同步会话数据。回调函数。
     * @param address 同步对象的地址
     */
    public void synchronizeSessions( Address address)
    {
    	// The field is read once into a local, so the type check and the cast below use the same
    	// instance.
    	ISSOSessionDatabase iSessionDB = this.sessionDatabase;
        if( !(iSessionDB instanceof SSOSessionDatabase))
        {
        	LOG.warn("not a SSOSessionDatabase, so skip. It is a "
        			+ (iSessionDB==null? "null" : iSessionDB.getClass().getName()));
            return;
        }

        // Batch size comes from configuration and falls back to 20000 when the key is absent.
        int bulkSize = this.idsCtx.getConfig().getConfigAsInt(
        		CFGKEY_SYNC_BULKSIZE, DEFAULT_BULKSIZE);

        SSOSessionDatabase sessionDB = (SSOSessionDatabase)iSessionDB;
        // Logged-in sessions are sent before guest sessions, and each kind is numbered from batch
        // 0 with its own total.
        bulkSendLoginedSessions( address, bulkSize, sessionDB);
        bulkSendGuestSessions( address, bulkSize, sessionDB);
    }

    private void bulkSendGuestSessions(Address address, int bulkSize,
    		SSOSessionDatabase sessionDB) {
        int total = sessionDB.totalGuestSessions();
        // Rounds the batch count up: 45000 sessions with a bulk size of 20000 give 2 + 1 = 3
        // turns, at offsets 0, 20000 and 40000, the last one holding 5000. With no sessions there
        // are 0 turns, and nothing is sent.
        int turns = total/bulkSize + (total%bulkSize==0 ? 0 : 1);
        LOG.info( "total guest SSOSessions: " + total + ", these will send " + turns + " turns.");

        ISSOSession ssoSessions[];
        // 分批发送
        for( int i=0; i<turns; i++)
        {
            // The array can be shorter than bulkSize, as the log line below reports, for example
            // on the last batch.
            ssoSessions = sessionDB.guestSSOSessionsToArray(
                                i*bulkSize, // 取开始的索引
                                bulkSize);  // 至多取数的计数
            LOG.info( "actual " + ssoSessions.length + " guest SSOSessions, from "
                   + (i*bulkSize) + ", expect " + bulkSize + " SSOSessions.");

            // 发送第i批同步消息，每批至多有bulkSize个会话
            SyncSessionMessage message = new SyncSessionMessage(
            		"AS", total, i, ssoSessions);
            // Tagged "AS" and carrying the total and the batch index i, the batch goes only to the
            // joining member, not to the whole cluster.
            idsCtx.sendClusterMessage( message, new MessageTarget(address));
            this.log("同步(" + ssoSessions.length + ")个匿名会话到" + address, "", "-");
        }
    }

	private void bulkSendLoginedSessions(Address address, int bulkSize,
			SSOSessionDatabase sessionDB) {
        int total = sessionDB.totalSSOSessions();
        // Same ceiling rule as for guest sessions: 20000 sessions with a bulk size of 20000 give
        // exactly 1 turn.
        int turns = total/bulkSize + (total%bulkSize==0 ? 0 : 1);

        ISSOSession ssoSessions[] = null;

        LOG.info( "total logined SSOSessions: " + total + ", these will send " + turns + " turns.");

        // 分批发送
        for( int i=0; i<turns; i++)
        {
            ssoSessions = sessionDB.loginedSSOSessionsToArray(
                                i*bulkSize, // 取开始的索引
                                bulkSize);  // 至多取数的计数
            LOG.info( "actual " + ssoSessions.length + " logined SSOSessions, from "
                   + (i*bulkSize) + ", expect " + bulkSize + " SSOSessions.");

            // 发送第i批同步消息，每批至多有bulkSize个会话
            SyncSessionMessage message = new SyncSessionMessage(
            		"LS", total, i, ssoSessions);
            // Tagged "LS" so the receiver can tell logged-in batches from the guest batches sent
            // afterwards.
            idsCtx.sendClusterMessage( message, new MessageTarget(address));

            this.log("同步(" + ssoSessions.length + ")个已登录会话到" + address, "", "-");
        }
	}

    /**
     * {@inheritDoc com.calbedor.idm.model.session.ISSODatabaseListener#getSSOClusterSynchronizer()}.
     */
    @Override
    public ISSOClusterSynchronizer getSSOClusterSynchronizer()
    {
        return clusterSynchronizer;
    }

    /**
     * 某个应用已认证登录时触发的回调函数(单点登录的Bean)。
     */
	@Override
	public void onBindLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName) {
		// Each callback below follows one pattern: build a message keyed by the global session id,
		// copy the call's arguments into it, broadcast it, and write a log entry only when debug
		// logging is enabled, so the message's toString is not built otherwise.
		SessionBindLoginMessage message = new SessionBindLoginMessage( ssoSessionId);
        message.setCoAppName(coAppName);
        message.setCoSessionId(coSessionId);
        message.setCoUserName(coUserName);
		this.sendNotification(message);
        if( LOG.isDebugEnabled())
            debugLog("发送BindLogin消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 某个应用已认证登录时触发的回调函数(单点登录的Bean)。
	 */
	@Override
	public void onCoBind(String ssoSessionId, String coAppName, String coSessionId) {
		SessionCoBindMessage message = new SessionCoBindMessage( ssoSessionId);
        message.setCoAppName(coAppName);
        message.setCoSessionId(coSessionId);
        this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送CoBind消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 某个应用自我认证登录时触发的回调函数(单点登录的Bean)。
	 */
	@Override
	public void onCoLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName) {
		SessionCoLoginMessage message = new SessionCoLoginMessage( ssoSessionId);
        message.setCoAppName(coAppName);
        message.setCoSessionId(coSessionId);
        message.setCoUserName(coUserName);
		this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送CoLogin消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 某个应用自我撤销时触发的回调函数(单点登录的Bean)。
	 */
	@Override
	public void onCoLogout(String ssoSessionId, String coAppName, String coSessionId) {
		SessionCoLogoutMessage message = new SessionCoLogoutMessage( ssoSessionId);
        message.setCoAppName(coAppName);
        message.setCoSessionId(coSessionId);
		this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送CoLogout消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 某个应用自我超时时触发的回调函数(单点登录的Bean)。
	 */
	@Override
	public void onCoTimeout(String ssoSessionId, String coAppName, String coSessionId) {
		SessionCoTimeoutMessage message = new SessionCoTimeoutMessage( ssoSessionId);
        message.setCoAppName(coAppName);
        message.setCoSessionId(coSessionId);
		this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送CoTimeout消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 新建会话时的回调函数。
	 */
	@Override
	public void onCreateNew(String ssoSessionId, String clientIP) {
		SessionNewMessage message = new SessionNewMessage(ssoSessionId);
		message.setClientIP(clientIP);
		this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送CreateNew消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 登录时的回调函数。
	 */
	@Override
	public void onLogin(String ssoSessionId, String loginUserName,
			String clientIP, int loginBy, String loginUserSource) {
		SessionLoginMessage message = new SessionLoginMessage( ssoSessionId);
        message.setLoginUserName(loginUserName);
        message.setClientIP(clientIP);
        message.setLoginBy( loginBy);
        message.setLoginUserSource(loginUserSource);
		this.sendNotification(message);

        if( LOG.isDebugEnabled())
            debugLog("发送Login消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * (用户主动)注销时的回调函数。
	 */
	@Override
	public void onLogout(String ssoSessionId) {
		SessionLogoutMessage message = new SessionLogoutMessage( ssoSessionId);
		this.sendNotification(message);

        if( LOG.isDebugEnabled())
            debugLog("发送Logout消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 会话超时时的回调函数。
	 */
	@Override
	public void onTimeout(String ssoSessionId) {
		// A timeout is sent as a SessionLogoutMessage, the same type as onLogout sends, so
		// receiving nodes handle it as a logout; only the debug text differs.
		SessionLogoutMessage message = new SessionLogoutMessage( ssoSessionId);
		this.sendNotification(message);

        if( LOG.isDebugEnabled())
            debugLog("发送TimeOut消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 生成验证码时的回调函数。
	 */
	@Override
	public void onVerifyCode(String ssoSessionId, String verifyCode) {
		// The verification code travels inside the message, so every node gets the same code for
		// this session.
		VerifyCodeMessage message = new VerifyCodeMessage( ssoSessionId, verifyCode);
		this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送VerifyCode消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
     * 密码错误次数记录时的回调函数。
	 */
	@Override
	public void onPasswordError(String ssoSessionId, int passwordErrorTimes) {
		// Carries the error count itself rather than an increment.
		PasswordErrorMessage message = new PasswordErrorMessage( ssoSessionId, passwordErrorTimes);
		this.sendNotification( message);

        if( LOG.isDebugEnabled())
            debugLog("发送PasswordError消息到集群/" + ssoSessionId, message.toString(), ssoSessionId);
	}

	/**
	 * {@inheritDoc com.calbedor.idm.ha.IMessageReceiver#canAccept(com.calbedor.idm.ha.message.ClusterMessage)}.
	 */
	@Override
	public boolean canAccept(ClusterMessage message) {
		// 对所有消息都接受
		return true;
	}

	/**
	 * {@inheritDoc com.calbedor.idm.ha.IMessageReceiver#handleMessage(com.calbedor.idm.ha.message.ClusterMessage)}.
	 */
	@Override
	public void handleMessage( ClusterMessage message) {
        // Forwards only the two message families that onEvent handles; any other type is dropped
        // here without a log entry, even though canAccept accepts every message.
        if( message instanceof SessionMessage)
            this.onEvent( message);
        else if( message instanceof SyncSessionMessage)
            this.onEvent( message);
	}
	
	/**
	 * 寻找到一个新的节点加入集群时的事件。
	 * @param localAddress 本节点的地址
	 * @param address 新签到节点的地址
	 */
    public void onMemberJoined( Address localAddress, Address address)
    {
        // The current master node is taken from the server's node key and written into the log
        // detail.
        this.log("节点已加入:" + address,
                 "节点(" + address + ")加入IDS集群，当前的主节点是" + this.idsCtx.getServer().getNodeKey());

		// 同步会话
		Thread threadSynchronizer = new Thread( synchronizerGroup,
				new SessionSyncSender( this.idsCtx, address, this));

		// The joining member's address is part of the thread name, so a thread dump shows which
		// member each sync thread serves.
		threadSynchronizer.setName( "TRSIDS.SessionSyncSender - " + address);
		// The sync runs on its own thread, so this membership callback returns without waiting for
		// the batches to be sent.
		threadSynchronizer.start();
        this.log("同步会话启动...",
                 "当前节点(" + idsCtx.getServer().getNodeKey() +
                 ")向节点(" + address + ")同步会话...");
    }

    /**
	 * 日志记录功能。
     * @param message 对事件感性的描述
	 * @param detail 事件的详述
     */
    private void log(String message, String detail)
	{
		this.log(message, detail, "-");
	}

    /**
	 * 日志记录功能。
     * @param message 对事件感性的描述
	 * @param detail 事件的详述
     * @param gSessionId 相关的全局会话标识
     */
    private void log( String message, String detail, String gSessionId)
    {
        // Every entry is written with the fixed category "SYSTEM", this server's local address,
        // the app name "ids" and the caller found by LogUtil.getCaller().
        this.idsCtx.getLogManager().log( message, "SYSTEM",
                (byte)8,
                this.idsCtx.getServer().getLocalAddress(),
                gSessionId, 0,
                "ids", "-", detail, LogUtil.getCaller());
    }

    /**
	 * 调试时的日志记录功能。
     * @param message 对事件感性的描述
	 * @param detail 事件的详述
     * @param gSessionId 相关的全局会话标识
     */
    private void debugLog( String message, String detail, String gSessionId)
    {
        // Writes the same entry as log; the debug gating is done by the callers through
        // LOG.isDebugEnabled().
        this.log(message, detail, gSessionId);
    }

	/**
	 * 某个节点离开了集群。
	 * @param localAddress 本节点的地址
	 * @param address 旧节点的地址
	 */
	public void onMemberLeft( Address localAddress, Address address) {
		// Only logs the departure; no session state is changed when a member leaves.
		String detail = "节点(" + address + ")离开IDS集群，当前的主节点是"
                + this.idsCtx.getServer().getLocalAddress()
                + "/" + localAddress;
        this.log("节点已离开:" + address, detail);
	}

    @Override
    public void start()
    {
        // The superclass starts first, then this manager subscribes to cluster events and
        // registers for each message class.
        super.start();

        // 注册为集群事件的监听器
        ListenerController.getInstance(IClusterListener.class)
                              .registerListener( this);
        // 注册为会话消息和会话同步消息的接收者: 集群按消息的类查找接收者
        Class[] messageClasses = { SessionNewMessage.class, SessionLoginMessage.class, SessionLogoutMessage.class,
                SessionBindLoginMessage.class, SessionCoBindMessage.class, SessionCoLoginMessage.class,
                SessionCoLogoutMessage.class, SessionCoTimeoutMessage.class, VerifyCodeMessage.class,
                PasswordErrorMessage.class, SyncSessionMessage.class };
        // The cluster finds receivers by message class, so a new session message type must be
        // added to messageClasses or it will never reach this manager.
        for( int i=0; i<messageClasses.length; i++)
            ReceiverController.getInstance(IMessageReceiver.class).registerReceiver( messageClasses[i], this);
    }

    @Override
    public void stop()
    {
        // A single interrupt on the group reaches every sync thread started by onMemberJoined that
        // is still in the group.
        super.stop();

        this.synchronizerGroup.interrupt();
    }

	@Override
	public void onMessageReceived( ClusterMessage message) {
        // Session messages are logged with their global session id; any other message is logged
        // with "-".
        if( message instanceof SessionMessage)
            debugLog("收到"+message.getClass().getName() + "消息",
                    message.toString(),
                    ((SessionMessage)message).getGSessionId());
        else
            debugLog("收到"+message.getClass().getName() + "消息",
                    message.toString(),
                    "-");
	}

	/**
	 * Intentionally empty; monitor events are ignored.
	 */
	@Override
	public void onMonitor( ISSOCluster ssoCluster) {
	}


	@Override
	public String getListenerName() {
		// The runtime class name, so a subclass registers under its own name.
		return this.getClass().getName();
	}

	@Override
	public boolean isSupported(String eventName) {
		// Reports every event name as supported.
		return true;
	}
}
