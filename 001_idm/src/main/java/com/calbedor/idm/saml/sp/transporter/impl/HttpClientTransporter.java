/*
 * Sends an SP request to the fixed IDP URL as a form POST over Commons HttpClient and returns the
 * response body decoded as UTF-8. doTransport builds a new client with fixed timeouts on each
 * call. It fills the form from the IRequest, the servlet request and the SSO session cookie, and
 * for self-page login requests it also copies the user's submitted credentials. On an HTTP or I/O
 * error it logs and returns null instead of throwing.
 */
package com.calbedor.idm.saml.sp.transporter.impl;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IRequest;
import com.calbedor.idm.saml.sp.transporter.TransporterBase;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

/**
 * SP使用HttpClient以POST方式向IDP发送请求的transport。
 * 
 * 
 */
public class HttpClientTransporter extends TransporterBase {
	private static final Logger LOG = Logger
			.getLogger(HttpClientTransporter.class);
	/**
	 * 20000 ms, used as both the connect timeout and the socket read timeout.
	 */
	private static final int CONN_TIMEOUT = 20 * 1000;
	private String idpURL;

	protected Map nameValuePairs = new HashMap();

	public HttpClientTransporter(String idpURL) {
		this.idpURL = idpURL;

		LOG.info(new StringBuilder("HttpClientTransporter inited, IDP URL: ")
				.append(idpURL).toString());
	}

	/**
	 * 建立请求所使用的<code>HttpClient</code>。
	 * 
	 * @return
	 */
	private HttpClient buildHttpClient() {
		// A new client is built for every request, so these settings apply only to that one
		// exchange.
		HttpClient httpClient = new HttpClient();
		HttpConnectionManager httpConnManager = httpClient
				.getHttpConnectionManager();
		if (httpConnManager != null) {
			HttpConnectionManagerParams mgrParams = new HttpConnectionManagerParams();
			// Timeout for getting data from a connection, millisecond.
			mgrParams.setSoTimeout(CONN_TIMEOUT);
			// Whether to use Nagel's algorithm when opening sockets,
			// we'd like to send the bytes immediately without this check
			mgrParams.setTcpNoDelay(true);
			// Timeout for making initial connect, millisecond.
			mgrParams.setConnectionTimeout(CONN_TIMEOUT);
			// Timeout in milliseconds for how long to leave socket in TIMED_OUT
			// state. 0 implies closeConnection should pend till socket times
			// out.
			mgrParams.setLinger(0);
			mgrParams.setStaleCheckingEnabled(false);
			httpConnManager.setParams(mgrParams);
		}

		return httpClient;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.sp.transporter.ITransporter#doTransport(com.calbedor.idm.
	 * saml. interact.IRequest, javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public String doTransport(IRequest tokenRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws ServiceProviderException {
		// With no tokenRequest, returns null without contacting the IDP.
		if (tokenRequest == null) {
			LOG.warn("request is null, so return null");
			return null;
		}
		// 准备请求
		HttpClient httpClient = buildHttpClient();
		String destination = null;
		destination = idpURL;
		LOG.debug(new StringBuilder("destination: ").append(destination)
				.toString());

		PostMethod methodPost = new PostMethod(destination);
		CookieHelper cookieHelper = new CookieHelper(request, response);
		// 设置请求参数
		methodPost.addParameter("request_type", tokenRequest.getRequestType());
		methodPost.addParameter("SAMLRequest",
				tokenRequest.getBase64RequestBody());
		// The servlet request and response must be non-null from here on, because they supply the
		// client address, cookies and session.
		methodPost.addParameter("clientIP", request.getRemoteAddr().toString());
		methodPost.addParameter("coAppName", tokenRequest.getServiceProvider()
				.getCoAppName());
		methodPost
				.addParameter("issuer", RequestUtil.getAppBaseURL(request));
		// getSession() creates a session if none exists, so coSessionId always has a value.
		methodPost.addParameter("coSessionId", request.getSession().getId());

		// The SSO session cookie is forwarded under its own name, and only when it is non-empty.
		String ssoSessionIdInCookie = cookieHelper
				.getValue("com.calbedor.idm.gSessionId");
		if (!StringHelper.isEmpty(ssoSessionIdInCookie)) {
			methodPost.addParameter("com.calbedor.idm.gSessionId",
					ssoSessionIdInCookie);
		}

		// For this request type, the form field names come from SP configuration, with defaults
		// "userName" and "password". Example: if neither is configured and the form posts
		// userName=alice with no password, the values sent are "alice" and "", because missing
		// parameters become empty strings.
		if ("SimpleSelfPageLoginHttpPostRequest".equals(tokenRequest
				.getRequestType())) {
			// 简单login页面提供商
			String userNameField = tokenRequest
					.getServiceProvider()
					.getConfig()
					.getConfig("sso.selfLoginPage.userName.field",
							"userName");
			String passwordField = tokenRequest
					.getServiceProvider()
					.getConfig()
					.getConfig("sso.selfLoginPage.password.field",
							"password");
			String selfLoginPageUserName = "";
			selfLoginPageUserName = request.getParameter(userNameField);
			String selfLoginPagePassword = "";
			selfLoginPagePassword = request.getParameter(passwordField);
			// Only the field names and the user name are logged, not the password value.
			LOG.debug(new StringBuilder(
					"this is a http post login request, userNameField: ")
					.append(userNameField).append("; passwordField: ")
					.append(passwordField).append("; selfLoginPageUserName: ")
					.append(selfLoginPageUserName).toString());

			if (selfLoginPageUserName == null) {
				selfLoginPageUserName = "";
			}
			if (selfLoginPagePassword == null) {
				selfLoginPagePassword = "";
			}
			methodPost.addParameter(
					"sp.simple.selfLoginPage.userName.vale",
					selfLoginPageUserName);
			methodPost.addParameter(
					"sp.simple.selfLoginPage.password.value",
					selfLoginPagePassword);
		}

		// 设置请求头, 调用HttpClient，向IDP请求。
		String responseBody = null;
		try {

			// 要求服务端在响应后关闭连接
			methodPost.setRequestHeader("Connection", "close");
			// The status code returned by executeMethod is not examined, so the body is read and
			// returned for any status.
			httpClient.executeMethod(methodPost);
			InputStream responseStream = methodPost.getResponseBodyAsStream();
			responseBody = StringHelper.convertStreamToString(responseStream,
					"UTF-8");
		} catch (HttpException e) {
			LOG.error("error while doPostRequest ", e);
			return responseBody;
		} catch (IOException e) {
			LOG.error("error while doPostRequest ", e);
			return responseBody;
		} finally {
			// Runs on every path, including after an exception, so the connection is always
			// released.
			methodPost.releaseConnection();
		}
		return responseBody;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.saml.sp.transporter.ITransporter#getName()
	 */
	public String getName() {
		return HTTPCLIENT_TRANSPORTER;
	}
}
