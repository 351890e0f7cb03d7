/*
 * Holds one incoming API call: identity fields such as app name, client IP and session id set
 * through setters, plus a Properties table of named string parameters filled by addParameter or
 * addParameters. The typed getters all read that table through getParameter, so trimming and
 * defaults are handled in one place, and the app port is stored there as a parameter too. Header
 * lookups go to the optional RequestContext given at construction, and the session id is read
 * lazily from the parameters when no setter has supplied it.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class APIRequest implements IAPIRequest {
    private static final Logger LOG = Logger.getLogger(APIRequest.class);
    private String version;// API版本号
    private String appName; // 外部应用名
    /**
     * Backed by a Hashtable, so keys and values cannot be null and iteration order is unspecified.
     */
    private Properties parameters = new Properties();// 请求参数表
    private String secretKey;// 签名
    private String format;// 返回结果格式
    private String clientIP;// 客户端IP
    private String encryAlgorithm;// 密码加密算法
    private String coSessionId; // TRSSessionID;
    private RequestContext requestContext;// 请求上下文对象

    public APIRequest() {
    }

    public APIRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public RequestContext getAPIRequestContext() {
        return requestContext;
    }

    private void setAPIRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    public String getCoAppName() {
        return appName;
    }

    @Override
    public String getParameter(String parameterName, String defaultValue) {
        // The raw value, null when the key is absent, goes through StringHelper.trim and then
        // avoidEmpty with defaultValue.
        String originValue = parameters.getProperty(parameterName);
        return StringHelper.avoidEmpty(StringHelper.trim(originValue), defaultValue);
    }

    @Override
    public int getParameterAsInt(String parameterName, int defaultValue) {
        // Reads with a null default so StringHelper.parseInt receives the missing case and applies
        // defaultValue itself.
        String value = getParameter(parameterName, null);
        return StringHelper.parseInt(value, defaultValue);
    }

    @Override
    public boolean getParameterAsBoolean(String parameterName, boolean defaultValue) {
        String value = getParameter(parameterName, null);
        if (StringHelper.isEmpty(value)) {
            return defaultValue;
        }
        // Only a case-insensitive "true" yields true: "TRUE" gives true, while "yes" or "1" give
        // false rather than defaultValue.
        return "true".equalsIgnoreCase(value);
    }

    @Override
    public List<String> getParameterNames() {
        List<String> list = new ArrayList<String>();
        // Properties accepts any Object key through put, so non-String keys are skipped instead of
        // cast.
        for (Object keyAsObj : parameters.keySet()) {
            if (keyAsObj instanceof String) {
                list.add((String) keyAsObj);
            }
        }
        return list;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public String getCoSessionID() {
        // When no setter has supplied a value, the coSessionId parameter is copied into the field;
        // an empty result leaves it empty, so the lookup repeats on later calls.
        if (StringHelper.isEmpty(coSessionId)) {
            coSessionId = getParameter("coSessionId", "");
        }
        return coSessionId;
    }

    @Override
    public String getClientIP() {
        return clientIP;
    }

    @Override
    public String getHeader(String headerName, String defValue) {
        if (requestContext != null) {
            String headerValue = requestContext.getHeader(headerName);
            return StringHelper.isEmpty(headerValue) ? defValue : headerValue;
        }
        // Without a RequestContext the result is null, not defValue.
        return null;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    String getFormat() {
        return format;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setCoSessionId(String coSessionId) {
        this.coSessionId = coSessionId;
    }

    @Override
    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    void setFormat(String format) {
        this.format = format;
    }

    @Override
    public void addParameter(String key, String value) {
        // Hashtable rejects null keys and values, so such pairs are dropped without an exception.
        if (key == null || value == null) {
            return;
        }
        parameters.setProperty(key, value);
    }

    void addParameters(Map<String, String> map) {
        if (map == null) {
            return;
        }
        // Logs the names of the incoming parameters, without their values.
        LOG.info("map:" + map.keySet().toString());
        String key;
        Set<String> keys = map.keySet();
        // The update clause runs after each body, so every key is stored with its map value right
        // after it is read, overwriting any parameter of the same name.
        for (Iterator it = keys.iterator(); it.hasNext(); parameters.setProperty(key, map.get(key))) {
            key = (String) it.next();
        }

    }

    @Override
    public void setCoAppPort(int coAppPort) {
        // The port is kept in the parameter table as a decimal string, so 8080 becomes "8080" and
        // getCoAppPort reads it back, with -1 when absent.
        addParameter("coAppPort", String.valueOf(coAppPort));
    }

    @Override
    public int getCoAppPort() {
        return getParameterAsInt("coAppPort", -1);
    }

    @Override
    public String outputInfos() {
        StringBuffer apiRequestParams = new StringBuffer();
        apiRequestParams.append("appName = " + appName + ", coSessionId =" + coSessionId + ", clientIP = " + clientIP
                + ", format =" + format + ", encryAlgorithm =" + encryAlgorithm + "," );
        String value = "";
        // Parameters are appended as key=value, each followed by a comma, in the table's
        // unspecified order.
        for (Object key : parameters.keySet()) {
            Object valueObj = parameters.get(key);
            if (valueObj != null) {
                value = valueObj.toString();
            }
            apiRequestParams.append(key.toString());
            apiRequestParams.append("=");
            apiRequestParams.append(value);
            apiRequestParams.append(",");
        }
        return apiRequestParams.toString();
    }

    @Override
    public boolean isVersion5() {
        // Exact, case-sensitive match: "v5.0" is true, "5.0" or "V5.0" false.
        return "v5.0".equals(version);
    }

}
