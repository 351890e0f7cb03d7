/*
 * Defines the contract for objects that build and own Hibernate SessionFactory instances for a
 * master database and, optionally, slave databases. Callers start() with an IConfig, then obtain
 * factories, configuration text or raw connections, and finally stop(). buildSessionFactory()
 * rebuilds from the kept configuration, and isMasterSlaveSupport() tells whether the
 * slave-oriented methods return distinct databases.
 */
package com.calbedor.idm.data.access.coordinator;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.DbInfo;

import java.sql.Connection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * SessionFactory （会话工厂）管理协调器接口<br>
 * 能够启动并管理一个SessionFactory，用来创建Session <br>
 * 可以用来实现主从数据库读写分离
 * 
 * 
 */
public interface ISessionFactoryCoordinator {
	
	/**
	 * These identify implementations through getInfo(): the base coordinator returns the first
	 * value and the multi-slave coordinator returns the third.
	 */
	public static final String DEFUALT_COORDINATOR_INFO = "com.calbedor.idm.data.access.coordinator.DefaultSessionFactoryCoordinator/1.0";
	public static final String SINGLE_SLAVE_COORDINATOR_INFO = "com.calbedor.idm.data.access.coordinator.SingleSlaveSessionFactoryCoordinator/1.0";
	public static final String MULTI_SLAVES_COORDINATOR_INFO = "com.calbedor.idm.data.access.coordinator.MultiSlavesSessionFactoryCoordinator/1.0";
	
	/**
	 * 启动背后托管的SessionFactory
	 * 
	 * @param config 用来设置驱动
	 * @return void
	 * @throws IdMException 如果启动 SessionFactory 失败，抛出该异常
	 */
	void   start(IConfig config) throws IdMException ;
	
	/**
	 * 关闭背后托管的SessionFactory
	 * 
	 * @return void
	 * @throws IdMException 如果关闭 SessionFactory 失败，抛出该异常
	 */
	public void stop() throws IdMException;
	
	/**
	 * 返回主数据库的Session工厂
	 * 
	 * @return SessionFactory的一个实例
	 * @throws IdMException
	 */
	public SessionFactory getMasterSessionFactory() throws IdMException;
	
	/**
	 * 返回从数据库的Session工厂
	 * 
	 * @return SessionFactory的一个实例
	 * @throws IdMException
	 */
	public SessionFactory getSlaveSessionFactory() throws IdMException;
	
	/**
	 * The raw List holds SessionFactory elements; with the base coordinator it holds the master at
	 * most.
	 */
	public List listAllSlaveSessionFactories() throws IdMException;
	
	public int getCountOfAllSlaveSessionFactories() throws IdMException;
	
	public String getInfo();
	
	public void buildSessionFactory();
	
	public String getPropsInfo();
	
	public String getHBPropsInfo();
	
	public Connection getConnection();
	
	public Configuration getPropsConfiguration();
	
	public DbInfo getDbInfo();
	
	public List getSlaveDbInfos();
	
	public DbInfo getCurrentSlaveDbInfo();
	
	/**
	 * Returns false for the base coordinator, whose slave methods fall back to the master; the
	 * multi-slave coordinator returns true.
	 */
	public boolean isMasterSlaveSupport();
	
}
