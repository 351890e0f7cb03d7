/*
 * Dispatches remote API calls to named services. A GET with no query string just returns "It
 * works!". Otherwise the "method" parameter is looked up in the API service manager, and that
 * service's doService(request) produces the response text. An unknown method yields error XML with
 * code 10001, and any exception yields error XML with code -4. Both paths then set the content
 * type from the "type" parameter and write the text. The IdentityServer is kept in a protected
 * field so subclasses can reach the model service after init.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.IAPIServiceManager;
import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.IService;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * Servlet implementation class APIServlet
 */
public class APIServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(APIServlet.class);
	private IAPIServiceManager apiServiceMgr;
	private String responseType = null;
	/**
	 * Filled by init; APIServletIPSecurity reads it after calling super.init to obtain its
	 * security controller.
	 */
	protected IdentityServer idsServer;

	/**
	 * @see HttpServlet#service(HttpServletRequest request, HttpServletResponse
	 * response)
	 */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		/**
		 * 不带查询参数的GET请求直接返回成功。
		 */
		if ("GET".equalsIgnoreCase(request.getMethod())
				&& StringHelper.isEmpty(request.getQueryString())) {
			response.getWriter().print("It works!");
			response.getWriter().flush();
			return;
		}

		String method = RequestUtil.getParameterSafe(request, "method");
		responseType = RequestUtil.getParameterSafe(request, "type");
		if (StringHelper.isEmpty(responseType)) {
			// 未指定期望返回的类型时，默认为xml
			responseType = "xml";
			// The "xml" default is placed in a request attribute, where services can read it; the
			// request parameter itself is not changed.
			request.setAttribute("type", responseType);
		}

		IService theService = apiServiceMgr.getService(method);
		if (LOG.isDebugEnabled()) {
			LOG.debug("method=[" + method + "],responseType=[" + responseType
					+ "],service=" + IService.class.getName()
					+ ",requestInfo =" + RequestUtil.getRequestInfo(request));
		}
		String theResponse = null;
		try {
			if (theService != null) {
				theResponse = theService.doService(request);
			} else {
				// For example, a call whose method names no registered service returns code 10001
				// with that method name in the message.
				theResponse = ActionResponseHelper.getErrorResponseXML(
						10001, 
						"您需要的服务[" + method + "]不存在！",
						APIServlet.class, null);
			}
		} catch (Exception ex) {
			// 如果有异常，则返回接口调用失败的信息
			LOG.error(ex.getMessage(), ex);
			// Failures in doService become code -4 carrying the exception message; they are then
			// typed and sent exactly like a normal response before returning early.
			theResponse = ActionResponseHelper.getErrorResponseXML(
					-4, 
					ex.getMessage(),
					APIServlet.class, null);
			setResponseType(request, response);
			sendResponse(response, theResponse);
			return;
		}

		setResponseType(request, response);

		sendResponse(response, theResponse);
	}

	/**
	 * 发送返回的数据内容
	 * 
	 * @param response
	 * @param theResponse
	 * @throws IOException
	 */
	protected void sendResponse(HttpServletResponse response, String theResponse)
			throws IOException {
		// Flushing commits the response as soon as the text is written.
		response.getWriter().print(theResponse);
		response.getWriter().flush();
	}

	protected void setResponseType(HttpServletRequest request,
			HttpServletResponse response) {
		// Maps the raw "type" parameter to a content type: "text" gives ids/text, "json" gives
		// ids/json, and any other value gives text/xml.
		responseType = RequestUtil.getParameterSafe(request, "type");
		if (responseType.equals("text")) {
			response.setContentType("ids/text;charset=utf-8");
		} else if (responseType.equals("json")) {
			response.setContentType("ids/json;charset=utf-8");
		} else {
			response.setContentType("text/xml;charset=utf-8");
		}
	}

	@Override
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		idsServer = (IdentityServer) getServletContext().getAttribute(
				"idmServer");
		LOG.info("idsServer="+idsServer);
		IDSContext ctx = idsServer.getModelService();
		this.apiServiceMgr = ctx.getApiServiceMgr();
		responseType = "xml";
	}
}
