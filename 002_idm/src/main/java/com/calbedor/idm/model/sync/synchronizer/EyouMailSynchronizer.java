/*
 * Pushes user changes to a mail system through EyouMailHelper. Each job builds a new helper from
 * the connection info, reads the user name, and maps the operation to a create, delete or update
 * call. Helper failures are logged and rethrown as SynchronizerException with only the message;
 * start and stop do nothing, and validation is inherited.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.EyouMailHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * 通过亿邮(EyouMail)接口进行同步的同步接口实现
 */
@SuppressWarnings("unchecked")
public class EyouMailSynchronizer extends AbstractSynchronizer {
    
	private static final Logger LOG = Logger.getLogger(EyouMailSynchronizer.class);

	/**
     * 取得描述
     * @return String 返回
     */
    @Override
    public String getDesc() 
    {
        return "EyouMail";
    }

    /**
     * 取得名称
     * @return String 返回
     */
    @Override
    public String getName() 
    {
        return "EyouMail";
    }

    /**
     * 启动
     */
    @Override
    public void start() 
    {
	
    }

    /**
     * 停止
     */
    @Override
    public void stop() 
    {
    	
    }

    /**
     * 通过同步信息job和连接connections进行同步
     * @param   job 同步信息
     * @param   connections 连接信息
     * @throws  SynchronizerException 同步过程中的异常
     */
    @Override
    public void synchronize(SynchronizedJob job, ConnectionInfo connections)
    		throws SynchronizerException 
    {
    	

        if(LOG.isDebugEnabled())
        {
            LOG.debug(new StringBuilder("SynchronizedJob(").append(job).append(") with connectionInfo:").append(connections).toString());
        }

    	// A new helper is built for each job, so the synchronizer keeps no connection state
    	// between calls.
    	EyouMailHelper eyouMailUtil= new EyouMailHelper(connections);
    	
        if(LOG.isDebugEnabled())
        {
            LOG.debug(new StringBuilder("SynchronizedJob(").append(job).append(") with connectionInfo:").append(connections).toString());
        }
        
        Map properties = job.getPropertiesMap();

        String userName = (String)properties.get("userName");
        // The check runs before any helper call, so a job without userName fails without touching
        // the mail system.
        if ( userName == null )
        {
        	throw new SynchronizerException(new StringBuilder("从任务中(")
            .append(job).append(")未获取到用户名。").toString());
        }
        
        try
        {
	        // Operation names are matched case-sensitively. Any other value, such as an upper-case
	        // name or a group operation, matches no branch, and the job returns normally without
	        // any call.
	        if ( job.getOperation().equals("insert"))
	        {
	        	String trueName = (String)properties.get("trueName");  
	        	// The plain password from the job is passed unchanged. A missing trueName or
	        	// password reaches the helper as null.
	        	String password = (String)properties.get("plainUserPwd");
	        	eyouMailUtil.createUser(userName, trueName, password);
	        }
	        else if ( job.getOperation().equals("delete"))
	        {
	        	eyouMailUtil.deleteUser(userName);
	        }
	        else if ( job.getOperation().equals("update"))
	        {
	        	String trueName = (String)properties.get("trueName");  
	        	String password = (String)properties.get("plainUserPwd");
	        	eyouMailUtil.updateUser(userName, trueName, password);
	        }
        }
        catch( Exception e)
        {
        	LOG.error(e.getMessage(), e);
        	// The caught exception is not chained as the cause, so its stack trace survives only
        	// in the log line above.
        	throw new SynchronizerException(new StringBuilder("亿邮(EyouMail)接口调用发生错误：").append(e.getMessage()).toString());
        }
    }

    /**
     * 校验连接配置
     * @param   connections 连接信息
     * @param   job 同步信息
     * @return  true 校验结果
     * @throws  SynchronizerException 同步过程中的异常
     */
    @Override
    public boolean validate(Map connections, SynchronizedJob job) throws SynchronizerException 
    {
        // Delegates to the base class, which returns true without contacting the server.
        return super.validate(connections, job);
    }
}
