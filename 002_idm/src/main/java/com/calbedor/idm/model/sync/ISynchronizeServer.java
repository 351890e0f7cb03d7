/*
 * Contract for the synchronization server. It is started with an IDSContext and later stopped. It
 * is tuned by a retry threshold and a synchronous or asynchronous mode, and can be paused and
 * resumed. It can run a stored job by id or synchronize a job directly for a CoApp or by names.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.IDSContext;

import java.io.OutputStream;
import java.util.Map;

public interface ISynchronizeServer
{
	public void start(IDSContext ctx);

	public void stop();

	public void setRetriedThreshold(int retryThreshold);

	/**
	 * 
	 * @param synronized
	 *            true:同步消息， false:异步消息
	 */

	public void setSynchronizedMode(boolean synronized);

	public void pauseSynchronize();

	public void resumeSynchronize();

	public void reconfigurate();

	public void executeJob(int jobId);

	/**
	 * Reports through its boolean whether a CoApp's properties form a usable configuration, and
	 * can also throw.
	 */
	public boolean validateConfiguration(String coappName, Map coappProps) throws SynchronizerException;

	public boolean isRunning();

	public void synchronize(SynchronizedJob job, CoApp coapp) throws SynchronizerException;

	/**
	 * Name-based form that also takes a correlationClass argument.
	 */
	public void synchronize(String objType, String operation, String coappName, Map parameters,
			Class correlationClass) throws SynchronizerException;

	public void dump(OutputStream writer);

	/**
	 * 根据同步器的class，名称以及同步对象的类型，查找到对应同步信息的守护者
	 * 并获取该守护者的指定同步器
	 * 若无则创建守护者，并加载该同步器，最后将该同步账户的所有JOB都载入守护者
	 * @param providerClass 同步器的具体类型
	 * @param coappName 同步的账户名称，一个账户名称可能包括多种类型的同步对象：用户，集团，应用程序
	 * @param objType 同步账户中具体需要同步的对象类型：用户，集团或者应用程序
	 * @return 该同步信息的守护者使用指定类型的同步器进行同步时的配置信息状态
	 */
	public boolean synchronizationConfigurated(Class providerClass, String coappName, String objType);
	
	/**
	 * 重新加载JMS消费者
	 */
	public void reloadJMSConsumer(IDSContext ctx);
}
