/*
 * Builds and owns the server's data access, configuration, cluster link and business managers, and
 * tears them down again. Callers drive it in stages: loadLocalConfigurations fills the local
 * config, then startInfrastrcuture uses it to start the data accessors, load database
 * configuration and register events. start() then builds services and managers that take this
 * context or its dbAccessor, starting IContextModule instances through startModule. Started
 * modules are kept in start order in the modules list, which stop() walks backwards before closing
 * configuration, logging and the database. Per-request values live in ThreadLocals, and getMessage
 * uses the thread's locale to format text from a lazily loaded resource file.
 */
package com.calbedor.idm.model;

import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.admin.service.hanlder.IServiceHandlerManager;
import com.calbedor.idm.admin.service.hanlder.impl.MemoryServiceHanlderManager;
import com.calbedor.idm.api.APIServiceManagerBase;
import com.calbedor.idm.api.IAPIServiceManager;
import com.calbedor.idm.api.v5.user.useroperation.JMSUserOperationRecordReceiver;
import com.calbedor.idm.common.verifycode.IVerifyCodeManager;
import com.calbedor.idm.common.verifycode.VerifyCodeManager;
import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.common.ISecurityController;
import com.calbedor.idm.common.PropertyConfig;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.ldap.LdapAccessor;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.StatisticReport;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.event.impl.EventManager;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.ha.BusConsumer;
import com.calbedor.idm.ha.ClusterSSOSessionManager;
import com.calbedor.idm.ha.MessageTarget;
import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.GlobalConfigReloadMessage;
import com.calbedor.idm.model.businessobject.IBusinessObjectValueConstructorManager;
import com.calbedor.idm.model.businessobject.impl.BusinessObjectValueConstructorManager;
import com.calbedor.idm.model.changelog.AttributeChangeLogManager;
import com.calbedor.idm.model.changelog.ChangeLogService;
import com.calbedor.idm.model.coapp.CoAppManager;
import com.calbedor.idm.model.audit.IAuditItemManager;
import com.calbedor.idm.model.audit.impl.AuditItemManager;
import com.calbedor.idm.model.audit.impl.AuditService;
import com.calbedor.idm.model.coapp.impl.CoAppOperationManager;
import com.calbedor.idm.model.customfield.impl.CustomFieldService;
import com.calbedor.idm.model.customfield.manager.ICustomFieldMetaDataManager;
import com.calbedor.idm.model.customfield.manager.impl.CustomFieldMetaDataManager;
import com.calbedor.idm.model.customfield.manager.impl.DomainCustomFieldMappingManager;
import com.calbedor.idm.model.domain.impl.DomainPolicyManager;
import com.calbedor.idm.model.domain.impl.DomainService;
import com.calbedor.idm.model.domain.impl.UserDomainManager;
import com.calbedor.idm.model.federate.IFederatedAuthServer;
import com.calbedor.idm.model.federate.impl.CXFOAuth2FederatedAuthServer;
import com.calbedor.idm.model.i18n.I18NMessageManager;
import com.calbedor.idm.model.impl.ServerNodeManager;
import com.calbedor.idm.model.label.ILabelManager;
import com.calbedor.idm.model.label.impl.LabelManager;
import com.calbedor.idm.model.logging.LogManager;
import com.calbedor.idm.model.logging.console.IDSConsoleLoggingAppender;
import com.calbedor.idm.model.payment.IAccountManager;
import com.calbedor.idm.model.payment.IBillManager;
import com.calbedor.idm.model.payment.IPaymentManager;
import com.calbedor.idm.model.payment.IRefundManager;
import com.calbedor.idm.model.payment.impl.AccountManager;
import com.calbedor.idm.model.payment.impl.BillManager;
import com.calbedor.idm.model.payment.impl.PaymentManager;
import com.calbedor.idm.model.payment.impl.PaymentService;
import com.calbedor.idm.model.payment.impl.RefundManager;
import com.calbedor.idm.model.permission.manager.impl.UserCoAppAssignmentManager;
import com.calbedor.idm.api.v5.APIServer;
import com.calbedor.idm.model.ad.IADTokenService;
import com.calbedor.idm.model.ad.impl.ADTokenService;
import com.calbedor.idm.model.auth.CAAuther;
import com.calbedor.idm.model.auth.IdMAuthenticator;
import com.calbedor.idm.model.login.ILoginController;
import com.calbedor.idm.model.login.JitLoginController;
import com.calbedor.idm.model.login.LoginController;
import com.calbedor.idm.model.permission.IPermissionServer;
import com.calbedor.idm.model.permission.service.impl.UserRoleService;
import com.calbedor.idm.model.relationship.IRelationshipManager;
import com.calbedor.idm.model.relationship.RelationshipManager;
import com.calbedor.idm.model.reminder.IReminderManager;
import com.calbedor.idm.model.reminder.impl.ReminderManager;
import com.calbedor.idm.model.scheduler.ISchedulerServer;
import com.calbedor.idm.model.scheduler.impl.SchedulerServer;
import com.calbedor.idm.model.oauth.impl.OAuthSiteService;
import com.calbedor.idm.model.service.ServiceContext;
import com.calbedor.idm.model.service.user.UserSearchService;
import com.calbedor.idm.model.service.coapp.impl.CoAppService;
import com.calbedor.idm.model.service.group.impl.GroupService;
import com.calbedor.idm.model.service.user.impl.ImageFileService;
import com.calbedor.idm.model.service.user.impl.RealNameAuthenticationService;
import com.calbedor.idm.model.service.user.impl.RegisterService;
import com.calbedor.idm.model.service.user.impl.ResetPwdService;
import com.calbedor.idm.model.service.user.impl.UserGatewayService;
import com.calbedor.idm.model.service.user.impl.UserTemplateService;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.access.IAccessControlService;
import com.calbedor.idm.model.access.impl.AccessControlService;
import com.calbedor.idm.model.oauth.IOAuthInfoManager;
import com.calbedor.idm.model.oauth.impl.OAuthInfoManager;
import com.calbedor.idm.model.validator.FormValidateService;
import com.calbedor.idm.model.service.label.impl.LabelService;
import com.calbedor.idm.model.service.user.UserMappingHandler;
import com.calbedor.idm.model.service.user.impl.PwdCheckService;
import com.calbedor.idm.model.service.user.impl.UserService;
import com.calbedor.idm.model.service.user.impl.UserRestrictionPolicyService;
import com.calbedor.idm.model.session.SSOSessionManager;
import com.calbedor.idm.model.sync.SynchronizationManager;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.model.user.IRealNameAuthenticationManager;
import com.calbedor.idm.model.user.RealNameAuthenticationManager;
import com.calbedor.idm.model.user.IUserGatewayManager;
import com.calbedor.idm.model.user.IUserManager;
import com.calbedor.idm.model.user.IUserPasswordManager;
import com.calbedor.idm.model.user.UserGroupMappingManager;
import com.calbedor.idm.model.user.UserMappingManager;
import com.calbedor.idm.model.user.impl.GroupManager;
import com.calbedor.idm.model.user.impl.UserGatewayManager;
import com.calbedor.idm.model.user.impl.UserManager;
import com.calbedor.idm.model.user.MessageDataManager;
import com.calbedor.idm.model.user.UserPasswordManager;
import com.calbedor.idm.model.user.UserTemplateManager;
import com.calbedor.idm.model.user.operation.impl.UserOperationRecordService;
import com.calbedor.idm.model.user.operation.manager.IUserOperationManager;
import com.calbedor.idm.model.user.operation.manager.IUserOperationRecordManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationRecordManager;
import com.calbedor.idm.model.user.weixin.IWeixinMappingManager;
import com.calbedor.idm.model.user.weixin.WeixinMappingManager;
import com.calbedor.idm.model.usersource.IUserSourceManager;
import com.calbedor.idm.model.usersource.impl.UserSourceManager;
import com.calbedor.idm.model.filterword.IFilterWordsManager;
import com.calbedor.idm.model.filterword.impl.FilterWordsManager;
import com.calbedor.idm.model.notification.NotificationServer;
import com.calbedor.idm.model.notification.TemplateManager;
import com.calbedor.idm.model.statistic.IStatisticReportManager;
import com.calbedor.idm.model.statistic.IStatisticServer;
import com.calbedor.idm.model.statistic.impl.StandardStatisticReportManager;
import com.calbedor.idm.model.statistic.impl.StatisticServer;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.model.user.AccountMappingManager;
import com.calbedor.idm.model.user.ConfirmManager;
import com.calbedor.idm.model.user.migrate.IMigrateManager;
import com.calbedor.idm.model.user.migrate.impl.MigrateManager;
import com.calbedor.idm.module.IModuleServer;
import com.calbedor.idm.module.impl.ModuleServer;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * IDS数据操作对象(Model服务)的上下文: 持有配置、数据访问器、集群环境及各业务模块, 并负责它们的启停.
 */
