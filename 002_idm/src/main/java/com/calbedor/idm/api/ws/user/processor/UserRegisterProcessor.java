/*
 * Creates a new account from a delimited property string. process parses the string into a map,
 * rejects the request with -6 if a required field is missing, copies the fields onto a new User,
 * and passes it to the register service. The service's integer result picks the response message,
 * or is returned itself as the error code.
 */
package com.calbedor.idm.api.ws.user.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.user.UserRegisterService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用户注册接口 返回提示信息
 */
public class UserRegisterProcessor {
	private static final Logger LOG = Logger.getLogger(UserRegisterProcessor.class);

	public static String[] process(String userProperties, String outerSplitter, String innerSplitter) throws Exception {
		Map userMap = StringHelper.String2Map(userProperties, outerSplitter, innerSplitter); // 1、提取用户属性

		String userName = StringHelper.trim((String) userMap.get("userName")); // 用户账号
		String password = (String) userMap.get("password");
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
		String groupName = (String) userMap.get("groupName");// 所属分组
		String regFrom = (String) userMap.get("regFrom");
		String caStr = (String) userMap.get("caStr");
		String position = (String) userMap.get("position"); // 职务

		// 验证参数是否为空，用户名、密码、email、firstname、lastname需要验证是否为空
		if (StringHelper.isEmpty(userName)) {
			return ServiceUtil.getErrorResponse(-6, "用户名为空",
					UserRegisterService.class);
		}
		if (StringHelper.isEmpty(password)) {
			return ServiceUtil.getErrorResponse(-6, "密码为空",
					UserRegisterService.class);
		}
		if (StringHelper.isEmpty(email)) {
			return ServiceUtil.getErrorResponse(-6, "email为空",
					UserRegisterService.class);
		}
		if (StringHelper.isEmpty(firstName)) {
			return ServiceUtil.getErrorResponse(-6, "用户姓为空",
					UserRegisterService.class);
		}
		if (StringHelper.isEmpty(lastName)) {
			return ServiceUtil.getErrorResponse(-6, "用户名为空",
					UserRegisterService.class);
		}

		// Optional fields are set only when non-empty, leaving the User's own defaults otherwise;
		// required fields are set unconditionally because the checks above guarantee them.
		User newUser = new User(); // 2、封装用户信息
		newUser.setUserName(userName);
		newUser.setPasswd(password);
		if (!StringHelper.isEmpty(nickName)) {
			newUser.setNickName(nickName);
		}
		newUser.setEmail(email);
		if (!StringHelper.isEmpty(corpName)) {
			newUser.setCorpName(corpName);
		}
		if (!StringHelper.isEmpty(desc)) {
			newUser.setDesc(desc);
		}
		if (!StringHelper.isEmpty(fax)) {
			newUser.setFax(fax);
		}
		if (!StringHelper.isEmpty(tel)) {
			newUser.setTel(tel);
		}
		if (!StringHelper.isEmpty(mobile)) {
			newUser.setMobile(mobile);
		}
		if (!StringHelper.isEmpty(creditID)) {
			newUser.setCreditID(creditID);
		}
		// 所属分组，默认为EveryOne组
		newUser.setGroupName(StringHelper.isEmpty(groupName) ? "EveryOne" : groupName);
		if (!StringHelper.isEmpty(regFrom)) {
			newUser.setRegFrom(regFrom);
		}
		if (!StringHelper.isEmpty(caStr)) {
			newUser.setCaStr(caStr);
		}
		if (!StringHelper.isEmpty(position)) {
			newUser.setPosition(position);
		}
		newUser.setFirstName(firstName);
		newUser.setLastName(lastName);
		// trueName is first and last name joined by one space, so Li and Wei give "Li Wei"; both
		// are non-empty by this point.
		newUser.setTrueName(new StringBuilder(String.valueOf(firstName)).append(" ").append(lastName).toString());
		// The creation time is stamped here as the current time in milliseconds since the epoch.
		newUser.setCreatedDateAsLong(System.currentTimeMillis());

		// register is handed groupName exactly as parsed, which may be null or empty even though
		// the User itself carries the EveryOne fallback set above.
		String responseDesc = null;
		// 3、执行用户注册
		int result = IdmServerFactory.getIdmServer().getModelService().getServiceContext().getRegisterService()
				.register(newUser, groupName);

		// Three result codes count as success, and the success response carries that code rather
		// than 0. Callers must therefore accept 1009, 1006 or 1007 as success, while every other
		// value is returned unchanged as the error code.
		if (result == 1009) {// 注册成功
			responseDesc = new StringBuilder("注册用户[").append(userName).append("]成功!").toString();
		} else if (result == 1006) { // 需要管理员审核
			responseDesc = new StringBuilder("注册用户[").append(userName).append("]成功!需要等待管理员审核!").toString();
		} else if (result == 1007) { // 激活后方可登录
			responseDesc = new StringBuilder("注册用户[").append(userName).append("]成功!需要激活后才能登录!").toString();
		} else { // 提示注册失败
			return ServiceUtil.getErrorResponse(result, new StringBuilder("注册用户[").append(userName).append("]失败！")
					.toString(), UserRegisterService.class);
		}

		LOG.info(new StringBuilder("user register successfully!userName=[").append(newUser.getUserName()).append("]!")
				.toString());
		return ServiceUtil.getSimpleResponse(result, responseDesc, UserRegisterService.class);
	}
}
