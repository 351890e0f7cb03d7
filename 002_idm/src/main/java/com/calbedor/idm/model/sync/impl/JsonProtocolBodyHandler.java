/*
 * Handler whose build passes straight through to AbstractJsonProtocolBodyHandler and whose parse
 * returns null for any headers and body.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.ConnectionInfo;

import java.util.Map;

public class JsonProtocolBodyHandler extends AbstractJsonProtocolBodyHandler {

	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		return super.build(job, connectionInfo);
	}

	@Override
	public String parse(Map responseHeaders, String responseBody) {
		return null;
	}

}
