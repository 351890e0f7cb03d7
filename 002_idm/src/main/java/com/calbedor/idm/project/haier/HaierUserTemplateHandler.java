/*
 * Customises user creation for mobile registrations: it fills in a generated "vip" user name and a
 * random password, and resolves clashes with accounts already holding the same mobile number.
 * generateDinamicUser relies on generateUserNameByCurrent, which derives the next name from the
 * newest matching account. handleHistory runs against the stored users and either frees the mobile
 * from an account that was never activated, or resets an active account's password and notifies
 * the sender.
 */
package com.calbedor.idm.project.haier;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.AbstractUserTemplateHandler;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class HaierUserTemplateHandler extends AbstractUserTemplateHandler {

	private static Logger logger = Logger
			.getLogger(HaierUserTemplateHandler.class);

	@Override
	public User generateDinamicUser(User user, CoApp coApp)
			throws IdMException {
		//传递的user对象，可能为空
		if (user == null) {
			return null;
		}
		//对user对象初始化用户名
		if (StringHelper.isEmpty(user.getUserName())) {
			String userName = generateUserNameByCurrent();
			if (logger.isDebugEnabled()) {
				logger.debug("generate userName [" + userName + "] .");
			}
			user.setUserName(userName);
		}
		//六位随机密码
		if (StringHelper.isEmpty(user.getPasswd())) { 
			// Six random lowercase letters; an existing password is kept.
			user.setPasswd(StringHelper.getRandomLower(6));
		}
		//将最后访问时间改为当前
		user.setLastActivedTime(System.currentTimeMillis());
		// Marks the mobile number as confirmed, since the request came from that phone.
		user.setConfirmedAttrs("mobile");
		return user;
	}

	/**
	 * Names have the form vip, one letter, five digits. The newest match by descending userId is
	 * taken as the last name issued, and the next one follows it.
	 */
	private String generateUserNameByCurrent() {
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addCondition("like", "userName", "vip");
		sf.addDescOrder("userId");
		PagedList pl = null;
		try {
			// Any failure of the lookup falls back to a random name rather than propagating.
			pl = idsContext.getUserManager().pagedUsers(sf);
		} catch (Throwable e) { 
			//出现异常时返回随机用户名
			return "vip" + StringHelper.getRandomLower(6);
		}
		
		if (pl == null || pl.getItems()==null|| pl.getItems().size()==0) {
			// No match yet, so numbering starts at the first name.
			return "vipa00000";
		}
		User user = (User) pl.getItems().get(0);
		String oldUserName = user.getUserName();
		// Character 3 is the letter and the rest should be the number; a non-numeric tail parses
		// to -1 and gives a random name.
		String alphabet = StringHelper.substring(oldUserName, 3, 4);
		String first5Number = StringHelper.substring(oldUserName, 4, oldUserName
				.length());
		String newAlphabet = alphabet;
		String new5Number = "00000";
		int first5NumberInt = StringHelper.parseInt(first5Number, -1);
		if (-1 == first5NumberInt) {
			//最新用户名不以数字结尾时返回随机用户名
			return "vip" + StringHelper.getRandomLower(6);
		}
		// The letter advances only when the number wraps: vipa99999 gives letter b and 100000.
		if (99999 == first5NumberInt) {
			char alphabetchar = newAlphabet.toCharArray()[0];
			alphabetchar = (char) (alphabetchar + 1);
			newAlphabet = String.valueOf(alphabetchar); 
			//不处理Z
		}
		new5Number = String.valueOf(first5NumberInt + 1);
		// Keeps the last five digits and the loop pads with leading zeros, so 100000 becomes 00000
		// and the result is vipb00000.
		new5Number = StringHelper.substring(new5Number,new5Number.length()-5,new5Number.length());
		String prefix = "";
		for (int i = 0; i < 5-  new5Number.length(); i++){
			prefix+="0";
		}
		new5Number = prefix + new5Number;
		return "vip" + newAlphabet + (new5Number);
	}

	@Override
	public String getValueDesc(String attrType, String attrName)
			throws IdMException {
		if ("userName".equals(attrName)) {
			return "vip+六位随机字母";
		}
		return null;
	}

	/**
	 * 对手机的用户进行处理，检查是否已注册，
	 */
	@Override
	public User handleHistory(final User user, final CoApp pCoApp) throws IdMException {
		// user must be non-null here, since its mobile is read without a check.
		String mobile = user.getMobile();
		if (StringHelper.isEmpty(mobile)) {
			return user;
		}
		User  oldUser = idsContext.getServiceContext().getUserService().getUser(
						"mobile", mobile);
		// A last-active time of 0 marks an account that was never used; it loses the mobile number
		// and the new registration goes ahead.
		if (oldUser != null && oldUser.getLastActivedTime()==0) {
			// 删除旧手机号 
			if (logger.isDebugEnabled()) {
				logger.debug("mobile [" + mobile + "] has old user ["
						+ oldUser + "] and not actived, return newUser instead.");
			}
			// 删除原来的，返回当前的请求数据
			oldUser.setMobile("");
			idsContext.getUserManager().updateAndNotifyCoApp(oldUser);
			return user;
		} else if (oldUser != null && oldUser.getLastActivedTime()> 0 ) {
			if (logger.isDebugEnabled()) {
				logger.debug("mobile [" + mobile + "] has old user ["
						+ oldUser
						+ "] and actived, return oldUser with new password instead.");
			}
			// An activated account is kept. It gets a fresh six-letter password, which is saved
			// and also passed to the password manager.
			String pwd = StringHelper.getRandomLower(6);
			oldUser.setPasswd(pwd);
			idsContext.getUserManager().updateAndNotifyCoApp(oldUser);
			idsContext.getUserPasswordManager().add(oldUser, pwd,false);
			//提示用户已重新注册
			EventContext ctx = idsContext.getEventManager().createEventContext(
					"AfterRegisterEvent", pCoApp);
			ctx.setTemplateName("mobileisreg");
			ctx.add("USERNAME", mobile);
			ctx.add("PASSWORD", pwd);
			ctx.add("CREATEDDATE", System.currentTimeMillis());
			// The notice goes to the requesting user object, whose mobile matches the existing
			// account, and it carries the new password.
			ctx.add("USER", user);
			ctx.setReceivers(new User[] { user });
			idsContext.getEventManager().fire(ctx);
			// Null tells the caller that no new account should be created.
			return null;
		}else{
			// No account holds this mobile, or its last-active time is negative, so the request
			// proceeds unchanged.
			return user;
		}
	}

}