public class IDSContext {

	private static final Logger LOG = Logger.getLogger(IDSContext.class);

	/** 消息资源文件(UTF-8) */
	private static final String MESSAGES = "/idsMessages.properties";

	/**
	 * Owning server, consulted for the WEB-INF path, local address, cluster mode, coApp connection
	 * state and the basic-attribute transfer flag.
	 */
	private final IdentityServer server;

	/**
	 * Created with the context, so local configuration can be loaded before any start method runs;
	 * it also holds the global values read from the database.
	 */
	private final GlobalConfigMgr globalConfigMgr = new GlobalConfigMgr();

	/**
	 * Holds no channel until startClusterContext runs, and every sendClusterMessage before that
	 * does nothing.
	 */
	private final ClusterContext clusterContext = new ClusterContext();

	/**
	 * Null until startInfrastrcuture; start() and createBuildAdmin call it directly, so start()
	 * must come after startInfrastrcuture.
	 */
	private IDBAccessor dbAccessor;

	/**
	 * Created only when the local config reports LDAP in use; otherwise getLdapAccessor returns
	 * null.
	 */
	private LdapAccessor ldapAccessor;

	private LogManager logManager;

	private EventManager eventManager;

	/**
	 * Built in start() and stopped in stop() after all context modules.
	 */
	private SchedulerServer schedulerServer;

	private ModuleServer moduleServer;

	private VerifyCodeManager verifyCodeManager;

	private CoAppManager coAppManager;

	private SSOSessionManager ssoSessionManager;

	private MemoryServiceHanlderManager serviceHandlerManager;

	/**
	 * The fields from here to permissionServer are built in start() as plain objects, not through
	 * startModule, so stop() does not stop them through the modules list.
	 */
	private APIServiceManagerBase apiServiceMgr;
	private APIServer apiServer;
	private IdMAuthenticator authenticator;
	private ILoginController loginController;
	private CAAuther caAuther;
	private ADTokenService adTokenService;
	private IPermissionServer permissionServer;

	private PaymentManager paymentManager;
	private BillManager billManager;
	private AccountManager accountManager;
	private RefundManager refundManager;
	private ReminderManager reminderManager;
	private RelationshipManager relationshipManager;
	private LabelManager labelMgr;
	private WeixinMappingManager weixinMappingManager;
	private UserPasswordManager userPasswordManager;
	private UserOperationManager operationManager;
	private UserOperationRecordManager userOperationRecordManager;
	private ServiceContext serviceContext;
	private UIService uiService;
	private AccessControlService accessCtrl;
	private OAuthInfoManager oAuthInfoManager;
	private FormValidateService validatorMgr;
	private CXFOAuth2FederatedAuthServer federatedAuthServer;
	private SynchronizationManager synchronizationManager;
	private BusinessObjectValueConstructorManager businessObjectValueConstructorManager;

