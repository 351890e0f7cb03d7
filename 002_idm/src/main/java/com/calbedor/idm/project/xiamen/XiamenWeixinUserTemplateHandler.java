/*
 * Fills in a missing username and password on a user before it is added, and can swap the incoming
 * user for an existing one that has the same mobile number. Usernames come from a counter held in
 * the global config under sys.xiamen.register.weixin.username. Each new name is computed from the
 * last stored name and then written back as the new last name. The class lock keeps concurrent
 * callers in this JVM from reading the same stored value. handleHistory looks users up by mobile
 * through the user manager.
 */
package com.calbedor.idm.project.xiamen;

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

/**
 *  厦门微信UI，提供对动态生成UserName的支持。
 */ 
public class XiamenWeixinUserTemplateHandler extends AbstractUserTemplateHandler {
	
	private static Logger logger = Logger.getLogger(XiamenWeixinUserTemplateHandler.class);

	@Override
	public User generateDinamicUser(User user,CoApp currentCoapp) throws IdMException{
		if (StringHelper.isEmpty(user.getUserName())) {
			
			String userName;
			// The read, compute and write of the stored counter must happen as one step, or two
			// callers could get the same name; the lock is on the class, so it only spans one JVM.
			synchronized (XiamenWeixinUserTemplateHandler.class) {
				userName = generateUserNameByCurrent();
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("generate userName [").append(userName).append("] .").toString());
			}
			user.setUserName(userName);
		}
		if (StringHelper.isEmpty(user.getPasswd())) {
			// The generated password is getRandomLower(6) followed by getRandomNumber(2); a
			// password that is already set is kept.
			user.setPasswd(new StringBuilder(String.valueOf(StringHelper.getRandomLower(6))).append(StringHelper.getRandomNumber(2)).toString());
		}
				
		return user;
	}
	
	/**
	 * 根据当前最大的用户名获取下一个用户名
	 * sys.xiamen.register.weixin.username   wx_a00000到wx_z99999
	 * return wx_a00001之类
	 */
	private String generateUserNameByCurrent() {
		
		// 获取当前最大的用户名
		String lastUserName = idsContext.getGlobalConfigMgr().getConfigValue("sys.xiamen.register.weixin.username");
		// With no stored value, the first name is wx_a00000 and is also saved as the start value;
		// if the save fails it is only logged, and the name is still returned.
		if(StringHelper.isEmpty(lastUserName)) {
			// 初始化用户名
			try {
				idsContext.getGlobalConfigMgr().updateConfig("sys.xiamen.register.weixin.username", "wx_a00000");
			} catch (Throwable e) {
				logger.error("", e);
			}
			return "wx_a00000";
		}
		// 字符，数字部分
		String firstString = StringHelper.substring(lastUserName, 3, 4);
		String lastString = StringHelper.substring(lastUserName, 4, lastUserName.length());
		String newFirst = firstString;
		String newLast = "00000";
		
		// A numeric part that cannot be parsed gives -1, which resets the letter to "a"; -1 + 1 is
		// 0, so the result is wx_a00000.
		int seq = StringHelper.parseInt(lastString, -1);
		char ch = 'z';
		char nextCh = 'a';
		if(-1 == seq)
			newFirst = "a";
		// Rollover, e.g. wx_a99999: the letter moves to 'b', 99999 + 1 is 100000, the last five
		// characters give "00000", and the result is wx_b00000.
		if(99999 == seq) {
			ch = newFirst.toCharArray()[0];
			nextCh = (char) (ch + 1);
			newFirst = String.valueOf(nextCh);
		}
		newLast = ( seq + 1 ) + "";
		newLast = StringHelper.substring(newLast, newLast.length() - 5, newLast.length() );
		
		// 000000,00000要与上面相等
		String frontZeroStr = "";
		// Left-pads to five digits, e.g. seq 42 gives "43", which becomes "00043".
		for(int i = 0; i < 5 - newLast.length(); i++) {
			frontZeroStr += "0";
		}
		newLast = frontZeroStr + newLast;
		
		try {
			// The new name is stored as the latest one; a failed save is logged and the name is
			// still returned.
			idsContext.getGlobalConfigMgr().updateConfig("sys.xiamen.register.weixin.username", "wx_" + newFirst + newLast);
		} catch (Throwable e) {
			logger.error("lastUserName [vip" + newFirst + newLast + "]", e);
		}
		return "wx_" + newFirst + newLast;
	}
	
	/**
	 * 返回属性值的描述
	 */
	@Override
	public String getValueDesc(String attrType, String attrName) throws IdMException {
		// Only userName has a description; any other attribute gets null.
		if("userName".equals(attrName)) {
			return "wx+六位随机";
		}
		return null;
	}
	
	
	/**
	 * 处理历史用户数据。改防止历史用户丢失。
	 * 
	 * @param user 当前用户对象
	 * @param app 所属应用.
	 * 
	 */
	@Override
	public User handleHistory(User user,CoApp app) throws IdMException{
		//如果有多个具有相同手机号的场合，如何处理，都返回真实数值还是。
		String mobile = user.getMobile();
		// A user without a mobile number is returned unchanged.
		if (StringHelper.isEmpty(mobile)){
			return user;
		}
		//判断是否有相同mobile的用户，如果有，且已激活.则直接返回对象，不需要走add流程了
		//就是同样的mobile号的用户，只保留最初的那个
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("mobile", mobile);
		// When any user already has this mobile, the first one found is returned in place of the
		// incoming user. Its change logs are replaced by a single mobile entry whose before and
		// after values are the same number.
		List<User> users = idsContext.getUserManager().findByFilter(sf);
		User existUser = null;
		if (users!=null && users.size()>0){
			existUser = users.get(0);
		}
		
		if (existUser!=null){
			if (logger.isDebugEnabled()){
				logger.debug(new StringBuilder("mobile [").append(mobile)
				.append("] has old user [").append(existUser).append("] and actived, return oldUser with new password instead.").toString());
			}
			
			Map<String,AttributeChangeLog> changeLogs = new HashMap<String,AttributeChangeLog>();
			AttributeChangeLog changeLog = new AttributeChangeLog();
			changeLog.setAttrName("mobile");
			changeLog.setBeforeUpdateValueObject(mobile);
			changeLog.setAfterUpdateValueObject(mobile);
			changeLogs.put("mobile", changeLog);
			existUser.setChangeLogs(changeLogs);
			return existUser;
		}
		return user;
			
	}
}
