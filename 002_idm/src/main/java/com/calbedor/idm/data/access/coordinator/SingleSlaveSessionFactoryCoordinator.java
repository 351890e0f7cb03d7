/*
 * Builds and hands out Hibernate session factories for a setup with one master and one slave
 * database. The slave configuration starts from the custom Hibernate properties, then takes the
 * master JDBC URL with its IP address replaced by the first configured slave address. It probes
 * that database over JDBC to record a DbInfo, adds the mapping resources and builds the factory.
 * If any of these steps fails, the master factory serves as the slave. buildSessionFactory later
 * rebuilds both factories from the kept configurations, and stop closes both and clears the
 * fields.
 */
package com.calbedor.idm.data.access.coordinator;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.system.Const;
import com.calbedor.idm.util.DBAccessorUtil;
import com.calbedor.idm.util.DbInfo;
import com.calbedor.idm.util.DbUtil;
import com.calbedor.idm.util.PropertyUtil;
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
 *
 * SingleSlaveSessionFactoryCoordinator:
 * 只存在一主一从数据库的DAOCoordinator实现
 */
public class SingleSlaveSessionFactoryCoordinator extends BaseSessionFactoryCoordinator {

	private static final Logger logger = Logger.getLogger(SingleSlaveSessionFactoryCoordinator.class);
	

	/**
	 * Slave factory returned by getSlaveSessionFactory; after a failed slave start-up it is the
	 * same object as masterSessionFactory.
	 */
	private SessionFactory singleSlaveSessionFactory;

	/**
	 * Slave Hibernate configuration, kept so buildSessionFactory and getCurrentSlaveDbInfo can
	 * reuse it; null until initSingleSlaveConfigs has returned.
	 */
	private Configuration singleSlaveCfg;
	
	/**
	 * DbInfo list filled once at start-up; it stays null if the slave configuration could not be
	 * built, and empty if the connection probe failed.
	 */
	private List allSlaveDbInfos;
	/**
	 * Result of the latest initSlaveDBInfo call, overwritten each time getCurrentSlaveDbInfo
	 * probes the slave.
	 */
	private DbInfo slaveDbInfo;

	/**
	 * 获取当前所有的slave数据库,单从数据库中有且只有一个
	 */
	public int getCountOfAllSlaveSessionFactories() throws IdMException {
		// Always 1, even when the slave fell back to the master factory.
		return 1;
	}

	public String getInfo() {
		return "com.calbedor.idm.data.access.coordinator.SingleSlaveSessionFactoryCoordinator/1.0";
	}

	/**
	 * 获取从数据库的SessionFactory, 单从数据库中，返回的slaveSessionFactory永远是预先创建好的
	 */
	public SessionFactory getSlaveSessionFactory() throws IdMException {
		// A null slave field means no slave was set up or stop has run; after stop the master is
		// null too, so this returns null.
		if (singleSlaveSessionFactory == null)
			return masterSessionFactory;
		return singleSlaveSessionFactory;
	}

	/**
	 * 返回所有的slaveSessionFactory, 每次调用list接口，都返回初始化时预先创建好的SessionFactory
	 */
	public List listAllSlaveSessionFactories() throws IdMException {
		// The list is replaced, not appended to, by initSlaveSessionFactory and
		// buildSessionFactory, so it holds at most one factory.
		return allSlaveSessionFactoriesList;
	}

	/**
	 * 启动DAOCoordinator
	 */
	public void start(IConfig config) throws IdMException {
		// Logs both factories after the base start; when the slave fell back they print as the
		// same object.
		super.start(config);
		logger.info(new StringBuilder().append(
				"SingleSlaveDAOCoordinator started, masterSessionFactory is: ")
				.append(masterSessionFactory).append(", singleSlaveSessionFactory is: ")
				.append(singleSlaveSessionFactory).toString());
	}

	/**
	 * Catches every Exception from building the slave (URL, probe, mappings, factory), logs it and
	 * uses the master factory instead, so start-up goes on without a slave database.
	 */
	protected SessionFactory initSlaveSessionFactory(IConfig config) {
		try {
			allSlaveSessionFactoriesList = new ArrayList();
			this.singleSlaveSessionFactory = initSingleSlaveSessionFactory(config);
			allSlaveSessionFactoriesList.add(singleSlaveSessionFactory);
		} catch (Exception e) {
			logger
					.error(
							new StringBuilder()
									.append(
											"SingleSlaveSessionFactoryCoordinator.initSingleSlaveSessionFactory(config) start error, config:")
									.append(config).toString(), e);
			// singleSlaveSessionFactory setted as masterSessionFactory, when
			// there is problem when create slave SessionFactory
			this.singleSlaveSessionFactory = masterSessionFactory;
			logger
					.info("singleSlaveSessionFactory started failed , start masterSessionFactory as singleSlaveSessionFactory instead!");
		}
		return singleSlaveSessionFactory;
	}

