/*
 * Records the result of one diagnostic unit: its name, description, response code, result text and
 * advice list. toString renders these fields, except the advices, for logging.
 */
package com.calbedor.idm.data.bo.module.analysis;

import java.util.List;

/**
 * @File AnalysisUnit
 * @discription 诊断的单项结果
 */
public class AnalysisUnit {
	/**
	 * 处理单元名
	 */
	private String unitName;

	/**
	 * 处理单元描述信息
	 */
	private String unitDesc;

	/**
	 * 处理的响应码
	 */
	private int responseCode = 40000; // 默认是40000

	/**
	 * 结果描述
	 */
	private String resultDesc;

	/**
	 * 修正建议
	 */
	private List advices;

	/**
	 * Returns 40000 until setResponseCode is called, because the field starts at that value.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * @param responseCode
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	/**
	 * @param resultDesc
	 */
	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public List getAdvices() {
		return this.advices;
	}
	public void setAdvices(List advices) {
		this.advices = advices;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUnitDesc() {
		return unitDesc;
	}

	public void setUnitDesc(String unitDesc) {
		this.unitDesc = unitDesc;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer(256);
		// The result starts with Object.toString (class name plus hash), so two units with the
		// same fields can still be told apart in logs.
		str.append(super.toString()).append("; ");
		// A null field prints as the text "null" through string concatenation.
		str.append("unitName: " +  unitName).append("; ");
		str.append("unitDesc: " + unitDesc).append("; ");
		str.append("responseCode: " + responseCode).append("; ");
		str.append("resultDesc: " + resultDesc);
		return str.toString();
	}
}
