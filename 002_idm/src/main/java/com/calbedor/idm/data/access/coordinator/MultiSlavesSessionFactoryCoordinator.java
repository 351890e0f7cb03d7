/*
 * Extends the single-database coordinator with one SessionFactory per slave database. Each slave's
 * URL is the master URL with the master host address swapped for an entry of the
 * semicolon-separated Const.DATABASE_SLALVES setting. The base start() calls the overridden
 * initSlaveSessionFactory, which fills allSlaveCfgs, allSlaveDbInfos and this class's factory list
 * in matching index order. getSlaveSessionFactory hands out each slave configuration once, tracked
 * by an isAssignedToIDSAsSlaveDB property, and then falls back to the master.
 */
package com.calbedor.idm.data.access.coordinator;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.system.Const;
import com.calbedor.idm.util.DBAccessorUtil;
import com.calbedor.idm.util.DbInfo;
import com.calbedor.idm.util.DbUtil;
import com.calbedor.idm.util.StringHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Start and manage multi SessionFactories
 * 
 */
public class MultiSlavesSessionFactoryCoordinator extends BaseSessionFactoryCoordinator {
	
	private static final Logger logger = Logger.getLogger(MultiSlavesSessionFactoryCoordinator.class);
	
	/**
	 * This field hides the inherited field of the same name. Base methods such as start() use the
	 * inherited list, while this class's methods read and write this one.
	 */
	List allSlaveSessionFactoriesList;
	
	//每次初始化或getSlaveSessionFactory时设置当前配置信息
	private Configuration currentSlaveCfg;
	
	//每次初始化时设置全部配置信息
	private List allSlaveCfgs;
	
	//每次初始化时设置全部从库信息
	private List allSlaveDbInfos;
	
	//每次生成从库信息时设置
	private DbInfo slaveDbInfo;

	/**
	 * Counts this class's factory list, one entry per slave that was built.
	 */
	public int getCountOfAllSlaveSessionFactories() throws IdMException{
		//目前以全部数据库来判断
		return this.allSlaveSessionFactoriesList.size();
	}
	
	public String getInfo() {
		return MULTI_SLAVES_COORDINATOR_INFO;
	}
	/**
	 * Scans configurations in order and builds a new SessionFactory from the first one not yet
	 * marked. The scan has already set currentSlaveCfg when setAssignedToIDSAsSlaveDB marks it.
	 * With two slaves, the first call uses slave 0, the second slave 1, and the third returns the
	 * master. currentSlaveCfg is left on the last configuration examined.
	 */
	public SessionFactory getSlaveSessionFactory() throws IdMException {
		SessionFactory slaveSessionFactory = null;
		if( allSlaveCfgs == null )
			throw new IdMException("allSlaveCfgs is null while MultiSlavesSessionFactoryCoordinator.getSlaveSessionFactory()");
		for(int i=0;i<this.allSlaveCfgs.size();i++){
			this.currentSlaveCfg = (Configuration)this.allSlaveCfgs.get(i);
			/**
			 * 得到第一个没有用过的从数据库即返回
			 */
			if(!this.isAssignedToIDSAsSlaveDB(this.currentSlaveCfg)){
				slaveSessionFactory = this.currentSlaveCfg.buildSessionFactory();
				this.setAssignedToIDSAsSlaveDB(true);
				if(logger.isDebugEnabled()){
					logger.debug("MultiSlavesSessionFactoryCoordinator.getSlaveSessionFactory currentSlaveCfg.Environment.URL: " 
						+ this.currentSlaveCfg.getProperty("hibernate.connection.url")
						+ ", isAssignedToIDSAsSlaveDB: " + this.currentSlaveCfg.getProperty("isAssignedToIDSAsSlaveDB"));
				}
				return slaveSessionFactory;
			}	
		}
		return this.masterSessionFactory;
	}
	
	/**
	 * 设置currentSlaveCfg中的isAssignedToIDSAsSlaveDB参数
	 * @param isAssignedToIDSAsSlaveDB
	 */
	public void setAssignedToIDSAsSlaveDB(boolean isAssignedToIDSAsSlaveDB){
		// Acts on whatever currentSlaveCfg holds, so getSlaveSessionFactory or
		// getCurrentSlaveDbInfo usage must have set it first.
		this.currentSlaveCfg.setProperty("isAssignedToIDSAsSlaveDB", String.valueOf(isAssignedToIDSAsSlaveDB));
		if(logger.isDebugEnabled()){
			logger.debug("MultiSlavesSessionFactoryCoordinator.setAssignedToIDSAsSlaveDB Environment.URL: " 
				+ this.currentSlaveCfg.getProperty("hibernate.connection.url")
				+ ", isAssignedToIDSAsSlaveDB: " + this.currentSlaveCfg.getProperty("isAssignedToIDSAsSlaveDB"));
		}
	}

