/*
 * Caches configuration items stored in the database in a synchronized map keyed by item key, so
 * all nodes read shared values. loadLocalConfigurations must run before
 * loadDatabaseConfigurations. That call first copies selected entries from the local properties
 * into the database, then fills the cache and starts a loader thread that refreshes it every 60
 * seconds until stop. A GlobalConfigReloadMessage also triggers an immediate refresh. Updates
 * write to the database and to this node's cache; other nodes pick them up on their next refresh.
 * Typed getters fall back to the caller's default on missing, blank or unparsable values.
 */
package com.calbedor.idm;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.common.PropertyConfig;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.GlobalConfigItem;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.ha.IMessageReceiver;
import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.GlobalConfigReloadMessage;
import com.calbedor.idm.system.EncryptedProperties;
import com.calbedor.idm.util.ConfigFileModifier;
import com.calbedor.idm.util.LangUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 全局的配置项管理器. 作用于多个node.
 * <ul>
 * <li>数据库和本地文件的配置混合使用;
 * <li>提供update接口;
 * <li>收到重新加载消息时从数据库重新加载配置项;
 * </ul>
 * 
 */
public class GlobalConfigMgr implements IMessageReceiver{
	private static final String PROP_VALUE_TRUE="true";

	private static final String PROP_TRANSFER2DB="prop.sys.transfer2db";

	private static final Logger LOG = Logger.getLogger(GlobalConfigMgr.class);

	private IDBAccessor dbAccessor;

	private IConfig localConfigMgr;

	/**
	 * Maps item keys to GlobalConfigItem objects; it is written by the loader thread, the message
	 * handler and update calls, and read by every getter.
	 */
	private Map itemsMap;

	/**
	 * Incremented after each completed database load, the first one included.
	 */
	private int reloadedCount=0;

	private long reloadedTime;

	public int getReloadedCount() {
		return reloadedCount;
	}

	public long getReloadedTime() {
		return reloadedTime;
	}

	public GlobalConfigMgr(){
		itemsMap = Collections.synchronizedMap(new HashMap(20));
	}

	/**
	 * Must be called before loadDatabaseConfigurations, which reads localConfigMgr's properties.
	 */
	public void loadLocalConfigurations(String configurationFile) throws IdMException{
		localConfigMgr = new PropertyConfig();
	}

	public void loadDatabaseConfigurations(IDBAccessor dbAccessor) throws IdMException {
		this.dbAccessor=dbAccessor;

		// An IOException during migration is logged and rethrown as IdMException code 1000, so the
		// cache is not loaded and no loader thread starts.
		try {
			transOldProperties(localConfigMgr.getProperties());
		} catch (IOException e) {
			LOG.error(e.getMessage(),e);
			throw new IdMException(1000,e.getMessage());
		}

		_loadDatabaseConfigurations();
		// The null check keeps a repeated call from starting a second loader thread, but the
		// database is still reread each time.
		if ( loaderThread==null ){
			loaderThread = new GlobalLoaderThread();
			loaderThread.start();
			LOG.info("GlobalLoaderThread started successfully.");
		}
	}

	private void _loadDatabaseConfigurations() throws IdMException{
		List configItems =dbAccessor.list(GlobalConfigItem.class);
		// Items are only added or overwritten, never removed, so a key deleted from the database
		// stays in the cache.
		for( Iterator iter = configItems.iterator();
		iter.hasNext(); 
		){
			GlobalConfigItem configItem = (GlobalConfigItem)iter.next();
			itemsMap.put(configItem.getKey(), configItem);
		}
		// At Integer.MAX_VALUE the count resets to 0 and the increment makes it 1, so it never
		// overflows to a negative number.
		if ( reloadedCount == Integer.MAX_VALUE )
			reloadedCount=0;
		reloadedCount++;
		reloadedTime=System.currentTimeMillis();
	}

	public void reloadConfigurations() throws IdMException{
		_loadDatabaseConfigurations();
	}

	public GlobalConfigItem getConfig(String key) {
		return (GlobalConfigItem) itemsMap.get(key);
	}

	/**
	 * Returns null when the key is absent and "" when the stored value is null; otherwise it
	 * returns the trimmed value, e.g. " 30 " gives "30".
	 */
	public String getConfigValue(String key) {
		Object obj = itemsMap.get(key);
		if ( obj instanceof GlobalConfigItem ){
			String value=((GlobalConfigItem)obj).getValue();
			return value==null?"":value.trim();
		} else {
			return null;
		}
	}

