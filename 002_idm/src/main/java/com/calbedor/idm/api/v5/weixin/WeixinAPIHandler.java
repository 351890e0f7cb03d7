/*
 * Serves a messaging-platform callback endpoint by sending each HTTP request to a pluggable action
 * object. A GET request is the verification handshake: the fixed token, timestamp and nonce are
 * sorted, joined, SHA-1 hashed and compared with the given signature, and the reply is echostr on
 * a match or "wrong" otherwise. Any other method picks an action by the "type" parameter, lets it
 * parse the request and run the service, then writes the response body as UTF-8. start() must run
 * first, because it fills the action map that service() reads.
 */
package com.calbedor.idm.api.v5.weixin;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.security.SHA1Encryption;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WeixinAPIHandler implements IServiceHandler {
	private static final Logger logger = Logger.getLogger(WeixinAPIHandler.class);
	
	private IDSContext idsCtx ;
	
	/**
	 * Keyed by each action's getName(). A later put with the same name replaces the earlier one,
	 * so configured classes can replace the default action, and IDSWeixinAction, registered last,
	 * wins over any of them.
	 */
	private Map<String ,IWeixinAction> weixinActionMap = new HashMap<String,IWeixinAction>() ;
	
	public WeixinAPIHandler(IDSContext idsContext) {
		this.idsCtx = idsContext;
	}
	
	public void start() {
		IWeixinAction defaultAction = new DefaultWeixinAction();
		defaultAction.setIDSContext(this.idsCtx);
		defaultAction.start();
		this.weixinActionMap.put(defaultAction.getName(), defaultAction);
		
		// A semicolon-separated list of class names. A class that fails to instantiate is logged
		// and skipped, and one that is not an IWeixinAction is skipped without a log entry.
		String actions = this.idsCtx.getGlobalConfigMgr().getConfigValue("sys.handler.weixin.action");
		if(!StringHelper.isEmpty(actions)){
			String[] actionArray = StringHelper.split(actions, ";");
			for(String actionClass : actionArray){
				Object clazz =null;
				try {
					clazz = ClassUtil.getInstanceByClassName(actionClass);
				} catch (Throwable e) {
					logger.error(e.getMessage(),e);
					continue;
				}
				if(clazz ==null || !(clazz instanceof IWeixinAction)){
					continue;
				}
					
				IWeixinAction weixinAction = (IWeixinAction)clazz;
				weixinAction.start();
				weixinAction.setIDSContext(idsCtx);
				weixinActionMap.put(weixinAction.getName(), weixinAction);
			}
		}
		
		// Added after the configured actions, so its name always ends up mapped to this instance.
		IWeixinAction weixinAction = new IDSWeixinAction();
		weixinAction.start();
		weixinAction.setIDSContext(this.idsCtx);
		weixinActionMap.put(weixinAction.getName(), weixinAction);
		logger.info("weixin api handler has started . weixinActionMap [" + this.weixinActionMap + "]");
	}

	public void stop() {
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// GET requests are the server verification handshake: check the signature and echo back echostr
		if("GET".equalsIgnoreCase(request.getMethod())){
			String nonce = RequestUtil.getParameterAndTrim(request, "nonce");
			String signature = RequestUtil.getParameterAndTrim(request, "signature");
			String echostr = RequestUtil.getParameterAndTrim(request, "echostr");
			String timestamp = RequestUtil.getParameterAndTrim(request, "timestamp");
			
			if(logger.isDebugEnabled()){
				logger.debug("all parameters : nonce [" + nonce + "];signature [" + signature + "];echostr [" + echostr + "];timestamp [" + timestamp  + "].");
			}
			List<String> list = new ArrayList<String>() ;
			list.add("<WEIXIN_TOKEN>");
			list.add(timestamp);
			list.add(nonce);
			Object[] objs = list.toArray();
			// Natural String order by code unit, so the result does not depend on the order the
			// parts were added. For example, timestamp "123" sorts before nonce "abc".
			Arrays.sort(objs);
			String original = StringHelper.toString(objs, false, "");
			
			SHA1Encryption sha1Encryption = new SHA1Encryption();
			String encrypt = sha1Encryption.encrypt(original);
			
			// The comparison ignores case, so an upper- or lower-case hex digest matches.
			if(signature.equalsIgnoreCase(encrypt)){
				response.setCharacterEncoding("UTF-8");
				response.getWriter().print(echostr);
				response.getWriter().flush();
			}else{
				response.setCharacterEncoding("UTF-8");
				response.getWriter().print("wrong");
				response.getWriter().flush();
			}
			return ;
		}
		
		// Without a "type" parameter, the action is looked up under "defaultWeixinAction". An
		// unknown type is only logged, and the response is left without a body.
		String actionName = RequestUtil.getParameterAndTrim(request,"type","defaultWeixinAction");
		IWeixinAction weixinAction = this.weixinActionMap.get(actionName);
		if(weixinAction ==null){
			logger.error("failed to get weixinAction by type [" + actionName + "].");
			return ;
		}
		
		// A fallback built from the web request context, used if parse() throws, so doService()
		// still gets a request.
		APIRequest apiRequest = new APIRequest(
				RequestContext.getWebRequestContext(request));
		try {
			apiRequest = weixinAction.parse(request);
		} catch (Throwable e) {
			logger.error(
					"error while parse request [" + request + "], WeixinAction ["
							+ actionName + "]",
					e);
		}
		
		APIResponse apiResponse = new APIResponse();
		try {
			apiResponse = weixinAction.doService(apiRequest);
		} catch (IdMException e) {
			logger.error(
					"error while doService [" + apiRequest
							+ "], properties [" + apiRequest.outputInfos()
							+ "]",
					e);
			// Only an IdMException is turned into a reply, with its message key as the body. Other
			// exceptions from doService() propagate to the servlet container.
			apiResponse.setResponseBody(e.getMessageKey());
		}
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(
				apiResponse.getResponseBody());
		response.getWriter().flush();
	}

	@Override
	public Object getManagedInstance() {
		return null;
	}

	@Override
	public String getStatus() {
		return null;
	}

}
