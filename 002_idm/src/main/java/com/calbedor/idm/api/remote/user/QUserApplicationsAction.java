/*
 * Answers a remote request listing, as XML, the collaboration applications a user can or cannot
 * access. doService reads sourceName, userName, password and qType, authenticates the user through
 * the inherited authUser together with the caller's address, then routes on qType to one of the
 * two query methods. Both query methods fetch CoApp lists from the access-control service and
 * share createResponseXML, which writes one CoApp element per entry under a response root. A null
 * or empty list yields the inherited empty response instead. The overridden getters at the end
 * supply this service's name, version and empty schema.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 用户访问协作应用查询
 */
public class QUserApplicationsAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(QUserApplicationsAction.class);
	/** 服务名称 */
	public static final String SERVICE_NAME = "qUserApplications";
	
	/** 服务版本 */
	public static final String SERVICE_VERSION = "1.0";

    public static final String SERVICE_SCHEMA = "";
    

	/**
	 * Authentication runs before qType is examined, so a bad qType from a caller with wrong
	 * credentials gets -8, not -6.
	 */
	public String doService(HttpServletRequest request) throws IdMException {
		String sourceName = StringHelper.trim(getParameter(request,"sourceName"));
		String userName = StringHelper.trim(getParameter(request,"userName"));
		// The password is not trimmed, unlike the other three parameters, so leading or trailing
		// spaces stay part of it.
		String password = getParameter(request,"password");
		String type = StringHelper.trim(getParameter(request,"qType"));
		if(LOG.isDebugEnabled()){
			// The debug line records source, user and type but leaves the password out.
			LOG.debug(new StringBuilder("query user applications ,sourceName=[").append(sourceName)
				.append(",userName=[").append(userName).append("],type=[")
				.append(type).append("]!").toString());
		}
		// The client address comes from RequestUtil, given the server's configured header token
		// for the original client IP, and is passed to authUser with the credentials.
		if(!authUser(sourceName, userName, password,RequestUtil.getRemoteAddr(request,this.idmServer.getOriginalClientIPHttpHeaderToken()))){
			return super.getErrorResponseXML(-8 , 
					new StringBuilder("用户:[").append(userName).append("]认证失败！").toString(), 
					QUserApplicationsAction.class);
		}
		// qType is compared exactly and case-sensitively after trimming: " Y " becomes "Y" and
		// lists accessible applications, "N" lists inaccessible ones, and "y" falls through to the
		// -6 error.
		if("Y".equals(type)){
			return  qUserAccessedApplications(userName , sourceName );
		}else if("N".equals(type)){
			return  qUserUnAccessedApplications(userName , sourceName );
		}else{
			LOG.error(new StringBuilder("the query type[").append(type).append("]is not right!").toString());
			return super.getErrorResponseXML(-6 , 
					new StringBuilder("输入的查询类型[").append(type).append("]不正确！").toString(), 
					QUserApplicationsAction.class);
		}
	}
	
	/**
	 * 查询用户能访问的协作应用
	 * @param userName
	 * @param sourceName
	 * @return
	 * @throws IdMException
	 */
	public String qUserAccessedApplications(String userName , String sourceName )throws IdMException{
		// The list is untyped; its elements are cast to CoApp one by one in createResponseXML.
		List coApps = idmServer.getModelService().getAccessCtrl().getUserAccessedCoApps(userName , sourceName );
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("success to query user can access applications by userName!userName=[")
				.append(userName).append("]").toString());
		}
		// Null and empty both give the inherited empty response, so createResponseXML only ever
		// receives a non-empty list.
		if(coApps == null || coApps.size() == 0){
			return super.getEmptyResponseXML();
		}
		return getResponseXML(createResponseXML(coApps).getRootElement());
	}
	
	/**
	 * 查询用户不能访问的协作应用
	 * @param userName
	 * @param sourceName
	 * @return
	 * @throws IdMException
	 */
	public String qUserUnAccessedApplications(String userName , String sourceName )throws IdMException{
		List coApps = idmServer.getModelService().getAccessCtrl().getUserUnAccessCoApps(userName , sourceName );
		// Unlike the accessed query, this success line is logged at info level with no level
		// guard.
		LOG.info(new StringBuilder("query user can not access applications by userName successfully!userName=[")
			.append(userName).append("]").toString());
		if(coApps == null || coApps.size() == 0){
			return super.getEmptyResponseXML();
		}
		return getResponseXML(createResponseXML(coApps).getRootElement());
	}
	

	/**
	 * Builds a document whose root is response with type="entry", adding one CoApp child per list
	 * element in list order. Each child gets seven fields through
	 * ActionResponseHelper.buildXMLData. coAppId and needAudit are converted with String.valueOf,
	 * and the other values are passed as returned by the getters.
	 */
	private Document createResponseXML(List iCoApps){
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		for(int i = 0 ; i < iCoApps.size(); i++) {
			// An element that is not a CoApp throws ClassCastException here.
			CoApp coApp = (CoApp) iCoApps.get(i);
			Element coAppElement = rootElement.addElement("CoApp");
			ActionResponseHelper.buildXMLData("coAppName" , coApp.getCoAppName() , coAppElement);
			ActionResponseHelper.buildXMLData("coAppId" , String.valueOf(coApp.getCoAppId()) , coAppElement);
			ActionResponseHelper.buildXMLData("needAudit" , String.valueOf( coApp.isNeedAudit() ) , coAppElement);
			ActionResponseHelper.buildXMLData("displayName" , coApp.getDisName() , coAppElement);
			ActionResponseHelper.buildXMLData("coAppRootUrl", coApp.getRootUrl(), coAppElement);
			ActionResponseHelper.buildXMLData("coAppDesc" , coApp.getCoAppDesc() , coAppElement);
			ActionResponseHelper.buildXMLData("coAppUrl" , coApp.getUrl() , coAppElement);
		}
		return document;
	}
	
	@Override
	protected String getSequenceId() {
		// this interface no need input data
		return "";
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}

	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}

	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}

}
