/*
 * Defines the channel the SP uses to send a request to the IDP and read back its result as a
 * string. The three name constants identify the implementations: each implementation's getName
 * returns its own constant, and StdTransporterManager uses the same constants as map keys.
 */
package com.calbedor.idm.saml.sp.transporter;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Transporter是和IDP交互的数据通道。
 * <li>构建的通信Request对象前往指定的IDP(或触发跳转,或建立连接)</li>
 * <li>获取对应的IDP返回的Response。</li>
 */
public interface ITransporter {
	public static final String HTTPREDIRECT_TRANSPORTER = "httpRedirect";
	public static final String HTTPCLIENT_TRANSPORTER = "httpClient";
	public static final String HTTPSOAP_TRANSPORTER = "httpSoap";

	public abstract String getName();

	/**
	 * 发送请求,并从请求中获取IDP的返回结果
	 * 
	 * @param tokenRequest
	 * @param request
	 * @param response
	 * @return 单点请求经过IDP系统处理得到的结果(根据不同的请求,返回类型不一样). 比如:
	 *         <li>原始的SAMLArtifact
	 *         <li>操作Action执行后IDP返回经过包装后的结果
	 *         <li>操作的URL
	 * 
	 * @throws ServiceProviderException
	 */
	public abstract String doTransport(IRequest tokenRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws ServiceProviderException;
}
