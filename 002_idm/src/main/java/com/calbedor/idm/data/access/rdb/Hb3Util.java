/*
 * Static helpers for Hibernate 3 data access. Each cleanup method first checks that there is
 * something to release, then logs a HibernateException instead of rethrowing it, so a failure
 * while cleaning up does not reach the caller. The slave-database release acts only on
 * BaseSessionFactoryCoordinator instances. The count helper turns a single query result into an
 * int.
 */
package com.calbedor.idm.data.access.rdb;

import com.calbedor.idm.data.access.coordinator.BaseSessionFactoryCoordinator;
import com.calbedor.idm.data.access.coordinator.ISessionFactoryCoordinator;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Hibernate3 的辅助方法
 */
public class Hb3Util {

	private static final Logger LOG = Logger.getLogger(Hb3Util.class);

	public static void closeSession(Session session) {
		// Null or already closed sessions are skipped, so calling this twice is harmless.
		if (session == null || !session.isOpen())
			return;
		try {
			session.close();
		} catch (HibernateException e) {
			LOG.error("fail to close session!", e);
		}
	}

	public static void rollback(Transaction tx) {
		// Only an active transaction is rolled back; a null or inactive one is left alone.
		if (tx == null || !tx.isActive())
			return;
		try {
			tx.rollback();
		} catch (HibernateException e) {
			LOG.error("fail to rollback!", e);
		}
	}

	/**
	 * 读操作结束后释放所占用的从数据库, 使它可以再被分配
	 */
	public static void setAssignedToIDSAsSlaveDB(ISessionFactoryCoordinator coordinator) {
		// Other coordinator implementations have nothing to release here, so they are ignored.
		if (!(coordinator instanceof BaseSessionFactoryCoordinator))
			return;
		// A RuntimeException is swallowed, so a read path never fails just because the release
		// failed.
		try {
			((BaseSessionFactoryCoordinator) coordinator).setAssignedToIDSAsSlaveDB(false);
		} catch (RuntimeException e) {
			// 尚未分配过从数据库时没有可释放的配置
			LOG.debug("no slave db to release: " + e);
		}
	}

	/**
	 * 取查询的唯一结果(如count)作为int; 无结果时为0
	 */
	public static int uniqueResultAsInt(Query query) {
		Object result = query.uniqueResult();
		// A null or non-Number result yields 0, e.g. a count of 5L becomes 5; a long above
		// Integer.MAX_VALUE is narrowed by intValue and wraps.
		return (result instanceof Number) ? ((Number) result).intValue() : 0;
	}
}
