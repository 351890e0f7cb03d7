/*
 * First step of the URL check chains. It records the URL, and when the URL is null or empty it
 * fails the unit with code 41001 and attaches advice from the status manager's advice source.
 * Otherwise it hands the original content to the next handler if the base class allows it.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.model.status.IAnalysisUnitHandler;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * URL地址空判断处理单元
 */
public class EmptyURLUnitHandler extends CommonCoAppURLUnitHandler {
    private static final Logger logger = Logger.getLogger(EmptyURLUnitHandler.class);
    
    private CoAppStatusManager coAppStatusManager;
    
    public EmptyURLUnitHandler(String unitName , CoAppStatusManager coAppStatusManager) {
        unitResult = new AnalysisUnit();
        unitResult.setUnitName(unitName);
        this.coAppStatusManager = coAppStatusManager;
    }
	
    
    @Override
    public AnalysisUnit hanlderAnalysis(Object content) throws IdMException {
        logger.debug("In EmptyURLUnitHandler.hanlderAnalysis");
        
        // The content is stored before the null check, so a null input is still recorded on the
        // handler.
        this.content = content;
        if (content == null) {
        	// Null content returns at once, before any unit description is set.
        	unitResult.setResponseCode(41001);
			unitResult.setResultDesc("URL为空");
			unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(unitResult.getResponseCode()));
			return unitResult;
		}
        
        // 1 处理当前传入的数据
        if(shouldHandle(content)) {
            coAppUrl = (String) content;
        }
        
        // 2 设置单元分析结果的描述信息（URL）
        unitResult.setUnitDesc(coAppUrl);

        // 3 检查URL是否为空
		if (StringHelper.isEmpty(coAppUrl)) {
			// An empty String gets the same code, description and advice as a null input.
			unitResult.setResponseCode(41001);
			unitResult.setResultDesc("URL为空");
			unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(unitResult.getResponseCode()));
			return unitResult;
		}
        
        
        // 4 判断是否需要进入下一个处理节点
        //根据返回结果判断是否有资格进入下个处理节点
        logger.debug("unitResult is: " + unitResult);
        // Forwarding needs this unit's code to be 40000 and a next handler, which getNextHandler
        // below withholds for an empty URL.
        if(canPassToNextHandler()) {
            logger.debug("pass to next handler");
            // The next handler receives the raw content, not coAppUrl, and its unit replaces this
            // one as the chain's result.
            return getNextHandler().hanlderAnalysis(content);
        } else {
            return unitResult;
        }
    }
    
    @Override
    public IAnalysisUnitHandler getNextHandler() {
        // An empty URL reports no next handler, which makes canPassToNextHandler false.
        if (StringHelper.isEmpty(coAppUrl)) {
			return null;
        }
        return super.getNextHandler();
    }
}
