/*
 * Parses certificate text into an X509Certificate and builds a multi-line summary of a certificate
 * chain for logs.
 */
package com.calbedor.idm.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * X509证书的解析及信息输出
 */
public class CAUtil {

	/**
	 * 由PEM(或DER)格式的证书内容生成X509证书
	 */
	public static X509Certificate generateCertificate(String pem) throws CertificateException {
		// Throws CertificateException on input that cannot be parsed; the text is converted to
		// bytes with the platform default charset.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(pem.getBytes()));
	}

	public static String getCertsInfo(X509Certificate[] certs) {
		// A null array gives the text certs=null; an empty array gives "certs: 0".
		if (certs == null)
			return "certs=null";
		StringBuilder sb = new StringBuilder("certs: ").append(certs.length);
		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = certs[i];
			// Writes one line per certificate, indexed from 0, with the serial number in hex (for
			// example, serial 255 appears as ff).
			sb.append("\n[").append(i).append("] subject=").append(cert.getSubjectDN())
					.append(", issuer=").append(cert.getIssuerDN())
					.append(", serial=").append(cert.getSerialNumber().toString(16))
					.append(", valid ").append(cert.getNotBefore()).append(" ~ ").append(cert.getNotAfter());
		}
		return sb.toString();
	}
}
