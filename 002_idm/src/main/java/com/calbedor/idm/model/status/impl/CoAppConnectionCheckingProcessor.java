/*
 * Checks an application's connection to IDS by running one CoAppConnectionUnitHandler on it and
 * folding the handler's AnalysisUnit into a SubAnalysisResult. That result starts as success
 * (4000) and becomes 4001 when the unit's code differs from 40000.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.data.bo.module.analysis.SubAnalysisResult;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.model.status.IAnalysisUnitHandler;

import org.apache.log4j.Logger;

/**
 * 应用连接情况分析类<br/>
 *描述:判断应用与IDS的连接情况<br/>
 */
public class CoAppConnectionCheckingProcessor extends AbstractAnalysisProcessor {
	
	private static final Logger logger = Logger
			.getLogger(CoAppConnectionCheckingProcessor.class);
	
	private CoAppStatusManager coAppStatusManager;

	public CoAppConnectionCheckingProcessor(CoAppStatusManager coAppStatusManager){
		this.coAppStatusManager=coAppStatusManager;
	}
	
	public SubAnalysisResult process(CoApp coApp) throws IdMException{
		// A null application yields null instead of a result, so callers must check for it.
		if(coApp==null){
			logger.error("get coApp is null, can not analysis!");
			return null;
		}
		SubAnalysisResult subResult=new SubAnalysisResult();
		subResult=setDefaultSuccessSubResult(subResult);
		// A new handler per call gives each analysis its own AnalysisUnit instead of one reused
		// across applications.
		IAnalysisUnitHandler unitHandler = new CoAppConnectionUnitHandler("应用连接状态检查",coAppStatusManager);
		AnalysisUnit unitResult = unitHandler.hanlderAnalysis(coApp);
		if (unitResult != null) {
			// 判断最终结果是否为成功
			if (unitResult.getResponseCode() != 40000) {
				// 给subResult填充相关信息并设置为失败
				subResult = setFailedSubResult(subResult, unitResult);
			}
			// The unit is attached whether it passed or failed; a null unit leaves the default
			// success result with no units.
			subResult.addAnalysisUnit(unitResult);
		}
		return subResult;
	
		
	}
	public String getProcessorName() {
		return null;
	}

	public void start() {
		logger.info("CoAppConnectionCheckingProcessor started!");		
	}

	public void stop() {
		logger.info("CoAppConnectionCheckingProcessor stopped!");
	}
}
