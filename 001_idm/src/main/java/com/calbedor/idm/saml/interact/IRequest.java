package com.calbedor.idm.saml.interact;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.sp.core.IServiceProvider;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 应用系统向单点登录服务器发出或从单点登录服务器接受内容的基类
 *
 */
public interface IRequest {

    /**
     * 验证发出的请求与当前的会话中系统状态是否一致（比如登录要求时应该处于未登录状态）
     *
     * @return true if request is valid
     */
    public boolean validate();

    /**
     * 请求的类型信息
     * @return 请求类型字符串
     */
    public String getRequestType();

    /**
     * 获得当前请求的消息体包含的内容。
     * @return 待发送的消息内容
     */
    public String getRequestBody();

    /**
     * 待发送消息正文的BASE64编码后内容
     * @return 请求体（{@link #getRequestBody()}的BASE64编码后内容）
     */
    public String getBase64RequestBody();

    /**
     * 添加保存一个名值对信息，需要和服务器交互的信息都保存于此。
     * @param name the name of the collaboration object
     * @param value the collaboration object itself
     */
    public void addNameValue(String name, Object value);

    /**
     * 根据参数名获得参数值
     * @param name 参数名称
     * @return 参数值
     */
    public Object getNameValue(String name);
    
    /**
     * Returns the incoming request's original parameters as a map. RequestBase's default returns a
     * new empty map on every call, so callers cannot rely on any entries unless an implementation
     * overrides this.
     */
    public Map getOriginalParamAsMap(HttpServletRequest request);

    /**
     * 实施实际的请求，并接受接收到的响应信息并封装
     * @param request servlet request
     * @param response servlet response
     * @return 响应实例IResponse，但某些实现的doRequest方法中已经完成了重定向动作，此时返回null
     * @throws com.calbedor.idm.exception.ServiceProviderException 请求处理失败时
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException;

    /**
     * 请求所属的{@link IServiceProvider}实例
     *
     * @return IServiceProvider instance
     */
    public IServiceProvider getServiceProvider();
}
