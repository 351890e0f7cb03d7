/*
 * Each call fetches the needed manager from IDSContext again, so the context reference is the only
 * state kept here. Only a few methods add logic of their own: the name check before saving an
 * application, the salted password comparison, and the log query conditions. Those conditions are
 * built once in logFilter and shared by findLogs and totalLogs, so a page and its count always use
 * the same filter.
 */
package com.calbedor.idm.model.service;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.LogRecord;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.coapp.ICoAppManagerListener;
import com.calbedor.idm.model.listener.IListener;
import com.calbedor.idm.model.listener.ListenerController;
import com.calbedor.idm.model.service.user.SearchItems;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.security.DataSecurityFactory;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;
import java.util.List;

/**
 * 控制台和Remote API使用的门面: 协作应用、用户、SSO会话和审计日志的常用操作, 委托给IDSContext中的各管理器.
 */
public class UIService {

	private final IDSContext idsCtx;

	public UIService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	//============================================
	// 协作应用
	//============================================

	/** 保存新的协作应用, 放入缓存并通知协作应用监听者 */
	public void addCoApp(CoApp coApp) throws IdMException {
		// A name that is already taken is rejected with code -6 before anything is saved.
		if (idsCtx.getCoAppManager().findCoAppByName(coApp.getCoAppName()) != null) {
			throw new IdMException(-6, "应用名称[" + coApp.getCoAppName() + "]已被占用");
		}
		idsCtx.getDbAccessor().save(coApp);
		idsCtx.getCoAppManager().findCoAppByName(coApp.getCoAppName());
		// Listeners get the caller's object after the save, one at a time; an exception from one
		// listener stops the loop, so later listeners are not notified.
		for (IListener listener : ListenerController.getInstance(ICoAppManagerListener.class).getListeners()) {
			((ICoAppManagerListener) listener).appAdded(coApp);
		}
	}

	public void updateCoApp(CoApp coApp) throws IdMException {
		idsCtx.getCoAppManager().update(coApp);
	}

	public CoApp findCoAppById(int coAppId) {
		return idsCtx.getCoAppManager().findCoAppById(coAppId);
	}

	public CoApp findCoAppByName(String coAppName) {
		return idsCtx.getCoAppManager().findCoAppByName(coAppName);
	}

	public int totalCoApps() {
		return idsCtx.getCoAppManager().getAllCoApps().size();
	}

	//============================================
	// 用户
	//============================================

	public User findUserByName(String userName) throws IdMException {
		return idsCtx.getUserManager().findByName(userName);
	}

	public User findUserByCAStr(String caStr) throws IdMException {
		return idsCtx.getUserManager().findByCAStr(caStr);
	}

	/** 用户不存在时返回false */
	public boolean deleteUserByName(String userName) throws IdMException {
		// The existence check and the removal are separate calls, so false only covers a user that
		// was missing at the time of the check.
		if (findUserByName(userName) == null) {
			return false;
		}
		idsCtx.getUserManager().removeUserByName(userName);
		return true;
	}

	/** 保存修改后的用户并通知各协作应用 */
	public void updateUserExactly(User originUser, User editedUser) throws IdMException {
		// Notification here goes through the user manager, while the coAppName variant below goes
		// through the user service in ServiceContext.
		idsCtx.getUserManager().updateAndNotifyCoApp(editedUser);
	}

	/** 保存修改后的用户, 通知除发起修改的应用coAppName以外的协作应用 */
	public void updateUserExactlyWithCoAppName(User originUser, User editedUser, String coAppName)
			throws IdMException {
		// The request context is fetched here from RequestContext rather than passed in by the
		// caller.
		idsCtx.getServiceContext().getUserService().updateUserAndFilter(editedUser,
				RequestContext.getLocalRequestContext(), coAppName);
	}

	/** 密码是否与用户的密码一致(以用户的salt加密后比较) */
	public boolean canPassLogin(User user, String password) {
		// A null user or null password gives false instead of throwing.
		if (user == null || password == null) {
			return false;
		}
		return EncryptUtil.encrypt(password, user.getSalt()).equals(user.getEncryptPasswd());
	}

	//============================================
	// SSO会话
	//============================================

	public int totalGlobalSessions() {
		return idsCtx.getSSOSessionManager().totalSSOSessions();
	}

	public int totalGuestSessions() {
		return idsCtx.getSSOSessionManager().totalGuestSessions();
	}

	public PagedList findSSOSessions(String userName, String ssoId, String clientIP, String coAppName, int startPos,
			int maxResult) {
		return idsCtx.getSSOSessionManager().getSessionDatabase().findSSOSessions(userName, ssoId, clientIP, coAppName,
				startPos, maxResult);
	}

	public ISSOSession findGlobalSessionById(String gSessionId) {
		return idsCtx.getSSOSessionManager().findByGlobalId(gSessionId);
	}

	/** 注销该SSO会话 */
	public boolean removeGlobalSessionById(String gSessionId) {
		ISSOSession ssoSession = findGlobalSessionById(gSessionId);
		// Thanks to the short-circuit, logout runs only for an existing session, and an unknown id
		// returns false.
		return ssoSession != null && idsCtx.getSSOSessionManager().logout(ssoSession.getId());
	}

	//============================================
	// 日志
	//============================================

