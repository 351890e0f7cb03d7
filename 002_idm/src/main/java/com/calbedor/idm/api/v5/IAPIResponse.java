/*
 * Declares the contract for an API response: a numeric code and success flag, a description,
 * result and error class name, keyed data values and free-form properties, with setters to fill
 * these in and methods that render the whole response as text or as a Byte.
 */
package com.calbedor.idm.api.v5;

import java.util.Map;

public abstract interface IAPIResponse {

	public abstract int getCode();

	public abstract boolean isSuccess();

	public abstract String getDescription();

	public abstract String getResult();

	public abstract String getErrClassName();
	

	public abstract String getData(String key);

	public abstract String[] getDataKeys();

	public abstract String getFullOutput();

	public abstract Map<String,Object> getProperties();

	public abstract Byte toBytes();

	public abstract void setCode(int code);

	public abstract void setDescription(String description);

	public abstract void setResult(String result);

	public abstract void setErrorClassName(Object processorClass);

	public abstract void setResponseBody(String responseBody);

	public abstract void setDataKeys(String[] dataKeys);

	public abstract void setProperties(Map<String, Object> properties);

	public abstract String outputInfo();


}
