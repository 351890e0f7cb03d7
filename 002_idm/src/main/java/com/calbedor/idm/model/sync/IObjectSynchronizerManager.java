/*
 * Contract for managing object synchronizers. Stored ObjectSynchronizer records are addressed
 * either by object type or by numeric id. The lifecycle covers start, stop, pause, resume and
 * reconfiguration, alongside job execution and configuration and status queries keyed by
 * synchronizer name. It also exposes its job manager and the SynchronizerWrapper for an object
 * type, so callers can reach both jobs and running synchronizers through it.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.ObjectSynchronizer;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.impl.SynchronizerWrapper;

import java.io.OutputStream;
import java.util.Map;

public interface IObjectSynchronizerManager {
	public void addNew(ObjectSynchronizer objsync) throws IdMException;

	public void update(ObjectSynchronizer objsync) throws IdMException;

	public ObjectSynchronizer find(String objType) throws IdMException;

	public PagedList pagedSynchronizers(SearchFilter filter);

	public void start();

	public void stop();

	public ObjectSynchronizer get(int id) throws IdMException;

	public void delete(String objType) throws IdMException;

	public void delete(int id) throws IdMException;

	public Class getObjectSynchronizerClass();

	public Class getSourceClass();

	public Class getJobClass();

	public void executeJob(SynchronizedJob job);

	/**
	 * Unlike executeJob, this form declares SynchronizerException, so callers must handle a failed
	 * synchronization themselves.
	 */
	public void synchronize(SynchronizedJob job) throws SynchronizerException;

	public void resume();

	public void pause();

	public void loadConfigurations();

	public int unlockJobs(int owner);

	public ISynchronizedJobManager getJobManager();

	public void dump(OutputStream writer);

	public SynchronizerWrapper getSynchronizerWrapper(String objType);

	public Object getStatusDetail();

	/**
	 * Synchronizes from names and a parameter map instead of from a stored job.
	 */
	public void synchronize(String objType, String operation, String coappName, Map parameters)
			throws SynchronizerException;

	public void reconfigure();

	/**
	 * 根据同步账户名称查找到对应同步信息的守护者
	 * 若对应守护者存在且守护者的同步器也存在，则认定为该同步账户的同步信息配置完毕
	 * @param synchronizerName 同步账户名称
	 * @return 该同步信息的配置状态
	 */
	public boolean synchronizationConfigurated(String synchronizerName) ;
	
	/**
	 * 根据同步账户名称查找到对应同步信息的守护者
	 * 若对应守护者存在且守护者的指定action存在，则认为该同步账户的指定action配置完毕
	 * @param synchronizerName 同步账户名称
	 * @param action 指定action
	 * @return 指定action的配置状态
	 */
	public boolean actionConfigurated(String synchronizerName, String action);
	
	/**
	 * Returns a String status for a synchronizer name, in contrast to the boolean checks above.
	 */
	public String getSynchronizerSimpleStatus(String synchronizerName);
	
	/**
	 * 获取指定Synchronizer所采用的加密算法，若Synchronizer不支持加密传输，则返回null
	 */
	String getSecurityAlgorithmConfigured(String synchronizerName);
	/**
	 * 获取指定Synchronizer所采用的密钥 ，若Synchronizer不支持加密传输，则返回null
	 */
	String getSecurityKeyConfigured(String synchronizerName);
}
