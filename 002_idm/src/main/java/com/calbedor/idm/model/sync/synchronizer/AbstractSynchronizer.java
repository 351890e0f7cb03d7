/*
 * Supplies the default behaviour shared by the concrete synchronizers. Both validate overloads
 * accept any configuration without contacting a server, no delay is requested before the next job,
 * the synchronized-properties report is "*" and the message is empty. Subclasses override only
 * what differs, and they call getProtocolHandler to load a body handler by class name.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.model.sync.ISynchronizer;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.model.sync.impl.KeyValueProtocolBodyHandler;
import com.calbedor.idm.util.ClassUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 抽象同步接口实现类。
 */
@SuppressWarnings("unchecked")
public abstract class AbstractSynchronizer implements ISynchronizer 
{
    private final static Logger LOG = Logger.getLogger(AbstractSynchronizer.class);

    /**
     * 无需请求服务器
     */
    @Override
    public boolean validate(Map connections, SynchronizedJob job) throws SynchronizerException 
    {
        return true;
    }

    /**
     * 默认不延迟执行下一个同步任务
     */
    @Override
    public boolean isDelay() 
    {
        return false;
    }

    @Override
    public String getSynchronizedProperties() 
    { 
        // The wildcard stands for all properties; subclasses that record which properties changed
        // replace it with their own list.
        return "*";
    }

    @Override
    public String getMessage() 
    {
        return "";
    }

    /**
     * 校验连接配置
     * @param   connections 同步配置信息
     * @return  true 校验结果
     * @throws  SynchronizerException 
     */
    @Override
    public boolean validate(Map connections) throws SynchronizerException 
    {
        return true;
    }

    @Override
    public void start(ConnectionInfo connInfo) 
    {
        // The guard skips building the string when debug logging is off.
        if(LOG.isDebugEnabled())
        {
            LOG.debug(new StringBuilder("Synchronizer:").append(this).append(",connectionInfo:").append(connInfo).toString());
        }
    } 
    
    /**
     * 获取一个类读取协议
     * @param  clazz 协议类路径
     * @return ISyncProtocolBodyHandler 协议读取处理器
     */
    protected ISyncProtocolBodyHandler getProtocolHandler(String clazz)
    {
		try 
		{
			// The cast assumes that the named class implements ISyncProtocolBodyHandler. A class
			// of another type raises ClassCastException, and this method does not catch it.
			return (ISyncProtocolBodyHandler) ClassUtil.getInstanceByClassName(clazz);
		} 
		catch (IdMException e) 
		{
			LOG.error(new StringBuilder("failed to get class by name [")
			.append(clazz).append("], so return KeyValueProtocolBodyHandler.").toString(), e);
			// A load failure reported as IdMException falls back to the key/value format instead
			// of failing the job, so a misspelt class name appears only in the error log.
			return new KeyValueProtocolBodyHandler();
		}
    }
}
