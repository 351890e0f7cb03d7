/*
 * Exports log records that match the request filters as a downloadable GBK-encoded XML file, for
 * super administrators only. service takes the IdentityServer from the "idmServer" context
 * attribute and checks the SSO login user with isSuperAdmin. It then counts the matching records
 * and refuses above 300; otherwise it fetches them all and passes them to exportLogs. exportLogs
 * builds the XML in StringBuffer batches and writes them through a GBK writer.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.LogRecord;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 将符合过滤条件的日志输出为xml文件
 */
public class LogExporterServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(LogExporterServlet.class);
	protected void service(HttpServletRequest request, 
			HttpServletResponse response) 
			throws ServletException, IOException {
		ServletContext application = getServletContext();
		IdentityServer idmServer = (IdentityServer) application.getAttribute("idmServer");

		// 为避免 POST 中文乱码需要手动设置request的编码
		request.setCharacterEncoding(idmServer.getEncoding());
		UIService service = idmServer.getModelService().getUIService();
		ISSOSession ssoSession = idmServer.getModelService().getSSOSessionManager().getSSOSession(request, response);
		String checkUserName = ssoSession.getLoginUserName();
		boolean isSysAdmin = false;
		try {
			// If the lookup fails, the error is only logged and isSysAdmin stays false, so the
			// user is refused like any non-admin.
			isSysAdmin = idmServer.getModelService().getServiceContext().getUserService().isSuperAdmin(checkUserName);
		} catch (IdMException e1) {
			LOG.warn("user:" + checkUserName + " is not syadmin!");
		}
		//非系统管理员无权导出
		if (!isSysAdmin) {
			response.setContentType("text/html; charset=GBK");
			PrintWriter out = response.getWriter();
			out.print("您不是系统管理员, 没有权限访问此页!");
			out.flush();
			return;
		}
		
		List logs = null;
		String coApp = RequestUtil.getParameterSafe(request, "searchCoApp");
		String sBeginDate = RequestUtil.getParameterSafe(request, "beginDate");
		// A missing date becomes an empty string, so stringToDate gets a string rather than null.
		if (sBeginDate == null) sBeginDate = "";
		String sEndDate = RequestUtil.getParameterSafe(request, "endDate");
		if (sEndDate == null) sEndDate = "";
		String propName = RequestUtil.getParameterSafe(request, "propName");
		String propValue = RequestUtil.getParameterAndTrim(request, "propValue");
		// The value is narrowed to a byte, so values outside -128..127 wrap; for example, 300
		// becomes 44.
		byte type = (byte) RequestUtil.getParameterAsInt(request, "logType");
		String logUserName = RequestUtil.getParameterSafe(request, "logUserName");
		String likeMsg = RequestUtil.getParameterSafe(request, "likeMsg");
		// -2 is used when logResult is absent; totalLogs and findLogs decide what it means as a
		// filter.
		int logResult = RequestUtil.getParameterAsInt(request, "logResult", -2);
		Date beginDate = DateUtil.stringToDate(sBeginDate, "yyyy-MM-dd HH:mm");
		Date endDate = DateUtil.stringToDate(sEndDate, "yyyy-MM-dd HH:mm");
		
		//获取用户需要导出的日志数量
		int total = -1;
		try {
			// The filter arguments are the same as findLogs below, so the count describes the list
			// that would be exported.
			total = service.totalLogs(beginDate, endDate, type, 
					logUserName, likeMsg, coApp, logResult, propName, propValue);
		} catch (IdMException e) {
			throw new RuntimeException("fail to get count of LogRecord!", e);
		}
		
		//设定了导出的最大量为300条
		final int MAX_ALLOWED = 300;
		// Over the limit, the response is a script that reports the count and goes back one page.
		// Exactly 300 records still export.
		if (total > MAX_ALLOWED) {
			response.setContentType("text/html; charset=GBK");
            PrintWriter out = response.getWriter();
            out.print("<SCRIPT LANGUAGE=\"JavaScript\">alert('要导出的日志太多(" + total + "条), 超过了" + MAX_ALLOWED + "条! 请缩小要导出的范围.');\t" +
            		"history.go(-1);</SCRIPT>");
            return;
  
		}
		
		try {
			logs = service.findLogs(beginDate, endDate, type, logUserName, likeMsg, coApp, logResult, propName, propValue, -1, -1);
		} catch (IdMException e) {
			throw new RuntimeException("fail to get LogRecord objects!", e);
		}
		// These headers are set before the output stream is obtained. The attachment disposition
		// makes the browser save the body as idslogs.xml.
		response.setContentType("application/x-download");
		response.setHeader("Content-Disposition",
						 "attachment; filename=idslogs.xml");
		OutputStream os = response.getOutputStream();
		exportLogs(service, logs, os);
		os.close();
	}

	/**
	 * Writes the logs to os as one XML document and closes the writer wrapping os once it has been
	 * created. Any exception during writing is logged, not thrown, so the client may receive a
	 * truncated document.
	 */
	void exportLogs(UIService service, List logs, OutputStream os) {
		// 先将数据写到StringBuffer中，然后分批输出。
		Writer writer = null;
		String newLine = System.getProperty("line.separator");
		int batchCount = 2048;//以2048条为一批
		int bufSize = 800 * 1024; //每批占用的字符buffer大小
 
		try {
			// GBK here must match the encoding declared in the XML header written below.
			writer = new BufferedWriter(new OutputStreamWriter(os, "GBK"), 4096);
			StringBuffer sb = new StringBuffer(bufSize);
			
			sb.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
			sb.append(newLine);
			sb.append("<logs>");
			sb.append(newLine).append(newLine); 

			LogRecord lr = null;
			for (int i = 0; i < logs.size(); i ++) {
				lr = (LogRecord) logs.get(i);
				sb.append("<log>");
				sb.append("<logId>").append(lr.getLogId()).append("</logId>");
				sb.append("<logTime>").append(lr.getLogTime()).append("</logTime>");
				// Text fields go through escapeXml, which uses String.valueOf, so a null field is
				// written as the text "null".
				sb.append("<logMsg>").append(escapeXml(lr.getMsg())).append("</logMsg>");
				sb.append("<logType>").append(escapeXml(lr.getLogTypeAsStr())).append("</logType>");
				sb.append("<opUser>").append(escapeXml(lr.getUserName())).append("</opUser>");
				sb.append("<ip>").append(escapeXml(lr.getHostIP())).append("</ip>");
				sb.append("<idsSessID>").append(escapeXml(lr.getIdsSess())).append("</idsSessID>");
				sb.append("<coApp>").append(escapeXml(lr.getCoApp())).append("</coApp>");
				sb.append("<coSessID>").append(escapeXml(lr.getCoSess())).append("</coSessID>");
				sb.append("<caller>").append(escapeXml(lr.getCaller())).append("</caller>");
				sb.append("<detail>").append(escapeXml(lr.getDetail())).append("</detail>");
				// A result of 0 is labelled success; any other value is labelled failure.
				sb.append("<opResult>").append(lr.getResult() == 0 ? "成功" : "失败").append("</opResult>");
				// isTrusty is called once per record, and the label reads trusted or tampered.
				sb.append("<isTrusty>").append(service.isTrusty(lr) ? "可信" : "被篡改").append("</isTrusty>");
				sb.append("</log>");
				sb.append(newLine).append(newLine); 
				
				//分批写入
				if (i > 0 && i < logs.size() - 1 && i % batchCount == 0) {
					writer.write(sb.toString());
					writer.flush();//刷新一次
					sb = new StringBuffer(bufSize);//重新分配一个，不用重用之前那个StringBuffer
				}
			}
			
			sb.append("</logs>");
			writer.write(sb.toString());
			writer.flush();
			
		} catch (Exception e) {
			LOG.error("fail to export LogRecords!", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					LOG.error("fail to close writer! skipped. err=" + e);
				}
			}
		}
	}

	/**
	 * Converts any value, including null, to its string form before escaping.
	 */
	private static String escapeXml(Object o) {
		return StringHelper.escapeXml(String.valueOf(o));
	}
}
