/*
 * Serves AD tokens over HTTP through the "opr" parameter. "new" verifies user, password and
 * domain, then prints a freshly created token. "del" expires a token by id. No "opr" at all
 * reports that the service is up. The token service and context come from the IdentityServer read
 * in init, so init must run before any request. Each create or delete outcome goes to the
 * context's log manager with status 0 on success or -1 on failure.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.ad.IADTokenService;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ADTokenServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(ADTokenServiceServlet.class);
	/**
	 * Set once in init; each request first asks it whether it is running.
	 */
	private IADTokenService service;
	private IDSContext idsCtx;
	
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// The stream is fetched up front, so every branch writes through it; a branch that prints
		// nothing leaves an empty body.
		ServletOutputStream os = response.getOutputStream();
		// 如果服务还未启动，则返回错误提示
		if(!service.isRunning()){
			os.print("Service stopped!");			
			return;
		}
		// 判断操作类型,目前支持new:新建,del:销毁
		String operation = RequestUtil.getParameterAndTrim(request, "opr");
		if("new".equals(operation)){
			// 取得用户名
			String userName = RequestUtil.getParameterAndTrim(request, "user");
			// 取得密码
			String password = RequestUtil.getParameterAndTrim(request, "password");
			// 取得要验证的AD域 
			String domain = RequestUtil.getParameterAndTrim(request, "domain");
			// 取得IP部分
			String ip = RequestUtil.getRemoteAddr(request, idsCtx.getServer().getOriginalClientIPHttpHeaderToken());

			if(logger.isDebugEnabled()){
				logger.debug("request for create token,userName="+userName
					+",domain="+domain+",ip="+ip);
			}

			// When verification fails, nothing is written to the body and no audit entry is made.
			if(service.verify(userName, password, domain,ip)){
				// 验证通过，生成tokenid
				try{
					String token = service.create(userName,domain,ip);
					os.print(token);
					// Success audit entry: the user is recorded as user@domain, with status 0 and
					// the new token as detail.
					idsCtx.getLogManager().log("AD["+domain+"]用户["+userName+"]获取Token", 
							userName+"@"+domain, 
							(byte) 2, ip, "N/A", 0, "N/A", "N/A", 
							token, LogUtil.getCaller());
				}catch (IdMException e) {
					logger.error("fail to create adtoken,userName="+userName
							+",domain="+domain+",ip="+ip,e);
					// On failure the client receives nothing; only the log and the audit entry
					// (status -1 with the exception message) record it.
					idsCtx.getLogManager().log("AD["+domain+"]用户["+userName+"]获取Token", 
							userName+"@"+domain, 
							(byte) 2, ip, "N/A", -1, "N/A", "N/A", 
							e.getMessage(), LogUtil.getCaller());
				}

			}else{
				if(logger.isDebugEnabled())
					logger.debug("can not pass verify.");
			}
		}else if("del".equals(operation)){
			String id = RequestUtil.getParameterAndTrim(request, "id");
			try {
				// Only the token id is supplied; the other three arguments are passed as null.
				service.expire(id, null, null, null);
				idsCtx.getLogManager().log("ADToken["+id+"]主动注销", "SYSTEM", 
						(byte) 2, 
						RequestUtil.getRemoteAddr(request, idsCtx.getServer().getOriginalClientIPHttpHeaderToken()), 
						"N/A", 0, "N/A", "N/A", "", LogUtil.getCaller());
			} catch (IdMException e) {
				idsCtx.getLogManager().log("ADToken["+id+"]主动注销", "SYSTEM", 
						(byte) 2, 
						RequestUtil.getRemoteAddr(request, idsCtx.getServer().getOriginalClientIPHttpHeaderToken()), 
						"N/A", -1, "N/A", "N/A", e.getMessage(), LogUtil.getCaller());
				logger.error("fail to delete adtoken,tokenid="+id, e);
			}
		}else if(StringHelper.isEmpty(operation)){
			os.print("Service started!");
			return;
		}
	}

	@Override
	public void init() throws ServletException {
		super.init();
		// Assumes an IdentityServer was stored under "idmServer" in the servlet context before
		// this servlet initialises.
		IdentityServer idmServer = (IdentityServer)this.getServletContext().getAttribute("idmServer");
		this.idsCtx = idmServer.getModelService();
		this.service = this.idsCtx.getADTokenService();
	}

}
