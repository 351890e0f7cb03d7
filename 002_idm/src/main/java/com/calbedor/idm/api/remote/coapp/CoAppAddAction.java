/*
 * Handles the appAdd remote call, which registers a new collaborating application. It builds a
 * CoApp from the request parameters and checks the name with the validator_coAppName validator. If
 * validation returns any message, the call replies with error code -6 and the joined message text.
 * Otherwise it stores the application through the UI service and replies with simple code 0.
 */
package com.calbedor.idm.api.remote.coapp;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 增加协作应用的接口<br>
 */
public class CoAppAddAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(CoAppAddAction.class);
	private static final String SERVICE_NAME = "appAdd";
	private static final String SERVICE_VERSION = "1.0";
	private static final String SERVICE_SCHEMA = "";

	@Override
	public String doService(HttpServletRequest request) throws IdMException {
		// All fields come from request parameters; missing ones are passed on as whatever
		// getParameter returns.
		CoApp coApp = buildCoAppObj(request);
		//验证是否名称已经存在
		ValidateItem item = new ValidateItem("validator_coAppName", "userPwd", "协作应用名", coApp.getCoAppName());
		ActionMessages messages = idmServer.getModelService().getValidatorMgr().getValidator("validator_coAppName").validate(item);
		// Any validation message stops the add before anything is stored.
		if (!messages.isEmpty()) {
			return getErrorResponseXML(-6, messages.getMessageString(), CoAppAddAction.class);
		}
		// Reached only after validation passes; the success reply is built after the add returns,
		// so an exception from the add leaves this method.
		idmServer.getModelService().getUIService().addCoApp(coApp);
		return getSimpleResponseXML(0, "添加应用成功!");
	}
	/**
	 * 根据请求参数构建协作应用对象
	 * @param request
	 * @return CoApp
	 */
	protected CoApp buildCoAppObj(HttpServletRequest request) {
		String coAppName = this.getParameter(request,"coAppName");
		String disName = this.getParameter(request, "disName");
		String needAudit = this.getParameter(request, "needAudit");
		String coAppDesc = this.getParameter(request, "coAppDesc");
		String coAppRootUrl = this.getParameter(request, "coAppRootUrl");
		String coAppUrl = this.getParameter(request, "coAppUrl");
		LOG.info("coApp add service,coAppName=[" + coAppName + "],disName=[" + disName + "],needAudit=[" + needAudit + "]"
			+ ",coAppDesc=[" + coAppDesc + "],coAppRootUrl=[" + coAppRootUrl 
				+ "],coAppUrl=[" + coAppUrl + "]!");
		CoApp coApp = new CoApp();
		coApp.setCoAppName(coAppName);
		coApp.setDisName(disName);
		// The Boolean constructor yields true only for the text "true" in any letter case; null,
		// "1" or "yes" give false.
		coApp.setNeedAudit(new Boolean(needAudit));
		coApp.setCoAppDesc(coAppDesc);
		coApp.setRootUrl(coAppRootUrl);
		coApp.setUrl(coAppUrl);
		return coApp;
	}
	
	public String getServiceType() {
		// When this action reaches ActionResponseHelper.getResponseXML, this value becomes the
		// type attribute of idsResponse.
		return this.SERVICE_NAME;
	}
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}
	/**
	 * 序列号，目前为空
	 */
	protected String getSequenceId() {
		// The empty string is written as an empty sequence element in the reply head.
		return "";
	}
}
