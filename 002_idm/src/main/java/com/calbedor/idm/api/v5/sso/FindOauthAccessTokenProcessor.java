/*
 * Returns the OAuth token data stored for a user's SSO session at a named OAuth server. Checks run
 * in order: the server name is present and known to the OAuth site service, then ssoSessionId and
 * the app name are present. Next the SSO session is resolved, its login user must exist and pass
 * the access check for the app, and the OAuth info for that server and session must hold at least
 * one token. Every failure throws IdMException with code 404, except the access check, which gives
 * 407; success sets code 0 and two properties.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.oauth.IOAuthInfoManager;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title:FindOauthAccessTokenProcessor </p> 
 * <p>Description: 跟根据sso信息和协作应用信息查询oauthServer对应的OAuthInfo信息</p>
 */
public class FindOauthAccessTokenProcessor implements IAPIProcessor{

	/**
	 * IDSContext
	 */
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(FindOauthAccessTokenProcessor.class);
	/**
	 * Service name this processor answers to, returned by getServiceName.
	 */
	private static final String NAME="findOauthAccessTokenBySSOID";
	public FindOauthAccessTokenProcessor(IDSContext idsCtx){
		this.idsCtx=idsCtx;
	}
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// 协作应用名称
		String coAppName = apiRequest.getCoAppName();
		// 协作应用会话ID
		String coSessionId = apiRequest.getCoSessionID();
		// SSO全局会话ID
		String ssoSessionId = apiRequest.getParameter("ssoSessionId", null);
		// OAuth服务器名称
		String oauthServerName = apiRequest.getParameter("oauthServerName", null);
		// 客户端ip地址
		String clientIP = apiRequest.getClientIP();
		
		if(LOG.isDebugEnabled()){
			LOG.debug("[HTTP SSO SERVICE] serviceName:"+ toString() +",coAppName："+coAppName+",coSessionId："+coSessionId+",ssoSessionId:"+ssoSessionId+",oauthServerName:"+oauthServerName);
		}
		
		if (StringHelper.isEmpty(oauthServerName)) {
			LOG.error( "get oauthServerName[" + oauthServerName+"] is empty, so return directly!");
			throw new IdMException(404, "请求参数oauthServerName[" + oauthServerName+ "]不为空!");
		}
		
		// The site object is only tested for null, so a server name with no site entry is rejected
		// before any session lookup.
		OpenAuthSite site = idsCtx.getServiceContext().getOAuthSiteService().get(oauthServerName);
		if (site==null) {
			LOG.error("can not get openAuthSite by request parameter oauthServerName[" + oauthServerName + "], so return errorCode["+404+"] directly!");
			throw new IdMException(404, "请求参数oauthServerName[" + oauthServerName + "]不合法!");
		}
		
		if (StringHelper.isEmpty(ssoSessionId)) {
			LOG.error("[HTTP SSO SERVICE]ssoSessionId:"+ssoSessionId+"is empty!");
			throw new IdMException(404, "SSO会话： "+ssoSessionId+" 不允许为空！");
		}

		if (StringHelper.isEmpty(coAppName)) {
			LOG.error("[HTTP SSO SERVICE]coAppName:"+coAppName+"is empty!");
			throw new IdMException(404, "协作应用名称： "+coAppName+" 不允许为空！");
		}


