/*
 * When the sys.user.operation.record switch is on, builds a UserOperationRecord from each request
 * and stores it through the user operation record service, then passes the request on; when the
 * switch is off, it only passes the request through. The record combines a client UUID, the SSO
 * session id cookie, the logged-in user name, client IP and user agent with fields from the
 * userOperationRecord parameter, which holds Base64-encoded JSON. Payload parse failures and
 * storage failures are logged and the chain still runs.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.dev4.jdk16.servlet24.CookieHelper;
import com.calbedor.dev4.jdk16.utils.Base64Util;
import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.bo.UserOperationRecord;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IDSUserOperationCollector implements Filter {
	private IdentityServer idsServer;
	private static final Logger logger = Logger.getLogger(IDSUserOperationCollector.class);
	public void destroy() {

	}

	public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain fc)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) sRequest;
		HttpServletResponse response = (HttpServletResponse) sResponse;
		boolean recordOpen = idsServer.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		if (!recordOpen) {
			// 开关关闭，就直接放开
			fc.doFilter(request, response);
			return;
		}

		// The UUID is taken from the uuID parameter first, then from the IDSUUID cookie, and a new
		// random one is made only when both are empty.
		String uuID = RequestUtil.getParameterAndTrim(request, "uuID");
        //客户端UUID相关信息记录
        CookieHelper helper = new CookieHelper(request, response);
        String ssoSessionId = helper.getValue("trsidsssosessionid");
        if (StringHelper.isEmpty(uuID)) {
            uuID = helper.getValue("IDSUUID");
        }
        if (StringHelper.isEmpty(uuID)) {
            // The new UUID is written back as the IDSUUID cookie so later requests from the same
            // client reuse it.
            uuID = UUID.randomUUID().toString();
            //add cookie
            helper.addCookie("IDSUUID", uuID, 315360000);
            if (logger.isDebugEnabled()) {
                logger.debug("uuID is null in cookie [" + helper + "], new one [" + uuID + "], ssoSessionId [" + ssoSessionId + "]" +
                        ", helper.getCookiesHeader() " + helper.getCookiesHeader()
                        + ", helper.getCookieStrings() " + helper.getCookieStrings());
            }
        }

		String userName = idsServer.getLoginUserName(request, response);

		String userOperationRecord = RequestUtil.getParameterAndTrim(request, "userOperationRecord");
		// 调用系统名称
		String appName = RequestUtil.getParameterAndTrim(request, "appName");
		String secretKey = RequestUtil.getParameterAndTrim(request, "secretKey");
		// The decoded text is treated as a JSON object; the fields below are read from it by key.
		String records = Base64Util.decode(userOperationRecord);
		String referUrl = "";
		String operationCode = "";
		String tags = "";
		String objectGUID = "";
		String title = "";
		try {
			referUrl = JSONUtil.getValue(records, "referURL");
			operationCode = JSONUtil.getValue(records, "operationCode");
			tags = JSONUtil.getValue(records, "tags");
			objectGUID = JSONUtil.getValue(records, "objectGUID");
			title = JSONUtil.getValue(records, "title");
		} catch (Exception e) {
			logger.error("failed to get value from records[" + records + "], original words[" + userOperationRecord + "].", e);
			fc.doFilter(sRequest,sResponse);
			return;
		}
		String userAgent = RequestUtil.getUserAgentAndCookies(request);
		// The two URLs come from different sources: operateUrl from the request through
		// RequestUtil, referUrl from the JSON payload.
		String operateUrl = RequestUtil.getReferUrl(request);
		String clientIp = RequestUtil.getClientIP(request);
		UserOperationRecord record = new UserOperationRecord();
		record.setCoAppName(appName);
		record.setUUID(uuID);
		// Created time and operate time come from separate clock reads and can differ by a few
		// milliseconds.
		record.setCreatedTime(System.currentTimeMillis());
		record.setObjectGUID(objectGUID);
		record.setOperateIP(clientIp);
		// 操作源地址
		record.setOperateURI(operateUrl);
		// 操作时间
		record.setOperateTime(System.currentTimeMillis());
		// 操作码
		record.setOperationCode(operationCode);
		// 操作名称，需要通过operationCode查询
		String opeName = getOperationName(operationCode);
		record.setOperationName(opeName);
		// referURL
		record.setReferURL(referUrl);
		// 秘钥
		record.setSecretKey(secretKey);
		record.setSsoSessionId(ssoSessionId);
		// tags
		record.setTags(tags);
		// 用户名
		record.setUserName(userName);
		// The title is URL-decoded and then Base64-decoded, so the sender must Base64-encode it
		// first and URL-encode the result.
		record.setTitle(Base64Util.decode(UrlUtil.decode(title)));
        record.setUserAgent(userAgent);
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("record [" + record + "]");
			}
			// Any error while storing is caught below, so the chain still runs.
			this.idsServer.getServiceContext().getUserOperationRecordService().add(record);
		} catch (Throwable e) {
			logger.error("failed to add record[" + record + "] .",e);
		}
		fc.doFilter(request, response);
	}

	/**
	 * Queries the service on every recorded request and maps a missing operation to "" rather than
	 * null.
	 */
	private String getOperationName(String operationCode) {
		UserOperation operation = this.idsServer.getServiceContext().getUserOperationRecordService().getUserOperation(operationCode);
		if(operation ==null){
			logger.info ("cannot find operation by code [" + operationCode + "]");
			return "";
		}
		return operation.getOperationName();
	}
	public void init(FilterConfig arg0) throws ServletException {
		ServletContext application = arg0.getServletContext();
		idsServer = (IdentityServer) application.getAttribute("idmServer");
        if (idsServer == null) {
        	idsServer = IdentityServer.getInstance(application.getRealPath("/WEB-INF"));
            application.setAttribute("idmServer", idsServer);
        }

	}

}
