/*
 * Applies user changes to a database by running the SQL configured for each operation. synchronize
 * looks up the statement by lower-cased operation and, when a passwordEnc class is configured,
 * adds an encrypted password to the job's properties. It then hands everything to JDBCHelper,
 * which fills a table of the properties it changed. The last statement and that table are kept in
 * fields, so getMessage and getSynchronizedProperties report on the most recent job, and threads
 * sharing one instance would share them too.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.security.IDataEncryption;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.JDBCHelper;
import com.calbedor.idm.util.StringHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * 用于通过java.sql.Connection来进行同步的同步接口实现
 */
@SuppressWarnings("unchecked")
public class JDBCSynchronizer extends AbstractSynchronizer 
{
	private final static Logger LOG = Logger.getLogger(JDBCSynchronizer.class);
	
	/**
	 * Recreated on each synchronize that reaches JDBCHelper. Only its keys are read, as the names
	 * of the changed properties.
	 */
	private Map          synchronizedProperties;
	/**
	 * Holds the SQL of the last job, which getMessage reports. After an ignored job it holds
	 * "----".
	 */
	private String       actionTarget;
    
    /**
     * 通过同步信息job和连接connections进行同步
     * 
     * @param   job 同步信息
     * @param   connections 连接信息
     * @throws  SynchronizerException 同步过程中的异常
     */
    @Override
    public void synchronize(SynchronizedJob job, ConnectionInfo connections)
            throws SynchronizerException 
    {
		// Assigned before the checks, so even a failed lookup replaces the previous job's SQL with
		// null.
		actionTarget = (String) connections.get(job.getOperation().toLowerCase());
		if(actionTarget == null)
		{
		    throw new SynchronizerException(new StringBuilder("从连接信息中(").append(StringHelper.Map2String(connections))
		    		.append(")未找到用户操作“").append(job.getOperation()).append("”需要的SQL语句!").toString());
		}
        if("----".equals(actionTarget))
        {
            /**
             * 	配置为忽略该操作，直接返回不需要进行操作
             */
            if(LOG.isDebugEnabled())
            {
                LOG.debug(new StringBuilder("Job:").append(job).append(",action:")
                		.append(job.getOperation()).append(" ignored by configuration(")
                		.append(connections).append(").").toString());
            }
            return;
        }
        
        if(LOG.isDebugEnabled())
        {
        	LOG.debug(new StringBuilder(job.getOperation()).append(" SQL:").append(actionTarget).toString());
        }
		
		Map properties = job.getPropertiesMap();
		
		// Runs before JDBCHelper, so encryptedUserPwd is in the map when the statement runs. The
		// job's own property map is modified.
		preparePassword(connections, properties);
	
		JDBCHelper jdbcUtil = new JDBCHelper(connections);
		
		synchronizeUser(this.actionTarget, jdbcUtil, job, properties);
    }

	private void preparePassword(ConnectionInfo connections, Map properties) 
			throws SynchronizerException
	{
		// Without a passwordEnc class name, nothing is added and only plainUserPwd is in the map.
		String passwordEnc = (String)connections.get("passwordEnc");
		if(passwordEnc != null && passwordEnc.length() > 0)
		{
			//配置了密码加密类
			IDataEncryption dataEncryption = null;
			try {
				dataEncryption = createEncryption(passwordEnc);
			} catch (IdMException e) {
				LOG.error(e.getMessage(), e);
				// A class that cannot be created fails the job before any SQL runs.
				throw new SynchronizerException(e.getMessage(), e);
			}
			
			if(LOG.isDebugEnabled())
			{
			    LOG.debug(new StringBuilder("passwordEnc:").append(passwordEnc).append(",dataEncryption:").append(dataEncryption).toString());	
			}

			if (dataEncryption != null)
			{
				String password = (String)properties.get("plainUserPwd");
				String ecrypedPassword = dataEncryption.encrypt(password);
				
				// Stored under a separate key, so plainUserPwd also stays in the map.
				properties.put("encryptedUserPwd", ecrypedPassword);
				
				if(LOG.isDebugEnabled())
				{
				    LOG.debug(new StringBuilder("Password encrypted, encryptedPassword present:")
				    		.append(properties.get("encryptedUserPwd") != null).toString());
				}
			}
		}
	}
    
