/*
 * Serves remote API calls. Each request is checked first for a valid server licence and then for
 * an existing application named by the appName parameter. It is then dispatched to the service
 * that the API service manager returns for the method parameter. Every outcome is written as one
 * response string, with a content type that follows the type parameter. Errors use code -2 for a
 * bad licence or unknown application, -9 for an unknown method and -4 for an exception thrown by
 * the service. start must run first so that apiServiceMgr is set.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.api.IAPIServiceManager;
import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.IService;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 远程API服务请求处理Handler
 */

public class RemoteAPIServiceHanlder implements IServiceHandler {

	private static final Logger LOG = Logger
			.getLogger(RemoteAPIServiceHanlder.class);

	private IDSContext idsCtx;
	
	private IAPIServiceManager apiServiceMgr;
	
	/**
	 * start sets this to "xml", and both service and setResponseType assign it again on every
	 * request.
	 */
	private String responseType = null;
	private String stauts = "stop";
	public RemoteAPIServiceHanlder(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void start() {
		stauts = "start";
		this.apiServiceMgr = idsCtx.getApiServiceMgr();
		this.responseType = "xml";
		LOG.info(new StringBuilder("RemoteAPIServiceHanlder init, ")
				.append("idsCtx: ").append(idsCtx).append(";").toString());

	}

	@Override
	public Object getManagedInstance() {
		return this.apiServiceMgr;
	}
	
	@Override
	public String getStatus() {
		return this.stauts;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		//检测注册码是否合法
		String theResponse = null;
		if(idsCtx.getModuleServer().getIdentityServer().noValidLicense()){
			theResponse = ActionResponseHelper.getErrorResponseXML(
					-2,
					"服务器的注册码不合法,不能提供服务！",
					RemoteAPIServiceHanlder.class, null);
			setResponseType(request,response);
			sendResponse (response,theResponse);
			return;
		}
		
		String method = RequestUtil.getParameterSafe(request,"method");
		this.responseType = RequestUtil.getParameterSafe(request,"type");
		// When the type parameter is empty, the default "xml" is used and also recorded as the
		// request attribute "type".
		if(StringHelper.isEmpty(this.responseType)){
			this.responseType = "xml";
			request.setAttribute("type",this.responseType);
		}
		//应用
		String coAppName = RequestUtil.getParameterSafe(request,"appName");
		CoApp app = idsCtx.getUIService().findCoAppByName(coAppName);
		if(app == null){
			theResponse = ActionResponseHelper.getErrorResponseXML(
					-2,
					"应用"+coAppName+"不存在，无法提供合法服务!",
					RemoteAPIServiceHanlder.class, null);
			setResponseType(request,response);
			sendResponse (response,theResponse);
			return;
		}
		
		
		// A null service is not treated as an error here; it becomes the -9 response below.
		IService theService = this.apiServiceMgr.getService(method);
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("method=[").append(method).append("],responseType=[")
					.append(this.responseType).append("],service=").append(IService.class.getName())
					.append(",requestInfo =").append(RequestUtil.getRequestInfo(request)).toString());
			
		}
		try {
			if(theService != null){
				theResponse = theService.doService(request);
			}else{
				theResponse = ActionResponseHelper
				.getErrorResponseXML(-9,
						"您需要的服务["+method+"]不存在！",RemoteAPIServiceHanlder.class,null);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			theResponse = ActionResponseHelper.getErrorResponseXML(
					-4, e.getMessage(),
					RemoteAPIServiceHanlder.class, null);
			LOG.debug("error response msg:"+theResponse);
		}
		// The content type has to be set before sendResponse calls getWriter, or the declared
		// charset would not apply to the writer.
		setResponseType(request,response);
		sendResponse(response,theResponse);
		
		
	}

	/**
	 * 输出response
	 * 
	 * @param theResponse
	 * @throws IOException 
	 */
	protected void sendResponse(HttpServletResponse response, String theResponse) throws IOException {
			// Prints the whole string and flushes it, which commits the response.
			response.getWriter().print(theResponse);
			response.getWriter().flush();
	}

	/**
	 * 设置响应内容类型。该方法必须写在getWriter前边
	 */
	protected void setResponseType(HttpServletRequest request,
			HttpServletResponse response) {
		this.responseType = RequestUtil.getParameterSafe(request,"type");
		// "text" and "json" map to ids/text and ids/json. Any other value, "xml" included, falls
		// through to text/xml.
		if (this.responseType.equals("text")) {
			response.setContentType("ids/text;charset=utf-8");
		} else if(this.responseType.equals("json")){
			response.setContentType("ids/json;charset=utf-8");
		} else{
			response.setContentType("text/xml;charset=utf-8");
		}
		
	}

	@Override
	public void stop() {
		stauts = "stop";
		
	}
	

}
