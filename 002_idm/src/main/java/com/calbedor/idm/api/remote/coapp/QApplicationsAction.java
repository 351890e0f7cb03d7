/*
 * Handles the qApplications remote call, which lists every collaborating application known to the
 * CoApp manager. A null or empty collection gives the empty entry reply. Otherwise
 * createResponseXML walks the collection and adds one CoApp element per item under a type entry
 * body. Each element has the same seven fields, in the same order, as the single-application
 * query. The body's root element is then wrapped by getResponseXML.
 */
package com.calbedor.idm.api.remote.coapp;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 获取协作应用列表<br>
 */
public class QApplicationsAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(QApplicationsAction.class);
	public static final String SERVICE_NAME = "qApplications";
	public static final String SERVICE_VERSION = "1.0";
	public static final String SERVICE_SCHEMA = "";

	public String doService(HttpServletRequest request) throws IdMException {
		if (LOG.isDebugEnabled()) LOG.debug("query all applications!");
		// Reads the whole list from the CoApp manager, with no paging or filtering by request
		// parameters.
		Collection coApps = idmServer.getModelService().getCoAppManager().getAllCoApps();
		// Null and empty are treated the same, and both return before any XML body is built.
		if (coApps == null || coApps.size() == 0) {
			LOG.info("the database has not applications!");
			return super.getEmptyResponseXML();
		}
		return this.getResponseXML(createResponseXML(coApps.iterator()).getRootElement());
	}
	//Hint -- response -- <CoApp> -- coAppName -- coAppId -- needAudit -- displayName
	// -- coAppRootUrl -- coAppDesc -- coAppUrl.
	private Document createResponseXML(Iterator iCoApps) {
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		//添加循环
		CoApp coApp;
		// Elements are added in the collection's iteration order; three stored applications give
		// three CoApp children.
		while(iCoApps.hasNext()) {
			// Each item is cast to CoApp, so a collection holding any other type throws
			// ClassCastException here.
			coApp = (CoApp)iCoApps.next();
			Element coAppElement = rootElement.addElement("CoApp");
			// The field names and order match QApplicationAction, so one parser can read both
			// replies.
			ActionResponseHelper.buildXMLData("coAppName", coApp.getCoAppName(), coAppElement);
			// The numeric id is converted to text, and the needAudit flag on the next line becomes
			// true or false.
			ActionResponseHelper.buildXMLData("coAppId", String.valueOf(coApp.getCoAppId()), coAppElement);
			ActionResponseHelper.buildXMLData("needAudit", String.valueOf(coApp.isNeedAudit()), coAppElement);
			ActionResponseHelper.buildXMLData("displayName", coApp.getDisName(), coAppElement);
			ActionResponseHelper.buildXMLData("coAppRootUrl", coApp.getRootUrl(), coAppElement);
			ActionResponseHelper.buildXMLData("coAppDesc", coApp.getCoAppDesc(), coAppElement);
			ActionResponseHelper.buildXMLData("coAppUrl", coApp.getUrl(), coAppElement);
		}
		return document;
	}
	/**
	 * 序列号，目前为空
	 */
	protected String getSequenceId() {
		// The empty string ends up as an empty sequence element when the reply head is built.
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
