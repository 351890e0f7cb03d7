/*
 * Contract for a pluggable synchronizer that sends one SynchronizedJob using the given
 * ConnectionInfo. It has a start and stop lifecycle, a name and description, and parameter
 * validation. Hooks report delay behavior, synchronized properties and non-exception messages.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.bo.SynchronizedJob;

import java.util.Map;

public interface ISynchronizer {

    /**
     * Failures surface as SynchronizerException.
     */
    public void synchronize(SynchronizedJob job, ConnectionInfo connInfo)
            throws SynchronizerException;

    public void start();

    public void stop();

    public String getName();

    public String getDesc();

    /**
     * Validates a parameter map on its own; the overload below also receives the job.
     */
    public boolean validate(Map params) throws SynchronizerException;
    
    /**
     * 为了给各接入方自定义一些校验提供便利，所以加了这个校验方法。
     * @return 返回值一般都是true
     * @throws SynchronizerException
     */
    public boolean validate(Map params, SynchronizedJob job) throws SynchronizerException;
    
    /**
	 * 用以设定同步过程中 当同步失败时, 是否需要暂停同步器进入延迟状态
	 */
    public boolean isDelay();
    
    /**
     * 用来支持修改同步配置后对原有的同步任务可以进行批量更新，将新修改的同步配置在原有基础上进行修改
     */
    public String getSynchronizedProperties();
    
    /**
	 * 方法说明：Synchronizer运行过程中产生的非Exception在这里体现
	 * @return String
	 */
 	public String getMessage();
		
 	/**
 	 * 做一些初始化准备的条件放在这里,并且这是一个新方法,
 	 * 针对非单例模式的Synchronizer,保持新老兼容,这些动作就交由老的start,stop方法来控制,
 	 * 针对单例模的真实Synchronizer,则由该方法的调用者进行手动控制,即需要自己手动调用这个 start() 方法及 stop()方法
 	 * 
 	 * !!!这个方法需要跟start()方法配合使用,否则可能会出现问题
 	 */
 	public void start(ConnectionInfo connectionInfo);
}
