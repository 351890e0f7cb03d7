/*
 * Starts a background user-import job for the logged-in operator and answers with a small HTML
 * page that says whether the job started. init takes the shared IdentityServer from the servlet
 * context and makes sure the webapp's temp directory exists. service resolves the target group,
 * then checks the login name, the user record and the SSO session, in that order. It builds a
 * MigrateJob that points at temp, refuses a job that is already running, saves the job and hands
 * it to the migrate manager's importToIds. Only the exact result "success_to_start_user_import"
 * counts as started.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 导入用户工作线程控制类。 
 */
public class UserImporterServlet extends HttpServlet {

    private static final long serialVersionUID = 5942786989089759220L;
    /**
     * Set once in init from the "idmServer" context attribute, and then used by service without a
     * null check, so that attribute must be in place before this servlet initialises.
     */
    private IdentityServer idmServer;
    private final static Logger logger = Logger.getLogger(UserImporterServlet.class);
    
    public void init() throws ServletException {
        super.init();
        idmServer = (IdentityServer) getServletContext().getAttribute("idmServer");
        // service recomputes the same directory as the job's file path, and the failure-file
        // download link it builds points at /temp/ under the context path.
        String filePath = new File(getServletContext().getRealPath("/"), "temp").getPath();
        if(!(new File(filePath)).isDirectory()){
            (new File(filePath)).mkdirs();
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The content type is set before getWriter so that the writer uses the server's configured
        // encoding.
        response.setContentType("text/html;charset=" + idmServer.getEncoding());
        PrintWriter out = response.getWriter();
        //获取待导入至的组名称
        String groupName = RequestUtil.getParameterAndTrim(request, "groupName");
    	// A missing or blank groupName makes the import target the EveryOne group.
    	if (StringHelper.isEmpty(groupName)) {
            logger.debug(new StringBuilder("get user import group[").append(groupName).append("] is empty, so import group[").append("EveryOne").append("] directly!").toString());
    		groupName = "EveryOne";
		}
        String rqUserName = idmServer.getLoginUserName(request, response);
    	// Each of the three guards below prints a script that alerts and then closes the window,
    	// writes a failure log entry and returns before any job is created.
    	if (StringHelper.isEmpty(rqUserName)) {
    		out.print("<script type=\"text/javascript\">window.alert(\"非法操作,窗口即将关闭!\");window.close();</script>");
    		idmServer.getModelService().getLogManager().log("导入用户线程在后台启动失败", rqUserName, (byte) 4, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()), idmServer.getSSOSessionId(request, response), -1, "ids", null, LogUtil.getCaller());
        	 return;
    	}
    	 User loginedUser = null;
    	 // A lookup error is only logged; loginedUser stays null, so the next guard rejects the
    	 // request.
    	 try {
    		 loginedUser = idmServer.getModelService().getUserManager().findByName(rqUserName);
 		} catch (IdMException e) {
 			logger.error(new StringBuilder("run error while find user by userName[").append(rqUserName).append("]: ").append(e).toString());
 		}
    	 if (loginedUser == null) {
    		 out.print("<script type=\"text/javascript\">window.alert(\"非法操作,窗口即将关闭!\");window.close();</script>");
    		 idmServer.getModelService().getLogManager().log("导入用户线程在后台启动失败", null, (byte) 4, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()), idmServer.getSSOSessionId(request, response), -1, "ids", null, new StringBuilder("用户[").append(rqUserName).append("]未登录").append(LogUtil.getCaller()).toString());
             return;
		}
        //取操作人sso session对象
        ISSOSession loginedSsoSession = idmServer.getSSOSession(request, response, false);
        if (loginedSsoSession == null) {
        	 out.print("<script type=\"text/javascript\">window.alert(\"非法操作,窗口即将关闭!\");window.close();</script>");
        	 idmServer.getModelService().getLogManager().log("导入用户线程在后台启动失败", null, (byte) 4, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()), idmServer.getSSOSessionId(request, response), -1, "ids", null, new StringBuilder("用户[").append(rqUserName).append("]未全局登录: ").append(LogUtil.getCaller()).toString());
             return;
		}
        // The IP recorded in the SSO session is preferred; the request address, read through the
        // configured original-client-IP header, is used only when that is empty.
        String clientIp = loginedSsoSession.getClientIP();
        if (StringHelper.isEmpty(clientIp)) {
        	clientIp = RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken());
        }
        //上传文件目录
        String defaultFilePath = new File(getServletContext().getRealPath("/"), "temp").getPath();
        //封装MigrateJob对象
        MigrateJob migrateJob = new MigrateJob();
        migrateJob.setOperateType("user_import_type");
        migrateJob.setOperatorName(loginedUser.getUserName());
        migrateJob.setOperatorSource(loginedUser.getSourceName());
        migrateJob.setSsoSessionId(loginedSsoSession.getId());
        migrateJob.setGroupName(groupName);
        migrateJob.setFilePath(defaultFilePath);
        migrateJob.setClientIp(clientIp);
        // The failure file name varies only by second, in the form fail_users_yyyyMMdd_HHmmss.txt.
        String timeFlag = DateUtil.timeMillisToString(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
        String failFileName = new StringBuilder("fail_users_").append(timeFlag).append(".txt").toString();
        // The link always uses the http scheme with the request's server name, port and context
        // path, followed by /temp/ and the failure file name.
        String fileDownloadPath = new StringBuilder("http://").append(request.getServerName()).append(":").append(request.getServerPort()).append(request.getContextPath()).append("/temp/").append(failFileName).toString();
        migrateJob.setFailFileName(failFileName);
        migrateJob.setFileDownloadPath(fileDownloadPath);
        //检查是否有相同操作用户与操作类型的任务已经执行中 如果有直接返回
        try {
			// Duplicates are matched on group, operation type, operator name, operator source and
			// SSO session id. If the check itself throws, the error is only logged, and the job is
			// still saved and started.
			if (idmServer.getModelService().getMigrateManager().existSameUserJob(groupName, "user_import_type", loginedUser.getUserName(), loginedUser.getSourceName(), loginedSsoSession.getId())) {
				out.print("<script type=\"text/javascript\">window.alert(\"导入操作已经正在执行中，不允许重新提交,窗口即将关闭!\");window.close();</script>");
				return;
			}
		} catch (IdMException e) {
			logger.error(new StringBuilder("get error while find whether exist same user migrate job by groupName[").append(groupName).append("], ").append("operatorName[").append(loginedUser.getUserName()).append("], ssoSessionid[").append(loginedSsoSession.getId()).append("]").toString(), e);
		}
        try {
			// The job is saved before importToIds is called; a save failure is logged and the
			// import is still attempted.
			idmServer.getModelService().getDbAccessor().save(migrateJob);
		} catch (IdMException e) {
			logger.error("get error while save migrateJob: ", e);
		}
        IMigrateManager migrateManager = idmServer.getModelService().getMigrateManager();
        String result = null;
		// Any exception leaves result null, so the failure log built here shows "[null]", and the
		// else branch below is taken.
		try {
			result = migrateManager.importToIds(request, migrateJob);
		} catch (Exception e) {
			logger.error(new StringBuilder("get error while process migrateJob[").append(migrateJob).append("]").toString(), e);
			idmServer.getModelService().getLogManager().log(new StringBuilder("导入用户任务在后台启动失败[").append(result).append("]: ").append(e.getMessage()).toString(), loginedUser.getUserName(), (byte) 4, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()), loginedSsoSession.getId(), -1, "ids", null, LogUtil.getCaller());
		}
        logger.info(new StringBuilder("get user import result[").append(result).append("] by groupName[").append(groupName).append("], operateUser[").append(loginedUser).append("], loginedSsoSession[").append(loginedSsoSession).append("]").toString());
        // The constant is compared first, so a null result falls to the failure branch without an
        // exception.
        if ("success_to_start_user_import".equals(result)) {
        	// The success entry passes 0 in the position where every failure entry in this method
        	// passes -1.
        	idmServer.getModelService().getLogManager().log("导入用户任务在后台启动成功!", loginedUser.getUserName(), (byte) 4, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()), loginedSsoSession.getId(), 0, "ids", null, LogUtil.getCaller());
            StringBuffer sb = new StringBuffer(256);
            sb.append("<HTML><HEAD><TITLE>TRS 身份服务器</TITLE></HEAD>");
            sb.append("<body>");
            sb.append("<font size=5 color=\"green\">");
            sb.append("IDS 用户导入进行中，结束以后将会发送邮件通知您!");
            sb.append("</font>");
            out.println(sb);
            out.println("</body></html>");
        } else {
        	idmServer.getModelService().getLogManager().log(new StringBuilder("导入用户任务在后台启动失败: ").append(result).toString(), loginedUser.getUserName(), (byte) 4, RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()), loginedSsoSession.getId(), -1, "ids", null, LogUtil.getCaller());
            StringBuffer sb = new StringBuffer(256);
            sb.append("<HTML><HEAD><TITLE>TRS 身份服务器</TITLE></HEAD>");
            sb.append("<body>");
            sb.append("<font size=5 color=\"green\">");
            // The page shows the raw result value, which may be null, and points the user to the
            // logs.
            sb.append(new StringBuilder("导入用户任务在后台启动失败[").append(result).append("]，请查看相关日志!").toString());
            sb.append("</font>");
            out.println(sb);
            out.println("</body></html>");
        }
    }
}
