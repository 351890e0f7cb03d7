/*
 * Builds and holds one Hibernate SessionFactory for a master database that is configured entirely
 * from the custom Hibernate properties in IConfig. start() first builds masterCfg and then calls
 * initMasterSessionFactory, which probes the database to fill dbInfo, adds every hbm.xml mapping
 * file from the configured and classpath directories, starts an H2 TCP server when the driver is
 * H2, and builds the factory. After that, start() calls initSlaveSessionFactory, which here
 * returns the master, so the slave getters and the slave list yield the master factory. stop()
 * closes the factories and the H2 server, and buildSessionFactory() rebuilds the master from the
 * same masterCfg.
 */
package com.calbedor.idm.data.access.coordinator;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.DbInfo;
import com.calbedor.idm.util.DbUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.ResourceUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.h2.tools.Server;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Only start and manage one SessionFactory
 * 
 */
public class BaseSessionFactoryCoordinator implements ISessionFactoryCoordinator {

	/**
	 * Log output from this class's own methods appears under the DefaultSessionFactoryCoordinator
	 * logger name.
	 */
	private static final Logger logger = Logger.getLogger(DefaultSessionFactoryCoordinator.class);

	protected SessionFactory masterSessionFactory;
	
	private SessionFactory slaveSessionFactory;
	
	/**
	 * Created anew by each start(); it holds the slave factory when initSlaveSessionFactory
	 * returns one, which in this class is the master itself.
	 */
	protected List allSlaveSessionFactoriesList;
	/** 用来创建masterSessionFactory的方法并存储Configuration到masterCfg中  */
	protected Configuration masterCfg;
  /**
   * Set by initDBInfo during start() from a live connection's metadata, plus the configured
   * dialect; it stays null if that probe fails.
   */
  public  DbInfo dbInfo;
  /**
   * Non-null only while the H2 TCP server started by initMasterSessionFactory is running;
   * stopH2Server resets it.
   */
  private Server h2Server = null;
    
