/*
 * Caches user templates in memory, keyed by operator type and operator name joined with "_", and
 * writes them through to the database. start launches a background thread that reloads every
 * template and swaps in a freshly built map every 300000 ms, which is five minutes. add and update
 * save to the database and also put into the current map. find reads only the map, so a template
 * becomes visible after add, update or the next reload. The flag and the map are static, so every
 * instance shares them.
 */
package com.calbedor.idm.model.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.IUserTemplateHolder;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 描述:维护用户模板
 */
public class UserTemplateManager implements IUserTemplateManager, IContextModule {
	private IDBAccessor dbAccessor;

	private static Logger logger = Logger.getLogger(UserTemplateManager.class);

	public UserTemplateManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
	}

	private Thread reloadTemplateThread = null;

	/**
	 * Read by the reload loop on each pass; stop sets it and start resets it.
	 */
	private static boolean threadDown = false;
	/**
	 * UserTemplate的容器对象
	 */
	private static Map<String, UserTemplate> userTemplateMap = new HashMap<String, UserTemplate>();

	public void start(IDSContext idsCtx) throws IdMException {
		threadDown = false;
		// Each call to start creates a new thread, and reloadTemplateThread keeps only the latest
		// one for stop to interrupt.
		Thread reloadTemplate = new ReloadTemplateThread();
		reloadTemplate.setName("TRSIDS_USERTEMPLATE_Thread");
		reloadTemplate.start();
		reloadTemplateThread = reloadTemplate;

	}

	public String getConsoleName() {
		return this.getClass().getSimpleName();

	}

	/**
	 * 每隔五分钟从数据库重新加载用户模板
	 */
	class ReloadTemplateThread extends Thread {
		@SuppressWarnings("unchecked")
		public void run() {
			while (!threadDown) {
				// A fresh map is filled on each pass and then replaces the shared one in a single
				// assignment.
				Map<String, UserTemplate> localMap = new HashMap<String, UserTemplate>();
				try {
					List<UserTemplate> list = (List<UserTemplate>) dbAccessor.list(UserTemplate.class);
					if (list != null && list.size() > 0) {
						for (UserTemplate userTemplate : list) {
							// Key example: type "group" and name "admins" give "group_admins";
							// when two rows share a key, the later one wins.
							localMap.put(userTemplate.getOperatorType() + "_" + userTemplate.getOperatorName(), userTemplate);
						}

					}
				} catch (Throwable e) {
					logger.error("failed to list userTemplate, localmap [" + localMap + "]", e);
				}

				// This also runs after a failed list call, so an error leaves the cache holding
				// the partial or empty localMap until the next pass.
				userTemplateMap = localMap;

				try {
					sleep(300000);

				} catch (Throwable e) {
					logger.error("failed to sleep, localmap [" + localMap + "], memoryMap [" + userTemplateMap + "].", e);
					// An interrupt during the sleep, as sent by stop, ends the loop here even if
					// threadDown were still false.
					break;
				}
			}
		}
	}

	public void stop() {
		threadDown = true;
		userTemplateMap.clear();
		if (reloadTemplateThread != null) {
			reloadTemplateThread.interrupt();
		}
	}

	public void add(IUserTemplateHolder userTemplateHolder, UserTemplate template) throws IdMException {
		if (userTemplateHolder == null) {
			logger.error("userTemplateHolder [" + userTemplateHolder + "] is null, return do nothing .");
			return;
		}
		this.add(userTemplateHolder.getType(), userTemplateHolder.getName(), template);
	}

	public void add(String operatorType, String operatorName, UserTemplate template) throws IdMException {
		// Only operatorName is checked; a null operatorType still works and gives a key starting
		// with "null_".
		if (template == null || StringHelper.isEmpty(operatorName)) {
			logger.error("template [" + template + "] or operatorName [" + operatorName + "] is null, return do nothing .");
			return;
		}
		template.setOperatorName(operatorName);
		template.setOperatorType(operatorType);
		dbAccessor.save(template);
		// Putting the template into the map at once lets find return it before the next reload.
		userTemplateMap.put(operatorType + "_" + operatorName, template);
	}

	public UserTemplate find(String operatorType, String operatorName) throws IdMException {

		// Returns null when nothing has been added or reloaded under this key.
		return userTemplateMap.get(operatorType + "_" + operatorName);
	}

	public UserTemplate find(IUserTemplateHolder userTemplateHolder) throws IdMException {
		if (userTemplateHolder == null) {
			logger.error("userTemplateHolder is null, return null.");
			return null;
		}
		return this.find(userTemplateHolder.getType(), userTemplateHolder.getName());
	}

	public void update(UserTemplate userTemplate) throws IdMException {
		dbAccessor.update(userTemplate);
		// The key comes from the template's own fields, so it must already carry its operator type
		// and name.
		userTemplateMap.put(userTemplate.getOperatorType() + "_" + userTemplate.getOperatorName(), userTemplate);
	}
}
