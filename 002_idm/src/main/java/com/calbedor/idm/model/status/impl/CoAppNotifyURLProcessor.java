/*
 * Checks whether the notification URLs an application exposes are usable, producing one
 * SubAnalysisResult per application or per node. process picks a URL by application type and runs
 * it through a three-step handler chain: an empty check, a malformed-URL check and an HTTP client
 * check, linked so that each step can pass the URL on to the next. The unit the chain returns is
 * added to the sub-result, and a unit whose response code is not 40000 marks the sub-result failed
 * through the inherited helpers. Token-type applications run the chain twice, once for the login
 * notify URL and once for the logout notify URL.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppNode;
import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.data.bo.module.analysis.SubAnalysisResult;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.model.status.IAnalysisUnitHandler;

import org.apache.log4j.Logger;

/**
 * 检查所有应用通知地址的可用性的处理类
 */
public class CoAppNotifyURLProcessor extends AbstractAnalysisProcessor {
    private static final Logger logger = Logger.getLogger(CoAppNotifyURLProcessor.class);
    
    /**
     * Passed to every handler built here; the empty-URL handler uses its advice source to attach
     * advice to failed units.
     */
    private CoAppStatusManager coAppStatusManager;
    
    public CoAppNotifyURLProcessor(CoAppStatusManager coAppStatusManager) {
        this.coAppStatusManager = coAppStatusManager;
    }
    
    @Override
    public SubAnalysisResult process(CoApp coApp, CoAppNode node) throws IdMException {
        // A null application yields null rather than a sub-result, so callers must cope with a
        // missing result.
        if (coApp == null) {
            logger.error("get coApp is null, can not analysis!");
            return null;
        }
        // The sub-result starts in the default success state and changes only when a checked URL
        // fails.
        SubAnalysisResult subResult = new SubAnalysisResult();
        subResult = super.setDefaultSuccessSubResult(subResult);
        
        // Token-type apps check their login and logout notify URLs, simple P3P apps check their
        // root URL, both federated types check the callback URL, and every other type takes the
        // filter path.
        boolean isSSOAPICoApp = CoApp.COAPP_TYPE_TOKEN.equals(coApp.getCoAppType());
        if (isSSOAPICoApp) {
            //==========检查IDS通知应用认证的地址和IDS通知应用取消登录的地址
            return processSSOAPICoApp(coApp , subResult);
        } else if (CoApp.COAPP_TYPE_SIMPLE_P3P.equals(coApp.getCoAppType())) {
            return processSimpleP3PCoApp(coApp , subResult);
        } else if (CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT.equals(coApp.getCoAppType()) ||
                CoApp.COAPP_TYPE_FEDERATED_IDS.equals(coApp.getCoAppType())) {
            return processFederatedCoApp(coApp,subResult);
        } else {
            return processFilterCoApp(coApp , node , subResult);
        }
    }
    
    @Override
    public SubAnalysisResult process(CoApp coApp) throws IdMException {
        // With no node, the filter path checks the application's root URL instead of a node's
        // notify URL.
        return process(coApp , null);
    }
    
    private SubAnalysisResult processSimpleP3PCoApp(CoApp coApp, SubAnalysisResult subResult) throws IdMException {
        String processUnitName = "IDS通知应用的URL检查";
        // Simple P3P applications are checked through their root URL, not through a separate
        // notify URL.
        String notifyurl = coApp.getRootUrl();
        IAnalysisUnitHandler unitHandler1 = new EmptyURLUnitHandler (processUnitName , coAppStatusManager);
        IAnalysisUnitHandler unitHandler2 = new MalformedCoAppNotifyURLUnitHandler(processUnitName , coApp, coAppStatusManager);
        IAnalysisUnitHandler unitHandler3 = new HTTPClientCoAppNotifyURLUnitHanlder(processUnitName , coApp, coAppStatusManager);
        
        // Both links are set before the chain runs, so the empty check is the entry point and the
        // HTTP client check is reached only when the earlier steps let the URL through.
        unitHandler2.setNextHandler(unitHandler3);
        unitHandler1.setNextHandler(unitHandler2);
        AnalysisUnit unitResult = unitHandler1.hanlderAnalysis(notifyurl);
        if(unitResult != null) {
            // Only 40000 counts as a pass; any other code, from whichever step stopped the chain,
            // marks the whole sub-result failed.
            if(unitResult.getResponseCode() != 40000) {
                subResult = super.setFailedSubResult(subResult, unitResult);
            }
            subResult.addAnalysisUnit(unitResult);
        } else {
            return subResult;
        }
        return subResult;
    }
    
