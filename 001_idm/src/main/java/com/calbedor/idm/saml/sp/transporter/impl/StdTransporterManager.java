/*
 * Creates the three transporters in start() and hands them out by name from a map. The HTTP client
 * transporter receives the SP's IDP URL at start time, so a changed URL takes effect only after
 * another start(). start() must run before getTransporter, and stop() discards the map.
 */
package com.calbedor.idm.saml.sp.transporter.impl;

import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.saml.sp.transporter.ITransporter;
import com.calbedor.idm.saml.sp.transporter.ITransporterManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * TransporterManager标准实现。
 * 
 */
public class StdTransporterManager implements ITransporterManager {

	private static final Logger LOG = Logger
			.getLogger(StdTransporterManager.class);

	/**
	 * Maps each ITransporter name constant to its instance. The map exists only between start()
	 * and stop().
	 */
	private Map transporters;
	private ITransporter httpRedirectTransporter;
	private ITransporter httpClientTransporter;
	private ITransporter httpSoapTransporter;
	private IServiceProvider sp;

	/**
	 * 构造函数，初始化sp
	 * 
	 */
	public StdTransporterManager(IServiceProvider sp) {
		this.sp = sp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.sp.transporter.ITransporterManager#getTransporter(java
	 * .lang.String)
	 */
	public ITransporter getTransporter(String name) {
		// An unknown name is logged and returns null instead of throwing, so callers must check
		// the result.
		ITransporter transporter = (ITransporter) transporters.get(name);
		if (transporter == null) {
			LOG.error(new StringBuilder(
					"can not find Transporter by name: ").append(name)
					.toString());
			return null;
		}

		return transporter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.sp.transporter.ITransporterManager#removeTransporter
	 * (java. lang.String)
	 */
	public void removeTransporter(String name) {
		// 不做任何处理
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.saml.sp.transporter.ITransporterManager#start()
	 */
	public void start() {
		// A new map and new instances are created on each start, replacing any earlier ones.
		transporters = new HashMap();

		httpRedirectTransporter = new HttpRedirectTransporter();
		httpClientTransporter = new HttpClientTransporter(sp.getIDPUrl());

		httpSoapTransporter = new HttpSoapTransporter();

		transporters.put(ITransporter.HTTPREDIRECT_TRANSPORTER,
				httpRedirectTransporter);
		transporters.put(ITransporter.HTTPCLIENT_TRANSPORTER,
				httpClientTransporter);
		transporters.put(ITransporter.HTTPSOAP_TRANSPORTER,
				httpSoapTransporter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.saml.sp.transporter.ITransporterManager#stop()
	 */
	public void stop() {
		// start() must run again before the next getTransporter call, because that call reads from
		// this map.
		transporters = null;
	}
}
