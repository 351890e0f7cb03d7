/*
 * Runs the identity server for one WEB-INF path. getInstance hands out one unstarted instance per
 * path. startServer brings up, in a fixed order, a context, a license service, the cluster
 * context, a version check, the context services and an optional backend socket server, and
 * shutdownServer tears them down. Both are synchronized on the instance and steered by the inner
 * ServerStatus state machine, which also records process codes and failure details. Most other
 * methods delegate to idsCtx, its global config manager, the license service or the backend
 * server, so they need startServer to have assigned idsCtx first. The request helpers find or
 * create the SSO session and plant or clear the SSO and auto-login cookies, using a shared domain
 * and path when same-domain SSO is on.
 */
package com.calbedor.idm;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.exception.license.IDSLicenseExpiredException;
import com.calbedor.idm.exception.license.IDSLicenseIllegalException;
import com.calbedor.idm.exception.upgrade.ShouldUpgradeException;
import com.calbedor.idm.exception.upgrade.UpgradeInterruptedException;
import com.calbedor.idm.http.IDSWrapper;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.interact.server.BackendServer;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.IDSContextFactory;
import com.calbedor.idm.model.logging.console.IDSConsoleLoggingAppender;
import com.calbedor.idm.model.service.ServiceContext;
import com.calbedor.idm.model.session.ISSOClusterSynchronizer;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.ISSOSessionDatabase;
import com.calbedor.idm.model.sso.samedomain.SameDomainSSOHelper;
import com.calbedor.idm.model.upgrade.UpgradeStatus;
import com.calbedor.idm.system.ConfigKey;
import com.calbedor.idm.system.license.IDSLicenseInfo;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * IDS服务器信息，本类是IDS的入口类.该类负责以下功能： <li/>启停服务器 <li/>获取服务器启动信息 <li/>与本进程内其它软件模块交换数据
 */
public class IdentityServer
{
    private static final Logger LOG = Logger.getLogger(IdentityServer.class);

    /** getInstance创建的实例, 以WEB-INF路径为键 */
    private static final Map<String, IdentityServer> instances = new HashMap<String, IdentityServer>();

    /** SSO会话ID的Cookie名 */
    public static final String SSO_ID = "trsidsssosessionid";
    /**
     * Request attribute where getSSOSession keeps a session it has just created, so a second
     * lookup in the same request finds it even though the browser has not yet sent the new cookie
     * back.
     */
    public static final String ATTRNAME_OF_SSOSESSION_OBJ = "com.calbedor.ids.SSOSession";


    /** IDS数据操作对象(Model服务)的上下文 */
    private IDSContext idsCtx = null;


    /** 后台交互服务 */
    private BackendServer backServer;

    /** 版本信息 */
    private ServerVersion sVersion = new ServerVersion();

    /** 服务器当前状态 */
    private ServerStatus sStatus = new ServerStatus();

    /** 注册服务 */
    private ILicenseServer licenseServer = new NullLicenseServer();

    /** 路径信息 */
    private String paths;

    /**
     * Set only by the one-argument startServer from the local host lookup, and passed by
     * shutdownServer() as the host IP of its log entry; it stays null if the lookup fails or the
     * server was started through the four-argument overload.
     */
    private String localAddress;

    /** 配置文件路径 */
    private String webInfPath;

    /** 服务器启动时所出现的错误 */
    private Throwable errorInIdmServer;

    /** 服务器启动时所出现的错误编号 */
    private int errorCodeInIdmServer;
    /**
     * @Field @upgradeStatus : 升级向导所需的各项升级状态信息
     */
    private UpgradeStatus[] upgradeStatus = new UpgradeStatus[9];

    /**
     * @Description: 启动服务器
     */
    public void startServer(String path) throws IdMException
    {
        // A failed host lookup is only logged, so startup continues with localAddress left at its
        // earlier value, which is null on a first start.
        InetAddress inet = null;
        try
        {
            inet = InetAddress.getLocalHost();
            localAddress = inet.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            LOG.error(e.getMessage(), e);
        }
        // Runs the start under the fixed operator name SYSTEM with session marker N/A; regLicense
        // later restarts through this overload with webInfPath, so path is expected to be the
        // WEB-INF directory.
        startServer("SYSTEM", localAddress, "N/A", path); //$NON-NLS-1$ //$NON-NLS-2$


    }

    /**
     * 启动服务器.线程同步
     * 
     * @param opUserName
     * @param hostIP
     * @param idsSess
     * @param basePath
     */
    public synchronized void startServer(String opUserName, String hostIP,
            String idsSess, String basePath) throws IdMException
        {
        // The instance lock is held for the whole sequence, so the synchronized shutdownServer
        // overload cannot run while a start is in progress.
        startServerInternal(opUserName, hostIP, idsSess, basePath);
    }

    /**
     * @param startupProcessCode
     * @function 记录服务器启动流程点
     */
    private void onProcessStarted(int startupProcessCode)
    {
        // Appends to the list that beginStart resets, so a full successful run leaves the codes
        // 1003, 1002, 1004, 1005, 1006 in that order; 1005 is recorded even when no backend port
        // is configured.
        sStatus.setStartupProcess(startupProcessCode);
    }

    /**
     * @Method:
     * @param throwable
     * @param errorCode
     * @function 记录异常错误信息
     */
    private void onProcessFailedAndRecordError(Throwable throwable,
            int errorCode, String errorMsg) throws IdMException
    {
        // Records without throwing: the failure goes to the log and to stdout, the code and
        // throwable are kept for getStartErrorCode and getStartError, and setFailMsg moves
        // ServerStatus to the failed state. The caller decides whether startup goes on.
        LOG.error("IDSServer start failed:" + throwable.getMessage(), //$NON-NLS-1$
                throwable);
        System.out.println("IDSServer start failed:" + throwable.getMessage()); //$NON-NLS-1$
        throwable.printStackTrace(System.out);
        errorCodeInIdmServer = errorCode;
        errorInIdmServer = throwable;
        sStatus.setFailCode(errorCode);
        sStatus.setFailMsg(errorMsg);
    }

    /**
     * @Method:
     * @param throwable
     * @param errorCode
     * @function 记录异常错误信息并中断执行
     */
    private void onProcessFailedAndInterrupte(Throwable throwable,
            int errorCode, String errorMsg) throws IdMException
    {
        // Records first and then throws, so getStartErrorCode already holds the code when the
        // exception reaches the caller; the thrown IdMException carries the throwable just stored
        // as its cause.
        onProcessFailedAndRecordError(throwable, errorCode, errorMsg);
            throw new IdMException(errorMsg, errorInIdmServer);
    }