    private SubAnalysisResult processFederatedCoApp(CoApp coApp, SubAnalysisResult subResult) throws IdMException {
        String processUnitName = "应用回调地址检查";
        // Federated applications are judged by their callback URL.
        String notifyurl = coApp.getCallBackURL();
        IAnalysisUnitHandler unitHandler1 = new EmptyURLUnitHandler(processUnitName , coAppStatusManager);
        IAnalysisUnitHandler unitHandler2 = new MalformedCoAppNotifyURLUnitHandler(processUnitName , coApp,coAppStatusManager);
        IAnalysisUnitHandler unitHandler3 = new HTTPClientCoAppNotifyURLUnitHanlder(processUnitName , coApp,coAppStatusManager);
        
        unitHandler2.setNextHandler(unitHandler3);
        unitHandler1.setNextHandler(unitHandler2);
        AnalysisUnit unitResult = unitHandler1.hanlderAnalysis(notifyurl);
        if(unitResult != null) {
            if(unitResult.getResponseCode() != 40000) {
                subResult = super.setFailedSubResult(subResult, unitResult);
            }
            subResult.addAnalysisUnit(unitResult);
        } else {
            return subResult;
        }
        return subResult;
    }

    
    private SubAnalysisResult processFilterCoApp(CoApp coApp, CoAppNode node,
            SubAnalysisResult subResult) throws IdMException {
        //当是过滤应用的时候，获取单个节点的通知地址
        String processUnitName = "应用的通知URL检查";
        String notifyUrl = coApp.getRootUrl();
        if (node != null) {
            notifyUrl = node.getNotifyUrl();
            processUnitName = new StringBuilder("应用节点[").append(node.getIpAddress())
            .append("]的通知URL检查").toString();
        }

        // The guard skips building the message, which includes the string forms of the application
        // and node, unless debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("get notifyUrl[")
                    .append(notifyUrl).append("] by coApp[").append(coApp)
                    .append("], node[").append(node).append("]").toString());
        }

        IAnalysisUnitHandler unitHandler1 = new EmptyURLUnitHandler(processUnitName , coAppStatusManager);
        IAnalysisUnitHandler unitHandler2 = new MalformedCoAppNotifyURLUnitHandler (processUnitName , coAppStatusManager);
        IAnalysisUnitHandler unitHandler3 = new HTTPClientCoAppNotifyURLUnitHanlder(processUnitName , coApp,coAppStatusManager);

        unitHandler2.setNextHandler(unitHandler3);
        unitHandler1.setNextHandler(unitHandler2);
        AnalysisUnit unitResult = unitHandler1.hanlderAnalysis(notifyUrl);
        if (unitResult != null) {
            if (unitResult.getResponseCode() != 40000) {
                subResult = super.setFailedSubResult(subResult, unitResult);
            }
            subResult.addAnalysisUnit(unitResult);
        } else {
            return subResult;
        }

        return subResult;
    }
	
	private SubAnalysisResult processSSOAPICoApp(CoApp coApp,
			SubAnalysisResult subResult) throws IdMException {
        String processUnitName = "IDS通知应用登录的URL检查";
        String notifyLoginUrl = coApp.getTokenNotifyLoginUrl();
        IAnalysisUnitHandler unitHandler1 = new EmptyURLUnitHandler (processUnitName , coAppStatusManager);
        IAnalysisUnitHandler unitHandler2 = new MalformedCoAppNotifyURLUnitHandler (processUnitName , coAppStatusManager);
        IAnalysisUnitHandler unitHandler3 = new HTTPClientCoAppNotifyURLUnitHanlder(processUnitName , coApp,coAppStatusManager);
        
        unitHandler2.setNextHandler(unitHandler3);
        unitHandler1.setNextHandler(unitHandler2);
        // The login URL check follows the same pass or fail rule as the other paths.
        AnalysisUnit loginURLUnitResult = unitHandler1.hanlderAnalysis(notifyLoginUrl);
        if(loginURLUnitResult != null) {
            if(loginURLUnitResult.getResponseCode() != 40000) {
                subResult = super.setFailedSubResult(subResult, loginURLUnitResult);
            }
            subResult.addAnalysisUnit(loginURLUnitResult);
        }
        
        processUnitName = "IDS通知应用退出的URL检查";
        String notifyLogoutUrl = coApp.getTokenNotifyLogoutUrl();
        // Fresh handlers are built for the logout URL because each handler keeps its unit result
        // and URL as instance state from the login run.
        unitHandler1 = new EmptyURLUnitHandler (processUnitName , coAppStatusManager);;
        unitHandler2 = new MalformedCoAppNotifyURLUnitHandler (processUnitName , coAppStatusManager);
        unitHandler3 = new HTTPClientCoAppNotifyURLUnitHanlder(processUnitName , coApp,coAppStatusManager);
        
        unitHandler2.setNextHandler(unitHandler3);
        unitHandler1.setNextHandler(unitHandler2);
        AnalysisUnit logoutURLUnitResult = unitHandler1.hanlderAnalysis(notifyLogoutUrl);
        if(logoutURLUnitResult != null) {
            if(logoutURLUnitResult.getResponseCode() != 40000) {
                // A failed logout check only sets code 4002 instead of calling setFailedSubResult;
                // because this runs last, a failed logout leaves 4002 as the final code even after
                // a failed login.
                subResult.setResponseCode(4002);
            }
            subResult.addAnalysisUnit(logoutURLUnitResult);
        }
        
        // Both units, where present, are carried in one sub-result.
        return subResult;
	}

    // =========================模块生命周期部分实现===========================================
    @Override
    public void start() {
        // The lifecycle hooks only log; the processor holds nothing to open or release.
        logger.info("CoAppNotifyURLProcessor started!");
    }

    @Override
    public void stop() {
        logger.info("CoAppNotifyURLProcessor stopped!");
    }

    @Override
    public String getProcessorName() {
        return null;
    }
}
