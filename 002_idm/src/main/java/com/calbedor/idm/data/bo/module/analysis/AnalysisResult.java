/*
 * Holds the overall outcome of an analysis: version, modification time, response code, summary
 * text, advice list, and an ordered list of SubAnalysisResult entries. Sub-results are appended
 * with addSubAnalysisResult and found again by name with getSubAnalysisResult, which scans the
 * list in insertion order.
 */
package com.calbedor.idm.data.bo.module.analysis;

import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * @File AnalysisResult
 * @discription 解析结果类
 */
public class AnalysisResult {
	/**
	 * Used only by getSubAnalysisResult to log an empty name or an empty list before it returns
	 * null.
	 */
	private static final Logger logger = Logger.getLogger(AnalysisResult.class);
	/**
	 * 结果版本号
	 */
	private String version;

	/**
	 * 结果最后修改时间
	 */
	private long modifiedTime;

	/**
	 * 响应码
	 */
	private int responseCode;

	/**
	 * 结果描述
	 */
	private String totalResultDesc;

	/**
	 * 建议列表
	 */
	private List totalAdvices;

	/**
	 * 中间处理结果列表
	 */
	private List subAnalysisResultList = new ArrayList();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getTotalResultDesc() {
		return totalResultDesc;
	}

	public void setTotalResultDesc(String totalResultDesc) {
		this.totalResultDesc = totalResultDesc;
	}

	public List getTotalAdvices() {
		return totalAdvices;
	}

	public void setTotalAdvices(List totalAdvices) {
		this.totalAdvices = totalAdvices;
	}

	public List getSubAnalysisResultList() {
		return subAnalysisResultList;
	}

	/**
	 * If this is set to null, addSubAnalysisResult will throw NullPointerException, while
	 * getSubAnalysisResult treats null the same as an empty list.
	 */
	public void setSubAnalysisResultList(List subAnalysisResultList) {
		this.subAnalysisResultList = subAnalysisResultList;
	}

	public void addSubAnalysisResult(SubAnalysisResult subResult) {
		subAnalysisResultList.add(subResult);
	}

	/**
	 * Returns null when the name is null or empty, when the list is null or empty, or when nothing
	 * matches. Otherwise it returns the first exact, case-sensitive match, so for names [A, B, A]
	 * a lookup of "A" returns the first entry.
	 */
	public SubAnalysisResult getSubAnalysisResult(String subResultName) {
		if (StringHelper.isEmpty(subResultName)) {
			logger.error("error while getSubAnalysisResult, subResultName is " + subResultName);
			return null;
		}
		if (subAnalysisResultList == null || subAnalysisResultList.size() == 0) {
			logger.error("error while getUnitProcessResult, allUnitProcesses is "
					+ subAnalysisResultList);
			return null;
		}
		SubAnalysisResult subResult = null;
		for (int i = 0; i < subAnalysisResultList.size(); i++) {
			// Every entry must be a SubAnalysisResult; any other element type causes
			// ClassCastException here.
			subResult = (SubAnalysisResult) subAnalysisResultList.get(i);
			// equals is called on the argument, so an entry whose name is null is skipped instead
			// of throwing.
			if (subResultName.equals(subResult.getSubResultName())) {
				return subResult;
			}
		}
		return null;
	}

	/**
	 * @return
	 * @Title: toXML
	 * @Description: 将解析结果输出成XML
	 */
	public File toXML() {

		return null;
	}
}
