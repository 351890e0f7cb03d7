/*
 * Read and write contract for an incoming API call. It gives access to caller identity fields, the
 * access token, headers, and named parameters through string, int and boolean getters that each
 * take a caller-supplied default. It also has setters for the client IP and co-app port, an
 * added-parameter hook, a request context and a version-5 check.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.util.RequestContext;

import java.util.List;

public interface IAPIRequest {

	abstract public String getVersion();

	abstract public String getSecretKey();
	
	abstract public String getCoAppName();
	
	abstract public String getCoSessionID();
	
	abstract public String getClientIP();
	
	abstract public String getAccessToken();

	abstract public RequestContext getAPIRequestContext();

	abstract public String getHeader(String headerName, String defaultValue);
	
	abstract public List<String> getParameterNames();
	
	abstract public String getParameter(String key, String defaultValue);
	
	abstract public void addParameter(String paramName, String paramValue);
	
	abstract public int getParameterAsInt(String paramName, final int defaultValue);
	
	abstract public boolean getParameterAsBoolean(String paramName, final boolean defaultValue);
	
	abstract public String outputInfos();
	
	abstract public void setClientIP(String clientIP);
	
	abstract public void setCoAppPort(int port);
	
	abstract public int getCoAppPort();
	
	abstract public boolean isVersion5() ;
}
