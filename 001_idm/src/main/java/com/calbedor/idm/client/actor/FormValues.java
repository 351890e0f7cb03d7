/*
 * Holds named login-form values in a HashMap so actors can pass extra submitted parameters. Values
 * may be null, and a repeated name replaces the earlier value.
 */
package com.calbedor.idm.client.actor;

import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormValues {
	/** 保存登陆时提交的参数及其参数值. */
	private Map formValues = new HashMap();

	/**
	 * 根据参数名字取得参数值.
	 * 
	 * @param paramName 参数名
	 * @return 参数值
	 */
	public String getParamValue(String paramName) {
		// Returns null for an unknown name and for one stored with a null value.
		return (String) formValues.get(paramName);
	}
	/**
	 * 存入自定义参数.
	 * 
	 * @param paramName 参数名
	 * @param paramValue 参数值
	 */
	public void put(String paramName, String paramValue) {
		// Any name that StringHelper.isEmpty rejects throws IllegalArgumentException.
		if (StringHelper.isEmpty(paramName))
			throw new IllegalArgumentException("parameter name is null");

		formValues.put(paramName, paramValue);
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// Output is the keys, then the values, each followed by a semicolon, for example "a;b;"
		// then "1;2;", in the map's iteration order.
		sb.append("key set :").append("\n\r");
		for (Iterator iter = this.formValues.keySet().iterator(); iter.hasNext();) {
			sb.append(iter.next()).append(";");
		}
		sb.append("\n\r").append("value set :").append("\n\r");
		for (Iterator iter = this.formValues.values().iterator(); iter.hasNext();) {
			sb.append(iter.next()).append(";");
		}
		return sb.toString();
	}
	
}
