package com.calbedor.idm.saml.interact;

import com.calbedor.idm.saml.common.IDSUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 单点登录服务器的响应
 */
public interface IResponse {

    /**
     * 检验相应信息是否合法
     *
     * @param request  servlet request
     * @param response servlet response
     * @return 检验是否合法
     */
    public boolean validate(HttpServletRequest request, HttpServletResponse response);

    /**
     * 服务器响应的类型
     *
     * @return 响应的类型
     */
    public String getResponseType();

    /**
     * 服务器响应的编码
     *
     * @param responseCode 响应编码
     */
    public void setResponseCode(String responseCode);

    /**
     * 服务器响应的编码
     *
     * @return 响应编码
     */
    public String getResponseCode();

    /**
     * 服务器响应的内容
     *
     * @param responseBody 响应的内容
     */
    public void setResponseBody(String responseBody);

    /**
     * 服务器响应的内容
     *
     * @return 响应的内容
     */
    public String getResponseBody();

    /**
     * 获得响应中包含的IDS用户信息
     * @return the IDS user
     */
    public IDSUser getIDSUser();
}
