/*
 * Checks that an application's base URL is reachable by running it through the empty,
 * malformed-root-URL and HTTP client root-URL handlers in that order. The returned unit is added
 * to a sub-result that starts in the default success state and is marked failed when the unit's
 * code is not 40000.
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
 * 检查应用的根地址连通性健康度的处理类
 */
public class CoAppRootURLProcessor extends AbstractAnalysisProcessor {
    private static final Logger logger = Logger.getLogger(CoAppRootURLProcessor.class);

    private CoAppStatusManager coAppStatusManager;
    
    /**
     * 构造方法
     */
    public CoAppRootURLProcessor(CoAppStatusManager coAppStatusManager) {
        this.coAppStatusManager = coAppStatusManager;
    }
    
    @Override
    public SubAnalysisResult process(CoApp coApp) throws IdMException {
        // A null application gives null instead of a sub-result.
        if(coApp == null) {
            logger.error("get coApp is null, can not analysis!");
            return null;
        }
        
        SubAnalysisResult subResult = new SubAnalysisResult();
        //设置子处理结果的默认信息
        subResult = super.setDefaultSuccessSubResult(subResult);
        
        //=======================子类的自定义分析逻辑====================================
        //检查应用根地址的可用性
        String rootURL = coApp.getBaseUrl();
        // The same unit name is given to all three handlers of the chain.
        String processUnitName = "应用根地址检查";
        IAnalysisUnitHandler unitHandler1 = new EmptyURLUnitHandler(processUnitName , coAppStatusManager);//组装第一个处理节点
        //组装第二个处理节点，形成链式结构（将第二个节点设置到第一个节点中）
        IAnalysisUnitHandler unitHandler2 = new MalformedCoAppRootURLUnitHandler(processUnitName , coAppStatusManager);
        //组装第三个处理节点，形成链式结构
        IAnalysisUnitHandler unitHandler3 = new HTTPClientCoAppRootURLUnitHanlder(processUnitName , coAppStatusManager);
        // Linking runs back to front, but both links are set before the chain starts, so the entry
        // handler can reach all three steps.
        unitHandler2.setNextHandler(unitHandler3);
        unitHandler1.setNextHandler(unitHandler2);
        /**
         * 执行各子处理节点契约的方法
         */
        AnalysisUnit unitResult = unitHandler1.hanlderAnalysis(rootURL);
        
        /**
         * 该结构的处理结果注入到该子处理结果中
         */
        if(unitResult != null) {
            // Only 40000 counts as a pass; e.g. an empty base URL stops at the first handler with
            // 41001 and fails the sub-result.
            if(unitResult.getResponseCode() != 40000) {
                subResult = super.setFailedSubResult(subResult, unitResult);
            }
            subResult.addAnalysisUnit(unitResult);
        } 
        
        // When the chain gives no unit, the sub-result keeps its default success state with no
        // unit added.
        return subResult;
    }

    @Override
    public void start() {
        // The lifecycle hooks only log.
        logger.info("CoAppRootURLProcessor started!");
    }

    @Override
    public void stop() {
        logger.info("CoAppRootURLProcessor stopped!");
    }

    @Override
    public String getProcessorName() {
        return null;
    }

}
