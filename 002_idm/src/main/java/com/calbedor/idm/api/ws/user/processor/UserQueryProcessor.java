/*
 * Returns a stored user's profile to that same user after checking their password. process
 * authenticates through UserAuthProcessor.authUser, loads the user, and gathers the names of the
 * groups the user belongs to directly. It then flattens the profile into one key=value string
 * joined by '&', which becomes the message of a code-0 response.
 */
package com.calbedor.idm.api.ws.user.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.remote.user.UserQueryAction;
import com.calbedor.idm.api.ws.user.UserQueryService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 查询用户账号
 * 
 */
public class UserQueryProcessor {
	private static final Logger LOG = Logger.getLogger(UserQueryProcessor.class);

	public static String[] process(String userName, String password, String sourceName) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("query user information,sourceName=[").append(sourceName).append("],userName=[")
					.append(userName).append("]!").toString());
		}

		if (!UserAuthProcessor.authUser(sourceName, userName, password)) {
			return ServiceUtil.getErrorResponse(-1, new StringBuilder("用户:[")
					.append(userName).append("]认证失败！").toString(), UserQueryAction.class);
		}

		// 返回的格式：userName=test&nickName=a&firstName=a&lastName=b.....
		int responseCode = 0;
		String userProperties = "";

		UserInfoVerifyProcessor.vefiryUserName(userName);
		User user = IdmServerFactory.getIdmServer().getModelService().getUIService().findUserByName(userName);
		// A missing user gets code 1101, distinct from the -1 authentication failure.
		if (user == null) {
			return ServiceUtil.getErrorResponse(1101, new StringBuilder("用户[").append(
					userName).append("]不存在").toString(), UserQueryService.class);
		}

		List groups = IdmServerFactory.getIdmServer().getModelService().getServiceContext().getGroupService()
				.listDirectGroupsByUser(user);

		// Each group name is followed by ';', so two groups A and B give "A;B;" and a user with no
		// direct groups gets an empty groupNamesStr value.
		StringBuffer groupNames = new StringBuffer();
		Group group = null;
		for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
			group = (Group) iterator.next();
			groupNames.append(StringHelper.avoidNull(group.getGroupName())).append(";");
		}

		// Values are appended without escaping, and a null field is written as the text null by
		// StringBuilder. createdDate is formatted through DateUtil from its millisecond value,
		// while the login and logout dates are appended in their own string form. isActived is
		// spelled out as true or false.
		userProperties = new StringBuilder("userName=").append(user.getUserName()).append("&")
				.append("nickName").append("=").append(user.getNickName())
				.append("&").append("trueName").append("=").append(user.getTrueName())
				.append("&").append("firstName").append("=").append(
						user.getFirstName()).append("&").append("lastName").append(
						"=").append(user.getLastName()).append("&")
				.append("corpName").append("=").append(user.getCorpName()).append(
						"&").append("desc").append("=").append(user.getDesc())
				.append("&").append("fax").append("=").append(user.getFax()).append(
						"&").append("tel").append("=").append(user.getTel()).append(
						"&").append("email").append("=").append(user.getEmail())
				.append("&").append("creditID").append("=").append(
						user.getCreditID()).append("&").append("mobile").append("=")
				.append(user.getMobile()).append("&").append("regFrom").append("=")
				.append(user.getRegFrom()).append("&").append("caStr").append("=")
				.append(user.getCaStr()).append("&").append("groupNamesStr").append(
						"=").append(groupNames).append("&").append("createdDate")
				.append("=").append(DateUtil.timeMillisToString(user.getCreatedDateAsLong())).append("&").append(
						"lastLoginDate").append("=").append(user.getLastLoginDate()).append(
						"&").append("lastLogoutDate").append("=").append(
						user.getLastLogoutDate()).append("&").append("isActived").append("=").append(
						user.isActived() ? "true" : "false").append("&").append("position").append(
						"=").append(user.getPosition()).append("&").append(
						"relPerson").append("=").append(user.getRelPerson()).append(
						"&").append("userIdOrDN").append("=").append(
						user.getIdOrDN()).toString();

		// responseCode is never changed from 0 after its declaration, so every successful query
		// answers 0.
		return ServiceUtil.getSimpleResponse(responseCode, userProperties, UserQueryService.class);
	}
}
