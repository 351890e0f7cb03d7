/*
 * Lets a user change their own profile by sending a delimited property string that carries their
 * credentials and the new values. process parses the string into a map, authenticates the userName
 * and password from it, and loads the stored user. It then clones that user, applies the non-empty
 * map values to the loaded object in updateUserInfo, and hands the untouched clone plus the
 * changed object to updateUserExactly. The clone must be taken before updateUserInfo runs, because
 * that method mutates the very object it is given.
 */
package com.calbedor.idm.api.ws.user.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.user.UserEditService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 编辑用户信息接口
 * 
 */
public class UserEditProcessor {
	private static final Logger LOG = Logger.getLogger(UserEditProcessor.class);

	public static String[] process(String userProperties, String outerSplitter, String innerSplitter) throws Exception {
		Map userMap = StringHelper.String2Map(userProperties, outerSplitter, innerSplitter); // 1、提取用户属性

		// Only the account name is trimmed; the password is passed to authentication exactly as
		// sent.
		String userName = StringHelper.trim((String) userMap.get("userName")); // 用户账号
		String password = (String) userMap.get("password"); // 用户的原始密码

		// 2、认证用户
		if (!UserAuthProcessor.authUser(null, userName, password)) {
			return ServiceUtil.getErrorResponse(-1, new StringBuilder("用户:[")
					.append(userName).append("]认证失败！").toString(), UserEditService.class);
		}

		User user = IdmServerFactory.getIdmServer().getModelService().getUIService().findUserByName(userName);
		if (user == null) { // 用户不存在
			LOG.error(new StringBuilder("the user[").append(userName).append("]is not exist!").toString());
			return ServiceUtil.getErrorResponse(-1, new StringBuilder("用户:[")
					.append(userName).append("]不存在！").toString(), UserEditService.class);
		}

		User originUser = null;
		try {
			originUser = (User) user.clone();
		} catch (CloneNotSupportedException e) {
			LOG.error(new StringBuilder("clone user happen exception, userName= [").append(userName).append("]!")
					.toString(), e);
			// Code -2 separates a clone failure from the -1 used for authentication and lookup
			// failures.
			return ServiceUtil.getErrorResponse(-2, new StringBuilder(
					"克隆用户对象[").append(user.toString()).append("]发生异常！异常信息：").append(e.getMessage()).toString(),
					UserEditService.class);
		}

		// updateUserInfo returns the same instance it was given, so editedUser and user are one
		// object and originUser is the only pre-edit snapshot.
		User editedUser = updateUserInfo(userMap, user); // 3、封装用户属性
		// 4、更新到数据库
		IdmServerFactory.getIdmServer().getModelService().getUIService().updateUserExactly(originUser, editedUser);

		LOG.info(new StringBuilder("edit user information successfully!userName=[").append(userName).append("]")
				.toString());
		return ServiceUtil.getSimpleResponse(0, new StringBuilder("编辑用户[")
				.append(userName).append("]信息成功！").toString(), UserEditService.class);
	}

	/**
	 * Copies each recognised key onto editedUser only when its value is non-empty, so a caller
	 * cannot clear a field by sending a blank value. The userName and password keys are not read
	 * here, and the mutated argument itself is returned.
	 */
	private static User updateUserInfo(Map userMap, User editedUser) {
		String nickName = (String) userMap.get("nickName");
		String corpName = (String) userMap.get("corpName");
		String desc = (String) userMap.get("desc");
		String fax = (String) userMap.get("fax");
		String tel = (String) userMap.get("tel");
		String firstName = (String) userMap.get("firstName");
		String lastName = (String) userMap.get("lastName");
		String email = (String) userMap.get("email");
		String creditID = (String) userMap.get("creditID");
		String mobile = (String) userMap.get("mobile");
		String groupName = (String) userMap.get("groupName");
		String regFrom = (String) userMap.get("regFrom");
		String caStr = (String) userMap.get("caStr");
		String position = (String) userMap.get("position"); // 职务
		String relPerson = (String) userMap.get("relPerson"); // 联系人/负责人

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("user edit service,nickName=[").append(nickName).append("],firstName=[")
					.append(firstName).append("],lastName=[").append(lastName).append("],corpName=[").append(corpName)
					.append("],email=[").append(email).append("],").append("fax=[").append(fax).append("],tel=[")
					.append(tel).append("],mobile=[").append(mobile).append("],creditID=[").append(creditID)
					.append("],relperson=[").append(relPerson).append("],position=[").append(position)
					.append("],desc=[").append(desc).append("],groupName=[").append(groupName).append("]!").toString());
		}

		if (!StringHelper.isEmpty(email)) {
			editedUser.setEmail(email);
		}
		if (!StringHelper.isEmpty(nickName)) {
			editedUser.setNickName(nickName);
		}
		// trueName below is rebuilt from the user's current first and last names after these two
		// updates, whether or not either changed. For example, a stored first name Li plus a new
		// last name Wei gives "Li Wei", and a null name appears as the text null.
		if (!StringHelper.isEmpty(firstName)) {
			editedUser.setFirstName(firstName);
		}
		if (!StringHelper.isEmpty(lastName)) {
			editedUser.setLastName(lastName);
		}
		// 用户姓名基础逻辑=firstName+lastName
		editedUser.setTrueName(new StringBuilder(String.valueOf(editedUser.getFirstName())).append(" ").append(
				editedUser.getLastName()).toString());

		if (!StringHelper.isEmpty(corpName)) {
			editedUser.setCorpName(corpName);
		}
		if (!StringHelper.isEmpty(desc)) {
			editedUser.setDesc(desc);
		}
		if (!StringHelper.isEmpty(fax)) {
			editedUser.setFax(fax);
		}
		if (!StringHelper.isEmpty(tel)) {
			editedUser.setTel(tel);
		}
		if (!StringHelper.isEmpty(mobile)) {
			editedUser.setMobile(mobile);
		}
		if (!StringHelper.isEmpty(creditID)) {
			editedUser.setCreditID(creditID);
		}
		if (!StringHelper.isEmpty(groupName)) {
			editedUser.setGroupName(groupName);
		}
		if (!StringHelper.isEmpty(regFrom)) {
			editedUser.setRegFrom(regFrom);
		}
		if (!StringHelper.isEmpty(caStr)) {
			editedUser.setCaStr(caStr);
		}
		if (!StringHelper.isEmpty(position)) {
			editedUser.setPosition(position);
		}
		if (!StringHelper.isEmpty(relPerson)) {
			editedUser.setRelPerson(relPerson);
		}

		return editedUser;
	}
}
