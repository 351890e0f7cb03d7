/*
 * Base for a chain of analysis handlers: each handler checks shouldHandle and either analyses the
 * content itself or hands it on through passToNextHandler, while canPassToNextHandler decides
 * whether it also forwards after handling. The link is held in nextUnitHanlder and set through
 * setNextHandler.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.IAnalysisUnitHandler;

import org.apache.log4j.Logger;

/**
 * 处理单元基类
 */
public abstract class AbstractUnitHandler implements IAnalysisUnitHandler {

	private static final Logger logger = Logger
			.getLogger(AbstractUnitHandler.class);

	/**
	 * 分析规则定义文件
	 */
	protected static final String ANALYSIS_KNOWLEDGE_XML_FILE = "/AnalysisKnowledge.xml";

	/** 下一个处理器 */
	protected IAnalysisUnitHandler nextUnitHanlder;

	/** 处理内容 */
	protected Object content;
	
	/** 受理结果 */
	protected AnalysisUnit unitResult;
	
	public IAnalysisUnitHandler getNextHandler() {
		return nextUnitHanlder;
	}

	/* 设置下一个受理者
	 * @see com.calbedor.idm.model.status.IAnalysisUnitHandler#setNextHandler(com.calbedor.idm.model.status.IAnalysisUnitHandler)
	 */
	public void setNextHandler(IAnalysisUnitHandler hanlder) {
		this.nextUnitHanlder = hanlder;
		logger.debug(new StringBuilder("nexe unit handler is: ").append(
				this.nextUnitHanlder).toString());
	}

	/* 是否应该由自己处理
	 */
	protected abstract boolean shouldHandle(Object content);

	/* 传递到下一个处理器
	 */
	protected AnalysisUnit passToNextHandler(Object content) throws IdMException {
		// Goes through getNextHandler rather than the field, so a subclass that overrides it
		// controls forwarding; at the end of the chain the content is dropped and null is
		// returned.
		if (getNextHandler() != null) {
			return getNextHandler().hanlderAnalysis(content);
		}
		return null;
	}

	/* 是否能传递到下一个处理器
	 */
	protected abstract boolean canPassToNextHandler();

}
