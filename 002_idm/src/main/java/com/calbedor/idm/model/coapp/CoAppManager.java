/*
 * Keeps an in-memory registry of collaborating applications keyed by name, loaded from the
 * database at start and on reload. Single lookups fall back to the database and cache what they
 * find. update writes both the database and the cache. ICoAppManagerListener listeners from
 * ListenerController hear of reloads and updates. Per-IP connection nodes are created on first use
 * and carry runtime connection times.
 */
package com.calbedor.idm.model.coapp;

import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppNode;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.listener.IListener;
import com.calbedor.idm.model.listener.ListenerController;
import com.calbedor.idm.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 协作应用注册表: 启动时从数据库载入全部协作应用并缓存(协作应用对象上的运行时连接信息只存于缓存),
 * 缓存中没有的应用到数据库中查找; 按客户端IP记录各协作应用的连接节点.
 */
public class CoAppManager {

	private static final Logger LOG = Logger.getLogger(CoAppManager.class);

	private final IDSContext idsCtx;

	/** 应用名 -> 协作应用, 按数据库中的顺序; 变更时整体替换 */
	private volatile Map<String, CoApp> coApps = Collections.emptyMap();

	/** 应用名@客户端IP -> 连接节点 */
	private final Map<String, CoAppNode> nodes = new ConcurrentHashMap<String, CoAppNode>();

	public CoAppManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() throws IdMException {
		reload();
	}

	/** 从数据库重新载入全部协作应用 */
	public synchronized void reload() throws IdMException {
		// LinkedHashMap keeps database order; a repeated name keeps the later object at the
		// earlier position.
		Map<String, CoApp> loaded = new LinkedHashMap<String, CoApp>();
		for (Object coApp : idsCtx.getDbAccessor().list(CoApp.class))
			loaded.put(((CoApp) coApp).getCoAppName(), (CoApp) coApp);
		coApps = loaded;
		LOG.info(loaded.size() + " coApps loaded.");
		// Listeners run after the new map is published, so they already see the reloaded data.
		for (IListener listener : listeners())
			((ICoAppManagerListener) listener).appReloaded();
	}

	private static List<IListener> listeners() {
		return ListenerController.getInstance(ICoAppManagerListener.class).getListeners();
	}

	private synchronized void cache(CoApp coApp) {
		// An existing name is replaced in place and a new one appended, keeping the order.
		Map<String, CoApp> changed = new LinkedHashMap<String, CoApp>(coApps);
		changed.put(coApp.getCoAppName(), coApp);
		coApps = changed;
	}

	/** 缓存中没有时到数据库中查找, 找到后放入缓存; 不存在时返回null */
	public CoApp findCoAppByName(String coAppName) {
		if (coAppName == null)
			return null;
		CoApp coApp = coApps.get(coAppName);
		// Names found in neither place are not cached, so each lookup of them queries the database
		// again.
		return coApp != null ? coApp : findInDB("coAppName", coAppName);
	}

	public CoApp findCoAppById(int coAppId) {
		// Linear scan of cached applications before falling back to the database.
		for (CoApp coApp : coApps.values()) {
			if (coApp.getCoAppId() == coAppId)
				return coApp;
		}
		return findInDB("coAppId", coAppId);
	}

	private CoApp findInDB(String field, Object value) {
		try {
			CoApp coApp = idsCtx.getDbAccessor().findObj(CoApp.class, field, value);
			if (coApp != null)
				cache(coApp);
			return coApp;
		} catch (IdMException e) {
			// Database errors are logged and returned as null, the same as a missing application.
			LOG.error("fail to find coApp by " + field + "=" + value, e);
			return null;
		}
	}

	public Collection getAllCoApps() {
		// The read-only view wraps the map current at call time; a later reload or cache swap is
		// not reflected in it.
		return Collections.unmodifiableCollection(coApps.values());
	}

	public List listAllCoApps() {
		return new ArrayList<CoApp>(coApps.values());
	}

	/** 不在给定的(可访问的)协作应用之列的全部协作应用 */
	public List getUnAccessedCoApps(List accessedCoApps) {
		Set<String> accessed = new HashSet<String>();
		// Matching is by name; a null list returns every cached application.
		if (accessedCoApps != null) {
			for (Object coApp : accessedCoApps)
				accessed.add(((CoApp) coApp).getCoAppName());
		}
		List<CoApp> result = new ArrayList<CoApp>();
		for (CoApp coApp : coApps.values()) {
			if (!accessed.contains(coApp.getCoAppName()))
				result.add(coApp);
		}
		return result;
	}

	public boolean hasProxyLoginCoApp() {
		for (CoApp coApp : coApps.values()) {
			if (new CoAppWrapper(coApp).isProxyLoginCoApp())
				return true;
		}
		return false;
	}

	/** 协作应用在该客户端IP上的连接节点, 首次连接时新建; 该IP不被允许时返回null */
	public CoAppNode getValidateCoAppNode(CoApp coApp, String clientIP) {
		// The IP is checked before any node is created, so refused IPs get no node.
		if (!coApp.isValidIP(clientIP)) {
			LOG.warn("clientIP[" + clientIP + "] is not allowed by coApp[" + coApp.getCoAppName() + "]");
			return null;
		}
		String key = coApp.getCoAppName() + "@" + clientIP;
		CoAppNode node = nodes.get(key);
		if (node == null) {
			node = new CoAppNode();
			node.setCoAppId(coApp.getCoAppId());
			node.setCoAppName(coApp.getCoAppName());
			node.setIpAddress(clientIP);
			node.setCreatedTime(System.currentTimeMillis());
			nodes.put(key, node);
		}
		return node;
	}

	/** 保存协作应用并更新缓存 */
	public void update(CoApp coApp) throws IdMException {
		// The database is written first; if that throws, the cache and listeners are left
		// untouched.
		idsCtx.getDbAccessor().update(coApp);
		cache(coApp);
		for (IListener listener : listeners())
			((ICoAppManagerListener) listener).appUpdated(coApp);
	}

	/** 只更新(缓存中的)运行时连接信息, 不写数据库 */
	public void updateRuntimeInfoOnly(IAPIRequest apiRequest, CoApp coApp, CoAppNode node) {
		// Mutates the cached objects directly; a reload replaces them with objects read from the
		// database.
		long now = System.currentTimeMillis();
		node.setUpdatedTime(now);
		coApp.setLastConnectTime(now);
		coApp.setAgentLastConnectedIP(apiRequest.getClientIP());
		coApp.setAgentLastConnectedTime(DateUtil.timeMillisToString(now, CoApp.AGENT_CONNECT_DATE_FORMAT));
	}
}
