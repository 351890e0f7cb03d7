/*
 * Hibernate 3 data access for identity metadata, built around one Configuration and one
 * SessionFactory held in fields. start first cleans the User and Group class mappings and then
 * builds the configuration and factory. It then reads the CustomField rows for User and Group,
 * hands the non-basic fields to the table column manager and marks INACTIVE fields as ENABLE.
 * Last, stop closes the factory and clears the configuration. The query methods need a factory
 * that initSessionFactory has built and stop has not yet cleared; getPersistentClass and
 * getHBPropsInfo need the configuration in the same way.
 */
package com.calbedor.idm.data.access.rdb;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.Hb3CustomFieldUtil;
import com.calbedor.idm.model.customfield.manager.ICustomFieldTableColumnManager;
import com.calbedor.idm.model.customfield.manager.impl.Hb3CustomFieldTableColumnManager;
import com.calbedor.idm.util.DbInfo;
import com.calbedor.idm.util.DbUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.ResourceUtil;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.criterion.Criterion;
import org.hibernate.mapping.PersistentClass;

public class Hb3MetaDataAccessor extends Hb3DataAccessor {
	private static final Logger LOG = Logger.getLogger(Hb3MetaDataAccessor.class);

	/**
	 * Set by initSessionFactory and cleared by destroySessionFactory; each query method opens and
	 * closes its own session from it.
	 */
	private SessionFactory factory;
	/**
	 * Holds the Hibernate properties and the registered mapping files; loadHbmToHibernateCfg adds
	 * to it, so it must be created before any mapping is loaded.
	 */
	private Configuration cfg;
	/**
	 * Filled from a short-lived probe connection, not from a session.
	 */
	private DbInfo dbInfo;
	
	/**
	 * Created once per accessor from the context; it receives every non-basic custom field found
	 * during start.
	 */
	private ICustomFieldTableColumnManager tableColumnManager;
	
	public Hb3MetaDataAccessor(IDSContext idsCtx){
		this.tableColumnManager = new Hb3CustomFieldTableColumnManager(idsCtx);
	}

	/**
	 * Adds one criterion per search condition and skips any for which buildCriterion returns null.
	 * Fetch size and max results are applied only when above -1, so -1 leaves them unset. A
	 * HibernateException is wrapped in an IdMException, and the session is closed in every case.
	 */
	@Override
	public List findObjs(Class objClazz, SearchFilter searchs) throws IdMException {
		Session session = null;
		List result = null;
		try {
			session = factory.openSession();
			Criteria criteria = session.createCriteria(objClazz);
			Criterion criterion = null;
			for (byte i = 0; i < searchs.getTotalConditions(); i++) {
				criterion = buildCriterion(searchs, i);
				if (criterion != null)
					criteria.add(criterion);
			}
			criteria.setFirstResult(searchs.getStartPos());
			int fetchSize = searchs.getFetchSize();
			if (fetchSize > -1)
				criteria.setFetchSize(fetchSize);
			int maxResults = searchs.getMaxResults();
			if (maxResults > -1)
				criteria.setMaxResults(maxResults);
			result = (List) criteria.list();
		} catch (HibernateException e) {
			throw new IdMException("[exception on list!]", e);
		}finally{
			Hb3Util.closeSession(session);
		}
		return result;
	}

	/**
	 * The steps run in a fixed order: the old mappings are cleaned, the factory is built, and only
	 * then can the custom fields be read through it. Any failure is logged and rethrown as an
	 * IdMException with code 1010.
	 */
	@Override
	public void start(IConfig config) throws IdMException {
		try {
			long startTime = System.currentTimeMillis();
			// firstly clean old hbm.xml files
			cleanAllHbmFiles();
			// initSessionFactory
			initSessionFactory(config);
			// add customFields into hbm.xml
			initAllHbmCustomFieldsWithMetaData();
			//reset hibernate hbm session
			stop();
			long stopTime = System.currentTimeMillis();
			LOG.info(new StringBuilder("Init all hbm with customFieldMetaDate finished, total time:  ").append(
					(stopTime - startTime)).append(" ms").toString());
		} catch (Exception e) {
			LOG.error("Start Hb3MetaDataAccessor error!", e);
			throw new IdMException(1010, "启动DB连接出错!", e);
		}
	}

