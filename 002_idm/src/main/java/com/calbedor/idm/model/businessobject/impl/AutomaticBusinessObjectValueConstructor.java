/*
 * Runs a constructor on its own background thread, which repeats a full pass over the user table
 * until stopped. start initialises the base and then launches FetchUserThread, which calls execute
 * and sleeps between passes. execute pages through users 1000 at a time, filtered by the
 * definition's extra user names and mode, passes each page to the fetcher and saves the results
 * through update. The threadStart flag, cleared by stop, ends both the thread loop and the paging
 * loop.
 */
package com.calbedor.idm.model.businessobject.impl;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.businessobject.AbstractBusinessObjectValueConstructor;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 单线程从头到尾的执行
 *
 */
public class AutomaticBusinessObjectValueConstructor extends AbstractBusinessObjectValueConstructor {
	
	public static String NAME = "基于线程指定执行的身份来源构造器";
	public Thread fetchUserThread = null;
	private static Logger logger = Logger.getLogger(AutomaticBusinessObjectValueConstructor.class);
	/**
	 * Read by both the thread loop and the paging loop. It is set true before the thread starts,
	 * so run does not exit at once.
	 */
	private boolean threadStart = false;
	/**
	 * Set in start to the same context that the inherited field holds.
	 */
	private IDSContext idsCtx;

	public void start(IDSContext idsCtx, BusinessObjectValueConstructorDefinition definition) throws IdMException {
		// The base start must finish first, because the thread uses the fetcher and definition it
		// sets up.
		super.start(idsCtx, definition);
		this.idsCtx = idsCtx;
		threadStart = true;
        fetchUserThread = new FetchUserThread();
        fetchUserThread.setName(this.getClass().getSimpleName());
        fetchUserThread.start();

	}
	
	@Override
	public void stop() {
		logger.info("================================begin to stop.============================================");
		super.stop();
		threadStart = false;
		if(fetchUserThread != null){
			// The interrupt wakes a sleeping loop, which then ends on the cleared flag.
			fetchUserThread.interrupt();
			fetchUserThread = null;
		}
		logger.info("================================end to stop.============================================");
	}
	
	
	/**
	 * 线程类
	 *
	 */
	class FetchUserThread extends Thread{
		@Override
		public void run() {
			logger.info("begin to start execute.threadStart :" + threadStart);
			while (threadStart) {
				try {
					// Exceptions from a pass are logged, so one failed pass does not end the
					// thread.
					AutomaticBusinessObjectValueConstructor.this.execute();
				} catch (Throwable e) {
					logger.error("", e);
				}
				
				try {
					// The mode is read after each pass from the refreshed definition. Include
					// waits 30,000 ms; otherwise the thread waits 24*60*60*1000 = 86,400,000 ms,
					// one day.
					if("include".equals(getMode())){
						Thread.sleep(30*1000);
					}else{
						Thread.sleep(24*60*60*1000);
					}
				} catch (Throwable e) {
					logger.error("", e);
				}
			}
		}
	}
	
	@Override
	public String getDesc() {
		return "基于线程自动执行的BOValueConstructor";
	}

	
	/**
	 * 具体的执行
	 */
	public void execute() {
		//刷新
		super.execute();
		logger.info("================================begin to execute.============================================");
		
		//分页从数据库取回bo
		int page = 0;
		SearchFilter sf = null;
		while(threadStart){
			
			//每次循环都刷新一下.
			this.refreshMemoObjs();
			
			List userNames = this.getExtraUserNames();
			// The offset is page*1000 with 1000 rows per page, so page 2 reads rows 2000 to 2999.
			sf = SearchFilter.newSearchFilter(page * 1000, 1000);
			// With no extra names there is no name condition, so every user is paged whatever the
			// mode.
			if(userNames.size() > 0){
				String[] userNameArray =(String[]) userNames.toArray(new String[userNames.size()]);
				if("include".equals(getMode())){
					sf.addCondition("in", "userName",userNameArray );
				}else {
					sf.addCondition("NOT IN", "userName",userNameArray );
				}
			}
			// Users with the most recent lastLoginDate are processed first.
			sf.addDescOrder("lastLoginDate");
			//从表中取回分页对象
			PagedList pl = null;
			try {
				pl = idsCtx.getUserManager().pagedUsers(sf);
				if( logger.isDebugEnabled()){
					logger.debug(" total in all: "+pl.getItemTotal());
				}
			} catch (Throwable e) {
				logger.error("", e);
			}
			// A failed query leaves pl null and ends the pass in the same way as an empty page.
			if(pl == null || pl.getThisPageTotal() == 0){
				logger.info("============================================currentPageTotal is 0 or pl is null, end execute============================================ ");
				break;
			}
			
			//将分页取回的bo放入fetcher取身份并更新用户。
			if (pl != null && pl.getThisPageTotal() > 0) {
				long beginTime = System.currentTimeMillis();
				List<ICustomFieldBusinessObject> users = null;
				try {
					// If the fetch throws, users stays null and update returns without saving.
					users = fetcher.fetch(
							pl.getItems(),
							customFields);
				} catch (Throwable e) {
					logger.error("", e);
				}
				
				try {
					update(users);
				} catch (Throwable e) {
					logger.error("", e);
				}
				long endTime = System.currentTimeMillis();
				logger.info("finish to fecher and update 1000 users, total :[" +pl.getItemTotal()+"], now page: [" + page + "], already handled size [" + ((page + 1) * 1000)
						+ "] , cost time [" + (endTime - beginTime) + "ms] .");
			}

			// Advances even after a failed fetch or update, so a bad page is skipped rather than
			// retried.
			page++;

		}

	}

}