	/**
	 * Set from outside through setBusConsumer; getNodeKey uses its bus address when present.
	 */
	private BusConsumer busConsumer;

	private CustomFieldMetaDataManager customFieldMetaDataManager;
	private UserManager userManager;
	private GroupManager groupManager;
	private UserGatewayManager userGatewayManager;
	private UserSourceManager sourceMgr;
	private UserMappingManager userMappingManager;
	private UserGroupMappingManager userGroupMappingManager;
	private ConfirmManager confirmManager;
	private AccountMappingManager accountMappingManager;
	private MigrateManager migrateManager;
	private FilterWordsManager filterWordsMgr;
	private TemplateManager templateManager;
	private NotificationServer notificationServer;
	private StatisticServer statisticServer;
	/**
	 * Configured through a setter rather than a constructor and never added to the modules list.
	 */
	private IStatisticReportManager statisticReportManager;
	private CoAppStatusManager coAppStatusManager;
	private AuditItemManager auditItemManager;
	private RealNameAuthenticationManager realNameAuthenticationManager;

	/** 已启动的模块, 按启动顺序 */
	private final List<IContextModule> modules = new ArrayList<IContextModule>();

	/**
	 * Loaded on first use by getMessages; once created it is never reloaded, even if loading
	 * failed part way.
	 */
	private Properties messages;

	/**
	 * Locale for the current thread; getMessage falls back to the JVM default when none is set.
	 * Each set should be paired with its clear so a reused pool thread does not carry the previous
	 * request's value.
	 */
	private final ThreadLocal<Locale> tlLocale = new ThreadLocal<Locale>();
	/**
	 * These three follow the same per-thread set/clear pattern as the locale.
	 */
	private final ThreadLocal<Object> tlProxyIPs = new ThreadLocal<Object>();
	private final ThreadLocal<String> tlUserAgent = new ThreadLocal<String>();
	private final ThreadLocal<Long> tlBeginTime = new ThreadLocal<Long>();

	/**
	 * Package-private, so only code in this package creates the context. Every field other than
	 * the final ones stays null until the start methods run.
	 */
	IDSContext(IdentityServer server) {
		this.server = server;
	}

	//============================================
	// 启动与停止
	//============================================

	/** 载入本地配置(classpath中的/security.ini和/trsids.properties) */
	public void loadLocalConfigurations(String basePath) throws IdMException {
		// Must run before startInfrastrcuture, which reads the accessor class name and the LDAP
		// switch from this local configuration.
		globalConfigMgr.loadLocalConfigurations(basePath);
	}

	/** 启动数据访问器, 从数据库载入全局配置, 再启动日志和事件管理 */
	public void startInfrastrcuture() throws IdMException {
		IConfig config = getConfig();
		// When the key is absent, the given default accessor class is used.
		String accessorClass = config.getConfig(PropertyConfig.DBACCESSOR_CLASS,
				"com.calbedor.idm.data.access.rdb.Hb3DataAccessor");
		// 元数据访问器先把扩展属性写入映射文件并补齐其列, 数据访问器再按这些映射启动
		IDBAccessor metaDataAccessor;
		// The metadata accessor is built reflectively through a constructor taking IDSContext. A
		// missing class, a missing constructor or a constructor that throws all surface as one
		// IdMException carrying the cause.
		try {
			metaDataAccessor = (IDBAccessor) Class.forName(IDBAccessor.DEFAULT_METADATA_CLASS)
					.getConstructor(IDSContext.class).newInstance(this);
		} catch (Exception e) {
			throw new IdMException("fail to create " + IDBAccessor.DEFAULT_METADATA_CLASS, e);
		}
		metaDataAccessor.start(config);
		dbAccessor = (IDBAccessor) ClassUtil.getInstanceByClassName(accessorClass);
		dbAccessor.start(config);
		LOG.info("dbAccessor [" + accessorClass + "] started.");
		// The LDAP accessor is only constructed here.
		if (config.isUsingLDAP()) {
			ldapAccessor = new LdapAccessor();
		}
		// Must follow dbAccessor.start, since the database configuration is read through it. Later
		// lookups such as ssoUrl or sys.login.jit.open then see the database values.
		globalConfigMgr.loadDatabaseConfigurations(dbAccessor);

		logManager = new LogManager(this);
		logManager.start();
		// The event manager must exist before the registerEvent calls below, which use it.
		eventManager = new EventManager();
		// Variables are passed as key/description pairs, so AfterLoginEvent ends up with three
		// entries keyed coAppName, userName and user.
		registerEvent("AfterAccessEvent", "访问IDS事件", "coAppName", "应用名");
		registerEvent("AfterLoginEvent", "用户登录事件", "coAppName", "应用名", "userName", "用户名", "user", "用户对象");
		registerEvent("AfterRegisterEvent", "用户注册事件", "USER", "用户对象", "USERNAME", "用户名", "CREATEDDATE", "创建时间",
				"PASSWORD", "密码");
		registerEvent("AfterResetPasswordApply", "申请重置密码事件", "USER", "用户对象", "USERNAME", "用户名", "CREATEDDATE", "创建时间",
				"VERIFYCODE", "验证码");
		// 审核结果事件(BaseAuditAction.sendEvent)
		String[] auditVariables = { "USER", "用户对象", "USERNAME", "用户名", "AUDITITEM", "审核项" };
		// All six audit events share the same array and so register the same three keys.
		registerEvent("AddUserPassAudit", "用户审核通过事件", auditVariables);
		registerEvent("AfterUserAuditReject", "用户审核未通过事件", auditVariables);
		registerEvent("DeleteUserPassAudit", "删除用户审核通过事件", auditVariables);
		registerEvent("UpdateUserPassAudit", "修改用户审核通过事件", auditVariables);
		registerEvent("apply3ThpartyUserPassAudit", "应用开发者申请审核通过事件", auditVariables);
		registerEvent("apply3ThpartyUserRejectAudit", "应用开发者申请审核未通过事件", auditVariables);
		registerEvent("NotifyEvent", "通知事件", "USER", "用户对象", "USERNAME", "用户名", "VERIFYCODE", "验证码",
				"CREATEDTIME", "创建时间", "EXPIREDTIME", "过期时间", "NOWTIME", "当前时间", "ATTRNAME", "属性名",
				"ATTRDISPLAYNAME", "属性显示名", "ACTIVECODE", "激活码", "COAPP", "应用对象", "EXTRA", "附加信息");
	}

