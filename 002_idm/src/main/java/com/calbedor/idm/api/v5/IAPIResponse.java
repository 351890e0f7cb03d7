package com.calbedor.idm.api.v5;

import java.util.Map;

public abstract interface IAPIResponse {

	public abstract int getCode();

	public abstract boolean isSuccess();

	public abstract String getDescription();

	public abstract String getResult();

	public abstract String getErrClassName();
	

	public abstract String getData(String paramString);

	public abstract String[] getDataKeys();

	public abstract String getFullOutput();

	public abstract Map<String,Object> getProperties();

	public abstract Byte toBytes();

	public abstract void setCode(int paramInt);

	public abstract void setDescription(String paramString);

	public abstract void setResult(String paramString);

	public abstract void setErrorClassName(Object paramObject);

	public abstract void setResponseBody(String paramString);

	public abstract void setDataKeys(String[] paramArrayOfString);

	public abstract void setProperties(Map<String, Object> paramMap);

	public abstract String outputInfo();


}