	/**
	 * 直接从数据库读取配置值(其他节点可能刚改过), 读取失败时返回本节点缓存的值
	 */
	public String getConfigInDB(String key) {
		try {
			Object obj = dbAccessor.findObj(GlobalConfigItem.class, "key", key);
			// Unlike getConfigValue, this value is neither trimmed nor cached, and a missing row
			// gives null rather than the cached value.
			return obj instanceof GlobalConfigItem ? ((GlobalConfigItem) obj).getValue() : null;
		} catch (Exception e) {
			LOG.error("fail to read config [" + key + "] from database", e);
			return getConfigValue(key);
		}
	}

	public String getConfigValue(String key, String defaultValue) {
		String strValue = getConfigValue(key);
		return StringHelper.isEmpty(strValue)?defaultValue:strValue;
	}

	/**
	 * " TRUE " yields true, while "yes" or "1" yields false; a missing key, a null value or a
	 * blank value returns defaultValue.
	 */
	public boolean getConfigValueAsBool(String key, boolean defaultValue) {
		String strValue = getConfigValue(key);
		if ( strValue == null || strValue.length()==0 )
			return defaultValue;
		else
			return strValue.trim().equalsIgnoreCase(PROP_VALUE_TRUE);
	}

	/**
	 * A value that is missing, blank or not a decimal int, e.g. "12a" or "3000000000", returns
	 * defaultValue.
	 */
	public int getConfigValueAsInt(String key, int defaultValue) {
		String strValue = getConfigValue(key);
		if ( strValue == null || strValue.length()==0 ) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(strValue.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long getConfigValueAsLong(String key, long defaultValue) {
		String strValue = getConfigValue(key);
		if ( strValue == null || strValue.length()==0 ) {
			return defaultValue;
		}

		try {
			return Long.parseLong(strValue.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 配置项是否从本地文件转移到数据库中. 默认为"true".
	 * <ul>
	 * <li>true：从文件转移到数据库, 并从文件中删除;
	 * <li>false：仅写入数据库, 文件中保留
	 * </ul>
	 */
	boolean isTransfer2DB(){
		// The switch is read from the local file under prop.sys.transfer2db and defaults to true;
		// because that key starts with prop. and not sys., transOldProperties never moves it
		// itself.
		return PROP_VALUE_TRUE.equalsIgnoreCase(
				localConfigMgr.getConfig(PROP_TRANSFER2DB,PROP_VALUE_TRUE));
	}

	/**
	 * 将在配置文件中的部分"公共配置项"写入数据库.
	 * <br>
	 * "公共配置项"指:
	 * <br>
	 * （1）以"sys."开头;
	 * <br>（2）"ssoUrl"
	 * <br>（3）"idsCaseMode.class"
	 * <br>（4）"log.writeLoginEvent"
	 * @throws IOException 
	 * @throws IdMException 
	 * 
	 * 
	 */
	public void transOldProperties(Properties idsProps) throws IOException, IdMException{
		// Null or empty properties return before the classpath file trsids.properties is opened,
		// so nothing is written.
		if ( ((idsProps==null))  
				|| (idsProps.size()==0) )
			return; //do nothing;
		ConfigFileModifier cfm = new ConfigFileModifier(
				this.getClass().getResource("/trsids.properties"));
		for ( Iterator iter = idsProps.keySet().iterator();
		iter.hasNext();  ){
			String key = (String)iter.next();
			// sys.mail.host and ssoUrl are copied, while prop.sys.transfer2db and ssoUrl2 are not;
			// apart from the sys. prefix, keys must match exactly, case included.
			if ( key.startsWith("sys.") ){
				transOldProperty(key, idsProps.getProperty(key),cfm);
			}else if ( key.equals("ssoUrl") )
				transOldProperty(key, idsProps.getProperty(key),cfm);
			else if ( key.equals("idsCaseMode.class") ){
				transOldProperty(key, idsProps.getProperty(key),cfm);
			}else if (key.equals("log.writeLoginEvent") ){
				transOldProperty(key, idsProps.getProperty(key),cfm);
			}
		}

		// Entries that EncryptedProperties reports as modified are also handed to the file
		// modifier before the single saveModifies call.
		if ( idsProps instanceof EncryptedProperties ){
			cfm.modifyProperties(((EncryptedProperties)idsProps).getModifiedProperties());
		}
		
		//将从文件换走的属性全部删除，这里需要保存一下
		cfm.saveModifies();
	}

	public void transOldProperty(String key, String value,
			ConfigFileModifier cfm) throws IdMException {
		// The database is written first, and the local entry is removed only when isTransfer2DB is
		// true; with false, the key stays in both places.
		updateConfigValueInDB(key,value);

		if ( isTransfer2DB() ){
			//从properties中删除.
			cfm.remPropertyAsNewLine(key);
			cfm.removeProperty(key);
		}
	}

	private GlobalConfigItem updateConfigValueInDB(String key, String value)
			throws IdMException {
		Object obj=dbAccessor.findObj(GlobalConfigItem.class, "key", key);

		//update
		if ( obj instanceof GlobalConfigItem ){
			GlobalConfigItem item = (GlobalConfigItem)obj;
			// An equal value skips the database write and returns the existing item; a key with no
			// row falls through to the insert below.
			if ( LangUtil.equals(value, item.getValue()) ){
				//do nothing.
				return item;
			}
			item.setValue(value);
			dbAccessor.update(item);
			return item;
		}
		
		//insert
		GlobalConfigItem item = new GlobalConfigItem();
		item.setKey(key);
		item.setValue(value);
		dbAccessor.save(item);
		
		return item;
	}

	private void updateConfigOnCurNode(String key, String value) throws IdMException {
		GlobalConfigItem item = updateConfigValueInDB(key,value);
		// The cache is updated only after the database write returns, so a failed write leaves the
		// cached item unchanged.
		itemsMap.put(key, item);
	}

	public void updateConfig(String key, String value) throws IdMException {
		updateConfigOnCurNode(key,value);
	}

	/**
	 * Only keys with the sys. prefix or log.writeLoginEvent are stored; ssoUrl, idsCaseMode.class
	 * and any other keys in delta are skipped. Keys are written one at a time, so an exception
	 * leaves the earlier keys already saved.
	 */
	public void updateConfigs(Properties delta) throws IdMException{
		if ( (delta==null) || (delta.size()==0) )
			return ; //do nothing. 

		for ( Iterator iter = delta.keySet().iterator();
		iter.hasNext();  ){
			String key = (String)iter.next();
			if ( key.startsWith("sys.") ){
				updateConfigOnCurNode(key,delta.getProperty(key));
			} else if ( key.equals("log.writeLoginEvent") ){
				updateConfigOnCurNode(key,delta.getProperty(key));
			}
		}
	}

	public IConfig getLocalConfigMgr() {
		return localConfigMgr;
	}

	public boolean canAccept(ClusterMessage message) {
		return true;
	}

	public void handleMessage(ClusterMessage message) {
		if ( message instanceof GlobalConfigReloadMessage ) {
			try {
				// Failures are logged and not rethrown, so whoever delivers the message never sees
				// the error.
				_loadDatabaseConfigurations();
			} catch (Exception e) {
				LOG.error("fail to reload GlobalConfigMgr:"+e.getMessage(),e);
			}
		}
	}

	/**
	 * 每60秒从数据库重新加载一次配置项.
	 */
	class GlobalLoaderThread extends Thread{
		/**
		 * Any other Throwable is logged and the loop goes on, so a failed reload is retried 60 s later;
		 * the interrupt of stop ends the thread.
		 */
		public void run(){
			// Comparing loaderThread with this lets stop end the loop by clearing the field, even
			// when the interrupt arrives during a reload rather than during sleep.
			while(loaderThread == this){
				try{
					// The first reload waits 60000 ms, because loadDatabaseConfigurations has just
					// loaded once itself.
					sleep(60000);
					_loadDatabaseConfigurations();
				}catch(InterruptedException e){
					return;
				}catch(Throwable t){
					LOG.error("CoAppLoaderThread initialize error :",t);
				}
			}
		}
	}
	/**
	 * Volatile so that the write in stop is seen by the loop test in the loader thread.
	 */
	private volatile GlobalLoaderThread loaderThread;

	/**
	 * 停止重新加载配置的线程
	 */
	public void stop() {
		// The field is cleared before the interrupt so the thread sees it is no longer current and
		// exits; a second stop finds null and does nothing.
		Thread t = loaderThread;
		loaderThread = null;
		if (t != null) {
			t.interrupt();
		}
	}
}
