/*
 * Validates client certificates that the servlet container puts on the request after mutual TLS,
 * and returns the subject DN as the user's CA string. An issuer certificate is read once from
 * sys.CA.issuerCertFile, and each client certificate must then verify against its public key. When
 * that file is configured but could not be loaded, every certificate is refused.
 */
package com.calbedor.idm.model.auth;

import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.CAUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * CA认证: 校验客户端证书(容器在SSL双向认证后放入请求), 取其主题DN作为用户的caStr.
 */
public class CAAuther {

	private static final Logger LOG = Logger.getLogger(CAAuther.class);

	/**
	 * Standard servlet attribute holding the client certificate chain.
	 */
	private static final String CERT_ATTR = "javax.servlet.request.X509Certificate";

	/** 签发者证书(sys.CA.issuerCertFile, PEM); 未配置时只检查有效期 */
	private X509Certificate issuer;

	/**
	 * Set whenever a file name is configured, even if loading it fails.
	 */
	private boolean issuerConfigured;

	public CAAuther(IDSContext idsCtx) {
		String file = idsCtx.getGlobalConfigMgr().getConfigValue("sys.CA.issuerCertFile", "");
		if (!StringHelper.isEmpty(file)) {
			issuerConfigured = true;
			try {
				issuer = CAUtil.generateCertificate(FileUtils.readFileToString(new File(file), "US-ASCII"));
			} catch (Exception e) {
				LOG.error("fail to load issuer certificate " + file, e);
			}
		}
	}

	/** 请求是否带有客户端证书 */
	public boolean isCAReq(HttpServletRequest req) {
		X509Certificate[] certs = (X509Certificate[]) req.getAttribute(CERT_ATTR);
		return certs != null && certs.length > 0;
	}

	public String getValidCAStr(HttpServletRequest req) throws GeneralSecurityException {
		X509Certificate[] certs = (X509Certificate[]) req.getAttribute(CERT_ATTR);
		// The first element of the chain is the client's own certificate.
		return getValidCAStr(certs == null || certs.length == 0 ? null : certs[0]);
	}

	/** 证书须在有效期内并由签发者签发, 返回其主题DN */
	public String getValidCAStr(X509Certificate cert) throws GeneralSecurityException {
		if (cert == null) {
			throw new CertificateException("no client certificate");
		}
		// Throws for an expired or not-yet-valid certificate.
		cert.checkValidity();
		if (issuer != null) {
			cert.verify(issuer.getPublicKey());
		} else if (issuerConfigured) {
			throw new CertificateException("issuer certificate not loaded");
		}
		return cert.getSubjectDN().getName();
	}
}