	@Override
	public void stop() throws IdMException {
		destroySessionFactory();
	}
	
	
	/**
	 * If there are no custom properties, none are added, and the probe then uses whatever driver,
	 * URL, user and password the bare Configuration returns.
	 */
	void initSessionFactory(IConfig config) throws IdMException, ClassNotFoundException, SQLException {
		cfg = new Configuration();
		Properties customProps = config.getCustomHBProps();
		LOG.info(new StringBuilder("getCustomHBProps(): ").append(customProps).toString());
		if (customProps != null){
			cfg.addProperties(customProps);
		}
		//try connect
		Connection dbConn = DbUtil.tryConnect(
				cfg.getProperty(Environment.DRIVER),
				cfg.getProperty(Environment.URL),
				cfg.getProperty(Environment.USER),
				cfg.getProperty(Environment.PASS));
		// The dialect comes from the configuration, while the database and driver details come
		// from the live connection.
		dbInfo = DbUtil.getDbAndDriverInfo(dbConn,cfg.getProperty(Environment.DRIVER));
		dbInfo.setDialect(cfg.getProperty(Environment.DIALECT));
		LOG.info(dbInfo);
		DbUtil.closeConnection(dbConn);
		String mapDirPath = ResourceUtil.getFullPath(getClass(), "/hb3Map");
		LOG.info(new StringBuilder("[hibernate mapping dir] ").append(mapDirPath).toString());
		URL rootRes = getClass().getResource("/");
		// A missing /hb3Map directory stops startup before any mapping file is loaded.
		if (mapDirPath == null) {
			LOG.error(new StringBuilder("cannot find resource dir /hb3Map in path: ")
					.append(rootRes).toString());
			throw new IdMException(new StringBuilder("cannot find resource dir /hb3Map in path: ")
					.append(rootRes).toString());
		}
		//load global Config file
		loadHbmToHibernateCfg("GlobalConfigItem.hbm.xml");
		//load CustomField file
		loadHbmToHibernateCfg("CustomField.hbm.xml");
		loadHbmToHibernateCfg("User.hbm.xml");
		loadHbmToHibernateCfg("Group.hbm.xml");
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("[hibernate config info]: ").append(getHBPropsInfo()).toString());
		}
		factory = cfg.buildSessionFactory();
	}
	
	/**
	 * Resolves /hb3Map/ plus the given name on the classpath, for example "User.hbm.xml" becomes
	 * /hb3Map/User.hbm.xml. If the file is missing, it throws an IdMException instead of
	 * registering it.
	 */
	void loadHbmToHibernateCfg(String hbmFileName) throws IdMException{
		String resourcePath = new StringBuilder().append("/hb3Map/").append(hbmFileName).toString();
		URL urlHbm = getClass().getResource(resourcePath);
		if (urlHbm == null) {
			URL rootRes = getClass().getResource("/");
			LOG.error(new StringBuilder("cannot find file ").append(resourcePath).append(" in path: ").append(rootRes).toString());
			throw new IdMException(new StringBuilder("cannot find resource dir /hb3Map in path: ").append(rootRes).toString());
		}
		cfg.addURL(urlHbm);
	}

	/**
	 * Any Throwable, including one from a factory that is already null, is logged and rethrown as
	 * an IdMException, and the fields are then left unchanged.
	 */
	private void destroySessionFactory() throws IdMException {
		try {
			factory.close();
			factory = null;
			cfg = null;
		} catch (Throwable e) {
			LOG.error("fail to destroySessionFactory in Hb3MetaDataAccessor!", e);
			throw new IdMException(e.getMessage(), e);
		}
	}
	
	
	private void initAllHbmCustomFieldsWithMetaData() throws IdMException{
		initHbmCustomFieldsWithMetaData("User");
		initHbmCustomFieldsWithMetaData("Group");
	}
	
	private void cleanAllHbmFiles() throws IdMException{
		Hb3CustomFieldUtil.cleanClassMapping("User");
		Hb3CustomFieldUtil.cleanClassMapping("Group");
	}

	/**
	 * Selects the custom fields of the given table whose status is not DISABLE; for "User" the HQL
	 * ends in where c.tableName = 'User' and c.status != 'DISABLE'. Basic attributes are only
	 * logged. The others go to the table column manager.
	 */
	private void initHbmCustomFieldsWithMetaData(String tableName) throws IdMException {
		String userHql = new StringBuilder()
			.append("from CustomField c where c.tableName = '")
			.append(tableName)
			.append("'")
			.append(" and c.status != 'DISABLE'")
			.toString();
		// An empty map, so no parameters are bound.
		List customFieldsOfUser = listHQLQuery(userHql, new HashMap()); 
		if (customFieldsOfUser != null && customFieldsOfUser.size()!=0) {
			for(int i=0;i<customFieldsOfUser.size();i++){
				CustomField customField = (CustomField)customFieldsOfUser.get(i);
				if(customField.isBasicAttribute()){
					LOG.info(new StringBuilder("get customField[").append(customField)
					.append("] is basicAttribute, so need not to write to")
					.append("customProperties of hbm.xml!").toString());
				}else{
					LOG.info(new StringBuilder("customField: ").append(customField).append(": ").append(customField.getHbmDefinition()).toString());
					tableColumnManager.addTableColumn(customField);
					LOG.info(new StringBuilder("Add ").append(customField).append("to ").append(tableName).append(".hbm.xml").toString());
				}
			}
			//update customField's status from INACTIVE to ENABLE
			String updateHql = new StringBuilder()
				.append("update CustomField c set c.status = 'ENABLE' ")
				.append(" where c.tableName = '")
				.append(tableName)
				.append("' and c.status = 'INACTIVE'")
				.toString();
			execute(updateHql, new HashMap());
		} else {
			LOG.info(new StringBuilder("There is no custom field of ").append(tableName).append(" table").toString());
		}
	}
	/**
	 * Reads from cfg, so it fails once stop has cleared the configuration.
	 */
	@Override
	public String getHBPropsInfo() {
		return PropertyUtil.toString(cfg.getProperties(), "hibernate");
	}

	/**
	 * Uses the caller's session and any transaction the caller has opened. It logs the HQL and
	 * rethrows the exception unchanged.
	 */
	private int execute(String hql, Map parameters, Session session) {
		try {
			Query query = session.createQuery(hql);
			bindParameters(query, parameters);
			return query.executeUpdate();
		} catch (HibernateException e) {
			LOG.error(new StringBuilder("hql=").append(hql).toString(), e);
			throw e;
		}
	}

	/**
	 * Every key is cast to String and bound as a named parameter.
	 */
	private void bindParameters(Query query, Map parameters) {
		for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
			String keyName = (String) i.next();
			query.setParameter(keyName, parameters.get(keyName));
		}
	}

	/**
	 * Opens a session and a transaction for this single statement. It returns the number of
	 * affected rows after the commit; on a HibernateException it rolls back and rethrows.
	 */
	@Override
	public int execute(String hql, Map parameters) {
		Session session = null;
		Transaction tx = null;
		try {
			session = factory.openSession();
			tx = session.beginTransaction();
			int executed = execute(hql, parameters, session);
			tx.commit();
			return executed;
		} catch (HibernateException e) {
			tx.rollback();
			throw e;
		}finally{
			Hb3Util.closeSession(session);
		}
	}

	/**
	 * The name is prefixed with the business-object package, so "Group" becomes
	 * com.calbedor.idm.data.bo.Group. A class that fails to load is only logged before the mapping
	 * lookup.
	 */
	@Override
	public PersistentClass getPersistentClass(String businessObjectName) {
		Class businessObjectClass = null;
		String classFullName = new StringBuilder()
			.append("com.calbedor.idm.data.bo.")
			.append(businessObjectName).toString();
		try {
			businessObjectClass = Class.forName(classFullName);
		} catch (Exception e) {
			LOG.error(new StringBuilder().append("Load Class[").append(classFullName).append("] fail").toString(), e);
		}
		PersistentClass persistentClass = cfg
				.getClassMapping(businessObjectClass.getName());
		LOG.debug(new StringBuilder("persistentClass: ").append(persistentClass).toString());
		return persistentClass;
	}
	
	/**
	 * The full result list is read before the session is closed in finally, and a
	 * HibernateException is logged with its HQL before it is rethrown.
	 */
	@Override
	public List listHQLQuery(String hql, Map parameters){
		Session session = null;
		try{
			session = factory.openSession();
			Query qry = session.createQuery(hql);
			bindParameters(qry, parameters);
			return qry.list();
		}catch(HibernateException e){
			LOG.error(new StringBuilder("hql=").append(hql).toString(), e);
			throw e;
		}finally{
			Hb3Util.closeSession(session);
		}
	}
}