    private IDataEncryption createEncryption(String passwordEnc) throws IdMException 
    {
		return (IDataEncryption) ClassUtil
			.getInstanceByClassName(passwordEnc);
	}

	private void synchronizeUser(String sql, JDBCHelper jdbcAdapter, SynchronizedJob job, Map properties)
    		throws SynchronizerException{
		try {
			// A new table on each call, so the reported properties come only from this run and
			// stay empty if the SQL fails.
			synchronizedProperties = new Hashtable();
			// The user name is taken from the job directly, apart from the properties map.
			jdbcAdapter.executeCommands(sql, 
					job.getUserName(),
					properties, 
					synchronizedProperties);
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			throw new SynchronizerException(e.getMessage(), e);			
		} catch (ClassNotFoundException e) {
			LOG.error(e.getMessage(), e);
			throw new SynchronizerException(e.getMessage(), e);
		}
    }
            
    /**
	 * 取得描述
	 * @return String 返回
	 */
    @Override
    public String getDesc() 
    {
        return "JDBC";
    }

    /**
     * 取得名称
     * @return String 返回
     */
    @Override
    public String getName() 
    {
        return "JDBC";
    }

    /**
     * 获取成功修改的属性。
     * @return String 成功修改的属性名：例如：userPwd，trueName，singleSpace
     */
    @Override
    public String getSynchronizedProperties() 
    {
    	// The initial "*" is always replaced. Changed names are joined with a full-width comma in
    	// the table's key order, so userPwd and trueName give "userPwd，trueName". Before any job,
    	// or when nothing changed, the result is an empty string.
    	String properties = "*";
    	if(synchronizedProperties != null && synchronizedProperties.size() != 0)
    	{
    		String[] array = (String[]) synchronizedProperties.keySet().toArray(new String[0]);
    		StringBuffer buffer = new StringBuffer();
    		buffer.append(array[0]);
    		for(int index = 1; index < array.length; index++)
    		{
    			buffer.append("，").append(array[index]);
    		}
    		properties = buffer.toString();
    	}
    	else
    	{
    	    if(LOG.isDebugEnabled())
    	    {
    	        LOG.debug(new StringBuilder("synchronizedProperties:").append(synchronizedProperties == null).toString());
    	    }
    		properties = "";
    	}
		return properties;
	}

    /**
     * 消息
     * @return String 返回
     */
    @Override
	public String getMessage() 
    {
    	// Reports "SQL:null" before the first job or after a failed SQL lookup.
    	return new StringBuilder("SQL:").append(this.actionTarget).toString();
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
	 * 校验数据库连接
     * @param connections 连接信息
     * @return true 校验结果
     * @throws SynchronizerException 同步过程中的异常
	 */
	@Override
	public boolean validate(Map connections) throws SynchronizerException 
	{
		Connection conProvisionServer =  null;
		
		try 
		{
			// Validation only opens a connection and closes it again; no statement runs.
			conProvisionServer = new JDBCHelper(connections).getConnection();
		} 
		catch (ClassNotFoundException e) 
		{
			LOG.error(e.getMessage(), e);
			throw new SynchronizerException(e.getMessage(), e);
		} 
		catch (SQLException e) 
		{
			LOG.error(e.getMessage(), e);
			throw new SynchronizerException(e.getMessage(), e);
		}
		finally 
		{
			if (conProvisionServer != null)
			{
			    try 
				{
					// Errors on close are ignored, so a connection that opened still counts as
					// valid.
					conProvisionServer.close();
				} 
				catch (SQLException e) 
				{
					//ignore
				}
			}
		}
		
		// The base class adds no further check and returns true.
		return super.validate(connections);
	}
}
