/*
 * Opens SSL client sockets, choosing either DummySSLSocketFactory or the JVM default
 * SSLSocketFactory pointed at the bundled /idscacerts trust store.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.ResourceUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class IDSSocketFactory {

	private static final Logger LOG = Logger.getLogger(IDSSocketFactory.class);

	private static final String JSSE_CERTS = "/idscacerts";

	static {
		// 打印出默认的JSSE变量
		Properties props = System.getProperties();
		String jsseProps = PropertyUtil.toString(props, "javax.net");
		LOG.info("default JSSE props: " + jsseProps);
	}

	public static Socket createSSLSocket(String hostIp, int port, boolean testMode) throws IOException {
		String sslCertFile = ResourceUtil.getFullPath(IDSSocketFactory.class, JSSE_CERTS);
		LOG.info("JSSE_CERTS=" + JSSE_CERTS + ", sslCertFile=" + sslCertFile);

		SocketFactory socketFactory = null;
		// The dummy factory is used when the certificate resource cannot be located, when testMode
		// is true, or on an IBM JDK; only in the remaining case is the trust store set.
		if (sslCertFile == null || testMode || EnvUtil.isIBMJDK()) {
			socketFactory = DummySSLSocketFactory.getDefault();
		} else {
			// This sets a JVM-wide system property, so it also applies to any other code in the
			// process that relies on the default SSL settings.
			System.setProperty("javax.net.ssl.trustStore", sslCertFile);

			// 打印出当前的JSSE变量
			LOG.info("JSSE props: " + PropertyUtil.toString(System.getProperties(), "javax.net"));

			socketFactory = SSLSocketFactory.getDefault();
		}

		LOG.info("socketFactory=" + socketFactory);
		if (socketFactory == null) {
			throw new IOException("socketFactory=null!");
		}

		Socket socket = null;
		try {
			socket = socketFactory.createSocket(hostIp, port);
		} catch (IOException e) {
			// After the factory is logged, the original IOException is rethrown unchanged.
			LOG.error("fail! factory=" + socketFactory);
			throw e;
		}

		return socket;
	}

	IDSSocketFactory() {
	}
}
