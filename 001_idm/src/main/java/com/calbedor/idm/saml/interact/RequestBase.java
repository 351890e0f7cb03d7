/*
 * Shared base for the objects an application sends to, or receives from, the single sign-on
 * server. Subclass constructors fill requestType and serviceProvider, and some also fill isDebug
 * and name/value pairs. doRequest then does the work. The helpers here read the issuer and the
 * post-login redirect targets from the service provider's config, and give a default when a value
 * is missing.
 */
package com.calbedor.idm.saml.interact;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 应用系统向单点登录服务器发出或从单点登录服务器接受内容的基类
 *
 */
public abstract class RequestBase implements IRequest {

    private static final Logger LOG = Logger.getLogger(RequestBase.class);
    /**
     * 请求的类型信息
     */
    protected String requestType;

    /**
     * 请求的命令字符串
     */
    protected String requestCode;

    /**
     * 待发送消息内容
     */
    protected String requestBody;
    
    /**
     * 待发送消息内容的BASE64编码后内容
     */
    protected String base64RequestBody;

    /**
     * 待发送的请求的发出方SP。各个依赖于特定SP实现的功能应该在SP中实现，这里只作引用
     */
    protected IServiceProvider serviceProvider;

    /**
     * 需要和server进行交互的信息，保存在其中
     */
    protected Map nameValuePairs = new HashMap();
    
    /**
     * Defaults to false; of the subclasses shown, only SimpleAuthnRequest sets it, from the
     * request's isDebug parameter.
     */
    protected boolean isDebug;

    /**
     * 获得当前请求的类型
     * @return 请求的类型
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * 验证发出的请求与当前的会话中系统状态是否一致（比如登录要求时应该处于未登录状态）
     * @return true if request is valid
     */
    
    public boolean validate() {
        // The base default rejects every request; the shown subclasses that need acceptance
        // override it to return true.
        return false;
    }

    /**
     * 添加保存一个名值对信息，需要和服务器交互的信息都保存于此。
     * @param name the name of the collaboration object
     * @param value the collaboration object itself
     */
    public void addNameValue(String name, Object value) {
        // A second put with the same name replaces the earlier value, because the pairs live in a
        // plain HashMap.
        nameValuePairs.put(name, value);
    }

    /**
     * 获得当前请求的消息体包含的内容。
     * @return 待发送的消息内容
     */
    public String getRequestBody() {
        return requestBody;
    }

    /**
     * 根据参数名获得参数值
     * @param name 参数名称
     * @return 参数值
     */
    public Object getNameValue(String name) {
        return nameValuePairs.get(name);
    }

    /**
     * 实施实际的请求，并接受接收到的响应信息并封装
     * @param request servlet request
     * @param response servlet response
     * @return 响应内容
     */
    public abstract IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException;
    
    public String getBase64RequestBody(){
        // Encodes the current requestBody on each call, so it follows any later change to
        // requestBody.
        return Base64Util.encode(requestBody);
    }
    
    public String getIssuser(){
    	// Uses the two-argument config lookup, so callers get the given message text as the issuer
    	// when the key is not configured.
    	return serviceProvider.getConfig().getConfig(SPConfig.SSO_SAML2_CONFIG_ISSUER, "Issuer is not configured!");
    }
    
    public Map getOriginalParamAsMap(HttpServletRequest request){
        // Returns a new empty map on each call, so callers may change it freely; subclasses can
        // override to expose real parameters.
        return new HashMap();
    }
    
    /**
     * Needs serviceProvider to be set first, because it reads the afterLoginOK.gotoUrl key from
     * the provider's config.
     */
    protected String getAferLoginOkUrl(HttpServletRequest request){
    	String afterLoginOKUrl = serviceProvider.getConfig().getConfig("afterLoginOK.gotoUrl");
    	LOG.debug("afterLoginOKUrl in config: "+afterLoginOKUrl);
    	// An empty config value is handled the same way as an absent one, and both fall back to
    	// the relative page index.jsp.
    	if(StringHelper.isEmpty(afterLoginOKUrl)){
    		LOG.info("has not config afterLoginOk.goToUrl, return index.jsp");
    		return "index.jsp";
    	}
    	return afterLoginOKUrl;
    }
    
    protected String getAferLoginFailUrl(HttpServletRequest request){
    	String afterLoginFailUrl = serviceProvider.getConfig().getConfig("afterLoginFail.gotoUrl");
    	LOG.debug("afterLoginFailUrl in config: "+afterLoginFailUrl);
    	// A missing or empty afterLoginFail.gotoUrl also falls back to index.jsp, so login success
    	// and login failure land on the same page unless configured.
    	if(StringHelper.isEmpty(afterLoginFailUrl)){
    		LOG.info("has not config afterLoginOk.goToUrl, return null");
    		return "index.jsp";
    	}
    	return afterLoginFailUrl;
    }
}
