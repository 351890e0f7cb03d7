/*
 * Records which users may use which coApps as UserCoAppAssignment rows, and grants, checks, lists,
 * pages, updates and removes them through a database accessor. The accessor is taken from the
 * context only when start runs, so start must come before any other call. assign and
 * assignForCreator both go through hasAssigned(User, CoApp), so a user and coApp pair already
 * counted in storage is not saved again. Checks and deletes match rows on userId and coAppId,
 * while the string form of hasAssigned matches on userName, coAppName and optionally sourceName.
 */
package com.calbedor.idm.model.permission.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserCoAppAssignment;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.permission.manager.IUserCoAppAssignmentManager;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UserCoAppAssignmentManager implements IUserCoAppAssignmentManager,IContextModule {
	/**
	 * Null until start runs; every query and write below goes through it.
	 */
	private IDBAccessor dbAccessor = null;
	/**
	 * Context passed to the constructor; start reads the accessor from this field rather than from
	 * its own argument.
	 */
	private IDSContext idsContext = null;
	public UserCoAppAssignmentManager(IDSContext idsContext){
		this.idsContext = idsContext;
	}
	private Logger logger = Logger.getLogger(UserCoAppAssignmentManager.class);
	/**
	 * 批量分配权限
	 * 如果已经存在相关联的记录，则不重复分配权限
	 * 
	 * @param user
	 * @param coApps
	 * @throws IdMException
	 */
	public void assign(User user, List<CoApp> coApps)throws IdMException{
		// A null user, a null list or an empty list does nothing, so callers need not check before
		// calling.
		if(user == null || coApps == null || coApps.size()==0){
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("user [").append(user).append("] or coApps is null, so no need to assign coapps to user .").toString());
			}
			return;
		}
		
		// Read once before the loop; each new row copies the same user id, name and source, so
		// rows can later be matched by id or by name.
		int userId = user.getUserId();
		String userName = user.getUserName();
		String sourceName = user.getSourceName();
		boolean hasAssigned = false;
		UserCoAppAssignment uca = null;
		for(CoApp coApp :coApps){
			
			// Checked against storage for each coApp: for a list of three where the user already
			// holds the second, only the first and third are saved.
			hasAssigned = this.hasAssigned(user, coApp);
			if(hasAssigned){
				if(logger.isDebugEnabled()){
					logger.debug(new StringBuilder("User [").
							append(user).
							append("] has already have permission to CoApp [").
							append(coApp).append("], no need to assign again ,continue to next .").toString());
				}
				continue;
			}
			
			// A fresh object per coApp, since each save stores its own row.
			uca = new UserCoAppAssignment();
			uca.setUserId(userId);
			uca.setSourceName(sourceName);
			uca.setUserName(userName);
			uca.setCoAppId(coApp.getCoAppId());
			uca.setCoAppName(coApp.getCoAppName());
			
			this.dbAccessor.save(uca);
		}
		logger.debug(new StringBuilder("succeed to assign coApps[").append(coApps).append("] for user [").append(user).append("] .").toString());
	}
	
	/**
	 * 给应用的创建者分配应用的权限
	 * @param coApp
	 * @throws IdMException
	 */
	public void assignForCreator(CoApp coApp)throws IdMException{
		if(coApp==null){
			logger.warn("coapp is null, cannot assign its manager .");
			return;
		}
		// The creator is looked up by the name stored on the coApp, with an empty second argument;
		// if that lookup gives null, assign logs and returns without saving.
		User user = idsContext.getUserManager().findByName(coApp.getCreateOperator(),"");
		List<CoApp> apps = new ArrayList<CoApp>();
		// Wrapped in a one-element list so the creator goes through the same duplicate check as a
		// bulk assignment.
		apps.add(coApp);
		this.assign(user, apps);
	}
	
	/**
	 * 用户是否已经有coApp的权限
	 * @param user
	 * @param coApp
	 * @throws IdMException
	 */
	public boolean hasAssigned(User user, CoApp coApp)throws IdMException{
		// Null on either side reports no assignment rather than throwing.
		if(user==null || coApp==null){
			logger.info(new StringBuilder("user [").append(user).append("] or coApp [").
					append(coApp).append("] is null, so return false;").toString());
			return false;
		}
		SearchFilter sf= new SearchFilter();
		sf.addEqCondition("userId", user.getUserId());
		sf.addEqCondition("coAppId", coApp.getCoAppId());
		// Counts rows matching both ids; a count of 1 or more, such as 2 from a repeated grant,
		// means assigned.
		int total = this.dbAccessor.getCount(UserCoAppAssignment.class, sf);
		logger.debug(new StringBuilder("has [").append(total).append("] for user [").append(user).append("] and coApp [").append(coApp).append("]'s assignment. ").toString());
		if(total>0){
			return true;
		}
		return false;
	}
	
	/**
	 * 取得分页对象。
	 * @param sf
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedList(SearchFilter sf)throws IdMException{
		// A null filter becomes a new one with no conditions added before paging.
		if(sf==null){
			logger.info("searchFilter is null, set it as new searchFilter .");
			sf = new SearchFilter();
		}
		return this.dbAccessor.pagedObjs(UserCoAppAssignment.class, sf);
	}
	/**
	 * 当前用户是否有权限
	 * @param sourceName 用户来源
	 * @param userName 用户名
	 * @param coAppName 应用名称
	 * @return
	 * @throws IdMException
	 */
	public boolean hasAssigned(String sourceName, String userName,
			String coAppName) throws IdMException{
		// Matches by names rather than ids, and has no null guard of its own.
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", userName);
		sf.addEqCondition("coAppName", coAppName);
		// With an empty sourceName the source is not filtered, so a matching row from any source
		// counts.
		if(!StringHelper.isEmpty(sourceName)){
			sf.addEqCondition("sourceName", sourceName);
		}
		if(this.dbAccessor.getCount(UserCoAppAssignment.class, sf)>0){
			return true;
		}
		return false;
	}
	/**
	 * 列出用户的所有分配，不分页
	 * @param user
	 * @return
	 * @throws IdMException
	 */
	public List<UserCoAppAssignment> listAllAssignments(User user)throws IdMException{
		// Returns a new empty list for a null user so callers can iterate without a null check.
		if(user==null){
			logger.info("user is null, return new ArrayList.");
			return new ArrayList<UserCoAppAssignment>();
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userId", user.getUserId());
		return this.dbAccessor.findObjs(UserCoAppAssignment.class, sf);
	}
	
	
	/**
	 * 移除针对coApp的分配
	 * 
	 * @param coApp
	 * @throws IdMException
	 */
	public void remove(CoApp coApp)throws IdMException{
		if(coApp==null){
			logger.info("coapp is null while remove all userCoappAssignment for it .");
			return;
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("coAppId", coApp.getCoAppId());
		// Deletes every assignment of this coApp for all users; the returned count is only logged.
		int total = this.dbAccessor.bulkDelete(UserCoAppAssignment.class, sf);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("remove all userCoappAssignment for coapp [").
					append(coApp).append("], remove count [").append(total).append("]").toString());
		}
	}
	
	/**
	 * 移除针对user的分配
	 * @param user
	 * @throws IdMException
	 */
	public void remove(User user)throws IdMException{
		if(user==null){
			logger.info("user is null while remove all userCoappAssignment for it .");
			return;
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userId", user.getUserId());
		// Deletes every assignment held by this user across all coApps.
		int total = this.dbAccessor.bulkDelete(UserCoAppAssignment.class, sf);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("remove all userCoappAssignment for user [").
					append(user).append("], remove count [").append(total).append("]").toString());
		}
	}

	/**
	 * 取消用户对于应用的权限
	 * @param user
	 * @param coApp
	 * @throws IdMException
	 */
	public void remove(User user, CoApp coApp)throws IdMException{
		if(user==null || coApp==null){
			logger.info(new StringBuilder("user [").append(user).append("] or coApp [")
					.append(coApp).append("] is null, no remove .").toString());
			return;
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userId", user.getUserId());
		sf.addEqCondition("coAppId", coApp.getCoAppId());
		// Both ids must match, so only that pair's rows are deleted, including any duplicates.
		int total = this.dbAccessor.bulkDelete(UserCoAppAssignment.class, sf);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("remove  userCoappAssignment for user [").
					append(user).append("] on coapp [").append(coApp).append("], remove count [").append(total).append("]").toString());
		}
	}
	/**
	 * 更新坐席授权数据
	 * @param uca
	 * @throws IdMException
	 */
	public void update(UserCoAppAssignment uca)throws IdMException{
		// A null assignment is logged as an error and skipped rather than thrown.
		if(uca==null){
			logger.error("get UserCoAppAssignment is null, can not update!");
			return;
		}
		this.dbAccessor.update(uca);
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.IContextModule#start(com.calbedor.idm.model.IDSContext)
	 */
	public void start(IDSContext idsCtx) throws IdMException {
		// The only place dbAccessor is set, so this must run before any other method.
		this.dbAccessor = idsContext.getDbAccessor();
	}
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.IContextModule#getConsoleName()
	 */
	public String getConsoleName() {
		return("UserCoAppAssignmentManager");
	}
	/* (non-Javadoc)
	 * @see com.calbedor.idm.model.IContextModule#stop()
	 */
	public void stop() {
	}
}
