/*
 * Generates "wx_" user names and default passwords for new users and resolves registrations whose
 * mobile is already in use. The last issued name lives in config key
 * sys.haier.register.weixin.username, which generateUserNameByCurrent increments under a
 * class-wide lock. handleHistory finds an account by exact mobile match and either frees the
 * number from an unactivated account or returns the activated account in place of the new user.
 */
package com.calbedor.idm.haier;

import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.AbstractUserTemplateHandler;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class HaierWeixinUserTemplateHandler extends AbstractUserTemplateHandler {

	private static Logger logger = Logger.getLogger(HaierWeixinUserTemplateHandler.class);

	@Override
	public User generateDinamicUser(User user, CoApp coApp) throws IdMException {
		String userName = "";
		if(StringHelper.isEmpty(user.getUserName())) {
			// Locking on the class keeps concurrent calls in this JVM from reading the same stored
			// name and issuing duplicates.
			synchronized (HaierWeixinUserTemplateHandler.class) {
				userName = generateUserNameByCurrent();
			}
			if(logger.isDebugEnabled()) {
				logger.debug("generate userName [" + userName + "] ."
						);
			}
			user.setUserName(userName);
		}
		if (StringHelper.isEmpty(user.getPasswd())) {		
			user.setPasswd(StringHelper.getRandomLower(6));
		}
		return user;
	}
	
	/**
	 * 服务器上按照现有的用户名自动生成用户名
	 */
	private String generateUserNameByCurrent() {
		String userName = this.idsContext.getGlobalConfigMgr().getConfigInDB("sys.haier.register.weixin.username");
		// With nothing stored, the sequence starts at wx_a00000 and that value is saved as the
		// first issued name; no existing users are consulted.
		if(StringHelper.isEmpty(userName)) {
			try {
				this.idsContext.getGlobalConfigMgr().updateConfig("sys.haier.register.weixin.username", "wx_a00000");
			} catch (Throwable e) {
				logger.error(""
						, e);
			}
			return "wx_a00000";
		}
		// Index 3 is the letter after "wx_" and the rest the counter: "wx_a00010" gives
		// "wx_a00011", and "wx_a99999" gives "wx_b00000" because only the last five digits of
		// 100000 are kept.
		String first = StringHelper.substring(userName, 3, 4);
		String second = StringHelper.substring(userName, 4, userName.length());
		//用户名格式： wx_a00010
		String newFirst = first;
		String newSecond = "00000";
		int secondAsNum = StringHelper.parseInt(second, -1);
		// A non-numeric counter resets the letter to "a".
		if(-1 == secondAsNum) {
			newFirst = "a";
		}
		if(99999 == secondAsNum) {
			char c = newFirst.toCharArray()[0];
			char d = (char)(c + 1);
			newFirst = String.valueOf( d);
		}
		newSecond = secondAsNum + 1 + ""; //需要补0
		//只保留最后五位
		newSecond = StringHelper.substring(newSecond, newSecond.length() - 5, newSecond.length());
		
		//再将截取的字符串  返回补0
		String defaultValue = "";
		for(int i=0; i<5-newSecond.length(); i++) {
			defaultValue = defaultValue + "0";
		}
		newSecond = defaultValue + newSecond;
		
		//将新的最大的用户名保存 下来
		try {
			this.idsContext.getGlobalConfigMgr().updateConfig("sys.haier.register.weixin.username", "wx_" + newFirst + newSecond);
		} catch (Throwable e) {
			logger.error("lastUserName [" + "vip" + newFirst + newSecond + "]"
					, e);
		}
		return "wx_" + newFirst + newSecond;
	}


	@Override
	public String getValueDesc(String attrType, String attrName)
			throws IdMException {
		if("userName".equals(attrName)) {
				return "wx+六位随机";
		}
		return null;
	}

	/**
	 * 处理历史用户：按手机号查找已有用户，未激活的去掉其手机号并返回新用户，
	 * 已激活的记录手机号变更后返回已有用户。
	 */
	@Override
	public User handleHistory(User user, CoApp coApp) throws IdMException {
		String mobile = user.getMobile();
		if(StringHelper.isEmpty(mobile)) {
			return user;
		}
		
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("mobile", mobile);
		
		List<User> result = idsContext.getUserManager().findByFilter(sf);
		
		// If several users share the mobile, only the first result is used.
		User oldUser = result != null && result.size() > 0 ? result.get(0) : null;
		if(oldUser!=null && oldUser.getLastActivedTime() == 0) {
			//oldUser未激活，系统不帮用户删除，而是返回新用户
			if(logger.isDebugEnabled()) {
				logger.debug("mobile [" + mobile + "] has old user [" + oldUser + "] and not actived, return newUser instead."
						);
			}
			//mobile置空，由新用户代替原来的oldUser
			oldUser.setMobile(""); 
			idsContext.getUserManager().updateAndNotifyCoApp(oldUser);
			return user; 
		}
		//如果oldUser激活过
		if(oldUser!=null && oldUser.getLastActivedTime() > 0) {
			if(logger.isDebugEnabled()) {
				logger.debug("mobile [" + mobile + "] has old user [" + oldUser + "] and actived, return oldUser with new password instead."
						);
			}
			// The activated account is returned in place of the new user, carrying a change log
			// for "mobile" whose before and after values are both the submitted number.
			Map<String, AttributeChangeLog> changeLogs = new HashMap<String, AttributeChangeLog>();
			AttributeChangeLog changeLog = new AttributeChangeLog();
			changeLog.setAttrName("mobile");
			changeLog.setBeforeUpdateValueObject(mobile);
			changeLog.setAfterUpdateValueObject(mobile);
			changeLogs.put("mobile", changeLog);
			oldUser.setChangeLogs(changeLogs);
			return oldUser;
		}
		return user;
	}
	
	
}
