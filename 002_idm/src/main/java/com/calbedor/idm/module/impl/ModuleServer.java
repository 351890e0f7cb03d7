/*
 * Reads module rows from the database and sorts them by load index. For each auto-start row it
 * creates the named class, starts it with this server as host, and stores the start time. Started
 * modules are kept in start order so stop can shut them down last-first. start, stop and
 * getModules share that list under this object's lock.
 */
package com.calbedor.idm.module.impl;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.RDBModule;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.module.IModule;
import com.calbedor.idm.module.IModuleServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 按loadIndex顺序启动RDBModule表中autoStart的模块, 关闭时逆序停止.
 */
public class ModuleServer implements IModuleServer {

	private static final Logger LOG = Logger.getLogger(ModuleServer.class);

	private final IDSContext idsCtx;

	private final List<IModule> modules = new ArrayList<IModule>();

	public ModuleServer(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public synchronized void start() throws IdMException {
		// Copied into a new list so sorting does not reorder the list the accessor returned.
		List<RDBModule> rows = new ArrayList<RDBModule>(idsCtx.getDbAccessor().list(RDBModule.class));
		Collections.sort(rows, new Comparator<RDBModule>() {
			public int compare(RDBModule a, RDBModule b) {
				// Ascending load index; e.g. rows with indexes 3, 1, 2 start as 1, 2, 3.
				return a.getLoadIndex() - b.getLoadIndex();
			}
		});
		for (RDBModule row : rows) {
			if (!row.isAutoStart()) {
				continue;
			}
			try {
				// The class needs an accessible no-arg constructor and must implement IModule, or
				// the cast fails.
				IModule module = (IModule) Class.forName(row.getModuleClass()).newInstance();
				module.start(this);
				// Added only after start returns, so a module whose start throws is never stopped
				// later.
				modules.add(module);
				row.setLastStartedTime(new Date());
				idsCtx.getDbAccessor().update(row);
				LOG.info("module [" + row.getModuleClass() + "] started.");
			} catch (Exception e) {
				// A failure for one row is logged and the loop moves on to the next row.
				LOG.error("fail to start module [" + row.getModuleClass() + "]", e);
			}
		}
	}

	public synchronized void stop() {
		for (int i = modules.size() - 1; i >= 0; i--) {
			modules.get(i).stop();
		}
		modules.clear();
	}

	@Override
	public synchronized List getModules() {
		// Returns a copy so callers can iterate without holding the lock.
		return new ArrayList<IModule>(modules);
	}

	@Override
	public IdentityServer getIdentityServer() {
		return idsCtx.getServer();
	}

	@Override
	public IDSContext getContext() {
		return idsCtx;
	}
}
