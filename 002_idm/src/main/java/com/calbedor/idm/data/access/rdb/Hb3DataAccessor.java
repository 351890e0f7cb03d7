/*
 * Implements the database accessor interface on Hibernate 3 sessions supplied by a session-factory
 * coordinator, which start() creates by class name and starts before anything else runs. Reads
 * open a session from the coordinator's slave factory and call Hb3Util.setAssignedToIDSAsSlaveDB
 * after closing it, while writes open a master session and run in their own transaction. Each
 * method opens and closes its own session, so no session or transaction outlives a call. A
 * per-class row total is kept in ObjectCount rows keyed by simple class name: start() rebuilds
 * them, writes adjust them inside their own transaction, and getObjCount and pagedObjs read them
 * instead of counting rows.
 */
package com.calbedor.idm.data.access.rdb;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.common.PropertyConfig;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.access.coordinator.DefaultSessionFactoryCoordinator;
import com.calbedor.idm.data.access.coordinator.ISessionFactoryCoordinator;
import com.calbedor.idm.data.bo.ObjectCount;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.OrderBy;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.DbInfo;
import com.calbedor.idm.util.StringHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.h2.tools.Server;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.stat.Statistics;

public class Hb3DataAccessor implements IDBAccessor {

	/**
	 * Cap on rows for iterator, list and listHQLQuery, and the page size pageSize substitutes when
	 * a caller passes zero or a negative maximum.
	 */
	private static final int DEFAULT_MAX_RESULTS = 500;
	
	private static final Logger LOG = Logger.getLogger(Hb3DataAccessor.class);

	/**
	 * Assigned only in start(); every other method dereferences it, so any call before start()
	 * ends in a NullPointerException.
	 */
	private ISessionFactoryCoordinator sessionFactoryCoordinator;

	/**
	 * Coordinator class used when the configuration key read in start() has no value.
	 */
	private static final String DEFAULT_SESSIONFACTORY_COORDINATOR = "com.calbedor.idm.data.access.coordinator.DefaultSessionFactoryCoordinator";

    private Server h2Server = null;
   
	
	/**
	 * Creates a new instance of Hb3DataAccessor.
	 * 
	 */
	public Hb3DataAccessor() {
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#iterator(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Iterator iterator(final Class objClazz) throws IdMException {
        
		Session session = null;
		Iterator result = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();
			Criteria criteria = session.createCriteria(objClazz);
			criteria.setMaxResults(DEFAULT_MAX_RESULTS);
            
			// The list is fetched before the finally block closes the session, so the iterator
			// walks rows that are already loaded, at most DEFAULT_MAX_RESULTS of them.
			result = criteria.list().iterator();
		} catch (HibernateException e) {
			throw new IdMException("[exception on list!]", e);
		} finally {
			Hb3Util.closeSession(session);
			// Runs after every slave read whether the query succeeded or threw, always after the
			// session has been closed.
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
		return result;
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#list(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List list(final Class clazz) throws IdMException {
		Session session = null;
		List result = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();
			Criteria criteria = session.createCriteria(clazz);
			// No ordering is applied, so a class with more than 500 rows returns whichever 500 the
			// database yields first.
			criteria.setMaxResults(DEFAULT_MAX_RESULTS);
			//TODO: 考虑默认OrderBy是否要给?
			result = criteria.list();
		} catch (HibernateException e) {
			LOG.error("class=" + clazz, e);
			throw new IdMException("[exception on list!]", e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}

		return result;
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#getObjCount(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getObjCount(final Class clazz) throws IdMException {
		//优先容忍"幻读"
		ObjectCount objectCount = getObjectCount(clazz); 
		// The ObjectCount row is found through findObj by the class's simple name; when it exists
		// its cached total is returned without scanning the table, and only a missing row falls
		// back to a live count(*) on the slave.
		if (null != objectCount) {
			return objectCount.getTotalCount();
		} else {
			Session session = null;
			try {
				session = this.sessionFactoryCoordinator
						.getSlaveSessionFactory().openSession();
				// The entity is named by its fully qualified class name, so the HQL reads like
				// "select count(*) from pkg.Account".
				Query query = session.createQuery("select count(*) from "
						+ clazz.getName());

				return Hb3Util.uniqueResultAsInt(query);
			} catch (HibernateException e) {
				LOG.error("class=" + clazz, e);
				throw new IdMException("\u67e5\u8be2\u6570\u636e\u5e93\u6570\u636e\u65f6\u51fa\u9519!", e);
			} finally {
				Hb3Util.closeSession(session);
				Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
			}
		}

	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#getMinValue(java.lang.Class,
	 *      java.lang.String)
	 */
	@Override
	public int getMinValue(final Class clazz, final String propName)
			throws IdMException {
		Session session = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();
			// propName is pasted into the HQL after the alias, so it must be a mapped property
			// path; propName "id" on pkg.Account gives "select min(o.id) from pkg.Account o".
			Query query = session
					.createQuery("select min(o." + propName + ") from "
							+ clazz.getName() + " o");

			return Hb3Util.uniqueResultAsInt(query);
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", prop=" + propName, e);
			throw new IdMException("\u67e5\u8be2\u6570\u636e\u5e93\u6570\u636e\u65f6\u51fa\u9519!", e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#getMaxValue(java.lang.Class,
	 *      java.lang.String)
	 */
	@Override
	public int getMaxValue(final Class clazz, final String propName)
			throws IdMException {
		Session session = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();
			// Same construction as getMinValue with max(); the single aggregate is read as an int
			// by Hb3Util.uniqueResultAsInt.
			Query query = session
					.createQuery("select max(o." + propName + ") from "
							+ clazz.getName() + " o");

			return Hb3Util.uniqueResultAsInt(query);
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", prop=" + propName, e);

