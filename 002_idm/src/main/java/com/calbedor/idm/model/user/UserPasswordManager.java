/*
 * Keeps a history of user passwords and checks a candidate password against recent entries. add
 * saves a UserPassword row stamped with the creation time and the user's current reset counter.
 * hasRepeat hashes the candidate with MD5 and counts history rows for the same user whose counter
 * lies within the last N resets. Both use the IDBAccessor taken from the context in the
 * constructor; start and stop do nothing.
 */
package com.calbedor.idm.model.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserPassword;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.security.MD5Encryption;

import org.apache.log4j.Logger;

public class UserPasswordManager implements IUserPasswordManager, IContextModule {

	private static final Logger logger = Logger.getLogger(UserPasswordManager.class);

	private IDBAccessor dbAccessor;

	private IDSContext idsCtx;

	public UserPasswordManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
		this.idsCtx = idsCtx;
	}

	public void start(IDSContext idsCtx) throws IdMException {
	}

	public void stop() {

	}

	public void add(User user, String password, boolean isAdminOperation) throws IdMException {

		if (user == null || StringHelper.isEmpty(password)) {
			logger.warn("user [" + user + "] or password is null, return and no add .");
			return;
		}
		// An id of 0 means the user has no stored row yet, so history is written only for users
		// that have already been saved.
		if (user.getUserId() == 0) {
			logger.error("user [" + user + "]'s id is 0, cannot add this to db .");
			return;
		}
		UserPassword userPassword = new UserPassword();
		userPassword.setUserId(user.getUserId());
		userPassword.setUserName(user.getUserName());
		// The value is stored exactly as passed; hasRepeat compares rows against the MD5 of
		// plaintext, so a match needs this value to be that same MD5 form.
		userPassword.setPassword(password);

		userPassword.setCreatedTime(System.currentTimeMillis());
		// The reset counter saved here is the field that hasRepeat's window filters on.
		userPassword.setPasswordResetTimes(user.getPasswordResetTimes());

		dbAccessor.save(userPassword);

	}

	public boolean hasRepeat(User user, String password, int times) throws IdMException {
		if (user == null) {
			logger.warn("user [" + user + "]  is null, return false .");
			return false;
		}
		// New users have no history, so the check is skipped.
		if (user.isNew()) {
			if (logger.isDebugEnabled()) {
				logger.debug("this is a new user [" + user + "], no need to check repeat .return false.");
			}
			return false;
		}

		// A times of 0 falls back to the "sys.user.pwd.unique.times" setting, which defaults to 1.
		if (times == 0) {
			times = idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.user.pwd.unique.times", 1);
		}
		int totalPasswordResetTimes = user.getPasswordResetTimes();

		String encryptPassword = new MD5Encryption().encrypt(password);

		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userId", user.getUserId());
		// Window example: with 10 resets and times 3, the condition is passwordResetTimes > 7, so
		// only rows stamped 8, 9 or 10 are counted.
		sf.addCondition(">", "passwordResetTimes", totalPasswordResetTimes - times);
		sf.addEqCondition("password", encryptPassword);

		int total = dbAccessor.getCount(UserPassword.class, sf);

		if (logger.isDebugEnabled()) {
			logger.debug("user [" + user + "] 's password has appear [" + total + "] times and user has changed password [" + totalPasswordResetTimes + "] times .System's setting times is [" + times + "]");
		}

		// One matching row in the window is enough to report a repeat.
		if (total > 0) {
			return true;
		} else {
			return false;
		}

	}

	public String getConsoleName() {
		return this.getClass().getSimpleName();
	}

}
