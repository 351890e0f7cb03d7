/*
 * Queues users as they log in and fills in their business-object values in the background. onEvent
 * puts each qualifying login user on a shared concurrent queue. Ten pooled workers, started by
 * start, each call execute about every five seconds to drain that queue in batches through fetcher
 * and update. The flag threadStart gates both sides: start sets it before submitting the workers,
 * and stop clears it so that the workers leave their loops and new logins are no longer queued.
 */
package com.calbedor.idm.model.businessobject.impl;

import com.calbedor.idm.data.bo.BusinessObjectValueConstructorDefinition;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.event.IEventListener;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.businessobject.AbstractBusinessObjectValueConstructor;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class TriggeredBusinessObjectValueConstructor extends AbstractBusinessObjectValueConstructor implements IEventListener {

	public static String NAME = "用户登录后即时触发执行的身份来源构造器";
	/**
	 * Read by the event handler and by every worker loop, and true only between start and stop.
	 */
	private boolean threadStart = false;
	private static Logger logger = Logger.getLogger(TriggeredBusinessObjectValueConstructor.class);
	// 需要查询的对象总队列
	private Queue<ICustomFieldBusinessObject> queueObjects = new ConcurrentLinkedQueue<ICustomFieldBusinessObject>();
	// 固定大小的线程池
	private ExecutorService executorService;

	@Override
	public void start(IDSContext idsCtx, BusinessObjectValueConstructorDefinition definition) throws IdMException {
		super.start(idsCtx, definition);
		// Registers for login events; a second registration of this instance is ignored by the
		// event manager. Logins are queued only while the workers are flagged to run.
		idsCtx.getEventManager().registerListener("AfterLoginEvent", this);
		this.idsCtx = idsCtx;
		threadStart = true;
		// 设置线程池
		executorService = Executors.newFixedThreadPool(10);
		for (int i = 0; i < 10; i++) {
			Thread fetchUserThread = new FetchUserThread();
			fetchUserThread.setName("TRSIDS.TriggeredBOConstructor_" + i);
			executorService.execute(fetchUserThread);
		}
	}

	@Override
	public void stop() {
		logger.info("================================begin to stop.============================================");
		super.stop();
		// Clearing the flag ends each worker after its current pass and sleep. shutdown then lets
		// those running tasks finish rather than interrupting them, and the null check makes a
		// second stop do nothing.
		this.threadStart = false;
		if (executorService != null) {
			executorService.shutdown();
			executorService = null;
		}
		logger.info("================================end to stop.============================================");
	}

	@Override
	public String getDesc() {
		return "用户登录后即时触发执行的BOValueConstructor";
	}

	@Override
	public void execute() {
		super.execute();

		logger.info("================================begin to execute.============================================");

		while(!queueObjects.isEmpty()) {
			List<ICustomFieldBusinessObject> objs = new ArrayList<ICustomFieldBusinessObject>();
            // Takes up to 20 objects per batch, so 45 queued objects go out as 20, 20 and 5.
            // Several workers poll the same queue, so poll may return null once another worker has
            // emptied it, and those nulls are skipped, which can leave a batch short or empty.
            for (int i = 0; i < 20; i++) {
                    ICustomFieldBusinessObject object = queueObjects.poll();
                    if (object != null) {
                            objs.add(object);
                    }
            }
			try {
				refreshMemoObjs();
				fetcher.fetch(objs, customFields);
			} catch(Throwable e) {
				logger.error("failed to fetch objs .", e);
				// A batch whose fetch fails is logged and dropped rather than put back, and update
				// is not called for it.
				continue;
			}
			if(logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("finish to fetch objs [").append(objs).append("].").toString());
			}
			try {
				this.update(objs);
			} catch(Throwable e) {
				logger.error("failed to update objs .", e);
			}
			if(logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("finish to update objs [").append(objs).append("].").toString());
			}
		}

		logger.info("================================end to execute.============================================");
	}

	class FetchUserThread extends Thread {
        public void run() {
                logger.info(new StringBuilder("begin to start execute.threadStart :").append(threadStart).toString());
                // Each pass drains the queue and then sleeps five seconds; errors from either step
                // are logged so that one failure does not end the worker.
                while(threadStart) {
                        try {
                        	execute();
                        } catch (Throwable e) {
                                logger.error("", e);
                        }
                        try {
                                Thread.sleep(5 * 1000);
                        } catch (Throwable e) {
                                logger.error("", e);
                        }
                }
        }
	}

	@Override
	public void onEvent(EventContext context) throws Exception {
		if (context == null) {
			logger.warn("eventCtx is null");
			return;
		}
		// Logins that arrive before start or after stop are ignored, so the queue does not grow
		// while no workers are draining it.
		if (!threadStart) {
			return;
		}
		if ("AfterLoginEvent".equals(context.getEventName())) {
			String coAppName = (String) context.get("coAppName");
			// Only logins whose coAppName is exactly "ids" are handled; a null or any other name
			// returns here.
			if(!"ids".equals(coAppName)) {
				logger.info(new StringBuilder("coapp [").append(coAppName).append("] is not ids . no need to handle user .").toString());
				return;
			}
			this.refreshMemoObjs();
			Object userObj = context.get("user");
			User user = null;
			// When the event carries no user object, the user is looked up by the event's userName
			// entry, and a lookup that finds nobody ends handling just below.
			if(null == userObj) {
				String userName = (String) context.get("userName");
				user = idsCtx.getUserManager().findByName(userName, "");
			} else {
				user = (User) userObj; 
			}
			if(null == user)
				return;
	
			boolean userNameInTheList = getExtraUserNames().contains(user.getUserName());
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("user: ").append(user).append("; usersInTheList: ").append(userNameInTheList)
						.toString());
			}
			// The mode decides queueing. With extra user names [alice], exclude mode queues bob
			// but not alice, include mode queues alice but not bob, and any other mode value
			// queues nobody.
			if ("exclude".equals(getMode())
					&& !userNameInTheList) {
				queueObjects.add(user);
				if (logger.isDebugEnabled()) {
					logger
							.debug(new StringBuilder(
									"running exclude mode,   user not in the list, so add to queueObjects, user:  [")
									.append(user).append("].").toString());
				}
			}
			if ("include".equals(getMode())
					&& userNameInTheList) {
				queueObjects.add(user);
				if (logger.isDebugEnabled()) {
					logger
							.debug(new StringBuilder(
									"running include mode,   user in the list, so add to queueObjects, user:  [")
									.append(user).append("].").toString());
				}
			}
		}
	}

	@Override
	public boolean acceptEvent(String eventName) {
		if ("AfterLoginEvent".equals(eventName)) {
			return true;
		}
		return false;
	}
}