	/**
	 * Only the exact string "true" counts as assigned; a missing property counts as free.
	 */
	private boolean isAssignedToIDSAsSlaveDB(Configuration slaveCfg) throws IdMException{
		if(slaveCfg == null){
			throw new IdMException("error while MultiSlavesSessionFactoryCoordinator.getSlaveSessionFactory()."
					+ "isAssignedToIDSAsSlaveDB, slaveCfg is " + slaveCfg);
		}
		if("true".equals(slaveCfg.getProperty("isAssignedToIDSAsSlaveDB"))){
			return true;
		}
		return false;
	}
	
	public List listAllSlaveSessionFactories() throws IdMException{
		return allSlaveSessionFactoriesList;
	}
	
	public void start(IConfig config) throws IdMException {
		// The base start() runs the overridden initSlaveSessionFactory, so the slave
		// configurations and factories exist once it returns.
		super.start(config);
		logger.info("MultiSlavesSessionFactoryCoordinator started,"
				+" masterSessionFactory is: "+masterSessionFactory
				+", allSlaveSessionFactoriesList is: "+allSlaveSessionFactoriesList);
	}
	protected SessionFactory initSlaveSessionFactory(IConfig config) {
		try {
			// The empty list must exist before initMultiSlavesSessionFactory appends to it. If
			// that call throws, the partly filled list remains, and get(0) on an empty list throws
			// inside the base start(), which then uses the master as slave.
			allSlaveSessionFactoriesList = new ArrayList();
			allSlaveSessionFactoriesList = initMultiSlavesSessionFactory(config);
		} catch (Exception e) {
			logger.error("initMultiSlavesSessionFactory(config) error, config:" + config,e);
		}
		if( allSlaveSessionFactoriesList != null )
			return (SessionFactory)allSlaveSessionFactoriesList.get(0);
		return this.masterSessionFactory;
	}
	
	public void stop() throws IdMException {
		this.masterSessionFactory.close();
		this.masterSessionFactory =null;
		this.allSlaveSessionFactoriesList =null;
		stopH2Server();
	}
	
	/**
	 * For each configuration, this probes the database for its DbInfo, adds the same mapping files
	 * as the master, builds the factory and stores the enriched configuration back. A failed
	 * connection to any slave throws and stops the loop, keeping the slaves already built.
	 */
	private List initMultiSlavesSessionFactory(IConfig config) throws Exception{
		this.allSlaveCfgs = initAllSlaveConfigs(config);
		if( this.allSlaveCfgs == null )
			throw new IdMException("allSlaveCfgs is null while initMultiSlavesSessionFactory");
		
		this.allSlaveDbInfos = new ArrayList();
		for(int i=0;i<this.allSlaveCfgs.size();i++){
			Configuration slaveCfg = (Configuration)this.allSlaveCfgs.get(i);
			if(logger.isDebugEnabled()){
				logger.debug("initMultiSlavesSessionFactory.allSlaveCfgs " + i + " after init: MultiSlavesSessionFactoryCoordinator."
						+ "initMultiSlavesSessionFactory Environment.URL: " + slaveCfg.getProperty("hibernate.connection.url"));
			}
			DbInfo slaveDbInfo = this.initSlaveDBInfo(slaveCfg);
			this.allSlaveDbInfos.add(slaveDbInfo);
			slaveCfg = this.initHibernateMapResources(slaveCfg, config);
			SessionFactory slaveSessionFactory = slaveCfg.buildSessionFactory();
			this.allSlaveCfgs.set(i, slaveCfg);
			this.allSlaveSessionFactoriesList.add(slaveSessionFactory);
		}
		return this.allSlaveSessionFactoriesList;
	}
	
