/*
 * Analyses one CoApp's connection state as reported by CoAppStatusManager and records it in the
 * AnalysisUnit created by the constructor. A "否" status sets a failure code, description and
 * matching advices; a "短连接" status only sets a description. Because getNextHandler returns null
 * and canPassToNextHandler returns false, it never forwards to another handler, and content that
 * is not a CoApp gives null.
 */
package com.calbedor.idm.model.status.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.module.analysis.AnalysisUnit;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.status.CoAppStatusManager;
import com.calbedor.idm.model.status.IAnalysisUnitHandler;

import org.apache.log4j.Logger;

/**
 * <p>
 * 用于判断应用与IDS连接状态的分析处理
 * </p>
 */
public class CoAppConnectionUnitHandler extends AbstractUnitHandler {

	private static final Logger logger = Logger
			.getLogger(CoAppConnectionUnitHandler.class);
	
	private CoAppStatusManager coAppStatusManager;
	
	public CoAppConnectionUnitHandler(String unitName, CoAppStatusManager coAppStatusManager){
		// The unit is made once per handler, so repeated calls on one instance update and return
		// the same object.
		this.unitResult=new AnalysisUnit();
		unitResult.setUnitName(unitName);
		this.coAppStatusManager=coAppStatusManager;
	}
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.status.impl.AbstractUnitHandler#hanlderAnalysis(java.lang.Object)
	 */
	public AnalysisUnit hanlderAnalysis(Object content) throws IdMException {
		logger.debug("In CoAppConnectionUnitHandler.hanlderAnalysis");
		if(shouldHandle(content)!=true){
			logger.debug("should not handle by me, so pass to next handler is existed");
			return passToNextHandler(content);
		}
		CoApp coApp=(CoApp)content;
		String conectionStatus=coAppStatusManager.getConnectedStatus(coApp);
		if ("否".equals(conectionStatus)) {
			// Token-type applications get 41010 and all others get 41001; the advices are then
			// looked up by whichever code was chosen.
			if(CoApp.COAPP_TYPE_TOKEN.equals(coApp.getCoAppType())){
				unitResult.setResponseCode(41010);
			}else{
				unitResult.setResponseCode(41001);
			}
			unitResult.setResultDesc("应用未与IDS连接");
			unitResult.setAdvices(coAppStatusManager.getAdviceSage().findAdvices(unitResult.getResponseCode()));
		}
		if("短连接".equals(conectionStatus)){
			// Only the description changes; the response code is not set on this path.
			unitResult.setResultDesc("应用与IDS通讯使用短连接，请进一步确认应用根地址、通知URL检查结果");
		}
		logger.debug(new StringBuilder("unitResult is: ").append(unitResult).toString());
		if(canPassToNextHandler()){
			logger.debug("pass to next handler");
			return getNextHandler().hanlderAnalysis(content);
		}
		return unitResult;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.status.impl.AbstractUnitHandler#canPassToNextHandler()
	 */
	protected boolean canPassToNextHandler() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.status.impl.AbstractUnitHandler#getNextHandler()
	 */
	public IAnalysisUnitHandler getNextHandler() {
		// Overrides the base getter, so a handler set through setNextHandler is never reached by
		// passToNextHandler or by the forwarding step.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.status.impl.AbstractUnitHandler#shouldHandle(java.lang.Object)
	 */
	protected boolean shouldHandle(Object content) {
		if(content!=null&&(content instanceof CoApp)){
			return true;
		}
		return false;
	}

}
