/*
 * Sends each user change to a configured HTTP endpoint and checks the reply. synchronize picks the
 * URL for the job's operation from the connection info and builds a body through a pluggable
 * handler. It then either issues a GET with the job's properties as query parameters or POSTs the
 * body. extractError turns a non-200 status, or a result other than "true", into
 * SynchronizerException. validate probes each operation URL with a HEAD request, and the class
 * keeps no per-job fields.
 */
package com.calbedor.idm.model.sync.synchronizer;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.http.PureClient;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.DesEncryptUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

/** 
 * 用于向HTTP请求中添加同步信息的同步接口实现
 */
@SuppressWarnings("unchecked")
public class HTTPSynchronizer extends AbstractSynchronizer 
{
	/**
	 * Used both as the fallback request encoding and for URL-encoding query parameters.
	 */
	private final static String ENCODING_FORMAT = "UTF-8";
	private static final Logger LOG = Logger.getLogger(HTTPSynchronizer.class);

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
        // The operation name is lower-cased to form the key, so an "INSERT" job reads the "insert"
        // entry.
        String url = (String) connections.get(job.getOperation().toLowerCase());
        if(url == null)
        {
            throw new SynchronizerException(new StringBuilder("缺少“").append(job
                    .getOperation()).append("”用户的URL!").toString());
        }
        // When the marker "----" is configured instead of a URL, the operation is skipped silently
        // and counts as success.
        if("----".equals(url))
        {
            if(LOG.isDebugEnabled())
            {
                LOG.debug(new StringBuilder("Job:").append(job).append(",action:").append(job.getOperation())
                		.append(" ignored by configuration(").append(connections).append(").").toString());
            }
            return;
        }
        Map headers = new Hashtable();
        // The operation is also carried in the IDS_OPERATION header, whichever URL is used.
        headers.put("IDS_OPERATION", job.getOperation());
        
        Response responseClient = null;
        
