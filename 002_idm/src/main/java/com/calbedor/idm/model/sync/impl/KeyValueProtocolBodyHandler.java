/*
 * Builds a URL-encoded form body from a job's property map, with the connection's authPwd appended
 * as the last pair. Parses a response by reading its ACTION_RESULT header. Missing connection
 * info, headers or keys turn into empty strings rather than null.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncProtocolBodyHandler;
import com.calbedor.idm.util.UrlUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;

public class KeyValueProtocolBodyHandler implements ISyncProtocolBodyHandler {

	@Override
	public String build(SynchronizedJob job, ConnectionInfo connectionInfo) {
		Map properties = job.getPropertiesMap();
        NameValuePair[] parameters = null;
        // extractFromConnectionInfo returns an empty string, not null, when the info or the key is
        // missing.
        String authPwd = this.extractFromConnectionInfo(
				connectionInfo, "authPwd");
        if (authPwd != null) {
            parameters = new NameValuePair[properties.size() + 1];
        } else {
            parameters = new NameValuePair[properties.size()];
        }

		int i = 0;
        String returnBody = "";
        // Pairs follow the map's iteration order; the parameters array is filled alongside the
        // body but only the body string is returned.
        for (Iterator keys = properties.keySet().iterator(); keys.hasNext();) {
            String key = (String) keys.next();
            String value = (String) properties.get(key);
            parameters[i] = new NameValuePair(key,
                    (String) properties.get(key));
            
            // Each pair ends with '&', which separates it from the authPwd pair added after the
            // loop; two properties give k1=v1&k2=v2&authPwd=…, and String.valueOf writes a null
            // value as the text null.
            returnBody += UrlUtil.encode(key) + "=" + UrlUtil.encode(String.valueOf(value)) + "&";
            
            i++;
        }

        if (authPwd != null) {
            parameters[i] = new NameValuePair("authPwd", authPwd);
            returnBody += "authPwd=" + UrlUtil.encode(authPwd);
        }
        
        return returnBody;
	}

	private String extractFromConnectionInfo(ConnectionInfo connectionInfo,
			String key) {
		if (connectionInfo == null) {
			return "";
		}
		
		Object object = connectionInfo.get(key);
		if (object == null) {
			return "";
		} else {
			return object.toString();
		}
	}

	@Override
	public String parse(Map responseHeaders, String responseBody) {
		// The result is only the ACTION_RESULT header value; the response body is not read.
		return this.extractFromHeader(
				responseHeaders, "ACTION_RESULT");
	}

	private String extractFromHeader(Map responseHeaders,
			String key) {
		if (responseHeaders == null) {
			return "";
		}
		
		Object object = responseHeaders.get(key);
		if (object == null) {
			return "";
		} else {
			return object.toString();
		}
	}

}