	public void log(byte logType, String userName, String msg, String hostIP, String idsSess) {
		// This variant always records result 0 and no application name; the last three arguments
		// stay null.
		idsCtx.getLogManager().log(msg, userName, logType, hostIP, idsSess, 0, null, null, null);
	}

	public void log(byte logType, String userName, String msg, String hostIP, String idsSess, String coAppName,
			boolean success) {
		// Success maps to result 0 and failure to -1, the same codes that findLogs can select
		// through logResult.
		idsCtx.getLogManager().log(msg, userName, logType, hostIP, idsSess, success ? 0 : -1, coAppName, null, null);
	}

	/** 日志的签名是否有效(未被篡改) */
	public boolean isTrusty(LogRecord logRecord) {
		// The record checks itself against the default instance that DataSecurityFactory returns.
		return logRecord.verify(DataSecurityFactory.getDefaultDataSecurity());
	}

	/**
	 * 按条件查找日志, 按时间倒序; logType不大于0、logResult为-2、其它条件为空时不作限制; propName为日志的属性名.
	 * maxResult为-1时取全部.
	 */
	public List findLogs(Date beginDate, Date endDate, byte logType, String userName, String likeMsg,
			String coAppName, int logResult, String propName, String propValue, int startPos, int maxResult)
			throws IdMException {
		SearchFilter sf = logFilter(beginDate, endDate, logType, userName, likeMsg, coAppName, logResult, propName,
				propValue);
		// A negative start position is raised to 0, while maxResult is passed on unchanged, so -1
		// still means all rows.
		sf.setStartPos(Math.max(startPos, 0));
		sf.setMaxResults(maxResult);
		// Only the page query adds an order; totalLogs shares the same filter but needs no order
		// to count.
		sf.addDescOrder("logTime");
		return idsCtx.getDbAccessor().findObjs(LogRecord.class, sf);
	}

	public int totalLogs(Date beginDate, Date endDate, byte logType, String userName, String likeMsg,
			String coAppName, int logResult, String propName, String propValue) throws IdMException {
		return idsCtx.getDbAccessor().getCount(LogRecord.class,
				logFilter(beginDate, endDate, logType, userName, likeMsg, coAppName, logResult, propName, propValue));
	}

	private static SearchFilter logFilter(Date beginDate, Date endDate, byte logType, String userName,
			String likeMsg, String coAppName, int logResult, String propName, String propValue) {
		SearchFilter sf = new SearchFilter();
		// With both dates the filter is a between range on logTime. With only one date it is a
		// single >= or <= bound, for example logTime >= beginDate. With neither date there is no
		// time limit.
		if (beginDate != null && endDate != null) {
			sf.addBetweenCondition("logTime", beginDate, endDate);
		} else if (beginDate != null) {
			sf.addCondition(">=", "logTime", beginDate);
		} else if (endDate != null) {
			sf.addCondition("<=", "logTime", endDate);
		}
		// A logType of 0 or less adds no type condition.
		if (logType > 0) {
			sf.addEqCondition("logType", logType);
		}
		if (!StringHelper.isEmpty(userName)) {
			sf.addEqCondition("userName", userName);
		}
		if (!StringHelper.isEmpty(likeMsg)) {
			// The text is wrapped in % on both sides, so any message containing it matches.
			sf.addCondition("like", "msg", "%" + likeMsg + "%");
		}
		if (!StringHelper.isEmpty(coAppName)) {
			sf.addEqCondition("coApp", coAppName);
		}
		// -2 stands for any result, so both 0 and -1 as written by log() can be selected.
		if (logResult != -2) {
			sf.addEqCondition("result", logResult);
		}
		// 属性名写入查询语句, 只接受字母
		if (!StringHelper.isEmpty(propName) && propName.matches("[A-Za-z]+") && propValue != null) {
			sf.addEqCondition(propName, propValue);
		}
		return sf;
	}

	/** 按条件(userName、coApp、hostIP、logType相等, msg包含)分页查找日志, 按时间倒序 */
	public PagedList pagedUsersAccessDynamil(SearchItems searchItems, int startPos, int maxResult) {
		// Paging comes from newSearchFilter here, whereas findLogs sets start and size after
		// building its conditions.
		SearchFilter sf = SearchFilter.newSearchFilter(startPos, maxResult);
		String[] eqNames = { "userName", "coApp", "hostIP" };
		for (String name : eqNames) {
			// Missing items default to an empty string, and blank or whitespace-only values add no
			// condition.
			String value = searchItems.getSearchItemValue(name, "").trim();
			if (value.length() > 0) {
				sf.addEqCondition(name, value);
			}
		}
		String logType = searchItems.getSearchItemValue("logType", "").trim();
		// Only one or two digits pass, for example 7 or 12; 123 or abc add no type filter, so
		// Byte.valueOf only ever sees values up to 99.
		if (logType.matches("\\d{1,2}")) {
			sf.addEqCondition("logType", Byte.valueOf(logType));
		}
		String msg = searchItems.getSearchItemValue("msg", "").trim();
		if (msg.length() > 0) {
			sf.addCondition("like", "msg", "%" + msg + "%");
		}
		sf.addDescOrder("logTime");
		return idsCtx.getDbAccessor().pagedObjs(LogRecord.class, sf);
	}
}