		// 根据SSO全局会话ID查找SSO会话
		ISSOSession ssoSession = null;
		// The lookup by ssoSessionId comes first, and the next branch falls back to the app name
		// and app session ID when it finds nothing.
		if (!StringHelper.isEmpty(ssoSessionId)) {
			ssoSession = idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);
		}
		
		if(ssoSession == null){
			// 根据SSO全局会话ID未找到，尝试根据协作应用名称和协作应用会话ID查找SSO会话
			ssoSession = idsCtx.getSSOSessionManager().findSSOSession(coAppName, coSessionId);
		}
		
		if(LOG.isDebugEnabled()){
			LOG.debug("[HTTP SSO SERVICE:findOauthAccessTokenBySSOID](coAppName, coSessionId)=("+coAppName+", "+coSessionId+"), ssoSession="+ssoSession);
		}
	
		// 未找到SSO会话
		if ( ssoSession == null) {
			LOG.error("[HTTP SSO SERVICE:findOauthAccessTokenBySSOID] not find ssoSession! coAppName=" + coAppName + ", ssoSessionId="+ ssoSessionId);
			throw new IdMException(404, "未找到全局的ssoSession! coAppName=" + coAppName + ", ssoSessionId="+ ssoSessionId);
		}

		// 获取当前登录用户名
		String loginUserName = ssoSession.getLoginUserName();
		if(LOG.isDebugEnabled()){
			LOG.debug("[HTTP SSO SERVICE:findOauthAccessTokenBySSOID] (app, sessId, gSessId, coSessId, ip="+coAppName+", "+ssoSessionId+", "+ssoSession.getGlobalId()+", "+coSessionId+", "+clientIP+"), loginUser="+loginUserName);			
		}
		if (StringHelper.isEmpty(loginUserName)) {
			// A session with no logged-in user is written to the log manager with the global
			// session ID, app and app session before the request fails with 404.
			idsCtx.getLogManager().log("没有登录用户!", "", (byte) 1,
					clientIP, ssoSession.getGlobalId(), coAppName, coSessionId, -1);
			throw new IdMException(404, "没有登录用户!");
		}
		
		// 获取当前登录用户源名称
		String sourceName = ssoSession.getLoginUserSource();

		if(LOG.isDebugEnabled()){
			LOG.debug("get loginUserName["+loginUserName+"] sourceName["+sourceName+"] by ssoSession["+ssoSession+"]");
		}
		try {
			// 检查访问权限
			idsCtx.getAccessCtrl().accessCheck(loginUserName, sourceName, coAppName, clientIP);
		} catch (IdMException e) {
			LOG.error("[HTTP SSO SERVICE:findOauthAccessTokenBySSOID] get error while check loginUserName[" + loginUserName
						+ "]'s accessPermission to coAppName["+coAppName+"], errorInfo:"+e.getMessage(), e);
			throw new IdMException(407, "当前登录用户： "+loginUserName+" 不具有访问应用： "+coAppName+"的权限!");
		}

		IOAuthInfoManager oauthInfoManager = idsCtx.getOAuthInfoManager();
		
		OAuthInfo oauthInfo = null;
		try {
			// 根据oauthServerName和ssoSessionId查找oauthInfo
			oauthInfo = oauthInfoManager.find(oauthServerName, ssoSession.getId());
		} catch (IdMException e) {
			LOG.error("get error while find oauthInfo["+oauthInfo+"] by ssoSessionId["+ssoSession.getId()+"], " +
					"oauthServerName["+oauthServerName+"], coAppName["+coAppName+"]", e);
			throw new IdMException(404,
					"查找用户认证登录信息失败! coAppName=" + coAppName + ", ssoSessionId=" + ssoSessionId+", oauthServerName="+oauthServerName);
		}

		if(oauthInfo==null){
			LOG.error("get oauthInfo["+oauthInfo+"] is null by ssoSessionId["+ssoSession.getId()+"], " +
						"oauthServerName["+oauthServerName+"], coAppName["+coAppName+"]");
			throw new IdMException(404,
					"查找用户认证登录信息为null! coAppName=" + coAppName + ", ssoSessionId=" + ssoSessionId+", oauthServerName="+oauthServerName);
		}
		String oauthToken = oauthInfo.getOauthToken();
		String tokenSecret = oauthInfo.getTokenSecret();
		String accessToken = oauthInfo.getAccessToken();
		
		// The info is rejected only when all three values are empty. For example, an empty
		// oauthToken and tokenSecret with a non-empty accessToken passes and is returned.
		if((StringHelper.isEmpty(oauthToken))&&(StringHelper.isEmpty(tokenSecret))&&(StringHelper.isEmpty(accessToken))){
			LOG.error("[HTTP SSO SERVICE:findOauthAccessTokenBySSOID] get oauthToken["+oauthToken+"] or tokenSecret[" +
					""+tokenSecret+"] or accessToken[" +accessToken+"] is empty by " +
							"oauthServerName["+oauthServerName+"], oauthInfo["+oauthInfo+"], ssoSession["+ssoSession+"], coAppName["+coAppName+"]");
			throw new IdMException(404,
					"根据oauthServerName["+oauthServerName+"], ssoSession["+ssoSession+"], coAppName["+coAppName+"]找到的认证登录信息 " +
					"oauthInfo["+oauthInfo+"]不合法, 其中，oauthToken["+oauthToken+"], tokenSecret["+tokenSecret+"], accessToken["+accessToken+"]均为空!");
		}else{
			LOG.debug("get oauthInfo["+oauthInfo+"] by oauthServerName["+oauthServerName+"]," +
					"by coAppName："+coAppName+",coSessionId："+coSessionId+",ssoSessionId:"+ssoSessionId+",oauthServerName:"+oauthServerName);
		}
		
		// 返回API请求处理结果
		apiResponse.setCode(0);

		// 使用Map方式返回数据：
		Map<String, Object> properties = new HashMap<String, Object>();
		// The whole OAuthInfo object is returned, not just the token strings, together with the
		// session's login user name.
		properties.put("oauthInfo", oauthInfo);
		properties.put("loginUserName", loginUserName);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
