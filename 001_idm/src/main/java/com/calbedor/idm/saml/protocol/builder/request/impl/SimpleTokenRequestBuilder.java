/*
 * Decides which single-sign-on request type an incoming servlet request represents and builds it
 * for the given service provider. build tests the request in a fixed order: a token parameter, the
 * configured login action path, the trs-ids-cmd header, a login-status flag, and a request_type
 * value naming one of the two logout request classes. The first match wins, and anything else
 * becomes a local login-status check. Provider configuration chooses remote or local token
 * resolution, and HTTP POST or redirect bindings for a login from the application's own page.
 */
package com.calbedor.idm.saml.protocol.builder.request.impl;

import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.interact.IRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleLocalCheckSSOStatusRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleNotifyLoginRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleNotifyLogoutRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleRedirectCheckSSOStatusRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleSSOLogoutHttpPostRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleSSOLogoutRedirectRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleSelfPageLoginHttpPostRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleSelfPageLoginRedirectRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleTokenLocalResolveRequest;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleTokenRemoteResolveRequest;
import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SimpleTokenRequestBuilder implements IRequestBuilder {

    private final static Logger LOG = Logger.getLogger(SimpleTokenRequestBuilder.class);

    /**
     * Supplies both the configuration read while building and the provider handed to every created
     * request.
     */
    private IServiceProvider sp;

    /**
     * 从sp的配置中获取，用来确定自己登录页面action
     * 中form表单中的数据域，比如到底是{@code userName}还是{@code username}。
     */
    private String userNameField;

    /**
     * @see {@link #userNameField}
     */
    private String passwordField;

    /**
     * The provider is kept for the builder's lifetime. Configuration lookups happen on each build
     * call, not once here.
     */
    public SimpleTokenRequestBuilder(IServiceProvider sp) {
        this.sp = sp;
    }

    /**
     * 根据http请求的内容和sp的配置创建相应的IRequest对象
     */
    @Override
    public IRequest build(HttpServletRequest request) {
        LOG.debug("about to build IRequest from HttpServletRequest");
        // A non-empty token parameter takes priority over every other signal, even on the login
        // action path.
        String encry_token = (String)request.getParameter("com.calbedor.idm.token");
        IRequest tokenRequest = null;
        if (!StringHelper.isEmpty(encry_token)) {
            // Without this setting the value defaults to true, so tokens are resolved at the
            // identity provider unless configured otherwise.
            boolean checkTokenOnIDP = sp.getConfig().getConfigAsBool(
                    SPConfig.SSO_SIMPLETOKEN_SERCURITYMODE, true);
            LOG.info("has token in http request, this is a tokenResolveRequest !");
            LOG.info("checkTokenOnIDP: " + checkTokenOnIDP);
            // 默认以http请求访问IDP的解析token的urlServlet，以确定的真的是登录过了
            if (checkTokenOnIDP) {
                tokenRequest = createRemoteTokenResolveRequest(encry_token);
            }
            else {
                // Reached only when the security-mode setting is explicitly false.
                tokenRequest = createLocalTokenResolveRequest(encry_token);
            }
            return tokenRequest;
        }// 应用自己的登录页面的登录action触发的
        else if (isSelLoginActionUri(request)) {
            return createSelfPageLoginRequest(sp, request);
        }
        // Only the exact values "login" and "logout" are recognised. Any other header value falls
        // through to the checks below.
        String idsCmd = (String)request.getHeader("trs-ids-cmd");
        LOG.debug("idsCmd is : " + idsCmd);
        if (!StringHelper.isEmpty(idsCmd)
                && "login".equals(idsCmd)) {
            return new SimpleNotifyLoginRequest(this.sp, request);
        }
        else if (!StringHelper.isEmpty(idsCmd)
                && "logout".equals(idsCmd)) {
            return new SimpleNotifyLogoutRequest(this.sp, request);
        }
        // Looked up through RequestUtil under this key. A non-empty value other than the two
        // recognised ones is ignored, and checking continues.
        String checkSSOLoginStatus = RequestUtil.getAttributeAsTrimStr(request,
                "si.simple.check.ssoLogin.flag");
        if (!StringHelper.isEmpty(checkSSOLoginStatus)) {
            if ("si.simple.check.ssoLogin.first".equals(checkSSOLoginStatus)) {
                return createSimpleRedirectCheckSSOStatusRequest(this.sp, request);
            }
            else if ("si.simple.check.ssoLogin.second".equals(checkSSOLoginStatus)) {
                return createSimpleLocalCheckSSOStatusRequest(this.sp, request);
            }
        }
        // The request_type value must equal a class's simple name exactly, such as
        // "SimpleSSOLogoutHttpPostRequest", so renaming either class changes the value that is
        // matched.
        if (SimpleSSOLogoutHttpPostRequest.class.getSimpleName().equals(
                RequestUtil.getAttributeAsTrimStr(request, "request_type"))) {
            return new SimpleSSOLogoutHttpPostRequest(this.sp, request);
        }
        else if (SimpleSSOLogoutRedirectRequest.class.getSimpleName().equals(
                RequestUtil.getAttributeAsTrimStr(request, "request_type"))) {
            return new SimpleSSOLogoutRedirectRequest(this.sp, request);
        }
        else {// 其他的情况默认使用创建一个SimpleLocalCheckSSOStatusRequest请求来获取是否有登录状态
            // A request with no token, not on the login action path, and with no recognised header
            // or flag, is treated as a local login-status check.
            tokenRequest = createSimpleLocalCheckSSOStatusRequest(
                    this.sp, request);
            return tokenRequest;
        }
    }

    /**
     * 判断当前请求是否为应用自己的登录页面的登录action，
     * 即request.getServletPath()与sp中配置的登录action uri相同。
     * @return true: 需要对该httpServletRequest做特殊登录处理 false，一般的登录策略。
     */
    private boolean isSelLoginActionUri(HttpServletRequest request) {
        // The comparison uses the servlet path, which excludes the context path, so the configured
        // value must leave it out too. If "loginAction.uri" is not configured, equals against null
        // returns false and no request is a self-page login.
        String selfLoginPageLoginActionUri = this.sp.getConfig().getConfig("loginAction.uri");
        LOG.info("login action url of selfLoginPage Action is: " + selfLoginPageLoginActionUri
                + "; request.getServletPath() is: " + request.getServletPath());
        if (request.getServletPath().equals(selfLoginPageLoginActionUri)) {
            LOG.info(request.getRequestURI()
                    + " is a selfLoginPageLoginAction, return true");
            return true;
        }
        return false;
    }

    /**
     * 根据sp配置的bindings类型，创建通过httpPost或者redirect方式登录的请求
     * 
     * @param sp
     * @param request
     * @return
     */
    private IRequest createSelfPageLoginRequest(IServiceProvider sp,
            HttpServletRequest request) {
        /**
         * 用户名和密码的表单字段名，从sp的配置中取得
         * 
         */
        userNameField = sp.getConfig().getConfig("sso.selfLoginPage.userName.field", "userName");
        // Both field names are re-read from configuration and stored on the builder on every call,
        // defaulting to "userName" and "password". In this class they are only used for logging,
        // since the created request receives the servlet request itself.
        passwordField = sp.getConfig().getConfig("sso.selfLoginPage.password.field", "password");
        LOG.info("userNameField: " + this.userNameField + "; passwordField: " + this.passwordField);

        LOG.info("this is a http request from selfLoginPage, userName : "
                + RequestUtil.getParameterAndTrim(request, userNameField));
        IRequest serviceProviderRequest = null;
        // Only the exact, case-sensitive value "httpPost", which is also the default when unset,
        // selects the POST request. Any other value, such as "redirect", selects the redirect
        // request.
        String bindingsType = this.sp.getConfig().getConfig(
                "sp.simple.sso.bindings.type", "httpPost");
        LOG.info("bindingsType: " + bindingsType);
        if ("httpPost".equals(bindingsType)) {
            serviceProviderRequest = new SimpleSelfPageLoginHttpPostRequest(sp,
                    request);

        }
        else {
            serviceProviderRequest = new SimpleSelfPageLoginRedirectRequest(sp,
                    request);

        }
        LOG.info("serviceProviderRequest is: " + serviceProviderRequest);
        return serviceProviderRequest;
    }

    /**
     * 创建一个需要到id服务器上验证是否有登录状态的请求
     * 
     * @param sp
     * @param request
     * @return
     */
    private IRequest createSimpleRedirectCheckSSOStatusRequest(
            IServiceProvider sp, HttpServletRequest request) {
        LOG.info("create a SimpleRedirectCheckSSOStatusRequest to check SSO status");
        return new SimpleRedirectCheckSSOStatusRequest(sp, request);

    }

    /**
     * 创建一个在应用服务提供者本地验证是否有登录状态的请求
     * 
     * @param sp
     * @param request
     * @return
     */
    private IRequest createSimpleLocalCheckSSOStatusRequest(
            IServiceProvider sp, HttpServletRequest request) {
        LOG.info("create a SimpleLocalCheckSSOStatusRequest to check SSO status");
        return new SimpleLocalCheckSSOStatusRequest(sp, request);
    }

    /**
     * 创建一个在IDP远程解析token的请求
     * 
     * @param encry_token
     * @return
     */
    private IRequest createRemoteTokenResolveRequest(String encry_token) {
        // The token is passed exactly as read from the request parameter, without decoding.
        return new SimpleTokenRemoteResolveRequest(this.sp, encry_token);
    }

    /**
     * 创建一个在sp本地解析token的请求
     * 
     * @param encry_token
     * @return
     */
    private IRequest createLocalTokenResolveRequest(String encry_token) {
        return new SimpleTokenLocalResolveRequest(this.sp, encry_token);
    }
}