    /**
     * 启动服务器,依次启动: <li/>IDSContext初始化 <li/>注册码服务 <li/>集群环境 <li/>IDSContext服务 <li/>后台服务.服务启动状态均记在日志中
     * 
     * @param opUserName :当前操作用户名
     * @param hostIP :当前访问客户端IP
     * @param idsSess
     * @param basePath :系统当前的本地绝对路径（通过后台API调用获得），用以载入授权码
     */
    private void startServerInternal(String opUserName, String hostIP,
            String idsSess, String basePath) throws IdMException
        {

        // Clears the previous attempt's error so getStartError and getStartErrorCode describe only
        // this attempt.
        errorCodeInIdmServer = 0;
        errorInIdmServer = null;
        System.out.println("\n\n============================");//$NON-NLS-1$
        IDSConsoleLoggingAppender.printInfo2Console("", "Starting............",//$NON-NLS-1$ //$NON-NLS-2$
                -1);

        long started = System.currentTimeMillis();
        // ====start: init alive check info==============================

        if (!sStatus.canStart())
        {
            // A start requested while starting, started or stopping is only warned about, not
            // refused; beginStart below resets the status and the process list anyway.
            LOG.warn("sStatus.canStart()==false!");//$NON-NLS-1$
        }
        // Sets status 1, stamps startingTimeMillis and gives a fresh process list, so
        // getStartInterval measures from here to endStart.
        sStatus.beginStart();
        // Must run before the context is created so that webInfPath and the paths string are set
        // for the start and stop log entries and for writeLicenseCode.
        loadPathInfo(basePath);

        // ====start: init IDSContext====================================
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "IDSContext initializing............", -1);//$NON-NLS-1$
        try
        {
            // createNewIDSContext records and throws on its own failures with code 1003 or 1005;
            // the catch below records again with 1010 and rethrows, so the code the caller finally
            // reads is 1010 and idsCtx keeps its previous value.
            idsCtx = createNewIDSContext(basePath);
        }
        catch (IdMException e)
        {
            onProcessFailedAndInterrupte(e, 1010,
                    "身份服务器上下文环境初始化失败!");//$NON-NLS-1$
        }

        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "IDSContext initialized successfully!!",//$NON-NLS-1$
                System.currentTimeMillis() - started);
        // ====end: init IDSContext
        // ====start: init LicenseServer=================================
        started = System.currentTimeMillis();
        onProcessStarted(1003);
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "LicenseServer starting............", -1);//$NON-NLS-1$
        // Replaces the NullLicenseServer placeholder or the previous run's service; the default
        // choice is built from idsCtx, so this step has to follow context creation.
        licenseServer = createLicenseServer();
        try
        {
            // License failures are recorded with 9001, 9002 or 9000 but not thrown, so startup
            // goes on with the failed status set. endStart later overwrites that status with
            // started, while getStartErrorCode and getStartError still report the license error.
            licenseServer.startServer(basePath);
        }
        catch (IDSLicenseExpiredException e1)
        {
            onProcessFailedAndRecordError(e1, 9001, "注册码已经过期!");//$NON-NLS-1$
        }
        catch (IDSLicenseIllegalException e1)
        {
            onProcessFailedAndRecordError(e1, 9002, "注册码不是IDS支持的格式!");//$NON-NLS-1$
        }
        catch (IDSLicenseException e1)
        {
            //其它情况都返回“注册码错误”
            onProcessFailedAndRecordError(e1, 9000, "注册码错误!");//$NON-NLS-1$
        }
        // Printed whether or not a license failure was recorded above.
        IDSConsoleLoggingAppender.printInfo2Console("", //$NON-NLS-1$
                "LicenseServer Started successfully!!",//$NON-NLS-1$
                System.currentTimeMillis() - started);

        // ====start: init ClusterContext================================
        started = System.currentTimeMillis();
        onProcessStarted(1002);
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "ClusterContext starting............", -1);//$NON-NLS-1$
        try
        {
            // Any exception aborts the start with code 1010, the same code a context creation
            // failure ends with; the message carries the cause's own text.
            idsCtx.startClusterContext();
        }
        catch (Exception e)
        {
            onProcessFailedAndInterrupte(e, 1010,
                    "集群环境启动失败! 原因：" + e.getMessage());//$NON-NLS-1$
        }
        IDSConsoleLoggingAppender.printInfo2Console("", //$NON-NLS-1$
                "ClusterContext Started successfully!!",//$NON-NLS-1$
                System.currentTimeMillis() - started);

        // [升级向导] 判断当前版本是否是首次启动
        started = System.currentTimeMillis();
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "isCurrentVersionStartedBefore checking............", -1);//$NON-NLS-1$
        // A tag that was never set reads as null, which matches none of the string comparisons
        // below, so only the version check then decides.
        String upgradeStatusTag = getUpgradeResult();
        // A version that was recorded before, with tag 3, advances the tag to 4 and startup
        // continues; any other tag leaves it unchanged.
        if (isCurrentVersionStartedBefore() && "3".equals(upgradeStatusTag))
        {
            updateUpgradeResult("4");
        }
        // An unrecorded or different version blocks the start. With tag 2 the tag becomes 5 and
        // the start aborts with 1036; otherwise it aborts with 1037. Because the first call
        // throws, 1037 is only reached when the tag is not 2. registeCurrentVersion runs only
        // after a successful start, so the version flag has to match getCurrentVerion, e.g.
        // V3.5.3500, before this method can get past here.
        if (!isCurrentVersionStartedBefore())
        {
            if("2".equals(upgradeStatusTag))
            {
                // 通过数据库中保存的各状态信息标志来查看升级过程是不是在某步被非法中断---执行了强退操作
                updateUpgradeResult("5");
                onProcessFailedAndInterrupte(
                        new UpgradeInterruptedException(),
                        1036, "升级向导在执行过程中被非法中断");//$NON-NLS-1$
            }
            onProcessFailedAndInterrupte(
                    new ShouldUpgradeException(),// 当前版本号 != 上次启动时记录的版本号
                    1037, "您的身份服务器是由旧版本升级而来，在升级向导成功执行以前，身份服务器无法启动！");//$NON-NLS-1$
        }

        // ====start: init IDSContext services===========================
        started = System.currentTimeMillis();
        onProcessStarted(1004);
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "IDSContext starting............", -1);//$NON-NLS-1$

        try
        {
            // Failure of the context services aborts with code 1011, after the cluster context has
            // already been started.
            idsCtx.start();
        }
        catch (IdMException e)
        {
            onProcessFailedAndInterrupte(e, 1011,
                    "身份服务器上下文启动失败！");//$NON-NLS-1$
        }
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "IDSContext Started successfully!!",//$NON-NLS-1$
                System.currentTimeMillis() - started);
        // ====end: init IDSContext services
        // ====start: init backServer====================================
        started = System.currentTimeMillis();
        onProcessStarted(1005);
        // Read from local configuration. The BackendServer object is built for any port value, so
        // the connection and port getters have an object to call, but its startServer is only
        // called for a positive port.
        int backPort = idsCtx.getGlobalConfigMgr().getLocalConfigMgr()
                .getConfigAsInt("backPort"); //$NON-NLS-1$
        backServer = new BackendServer(idsCtx);
        if (backPort > 0)
        {
            try
            {
                backServer.startServer();
                // The starting line is printed only after startServer has returned.
                IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                        "BackendServer starting............", -1);//$NON-NLS-1$
            }
            catch (Exception e)
            {
                // The port number goes into the message, so a bind failure can be traced to the
                // configured port.
                onProcessFailedAndInterrupte(e, 1004,
                        "后台交互服务器(SSLSocketServer " + backPort + ")启动失败!");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            IDSConsoleLoggingAppender.printInfo2Console("", //$NON-NLS-1$
                    "BackendServer[" + backPort
                    + "] Started successfully!!",//$NON-NLS-1$
                    System.currentTimeMillis() - started);
        }
        // ====end: init backServer================================

        // ====end: init alive check info==============================

        onProcessStarted(1006);
        // Sets status 2 and stamps startedTimeMillis, which getStartedDate, getStartInterval and
        // getAliveInterval read from now on.
        sStatus.endStart();
        // The startup entry carries the node and path string built by loadPathInfo.
        idsCtx.getLogManager().log("系统启动成功", opUserName, (byte) 4,//$NON-NLS-1$
                hostIP, idsSess, paths);
        IDSConsoleLoggingAppender.printInfo2Console("\n", "Started successfully!!!", //$NON-NLS-1$//$NON-NLS-2$
                -1);
        System.out.println("============================\n\n");//$NON-NLS-1$		

        // The running version is recorded only after a fully successful start, which is what lets
        // the next start pass isCurrentVersionStartedBefore; an exception here reaches the caller
        // while the status already reads started.
        registeCurrentVersion();
    }

    /**
     * 创建IDSContext,载入本地配置并启动基础设施
     * 
     * @param basePath
     * @return
     */
    private IDSContext createNewIDSContext(String basePath)
            throws IdMException
    {
        // This server is passed to the factory along with the request for a new context.
        IDSContext idsCtx = IDSContextFactory.createInstance(this);
        try
        {
            // A failure here records 1003 and throws, so startInfrastrcuture is never tried
            // without local configuration.
            idsCtx.loadLocalConfigurations(basePath);
            LOG.info("load local configure file " + basePath + " OK!");//$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (IdMException e)
        {
           onProcessFailedAndInterrupte(e, 1003,
                   "无法找到配置文件");//$NON-NLS-1$
        }
        try
        {
            // Any exception, checked or not, is recorded as 1005 and thrown.
            idsCtx.startInfrastrcuture();
        }
        catch (Exception e)
        {
            //# 可能的情况是启动基础设施错误或加载全局配置失败
            onProcessFailedAndInterrupte(e, 1005,
                    "启动基础设施或加载全局配置失败!");//$NON-NLS-1$
        }
        // Returns the local context; the caller assigns it to the field only when no exception
        // occurred.
        return idsCtx;
    }


    /**
     * 记录配置文件所在路径及节点信息
     * 
     * @param basePath
     */
    private void loadPathInfo(String basePath)
        {
        // Stored before anything else so getNodeAndPathInfo, writeLicenseCode and regLicense see
        // this start's path.
        webInfPath = basePath;
        LOG.info("webInfPath=" + webInfPath + ", tmpDir=" + System.getProperty("java.io.tmpdir")); //$NON-NLS-1$

        // Built once per start and reused for the start and shutdown log entries.
        paths = getNodeAndPathInfo();

    }

    /**
     * 返回服务器启动时所出现的错误编号.在服务器启动成功/失败后均可读取
     * 
     * @return
     */
    public int getStartErrorCode()
        {
        return this.errorCodeInIdmServer;
    }

    /**
     * 返回服务器启动时所出现的错误.在服务器启动成功/失败后均可读取
     * 
     * @return
     */
    public Throwable getStartError()
        {
        return this.errorInIdmServer;
    }

    /**
     * 设置服务器启动时所或运行时出现的错误 .
     * 
     * @param error
     */
    public void setError(Throwable error)
        {
        // Replaces only the throwable; the error code and the status are left as they were.
        this.errorInIdmServer = error;
    }

    /**
     * <ul>
     * <li>主机名(及其对应的IP地址)</li>
     * <li>操作系统用户名</li>
     * <li>WEB-INF路径</li>
     * </ul>
     * 
     * @return
     */
    private String getNodeAndPathInfo()
        {
        // Produces text such as [HOST]<hostname>/<ip>;[OSUSER]<user>;[WEB-INF]<path>; where the
        // host part is InetAddress.toString. When the lookup fails, the host value and its
        // semicolon are left out while the [HOST] marker stays.
        StringBuffer sb = new StringBuffer(256);
        sb.append("[HOST]");//$NON-NLS-1$
        try
        {
            sb.append(InetAddress.getLocalHost()).append(';');
        }
        catch (UnknownHostException e)
        {
            // ignor

        }
        sb.append("[OSUSER]").append(System.getProperty("user.name")).//$NON-NLS-1$//$NON-NLS-2$
                append(';');

        sb.append("[WEB-INF]").append(webInfPath).append(';');//$NON-NLS-1$
        return sb.toString();
    }

    //============================================
    // stop server
    //============================================

    /**
     * 以系统身份关闭服务器
     */
    public void shutdownServer()
        {
        // Uses the address found by the one-argument startServer, which is null if the server was
        // started through the other overload.
        shutdownServer("SYSTEM", getLocalAddress(),
                "N/A"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * 关闭服务器.该方法关闭服务器的过程是依次停止:
     * <li/>注册码服务
     * <li/>后台服务
     * <li/>IDSContext业务及集群环境
     * 
     * @param opUserName 当前操作用户名
     * @param hostIP 当前访问客户端IP
     * @param idsSess
     */
    public synchronized void shutdownServer(String opUserName, String hostIP,
            String idsSess)
        {
        // Only a fully started server stops. From starting, stopping, stopped or failed this
        // returns silently, so a start that aborted with an exception is not shut down through
        // here.
        if (!sStatus.canStop())
            return;

        System.out.println("\n\n============================");//$NON-NLS-1$
        IDSConsoleLoggingAppender.printInfo2Console("", "Stopping............",//$NON-NLS-1$ //$NON-NLS-2$
                -1);

        // Status 3 from here until endStop; isStopping reports true meanwhile.
        sStatus.beginStop();
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "LicenseServer stopping............", -1);//$NON-NLS-1$
        // The license service stops first and the backend server second, and then the context's
        // business services stop before its cluster context, the reverse of the order those two
        // were started.
        if (this.licenseServer != null)
            this.licenseServer.stopServer();
        IDSConsoleLoggingAppender.printInfo2Console("", //$NON-NLS-1$
                "LicenseServer stopped successfully!",//$NON-NLS-1$
                -1);

        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "BackendServer stopping............", -1);//$NON-NLS-1$
        // stopServer is called even when the backend's server was never started because no
        // positive port was configured.
        if (this.backServer != null)
            this.backServer.stopServer();
        LOG.info("stop SocketServer OK.");//$NON-NLS-1$
        IDSConsoleLoggingAppender.printInfo2Console("", //$NON-NLS-1$
                "BackendServer stopped successfully!",//$NON-NLS-1$
                -1);

        // The shutdown entry is written through the context before the context is stopped.
        idsCtx.getLogManager().log("关闭系统", opUserName, (byte) 4,//$NON-NLS-1$
                hostIP, idsSess, paths);
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "IDSContext business stopping............", -1);//$NON-NLS-1$
        if (this.idsCtx != null)
            this.idsCtx.stop();

        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "IDSContext infrastructure stopping............", -1);//$NON-NLS-1$
        if (this.idsCtx != null)
            this.idsCtx.stopClusterContext();
        IDSConsoleLoggingAppender.printInfo2Console("", //$NON-NLS-1$
                "IDSContext stopped successfully!",//$NON-NLS-1$
                -1);

        LOG.info("stop idsCtx OK.");//$NON-NLS-1$

        // Status 0, so canStart is true again and a new startServer can proceed without the
        // warning.
        sStatus.endStop();

        // Clears the throwable but not the error code, so getStartErrorCode still returns the last
        // start's code after a stop.
        errorInIdmServer = null;
        IDSConsoleLoggingAppender.printInfo2Console("\n", //$NON-NLS-1$
                "Stopped successfully!", -1);//$NON-NLS-1$
        System.out.println("============================\n\n");//$NON-NLS-1$

    }

    /**
     * 获取系统名称,缺省为"TRS IDS DevSnapShot"
     * 
     * @return String
     */
    public String getSysName()
        {
        // Falls back to a fixed built-in name when sys.name is not configured.
        return getGlobalConfigMgr().getConfigValue("sys.name",//$NON-NLS-1$
                "TRS IDS DevSnapShot");//$NON-NLS-1$
    }

    /**
     * 返回是否需要记录登陆注销等日志信息
     * 
     * @return boolean 若为true,需要记录
     * @see com.calbedor.idm.model.IDSContext#isWriteLoginLog()
     */
    public boolean isWriteLoginLog()
        {
        return this.idsCtx.isWriteLoginLog();
    }

    /**
     * 返回当前服务是否支持数字证书的验证.实现方法见子对象
     * 
     * @return boolean
     */
    public boolean hasCA()
        {
        return this.idsCtx.hasCA();
    }


    /**
     * 用户注册时是否必须通过CA方式进行注册
     * 
     * @return
     */
    public boolean caUserRegNeedCA()
        {
        // Defaults to true, so without the sys.CA.regUserNeedCA setting registration through CA is
        // required.
        return getGlobalConfigMgr().getConfigValueAsBool(
                "sys.CA.regUserNeedCA", true);
    }

    /**
     * 用户登陆，通过CA认证系统时的访问URL
     * 
     * @return
     */
    public String getCALoginUrl()
        {
        return getGlobalConfigMgr().getConfigValue("sys.CA.LoginUrl",
                "CAServlets/Login");
    }

    /**
     * OAuth授权需要登录时转发到的全局登录页(应用内路径), 附带查询串
     */
    public String buildOAuthLoginUrlForForward(String queryString)
    {
        // A path inside the web application, combined with the query string through
        // RequestUtil.addQryParam.
        return RequestUtil.addQryParam("/globalLoginPage.jsp", queryString);
    }

    /**
     * 用户注册，通过CA认证系统时的访问URL
     * 
     * @return
     */
    public String getCARegUrl()
        {
        return getGlobalConfigMgr()
                .getConfigValue("sys.CA.RegUrl", "CAServlets/Reg");
    }

    /**
     * 注册用户是否需要审核
     * 
     * @return
     */
    public boolean needAuditRegUser()
    {
        // Only the value 12 turns auditing on; the default 11 and every other number leave it off.
        int status = getGlobalConfigMgr().getConfigValueAsInt("sys.reg.audit",
                11);

        if (status == 12)
            return true;
        return false;
    }

    /**
     * 所有用户登陆均需要（通过CA）验证
     * 
     * @return
     */
    public boolean loginNeedCA()
        {
        // Defaults to false, so CA login is only enforced when sys.CA.loginNeedCA is set.
        return getGlobalConfigMgr().getConfigValueAsBool(
                "sys.CA.loginNeedCA", false);
    }

    /**
     * admin超级管理员登陆，通过CA认证系统时的访问URL
     * 
     * @return
     */
    public String getAdminLoginUrl()
        {
        return getGlobalConfigMgr().getConfigValue(
                "sys.CA.adminCALogin",
                "CAServlets/do_CALogin.jsp");
    }

    //============================================
    // admin operations
    //============================================

    /**
     * 检测输入的admin口令是否正确
     * 
     * @param pwd
     * @return
     */
    public boolean checkAdminPwd(String pwd)
        {
        // Delegates to the context, so this needs a started server.
        return this.idsCtx.checkAdminPwd(pwd);
    }

    /**
     * 更改系统管理员(admin)密码
     * 
     * @param oldPwd :旧密码（系统管理员认证密码）
     * @param newPwd :新密码
     * @throws IdMException :更改密码过程中的错误信息
     */
    public void updateAdminPwd(String oldPwd, String newPwd) throws IdMException
        {
        this.idsCtx.updateAdminPwd(oldPwd, newPwd);
    }


    /**
     * 增加/替换身份认证服务器的CALLBACK地址前缀
     * 
     * @param ssoUrl :
     * @return boolean --true:更新成功
     * @throws IdMException
     */
    public boolean updateSSOUrl(String ssoUrl) throws IdMException
        {
        //#  无论当前正在使用还是没有，直接保存
        if (!UrlUtil.isValidHttpUrl(ssoUrl))
            return false;

       if (!ssoUrl.endsWith("/LoginServlet"))//$NON-NLS-1$
            ssoUrl = ssoUrl + "/LoginServlet";//$NON-NLS-1$
        if (getSSOUrl().equals(ssoUrl))
            return false;

        // Saved before any co-application is told; notification results are only logged, so the
        // method returns true even if every notification fails.
        getGlobalConfigMgr().updateConfig("ssoUrl", ssoUrl);//$NON-NLS-1$

        // 通知所有协作应用更新SSOUrl地址
        Collection coApps = this.idsCtx.getCoAppManager().getAllCoApps();
        // Only long-connected co-applications that isCoAppConnected reports as connected are
        // notified; the others are skipped without a log entry.
        Iterator iter = coApps.iterator();
        while (iter.hasNext())
        {
            CoApp coApp = (CoApp) iter.next();

            //# 短连接方式(含cookie)不发送本消息
            if (coApp.isShortConnected())
                continue;
            //# 未连接的协作应用不发送本消息
            if (!this.idsCtx.isCoAppConnected(coApp))
                continue;

            // A reply counts as success only with a fine status code and main info that begins
            // with the co-application's name. Either way a log entry is written, with 0 for
            // success and -1 otherwise.
            Response res = IDSWrapper.httpNotifyToUpdateSSOURL(coApp
                            .getRootUrl(), ssoUrl);
            //# 返回的内容必须以协作应用名称开始,否则视为出错

            String mainInfo = res.getMainInfo();
            if (res.statusCodeIsFine()
                    && mainInfo.startsWith(coApp.getCoAppName()))
                this.idsCtx.getLogManager().log("通知协作应用更新SSOURL",//$NON-NLS-1$
                        "SYSTEM",
                        (byte) 3, coApp.getCoAppName(), 0,
                        mainInfo);
            else
            this.idsCtx.getLogManager().log("通知协作应用更新SSOURL",//$NON-NLS-1$
                    "SYSTEM", (byte) 3,
                    coApp.getCoAppName(), -1, mainInfo);
        }
        return true;
    }

    /**
     * 获取身份认证服务器的CALLBACK地址前缀
     * 
     * @return String
     */
    public String getSSOUrl()
        {
        // This is the value updateSSOUrl compares its normalized address against.
        return this.idsCtx.getSSOUrl();
    }

    /**
     * 返回是否唯一登录
     * 
     * @return boolean
     */
    public boolean isUniqueLogin()
        {
        return this.idsCtx.isUniqueLogin();
    }

    /**
     * 获取剩余试用天数
     * 
     * @return int 剩余试用天数
     */
    public int getAvailableTrialDays()
        {
        // Before the first start this asks the NullLicenseServer set at construction.
        return licenseServer.getAvailableTrialDays();
    }

    /**
     * 获取版本号
     * 
     * @return String
     */
    public String getVersion()
        {
        return sVersion.version;
    }

    /**
     * 获取Build号
     * 
     * @return String
     */
    public String getBuild()
        {
        return sVersion.build;
    }

    /**
     * 获取版本发布日期
     * 
     * @return String
     */
    public String getReleaseDateAsString()
        {
        // Taken from the package's Implementation-Version, or from the construction time when the
        // package carries none.
        return sVersion.sReleaseInfo;
    }

    /**
     * 获取系统启动时间
     * 
     * @return Date
     */
    public Date getStartedDate()
        {
        return sStatus.getStartedDate();
    }

    /**
     * 返回系统启动时间(日期/时间)
     * 
     * @return string
     */
    public String getStartedDateAsString()
        {
        // Formatted in the JVM's default locale. Before any successful start, startedTimeMillis is
        // still zero, so this formats the epoch.
        return DateFormat.getDateTimeInstance().format(getStartedDate());
    }

    /**
     * 获取最近一次启动所用时间
     * 
     * @return long
     */
    public long getStartInterval()
        {
        // Only meaningful after endStart. During a start the old started time minus the new
        // starting time is negative, e.g. 0 minus the current millis on a first start.
        return sStatus.getStartInterval();
    }

    /**
     * 获取系统存活时间
     * 
     * @return long
     */
    public long getAliveInterval()
        {
        // Before the first successful start this equals the current time in milliseconds, since
        // the start time is still zero.
        return sStatus.getAliveInterval();
    }

    /**
     * 获取系统状态(字符串表示)
     * 
     * @return String
     */
    public String getStatusAsString()
        {
        return sStatus.getStatusAsString();
    }

    /**
     * 获取与IDS交互的客户端总数
     * 
     * @return int
     */
    public int getTotalClients()
        {
        // Zero while the backend object does not exist, that is before startup reaches the backend
        // step.
        return backServer == null ? 0 : backServer
                .totalConnectedCoApps();
    }

    /**
     * 当前系统是否连接了指定协作应用(通过SocketServer)
     * 
     * @param coApp :协作应用
     * @return boolean
     */
    public boolean isCoAppConnected(CoApp coApp)
        {
        // Token-type co-applications have no socket connection. They count as connected while
        // their last connect time is at most 300000 ms old: 300000 ms ago still counts, 300001 ms
        // does not.
        if (CoApp.COAPP_TYPE_TOKEN.equals(coApp.getCoAppType()))
        {
            long timeDelta = System.currentTimeMillis()
                    - coApp.getLastConnectTime();
            if (timeDelta > 300000) //# 5min
                return false;
            return true;
        }

        // Every other type asks the backend server, and reads as not connected before that object
        // exists.
        return this.backServer == null ? false
                        : this.backServer.isCoAppConnected(coApp);
    }

    /**
     * 返回当前和IDS交互的协作应用的连接状态
     * 
     * @param coApp
     * @return
     */
    public String getConnectedStatus(CoApp coApp)
        {
        // Short-connected applications are reported as such without checking any connection; the
        // others get yes or no from isCoAppConnected.
        if (coApp.isShortConnected())
            return "短连接";
        return isCoAppConnected(coApp) ? "是" : "否";
    }

    /**
     * 获取尚有连接的线程数
     * 
     * @param coAppName :协作应用名称
     * @return int
     */
    public int getConnectedThreadCount(String coAppName)
        {
        // Zero before the backend object exists, otherwise the backend's count for that
        // co-application name.
        return backServer == null ? 0 : backServer
                .totalConnectedThreads(coAppName);
    }

    /**
     * 服务器是否处于启动中
     * 
     * @return boolean
     */
    public boolean isStarting()
        {
        return sStatus.isStarting();
    }

    /**
     * 服务器是否已经启动
     * 
     * @return boolean
     */
    public boolean isRunning()
        {
        return sStatus.isStarted();
    }

    /**
     * 服务器是否在关闭过程中
     * 
     * @return boolean
     */
    public boolean isStopping()
        {
        return sStatus.isStopping();
    }

    /**
     * 服务器是否已经关闭
     * 
     * @return boolean
     */
    public boolean isStopped()
        {
        return sStatus.isStopped();
    }

    /**
     * 服务器是否以启动的方式失败
     * 
     * @return boolean
     */
    public boolean isFailed()
        {
        // True after any recorded startup failure, including the license failures that do not
        // abort the start, until endStart, beginStart or beginStop overwrites the status.
        return sStatus.isFailed();
    }


    /**
     * 本系统是否获取到了有效注册码的信息.
     * 
     * @return boolean 是:表示已经注册,否:当前不含有注册信息
     */
    public boolean licenseRegistered()
        {
        // All license queries go to whichever service createLicenseServer chose; before the first
        // start that is the NullLicenseServer set at construction.
        return licenseServer.licenseRegistered();
    }


    /**
     * 本系统是否尚处于试用期.
     * 
     * @return boolean 是:表示尚处于试用期,否:试用期已过
     */
    public boolean licenseStillOnTrail()
        {
        return licenseServer.licenseStillOnTrail();
    }

    /**
     * 本系统是否不存在有效注册码.
     * 
     * @return boolean 是:当前无注册码或已过试用期,否:当前含有有效注册码或尚在试用期
     */
    public boolean noValidLicense()
        {
        return licenseServer.noValidLicense();
    }

    /**
     * 获取注册信息.
     * 
     * @return IDSLicenseInfo
     */
    public IDSLicenseInfo getLicenseInfo()
        {
        return licenseServer.getLicenseInfo();
    }

    /**
     * 是否集群方式的特别版(特指Cluster方式)
     * 
     * @return boolean
     */
    public boolean isClusterEdition()
        {
        return licenseServer.isClusterEdition();
    }

    /**
     * Cluster模式(DataBaseCluster/noSqlCachedCluster/MemoryCluster/StandAlone)
     * 
     * @return String
     */
    public String getClusterMode()
        {
        // Only a cluster-edition license consults configuration, and session.rdb takes priority
        // over the NoSQL flag, so with both true the mode is DataBaseCluster. A non-cluster
        // license gives StandAlone whatever the configuration says.
        if (licenseServer.isClusterEdition())
        {
            boolean useDBCluster = getGlobalConfigMgr()
                    .getConfigValueAsBool("session.rdb", false); //$NON-NLS-1$
            if (useDBCluster)
                return "DataBaseCluster";
            else
            {
                boolean useNoSqlCached = getGlobalConfigMgr()
                        .getConfigValueAsBool(
                                "sys.sso.ssosession.database_nosql_cached",
                                false); //$NON-NLS-1$
                if (useNoSqlCached)
                    return "noSqlCachedCluster";
                return "MemoryCluster";
            }
        }
        return "StandAlone";
    }

    /** SSO会话是否放在NoSQL缓存中由集群共享 */
    public boolean isNoSqlCachedCluster()
        {
        // Compares against the exact string getClusterMode returns, so renaming that mode string
        // also changes this result.
        return "noSqlCachedCluster".equals(getClusterMode());
    }

    /**
     * 获取当前License的状态信息
     * 
     * @return String
     */
    public String getLicenseStatusAsStr()
        {
        return licenseServer.getLicenseStatusAsStr();
    }

    /**
     * 获取IDS的实现细节(底层数据操作)
     * 
     * @return IDSContext IDSContext
     */
    public IDSContext getModelService()
        {
        return this.idsCtx;
    }

    /**
     * 返回WEB-INF路径对应的服务器实例, 尚无时创建一个(未启动)
     */
    public static synchronized IdentityServer getInstance(String webInfPath)
    {
        // Keyed by the exact string, so two spellings of one directory, e.g. with and without a
        // trailing separator, give two instances. The instance comes back unstarted, and most of
        // its methods need startServer to have run.
        if (!instances.containsKey(webInfPath))
            instances.put(webInfPath, new IdentityServer());
        return instances.get(webInfPath);
    }

    /**
     * 取国际化信息, args依次为信息中的参数(最多两个)
     */
    public String getMessage(String key, String... args)
    {
        // Arguments past the second are dropped: with three arguments only args[0] and args[1]
        // reach the context.
        if (args.length == 0)
            return idsCtx.getMessage(key);
        if (args.length == 1)
            return idsCtx.getMessage(key, args[0]);
        return idsCtx.getMessage(key, args[0], args[1]);
    }

    /**
     * 服务器本地交互端口
     * 
     * @return port
     */
    public int getSocketPort()
        {
        // Needs startup to have reached the backend step, since backServer is null before that.
        return this.backServer.getSocketPort();
    }

    /**
     * 服务器本地交互的类型(plain or ssl)
     * 
     * @return String
     */
    public String getSocketType()
        {
        return this.backServer.getSocketType();
    }

    public BackendServer getBackendServer()
    {
        return this.backServer;
    }

    /**
     * Field initializers run before this body, so sVersion is already filled in when the version
     * is logged.
     */
    public IdentityServer()
    {
        LOG.info("ver: " + getVersion() + " " + getBuild() + ", " //$NON-NLS-1$
                + getReleaseDateAsString());
    }

    /**
     * 根据系统属性com.trs.ids.LicenseServer选择注册服务的实现
     * 
     * @return
     */
    private ILicenseServer createLicenseServer()
    {
        // Only the exact value legacy selects LicenseServer, built from this server. Anything
        // else, including an unset property, selects V35LicenseServer built from idsCtx, so the
        // context must already be assigned.
        String licServerCustom = System.getProperty("com.calbedor.ids.LicenseServer"); //$NON-NLS-1$
        LOG.info("System property: com.calbedor.ids.LicenseServer = " + licServerCustom); //$NON-NLS-1$
        if ("legacy".equals(licServerCustom))
            return new LicenseServer(this);
        return new V35LicenseServer(idsCtx);
    }

    public void updateGlobalConfigs(Properties delta) throws IdMException
    {
        // Passes the changed keys to the context, which needs a started server.
        idsCtx.updateConfigs(delta);
    }

    public String getRegUserCode()
    {
        return licenseServer.getRegUserCode();
    }

    public ISSOSessionDatabase getSSOSessionDatabase()
    {
        return idsCtx.getSSOSessionManager().getSessionDatabase();
    }

    /**
     * 获取当前请求对应的SSOSession,不存在且create为true时创建新的SSOSession并种下Cookie
     * 
     * @param request
     * @param response
     * @param create
     * @return
     */
    public ISSOSession getSSOSession(HttpServletRequest request,
            HttpServletResponse response, boolean create)
    {
        // Looks in three places in turn: the id from the SSO cookie through the session manager,
        // then the session cached on this request, then, if allowed, a new session.
        CookieHelper cookiehelper = new CookieHelper(request, response);
        ISSOSession ssoSession = null;
        String ssoIdInCookie = cookiehelper.getValue(SSO_ID);
        if (ssoIdInCookie != null)
            ssoSession = idsCtx.getSSOSessionManager().getSession(ssoIdInCookie);
        // Covers a session created earlier in the same request: its cookie only exists on the
        // response so far, so the cookie lookup above cannot find it.
        if (ssoSession == null)
            ssoSession = (ISSOSession) request.getAttribute(ATTRNAME_OF_SSOSESSION_OBJ);
        if (create && ssoSession == null)
        {
            // The new session gets the client address from RequestUtil.getRemoteAddr, which is
            // given the configured header name for proxied requests.
            String ssoSessionId = idsCtx.generateSessionId();
            ssoSession = idsCtx.getSSOSessionManager().createNew(ssoSessionId,
                    RequestUtil.getRemoteAddr(request, getOriginalClientIPHttpHeaderToken()));
            LOG.debug("SSOSession[" + ssoSession.getId() + "] created."); //$NON-NLS-1$ //$NON-NLS-2$
            // In same-domain mode the cookie is planted for the shared domain with the IDS cookie
            // path; otherwise CookieHelper adds it with its own defaults.
            if (supportSameDomainSSO())
            {
                SameDomainSSOHelper.plantIDSCookie(request, response, true, ssoSessionId,
                        getSDCommonCookieDomain(), getSDIDSCookiePath());
            }
            else
            {
                cookiehelper.addCookie(SSO_ID, ssoSessionId);
            }
            // Cached so later calls in this request reuse the session instead of creating another.
            request.setAttribute(ATTRNAME_OF_SSOSESSION_OBJ, ssoSession);
            // Fired only for newly created sessions, never for ones found by cookie or request
            // attribute.
            fireNewAccessIdsEvent();
        }
        return ssoSession;
    }

    /**
     * 触发访问IDS的事件,服务器未运行时不触发
     */
    private void fireNewAccessIdsEvent()
    {
        // Sessions can be created while starting or after a failed start; no event fires then.
        if (!isRunning())
        {
            LOG.warn("identity server is not running, not fire event!"); //$NON-NLS-1$
            return;
        }
        // The event names the accessed application as ids.
        EventContext event = idsCtx.getEventManager().createEventContext("AfterAccessEvent"); //$NON-NLS-1$
        event.add("coAppName", "ids"); //$NON-NLS-1$ //$NON-NLS-2$
        try
        {
            idsCtx.fire(event);
        }
        catch (IdMException e)
        {
            // A failing listener is only logged, so the session is still returned to the caller.
            LOG.error("fire access ids event errorInIdmServer!", e); //$NON-NLS-1$
        }
    }

    public ISSOSession getSSOSession(HttpServletRequest request,
            HttpServletResponse response)
    {
        // Passes create=true, so this never just looks up; a request without a session gets a new
        // one, a cookie and an access event.
        return getSSOSession(request, response, true);
    }

    public String getSSOSessionId(HttpServletRequest request,
            HttpServletResponse response)
    {
        // Same creating path, so asking for the id of a request without a session creates a
        // session, plants its cookie and fires the access event.
        return getSSOSession(request, response, true).getId();
    }

    public String getLoginUserName(HttpServletRequest request,
            HttpServletResponse response)
    {
        return getSSOSession(request, response, true).getLoginUserName();
    }

    /**
     * 清除SSO会话Cookie及自动登录信息Cookie
     * 
     * @param request
     * @param response
     */
    public void clearSSOCookie(HttpServletRequest request,
            HttpServletResponse response)
    {
        CookieHelper cookiehelper = new CookieHelper(request, response);
        if (supportSameDomainSSO())
        {
            // In same-domain mode the SSO cookie is removed under the common cookie path and the
            // shared domain; otherwise CookieHelper removes it with its defaults.
            cookiehelper.removeCookie(SSO_ID, getSDCommonCookiePath(), getSDCommonCookieDomain());
        }
        else
        {
            cookiehelper.removeCookie(SSO_ID);
        }
        // Only idsALInfo is removed here; clearAutoLoginCookie also removes idsALUserSource and
        // blanks the request attributes.
        cookiehelper.removeCookie("idsALInfo"); //$NON-NLS-1$
    }

    public GlobalConfigMgr getGlobalConfigMgr()
    {
        // Throws NullPointerException until startServer has assigned idsCtx, and every config
        // getter in this class goes through here or through idsCtx directly.
        return idsCtx.getGlobalConfigMgr();
    }

    public void reloadGlobalConfig()
    {
        idsCtx.reloadGlobalConfig();
    }

    public String getWebInfPath()
    {
        return webInfPath;
    }

    //============================================

    /**
     * 服务器版本信息
     */
    class ServerVersion
    {
        /**
         * Together with build this forms the string compared against and written to the version
         * config item.
         */
        String version = "V3.5";//$NON-NLS-1$
        String build = "3500";//$NON-NLS-1$
        String sReleaseInfo;


        ServerVersion()
        {
            sReleaseInfo = getClass().getPackage()
                    .getImplementationVersion();
            //# 尚无Version信息
                if (sReleaseInfo == null)
                sReleaseInfo = DateUtil.getCurrentDateTime();
        }
        
        /**
         * Returns e.g. V3.5.3500; isCurrentVersionStartedBefore and registeCurrentVersion both use
         * exactly this string.
         */
        String getCurrentVerion()
        {
            return version + "." + build; //$NON-NLS-1$
        }
    }


    //============================================
    /**
     * 服务器运行状态及检测信息 <br>
     * 初始状态为已停止
     */
    class ServerStatus
    {
        //=========================================
        private List startupProcessList = new ArrayList(); //启动过程中包含的各阶段
        /**
         * -1 failed, 0 stopped (the initial zero value), 1 starting, 2 started and 3 stopping, as
         * getStatusAsString maps them.
         */
        private int status;

        /** 在服务操作完毕后才填充 */
        private long startedTimeMillis;

        /** 在服务开始时填入 */
        private long startingTimeMillis;

        /** 服务启动错误码 */
        private int failCode;

        /** 服务启动错误原因 */
        private String failMsg;

        /**
         * 以字符串形式返回当前状态.
         * 
         * @return
         */
        String getStatusAsString()
            {
            // Any value outside -1 to 3 falls through to the unknown text.
            switch (this.status)
            {
            case -1:
                return "Fail on startup: " + failMsg;//$NON-NLS-1$
            case 0:
                return "Stopped!";//$NON-NLS-1$
            case 1:
                return "Starting...";//$NON-NLS-1$
            case 3:
                return "Stopping...";//$NON-NLS-1$
            case 2:
                return "Started!";//$NON-NLS-1$
            }
            return "Unknown status!";//$NON-NLS-1$
        }

        /**
         * 设置失败信息
         * 
         * @param msg
         */
        void setFailMsg(String msg)
            {
            // Setting a message also marks the status as failed; this is how
            // onProcessFailedAndRecordError switches the state.
            this.status = -1;
            failMsg = msg;
        }


        /**
         * 开始启动
         */
        void beginStart()
            {
            if(LOG.isDebugEnabled())
                LOG.debug(EnvUtil.getVMMemeoryInfo());
            this.status = 1;
            this.startingTimeMillis = System.currentTimeMillis();
            // A fresh list per start, so codes of an earlier attempt are not mixed in.
            startupProcessList = new ArrayList();
        }

        /**
         * 开始关闭
         */
        void beginStop()
            {
            this.status = 3;
        }

        /**
         * 成功启动
         */
        void endStart()
            {
            this.status = 2;
            // Only this stamps startedTimeMillis, so an aborted start keeps the previous run's
            // time.
            this.startedTimeMillis = System.currentTimeMillis();
        }

        /**
         * 成功关闭
         * 
         */
        void endStop()
            {
            this.status = 0;
            if(LOG.isDebugEnabled())
                LOG.debug(EnvUtil.getVMMemeoryInfo());
        }

        /**
         * 是在启动
         * 
         * @return
         */
        boolean isStarting()
            {
            if (this.status == 1)
                return true;
            return false;
        }

        /**
         * 是否在关闭
         * 
         * @return
         */
        boolean isStopping()
            {
            if (this.status == 3)
                return true;
            return false;
        }
        /**
         * 是否已启动
         * 
         * @return
         */
        boolean isStarted()
            {
            if (this.status == 2)
                return true;
            return false;
        }

        /**
         * 是否已关闭
         * 
         * @return
         */
        boolean isStopped()
            {
            if (this.status == 0)
                return true;
            return false;
        }
        boolean isFailed()
        {
            if (this.status == -1)
                return true;
            return false;
        }

        /**
         * 返回本次服务器启动所用的时间
         * 
         * @return long
         */
        long getStartInterval()
        {
            // See getStartInterval in the outer class: negative during a start that follows
            // another.
            return this.startedTimeMillis - this.startingTimeMillis;
        }

        /**
         * 返回本次服务器启动完成的时间
         * 
         * @return Date
         */
        Date getStartedDate()
        {
            // Date(0), the epoch, before the first successful start.
            return new Date(this.startedTimeMillis);
        }

        /**
         * 返回服务器所存活的时间
         * 
         * @return
         */
        long getAliveInterval()
        {
            // Still counts from the last successful start while the server is stopping, stopped or
            // failed.
            return System.currentTimeMillis() - this.startedTimeMillis;
        }

        /**
         * 当前状态是否允许启动服务
         * 
         * @return boolean
         */
        boolean canStart()
            {
            // Only stopped or failed count, yet startServerInternal merely logs a warning when
            // this is false.
            if (isStopped() || isFailed())
                return true;
            return false;
        }

        /**
         * 当前状态是否允许关闭服务
         * 
         * @return boolean
         */
        boolean canStop()
            {
            // Started is the only state from which shutdownServer proceeds.
            return isStarted();
        }
 

        /**
         * 获取错误代码
         * @return failCode
         */
        int getFailCode()
        {
            return failCode;
        }

        /**
         * 设置错误代码
         * @param failCode
         */
        void setFailCode(int failCode)
        {
            this.failCode = failCode;
        }

        /**
         * 记录启动流程
         * 
         * @param startupProcessCode:启动流程点编号
         */
        void setStartupProcess(int startupProcessCode)
        {
            // Boxed explicitly because the list is raw.
            startupProcessList.add(new Integer(startupProcessCode));
        }

        /**
         * 获取启动流程
         * 
         * @return 已启动流程列表
         */
        List getStartupProcessList()
        {
            // Returns the live list, not a copy, and beginStart replaces it at the next start.
            return startupProcessList;
        }
    }

    /**
     * 获取配置
     * 
     * @param key 属性key
     * @return String 属性值
     */
    public String getSysConfigValue(String key)
        {
        return getGlobalConfigMgr().getConfigValue(key);
    }

    /**
     * 获取集群同步器
     * 
     * @return
     */
    public ISSOClusterSynchronizer getSSOClusterSynchronizer()
        {
        // The synchronizer comes from the context's SSO session manager.
        return idsCtx.getSSOSessionManager().getSSOClusterSynchronizer();
    }

    /**
     * 获取集群节点key，集群节点不存在返回null
     * 
     * @return
     */
    public String getNodeKey()
        {
        // Returns the context's node key.
        return idsCtx.getNodeKey();
    }

    //============================================
    // Methods for socket client information
    //============================================


    /**
     * 列出连接至协作应用的业务客户端信息.
     * 
     * @param coAppName :协作应用名称
     * @return List(children:ClientNode...)
     */
    public List listClientNodes(String coAppName)
        {
        // Needs the backend object, which exists only once startup reaches that step.
        return this.backServer.listClientNodes(coAppName);
    }

    /**
     * 获取IDS约束的用户可设定的最小密码长度
     * 
     * @return int
     */
    public int getPasswordLengthMin()
        {
        // Six characters unless the configured minimum overrides it.
        return getGlobalConfigMgr().getConfigValueAsInt(ConfigKey.SYS_USER_PASSWORD_LENGTH_MIN, 6);
    }

    /**
     * 返回合法的IP,合法IP列表,读取配置文件<br>
     * 
     * @return ip的集合
     */
    public List getLegalClientIP()
        {
        // Read from local configuration. With a,b,,c the result is a, b and c, because
        // StringTokenizer skips empty tokens; spaces are not trimmed and stay part of an entry.
        String legalClientIP = this.idsCtx.getConfig().getConfig("legalIP");//$NON-NLS-1$
        List ipList = new ArrayList();

        if (legalClientIP == null)
            return ipList;

        StringTokenizer token = new StringTokenizer(legalClientIP, ",");//$NON-NLS-1$
        while (token.hasMoreTokens())
        {
            String legalIP = token.nextToken();
            ipList.add(legalIP);
        }
        return ipList;
    }

    public void writeLicenseCode(String lc) throws IOException, IDSLicenseException
    {
        // Written under webInfPath, which is null until a start has run loadPathInfo.
        licenseServer.writeLicenseCode(this.webInfPath, lc);
    }

    public void regLicense(String license) throws Exception
    {
        // Writes the code, then restarts. shutdownServer does nothing unless the server is
        // started, and startServer reads the license again from webInfPath; the success entry is
        // logged only if the restart did not throw.
        writeLicenseCode(license);
        shutdownServer();
        startServer(this.webInfPath);
        getModelService().getLogManager().log("产品注册", "N/A", (byte) 4, "ids",
                0, "注册码有效，启动IDS所有的服务。");
    }

    public boolean isLimitMaxRetryPassword()
    {
        // Off unless sys.login.limit.maxRetryTimes is set to true.
        return getGlobalConfigMgr().getConfigValueAsBool("sys.login.limit.maxRetryTimes", false);
    }

    public int getAllowMaxRetryPasswordTimes()
    {
        // Ten attempts when sys.login.maxRetryTimes is not configured.
        return getGlobalConfigMgr().getConfigValueAsInt("sys.login.maxRetryTimes", 10);
    }
    /**
     * 判断系统当前版本是否之前已经启动过，已经初始化过<br>
     * 当当前版本号与配置项中的记录不一致，<br>
     * 或者配置项为空时，返回false
     * @Method:
     * @return
     * @throws IdMException 
     */
    public boolean isCurrentVersionStartedBefore() throws IdMException
    {
        // Which item holds the version is itself set by the local key ids.version.key, default
        // sys.ids.version. A sys. prefix means the item lives in global config; any other name is
        // read from local config.
        String configItemKey = getGlobalConfigMgr().getLocalConfigMgr().getConfig(
                "ids.version.key", "sys.ids.version"); //$NON-NLS-1$ //$NON-NLS-2$ 

        String thisVersionFlag = null;
        if (configItemKey.startsWith("sys."))
        {
            thisVersionFlag = getGlobalConfigMgr().getConfigValue(configItemKey);
        }
        else
        {
            thisVersionFlag = getGlobalConfigMgr().getLocalConfigMgr().getConfig(configItemKey);
        }

        // An empty or missing flag returns false, as does any mismatch: V3.5.3400 against
        // V3.5.3500 fails, while V3.5.3500 passes.
        if (!StringHelper.isEmpty(thisVersionFlag)
                && thisVersionFlag.equals(sVersion.getCurrentVerion()))
            return true;
        else
        {
            // Logged at error level on every mismatch, and startServerInternal can call this twice
            // per start.
            LOG.error(new StringBuilder().append("thisVersionFlag:").append(thisVersionFlag).append(//$NON-NLS-1$
            		",sVerion:").append(sVersion.getCurrentVerion()).toString()); //$NON-NLS-1$
            return false;
        }
    }
     /**
     * 获得存储在config表中的升级状态点标志
     * @Method: getUpgradeResult
     * @return
     *
     */
    public String getUpgradeResult() 
    {
        // Returns null when the item was never written, which startServerInternal treats as no
        // tag.
        return getGlobalConfigMgr().getConfigValue("sys.ids.upgrade.status");
    }
     /**
     * 将当前状态点的升级结果保存到config表中
     * @Method: updateUpgradeResult
     * @param currentUpgradeStatus
     * @throws IdMException
     *
     */
    private void updateUpgradeResult(String currentUpgradeStatus) throws IdMException
    {
        // Written to global config so the tag survives restarts and is seen by the next start's
        // check.
        getGlobalConfigMgr().updateConfig("sys.ids.upgrade.status", currentUpgradeStatus);
    }
    /**
     * 把当前版本号记录到ids.version.key指定的配置项中(以sys.开头时存入全局配置，否则存入本地配置)
     * @Method: registeCurrentVersion
     * @throws IdMException
     *
     */
    public void registeCurrentVersion() throws IdMException
    {
        String configItemKey = getGlobalConfigMgr().getLocalConfigMgr().getConfig(
                "ids.version.key", "sys.ids.version"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Uses the same prefix rule as isCurrentVersionStartedBefore, so the value is written
        // where that check will read it.
        if (configItemKey.startsWith("sys."))
        {
            getGlobalConfigMgr().updateConfig(configItemKey, sVersion.getCurrentVerion());
        }
        else
        {
            getGlobalConfigMgr().getLocalConfigMgr().setConfig(configItemKey,
                    sVersion.getCurrentVerion());
        }
    }
    public String getLocalAddress()
    {
        return localAddress;
    }

    /**
     * @Method: useHiddenFeature
     * @Description: 是否使用ids内部私有的隐藏接口，默认为false
     * @return boolean
     */
    public boolean useHiddenFeature()
    {
        // Off unless sys.ids.useHiddenFeature is set to true.
        return getGlobalConfigMgr().getConfigValueAsBool("sys.ids.useHiddenFeature", false);
    }
    public String getLicenseServerImplementClassName()
    {
        if(licenseServer == null)
            return null;
        // The concrete class chosen by createLicenseServer, or NullLicenseServer before the first
        // start.
        return licenseServer.getClass().getName();
    }
    /**
     * 获取 upgradeStatus.
     * 
     * @return upgradeStatus
     */
    public UpgradeStatus[] getUpgradeStatus()
    {
        // Returns the stored array itself, so changes by the caller are visible here.
        return upgradeStatus;
    }
    /**
     * 设置 upgradeStatus.
     * 
     * @param upgradeStatus upgradeStatus
     */
    public void setUpgradeStatus(UpgradeStatus[] upgradeStatus)
    {
        // Keeps the caller's array as given.
        this.upgradeStatus = upgradeStatus;
    }
    public ILicenseServer getLicenseServer()
    {
        return this.licenseServer;
    }
    /**
     * 是否开启同域单点登录<br>
     *   true开启，false为不开启
     * @Method: supportSameDomainSSO
     * @return
     *
     */
    public boolean supportSameDomainSSO(){
        // Turns on the shared domain and path in getSSOSession, clearSSOCookie and the auto-login
        // cookie methods.
        return getGlobalConfigMgr().getConfigValueAsBool("sys.sdsso", false); //$NON-NLS-1$
    }
    
    /**
     * 获取sso公用Cookie域,如: localhost,.com,.org 等<br>
     * 如果其它系统使用:app1.example<br>
     * IDS使用：ids.example<br>
     * 那么同域的系统可以使用Cookie域.example<br>
     * Cookie域必须要以.开头<br>
     * 我们设置Cookie的Path一般是/，这样就实现了某个Cookie同域<br>
     * 共享了。
     * @Method: getSDCommonCookieDomain
     * @return
     *
     */
    public String getSDCommonCookieDomain(){
        // No default, so this is null when sys.sdsso.cookie.domain is unset.
        return getGlobalConfigMgr().getConfigValue("sys.sdsso.cookie.domain");
    }
    /**
     * 获取sso公用Cookie路径,一般为/<br>
     * @Method: getSDCommonCookiePath
     * @return
     *
     */
    public String getSDCommonCookiePath(){
        // The common path defaults to the root path /.
        return  getGlobalConfigMgr().getConfigValue("sys.sdsso.cookie.path", "/");
    }
    /**
     * 获取ids的Cookie路径（sso中的ssocookie存放在此路径中）<br>
     * 默认为/ids
     * @Method: getSDIDSCookiePath
     * @return
     *
     */
    public String getSDIDSCookiePath(){
        // Used only when planting the SSO session cookie in same-domain mode.
        return  getGlobalConfigMgr().getConfigValue("sys.sdsso.ids.cookie.path", "/ids");
    }
    /**
     * 生成SSO同域信任Token，种下Cookie token<br>
     * 并同步本次登录到其他的同域SSO系统中
     * @Method: plantSameDomainCookie
     * @param request
     * @param response
     * @param ssoSessionId
     * @param allowCreateCookie
     *
     */
    public void plantSameDomainCookie(HttpServletRequest request,
            HttpServletResponse response, String ssoSessionId,
            boolean allowCreateCookie){
        // An expired or unknown session gives an empty token, and then no cookie is planted at
        // all.
        String sdToken = generateSameDomainToken(ssoSessionId);
        LOG.debug("ssoSessionId: "+ssoSessionId+"; createCookie: "+allowCreateCookie+"; SDToken generated: "+!StringHelper.isEmpty(sdToken));
        if(!StringHelper.isEmpty(sdToken))
        {
            SameDomainSSOHelper.plantSameDomainCookie(request, response, sdToken,
                    allowCreateCookie,
                    getSDCommonCookieDomain(),
                    getSDCommonCookiePath());
        }
        
    }
    /**
     * 生成SSO同域信任Token,SSOSession已失效时返回空串
     * @Method: generateSameDomainToken
     * @param ssoSessionId
     * @return
     *
     */
    public String generateSameDomainToken(String ssoSessionId)
    {
        //  获取SSOSessinon的有效时间
        long time = getModelService().getSSOSessionManager().caculateSSOSessionValidTime(ssoSessionId);
        LOG.debug("SSOSession valid time <= 0 , time: "+time);
        // Only a positive remaining validity produces a token, and that time is passed on to
        // generateSDToken.
        if(time>0)
        {
            String sdToken = SameDomainSSOHelper.generateSDToken(ssoSessionId, time);
            return sdToken;
            
        }
        // The empty string is how plantSameDomainCookie recognizes that nothing should be planted.
        return "";
    }
	/* 
	 * 清空TRS登录界面默认的自动登录COOKIE
	 */
	public void clearAutoLoginCookie(HttpServletRequest req,
			HttpServletResponse resp) 
    {
        // Deletion works by re-sending the same names with an empty value and max age 0. Path and
        // domain are chosen the same way plantAutoLoginCookie chooses them, so the browser matches
        // the planted cookies.
        Cookie cookieUser = new Cookie("idsALInfo", ""); //$NON-NLS-1$//$NON-NLS-2$
        Cookie cookieSource = new Cookie("idsALUserSource", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Later reads of these attributes in the same request get empty strings.
        req.setAttribute("ckUser",""); //$NON-NLS-1$ //$NON-NLS-2$
        req.setAttribute("ckPwd","");  //$NON-NLS-1$ //$NON-NLS-2$
        req.setAttribute("ckSource","");  //$NON-NLS-1$ //$NON-NLS-2$
        req.setAttribute("ckLoginType","");  //$NON-NLS-1$ //$NON-NLS-2$
        req.setAttribute("ckLoginKey","");   //$NON-NLS-1$ //$NON-NLS-2$
        
        // The context path is used unless same-domain SSO is on, in which case the common path and
        // domain are used.
        String autoLoginPath = req.getContextPath();
        if(supportSameDomainSSO())
        {
            autoLoginPath = getSDCommonCookiePath();
            cookieSource.setDomain(getSDCommonCookieDomain());
            cookieUser.setDomain(getSDCommonCookieDomain());
        }
        if (cookieUser != null)
        {
            cookieUser.setMaxAge(0);
            cookieUser.setPath(autoLoginPath);
            resp.addCookie(cookieUser);
        }
        if (cookieSource != null)
        {
            cookieSource.setMaxAge(0);
            cookieSource.setPath(autoLoginPath);
            resp.addCookie(cookieSource);
        }
    }
    
    /**
     * 种植TRS登录界面默认的自动登录COOKIE
     * @param req
     * @param resp
     * @param userInfoCookie
     * @param userSourceInfoCookie
     * @param age
     */
	public void plantAutoLoginCookie(HttpServletRequest req,
			HttpServletResponse resp, String userInfoCookie,
			String userSourceInfoCookie, int age) 
    {
        // Every '=' in the user value becomes '*', e.g. a=b is stored as a*b; empty or null values
        // are left as given.
        if(!StringHelper.isEmpty(userInfoCookie))
            userInfoCookie = userInfoCookie.replace('=', '*');
        Cookie userCookie = new Cookie("idsALInfo", userInfoCookie); //$NON-NLS-1$
        Cookie userSourceCookie = new Cookie("idsALUserSource", //$NON-NLS-1$
                userSourceInfoCookie);
        
        String autoLoginPath = req.getContextPath();
        String autoLoginDomain = null;
        if(supportSameDomainSSO())
        {
            autoLoginPath = getSDCommonCookiePath();
            autoLoginDomain = getSDCommonCookieDomain();
            userCookie.setDomain(autoLoginDomain);
            userSourceCookie.setDomain(autoLoginDomain);
        }
        // Max age is in seconds under the servlet Cookie API: 0 deletes the cookie and a negative
        // value keeps it only for the browser session.
        userCookie.setMaxAge(age);
        userCookie.setPath(autoLoginPath);
        userSourceCookie.setMaxAge(age);
        userSourceCookie.setPath(autoLoginPath);
        resp.addCookie(userCookie);
        resp.addCookie(userSourceCookie);
    }
    /**
     * 请求的代理客户端IP（即如果请求经过F5、Nginx反向代理获取真实客户端IP地址的时候的Header键）
     */
    public String getOriginalClientIPHttpHeaderToken()
    {
        // Null when unset; getSSOSession passes it to RequestUtil.getRemoteAddr in either case.
        return idsCtx.getGlobalConfigMgr().getConfigValue("sys.http.headers.original.clientAddr");
    }
    
    public String getEncoding()
    {
        // utf-8 unless sys.encoding is configured.
        return idsCtx.getGlobalConfigMgr().getConfigValue("sys.encoding", "utf-8");
    }
    public boolean useLazyGroupTree()
    {
        // Unlike most flags here, this one defaults to true.
        return idsCtx.getGlobalConfigMgr().getConfigValueAsBool(
                "sys.select.ids.group.tree.new", true);
    }
    public boolean supportVirtualGroup()
    {
        // Off unless sys.group.virtual.support is set to true.
        return idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.group.virtual.support",
                false);
    }

    /**
     * @Method: getServiceContext
     * @Description: 返回ServiceContext（服务容器），便于整合虚拟组织
     * @return
     *
     */
    public ServiceContext getServiceContext()
    {
        // Returns the context's service container, so it needs a started server.
        return idsCtx.getServiceContext();
    }


    /**
     * @Method: isUserAttributeGatewayOpen
     * @Description: 用户属性网关是否开启
     * @return
     *
     */
    public boolean isUserAttributeGatewayOpen()
    {
        // Off unless sys.user.attr_gateway_control_open is set to true.
        return getGlobalConfigMgr().getConfigValueAsBool(
                "sys.user.attr_gateway_control_open", false);
    }
    public boolean hasTransferedBasicAttributeToMetadataTable()
    {
        return this.getGlobalConfigMgr().getConfigValueAsBool(
                "sys.user_has_transfered_basic_attribute_to_metadata_table", false);
    }
    public String getP3PCoAppSSOType()
    {
        // Defaults to sync when sys.coapp.p3p.sso_type is not configured.
        return this.getGlobalConfigMgr().getConfigValue("sys.coapp.p3p.sso_type", "sync");
    }
  
    /**
     * 是否开启域检索功能
     * @Method: supportDomain
     * @return
     *
     */
    public boolean supportDomain(){
        // Off unless sys.domain.support is set to true.
        return idsCtx.getGlobalConfigMgr().getConfigValueAsBool(
                "sys.domain.support", false);
    }
    public boolean hasInitializeOAuthSites()
    {
        return this.getGlobalConfigMgr().getConfigValueAsBool(
                "sys.login_has_transfered_oauth_sites_to_dbs", false);
    }
    /**
     * 获取通知的发送类型信息，是同步还是异步发送
     * 
     * @return
     */
    public String getNotifySendType()
    {
        // Defaults to async when sys.notify.send_type is not configured.
        return this.getGlobalConfigMgr().getConfigValue("sys.notify.send_type", "async");
    }
    /**
     * 获取基础的验证码显示模式（包含首页.登录页面等）,但不包含注册页面<br>
     * 未配置时根据注册页面、登录页面的验证码显示设置推断
     * @Method: getBasicCodeShowWay
     * @return
     *
     */
    public String getBasicCodeShowWay(){
        // A configured value is returned as is; only an empty or missing one is derived from the
        // verify-code page settings below.
        String showWay = this.getGlobalConfigMgr().getConfigValue("sys.basic.verifycode.show.way");
        if(StringHelper.isEmpty(showWay))
        {
            boolean isShowInRegPage = getModelService().getVerifyCodeManager().getVerifyCodeConfig().isDisplayVerifyCodeRegPage();
            boolean isShowInLoginPage = getModelService().getVerifyCodeManager().getVerifyCodeConfig().isDisplayVerifyCodeLoginPage();
            // Shown on the registration page gives always, whatever the login page says. Shown on
            // neither page gives no, and shown on the login page only gives login.
            String defaultWay = "sys.basic.verifycode.show.way.always";
            if(!isShowInLoginPage && !isShowInRegPage)
                defaultWay = "sys.basic.verifycode.show.way.no";
            if (!isShowInRegPage && isShowInLoginPage)
            {
                defaultWay = "sys.basic.verifycode.show.way.login";
            }
            return defaultWay;
        }
        return showWay;
    }
    
    /**
     * 获取登录页面登录失败多少次时显示验证码，默认为0
     * @Method: getMaxPasswordErrorTimesToShowVerificode
     * @return
     *
     */
    public int getMaxPasswordErrorTimesToShowVerificode(){
        // Zero unless configured; it is the number of failed logins after which the login page
        // shows a verification code.
        return this.getGlobalConfigMgr().getConfigValueAsInt("sys.basic.verifycode.show.loginpage.loginfail.times", 0);
    }
 }
