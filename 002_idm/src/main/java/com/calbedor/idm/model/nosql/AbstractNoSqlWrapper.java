/*
 * Supplies the parts shared by cache client wrappers. The one-key set and remove forward to their
 * namespaced forms with an empty namespace, and buildKey turns a caller's namespace and key into
 * the key actually stored. Subclasses supply the rest: the connection lifecycle, the namespaced
 * get, set and remove, the two session intervals, the server list and reload.
 */
package com.calbedor.idm.model.nosql;

import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.security.MD5Encryption;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * NoSQL缓存客户端包装的抽象基类，缓存键统一经过命名空间和MD5处理.
 */
public abstract class AbstractNoSqlWrapper  implements INoSqlClientWrapper
{
	/*
	 * noSql服务命名空间，不要修改
	 */
	public static final String NAMESPACE = "TRSIDS";
	private static final Logger logger = Logger.getLogger(AbstractNoSqlWrapper.class);
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#start(com.calbedor.idm.model.IDSContext)
	 */
	@Override
	abstract public void start(IDSContext idsCtx);

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#stop()
	 */
	@Override
	abstract public void stop();

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#set(java.lang.String,
	 * int, java.lang.Object)
	 */
	@Override
	public void set(String key, int timeout, Object data)
	{
		set("", key, timeout, data);
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#set(java.lang.String, java.lang.String, int, java.lang.Object)
	 */
	@Override
	abstract public void set(String namespace, String key, int timeout, Object data);

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#get(java.lang.String)
	 */
	@Override
	abstract public Object get(String key);

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#get(java.lang.String, java.lang.String)
	 */
	@Override
	abstract public Object get(String namespace, String key);

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#remove(java.lang.String)
	 */
	@Override
	public Object remove(String key)
	{
		// An empty namespace makes the stored key NAMESPACE followed directly by the MD5 of key,
		// which is the same key that set(key, timeout, data) writes.
		return remove("", key);
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#remove(java.lang.String, java.lang.String)
	 */
	@Override
	abstract public Object remove(String namespace, String key);
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#getLoginedSessionInactiveInterval()
	 */
	@Override
	abstract public int getLoginedSessionInactiveInterval();
	

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#getAnonymousSessionInactiveInterval()
	 */
	@Override
	abstract public int getAnonymousSessionInactiveInterval();

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#getAvailableServers()
	 */
	@Override
	abstract public List getAvailableServers();

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#reload()
	 */
	@Override
	abstract public void reload();
	

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.nosql.INoSqlClientWrapper#listAllCachedKeys()
	 */
	@Override
	public List<String> listAllCachedKeys()
    {
	    // This base returns null rather than an empty list, so callers of a subclass that does not
	    // override this method must handle null.
	    return null;
    }
	
	
	/**
	 * The stored key is NAMESPACE, then the namespace, then the MD5 of key. For example, namespace
	 * "sess" and key "abc" give "TRSIDSsess" followed by the digest of "abc". Only key is hashed,
	 * so the namespace stays readable in the stored key. Changing NAMESPACE changes every derived
	 * key, and entries already written under the old prefix can no longer be reached.
	 */
	protected String buildKey(String namespace, String key)
	{
		MD5Encryption md = new MD5Encryption();
		
		String md5 = md.encrypt(key);
		
		String afterMd5Key = new StringBuilder(NAMESPACE).append(namespace)
		        .append(md5)
		        .toString();
		if(logger.isDebugEnabled())
		{
			logger.debug(new StringBuilder("get afterMD5Key [").append(	afterMd5Key)
			        .append("] by original key [")
			        .append(key)
			        .append("], NAMESPACE[").append(NAMESPACE)
			        .append("], keyPrefix[").append(namespace)
			        .append("].")
			        .toString());
		}
		
		return afterMd5Key;
	}

}
