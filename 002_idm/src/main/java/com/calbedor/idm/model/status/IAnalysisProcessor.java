/*
 * Contract for a named analysis step that can be started and stopped, and that produces a
 * sub-result either for an app as a whole or for one of its nodes.
 */
package com.calbedor.idm.model.status;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppNode;
import com.calbedor.idm.data.bo.module.analysis.SubAnalysisResult;
import com.calbedor.idm.exception.IdMException;

/**
 * 应用状态分析处理器接口
 */
public interface IAnalysisProcessor {

	public void start();

	public void stop();

	public String getProcessorName();

	public SubAnalysisResult process(CoApp coApp) throws IdMException;

	public SubAnalysisResult process(CoApp coApp, CoAppNode coAppNode) throws IdMException;
}