	/**
	 * 根据masterDb的配置信息，拼凑各从数据库相应配置信息，并返回
	 * 
	 * @param config
	 * @return list 
	 */
	protected List initAllSlaveConfigs(IConfig config) {
		List allSlaveCfgsInited = new ArrayList();
		String masterDBURL = config.getConfig("hibernate.connection.url");
		String masterIPAddr = DBAccessorUtil.getIPAddr(masterDBURL);
		String[] slaveIPAddrs = StringHelper.split(config.getConfig(Const.DATABASE_SLALVES), ";");
		if (slaveIPAddrs != null) {
			for (int i = 0; i < slaveIPAddrs.length; i++) {
				String slaveIPAddr = slaveIPAddrs[i];
				// replaceFirst treats the master address as a regular expression and replaces only
				// its first occurrence in the URL.
				String slaveDBURL = masterDBURL.replaceFirst(masterIPAddr, slaveIPAddr);
				if (logger.isDebugEnabled()) {
					logger.debug("find slave" + i + " DBURL: " + slaveDBURL);
				}
				Configuration slavePropsCfg = new Configuration();
				Properties customProps = config.getCustomHBProps();
				if (customProps != null) {
					slavePropsCfg.addProperties(customProps);
				}
				slavePropsCfg.setProperty("hibernate.connection.url", slaveDBURL);
				slavePropsCfg.setProperty("isAssignedToIDSAsSlaveDB", "false");
				allSlaveCfgsInited.add(i,slavePropsCfg);
				if (logger.isDebugEnabled()) {
					logger.debug("initAllSlaveConfigs.slavePropsCfg " + i 
						+ ": MultiSlavesSessionFactoryCoordinator.initAllSlaveConfigs slavePropsCfg.Environment.URL: "
						+ slavePropsCfg.getProperty("hibernate.connection.url"));
				}
			}
		}
		return allSlaveCfgsInited;
	}

	public void buildSessionFactory() {
		// Builds all new factories first and closes the old ones afterwards, so callers never see
		// fields that point to closed factories. The slave factories are rebuilt from
		// allSlaveCfgs, which must have been filled by start().
		SessionFactory oldMaster = this.masterSessionFactory;
		List oldSlaves = this.allSlaveSessionFactoriesList;
		this.masterSessionFactory = this.masterCfg.buildSessionFactory();
		this.allSlaveSessionFactoriesList = new ArrayList();
		for(int i=0;i<this.allSlaveCfgs.size();i++){
			Configuration slaveCfg = (Configuration)this.allSlaveCfgs.get(i);
			SessionFactory slaveSessionFactory = slaveCfg.buildSessionFactory();
			this.allSlaveSessionFactoriesList.add(slaveSessionFactory);
		}
		for(int i=0;oldSlaves!=null && i<oldSlaves.size();i++)
			((SessionFactory)oldSlaves.get(i)).close();
		if(oldMaster != null)
			oldMaster.close();
	}

	public Connection getConnection()  {
		Connection conn = null;
		// Uses the master configuration, not a slave configuration, so the connection always goes
		// to the master.
		Configuration cfg = this.getPropsConfiguration();
		String driver = cfg.getProperty("hibernate.connection.driver_class");
		String url = cfg.getProperty("hibernate.connection.url");
		String userName = cfg.getProperty("hibernate.connection.username");
		String password = cfg.getProperty("hibernate.connection.password");
		try{
			conn = DbUtil.tryConnect(driver, url, userName, password);
		}catch(SQLException e){
			logger.error("getConnection() error",e);
		} catch (Exception e) {
			logger.error("getConnection() error",e);
		}
		return conn;
	}
	
	public List getSlaveDbInfos(){
		return this.allSlaveDbInfos;
	}

	public boolean isMasterSlaveSupport() {
		return true;
	}

	/**
	 * Opens a connection to the current slave on every call to read fresh metadata. With no
	 * current slave, or on failure, it returns the master's dbInfo.
	 */
	public DbInfo getCurrentSlaveDbInfo() {
		if(this.currentSlaveCfg == null)
			return this.dbInfo;
		try{
			return this.initSlaveDBInfo(this.currentSlaveCfg);
		}catch(ClassNotFoundException e){
			logger.error("error while MultiSlavesSessionFactoryCoordinator.getCurrentSlaveDbInfo()",e);
		}catch(SQLException e){
			logger.error("error while MultiSlavesSessionFactoryCoordinator.getCurrentSlaveDbInfo()",e);
		}
		return this.dbInfo;
	}
	
	/**
	 * 根据cfg生成slaveDbInfo
	 * 
	 * @param cfg
	 * @return
	 */
	private DbInfo initSlaveDBInfo(Configuration cfg) throws ClassNotFoundException, SQLException {
		Connection dbConn = DbUtil.tryConnect(cfg.getProperty("hibernate.connection.driver_class"), cfg.getProperty("hibernate.connection.url"),
				cfg.getProperty("hibernate.connection.username"), cfg.getProperty("hibernate.connection.password"));
		this.slaveDbInfo = new DbInfo();
		this.slaveDbInfo = DbUtil.getDbAndDriverInfo(dbConn, cfg.getProperty("hibernate.connection.driver_class"));
		this.slaveDbInfo.setDialect(cfg.getProperty("hibernate.dialect"));
		logger.debug("initSlaveDBInfo(cfg), slaveDbInfo.getJdbcUrl()" + slaveDbInfo.getJdbcUrl());
		DbUtil.closeConnection(dbConn);
		return this.slaveDbInfo;
	}
}
