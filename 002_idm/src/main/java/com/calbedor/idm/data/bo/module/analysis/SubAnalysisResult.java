/*
 * Groups the AnalysisUnit results under one named sub-result, together with its response code,
 * description and advices. Units are appended with addAnalysisUnit and looked up by name with
 * getAnalysisUnit. AnalysisResult finds this object by its subResultName.
 */
package com.calbedor.idm.data.bo.module.analysis;

import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * @File SubAnalysisResult
 * @discription 子解析结果类
 */
public class SubAnalysisResult {
	/**
	 * Used only by getAnalysisUnit to log an empty name or an empty list.
	 */
	private static final Logger logger = Logger.getLogger(SubAnalysisResult.class);

	/**
	 * 处理的响应码
	 */
	private int responseCode;

	/**
	 * 建议
	 */
	private List subAdvices;

	/**
	 * 子结果名
	 */
	private String subResultName;

	/**
	 * 子结果描述
	 */
	private String subResultDesc;

	/**
	 * Starts empty and keeps units in insertion order, and that order decides which unit wins a
	 * lookup when names repeat.
	 */
	private List analysisUnitList = new ArrayList();

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public List getSubAdvices() {
		return subAdvices;
	}

	public void setSubAdvices(List subAdvices) {
		this.subAdvices = subAdvices;
	}

	public String getSubResultName() {
		return subResultName;
	}

	public void setSubResultName(String subResultName) {
		this.subResultName = subResultName;
	}

	public String getSubResultDesc() {
		return subResultDesc;
	}

	public void setSubResultDesc(String subResultDesc) {
		this.subResultDesc = subResultDesc;
	}

	public List getAnalysisUnitList() {
		return analysisUnitList;
	}

	/**
	 * Setting this to null makes addAnalysisUnit throw NullPointerException, while getAnalysisUnit
	 * reports the list as empty.
	 */
	public void setAnalysisUnitList(List analysisUnitList) {
		this.analysisUnitList = analysisUnitList;
	}

	public void addAnalysisUnit(AnalysisUnit unit) {
		this.analysisUnitList.add(unit);
	}
	/**
	 * @param analysisUnitName
	 * @return
	 * @Title: getAnalysisUnit
	 * @Description: 根据处理单元名获取处理单元
	 */
	public AnalysisUnit getAnalysisUnit(String analysisUnitName) {
		// A null or empty name returns null without scanning.
		if (StringHelper.isEmpty(analysisUnitName)) {
			logger.error("error while getAnalysisUnit, analysisUnitName is " + analysisUnitName);
			return null;
		}
		if (analysisUnitList == null || analysisUnitList.size() == 0) {
			logger.error("error while getAnalysisUnit, analysisUnitList is " + analysisUnitList);
			return null;
		}
		AnalysisUnit analysisUnit = null;
		for (int i = 0; i < analysisUnitList.size(); i++) {
			// Entries must be AnalysisUnit instances, or the cast throws ClassCastException.
			analysisUnit = (AnalysisUnit) analysisUnitList.get(i);
			// Exact, case-sensitive match called on the argument, so a unit with a null name is
			// skipped. The first match is returned, so for units [x, y, x] a lookup of "x" gives
			// the first one.
			if (analysisUnitName.equals(analysisUnit.getUnitName())) {
				return analysisUnit;
			}
		}
		return null;
	}
	/**
	 * @return
	 * @Title: toXML
	 * @Description: 将解析结果输出成XML
	 */
	public Element toXML() {

		return null;
	}
}