			throw new IdMException("\u67e5\u8be2\u6570\u636e\u5e93\u6570\u636e\u65f6\u51fa\u9519!", e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#getCount(java.lang.Class,
	 *      com.calbedor.idm.data.service.SearchFilter)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getCount(final Class clazz, final SearchFilter sf)
			throws IdMException {
		// A filter with zero conditions is answered by getObjCount, so it gets the cached
		// ObjectCount total rather than a fresh count.
		final byte totalConditions = sf.getTotalConditions();
		if (totalConditions <= 0)
			return getObjCount(clazz);

		StringBuffer sb = new StringBuffer(32);
		sb.append("select count(*) from ").append(clazz.getName());
		sb.append(" o where ");
		// Emits one aliased clause per condition joined by " and ", naming parameters after the
		// property: (age, between, 18, 30) gives "o.age between :agelo and :agehi", (role, in,
		// list) gives "o.role in (:role)", and any other op gives "o.name = :name".
		for (int i = 0; i < totalConditions; ++i) {
			sb.append("o.").append(sf.getPropertyName((byte) i));
			sb.append(' ').append(sf.getRelationOp((byte) i)).append(' ');
			if ("in".equals(sf.getRelationOp((byte) i)))
				sb.append("(:").append(sf.getPropertyName((byte) i)).append(')');
			else if ("between".equals(sf.getRelationOp((byte) i))) {
				sb.append(':').append(sf.getPropertyName((byte) i))
						.append("lo");
				sb.append(" and :").append(sf.getPropertyName((byte) i))
						.append("hi");
			} else
				sb.append(':').append(sf.getPropertyName((byte) i));
			if (i < totalConditions - 1)
				sb.append(" and ");
		}
		Session session = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();
			Query query = session.createQuery(sb.toString());
			// bindParameters must bind exactly the names the loop above produced; both derive them
			// from the property name, so two conditions on one property share one parameter name.
			bindParameters(query, sf);

			int result = Hb3Util.uniqueResultAsInt(query);

			if (LOG.isDebugEnabled()) {
				LOG.debug("qry#hql="
						+ ((query == null) ? "" : query.getClass().getName()
								+ '#' + query.getQueryString()) + ", result="
						+ result);
			}
			return result;
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", sf=" + sf, e);
			throw new IdMException("\u83b7\u53d6\u6570\u636e\u5e93\u8bb0\u5f55\u6570\u5931\u8d25!", e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#getCount(java.lang.Class,
	 *      java.lang.String, java.lang.Object, boolean)
	 */
	@Override
	public int getCount(Class clazz, String propName, Object propValue,
			boolean like) throws IdMException {
		Session session = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();
			// The like form is used only for String values; a like request with any other type
			// falls back to plain equality.
			boolean isLike = like && (propValue instanceof String);
			StringBuffer sb = new StringBuffer(32);
			sb.append("select count(*) from ").append(clazz.getName());
			sb.append(" o where o.").append(propName)
					.append(isLike ? " like " : "=");
			sb.append(':').append(propName);
			Query query = session.createQuery(sb.toString());
			// The value is wrapped in percent signs, so "ann" becomes "%ann%" and matches anywhere
			// in the column.
			if (isLike)
				query.setParameter(propName, new StringBuilder().append('%')
						.append(propValue.toString()).append('%').toString());
			else
				query.setParameter(propName, propValue);
			return Hb3Util.uniqueResultAsInt(query);
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", prop=" + propName + ", value="
					+ propValue + ", like=" + like, e);
			// Unlike the other counters, the thrown exception also carries a detail string with
			// the class, property, value and like flag.
			throw new IdMException("\u83b7\u53d6\u6570\u636e\u5e93\u8bb0\u5f55\u6570\u5931\u8d25!", "clz=" + clazz + ", prop="
					+ propName + ", value=" + propValue + ", like=" + like, e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#findObj(java.lang.Class,
	 *      java.lang.String, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object findObj(final Class clazz, final String propName,
			final Object propValue) throws IdMException {
		// Asks findObjs for a single exact-match row from position 0; with no ordering, which row
		// comes back when several match is up to the database.
		List results = findObjs(clazz, propName, propValue, false, 0, 1);
		if ((results == null) || (results.size() == 0)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[TRSIdS]No such object! " + clazz + ", field="
						+ propName + ", value=" + propValue);
			}
			return null;
		} else {
			return results.get(0);
		}

	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#findObjs(java.lang.Class,
	 *      java.lang.String, java.lang.Object, boolean, int, int)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List findObjs(Class clazz, String propName, Object propValue,
			boolean like, int startPos, int maxResult) throws IdMException {
		Session session = null;
		List result = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();

			Criteria criteria = session.createCriteria(clazz);
			criteria.setFirstResult(startPos);
			// pageSize turns a zero or negative maxResult into DEFAULT_MAX_RESULTS, so this lookup
			// is never unbounded.
			criteria.setMaxResults(pageSize(maxResult));
			// This substring match has no ignoreCase, unlike the like criteria built by
			// buildCriterion, so it is case-sensitive wherever the database compares
			// case-sensitively.
			if (like && propValue instanceof String) {
				criteria.add(Expression.like(propName, (String) propValue,
						MatchMode.ANYWHERE));
			} else {
				criteria.add(Expression.eq(propName, propValue));
			}
			result = criteria.list();
		} catch (Exception e) {
			LOG.error("fail! class=" + clazz + ", prop=" + propName + ", value="
					+ propValue + ", like=" + like + ", startPos=" + startPos
					+ ", maxResult=" + maxResult, e);
			throw new IdMException("\u67e5\u8be2\u6570\u636e\u5e93\u6570\u636e\u65f6\u51fa\u9519!", e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.data.access.IDBAccessor#findObjs(java.lang.Class, com.calbedor.idm.data.service.SearchFilter)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List findObjs(final Class objClazz, SearchFilter searchs)
			throws IdMException {
		Session session = null;
		List result = null;
		try {
			session = this.sessionFactoryCoordinator.getSlaveSessionFactory()
					.openSession();

			Criteria criteria = session.createCriteria(objClazz);

			Criterion criterion = null;
			// buildCriterion returns null for ops it does not handle, and those conditions are
			// skipped, so they do not narrow the result.
			for (byte i = 0; i < searchs.getTotalConditions(); i++) {
				criterion = buildCriterion(searchs, i);
				
				if (criterion != null) {
					criteria.add(criterion);
				}
			}

			// 设置分页信息
			criteria.setFirstResult(searchs.getStartPos());

			// Negative values leave the Hibernate defaults in place; in particular maxResults -1
			// applies no row cap, unlike the other list methods.
			int fetchSize = searchs.getFetchSize();
			if (fetchSize > -1)
				criteria.setFetchSize(fetchSize);

			int maxResults = searchs.getMaxResults();
			if (maxResults > -1)
				criteria.setMaxResults(maxResults);

			// 设置排序
			List lstOrderBy = searchs.getOrderBys();
			for (int i = 0; i < lstOrderBy.size(); i++) {
				OrderBy orderBy = (OrderBy) lstOrderBy.get(i);
				// Only "ASC" in any letter case sorts ascending; every other order value, such as
				// "desc" or "", sorts descending.
				if (orderBy.getOrder().equalsIgnoreCase("ASC"))
					criteria.addOrder(Order.asc(orderBy.getProperty()));
				else {
					criteria.addOrder(Order.desc(orderBy.getProperty()));
				}
			}
			result = criteria.list();
			return result;
		} catch (HibernateException e) {
			throw new IdMException("[exception on list!]", e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}

	}
	
	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#save(java.lang.Object)
	 */
	@Override
	public void save(Object obj) {
		// A null object is ignored without opening a session.
		if (obj == null)
			return;

		Session session = null;
		Transaction tx = null;
		
		try {
			session = sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().openSession() error", e1);
		}
		
		try {
			tx = session.beginTransaction();
			session.save(obj);
			// The ObjectCount increment shares the save's transaction, so a rollback also undoes
			// the increment.
			incrObjectCount(obj.getClass(), session);
			tx.commit();
		} catch (HibernateException e) {
			Hb3Util.rollback(tx);

			// The HibernateException is rethrown unwrapped, since this method declares no
			// IdMException.
			throw e;
		}finally{
			Hb3Util.closeSession(session);
		}
	}
	
	@Override
	public void bulkSave(List objs) throws IdMException {
		// The private helper reports failure as false after rolling back; this public form turns
		// that into an IdMException.
		if (!bulkSave(objs, false))
			throw new IdMException("[exception on bulkSave!]");
	}

	@Override
	public boolean bulkSaveOrUpdate(List objs) {
		// Returns false on failure instead of throwing; every object in the list was rolled back
		// by then.
		return bulkSave(objs, true);
	}

	/**
	 * 在一个事务中保存(或更新)全部对象, 新增的对象计入 ObjectCount; 失败时整体回滚
	 */
	private boolean bulkSave(List objs, boolean orUpdate) {
		Session session = null;
		Transaction tx = null;
		try {
			session = sessionFactoryCoordinator.getMasterSessionFactory().openSession();
			tx = session.beginTransaction();
			for (Object obj : objs) {
				// Null elements are skipped and do not touch the count.
				if (obj == null)
					continue;
				// Newness is decided before saveOrUpdate, while the entity persister can still
				// report the object as transient; a null or false answer counts it as existing, so
				// only confirmed new objects add 1. For plain save every object counts as new.
				boolean isNew = !orUpdate || Boolean.TRUE.equals(((SessionImplementor) session)
						.getEntityPersister(null, obj).isTransient(obj, (SessionImplementor) session));
				if (orUpdate)
					session.saveOrUpdate(obj);
				else
					session.save(obj);
				if (isNew)
					incrObjectCount(obj.getClass(), session);
			}
			// One commit covers all objects and their count increments; any exception rolls all of
			// them back together.
			tx.commit();
			return true;
		} catch (Exception e) {
			LOG.error("fail! size=" + objs.size() + ", orUpdate=" + orUpdate, e);
			Hb3Util.rollback(tx);
			return false;
		} finally {
			Hb3Util.closeSession(session);
		}
	}

	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#delete(java.lang.Object)
	 */
	@Override
	public void delete(Object obj) throws IdMException{
		Session session = null;
		Transaction tx = null;
		try {
			session = sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();

			tx = session.beginTransaction();
			session.delete(obj);
			// The decrement shares the delete's transaction. Failures are logged, rolled back and
			// rethrown.
			decrObjectCount(obj.getClass(), session);
			tx.commit();
		} catch (Exception e) {
			LOG.warn("fail! obj=" + obj, e);
			Hb3Util.rollback(tx);
			throw new IdMException("[exception on delete!]", e);
		} finally {
			Hb3Util.closeSession(session);
		}
	}
	
	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#delete(java.util.List)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int delete(List objs) throws IdMException{
		int result = 0;
		
		try {
			// result counts every object handed to delete(Object). That method rethrows its own
			// failures, so a failed delete is not counted.
			for (Iterator iter = objs.iterator(); iter.hasNext();) {
				delete(iter.next());
				result++;
			}
		} catch (IdMException e) {
			throw e;
		} catch (Exception e) {
			LOG.error("fail! List=" + objs, e);
		}
		
		return result;
	}
	
	/**
	 * @see com.calbedor.idm.data.access.IDBAccessor#update(java.lang.Object)
	 */
	@Override
	public void update(Object obj) throws IdMException{
		Session session = null;
		Transaction tx = null;
		try {
			session = sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
			tx = session.beginTransaction();
			// Updates leave the row count unchanged, so ObjectCount is not touched here.
			session.update(obj);
			tx.commit();
		} catch (Exception e) {
			LOG.error("obj=" + obj, e);
			Hb3Util.rollback(tx);
			throw new IdMException("[exception on update!]", e);
		} finally {
			Hb3Util.closeSession(session);
		}
	}
	
	@Override
	public void start(final IConfig config) throws IdMException {
		// The coordinator class name is read from a freshly built PropertyConfig, not from the
		// config argument, which is passed on only to the coordinator's own start.
		IConfig idsCfg = new PropertyConfig();
		/* 构造sessionFactoryCoordinator类实例 */
		String sessionFactoryCoordinatorClassName = idsCfg
				.getConfig("Hb3DataAccessor.ISessionFactoryCoordinator.class");
		if (sessionFactoryCoordinatorClassName == null) {
			sessionFactoryCoordinatorClassName = DEFAULT_SESSIONFACTORY_COORDINATOR;
		}
		// A null instance means the class name could not be instantiated, which fails startup with
		// error code 1003.
		this.sessionFactoryCoordinator = (ISessionFactoryCoordinator) ClassUtil
				.getInstanceByClassName(sessionFactoryCoordinatorClassName);
		if (null == this.sessionFactoryCoordinator) {
			LOG.warn("cannot instance the class: "
					+ sessionFactoryCoordinatorClassName);
			throw new IdMException(1003, "\u65e0\u6cd5\u6784\u9020ISessionFactoryCoordinator\u7c7b\u5b9e\u4f8b!" + sessionFactoryCoordinatorClassName);
		}
		// The coordinator must be started before initAllObjectCount, which needs both its master
		// factory and its configuration.
		this.sessionFactoryCoordinator.start(config);
		LOG.info("Hb3DataAccessor started, sessionFactoryCoordinator:  "
				+ this.sessionFactoryCoordinator.getInfo());

		// Counts are recomputed on every start, so cached totals are only as stale as the writes
		// made since then outside this class.
		initAllObjectCount();
	}
	
	/**
	 * 初始化 缓存表 ObjectCount
	 * 	
	 */
	private void initAllObjectCount(){
		try
		{
			// Walks every entity known to the master factory's metadata and maps it to its class
			// through the coordinator's configuration; errors are logged, not thrown, so start()
			// still succeeds and entities after a failing one go uncounted.
			Configuration cfg = sessionFactoryCoordinator.getPropsConfiguration();
			
			Map classMetadatas = sessionFactoryCoordinator.getMasterSessionFactory().getAllClassMetadata();
			
			for (Iterator i = classMetadatas.keySet().iterator(); i.hasNext();){
				final String entityName = (String) i.next();
	            
	            PersistentClass ps = cfg.getClassMapping(entityName);
	            if (null == ps.getMappedClass()){
					LOG.error("MappedClazz is null with entityName(" + entityName + ").");
	            }else{
	            	LOG.debug("Found MappedClass(" + ps.getMappedClass() + ") with entityName(" + entityName + ").");
	            	
	            	initObjectCount(ps.getMappedClass());
	            }
			}
		}
		catch (HibernateException e){
			LOG.error(e.getMessage(), e);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * 初始化类 - 对象数量 缓存
	 *
	 * @param clazz
	 * @throws IdMException 
	 */
	private void initObjectCount(Class clazz) throws IdMException{
        // Creates a missing ObjectCount row with total 0, then overwrites the total with a fresh
        // count(*) and writes it back through update.
        ObjectCount objectCount = getObjectCount(clazz);
        if (null == objectCount){
        	// insertObjectCount saves through save(), which also increments the ObjectCount
        	// class's own counter row in the same transaction.
        	objectCount = insertObjectCount(clazz);
        }
        
        //重新计算
        {
        	// The count is read on the slave while the write goes to the master; totalByHQL
        	// returns 0 on failure, so a failed count stores 0.
        	int totalCount = totalByHQL("SELECT count(*) FROM " + clazz.getName());
        	objectCount.setTotalCount( totalCount );
        	
        	updateObjectCount(clazz, objectCount);
        }
	}

	private ObjectCount getObjectCount(Class clazz) throws IdMException {
		// Rows are keyed by the simple class name, e.g. "Account" for pkg.Account.
		return (ObjectCount) findObj(ObjectCount.class, "objectClass", clazz.getSimpleName());
	}

	private ObjectCount insertObjectCount(Class clazz) throws IdMException {
		ObjectCount objectCount;
		objectCount = new ObjectCount();
		objectCount.setObjectClass(clazz.getSimpleName());
		objectCount.setTotalCount( 0 );
		save(objectCount);
		LOG.debug("AddNew ObjectCount with Class(" + clazz + ").");
		return objectCount;
	}

	private void updateObjectCount(Class clazz, ObjectCount objectCount) throws IdMException {
		update(objectCount);
		LOG.debug("Update " + objectCount + " with Class(" + clazz + ").");
	}

	@Override
	public void stop() throws IdMException {
		try {
			// Slave factory first, then master, then the coordinator; any Throwable from these
			// steps becomes an IdMException carrying its message.
			sessionFactoryCoordinator.getSlaveSessionFactory().close();
			sessionFactoryCoordinator.getMasterSessionFactory().close();
			// Also stops the H2 TCP server the coordinator started.
			sessionFactoryCoordinator.stop();
			if(h2Server != null)
				h2Server.stop();
			
		} catch (Throwable e) {
			LOG.error("fail to stop k!", e);
			throw new IdMException(e.getMessage(), e);
		}
	}

	@Override
	public int bulkUpdate(Class clazz, String field, Object newValue,
			Object oldValue) throws IdMException {
		Session session = null;
		Transaction tx = null;
		// Stays -1 when a HibernateException is caught, logged and rolled back; otherwise it holds
		// the number of rows updated.
		int result = -1;
		try {
			session = sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
			tx = session.beginTransaction();
			StringBuffer sb = new StringBuffer(32);
			sb.append("update ").append(clazz.getName());
			// field "status" on pkg.Account gives "update pkg.Account set status=:newer where
			// status=:older"; ObjectCount is not changed because no rows are added or removed.
			sb.append(" set ").append(field).append("=:newer");
			sb.append(" where ").append(field).append("=:older");
			Query qry = session.createQuery(sb.toString());
			qry.setParameter("newer", newValue);
			qry.setParameter("older", oldValue);
			result = qry.executeUpdate();
			tx.commit();
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", field=" + field + ", newValue="
					+ newValue + ", oldValue=" + oldValue, e);
			Hb3Util.rollback(tx);
		} finally {
			Hb3Util.closeSession(session);
		}

		return result;
	}

	@Override
	public int bulkDelete(Class clazz, String field, String op, Object value)
			throws IdMException {
		// An op that SearchFilter rejects returns -1 before any session is opened.
		if (!SearchFilter.isValidOp(op))
			return -1;

		Session session = null;
		Transaction tx = null;
		int result = -1;
		try {
			session = sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
			tx = session.beginTransaction();
			StringBuffer sb = new StringBuffer(32);
			sb.append("delete ").append(clazz.getName());
			// For "in" the parameter is parenthesized, e.g. "delete pkg.Account where id in
			// (:value)".
			if ("in".equals(op))
				sb.append(" where ").append(field).append(' ').append(op)
						.append(" (:value)");
			else
				sb.append(" where ").append(field).append(' ').append(op)
						.append(" :value");

			Query qry = session.createQuery(sb.toString());
			if ("in".equals(op)) {
				// An "in" value must be an array or a Collection; any other type throws
				// ClassCastException.
				if (value.getClass().isArray())
					qry.setParameterList("value", (Object[]) value);
				else
					qry.setParameterList("value", (Collection) value);
			} else
				qry.setParameter("value", value);
			result = qry.executeUpdate();
			// The statement starts with "delete", so updateObjectCount subtracts the deleted row
			// count from the cached total inside the same transaction.
			updateObjectCount(clazz, sb.toString(), session, result);
			tx.commit();
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", field=" + field + ", op=" + op
					+ ", value=" + value, e);
			Hb3Util.rollback(tx);
		} finally {
			Hb3Util.closeSession(session);
		}

		return result;
	}

	@Override
	public int bulkDelete(Class clazz) throws IdMException {
		// The table name comes from the Hibernate mapping; a class with no mapping raises
		// IdMException before any session is opened.
		Configuration cfg = sessionFactoryCoordinator.getPropsConfiguration();
		PersistentClass ps = cfg.getClassMapping(clazz.getName());
    
		/*Resolve the Table name*/
    	if ( ps == null){
    		throw new IdMException( "class:" + clazz + " is not a entity" );
    	}
    
		Session session = null;
		Transaction tx = null;
		int result = -1;
		try {
			session = sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
			tx = session.beginTransaction();
			tx.begin();

			// Native TRUNCATE on the mapped table, so it runs as SQL directly on that table rather
			// than as an HQL delete.
			SQLQuery qry = session.createSQLQuery("TRUNCATE TABLE " + ps.getTable().getName());
			
			result = qry.executeUpdate();
			
			// TRUNCATE reports no affected rows, so the cached count is reset to 0 directly.
			Map parameters = new HashMap();
			parameters.put("objectClass", clazz.getSimpleName());
			execute("UPDATE ObjectCount SET totalCount = 0 WHERE objectClass = :objectClass", parameters, session);
			tx.commit();
		} catch (HibernateException e) {
			LOG.error("class=" + clazz, e);
			Hb3Util.rollback(tx);
		} finally {
			Hb3Util.closeSession(session);
		}

		return result;
		
	}
	
	/**
	 * 设置参数
	 * 
	 * @param query
	 * @param sf
	 */
	private void bindParameters(Query query, SearchFilter sf) {
		// Binds the names built by getCount and buildWhere: the property name, or the property
		// name plus "lo" and "hi" for between.
		final byte totalConditions = sf.getTotalConditions();
		for (int i = 0; i < totalConditions; ++i) {
			Object value = sf.getValue((byte) i);
			// like values are wrapped as "%value%", so a like condition on this HQL path always
			// matches anywhere in the column.
			if ("like".equals(sf.getRelationOp((byte) i))) {
				query.setParameter(sf.getPropertyName((byte) i),
						new StringBuilder().append('%')
								.append(value.toString()).append('%')
								.toString());
			}
			else if ("in".equals(sf.getRelationOp((byte) i))) {
				if (value.getClass().isArray())
					query.setParameterList(sf.getPropertyName((byte) i),
							(Object[]) value);
				else
					query.setParameterList(sf.getPropertyName((byte) i),
							(Collection) value);
			} else if ("between"
					.equals(sf.getRelationOp((byte) i))) {
				// The lower bound comes from getValue and the upper from getBetweenValue2, e.g.
				// age 18 and 30 bind agelo=18 and agehi=30.
				query.setParameter(new StringBuilder()
						.append(sf.getPropertyName((byte) i)).append("lo")
						.toString(), value);
				query.setParameter(new StringBuilder()
						.append(sf.getPropertyName((byte) i)).append("hi")
						.toString(), sf.getBetweenValue2((byte) i));
			} else {
				query.setParameter(sf.getPropertyName((byte) i), value);
			}
		}
	}

	/** 为Critrria 设置查询条件 */
	protected Criterion buildCriterion(SearchFilter searchs, byte i) {
		// Returns null for an op it does not know, for the like variants with a non-String value,
		// and for "in" with a value that is neither an array nor a Collection; findObjs drops such
		// conditions.
		String propName = searchs.getPropertyName(i);
		String op = searchs.getRelationOp(i);
		Object value = searchs.getValue(i);
		if ("=".equals(op))
			return Expression.eq(propName, value);
		if (">=".equals(op))
			return Expression.ge(propName, value);
		if (">".equals(op))
			return Expression.gt(propName, value);
		if ("<=".equals(op))
			return Expression.le(propName, value);
		if ("<".equals(op))
			return Expression.lt(propName, value);
		// The three like variants are case-insensitive and differ only in anchoring: like matches
		// "%v%", preLike "v%", sufLike "%v".
		if (("like".equals(op)) && (value instanceof String))
			return Expression.like(propName, (String) value,
					MatchMode.ANYWHERE).ignoreCase();
		if (("preLike".equals(op)) && (value instanceof String))
			return Expression.like(propName, (String) value, MatchMode.START)
					.ignoreCase();
	    if (("sufLike".equals(op)) && (value instanceof String))
			return Expression.like(propName, (String) value, MatchMode.END)
					.ignoreCase();
	    if ("in".equals(op)) {
			if (value.getClass().isArray()) {
				return Expression.in(propName, (Object[]) value);
			} else if (value instanceof Collection) {
				return Expression.in(propName, (Collection) value);
			}
		}
		if ("between".equals(op)) {
			return Restrictions
					.between(propName, value, searchs.getBetweenValue2(i));
		}
		return null;
	}

	public void reBuildSessionFactory() {
		LOG.info("===== reBuildSessionFactory start =====");
		// Delegates the rebuild entirely to the coordinator; sessions opened afterwards come from
		// whatever factories it then holds.
		this.sessionFactoryCoordinator.buildSessionFactory();
		LOG.info("===== reBuildSessionFactory end =====");
	}

	public String getPropsInfo() {
		return this.sessionFactoryCoordinator.getPropsInfo();
	}

	public String getHBPropsInfo() {
		return this.sessionFactoryCoordinator.getHBPropsInfo();
	}

	@Override
	public Statistics getHBStat() {
		// Statistics are taken from the master factory only; null is returned when the coordinator
		// cannot supply that factory.
		try {
			return this.sessionFactoryCoordinator.getMasterSessionFactory()
					.getStatistics();
		} catch (IdMException e) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().getStatistics() error", e);
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List findByHQL(String hql) {
		// Default window is the first 100 rows.
		return findByHQL(hql, 0, 100);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List findByHQL(String hql, int startPos, int maxResult) {
		// Empty HQL returns the shared immutable empty list without opening a session.
		if (StringHelper.isEmpty(hql))
			return Collections.EMPTY_LIST;

		Session session = null;
		
		try {
			session = this.sessionFactoryCoordinator
					.getSlaveSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getSlaveSessionFactory().openSession() error", e1);
		}
		
		try {
			Query qry = session.createQuery(hql);
			qry.setFirstResult(startPos);
			qry.setMaxResults(pageSize(maxResult));
			return qry.list();
		} catch (HibernateException e) {
			// A query failure is logged and yields the empty list, so callers see the same result
			// for an error and for no rows.
			LOG.error("hql=" + hql, e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}

		return Collections.EMPTY_LIST;
	}

	@Override
	public int totalByHQL(String hql) {
		// Delegates with an empty parameter map, so the HQL must contain no named parameters.
		return totalByHQL(hql, Collections.EMPTY_MAP);
	}

	@Override
	public int totalByHQL(String hql, Map parameters) {
		// Returns 0 for empty HQL and also, further down, for any query failure.
		if (StringHelper.isEmpty(hql))
			return 0;

		Session session = null;
		try {
			session = this.sessionFactoryCoordinator
					.getSlaveSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getSlaveSessionFactory().openSession() error, hql:" + hql, e1);
		}
		
		try {
			Query qry = session.createQuery(hql);
			bindParameters(qry, parameters);
			return Hb3Util.uniqueResultAsInt(qry);
		} catch (HibernateException e) {
			LOG.error("hql=" + hql, e);
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}

		return 0;
	}

	@Override
	public DbInfo getInfo() {
		// 如果是以DefaultSessionFactoryCoordinator构建的实例，则返回Master端的信息
		if (sessionFactoryCoordinator instanceof DefaultSessionFactoryCoordinator) {
			// For the default coordinator the master's info is returned; for any other
			// coordinator, the info of the slave currently in use.
			return sessionFactoryCoordinator.getDbInfo();
		} else {
			// 其他的情况，返回当前的Slave端信息
			return sessionFactoryCoordinator.getCurrentSlaveDbInfo();
		}
	}

	@Override
	public PagedList pagedHQLQuery(String hql, Map parameters,
			int startPos, int maxResult) {
		Session session = null;
		try {
			session = this.sessionFactoryCoordinator
					.getSlaveSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getSlaveSessionFactory().openSession() error, hql:" + hql, e1);
		}
		
		try {
			// The page query runs first; the count query is then derived from the same HQL and
			// bound with the same map, so every key in the map must name a parameter in both
			// queries.
			Query qry = session.createQuery(hql);
			bindParameters(qry, parameters);
			List result = getResult(qry, startPos, maxResult);
			// 分页查询[count]
			StringBuffer sCountExp = new StringBuffer(hql.length());
			// Derives the count query by slicing the HQL from the first "from " up to just before
			// the "order by" clause. For example "select u from User u order by u.name" becomes
			// "select count(*) from User u". The whitespace before "order" is dropped.
			int nPosFrom = hql.toLowerCase().indexOf("from ");
			int nPosEnd = hql.length();
			Matcher mOrder = HQL.ORDER_BY.matcher(hql);
			if (mOrder.find()) {
				nPosEnd = mOrder.start();
			}
			sCountExp.append("select count(*) ").append(
					hql.substring(nPosFrom, nPosEnd));
			Query countQry = session.createQuery(sCountExp.toString());
			// bindParameters sets every map entry, so a parameter that appears only in the
			// stripped ORDER BY part would fail here.
			bindParameters(countQry, parameters);
			LOG.debug("count HQL: " + sCountExp);
			int total = Hb3Util.uniqueResultAsInt(countQry);
			// Page index is startPos / maxResult, e.g. startPos 40 with maxResult 20 gives page 2.
			// A non-positive maxResult divides by the page size the result query falls back to.
			return new PagedList(startPos / pageSize(maxResult), maxResult, total, result);
		} catch (HibernateException e) {
			LOG.error("hql=" + hql, e);
			throw e;
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	@Override
	public PagedList pagedObjs(Class clazz, SearchFilter sf) {
		// The "from ... where ..." text is built once and copied into the count query before the
		// ORDER BY is appended, so counting never carries an ordering; e.g. (name like "a") gives
		// "from pkg.Account where name like :name" and "select count(*) from pkg.Account where
		// name like :name".
		StringBuffer sb = new StringBuffer(160);
		sb.append("from ").append(clazz.getName());
		buildWhere(sf, sb);

		StringBuffer sCountExp = new StringBuffer(256);
		// With a distinct field the total counts distinct values of that field rather than rows.
		if (sf.isDisdinct()) {
			sCountExp.append("select count(distinct ").append(
					sf.getDistinctField()).append(" ) ");
		} else {
			sCountExp.append("select count(*) ");
		}
		sCountExp.append(sb);

		if (sf.getOrderBy() != null)
			sb.append(" order by ").append(sf.getOrderBy());

		if (LOG.isDebugEnabled())
			LOG.debug(sb + " [count]" + sCountExp);
		
		Session session = null;
		
		try {
			session = this.sessionFactoryCoordinator
					.getSlaveSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getSlaveSessionFactory().openSession() error", e1);
		}

		try {
			StringBuffer selectBuffer = new StringBuffer();
			// The page query becomes "select distinct <field> from ...", so its results are field
			// values rather than entities.
			if (sf.isDisdinct()) {
				selectBuffer.append("select distinct ").append(
						sf.getDistinctField()).append(" ");
			}

			Query query = session.createQuery(selectBuffer.toString()
					+ sb.toString());
			bindParameters(query, sf);
			List result = getResult(query, sf.getStartPos(), sf.getMaxResults());
			int total = -1;
			// Without conditions or a distinct field the total comes from the cached ObjectCount.
			// If that lookup fails, total stays -1.
			if (sf.getTotalConditions() > 0 || sf.isDisdinct()) {
				Query countQry = session.createQuery(sCountExp.toString());
				bindParameters(countQry, sf);
				total = Hb3Util.uniqueResultAsInt(countQry);
			} else {
				try {
					total = getObjCount(clazz);
				} catch (IdMException e) {
					LOG.error("GetObjectCount error : hql=" + sb + ", countQry="
							+ sCountExp, e);
				}
			}
			// A non-positive sf.getMaxResults() divides by the page size getResult falls back to.
			return new PagedList(sf.getStartPos() / pageSize(sf.getMaxResults()),
					sf.getMaxResults(), total, result);
		} catch (HibernateException e) {
			LOG.error("hql=" + sb + ", countQry=" + sCountExp, e);
			throw e;
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	/**
	 * 根据筛选条件构建HQL的where子句
	 * 
	 * @param sf
	 * @param sb
	 */
	private void buildWhere(SearchFilter sf, StringBuffer sb) {
		// Same clause structure as getCount but with unaliased property names; nothing is appended
		// when there are no conditions, so the query covers every row.
		final byte totalConditions = sf.getTotalConditions();
		if (totalConditions > 0) {
			sb.append(" where ");
			for (int i = 0; i < totalConditions; ++i) {
				sb.append(sf.getPropertyName((byte) i)).append(' ');
				sb.append(sf.getRelationOp((byte) i)).append(' ');
				if ("in".equals(sf.getRelationOp((byte) i)))
					sb.append("(:").append(sf.getPropertyName((byte) i))
							.append(')');
				else if ("between".equals(sf
						.getRelationOp((byte) i))) {
					sb.append(':').append(sf.getPropertyName((byte) i))
							.append("lo");
					sb.append(" and :")
							.append(sf.getPropertyName((byte) i))
							.append("hi");
				} else
					sb.append(':').append(sf.getPropertyName((byte) i));
				if (i < totalConditions - 1)
					sb.append(" and ");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List getResult(Query query, int startPos, int maxResults) {
		query.setFirstResult(startPos);
		query.setMaxResults(pageSize(maxResults));
		return query.list();
	}

	private static int pageSize(int maxResults) {
		// 20 stays 20, while 0 or -1 become DEFAULT_MAX_RESULTS (500).
		return maxResults > 0 ? maxResults : DEFAULT_MAX_RESULTS;
	}

	private int execute(String hql, Map parameters, Session session) {
		// Runs inside the caller's session and transaction without committing, and rethrows so the
		// caller can roll back.
		try {
			Query query = session.createQuery(hql);
			bindParameters(query, parameters);
			return query.executeUpdate();
		} catch (HibernateException e) {
			LOG.error("hql=" + hql, e);
			throw e;
		}
	}

	private void bindParameters(Query query, Map parameters) {
		// Each entry is bound with setParameter, so collection values are not expanded into
		// parameter lists.
		for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
			String keyName = (String) i.next();
			query.setParameter(keyName, parameters.get(keyName));
		}
	}

	@Override
	public int execute(Class clazz, String executeHQL, Map parameters) {
		Session session = null;
		try {
			session = this.sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().openSession() error", e1);
		}
		
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			// The count adjustment runs after the statement in the same transaction, using its row
			// count.
			int executed = execute(executeHQL, parameters, session);
			updateObjectCount(clazz, executeHQL, session, executed);
			tx.commit();
			return executed;
		} catch (HibernateException e) {
			tx.rollback();
			throw e;
		} finally {
			Hb3Util.closeSession(session);
		}
	}

	protected void updateObjectCount(Class clazz, String executeHQL,
			Session session, int executed) {
		// A null class skips counting; execute(String, Map) and executeNativeSQL(String) always
		// pass null.
		if (clazz != null) {
			// Only statements whose trimmed text starts with INSERT, DELETE or TRUNCATE in any
			// case move the count; "delete from pkg.Account where ..." removing 3 rows applies
			// delta -3, and UPDATE statements leave it unchanged.
			if (this.isInsertQL(executeHQL)) {
				deltaObjectCount(clazz, session, executed);
			}

			if (this.isDeleteQL(executeHQL) || this.isTruncateQL(executeHQL)) {
				deltaObjectCount(clazz, session, -1 * executed);
			}
		}
	}

	private boolean isInsertQL(String queryString) {
		// The trimmed text must have at least six characters, otherwise substring throws
		// StringIndexOutOfBoundsException; isDeleteQL has the same rule.
		return queryString.trim().substring(0, 6).equalsIgnoreCase("INSERT");
	}

	private boolean isDeleteQL(String queryString) {
		return queryString.trim().substring(0, 6).equalsIgnoreCase("DELETE");
	}

	private boolean isTruncateQL(String queryString) {
		// Needs at least eight characters after trimming, and is checked only when the text does
		// not start with DELETE.
		return queryString.trim().substring(0, 8)
				.equalsIgnoreCase("TRUNCATE");
	}

	@Override
	public int execute(String hql, Map parameters) {
		return this.execute(null, hql, parameters);
	}

	@Override
	public int executeNativeSQL(Class clazz, String executeSQL) {
		return executeNativeSQL(clazz, executeSQL, Collections.EMPTY_MAP);
	}

	@Override
	public int executeNativeSQL(Class clazz, String executeSQL, Map parameters) {
		Session session = null;
		
		try {
			session = this.sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().openSession() error", e1);
		}
		
		Transaction tx = null;
		int result = 0;
		try {
			tx = session.beginTransaction();
			// Native SQL with named parameters from the map; counting follows the same
			// leading-keyword rule as HQL execute.
			SQLQuery query = session.createSQLQuery(executeSQL);
			bindParameters(query, parameters);
			result = query.executeUpdate();
			updateObjectCount(clazz, executeSQL, session, result);
			tx.commit();
			return result;
		} catch (HibernateException e) {
			tx.rollback();
			throw e;
		} finally {
			Hb3Util.closeSession(session);
		}
	}

	@Override
	public int executeNativeSQL(String sql) {
		return this.executeNativeSQL(null, sql);
	}

	@Override
	public int executeNativeSQL(Class clazz, HQL sql) {
		return executeNativeSQL(clazz, sql.toString(), sql.getParameters());
	}

	@Override
	public int totalByHQL(HQL hql) {
		return totalByHQL(hql.toCountHQL(), hql.getParameters());
	}

	@Override
	public PagedList pagedHQLQuery(HQL hql, int startPos, int maxResult) {
		return pagedHQLQuery(hql.toString(), hql.getParameters(), startPos, maxResult);
	}

	@Override
	public List listHQLQuery(HQL hql) {
		return listHQLQuery(hql.toString(), hql.getParameters());
	}

	/**
	 * 本类没有缓存, 直接从数据库中取
	 */
	@Override
	public Object getReadOnly(Class cls, String fieldName, Object value) throws IdMException {
		return findObj(cls, fieldName, value);
	}

	/**
	 * 本类直接写入数据库, 没有待写的对象
	 */
	@Override
	public int getWriteQueueSize() {
		return 0;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return this.sessionFactoryCoordinator.getConnection();
	}

	@Override
	public Session openHibernateSession() throws HibernateException {
		try {
			// The session comes from the master factory and belongs to the caller, who closes it
			// through closeHibernateSession; null is returned when the factory is unavailable.
			return sessionFactoryCoordinator.getMasterSessionFactory()
					.openSession();
		} catch (IdMException e) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().openSession() error", e);
		}
		return null;
	}

	@Override
	public void closeHibernateSession(Session session) {
		Hb3Util.closeSession(session);
	}

	@Override
	public int bulkDelete(Class clazz, SearchFilter sf) {
		
		Session session = null;
		Transaction tx = null;
		int result = -1;
		StringBuffer sb = new StringBuffer(256);
		try {
			session = this.sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().openSession() error", e1);
		}
		
		try {
			tx = session.beginTransaction();
			// Produces "delete from <class> where ...", and with no conditions it deletes every
			// row of the class.
			sb.append("delete from ").append(clazz.getName());
			buildWhere(sf, sb);
			if (LOG.isDebugEnabled()) {
				LOG.debug("delete SQL:" + sb.toString());
			}
			Query qry = session.createQuery(sb.toString());
			bindParameters(qry, sf);
			result = qry.executeUpdate();
			// The text starts with "delete", so the cached total drops by the number of rows
			// removed; -1 is returned if the statement fails.
			updateObjectCount(clazz, sb.toString(), session, result);
			tx.commit();
		} catch (HibernateException e) {
			LOG.error("class=" + clazz + ", delete SQL=" + sb.toString(), e);
			Hb3Util.rollback(tx);
		} finally {
			Hb3Util.closeSession(session);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List listHQLQuery(String hql, Map parameters) {
		Session session = null;
		try {
			try {
				session = this.sessionFactoryCoordinator
						.getSlaveSessionFactory().openSession();
			} catch (IdMException e1) {
				LOG.error("sessionFactoryCoordinator.getSlaveSessionFactory().openSession() error", e1);
			}

			Query qry = session.createQuery(hql);
			bindParameters(qry, parameters);
			// Capped at DEFAULT_MAX_RESULTS with no offset, so larger result sets are cut at 500
			// rows.
			qry.setMaxResults(DEFAULT_MAX_RESULTS);
			return qry.list();

		} catch (HibernateException e) {
			LOG.error("hql=" + hql, e);
			throw e;
		} finally {
			Hb3Util.closeSession(session);
			Hb3Util.setAssignedToIDSAsSlaveDB(sessionFactoryCoordinator);
		}
	}

	@Override
	public DbInfo getMasterDbInfo() {
		return sessionFactoryCoordinator.getDbInfo();
	}

	@Override
	public ISessionFactoryCoordinator getSessionFactoryCoordinator() {
		return sessionFactoryCoordinator;
	}

	@Override
	public List getSlaveDbInfos() {
		return sessionFactoryCoordinator.getSlaveDbInfos();
	}

	@Override
	public boolean isMasterSlaveSupport() {
		return sessionFactoryCoordinator.isMasterSlaveSupport();
	}

	@Override
	public PersistentClass getPersistentClass(String businessObjectName) {
		Class businessObjectClass = null;
		// Business object names are resolved only within com.calbedor.idm.data.bo.
		String classFullName = "com.calbedor.idm.data.bo." + businessObjectName;
		try {
			// A name that does not load is only logged; the mapping is then looked up by the
			// loaded class's fully qualified name.
			businessObjectClass = Class.forName(classFullName);
		} catch (Exception e) {
			LOG.error("Load Class[" + classFullName + "] fail", e);
		}
		PersistentClass persistentClass = sessionFactoryCoordinator
				.getPropsConfiguration().getClassMapping(
						businessObjectClass.getName());
		LOG.debug("persistentClass: " + persistentClass);
		return persistentClass;
	}

	@Override
	public int bulkUpdate(String hql, SearchFilter sf) {
		Session session = null;
		Transaction tx = null;
		int result = -1;
		StringBuffer sb = new StringBuffer(256);
		try {
			session = this.sessionFactoryCoordinator
					.getMasterSessionFactory().openSession();
		} catch (IdMException e1) {
			LOG.error("sessionFactoryCoordinator.getMasterSessionFactory().openSession() error", e1);
		}
		
		try {
			tx = session.beginTransaction();
			// The caller supplies "update X set ..." and buildWhere appends the WHERE part; only
			// parameters bound from sf's conditions are set, so the SET part can use only those
			// names.
			sb.append(hql);
			buildWhere(sf, sb);
			if (LOG.isDebugEnabled()) {
				LOG.debug("update HQL:" + sb.toString());
			}
			Query qry = session.createQuery(sb.toString());
			bindParameters(qry, sf);
			// Updates leave row totals unchanged, so no ObjectCount adjustment follows.
			result = qry.executeUpdate();
			tx.commit();
		} catch (HibernateException e) {
			LOG.error("update HQL=" + sb.toString(), e);
			Hb3Util.rollback(tx);
		} finally {
			Hb3Util.closeSession(session);
		}

		return result;
	}

	/**
	 * 将'..创建'的对象的数量计入总量。目前只是进行一次简单的＋1操作，可以进行异步和合并计算来优化性能
	 * 
	 * @param objectClass
	 * @param session
	 */
	private void incrObjectCount(Class objectClass, Session session) {
		// Adds 1 in the caller's session and transaction.
		deltaObjectCount(objectClass, session, 1);
	}

	/**
	 * 按delta调整对象数量总量
	 * 
	 * @param objectClass
	 * @param session
	 * @param delta
	 */
	private void deltaObjectCount(Class objectClass, Session session, int delta) {
		// A class with no ObjectCount row matches no row, so the update changes nothing and no
		// error is raised; delta -3 turns a total of 10 into 7.
		String incrHQL = "UPDATE ObjectCount SET totalCount = totalCount + :delta WHERE objectClass = :objectClass";

		Map parameters = new HashMap();
		parameters.put("objectClass", objectClass.getSimpleName());
		parameters.put("delta", delta);
		execute(incrHQL, parameters, session);
	}

	/**
	 * 将'..删除'的对象的数量从总量中扣除。
	 * @param objectClass
	 * @param session
	 */
	private void decrObjectCount(Class objectClass, Session session) {
		// Subtracts 1 in the caller's session, within the same transaction as the delete that
		// calls it.
		deltaObjectCount(objectClass, session, -1);
	}
}