	/**
	 * 停止DAOCoordinator
	 */
	public void stop() throws IdMException {
		// Master is closed before the slave; both fields and the list are nulled, and the embedded
		// H2 server is stopped last.
		masterSessionFactory.close();
		masterSessionFactory = null;
		singleSlaveSessionFactory.close();
		singleSlaveSessionFactory = null;
		allSlaveSessionFactoriesList = null;
		stopH2Server();
		logger.info("masterSessionFactory closed, singleSlaveSessionFactory closed");
	}

	/**
	 * 初始化单从数据库的SessionFactory
	 * 
	 * @param config
	 * @return
	 * @throws Exception
	 */
	private SessionFactory initSingleSlaveSessionFactory(IConfig config)
			throws Exception {
		// The DbInfo probe uses the connection properties before mapping resources are added, and
		// the factory is built last, so an unreachable slave throws before any factory exists.
		singleSlaveCfg = initSingleSlaveConfigs(config);

		allSlaveDbInfos = new ArrayList();
		allSlaveDbInfos.add(initSingleSlaveDBInfo(singleSlaveCfg));
		singleSlaveCfg = initHibernateMapResources(singleSlaveCfg, config);

		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append(
				"SingleSlaveSessionFactoryCoordinator.initSingleSlaveSessionFactory getPropsInfo(): ")
				.append(singleSlaveCfg.getProperties().toString()).toString());
		}
		return singleSlaveCfg.buildSessionFactory();
	}
	
	/**
	 * 初始化单一从数据库的DBInfo对象
	 * @param singleSlaveCfg   Hibernate的配置信息
	 * @return
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private DbInfo initSingleSlaveDBInfo(Configuration singleSlaveCfg) 
	throws ClassNotFoundException, SQLException{
		// Opens a plain JDBC connection with the slave's driver, URL and credentials only to read
		// database and driver details; the dialect is taken from the configuration, not the
		// connection.
		Connection dbConn = DbUtil.tryConnect(singleSlaveCfg
				.getProperty("hibernate.connection.driver_class"),
				singleSlaveCfg.getProperty("hibernate.connection.url"),
				singleSlaveCfg.getProperty("hibernate.connection.username"),
				singleSlaveCfg.getProperty("hibernate.connection.password"));
		DbInfo singleSlaveDbInfo = DbUtil.getDbAndDriverInfo(dbConn,
				singleSlaveCfg.getProperty("hibernate.connection.driver_class"));
		singleSlaveDbInfo.setDialect(singleSlaveCfg
				.getProperty("hibernate.dialect"));
		logger.debug(singleSlaveDbInfo);
		DbUtil.closeConnection(dbConn);
		return singleSlaveDbInfo;
	}

	/**
	 * 初始化单从数据库的hibernate配置属性,将自定义HiberntateProperties覆盖原始配置属性
	 * 
	 * @param config
	 * @return
	 */
	private Configuration initSingleSlaveConfigs(IConfig config) {
		Configuration singleSlaveCfg = new Configuration();
		
		// 使用自定义的HibernateProperties覆盖原始属性配置
		Properties customProps = config.getCustomHBProps();
		// Custom properties are applied first, so the slave URL set below overrides any URL they
		// contain.
		if (customProps != null)
			singleSlaveCfg.addProperties(customProps);
		
		// 取主数据库的URL
		String masterDBURL = config.getConfig("hibernate.connection.url");
		// 构建从数据库的URL
		String singleSlaveDBUrl = buildSingleSlaveDBURL(masterDBURL,config);
		// 将SingleSlaveSessionFactory设置的hibernate.properties替换为从数据库的url
		singleSlaveCfg.setProperty("hibernate.connection.url", singleSlaveDBUrl);
		logger.debug(new StringBuilder().append(
				"SingleSlaveSessionFactoryCoordinator.initSingleSlaveConfigs getHBPropsInfo(): ")
				.append(PropertyUtil.toString(singleSlaveCfg.getProperties(), "hibernate"))
				.toString());
		return singleSlaveCfg;
	}
	
	/**
	 * 根据masterDBURL构建从数据库的URL
	 * 		根据数据库URL的规则，将其中的masterIPAddr替换为配置文件中的SlaveIPAddr，其它信息均不改变
	 * @param masterDBURL //  主数据库的url
	 * @param config    	   // config配置信息
	 * @return
	 */
	private String buildSingleSlaveDBURL(String masterDBURL,IConfig config){
		// Only the first semicolon-separated slave entry is used; with a null list or an empty
		// first entry the master URL is returned unchanged.
		String[] slaveIPAddrs = StringHelper.split(config.getConfig(Const.DATABASE_SLALVES),";");
		String singleSlaveDBUrl = masterDBURL;
		if (slaveIPAddrs != null) {
			String singleSlaveIPAddr = slaveIPAddrs[0];
			if(!StringHelper.isEmpty(singleSlaveIPAddr)){
				String masterIPAddr = DBAccessorUtil.getIPAddr(masterDBURL);
							
				singleSlaveDBUrl = masterDBURL.replaceFirst(masterIPAddr, singleSlaveIPAddr);
			}else{
				logger.warn(new StringBuilder().append(
						"singleSlaveIPAddr is not correct, singleSlaveIPAddr value is: ").append(singleSlaveIPAddr).toString());
			}	
		} 
		return singleSlaveDBUrl;
	}

	/**
	 * 根据Configuration进行初始化 SessionFactory
	 */
	public void buildSessionFactory() {
		// Both new factories are built before the old ones are closed, so the fields never hold a
		// closed factory. The old slave is closed only when it is a different object from the old
		// master, which avoids closing a fallback twice.
		SessionFactory oldMaster = masterSessionFactory;
		SessionFactory oldSlave = singleSlaveSessionFactory;
		masterSessionFactory = masterCfg.buildSessionFactory();
		singleSlaveSessionFactory = singleSlaveCfg.buildSessionFactory();
		allSlaveSessionFactoriesList = new ArrayList();
		allSlaveSessionFactoriesList.add(singleSlaveSessionFactory);
		if (oldSlave != null && oldSlave != oldMaster)
			oldSlave.close();
		if (oldMaster != null)
			oldMaster.close();
	}
	
	/**
	 * 返回所有从数据库的DbInfo对象集合
	 */
	public List getSlaveDbInfos(){
		// Set at start-up only; buildSessionFactory does not refresh it.
		return allSlaveDbInfos;
	}

	/**
	 * 单从数据库，支持主从同步
	 */
	public boolean isMasterSlaveSupport() {
		return true;
	}
	
	/**
	 * 获取当前从数据库对应的DbInfo对象
	 */
	public DbInfo getCurrentSlaveDbInfo(){
		// Opens a new connection to the slave on every call; if there is no slave configuration or
		// the probe fails, the inherited dbInfo is returned instead.
		if (singleSlaveCfg == null)
			return dbInfo;
		try {
			return initSlaveDBInfo(singleSlaveCfg);
		} catch (ClassNotFoundException e) {
			logger.error("error while SingleSlaveSessionFactoryCoordinator.getCurrentSlaveDbInfo()", e);
		} catch (SQLException e){
			logger.error("error while SingleSlaveSessionFactoryCoordinator.getCurrentSlaveDbInfo()", e);
		}
		return dbInfo;
	}
	
	/**
	 * Same probe as initSingleSlaveDBInfo, but it also stores the result in slaveDbInfo.
	 */
	private DbInfo initSlaveDBInfo(Configuration cfg)
	throws ClassNotFoundException, SQLException{
		Connection dbConn = DbUtil.tryConnect(cfg
				.getProperty("hibernate.connection.driver_class"),
				cfg.getProperty("hibernate.connection.url"),
				cfg.getProperty("hibernate.connection.username"),
				cfg.getProperty("hibernate.connection.password"));
		
		this.slaveDbInfo = new DbInfo();
		slaveDbInfo = DbUtil.getDbAndDriverInfo(dbConn, cfg
				.getProperty("hibernate.connection.driver_class"));
		slaveDbInfo.setDialect(cfg.getProperty("hibernate.dialect"));
		logger.debug(new StringBuilder().append(
				"initSlaveDBInfo(cfg), slaveDbInfo.getJdbcUrl()").append(
				slaveDbInfo.getJdbcUrl()).toString());
		DbUtil.closeConnection(dbConn);	
		return slaveDbInfo;
	}
	

}
