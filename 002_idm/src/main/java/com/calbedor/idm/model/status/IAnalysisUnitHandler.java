/*
 * Chain-of-responsibility link: each handler builds an analysis unit from the content, or passes
 * it on to the handler set as next.
 */
package com.calbedor.idm.model.status;

import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;

/**
 * 分析处理单元接口(职责链中的一环)
 */
public interface IAnalysisUnitHandler {

	/** 处理内容, 不归自己处理时交给下一个处理单元 */
	public AnalysisUnit hanlderAnalysis(Object content) throws IdMException;

	public void setNextHandler(IAnalysisUnitHandler hanlder);
}