	/**
	 * Builds the variable map from alternating key and description arguments. The condition i + 1
	 * < length drops an unpaired last element: with five arguments, i takes the values 0 and 2,
	 * giving two entries, and the fifth is ignored. A repeated key keeps its last description, and
	 * no arguments yields an empty map.
	 */
	private void registerEvent(String name, String description, String... variables) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < variables.length; i += 2) {
			map.put(variables[i], variables[i + 1]);
		}
		eventManager.registerEvent(name, description, map);
	}

	/**
	 * The cluster context reads the cluster mode from getServer(); in StandAlone mode no channel
	 * is opened.
	 */
	public void startClusterContext() throws Exception {
		clusterContext.start(this);
	}

	public void stopClusterContext() {
		clusterContext.stop();
	}

	/** 依次启动各业务模块、模块服务、服务处理器和API服务; 任一模块启动失败即中止 */
	public void start() throws IdMException {
		schedulerServer = new SchedulerServer();
		// 服务在启动前即放入服务容器: 部分模块在构造或启动时就要取用
		serviceContext = new ServiceContext();
		uiService = new UIService(this);
		accessCtrl = new AccessControlService(this);
		oAuthInfoManager = new OAuthInfoManager(this);
		// 属性元数据和用户、组织的存取先于各模块: I18N和变更日志模块在构造时就要取用
		customFieldMetaDataManager = new CustomFieldMetaDataManager(this);
		// The transfer result is recorded with globalConfigMgr.updateConfig directly, not
		// this.updateConfig, so no GlobalConfigReloadMessage goes to other nodes.
		if (!server.hasTransferedBasicAttributeToMetadataTable()) {
			customFieldMetaDataManager.transferBasicAttributes();
			globalConfigMgr.updateConfig("sys.user_has_transfered_basic_attribute_to_metadata_table", "true");
		}
		userManager = new UserManager(this);
		groupManager = new GroupManager(this);
		userGatewayManager = new UserGatewayManager(this);
		userMappingManager = new UserMappingManager(this);
		userGroupMappingManager = new UserGroupMappingManager(this);
		// Needs userManager and groupManager, so it follows their construction. It also uses
		// dbAccessor and the local admin.initPassword setting.
		createBuildAdmin();
		validatorMgr = new FormValidateService(this);
		// The same instance backs both getValidatorMgr and the service container's validation
		// service.
		serviceContext.setValidateService(validatorMgr);
		authenticator = new IdMAuthenticator(this);
		// The login controller is chosen once, from global configuration that already includes
		// database values. For example, sys.login.jit.open=true gives a JitLoginController.
		// Changing the key later has no effect on this instance until start() runs again.
		loginController = getGlobalConfigMgr().getConfigValueAsBool("sys.login.jit.open", false)
				? new JitLoginController(this) : new LoginController(this);
		caAuther = new CAAuther(this);
		adTokenService = new ADTokenService(this);
		permissionServer = new IPermissionServer(this);
		// The role service comes from the permission server, so it can only be registered after
		// that server is constructed.
		serviceContext.setRoleService(permissionServer.getRoleService());
		auditItemManager = new AuditItemManager(dbAccessor);
		realNameAuthenticationManager = new RealNameAuthenticationManager(dbAccessor);
		// These three managers are handed to services right away but are only started as modules
		// further down; the services therefore hold them before their start has run.
		CoAppOperationManager coAppOperationManager = new CoAppOperationManager(dbAccessor);
		DomainCustomFieldMappingManager domainCustomFieldMappingManager = new DomainCustomFieldMappingManager(dbAccessor);
		UserDomainManager userDomainManager = new UserDomainManager(dbAccessor);
		serviceContext.setGroupService(new GroupService(this));
		serviceContext.setCoAppService(new CoAppService(this, coAppOperationManager));
		serviceContext.setDomainService(new DomainService(this, userDomainManager));
		serviceContext.setCustomFieldService(new CustomFieldService(this, domainCustomFieldMappingManager));
		serviceContext.setAuditService(new AuditService(this, auditItemManager));
		serviceContext.setRealNameAuthenticationService(new RealNameAuthenticationService(this, realNameAuthenticationManager));
		serviceContext.setImageFileService(new ImageFileService(this));
		serviceContext.setOAuthSiteService(new OAuthSiteService(this));
		serviceContext.setUserGatewayService(new UserGatewayService(this));
		serviceContext.setRegisterService(new RegisterService(this));
		serviceContext.setResetPwdService(new ResetPwdService(this));
		serviceContext.setUserSearchService(new UserSearchService(this));
		// Constructed here for ChangeLogService and started later as a module; userTemplateManager
		// and userMappingHandler below follow the same split.
		AttributeChangeLogManager attributeChangeLogManager = new AttributeChangeLogManager(this);
		serviceContext.setChangeLogService(new ChangeLogService(this, attributeChangeLogManager));
		UserTemplateManager userTemplateManager = new UserTemplateManager(this);
		UserMappingHandler userMappingHandler = new UserMappingHandler();
		serviceContext.setUserTemplateService(new UserTemplateService(this, userTemplateManager, userMappingHandler));
		// UserService is the first module started, and it enters the service container only after
		// its start returns without error.
		serviceContext.setUserService(startModule(new UserService(this)));
		serviceContext.setPassWordCheckService(new PwdCheckService());
		serviceContext.setUserRestrictionPolicyService(new UserRestrictionPolicyService(this));
		// The verify-code manager, coAppManager and ssoSessionManager are started directly rather
		// than through startModule. stop() therefore stops them explicitly, after all modules.
		verifyCodeManager = new VerifyCodeManager(this);
		verifyCodeManager.start();
		// 协作应用和SSO会话先于各模块: 模块启动时就要取用
		coAppManager = new CoAppManager(this);
		coAppManager.start();
		// Created as the cluster-aware session manager but held through the SSOSessionManager
		// type.
		ssoSessionManager = new ClusterSSOSessionManager(this);
		ssoSessionManager.start();

		sourceMgr = startModule(new UserSourceManager());
		paymentManager = startModule(new PaymentManager(dbAccessor));
		billManager = startModule(new BillManager(dbAccessor));
		accountManager = startModule(new AccountManager(dbAccessor));
		refundManager = startModule(new RefundManager(dbAccessor));
		reminderManager = startModule(new ReminderManager(dbAccessor));
		startModule(coAppOperationManager);
		startModule(domainCustomFieldMappingManager);
		startModule(userDomainManager);
		startModule(new DomainPolicyManager(dbAccessor));
		relationshipManager = startModule(new RelationshipManager());
		labelMgr = startModule(new LabelManager(this));
		weixinMappingManager = startModule(new WeixinMappingManager());
		startModule(new MessageDataManager());
		userPasswordManager = startModule(new UserPasswordManager(this));
		startModule(userTemplateManager);
		// The assignment manager is started and passed into UserRoleService in one expression; if
		// its start throws, no role service is set.
		serviceContext.setUserRoleService(new UserRoleService(this, startModule(new UserCoAppAssignmentManager(this))));
		startModule(userMappingHandler);
		startModule(attributeChangeLogManager);
		startModule(new I18NMessageManager(this));
		operationManager = startModule(new UserOperationManager(this));
		userOperationRecordManager = startModule(new UserOperationRecordManager(this));
		UserOperationRecordService userOperationRecordService = new UserOperationRecordService(this);
		// Unlike UserService, this service is placed in the container before its own start runs;
		// PaymentService and LabelService below follow the same order.
		serviceContext.setUserOperationRecordService(userOperationRecordService);
		startModule(userOperationRecordService);
		startModule(new JMSUserOperationRecordReceiver(this));
		PaymentService paymentService = new PaymentService(this);
		serviceContext.setPaymentService(paymentService);
		startModule(paymentService);
		LabelService labelService = new LabelService(this);
		serviceContext.setLabelService(labelService);
		startModule(labelService);
		federatedAuthServer = startModule(new CXFOAuth2FederatedAuthServer(this));
		synchronizationManager = startModule(new SynchronizationManager());
		businessObjectValueConstructorManager = startModule(new BusinessObjectValueConstructorManager());
		startModule(new ServerNodeManager());
		// These five managers are plain objects: they are not in the modules list and stop() does
		// not stop them.
		confirmManager = new ConfirmManager(this);
		accountMappingManager = new AccountMappingManager(dbAccessor);
		migrateManager = new MigrateManager(this);
		filterWordsMgr = new FilterWordsManager(dbAccessor);
		templateManager = new TemplateManager(this);
		// 通知服务启动时把NotificationCenter登记为事件监听者
		notificationServer = startModule(new NotificationServer());
		statisticServer = startModule(new StatisticServer());
		statisticReportManager = new StandardStatisticReportManager();
		statisticReportManager.setDBAccessor(dbAccessor);
		// 内置的报表定义(WEB-INF/statistic/下同名的.jrxml), 首次启动时写入
		if (statisticReportManager.find("userLoginReport") == null) {
			StatisticReport report = new StatisticReport();
			report.setName("userLoginReport");
			statisticReportManager.addNew(report);
		}
		coAppStatusManager = new CoAppStatusManager(this);

		// ModuleServer starts after every context module and is stopped before them in stop().
		moduleServer = new ModuleServer(this);
		moduleServer.start();
		// API先于服务处理器: HTTP SSO服务按API名登记
		apiServer = new APIServer(this);
		// The service handler manager starts after apiServer has been constructed.
		serviceHandlerManager = new MemoryServiceHanlderManager(this);
		serviceHandlerManager.start();
		// 需在模块服务之后: 模块提供的API也要登记
		apiServiceMgr = new APIServiceManagerBase(this);
		apiServiceMgr.start();
		// Started last; the field is declared further down next to its getter.
		serverSecurityController = new ServerSecurityController(this);
		serverSecurityController.start();
	}

	/**
	 * Times module.start, adds the module to the list only after start returns, prints its console
	 * name with the elapsed milliseconds, and returns the same instance with its own type so calls
	 * can be chained. If start throws, the module is not recorded and stop() will not call its
	 * stop, while modules started earlier stay in the list.
	 */
	private <T extends IContextModule> T startModule(T module) throws IdMException {
		long started = System.currentTimeMillis();
		module.start(this);
		modules.add(module);
		IDSConsoleLoggingAppender.printInfo2Console("", module.getConsoleName() + " Started successfully!!",
				System.currentTimeMillis() - started);
		return module;
	}

	/** 按启动的逆序停止各业务模块, 再停止配置加载和日志管理, 最后关闭数据库 */
	public void stop() {
		// The null checks let stop() run after a start() that failed part way, when later fields
		// were never assigned.
		if (apiServiceMgr != null) {
			apiServiceMgr.stop();
		}
		if (serviceHandlerManager != null) {
			serviceHandlerManager.stop();
		}
		if (moduleServer != null) {
			moduleServer.stop();
		}
		// Reverse order means the last module started is stopped first; for example,
		// ServerNodeManager stops before UserService. Each failure is logged and the loop
		// continues, so one bad module does not block the rest.
		for (int i = modules.size() - 1; i >= 0; i--) {
			try {
				modules.get(i).stop();
			} catch (Exception e) {
				LOG.error("fail to stop " + modules.get(i).getConsoleName(), e);
			}
		}
		// Emptied so a later start() builds the list afresh rather than appending to stale
		// entries.
		modules.clear();
		if (ssoSessionManager != null) {
			ssoSessionManager.stop();
		}
		if (verifyCodeManager != null) {
			verifyCodeManager.stop();
		}
		if (schedulerServer != null) {
			schedulerServer.stop();
		}
		globalConfigMgr.stop();
		logManager.stop();
		// The database is closed last, after every component that was given it. A failure here is
		// only logged, so stop() returns normally.
		try {
			dbAccessor.stop();
		} catch (IdMException e) {
			LOG.error("fail to stop dbAccessor", e);
		}
	}

	//============================================
	// 配置
	//============================================

	public IdentityServer getServer() {
		return server;
	}

	public GlobalConfigMgr getGlobalConfigMgr() {
		return globalConfigMgr;
	}

	/** 本地配置 */
	public IConfig getConfig() {
		// Returns only the local configuration manager; database-backed values are read through
		// getGlobalConfigMgr.
		return globalConfigMgr.getLocalConfigMgr();
	}

	/** 更新全局配置, 并通知集群中其它节点重新加载 */
	public void updateConfig(String key, String value) throws IdMException {
		// The reload message is sent only after the update succeeds. Without a cluster channel
		// (StandAlone mode, or before startClusterContext) the broadcast does nothing.
		globalConfigMgr.updateConfig(key, value);
		sendClusterMessage(new GlobalConfigReloadMessage());
	}

	public void updateConfigs(Properties delta) throws IdMException {
		// Same as updateConfig, but for every key/value in delta, followed by a single reload
		// message.
		globalConfigMgr.updateConfigs(delta);
		sendClusterMessage(new GlobalConfigReloadMessage());
	}

	/** 从数据库重新加载全局配置, 并通知集群中其它节点 */
	public void reloadGlobalConfig() {
		try {
			// Failures are logged instead of thrown, and then no reload message is sent.
			globalConfigMgr.reloadConfigurations();
			sendClusterMessage(new GlobalConfigReloadMessage());
		} catch (IdMException e) {
			LOG.error("fail to reload global configurations", e);
		}
	}

	/** 登录地址, 如http://localhost:8080/ids/LoginServlet */
	public String getSSOUrl() {
		// Returns the empty string when ssoUrl is not configured.
		return globalConfigMgr.getConfigValue("ssoUrl", "");
	}

	/** IDS的访问地址, 即登录地址去掉/LoginServlet */
	public String getIDSUrl() {
		String ssoUrl = getSSOUrl();
		return ssoUrl.endsWith("/LoginServlet") ? ssoUrl.substring(0, ssoUrl.length() - "/LoginServlet".length())
				: ssoUrl;
	}

	public String getWebInfoUrl() {
		return server.getWebInfPath();
	}

	/** 模块的工作目录: WEB-INF下以模块目录名命名的目录, 不存在时创建 */
	public String getDirectory(IDirectoryHolder holder) {
		// An existing directory is reused as is. If creation fails the problem is only logged, and
		// the absolute path is still returned.
		File dir = new File(server.getWebInfPath(), holder.getDirectoryName());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			LOG.warn("fail to create directory " + dir);
		}
		return dir.getAbsolutePath();
	}

	public boolean isWriteLoginLog() {
		// Defaults to true, so login events are written unless the key turns them off.
		return globalConfigMgr.getConfigValueAsBool("log.writeLoginEvent", true);
	}

	/** 是否唯一登录: 同一用户同时只能有一处登录 */
	public boolean isUniqueLogin() {
		return globalConfigMgr.getConfigValueAsBool("sys.login.unique", false);
	}

	public boolean isCoAppConnected(CoApp coApp) {
		return server.isCoAppConnected(coApp);
	}

	//============================================
	// 基础设施
	//============================================

	public IDBAccessor getDbAccessor() {
		return dbAccessor;
	}

	public LdapAccessor getLdapAccessor() {
		return ldapAccessor;
	}

	public LogManager getLogManager() {
		return logManager;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public void fire(EventContext event) throws IdMException {
		// Requires startInfrastrcuture to have created the event manager.
		eventManager.fire(event);
	}

	public ISchedulerServer getSchedulerServer() {
		return schedulerServer;
	}

	public IModuleServer getModuleServer() {
		return moduleServer;
	}

	public IServiceHandlerManager getServiceHandlerManager() {
		return serviceHandlerManager;
	}

	public IAPIServiceManager getApiServiceMgr() {
		return apiServiceMgr;
	}

	//============================================
	// 管理器
	//============================================

	public UIService getUIService() {
		// These getters return null until start() has built the matching object.
		return uiService;
	}

	public IAccessControlService getAccessCtrl() {
		return accessCtrl;
	}

	public IOAuthInfoManager getOAuthInfoManager() {
		return oAuthInfoManager;
	}

	public ServiceContext getServiceContext() {
		return serviceContext;
	}

	/** 验证器管理器, 也是ServiceContext中的表单校验服务 */
	public FormValidateService getValidatorMgr() {
		return validatorMgr;
	}

	public CoAppManager getCoAppManager() {
		return coAppManager;
	}

	public SSOSessionManager getSSOSessionManager() {
		return ssoSessionManager;
	}

	public IVerifyCodeManager getVerifyCodeManager() {
		return verifyCodeManager;
	}

	public IPaymentManager getPaymentManager() {
		return paymentManager;
	}

	public IBillManager getBillManager() {
		return billManager;
	}

	public IAccountManager getAccountManager() {
		return accountManager;
	}

	public IRefundManager getRefundManager() {
		return refundManager;
	}

	public IReminderManager getReminderManager() {
		return reminderManager;
	}

	public IRelationshipManager getRelationshipManager() {
		return relationshipManager;
	}

	public ILabelManager getLabelMgr() {
		return labelMgr;
	}

	public IWeixinMappingManager getWeixinMappingManager() {
		return weixinMappingManager;
	}

	public IUserPasswordManager getUserPasswordManager() {
		return userPasswordManager;
	}

	public IUserOperationManager getOperationManager() {
		return operationManager;
	}

	public IUserOperationRecordManager getUserOperationRecordManager() {
		return userOperationRecordManager;
	}

	public IFederatedAuthServer getFederatedAuthServer() {
		return federatedAuthServer;
	}

	public SynchronizationManager getSynchronizationManager() {
		return synchronizationManager;
	}

	public IBusinessObjectValueConstructorManager getBusinessObjectValueConstructorManager() {
		return businessObjectValueConstructorManager;
	}

	public ICustomFieldMetaDataManager getCustomFieldMetaDataManager() {
		return customFieldMetaDataManager;
	}

	public IUserManager getUserManager() {
		return userManager;
	}

	public IGroupManager getGroupManager() {
		return groupManager;
	}

	public IUserGatewayManager getUserGatewayManager() {
		return userGatewayManager;
	}

	public IUserSourceManager getSourceMgr() {
		return sourceMgr;
	}

	public UserMappingManager getUserMappingManager() {
		return userMappingManager;
	}

	public ConfirmManager getConfirmManager() {
		return confirmManager;
	}

	public AccountMappingManager getAccountMappingManager() {
		return accountMappingManager;
	}

	public IMigrateManager getMigrateManager() {
		return migrateManager;
	}

	public IFilterWordsManager getFilterWordsMgr() {
		return filterWordsMgr;
	}

	public TemplateManager getTemplateManager() {
		return templateManager;
	}

	public NotificationServer getNotificationServer() {
		return notificationServer;
	}

	public IStatisticServer getStatisticServer() {
		return statisticServer;
	}

	public IStatisticReportManager getStatisticReportManager() {
		return statisticReportManager;
	}

	public CoAppStatusManager getCoAppStatusManager() {
		return coAppStatusManager;
	}

	/**
	 * Assigned at the very end of start(), so it is null for any code that runs during module
	 * start-up.
	 */
	private ISecurityController serverSecurityController;

	/** 应用接入的安全控制器: APIServletIPSecurity据此校验调用的应用及其地址 */
	public ISecurityController getServerSecurityController() {
		return serverSecurityController;
	}

	public UserGroupMappingManager getUserGroupMappingManager() {
		return userGroupMappingManager;
	}

	public APIServer getApiServer() {
		return apiServer;
	}

	public IdMAuthenticator getAuthenticator() {
		return authenticator;
	}

	public ILoginController getLoginController() {
		return loginController;
	}

	/** 是否启用CA证书认证 */
	public boolean hasCA() {
		// Defaults to false when sys.CA.enable is not set.
		return globalConfigMgr.getConfigValueAsBool("sys.CA.enable", false);
	}

	public CAAuther getCAAuther() {
		return caAuther;
	}

	public IADTokenService getADTokenService() {
		return adTokenService;
	}

	public IPermissionServer getPermissionServer() {
		return permissionServer;
	}

	public IAuditItemManager getAuditItemManager() {
		return auditItemManager;
	}

	public IRealNameAuthenticationManager getRealNameAuthenticationManager() {
		return realNameAuthenticationManager;
	}

	public void setBusConsumer(BusConsumer busConsumer) {
		this.busConsumer = busConsumer;
	}

	/** 本节点在集群中的标识: 集群通道的本地地址; 集群未启动时为本机地址 */
	public String getNodeKey() {
		// Both the consumer and its bus must be present. String.valueOf renders a null local
		// address as the text "null" instead of throwing.
		if (busConsumer != null && busConsumer.getBus() != null) {
			return String.valueOf(busConsumer.getBus().getLocalAddress());
		}
		// Without a bus, the server's own local address is used as the node key.
		return server.getLocalAddress();
	}

	public void sendClusterMessage(ClusterMessage message) {
		// A null target makes ClusterContext broadcast to all nodes instead of a single address.
		sendClusterMessage(message, null);
	}

	public void sendClusterMessage(ClusterMessage message, MessageTarget target) {
		clusterContext.send(message, target);
	}

	public String generateSessionId() {
		// Each call asks StringHelper for a fresh random code, with 32 as its argument.
		return StringHelper.generateRandomCodeMixedNoXXS(32);
	}

	//============================================
	// 管理员
	//============================================

	/** 内置管理员: 内部用户源的admin */
	private User findAdmin() throws IdMException {
		// A user named admin counts only if it is flagged as the built-in administrator; any other
		// account with that name gives null.
		User admin = userManager.findByName("admin");
		return admin != null && admin.isBuildAdmin() ? admin : null;
	}

	/**
	 * 首次启动(库中还没有内置管理员)时, 以本地配置admin.initPassword为口令建立内部用户源的内置管理员admin;
	 * 没有根组织EveryOne和内置协作应用ids(即身份服务器自身)时一并建立.
	 */
	private void createBuildAdmin() throws IdMException {
		// Each of the three setup steps checks first and creates only what is missing, so running
		// this on every start does not duplicate the root group, the ids coApp or the admin.
		if (groupManager.findGroupByName("EveryOne") == null) {
			Group root = new Group();
			root.setGroupName("EveryOne");
			root.setDisplayName("所有用户");
			groupManager.add(root);
			LOG.info("root group [EveryOne] created.");
		}
		// The built-in coApp is looked up by its coAppName field with the value "ids".
		if (dbAccessor.findObj(CoApp.class, "coAppName", "ids") == null) {
			CoApp ids = new CoApp();
			ids.setCoAppName("ids");
			ids.setDisName("身份服务器");
			dbAccessor.save(ids);
			LOG.info("built-in coApp [ids] created.");
		}
		String pwd = getConfig().getConfig("admin.initPassword");
		// The admin is created only when admin.initPassword is set in the local configuration and
		// no built-in admin exists yet. With the setting empty or absent, no admin is created.
		if (StringHelper.isNotEmpty(pwd) && findAdmin() == null) {
			User admin = new User("admin", pwd);
			// The new admin is activated before it is stored.
			admin.setActived(true);
			userManager.addUser(admin, null);
			LOG.info("built-in administrator [admin] created.");
		}
	}

	public boolean checkAdminPwd(String pwd) {
		try {
			User admin = findAdmin();
			// Encrypts the candidate with the stored user's salt and compares the result with the
			// stored encrypted password. A missing admin or a null password gives false, and a
			// failed lookup is logged and also gives false.
			return admin != null && pwd != null && EncryptUtil.encrypt(pwd, admin.getSalt()).equals(admin.getEncryptPasswd());
		} catch (IdMException e) {
			LOG.error("fail to find admin", e);
			return false;
		}
	}

	public void updateAdminPwd(String oldPwd, String newPwd) throws IdMException {
		// Both checks run before anything is written, so a wrong old password or an empty new one
		// leaves the stored password untouched.
		if (!checkAdminPwd(oldPwd)) {
			throw new IdMException("管理员原密码不正确!");
		}
		if (StringHelper.isEmpty(newPwd)) {
			throw new IdMException("管理员新密码不能为空!");
		}
		User admin = findAdmin();
		// The new password is encrypted with the admin's existing salt, keeping checkAdminPwd's
		// comparison valid.
		admin.setEncryptPasswd(EncryptUtil.encrypt(newPwd, admin.getSalt()));
		dbAccessor.update(admin);
		// The password change is recorded through the log manager after the database update
		// succeeds.
		logManager.log("修改管理员密码", "admin", (byte) 2, "ids", 0, "");
	}

	//============================================
	// 消息
	//============================================

	public String getMessage(String key, Object... args) {
		Locale locale = tlLocale.get();
		// Uses the locale set for this thread, or the JVM default when none is set.
		return getMessage(key, locale == null ? Locale.getDefault() : locale, args);
	}

	/** 取消息资源中key对应的文本并用args格式化; 没有该key时返回key本身 */
	public String getMessage(String key, Locale locale, Object... args) {
		// A missing key returns the key itself, so getMessage("no.such.key") yields "no.such.key".
		String text = getMessages().getProperty(key);
		if (text == null) {
			return key;
		}
		// With no args the text is returned raw, so braces and quotes are not run through
		// MessageFormat. With args, text such as "Hello {0}" and args ("Tom") gives "Hello Tom",
		// formatted for the given locale.
		return args == null || args.length == 0 ? text : new MessageFormat(text, locale).format(args);
	}

	/**
	 * Synchronized so that concurrent first calls load the file only once.
	 */
	private synchronized Properties getMessages() {
		if (messages == null) {
			messages = new Properties();
			// If the resource is absent, the Properties stays empty and every lookup falls back to
			// returning the key.
			InputStream in = IDSContext.class.getResourceAsStream(MESSAGES);
			try {
				if (in != null) {
					// Read through a UTF-8 reader because Properties.load on a raw stream would
					// decode it as ISO-8859-1.
					messages.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				}
			} catch (Exception e) {
				LOG.error("fail to load " + MESSAGES, e);
			}
		}
		return messages;
	}

	//============================================
	// 线程变量(由LocaleFilter为每个请求设置)
	//============================================

	public void setTLLocale(Locale locale) {
		tlLocale.set(locale);
	}

	public void clearTLLocale() {
		// Remove rather than set(null), so the thread keeps no entry after the request.
		tlLocale.remove();
	}

	public void setTLProxyIPs(Object proxyIPs) {
		tlProxyIPs.set(proxyIPs);
	}

	public void clearTLProxyIPs() {
		tlProxyIPs.remove();
	}

	public void setTLUserAgent(String userAgent) {
		tlUserAgent.set(userAgent);
	}

	public void clearTLUserAgent() {
		tlUserAgent.remove();
	}

	public void setTLBeginTime(long beginTime) {
		tlBeginTime.set(beginTime);
	}

	public void clearTLBeginTime() {
		tlBeginTime.remove();
	}
}
