/*
 * Base for analysis processors that builds a sub-analysis result in two steps:
 * setDefaultSuccessSubResult marks it as passed with code 4000 and a single advice coded 400, and
 * setFailedSubResult can then turn it into a failure carrying a unit's description and advices.
 * Both store the result in the subResult field and return the same object. Both process overloads
 * return null here, so a subclass overrides the one it serves.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppNode;
import com.calbedor.idm.data.bo.module.analysis.Advice;
import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.data.bo.module.analysis.SubAnalysisResult;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.IAnalysisProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析职责关联类基类
 */
public abstract class AbstractAnalysisProcessor implements IAnalysisProcessor {
	
	/** 分析结果 */
	private SubAnalysisResult subResult;

	/** 设置子分析结果为默认成功
	 * @param subResult
	 * @return
	 */
	public SubAnalysisResult setDefaultSuccessSubResult(
			SubAnalysisResult subResult) {
		this.subResult = subResult;
		this.subResult.setResponseCode(4000);
		List subAdvices = new ArrayList();
		Advice advice = new Advice();
		advice.setAdviceCode(400);
		subAdvices.add(advice);
		this.subResult.setSubAdvices(subAdvices);
		return subResult;
	}
	
	/** 设置子分析结果 为失败并根据unit更新
	 * @param subResult
	 * @param unit
	 * @return
	 */
	public SubAnalysisResult setFailedSubResult(SubAnalysisResult subResult,
			AnalysisUnit unit) {
		this.subResult = subResult;
		// Only a result still at 4000 is changed, so the first failing unit decides the
		// description and advices; a later failure leaves a 4001 result as it is.
		if (subResult.getResponseCode() == 4000) {
			subResult.setResponseCode(4001);
			subResult.setSubResultDesc(unit.getResultDesc());
			subResult.setSubAdvices(unit.getAdvices());
		}
		return subResult;
	}

	/**
	 * 启动处理分析测试的线程工作
	 */
	public abstract void start();

	/**
	 * 停止线程工作
	 */
	public abstract void stop();

	/**
	 * 返回本实例名称以标示启动日志
	 */
	public abstract String getProcessorName();

	/** 分析入口
	 * @param coApp 应用
	 * @param coAppNode 节点
	 * @return 
	 * @throws IdMException
	 */
	public SubAnalysisResult process(CoApp coApp, CoAppNode coAppNode)
			throws IdMException {
		return null;
	}

	/** 分析入口
	 * @param coApp
	 * @return
	 * @throws IdMException
	 */
	public SubAnalysisResult process(CoApp coApp) throws IdMException {
		return null;
	}

}
