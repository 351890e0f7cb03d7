/*
 * Sends the browser to a URL that the caller stored in the request attribute "redirectUrl", using
 * an HTTP redirect. doTransport returns null because no IDP answer is read in this exchange, and
 * getName returns HTTPREDIRECT_TRANSPORTER.
 */
package com.calbedor.idm.saml.sp.transporter.impl;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IRequest;
import com.calbedor.idm.saml.sp.transporter.TransporterBase;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * 以HTTP重定向方式发送请求的transport。
 */
public class HttpRedirectTransporter extends TransporterBase {

	private final static Logger LOG = Logger
			.getLogger(HttpRedirectTransporter.class);

	/**
	 * 从request属性中取得重定向URL并重定向, 返回null
	 */
	public String doTransport(IRequest tokenRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws ServiceProviderException {
		// A null tokenRequest returns null with no redirect. Otherwise tokenRequest is not used.
		if (tokenRequest == null) {
			LOG.error("tokenRequest is null, return null");
			return null;
		}

		// 重新定向
		String location = (String) request
				.getAttribute("redirectUrl");
		LOG.info(new StringBuilder("redirectUrl in HttpRedirectTransport: ")
				.append(location).toString());
		try {
			response.sendRedirect(location);
		} catch (IOException e) {
			LOG.error(new StringBuilder("error while redirect to [").append(
					location).append("]").toString(), e);
			// An I/O failure from sendRedirect is logged and rethrown as ServiceProviderException,
			// with the target location in the message.
			throw new ServiceProviderException(new StringBuilder("重定向到")
					.append(location).append("时出错,请确认URL是否正确").toString(), e);
		}
		return null;
	}

	public String getName() {
		return HTTPREDIRECT_TRANSPORTER;
	}

}
