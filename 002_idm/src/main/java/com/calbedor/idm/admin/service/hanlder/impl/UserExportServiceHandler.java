/*
 * Handles an HTTP request that starts a user export. It reads the export parameters and checks
 * that the named operator exists and matches the caller's SSO session. It then fills a MigrateJob,
 * creates a timestamped folder under the web application's download directory, saves the job and
 * hands it to the migrate manager. The outcome goes back to the browser as a small HTML page and
 * is also recorded through the log manager. start and stop only change the status string returned
 * by getStatus.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.user.migrate.IMigrateManager;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * IDS用户导出服务
 */
public class UserExportServiceHandler implements IServiceHandler {
	/**
	 * Starts as "stop" and changes only through start() and stop(); service() never reads it, so
	 * exports run whatever its value.
	 */
	private String status = "stop";
	private IDSContext idsCtx;
	/**
	 * Instance field overwritten on every request, so concurrent requests on one handler share and
	 * replace it.
	 */
	File downloadFolderWithTimeFlag;
	private static final Logger logger = Logger.getLogger(UserExportServiceHandler.class);

	/**
	 * The context supplies the server, user manager, database accessor, migrate manager and log
	 * manager that service() uses.
	 */
	public UserExportServiceHandler(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public Object getManagedInstance() {
		return null;
	}

	public String getStatus() {
		return status;
	}

	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// 参数：每个EXCEL导出最大的记录数
		int maxResultPerExcel = RequestUtil.getParameterAsInt(request,
				"maxResult");

		// 参数：结果集
		int totalResult = RequestUtil.getParameterAsInt(request, "totalResult");

		// 参数：接收导出文件下载通知的email
		String toMail = RequestUtil.getParameterAndTrim(request, "toMail");

		// 参数：导出起始部门
		String groupId = RequestUtil.getParameterAndTrim(request, "groupId");

		// 参数：HTML页面导出操作的用户
		String loginUserName = RequestUtil.getParameterAndTrim(request,
				"loginUserName");

		// 登录用户信息。
		ISSOSession loginedSsoSession = idsCtx.getServer().getSSOSession(
				request, response, false);

		// 参数：要导出的文件类型。
		String fileType = RequestUtil.getParameterAndTrim(request, "fileType");

		// 参数：运作导出的表达式
		String searchExpression = RequestUtil.getParameterAndTrim(request,
				"searchExpression");
		// Turns the HTML-escaped apostrophe back into a plain quote before the expression is used
		// for counting or stored on the job.
		if (!StringHelper.isEmpty(searchExpression)
				&& searchExpression.contains("&#039;")) {
			searchExpression = StringHelper.replaceStr(searchExpression,
					"&#039;", "\'");
		}

		logger.debug("get export params, including maxResultPerExcel["
				+ maxResultPerExcel + "], " + "totalResult[" + totalResult
				+ "], toMail[" + toMail + "], groupId[" + groupId
				+ "], loginUserName[" + loginUserName + "], " + "fileType["
				+ fileType + "], searchExpression[" + searchExpression + "]");

		// 导出参数为空，则认为导出全部，否则查找指定文件夹下用户
		if (StringHelper.isEmpty(groupId)) {
			// An empty group id means exporting everyone; the same value is used for the count and
			// stored as the job's group name.
			groupId = "EveryOne";
		}

		// 如果页面没有传过来要导出的总数量，则根据条件计算
		if (totalResult < 0) {
			// Only a negative total triggers a recount; zero or any positive value from the page
			// is kept as sent.
			totalResult = idsCtx.getUserManager().totalByGroup(groupId,
					searchExpression);
		}

		// The job is filled in stages; the session id, client IP and file fields are set only
		// after the login checks below pass.
		MigrateJob migrateJob = new MigrateJob();
		migrateJob.setOperateType("user_export_type");
		migrateJob.setOperatorName(loginUserName);
		migrateJob.setGroupName(groupId);
		migrateJob.setNotifyAddress(toMail);
		migrateJob.setTotalNum(totalResult);
		migrateJob.setMaxResultPerFile(maxResultPerExcel);
		migrateJob.setFileType(fileType);
		migrateJob.setSearchExpression(searchExpression);

		response.setContentType("text/html;charset="
				+ idsCtx.getServer().getEncoding());
		// The writer is taken after setting the content type, because a charset set after
		// getWriter() would not apply to the output.
		PrintWriter out = response.getWriter();

		User loginedUser = null;
		try {
			// A lookup error is logged and leaves the user null, which sends the request into the
			// rejection branch below.
			loginedUser = idsCtx.getUserManager().findByName(loginUserName);
		} catch (IdMException e) {
			logger.error("run error while find user by loginUserName["
					+ loginUserName + "]: " + e);
		}
		if (loginedUser == null) {
			out.print("<script type=\"text/javascript\">window.alert(\"非法操作,窗口即将关闭!\");window.close();</script>");
			// Logged with a null user name because the operator could not be resolved.
			idsCtx.getLogManager()
					.log("导出用户线程在后台启动失败",
							null,
							(byte) 4,
							RequestUtil.getRemoteAddr(request,
									idsCtx.getServer()
											.getOriginalClientIPHttpHeaderToken()),
							idsCtx.getServer().getSSOSessionId(request,
									response), -1, "ids", null, "用户["
									+ loginUserName + "]未登录"
									+ LogUtil.getCaller());
			return;
		}

		// 如果当前用户没有全局登录，或登录的不是该用户，则进行拒绝访问。
		if (loginedSsoSession == null || !loginUserName.equals(loginedSsoSession.getLoginUserName())) {
			// Reached when the operator exists but there is no SSO session or its login name
			// differs from the posted one.
			out.print("<script type=\"text/javascript\">window.alert(\"非法操作,窗口即将关闭!\");window.close();</script>");
			idsCtx.getLogManager()
					.log("导出用户线程在后台启动失败",
							null,
							(byte) 4,
							RequestUtil.getRemoteAddr(request,
									idsCtx.getServer()
											.getOriginalClientIPHttpHeaderToken()),
							idsCtx.getServer().getSSOSessionId(request,
									response), -1, "ids", null, "用户["
									+ loginUserName + "]未全局登录: "
									+ LogUtil.getCaller());

			return;
		}

		// 获取登录人的IP信息
		String clientIp = loginedSsoSession.getClientIP();
		// The IP stored in the session is preferred; the request's remote address is only a
		// fallback.
		if (StringHelper.isEmpty((clientIp))) {
			clientIp = RequestUtil.getRemoteAddr(request,
					idsCtx.getServer().getOriginalClientIPHttpHeaderToken());
		}

		migrateJob.setSsoSessionId(loginedSsoSession.getId());
		migrateJob.setClientIp(clientIp);

		// 此处设计：在当前应用程序路径下建立一个download目录，然后在这个目录下创建每次导出的文件
		String appAbsoultPath = request.getSession().getServletContext()
				.getRealPath("/");
		// Second-level precision, so two exports started in the same second get the same folder
		// and file name.
		String timeFlag = DateUtil.timeMillisToString(System
				.currentTimeMillis(), "yyyyMMdd_HHmmss");

		// mkdir creates only the last level and its result is ignored, so the application root
		// must already exist.
		String downloadFolderPath = new File(appAbsoultPath, "download").getPath();
		File downloadFolderFile = new File(downloadFolderPath);
		if (!downloadFolderFile.exists()) {
			downloadFolderFile.mkdir();
		}

		// Gives a path such as <app root>/download/yyyyMMdd_HHmmss.
		String downloadFolderWithTimeFlagAbsolutePath = downloadFolderPath
				+ java.io.File.separator + timeFlag;
		downloadFolderWithTimeFlag = new File(
				downloadFolderWithTimeFlagAbsolutePath);
		if (!downloadFolderWithTimeFlag.exists()) {
			downloadFolderWithTimeFlag.mkdir();
		}

		migrateJob.setFilePath(downloadFolderWithTimeFlagAbsolutePath);
		String fileName = "users_" + timeFlag;
		String fileDownloadPath = "http://" + request.getServerName() + ":"
				+ request.getServerPort() + request.getContextPath()
				+ "/download/" + timeFlag + "/" + fileName + ".zip";

		migrateJob.setFileName(fileName);
		migrateJob.setFileDownloadPath(fileDownloadPath);
		try {
			// A save failure is only logged; the export is still handed to the migrate manager.
			idsCtx.getDbAccessor().save(migrateJob);
		} catch (IdMException e) {
			logger.error("get error while save migrateJob[" + migrateJob + "]: ", e);
		}

		IMigrateManager migrateManager = idsCtx.getMigrateManager();
		// Stays null if exportFromIds throws, so the catch log shows null and the failure branch
		// below runs.
		String result = null;

		try {
			result = migrateManager.exportFromIds(migrateJob);
		} catch (Exception e) {
			logger.error("get error while process migrateJob[" + migrateJob + "]", e);
			idsCtx.getLogManager().log(
					"导出用户任务在后台启动失败[" + result + "]: " + e.getMessage(),
					loginedUser.getUserName(),
					(byte) 4,
					RequestUtil.getRemoteAddr(
							request,
							idsCtx.getServer()
									.getOriginalClientIPHttpHeaderToken()),
					loginedSsoSession.getId(), -1, "ids", null,
					LogUtil.getCaller());
		}
		logger.info("get user import result[" + result + "] by groupName[" + groupId
				+ "], operateUser[" + loginedUser + "], loginedSsoSession["
				+ loginedSsoSession + "]");

		// Only this exact result string counts as success; any other value, including null, takes
		// the failure path.
		if ("success_to_start_user_import".equals(result)) {
			idsCtx.getLogManager().log(
					"导出用户任务在后台启动成功!", loginedUser.getUserName(),
					(byte) 4,
					RequestUtil.getRemoteAddr(
							request,
							idsCtx.getServer()
									.getOriginalClientIPHttpHeaderToken()),
					loginedSsoSession.getId(), 0, "ids", null,
					LogUtil.getCaller());

			// Tells the user the export is running and that a mail notice will follow when it
			// finishes.
			StringBuffer sb = new StringBuffer(256);
			sb.append("<HTML><HEAD><TITLE>TRS 身份服务器</TITLE></HEAD>");
			sb.append("<body>");
			sb.append("<font size=5 color=\"green\">");
			sb.append("IDS 用户导出进行中，结束以后将会发送邮件通知您!");
			sb.append("</font>");
			out.println(sb);
			out.println("</body></html>");

		} else {
			// Records the failure together with the result text so the page and the log show the
			// same reason.
			idsCtx.getLogManager().log(
					"导出用户任务在后台启动失败: " + result, loginedUser.getUserName(),
					(byte) 4,
					RequestUtil.getRemoteAddr(
							request,
							idsCtx.getServer()
									.getOriginalClientIPHttpHeaderToken()),
					loginedSsoSession.getId(), -1, "ids", null,
					LogUtil.getCaller());

			StringBuffer sb = new StringBuffer(256);
			sb.append("<HTML><HEAD><TITLE>TRS 身份服务器</TITLE></HEAD>");
			sb.append("<body>");
			sb.append("<font size=5 color=\"green\">");
			sb.append("导出用户任务在后台启动失败[" + result + "]，请查看相关日志!");
			sb.append("</font>");
			out.println(sb);
			out.println("</body></html>");
		}
	}

	/**
	 * Changes only the reported status; it does not start any work.
	 */
	public void start() {
		status = "start";
	}

	public void stop() {
		status = "stop";
	}

}