	/**
	 * {@inheritDoc}
	 */
	public SessionFactory getMasterSessionFactory() throws IdMException {
		return this.masterSessionFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	public SessionFactory getSlaveSessionFactory() throws IdMException {
		return this.slaveSessionFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	public List listAllSlaveSessionFactories() throws IdMException {
		return allSlaveSessionFactoriesList;
	}

	/**
	 * {@inheritDoc}
	 */
	public Configuration getPropsConfiguration() {
		return this.masterCfg;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPropsInfo() {
		// Requires start() to have set masterCfg, otherwise this call has no Configuration to
		// read.
		return this.masterCfg.getProperties().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public void start(IConfig config) throws IdMException {
		// A master failure is logged but not thrown, so the slave step still runs. The method
		// throws only when there is neither a master nor any listed slave, and it carries the last
		// error. For example, if the master database is unreachable, initDBInfo throws,
		// masterSessionFactory stays null, the base initSlaveSessionFactory returns that null, the
		// list stays empty, and IdMException is raised.
		Throwable lastError = null;
		this.allSlaveSessionFactoriesList = new ArrayList();
		try {
			// masterCfg must be assigned before initMasterSessionFactory runs, because that method
			// reads it, replaces it and builds from it.
			this.masterCfg = getMasterPropsConfig(config);
			this.masterSessionFactory = initMasterSessionFactory(config);
		} catch (Throwable e) {
			lastError = e;
			logger.error("initMasterSessionFactory(config), config:" + config,e);
		}
		//无论什么情况都初始化一次
		try {
			this.slaveSessionFactory = initSlaveSessionFactory(config);
			if( this.slaveSessionFactory != null)
				allSlaveSessionFactoriesList.add(this.slaveSessionFactory);
		} catch (Throwable e) {
			lastError = e;
			logger.error("initSlaveSessionFactory(config) start error, config:" + config,e);
			//若slave失败取master作为slave
			this.slaveSessionFactory = this.masterSessionFactory;
			logger.info("slaveSessionFactory started failed , start masterSessionFactory as slaveSessionFactory instead!");
		}
		
		// In this class the list contains the master whenever the master was built, so the
		// condition reduces to the master being null.
		if (this.masterSessionFactory == null && allSlaveSessionFactoriesList.size() == 0) {
			throw new IdMException(lastError);
		}
	}

	/**
	 * The result keeps the input length: User.hbm.xml and Group.hbm.xml leave null slots rather
	 * than being removed, and the caller skips those slots through its isEmpty check.
	 */
	private String[] excludeLDAPNotNeedMappingFiles(String[] allMappingFileNames) {
			String[] newFileNames = new String[allMappingFileNames.length];
			for (int i = 0; i < allMappingFileNames.length; i++) {
				String fileName = allMappingFileNames[i];
				if(!"User.hbm.xml".equals(fileName) && !"Group.hbm.xml".equals(fileName)){
					newFileNames[i] = fileName;
				}
			}
			logger.info("IDS is using LDAP, so exclude User.hbm.xml and Group.hbm.xml, all mapping files now are: " + newFileNames.toString());
		return newFileNames;
	}

	/**
	 * Directories from the semicolon-separated hbmDirectories property come first, then the
	 * classpath /hb3Map and /hb3Map_module paths. A null path from ResourceUtil ends up in the
	 * array and is rejected by initHibernateMapResources.
	 */
	private String[] getDirFiles(Configuration cfg) {
		List dirFiles = new ArrayList();
		String hbmDirectories = cfg.getProperty("hbmDirectories");
		if (hbmDirectories != null && hbmDirectories.length() > 0) {
			String[] tokens = StringHelper.split(hbmDirectories, ";");
			for (int i = 0; i < tokens.length; i++) {
				dirFiles.add(tokens[i]);
			}
		}
		dirFiles.add(ResourceUtil.getFullPath(this.getClass(), "/hb3Map")); 
		dirFiles.add(ResourceUtil.getFullPath(this.getClass(), "/hb3Map_module"));
		return  (String[])dirFiles.toArray(new String[0]);
	}
	

	/**
	 * The listing is not recursive and keeps only names ending in "hbm.xml". File.list returns
	 * null for a missing path or a non-directory, and that case yields an empty array with a
	 * warning.
	 */
	private String[] getAllMappingFileNamesInDirectory(String mapDirPath) {
		List allMappingFileNames = new ArrayList();
		File dir = new File(mapDirPath);
		String[] children = dir.list();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				String filename = children[i];
				if (filename.endsWith("hbm.xml")) {
					allMappingFileNames.add(filename);
				}
			}
		} else {
			logger.warn("there is not file in path: " + mapDirPath);
		}
		String[] allMappingFileNamesArray = new String[allMappingFileNames.size()];
		for (int i = 0; i < allMappingFileNames.size(); i++) {
			allMappingFileNamesArray[i] = (String) allMappingFileNames.get(i);
		}
		logger.info("all hbm file: " + allMappingFileNamesArray);
		return allMappingFileNamesArray;
	}

	/**
	 * 默认返回masterSessionFactory
	 * @param config
	 * @return
	 */
	protected SessionFactory initSlaveSessionFactory(IConfig config) {
		return this.masterSessionFactory;
	}

	/**
	 * Only a failed H2 server start is absorbed here with a warning. Connection or mapping errors
	 * propagate to start(), which leaves the master null.
	 */
	protected SessionFactory initMasterSessionFactory(IConfig config) throws Exception {
		initDBInfo(masterCfg);
		masterCfg = initHibernateMapResources(masterCfg, config);
		if(logger.isDebugEnabled()){
			logger.debug("[hibernate config info]: " + getHBPropsInfo());
		}
		try{
      //如果是h2数据库，则需要开启h2服务
	    if (DbUtil.isH2Driver(masterCfg.getProperty("hibernate.connection.driver_class"))) {
        System.out.println("h2 tcp server starting, port:55555");
	      // The port is fixed at 55555, so a second coordinator started in the same JVM cannot
	      // bind the same port and only logs the warning.
	      h2Server = Server.createTcpServer(new String[] { "-tcpPort", 
	          "55555" });
	      h2Server.start();
	      logger.info("h2 tcp server start successfully, port:55555");
	    }
      System.out.println("[TRSIDS] h2 database Started successfully,listen port:55555!!!");
		}catch (Exception e) {
			logger.warn("start h2 tcp server fail,port:55555");
		}
		return masterCfg.buildSessionFactory();
	}
	
	/**
	 * 获取主库（或者唯一库）的config，有些地方需要config中的参数
	 * 
	 * @param config
	 * @return
	 */
	protected Configuration getMasterPropsConfig(IConfig config) {
		// The clone exists only for logging: it has the password removed, while the unmodified
		// properties, password included, go into the Configuration. Null custom properties give an
		// empty Configuration.
		Configuration masterCfg = new Configuration();
		Properties customProps = config.getCustomHBProps();
		//日志中不输出数据库密码
		Properties customPropsClone = customProps != null ? (Properties)customProps.clone() : new Properties();
		customPropsClone.remove("hibernate.connection.password");
		logger.info("initSessionFactory getCustomHBProps(): " + customPropsClone);
		if (customProps != null) {
			masterCfg.addProperties(customProps);
		}
		return masterCfg;
	}
	
	/**
	 * 根据cfg生成dbInfo
	 * 
	 * @param cfg
	 * @return
	 */
	protected DbInfo initDBInfo(Configuration cfg) throws ClassNotFoundException, SQLException {
		// Opens a throwaway connection only to read database and driver metadata, then closes it.
		// A connection failure throws before dbInfo is replaced.
		Connection dbConn = DbUtil.tryConnect(cfg.getProperty("hibernate.connection.driver_class"), cfg.getProperty("hibernate.connection.url"),
				cfg.getProperty("hibernate.connection.username"), cfg.getProperty("hibernate.connection.password"));
		this.dbInfo = DbUtil.getDbAndDriverInfo(dbConn,cfg.getProperty("hibernate.connection.driver_class"));
		this.dbInfo.setDialect(cfg.getProperty("hibernate.dialect"));
		logger.info(dbInfo);
		logger.debug("initDBInfo(masterCfg), dbInfo.getJdbcUrl()" + dbInfo.getJdbcUrl());
		DbUtil.closeConnection(dbConn);
		return this.dbInfo;
	}

	/**
	 * Adds mapping files to cfg in place and returns the same object. Each file is added by its
	 * full path, directory plus File.separator plus name.
	 */
	protected Configuration initHibernateMapResources(Configuration cfg, IConfig config) throws Exception {
		String[] hbmDirectories = this.getDirFiles(cfg);
		for (int index = 0; index < hbmDirectories.length; index++) {
			String mapDirPath = hbmDirectories[index];
			logger.info("[hibernate mapping dir] " + mapDirPath);
			URL rootRes = this.getClass().getResource("/");
			// The error text always names /hb3Map, whichever directory entry was null.
			if(mapDirPath == null){
				logger.error("cannot find hibernate mapping dir /hb3Map in path: " + rootRes);
				throw new Exception("cannot find hibernate mapping dir /hb3Map in path: " + rootRes);
			}
			File mapDir = new File(mapDirPath);
			String[] allMappingFileNames = getAllMappingFileNamesInDirectory(mapDirPath);
			// A null config counts as not using LDAP, so all mapping files are kept.
			boolean usingLDAP = (config != null && config.isUsingLDAP());
			if(usingLDAP){
				allMappingFileNames = excludeLDAPNotNeedMappingFiles(allMappingFileNames);
			}
			for (int i = 0; i < allMappingFileNames.length; i++) {
				String fileName = allMappingFileNames[i];
				if(!StringHelper.isEmpty(fileName)){
					cfg.addFile(mapDir + File.separator + fileName);
				}
			}
		}


		if(logger.isDebugEnabled()){
			logger.debug("[hibernate config info]: " + this.getHBPropsInfo());
		}
		return cfg;
	}

	/**
	 * Requires a successful start(): both factories must be non-null. The H2 server is stopped
	 * only after the factories are closed.
	 */
	public void stop() throws IdMException {
		this.masterSessionFactory.close();
		this.masterSessionFactory =null;
		this.slaveSessionFactory.close();
		this.slaveSessionFactory =null;
		this.allSlaveSessionFactoriesList =null;
		stopH2Server();
		logger.info("all sessionFactory closed");
	}

	/** 停止start时开启的h2 tcp服务 */
	protected void stopH2Server() {
		if (this.h2Server != null) {
			this.h2Server.stop();
			this.h2Server = null;
		}
	}

	public DbInfo getDbInfo() {
		return this.dbInfo;
	}

	public boolean isMasterSlaveSupport() {
		return false;
	}

	/**
	 * Rebuilds the master from the current masterCfg. The slave field and any list entry that
	 * pointed to the old master are redirected to the new factory before the old one is closed, so
	 * no field keeps a closed factory. If the build throws, the fields are left unchanged.
	 */
	public void buildSessionFactory() {
		SessionFactory oldMaster = this.masterSessionFactory;
		this.masterSessionFactory = this.masterCfg.buildSessionFactory();
		if (oldMaster != null && oldMaster != this.masterSessionFactory) {
			if (this.slaveSessionFactory == oldMaster) {
				this.slaveSessionFactory = this.masterSessionFactory;
			}
			if (this.allSlaveSessionFactoriesList != null) {
				int idx = this.allSlaveSessionFactoriesList.indexOf(oldMaster);
				if (idx >= 0) {
					this.allSlaveSessionFactoriesList.set(idx, this.masterSessionFactory);
				}
			}
			oldMaster.close();
		}
	}

	/**
	 * Opens a fresh JDBC connection with the master credentials on every call. Any failure is
	 * logged and null is returned, and the caller must close a returned connection.
	 */
	public Connection getConnection()  {
		Connection conn = null;
		String driver = masterCfg.getProperty("hibernate.connection.driver_class");
		String url = masterCfg.getProperty("hibernate.connection.url");
		String userName = masterCfg.getProperty("hibernate.connection.username");
		String password = masterCfg.getProperty("hibernate.connection.password");
		try{
			conn = DbUtil.tryConnect(driver, url, userName, password);
		}catch(SQLException e){
			logger.error("getConnection() error",e);
		} catch (Exception e) {
			logger.error("getConnection() error",e);
		}
		return conn;
	}

	public int getCountOfAllSlaveSessionFactories() throws IdMException {
		return 0;
	}

	public String getHBPropsInfo() {
		return PropertyUtil.toString(this.masterCfg.getProperties(), "hibernate");
	}
	
	public String getInfo() {
		return DEFUALT_COORDINATOR_INFO;
	}

	/**
	 * Has no effect in this class; MultiSlavesSessionFactoryCoordinator overrides it to mark its
	 * current slave configuration.
	 */
	public void setAssignedToIDSAsSlaveDB(boolean isAssignedToIDSAsSlaveDB){
		
	}

	public List getSlaveDbInfos() {
		return null;
	}

	public DbInfo getCurrentSlaveDbInfo() {
		return null;
	}
	
}
