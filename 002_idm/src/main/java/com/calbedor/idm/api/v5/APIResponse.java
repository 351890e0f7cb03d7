/*
 * Carries the outcome of an API call: a numeric code, its description, a result string, a rendered
 * response body and a map of extra properties, all set by the caller through setters. Success is
 * judged only by the error class name, which setErrorClassName fills from the runtime class of
 * whatever object it receives.
 */
package com.calbedor.idm.api.v5;

import com.calbedor.idm.util.StringHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class APIResponse implements IAPIResponse {
    private Map<String, Object> properties = new HashMap<String, Object>();
    private String responseBody;
    private int code; // 调用结果返回码
    private String description; // 对返回码的描述。
    private String result; // API方法内的处理结果
    private String errorClassName;// 异常处理类名
    private String[] dataKeys;
    private String responseType;

    public String getResponseType(){
        return responseType;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public String getErrClassName() {
        return errorClassName;
    }

    @Override
    public String getData(String key) {
        // Always returns null; the data keys and properties are not consulted.
        return null;
    }

    @Override
    public String[] getDataKeys() {
        return dataKeys;
    }

    @Override
    public String getFullOutput() {
        // The full output is exactly the stored response body; nothing is assembled here.
        return getResponseBody();
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getErrorClassName() {
        return errorClassName;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Byte toBytes() {
        return null;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public void setErrorClassName(Object processorClass) {
        if (processorClass != null) {
            // Stores the argument's runtime class name, so passing a processor object records its
            // fully qualified class name; a null argument leaves any earlier name in place.
            errorClassName = processorClass.getClass().getName();
        }
    }

    @Override
    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    @Override
    public void setDataKeys(String[] dataKeys) {
        this.dataKeys = dataKeys;
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
        // Replaces the map reference, so later changes the caller makes to that map show through
        // getProperties and outputInfo.
        this.properties = properties;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    @Override
    public boolean isSuccess() {
        // Success does not depend on code: any recorded error class name makes this false.
        return StringHelper.isEmpty(errorClassName);
    }

    @Override
    public String outputInfo() {
        // Arrays.toString prints unset data keys as "null", so a missing array does not fail here.
        String detail = "code = " + String.valueOf(code) + ", description = " + description + ", result = " + result
                + ", errorClassName = " + errorClassName + "datakeys [" + Arrays.toString(dataKeys) + "] , properties ["
                + properties.toString() + "].";
        return detail;
    }
}
