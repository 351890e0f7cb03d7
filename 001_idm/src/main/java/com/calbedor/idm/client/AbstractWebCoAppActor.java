/*
 * Gives web co-applications a base IWebCoAppActor whose hooks subclasses can override;
 * checkLocalLogin and loadUserInfoToSession are not written here, so each concrete subclass must
 * supply them. The user name is read through getParamByEncoding, which re-decodes the container's
 * ISO-8859-1 string as GBK, while the password is read unchanged. Logout invalidates the session
 * and anonymous loading does nothing. The add, update and remove hooks only log at debug level and
 * return false, and canPass refuses every request.
 */
package com.calbedor.idm.client;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 用于ColdFusion,Jsp,Asp等Web协作应用的动作定制，主要完成以下工作：<ol>
 * <li>从请求中取出用户名、密码</li>
 * <li>登陆成功后，将其它需要由协作应用直接访问的用户信息添加到会话中</li>
 * <li>注销</li>
 * <li>为匿名登陆设置一些基本信息（可选）</li>
 * <li>对用户进行同步操作（可选）</li>
 * <li>对请求进行访问控制（可选）</li>
 * </ol>
 * </pre>
 */
public abstract class AbstractWebCoAppActor implements IWebCoAppActor
{
	private static final Logger logger = Logger.getLogger(AbstractWebCoAppActor.class);
	
	/**
	 * Protected, so instances only come from subclasses.
	 */
	protected AbstractWebCoAppActor()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.client.IWebCoAppActor#extractUserName(javax.servlet.http.HttpServletRequest)
	 */
	public String extractUserName(HttpServletRequest req) 
	{
		// The name may carry Chinese characters, so it is re-decoded as GBK; a missing parameter
		// yields an empty string, never null.
		String result = this.getParamValueAsGBK(req, "userName");
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.client.IWebCoAppActor#extractUserPwd(javax.servlet.http.HttpServletRequest)
	 */
    public String extractUserPwd(HttpServletRequest req)
	{
		// Unlike the user name, the password is taken exactly as the container decoded it; null
		// becomes an empty string so callers need no null check.
		String result = req.getParameter("password");
		return result == null ? "" : result;
	}
    
    /*
     *  (non-Javadoc)
     * @see com.calbedor.idm.client.IWebCoAppActor#logout(javax.servlet.http.HttpSession)
     */
    public void logout(HttpSession session) 
    {		
		if(session != null)
		{	
			if(logger.isDebugEnabled())
			{
				logger.debug("sessionId=" + session.getId());
			}
			// Invalidating a session that is already invalid throws IllegalStateException; it is
			// logged as a warning and swallowed, so repeated logout calls do not fail.
			try
			{
				session.invalidate();	
			}
			catch(IllegalStateException ise)
			{
				logger.warn(session.getId() + " already invalidated!", ise);
			}
		}
	}
    
    /* (non-Javadoc)
     * @see IWebCoAppActor#loadAnonymous(javax.servlet.http.HttpServletRequest)
     */
    public void loadAnonymous(HttpServletRequest req)
    {
    	return;
    }
    
    public boolean addUser(String userName, Properties userProps, HttpServletRequest req)
	{
    	if(logger.isDebugEnabled())
    	{
    		logger.debug(userName + ", props=" 
    				+ userProps + ", req=" + (req == null ? "null" : req.getRequestURI()));
    	}
		// Per the interface contract, false reports that no synchronized add was performed.
		return false;
	}

	public boolean updateUser(String userName, Properties userProps, HttpServletRequest req)
	{
		if(logger.isDebugEnabled())
    	{
    		logger.debug(userName + ", props=" 
    				+ userProps + ", req=" + (req == null ? "null" : req.getRequestURI()));
    	}
		return false;
	}

	public boolean removeUser(String userName, HttpServletRequest req)
	{
		if(logger.isDebugEnabled())
    	{
    		logger.debug("user: " + userName + ", req=" + (req == null ? "null" : req.getRequestURI()));
    	}
		return false;
	}

	/* (non-Javadoc)
	 * @see IWebCoAppActor#canPass(javax.servlet.http.HttpServletRequest)
	 */
	public boolean canPass(HttpServletRequest req) 
	{
		// Every request is refused unless a subclass overrides this.
		return false;
	}
	
	
	
	/**
	 * 以GBK编码提取参数值
	 * <b>WARNING！！！此方法为特殊处理，不适用的情况下，请使用java.servlet.ServletRequest的方法</b>
	 * @param req
	 * @param paramName 参数名
	 * @return
	 */
	protected final String getParamValueAsGBK(HttpServletRequest req, String paramName) 
	{
		// Meant only for parameters the container decoded as ISO-8859-1 while the client sent GBK
		// bytes.
		return getParamByEncoding(req, paramName, "ISO-8859-1", "GBK");
	}
	
	/**
	 * Recovers the raw bytes by encoding with originEncoding and rebuilds the text with
	 * toEncoding. ISO-8859-1 maps each char 0 to 255 to one byte, so a two-byte GBK character that
	 * arrived as two Latin-1 chars becomes two bytes again and then one char.
	 */
	protected static final String getParamByEncoding(HttpServletRequest req, String param, String originEncoding, 
			String toEncoding)
	{
		// A null parameter name gives an empty string without reading the request.
		if(param == null)
		{
			return "";
		}
		String result = req.getParameter(param); 
		try 
		{
			return result == null ? "" : new String(result.getBytes(originEncoding), toEncoding);
		} 
		catch (UnsupportedEncodingException ue) 
		{
			// An unknown encoding name is logged and turned into an empty string rather than
			// thrown.
			logger.error("", ue);
			return "";
		}
	}
}
