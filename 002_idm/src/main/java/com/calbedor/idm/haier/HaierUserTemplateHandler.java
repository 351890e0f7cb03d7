/*
 * Fills in generated details for new users and resolves registrations whose mobile already belongs
 * to an account. When no user name is given, generateDinamicUser gets a sequential "vip" name from
 * generateUserNameByCurrent, which reads, increments and writes back the config key
 * sys.haier.register.mobile.username under a class-wide lock. handleHistory looks up the mobile's
 * owner and either frees the number from an unactivated account, or notifies the registrant and
 * returns null.
 */
package com.calbedor.idm.haier;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.AbstractUserTemplateHandler;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class HaierUserTemplateHandler extends AbstractUserTemplateHandler {

	private static Logger logger = Logger.getLogger(HaierUserTemplateHandler.class);

	@Override
	public User generateDinamicUser(User user, CoApp coApp) throws IdMException {
		if(user == null) { 
			return null;
		}
		System.out.println("----------------------------------------------------------------------------");
		System.out.println("begin to generate userName  for user[" + user + "] .");
		if(StringHelper.isEmpty(user.getUserName())) {
			String userName;
			// Locking on the class object lets only one caller in this JVM at a time read and
			// rewrite the stored last name, so two registrations cannot both read the same value
			// and get the same name.
			synchronized (HaierUserTemplateHandler.class) {
				userName = generateUserNameByCurrent();
			}
			if(logger.isDebugEnabled()) {
				logger.debug("generate userName [" + userName + "] .");
			}
			user.setUserName(userName);
		}
		System.out.println("after  generate userName  for user[" + user + "] .");
		System.out.println("----------------------------------------------------------------------------");
		
		if (StringHelper.isEmpty(user.getPasswd())) {
			user.setPasswd(StringHelper.getRandomLower(6));
		}
		// handleHistory treats a last-activated time of 0 as never activated, so a nonzero time
		// here makes the generated user count as activated.
		user.setLastActivedTime(System.currentTimeMillis());
		user.setConfirmedAttrs("mobile");
		return user;
	}

	/**
	 * 服务器上按照现有的用户名自动生成用户名
	 */
	private String generateUserNameByCurrent() {
		// When the config holds no last name, the user with the highest userId whose name matches
		// "vip" (one row requested) becomes the starting point.
		String userName = this.idsContext.getGlobalConfigMgr().getConfigInDB("sys.haier.register.mobile.username");
		if(StringHelper.isEmpty(userName)) {
			SearchFilter sf = SearchFilter.newSearchFilter(0,1);
			sf.addCondition("like", "userName", "vip");
			sf.addDescOrder("userId");
			PagedList pl;
			try {
				pl = this.idsContext.getUserManager().pagedUsers(sf);
			} catch (Throwable e) {
				// A failed lookup yields a random "vip" name that is not stored, so the sequence
				// does not advance.
				return "vip" + StringHelper.getRandomLower(6);
			}
			if(pl==null || pl.getItems() == null || pl.getItems().size()==0) {
				try {
					this.idsContext.getGlobalConfigMgr().updateConfig("sys.haier.register.mobile.username", "vipa00000");
				} catch (Throwable e) {
					logger.error(""
							, e);
				}
				return "vipa00000";
			}
			User user = (User)pl.getItems().get(0);
			userName = user.getUserName();
		}
		
		//用户名格式： vipa00010
		String first = StringHelper.substring(userName, 3, 4);
		String second = StringHelper.substring(userName, 4, userName.length());
		String newFirst = first;
		String newSecond = "00000";
		int secondAsNum = StringHelper.parseInt(second, -1);
		if(-1 == secondAsNum) {
			newFirst = "a";
		}
		// At 99999 the letter moves to the next char and the counter wraps: "vipa99999" gives "b"
		// and 100000, whose last five digits are "00000", so "vipb00000".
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
		// Left-pads the counter to five digits, e.g. "11" becomes "00011".
		for(int i=0; i<5-newSecond.length(); i++) {
			defaultValue = defaultValue + "0";
		}
		newSecond = defaultValue + newSecond;
		
		//将新的最大的用户名保存 下来
		try {
			// If saving fails the error is only logged and the new name is still returned.
			this.idsContext.getGlobalConfigMgr().updateConfig("sys.haier.register.mobile.username", "vip" + newFirst + newSecond);
		} catch (Throwable e) {
			logger.error("lastUserName [" + "vip" + newFirst + newSecond + "]"
					, e);
		}
		return "vip" + newFirst + newSecond;
	}


	@Override
	public String getValueDesc(String attrType, String attrName)
			throws IdMException {
		if("userName".equals(attrName)) {
				return "vip+六位随机字母";
		}
		return null;
	}

	@Override
	public User handleHistory(User user, CoApp coApp) throws IdMException {
		//返回null代表此人以前注册过
		String mobile = user.getMobile();
		if(StringHelper.isEmpty(mobile)) {
			return user;
		}
		User oldUser = this.idsContext.getServiceContext().getUserService().getUser("mobile", mobile);
		// An existing account with last-activated time 0 was never activated; its mobile is
		// cleared and saved with a notification, letting the new user take over the number.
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
			// Only for the app named haierlhlh, that app name is added to the existing user's
			// IDSEXT_EXTRALABEL field, joined with ";" and skipped if already contained.
			if("haierlhlh".equals(coApp.getCoAppName())) {
				CustomField field = idsContext.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "IDSEXT_EXTRALABEL");
				String oldValue = oldUser.getProperty(field);
				if(StringHelper.isEmpty(oldValue) ) {
					oldUser.setProperty(field, coApp.getCoAppName());
				}
				if(!StringHelper.isEmpty(oldValue) && !oldValue.contains(coApp.getCoAppName())) {
					oldUser.setProperty(field, oldValue + ";" + coApp.getCoAppName());
				}
				idsContext.getUserManager().updateUser(oldUser);
			}
			 
			//发一个消息告诉用户，就是以前的oldUser注册过，现在它又想换密码.
			EventContext afterRegisterEvent =  idsContext.getEventManager().createEventContext("AfterResetPasswordApply",
					coApp);
			// The event uses the mobileisreg template and is sent to the new user object, not the
			// old account.
			afterRegisterEvent.setTemplateName("mobileisreg");
			afterRegisterEvent.add("USERNAME", mobile);
			afterRegisterEvent.add("CREATEDDATE", System.currentTimeMillis());
			afterRegisterEvent.add("USER", user);
			afterRegisterEvent.setReceivers(new User[]{user});
			idsContext.getEventManager().fire(afterRegisterEvent);
			return null;
		}
		return user;
	}
	
}
