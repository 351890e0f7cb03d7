/*
 * Handles the qApplication remote call, which looks up one collaborating application by the
 * coAppName request parameter. If the UI service finds no match, it logs an error and returns the
 * empty entry reply. Otherwise createResponseXML builds a response body of type entry with one
 * CoApp element holding seven fields. Only that body's root element is passed on to getResponseXML
 * for wrapping.
 */
package com.calbedor.idm.api.remote.coapp;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 通过协作应用获取相关信息<br>
 */
public class QApplicationAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(QApplicationAction.class);
	public static final String SERVICE_NAME = "qApplication";
	public static final String SERVICE_VERSION = "1.0";
	public static final String SERVICE_SCHEMA = "";

	@Override
	public String doService(HttpServletRequest request) throws IdMException {
		String appName = this.getParameter(request, "coAppName");
		if (LOG.isDebugEnabled())
			LOG.debug("query application by appName,appName=[" + appName + "]");
		CoApp coApp = idmServer.getModelService().getUIService().findCoAppByName(appName);

		// A null result is the only not-found case handled; the caller then gets a type entry body
		// with no CoApp child.
		if (coApp == null) {
			LOG.error("the coApps[" + appName + "]is not exsit!");
			return super.getEmptyResponseXML();
		}
		// Only the root element of the built document is handed on; the surrounding Document
		// serves just as its container.
		return this.getResponseXML(createResponseXML(coApp).getRootElement());
	}
	//Hint -- response -- <CoApp> -- coAppName -- coAppId -- needAudit -- displayName
	// -- coAppRootUrl -- coAppDesc -- coAppUrl.
	private Document createResponseXML(CoApp coApp) {
		// The body carries type entry, the same type as the empty reply, so clients tell the two
		// apart by the presence of a CoApp child.
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		Element coAppElement = rootElement.addElement("CoApp");
		ActionResponseHelper.buildXMLData("coAppName", coApp.getCoAppName(), coAppElement);
		// String.valueOf turns the numeric id into text for the element.
		ActionResponseHelper.buildXMLData("coAppId", String.valueOf(coApp.getCoAppId()), coAppElement);
		// The flag is written as the text true or false.
		ActionResponseHelper.buildXMLData("needAudit", String.valueOf(coApp.isNeedAudit()), coAppElement);
		// Null display name, URLs or description still produce empty elements through
		// buildXMLData.
		ActionResponseHelper.buildXMLData("displayName", coApp.getDisName(), coAppElement);
		ActionResponseHelper.buildXMLData("coAppRootUrl", coApp.getRootUrl(), coAppElement);
		ActionResponseHelper.buildXMLData("coAppDesc", coApp.getCoAppDesc(), coAppElement);
		ActionResponseHelper.buildXMLData("coAppUrl", coApp.getUrl(), coAppElement);
		return document;
	}
	/**
	 * 序列号，目前为空
	 */
	protected String getSequenceId() {
		return "";
	}
	public String getServiceType() {
		return this.SERVICE_NAME;
	}
	protected String getServiceSchema() {
		return this.SERVICE_SCHEMA;
	}
	protected String getServiceVersion() {
		return this.SERVICE_VERSION;
	}
}
