/*
 * Turns an XML response string into a typed response object. resolve reads the type attribute of
 * the idsTokenResponse element and the text of responseCode and responseContent, then picks the
 * response class from the type. Blank input, unparsable XML or an unknown type all yield null.
 * getResponseAsStream supplies the UTF-8 bytes for parsing.
 */
package com.calbedor.idm.saml.protocol.resolver.response.impl;

import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.impl.simple.response.SimpleSelfPageLoginHttpPostResponse;
import com.calbedor.idm.saml.interact.impl.simple.response.SimpleTokenResolveResponse;
import com.calbedor.idm.saml.protocol.resolver.response.IResponseResolver;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class SimpleTokenResponseResolver implements IResponseResolver {

	protected static final Logger LOG = Logger.getLogger(SimpleTokenResponseResolver.class);

	private IServiceProvider sp;

	public SimpleTokenResponseResolver(IServiceProvider sp) {
		this.sp = sp;
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("sp:").append(this.sp).toString());
		}
	}

	public IResponse resolve(String responseXML) {
		LOG.debug(new StringBuffer("responseXML: ").append(responseXML).toString());
		// Blank input returns null before any parsing is attempted.
		if (StringHelper.isEmpty(responseXML)) {
			LOG.info("responseXML is null,return null");
			return null;
		}
		Document document = null;
		String responsType = null;
		String responseCode = null;
		String responseContent = null;
		try {
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = reader.read(getResponseAsStream(responseXML));
			// The "//" paths match the first such element anywhere in the document. A missing
			// element makes selectSingleNode return null and throws here, so values read earlier
			// keep their text and later ones stay null.
			responsType = document.selectSingleNode("//idsTokenResponse").valueOf("@type");
			responseCode = document.selectSingleNode("//responseCode").getText();
			responseContent = document.selectSingleNode("//responseContent").getText();
		} catch (Exception e) {
			LOG.error(new StringBuffer("error while parsing responseXML:  ").append(responseXML).toString());
		}
		LOG.info(new StringBuffer("responsType: ").append(responsType).append(";").append(
				"responseCode: ").append(responseCode).append("; responseContent: ").append(
				responseContent).toString());
		// Type matching is exact and case-sensitive. SimpleTokenResolveResponse takes only the
		// content, while the self-page login response takes code and content.
		if ("SimpleTokenResolveResponse".equals(responsType)) {
			LOG.info("this is a response of SimpleTokenResolveResponse");
			return new SimpleTokenResolveResponse(responseContent);
		} else if ("SimpleSelfPageLoginHttpPostResponse".equals(responsType)) {
			LOG.info("this is a response of SimpleSelfPageLoginHttpPostResponse");
			return new SimpleSelfPageLoginHttpPostResponse(responseCode, responseContent);
		}
		return null;
	}

	private InputStream getResponseAsStream(String responseXML) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch branch is not
			// expected to run.
			return new ByteArrayInputStream(responseXML.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.error("error while change responseXML into InputStream", e);
			return null;
		}
	}

}
