/*
 * Serves the "userAuth" API call. It checks a user name and password against the login controller
 * and, on success, returns code 0 plus some of the user's fields as "key:value" strings in the
 * response data keys. The user is first looked up by name and source, so an unknown user fails
 * with -14, while any failure inside authentication is reported as -8 with a generic message.
 * Users from a source that is not internal get back only their source-qualified name; internal
 * users get name, nick name, true name and email.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.usersource.UserSourceConst;
import com.calbedor.idm.model.usersource.bo.IUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 用户验证密码是否正确，是，则返回正确。否则返回错误。
 **/
public class AuthUserProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(AuthUserProcessor.class);
	private static final String NAME = "userAuth";
	public AuthUserProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String userName = apiRequest.getParameter("userName", "");
		String password = apiRequest.getParameter("password", "");
		String sourceName = apiRequest.getParameter("sourceName", "");
		String clientIP = apiRequest.getClientIP();
		String appName = apiRequest.getCoAppName();
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("user auth ,sourceName=[").append(sourceName)
					.append("] ,userName=[").append(userName).append("],password=[")
					.append("******").append("],appName[").append(appName).append("],clientIP[")
					.append(clientIP).append("]!").toString());
		}
		// This lookup sits outside the try block, so its -14 error reaches the caller without
		// being turned into -8.
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
		if(user == null){
			throw new IdMException(-14, new StringBuilder("用户[").append(userName).append("]不存在！").toString());
		}
		try {
			// The request is built with "ids" as its application name, not the caller's coapp
			// name.
			IAuthnRequest authRequest = new SimpleAuthnRequest("userName", userName, password, sourceName, "ids", apiRequest.getClientIP(), "");
			idsCtx.getLoginController().authenticate(authRequest);
			apiResponse.setCode(0);
			apiResponse.setDataKeys(makeResponseBodyOfAuthUser(user));
			apiResponse.setDescription(new StringBuilder("用户[").append(userName).append("]认证通过!").toString());
		} catch (IdMException e) {
			LOG.info(new StringBuilder("fail to auth! (sourceName, userName, password, clientIP)=")
					.append(sourceName).append(", ").append(userName).append(", ")
					.append("******").append(",").append(clientIP).toString(), e);
			throw new IdMException(-8, "用户认证失败!");
		}
		
	}
	
	/**
	 * Returns null for a null user. For a source that is not internal, it returns a single entry
	 * of "userName:" followed by the source name, the source delimiter and the user name.
	 */
	private String[] makeResponseBodyOfAuthUser(IUser user) {
		if (user == null)
			return null;
		String userName = user.getUserName();
		String sourceName = user.getSourceName();
		if (!UserCreator.isInternalSource(sourceName)) {
			List userInfos = new ArrayList();
			userInfos.add(new StringBuilder("userName:").append(
					sourceName).append(
					UserSourceConst.SOURCE_USER_DELIM).append(userName)
					.toString());
			return (String[]) userInfos.toArray(new String[0]);
		}
		return makeResponseBody((User)user);
	}

	/**
	 * Each value is appended as it stands, so a missing nick name comes out as "nickName:null".
	 */
	private String[] makeResponseBody(User user) {
		List userInfos = new ArrayList();
		userInfos.add(new StringBuilder("userName:").append(user.getUserName()).toString());
		userInfos.add(new StringBuilder("nickName:").append(user.getNickName()).toString());
		userInfos.add(new StringBuilder("trueName:").append(user.getTrueName()).toString());
		userInfos.add(new StringBuilder("email:").append(user.getEmail()).toString());
		return (String[]) userInfos.toArray(new String[0]);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
