/*
 * Runs an API service for callers that pass their parameters as one delimited string, and returns
 * the outcome as a three-element string array. doService parses the string into an APIRequest and
 * hands it to the context's APIServer under the given service name. It then maps the response code
 * through a fixed table and returns the code, the description and the text form of responseClass.
 * Which parser is used depends on which splitters are empty.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口服务动作
 */
public class WebServiceAction {

	/**
	 * The model context is fetched from the server factory each time an instance is constructed.
	 */
	private IDSContext idsCtx = IdmServerFactory.getIdmServer().getModelService();
	/**
	 * Raw map from internal response codes to the codes returned to web service callers, filled
	 * once in the constructor.
	 */
	private Map codeMapping;

	public WebServiceAction() {
		this.codeMapping = new HashMap();
		initCodeMap();
	}

	private void initCodeMap() {
		// Several internal codes collapse to one outward code: -9999, -14, -8 and -6 all become
		// -1, 1100 becomes 0, and 1101, 7001 and 7002 become -6.
		this.codeMapping.put(Integer.valueOf(-9999), Integer.valueOf(-1));
		this.codeMapping.put(Integer.valueOf(-14), Integer.valueOf(-1));
		this.codeMapping.put(Integer.valueOf(-13), Integer.valueOf(-6));
		this.codeMapping.put(Integer.valueOf(-8), Integer.valueOf(-1));
		this.codeMapping.put(Integer.valueOf(-6), Integer.valueOf(-1));
		this.codeMapping.put(Integer.valueOf(-4), Integer.valueOf(-2));
		this.codeMapping.put(Integer.valueOf(1100), Integer.valueOf(0));
		this.codeMapping.put(Integer.valueOf(1101), Integer.valueOf(-6));
		this.codeMapping.put(Integer.valueOf(1011), Integer.valueOf(-2));
		this.codeMapping.put(Integer.valueOf(7001), Integer.valueOf(-6));
		this.codeMapping.put(Integer.valueOf(7002), Integer.valueOf(-6));
	}

	public String[] doService(String properties, String outerSplitter, String innerSplitter, String serviceName,
			Class responseClass) throws Exception {
		APIServer apiServer = this.idsCtx.getApiServer();
		APIRequest apiRequest = buildWsAPIRequest(properties, outerSplitter, innerSplitter);
		// A new APIResponse is supplied for each call, and the response the server returns is the
		// one that is read.
		IAPIResponse apiResponse = apiServer.process(serviceName, apiRequest, new APIResponse());
		return buildResponseInfo(apiResponse, responseClass);
	}

	private APIRequest buildWsAPIRequest(String properties, String outerSplitter, String innerSplitter) {
		APIRequest apiRequest = new APIRequest();
		// If both splitters are empty, the whole string is a group name. If only innerSplitter is
		// empty, properties and outerSplitter become checkName and checkValue. Otherwise,
		// including when only outerSplitter is empty, the string is parsed as delimited key-value
		// pairs.
		if (StringHelper.isEmpty(outerSplitter) && StringHelper.isEmpty(innerSplitter)) {
			buildsingleRequest(properties, apiRequest);
		}else if(StringHelper.isEmpty(innerSplitter)) {
			build2Request(properties,outerSplitter,apiRequest);
		}
		else {
			build3Request(properties, outerSplitter, innerSplitter, apiRequest);
		}
		return apiRequest;
	}

	private void build3Request(String properties, String outerSplitter, String innerSplitter, APIRequest apiRequest) {
		Map params = StringHelper.String2Map(properties, outerSplitter, innerSplitter);
		if (params.size() > 0) {
			String value = "";
			for (Object key : params.keySet()) {
				Object valueObj = params.get(key);
				if(valueObj != null) {
					value = valueObj.toString();
				}
				apiRequest.addParameter(key.toString(), value);
			}
		} else {
			// When parsing finds no pairs, the three arguments are instead taken as userName,
			// password and sourceName.
			apiRequest.addParameter("userName", properties);
			apiRequest.addParameter("password", outerSplitter);
			apiRequest.addParameter("sourceName", innerSplitter);
		}
	}

	private void build2Request(String properties, String outerSplitter, APIRequest apiRequest) {
		apiRequest.addParameter("checkName", properties);
		apiRequest.addParameter("checkValue", outerSplitter);
	}

	private void buildsingleRequest(String properties, APIRequest apiRequest) {
		apiRequest.addParameter("groupName", properties);
	}

	private String[] buildResponseInfo(IAPIResponse apiResponse, Class responseClass) {
		int code = getCode(apiResponse);
		String desc = apiResponse.getDescription();

		return getResponse(code, desc, responseClass);
	}

	private static String[] getResponse(int errCode, String errMsg, Class responseClass) {
		// The array is always {code, description, responseClass.toString()}; for a class, the last
		// entry is "class" followed by its fully qualified name.
		return new String[] { String.valueOf(errCode), errMsg, responseClass.toString() };
	}

	private int getCode(IAPIResponse apiResponse) {
		// Codes found in codeMapping are replaced by their mapped value and any other code passes
		// through, so 1100 returns 0 and 5 returns 5.
		int code = apiResponse.getCode();
		return !this.codeMapping.containsKey(Integer.valueOf(code)) ? code
				: ((Integer) this.codeMapping.get(Integer.valueOf(code))).intValue();
	}
}