        try
        {   
        	String clazz = connections.getConfiguration("dataBuilder");
            String contentType = connections.getConfiguration("contentType");
        	String encoding = connections.getConfiguration("encoding");
        	
        	// Empty settings fall back to the key/value handler, form-encoded content with a UTF-8
        	// charset, and UTF-8 encoding.
        	if(StringHelper.isEmpty(clazz))
        	{
        		clazz = "com.calbedor.idm.model.sync.impl.KeyValueProtocolBodyHandler";
        	}
        	
        	if(StringHelper.isEmpty(contentType))
        	{
        		contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        	}
            if(StringHelper.isEmpty(encoding))
            {
            	encoding = ENCODING_FORMAT;
            }
            
        	// A handler class that cannot be loaded still yields the key/value handler through
        	// getProtocolHandler.
        	ISyncProtocolBodyHandler bodyHandler = getProtocolHandler(clazz);
        	// The body is built even for GET requests, where it is only logged and never sent.
        	String returnBody = bodyHandler.build(job, connections);
    		LOG.debug(new StringBuilder("begin to send body [").append(returnBody).append("] to url [")
    				.append(url).append("] by contentType [").append(contentType).append("] and encoding [")
    				.append(encoding).append("].").toString());
    		
            // The method comes from the raw "method" entry. Any value other than GET
            // (case-insensitive), including a missing entry, means POST.
            if (("GET").equalsIgnoreCase((String)connections.get("method"))){
    	        // For GET, the query string comes from the job's properties, not from the
    	        // handler's body. Headers are sent, but the content type and encoding are not
    	        // used.
    	        responseClient = PureClient.getHttpResponse(new StringBuilder(url).append("?").append(appendParmeters(job, connections)).toString(),
    	                headers, null);
            }
            else{
                responseClient = PureClient.postHttpRequest(url, headers, null, returnBody, contentType, encoding);
            }

            extractError(responseClient,bodyHandler,job);

        }
        catch(SynchronizerException ex)
        {
            // Rethrown as is, so the messages from extractError are not wrapped again. Any other
            // Throwable, including the IllegalStateException from password encryption, becomes a
            // SynchronizerException with its cause attached.
            throw ex;
        }
        catch (Throwable e) 
        {
			throw new SynchronizerException(e.getMessage(), e);
		}
    }
    
    /**
     * 获取结果并校验
     * @param   responseClient 请求响应结果
     * @param   bodyHandler 读取body的处理器
     * @param   job 同步任务
     * @throws  SynchronizerException 同步过程中的异常
     */
    private void extractError (Response responseClient,ISyncProtocolBodyHandler bodyHandler ,SynchronizedJob job)
    		throws SynchronizerException
    {
        // Only status 200 is accepted here, so other 2xx codes such as 204 count as failures.
        if (responseClient.getStatusCode() != 200)
        {
        	LOG.warn( new StringBuilder("Configuration is wrong, cannot send message to :[")
	    			  .append(responseClient.getRequestURL())
	    			  .append("] , code from appServer:[")
	    			  .append(responseClient.getStatusCode())
	    			  .append("]:")
	    			  .append(responseClient.getExceptionInfo())
	    			  .append(",")
	    			  .append(responseClient.getMainInfo()).toString() );
	    	
	    	throw new SynchronizerException("同步信息配置错误，无法发送到指定地址", 
	    			new StringBuilder("应用端服务器返回的状态码：[")
	    	    			 .append(responseClient.getStatusCode())
	    	    			 .append("]，应用端服务器返回的错误信息：")
	    	    			 .append(responseClient.getExceptionInfo())
	    	    			 .append(",")
	    	    			 .append(responseClient.getMainInfo()).toString() , 
	    			new Throwable());
        }

		
		// The handler reads the result from the headers and the trimmed body. To count as success,
		// the result must equal "true", ignoring case.
		String actionResult = bodyHandler.parse(responseClient.getResponseHeaders(), responseClient.getResponseBodyAsTrimStr());
		LOG.warn(new StringBuilder("the actionResult: ").append(actionResult).toString());
		
		// An empty result means the application did not answer in the expected format. It is
		// reported apart from an explicit failure value.
		if (StringHelper.isEmpty(actionResult))
		{
	    	LOG.warn( new StringBuilder("Messages send OK, but appServer[")
	    		   .append(job.getCoAppName())
	    		   .append("] did not response the expect result. Details :response is OK(CODE=200), did not send ACTION_RESULT[")
	    		   .append(actionResult)
	    		   .append("] in reponse head.").toString() );
		
			throw new SynchronizerException("消息发送正常，应用端未正确解析并返回预期格式数据", 
					new StringBuilder("请求响应正常(CODE=200)，但是协作应用[")
					.append(job.getCoAppName())
					.append("]没有在HTTP响应头里返回ACTION_RESULT值").toString(), 
					new Throwable());
		}
		else if (!"true".equalsIgnoreCase(actionResult) )
		{
	    	// Any other value, for example "false" or an error text, is reported with that value
	    	// included.
	    	LOG.warn( new StringBuilder("Messages send OK, but appServer [")
	    		   .append(job.getCoAppName())
	    		   .append("] response error result：(CODE=200),ACTION_RESULT[")
	    		   .append(actionResult)
	    		   .append("]")
	    		   .toString());
		
			throw new SynchronizerException("消息发送正常，应用端返回同步失败的信息", 
					new StringBuilder("请求响应正常(CODE=200)，但协作应用[")
					.append(job.getCoAppName())
					.append("]返回了错误响应结果: ACTION_RESULT[")
					.append(actionResult).append("]").toString() , 
					new Throwable());
		}
    }    
    
    /**
     * Joins every job property as key=value pairs separated by "&", in the property map's
     * iteration order. It then appends authPwd from the connection info when that is present,
     * adding a separator only if some property came first. Example: properties {userName=a} with
     * authPwd x give "userName=a&authPwd=x".
     */
    private String appendParmeters(SynchronizedJob job, Map connections) throws SynchronizerException
    {
        StringBuffer buffer = new StringBuffer();
        
        Map properties = job.getPropertiesMap();
        
        Iterator i = properties.keySet().iterator();
        if(i.hasNext())
        {
            String key = (String) i.next();
            // Values are cast to String, so a property of another type raises ClassCastException,
            // which synchronize wraps.
            appendBuffer(buffer, key, (String) properties.get(key));
            while(i.hasNext())
            {
                key = (String) i.next();
                buffer.append("&");
                appendBuffer(buffer, key, (String) properties.get(key));
            }
        }
		String authPwd = (String) connections.get("authPwd");
		if (authPwd != null) 
		{
			if (buffer.length() > 0) 
			{
				buffer.append("&");					
			}
			
			appendBuffer(buffer, "authPwd", authPwd);			
		}
        if(LOG.isDebugEnabled())
        {
            // 参数中含有认证密码，只记录长度
            LOG.debug(new StringBuilder("buffer length:").append(buffer.length()).toString());
        }
        
        return buffer.toString();
    }

    private void appendBuffer(StringBuffer buffer, String key, String value) 
    {
    	// The password is encrypted to hex with DesEncryptUtil before URL encoding, keeping the
    	// plainUserPwd key. An encryption error, including one caused by a null password, becomes
    	// IllegalStateException.
    	if ("plainUserPwd".equals(key))
        {
        	//对要发送的password进行加密再发送，对应用方来说要解密, 对齐密码标志，不使用"encryptedUserPwd"
        	try {
				value = DesEncryptUtil.encryptToHex(value.getBytes());
			} catch (Exception e) {
				LOG.error(new StringBuilder("get error while encrypt user plainUserPwd, error:").append(e).toString());
				throw new IllegalStateException("failed to encrypt plainUserPwd", e);
			}   		
    		buffer.append(key).append("=").append(encode(value));
    		return;
         }
    	// Other values are URL-encoded unchanged. A null value makes URLEncoder throw
    	// NullPointerException.
    	buffer.append(key).append("=").append(encode(value));
	}

    /**
     * 将字符串按照UTF-8进行URL编码
     * @param   s 字符串
     * @return  String 编码后的字符串
     */
    public String encode(String s) {
        try {
            // The JVM must support UTF-8, so the unencoded fallback below is not reached.
            return URLEncoder.encode(s, ENCODING_FORMAT);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.getMessage(), e);
        }
        return s;
    }

    /**
     * 取得名称
     * @return  String 名称
     */
    @Override
    public String getName() 
    {
        return "HTTP";
    }

    /**
     * 取得描述
     * @return  String 描述
     */
    @Override
    public String getDesc() 
    {
        return "HTTP";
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
	 * 校验各操作的URL配置
     * @param   connections 连接信息
     * @return true 校验结果
     * @throws SynchronizerException 同步过程中的异常
	 */
	@Override
	public boolean validate(Map connections) throws SynchronizerException {
		// Operations are probed in this order. The first failure stops validation with that
		// operation's own error code, so later URLs are not checked.
		validateAction(connections, "insert", -100, "insert url set wrong!");
		validateAction(connections, "delete", -110, "delete url set wrong!");
		validateAction(connections, "update", -120, "update url set wrong!");
		validateAction(connections, "movetogroup", -130, "movetogroup url set wrong!");
		validateAction(connections, "removefromgroup", -140, "removefromgroup url set wrong!");
		return super.validate(connections);
	}
	
	/**
	 * 校验操作是否合法
	 * @param connections Map 连接信息
	 * @param action String 操作类型
	 * @param errorCode int 错误码
	 * @param errorMessage String 错误信息
	 * @throws SynchronizerException 同步过程中的异常
	 */
	private void validateAction(final Map connections, final String action, final int errorCode, final String errorMessage)
		throws SynchronizerException
	{
		String url = (String)connections.get(action);
		// Missing, empty or ignored URLs are not probed, so a configuration without URLs passes.
		if(StringHelper.isEmpty(url) || "----".equals(url))
		{
			return;
		}
		Map headers = new Hashtable() ;
		// A HEAD request with a fixed sample userName only checks that the endpoint answers;
		// nothing is synchronized.
		Response resp = PureClient.headHttpResponse(new StringBuilder(url)
				.append("?userName=test001").toString(), headers, null, new NameValuePair[0]);
		if(resp != null)
		{
			// A transport failure is reported with the client's exception info, and a reachable
			// server with an unacceptable status is reported with that code. A null response is
			// reported with the caller's fixed message.
			if (resp.isFail())
			{
				throw new SynchronizerException(errorCode, resp.getExceptionInfo());
			}
			else if(!resp.statusCodeIsFine())
			{
				throw new SynchronizerException(errorCode, new StringBuilder("StatusCode:")
					.append(resp.getStatusCode()).toString());
			}
		}
		else
		{
			throw new SynchronizerException(errorCode, errorMessage);
		}
	}
}
