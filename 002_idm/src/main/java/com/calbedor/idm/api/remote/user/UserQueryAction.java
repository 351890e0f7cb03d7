/*
 * Answers a remote user-query request with an XML document describing one user. doService reads
 * sourceName, userName and password, looks the user up and passes it through the gateway field
 * transfer for the calling co-app. It then checks that the co-app exists, authenticates the caller
 * and collects the user's direct groups, which createUserResponseAndFilter turns into the reply
 * together with the user and co-app. Earlier failures stop the call: an unknown user gives an
 * empty response, an unknown co-app gives code -14 and failed authentication gives code -8.
 */
package com.calbedor.idm.api.remote.user;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UserQueryAction extends GenericAction {
	private final static Logger LOG = Logger.getLogger(UserQueryAction.class);

	private static final String SERVICE_NAME = "userQuery";
	private final static String SERVICE_VERSION = "1.0";
	private final static String SERVICE_SCHEMA = "userName";
	
	/**
	 * 服务处理方法
	 */
	public String doService(HttpServletRequest request) throws IdMException {
		// 获取请求参数
		String sourceName = this.getParameter(request, "sourceName");
		String userName = this.getParameter(request, "userName");
		String password = this.getParameter(request, "password");
		
		// The guard keeps the StringBuilder from being built when debug output is off; the
		// password is left out of the message.
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("query user information,")
												.append("sourceName=[")
												.append(sourceName)
												.append("],")
												.append("userName=[")
												.append(userName)
												.append("]!")
											   .toString());
		}
		
		// 查询用户
		User user = idmServer.getModelService().getUserManager().findByName(userName, sourceName);
		//字段转换
		user = idmServer.getModelService().getUserGatewayManager().transfer(user,"coApp",getCoAppName(request),"apiRead");
		
		// Lookup and field transfer run before any authentication, so an unknown user name yields
		// the empty response even when the password is wrong.
		if (null == user) {
			LOG.warn(new StringBuilder("the user[")
											.append(userName).append("]is not exist!")
											.toString());
			return super.getEmptyResponseXML();
		}
		
		// CoApp是否存在
		CoApp coApp = idmServer.getModelService().getCoAppManager().findCoAppByName(getCoAppName(request));
		if (null == coApp) {
			LOG.info(new StringBuilder("[Remoet API] coAppName [")
											   .append(getCoAppName(request)).append("] is not exist in IDS Server")
											   .toString());
			return super.getErrorResponseXML(
					-14, 
					new StringBuilder("协作应用:[")
								 .append(getCoAppName(request))
								 .append("]不存在！")
								 .toString(), 
					UserQueryAction.class);
		}
		
		// 验证用户
		try {
			// The remote address is resolved by RequestUtil with the header token configured on
			// the server and passed to authUser alongside the credentials.
			boolean isSuc = this.authUser(
					sourceName, 
					userName, 
					password, 
					RequestUtil.getRemoteAddr(request,idmServer.getOriginalClientIPHttpHeaderToken()));
			if (!isSuc) {
				return super.getErrorResponseXML(
						-8, 
						new StringBuilder("用户:[")
									.append(userName)
									.append("]认证失败！")
									.toString(), 
						UserQueryAction.class);
			}
		} catch (IdMException e) {
			LOG.error(new StringBuilder("auth user happen exception:")
									.append(e.getMessage()).toString(), e);
			// An exception from authUser is reported with the same code -8 as a false result, but
			// the exception's own message becomes the description.
			return super.getErrorResponseXML(
					-8, 
					e.getMessage(), 
					UserQueryAction.class);
		}
		// 查询GroupService直属组
		List<?> directGroups = idmServer.getModelService().getServiceContext()
							.getGroupService().listDirectGroupsByUser(user);
		// Unlike the earlier debug message this call is not guarded, so the string is built even
		// when debug is off.
		LOG.debug(new StringBuilder("query user information successfully!")
						  .append("sourceName=[")
						  .append(sourceName)
						  .append("],")
						  .append("userName=[").append(userName)
						  .append("]!").toString());
		
		// 根据提取的所有相关数据生成response
		return super.getResponseXML(createUserResponseAndFilter(user, coApp, directGroups).getRootElement());
	}

	@Override
	protected String getSequenceId() {
		return "";
	}

	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}

	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
	
}
