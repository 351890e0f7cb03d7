package com.calbedor.idm.saml.interact;

import java.util.HashMap;
import java.util.Map;

/**
 * 单点登录服务器响应的基类
 */
public abstract class ResponseBase implements IResponse {

    /**
     * 需要和server进行交互的信息，保存在其中
     */
    protected Map nameValuePairs = new HashMap();

    /**
     * 响应内容编码
     */
    protected String responseCode;

    /**
     * 服务器响应的类型
     */
    protected String responseType;

    /**
     * 服务器响应的内容
     */
    protected String responseBody;

    /**
     * 服务器响应的编码
     * @param responseCode 响应编码
     */

    public void setResponseCode(String responseCode) {
        // Stored exactly as given, with no check on the value.
        this.responseCode = responseCode;
    }

    /**
     * 服务器响应的编码
     * @return 响应编码
     */
    
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * 服务器响应的类型
     * @return 响应的类型
     */
    
    public String getResponseType() {
        // This class has no setter for responseType, so subclasses assign the field directly.
        return responseType;
    }

    /**
     * 服务器响应的内容
     * @param responseString 响应的内容
     */
    
    public void setResponseBody(String responseString) {
        this.responseBody = responseString;
    }

    /**
     * 服务器响应的内容
     * @return 响应的内容
     */
    
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * 添加保存一个名值对信息，需要和服务器交互的信息都保存于此。
     * @param name the name of the collaboration object
     * @param value the collaboration object itself
     */
    
    public void addNameValue(String name, Object value) {
        // A repeated name overwrites the earlier value, and an unknown name reads back as null.
        nameValuePairs.put(name, value);
    }

    /**
     * 根据参数名获得参数值
     * @param name 参数名称
     * @return 参数值
     */
    
    public Object getNameValue(String name) {
        return nameValuePairs.get(name);
    }
}
