/*
 * Manages localized message rows stored through the context's database accessor, and keeps an
 * in-memory cache keyed by locale string and then by message key. start launches a background
 * thread that rebuilds each locale's cache from the database at intervals, then seeds default
 * Simplified Chinese and English messages that are missing. getMessage reads from the cache when a
 * locale has cached entries and from the database otherwise. addOrUpdate and delete write to the
 * database first, then patch the cache only for locales already loaded; addOrUpdate also writes an
 * audit log entry and can notify listeners.
 */
package com.calbedor.idm.model.i18n;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.GlobalConfigItem;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.I18NMessage;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.customfield.manager.ICustomFieldMetaDataManager;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.util.RequestContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 功能：国际化管理
 */
public class I18NMessageManager implements II18NMessageManager, IContextModule {
	private IDSContext idsCtx;
	private ICustomFieldMetaDataManager metaDataManager;
	/**
	 * Maps a locale string such as "zh_CN" to a map from message key to message. An absent or
	 * empty inner map means the locale counts as uncached. Hashtable makes each get and put
	 * synchronized between the reloader thread and request threads.
	 */
	private Map<String, Map<String, I18NMessage>> i18NMessagelocales = new Hashtable<String, Map<String, I18NMessage>>();
	/**
	 * Holds one listener per type string, because registering the same type replaces the earlier
	 * entry.
	 */
	private Map<String, II18NMessageListener> i18NMessageListeners = new HashMap<String, II18NMessageListener>();
	private Thread i18NMessageReloaderThread;
	/**
	 * Volatile so the reloader thread sees the flag that stop sets.
	 */
	private volatile boolean i18NMessageReloaderThreadDone = false;

	/**
	 * Reads the metadata manager once, so idsCtx must already provide it when this object is
	 * built.
	 */
	public I18NMessageManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		this.metaDataManager = idsCtx.getCustomFieldMetaDataManager();
	}

	/**
	 * Counts reload cycles, including cycles whose reload threw.
	 */
	public int getReloadedCount() {
		return reloadedCount;
	}

	public long getReloadedTime() {
		return reloadedTime;
	}

	/**
	 * Adds the message to the cache only when its locale already has entries; an uncached locale
	 * is left alone, because lookups for it go to the database and the next full reload picks the
	 * row up.
	 */
	private void updateCachedI18NMessage(I18NMessage message) {
		if(message==null)
			return ;
		
		String locale = message.getLocale();
		if(hasCachedI18NMessages(locale)){
			Map<String, I18NMessage> cachedI18NMessages = i18NMessagelocales.get(locale);
			if(cachedI18NMessages==null || cachedI18NMessages.size()==0)
				cachedI18NMessages = new Hashtable<String, I18NMessage>();
			
			cachedI18NMessages.put(message.getKey(), message);
			i18NMessagelocales.put(locale, cachedI18NMessages);
		}
	}
	
	/**
	 * Deletes the row first; if that throws, the cache is untouched. The message's locale and key
	 * locate the cache entry to drop.
	 */
	@Override
	public void delete(I18NMessage message) throws IdMException {
		idsCtx.getDbAccessor().delete(message);

		String locale = message.getLocale();
		if(hasCachedI18NMessages(locale)){
			Map<String, I18NMessage> cachedI18NMessages = i18NMessagelocales.get(locale);
			if(cachedI18NMessages==null || cachedI18NMessages.size()==0)
				cachedI18NMessages = new Hashtable<String, I18NMessage>();
			
			cachedI18NMessages.remove(message.getKey());
			i18NMessagelocales.put(locale, cachedI18NMessages);
		}
	}

	/**
	 * Only a negative id short-circuits to null with a warning; zero still goes to the database.
	 */
	@Override
	public I18NMessage find(int id) throws IdMException {
		if (id < 0) {
			logger.warn(new StringBuilder("get I18NMessage id [").append(id)
					.append("] is less than zero, so return null directly!")
					.toString());
			return null;
		}
		return (I18NMessage) idsCtx.getDbAccessor().findObj(I18NMessage.class, "id", id);
	}

	@Override
	public String getConsoleName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * True only for a non-empty locale whose inner map exists and holds at least one message.
	 */
	public boolean hasCachedI18NMessages(String locale){
		if(StringHelper.isEmpty(locale))
			return false;

		Map<String, I18NMessage> cachedI18NMessages = i18NMessagelocales.get(locale);
		if(cachedI18NMessages!=null && cachedI18NMessages.size()>0)
			return true;
		
		return false;
	}

	/**
	 * Creates the reloader thread only on the first call, but seeding runs on every call. Because
	 * the thread starts before seeding, seeded rows reach the cache only if their locale was
	 * already loaded; otherwise the next reload brings them in.
	 */
	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		if (i18NMessageReloaderThread == null) {
			i18NMessageReloaderThread = new Thread(new I18NMessageReloader());
			i18NMessageReloaderThread.setName(new StringBuilder(
					"TRSIDS.I18NMessageReloader").append(idsCtx.hashCode())
					.toString());
			i18NMessageReloaderThread.start();
		}

		List<CustomField> allUserCustomFields = metaDataManager.listMetaData(User.class, true, true);
		addMetaDataMessage(User.class,allUserCustomFields);
		
		List<CustomField> extGroupCustomFields = metaDataManager.listMetaData(Group.class, false, true);
		addMetaDataMessage(Group.class,extGroupCustomFields);
		
		List<CustomField> extCoAppCustomFields = metaDataManager.listMetaData(CoApp.class, false, true);
		addMetaDataMessage(CoApp.class,extCoAppCustomFields);
		
		//初始化根机构名称的中英文标签
		initRootNameLable();
		//初始化机构显示名称的国际化信息
		initGroupDisplayNameValue();
		//初始化系统配置中默认为国际化的部分
		initI18NGlobalConfig();
		
		logger.info("I18NMessageManager is started.");
	}
	
	/**
	 * Each key is seeded only for zh_CN and only when no row exists. sys.group.rootName was
	 * already created by initRootNameLable, which start runs first, so that call finds the row and
	 * returns.
	 */
	private void initI18NGlobalConfig() throws IdMException {
		initI18NGlobalConfig("sys.name", "TRS IDS DevSnapShot");
		initI18NGlobalConfig("sys.copyright.content", "2004 - 2014 Example Corp.");
		initI18NGlobalConfig("sys.group.rootName", "机构");
		initI18NGlobalConfig("sys.group.parentGroupName", "父机构");
		initI18NGlobalConfig("sys.group.manager", "负责人");
		initI18NGlobalConfig("sys.domain.metadata_name", "domain");
	}

	/**
	 * Locale.SIMPLIFIED_CHINESE.toString() gives "zh_CN". Existing rows are never overwritten.
	 * Passing false skips listener notification, and the thread's request context supplies the
	 * user, IP and session for the audit log.
	 */
	private void initI18NGlobalConfig(String key,String value) throws IdMException{
		String languageCN = Locale.SIMPLIFIED_CHINESE.toString();
		RequestContext requestContext = RequestContext.getLocalRequestContext();
		I18NMessage i18NMessageCN = find(key, languageCN);
		
		if (i18NMessageCN != null)
			return ;
			
		i18NMessageCN = new I18NMessage();
		i18NMessageCN.setKey(key);
		i18NMessageCN.setLocale(languageCN);
		i18NMessageCN.setType(GlobalConfigItem.class.getSimpleName());
		i18NMessageCN.setContent(value);
		i18NMessageCN.setCreatedTime(System.currentTimeMillis());
		addOrUpdate(i18NMessageCN, false, requestContext);
	}
	
	/**
	 * Seeds only a zh_CN row for each group's display-name key, with the group's current display
	 * name as content; no English row is created here.
	 */
	private void initGroupDisplayNameValue() throws IdMException {
		RequestContext requestContext = RequestContext.getLocalRequestContext();
		IGroupManager groupManager = idsCtx.getGroupManager();
		List groups = groupManager.listGroups();
		for(int i=0;i<groups.size();i++){
			Group g = (Group)groups.get(i);
			String displayName = g.getDisplayName();

			String languageCN = Locale.SIMPLIFIED_CHINESE.toString();
			I18NMessage i18NMessageCN = find(g.getDisplayNameValueKey(), languageCN);
			if(i18NMessageCN == null){
				i18NMessageCN = new I18NMessage();
				i18NMessageCN.setKey(g.getDisplayNameValueKey());
				i18NMessageCN.setLocale(languageCN);
				i18NMessageCN.setType(Group.class.getSimpleName());
				i18NMessageCN.setContent(displayName);
				i18NMessageCN.setCreatedTime(System.currentTimeMillis());
				addOrUpdate(i18NMessageCN, false, requestContext);
			}
		}
	}

	/**
	 * Seeds the root group label for both "zh_CN" and "en" (Locale.ENGLISH.toString()), each only
	 * when absent.
	 */
	private void initRootNameLable() throws IdMException {
		RequestContext requestContext = RequestContext.getLocalRequestContext();
		String languageCN = Locale.SIMPLIFIED_CHINESE.toString();
		I18NMessage i18NMessageCN = find("sys.group.rootName", languageCN);
		if(i18NMessageCN==null){
			i18NMessageCN = new I18NMessage();
			i18NMessageCN.setKey("sys.group.rootName");
			i18NMessageCN.setLocale(languageCN);
			i18NMessageCN.setType(GlobalConfigItem.class.getSimpleName());
			i18NMessageCN.setContent("机构");
			i18NMessageCN.setCreatedTime(System.currentTimeMillis());
			addOrUpdate(i18NMessageCN, false, requestContext);
		}
		
		String languageEn = Locale.ENGLISH.toString();
		I18NMessage i18NMessageEn = find("sys.group.rootName", languageEn);
		if(i18NMessageEn==null){
			i18NMessageEn = new I18NMessage();
			i18NMessageEn.setKey("sys.group.rootName");
			i18NMessageEn.setLocale(languageEn);
			i18NMessageEn.setType(GlobalConfigItem.class.getSimpleName());
			i18NMessageEn.setContent("Org");
			i18NMessageEn.setCreatedTime(System.currentTimeMillis());
			addOrUpdate(i18NMessageEn, false, requestContext);
		}
	}

	/**
	 * For each custom field, the zh_CN content is the field's display name and the "en" content is
	 * its field name. The type is the business class's simple name, e.g. "User". A null or empty
	 * list returns at once.
	 */
	private void addMetaDataMessage(Class<? extends ICustomFieldBusinessObject> businessObject,List<CustomField> customFields) throws IdMException {
		RequestContext requestContext = RequestContext.getLocalRequestContext();
		if(customFields==null || customFields.size()<=0)
			return;
		
		for(CustomField attr : customFields){
				String localeKey = attr.getLocaleKey();
				
				String languageCN = Locale.SIMPLIFIED_CHINESE.toString();
				I18NMessage i18NMessageCN = find(localeKey, languageCN);
				if(i18NMessageCN==null){
					i18NMessageCN = new I18NMessage();
					i18NMessageCN.setKey(localeKey);
					i18NMessageCN.setLocale(languageCN);
					i18NMessageCN.setType(businessObject.getSimpleName());
					i18NMessageCN.setContent(attr.getDisplayName());
					i18NMessageCN.setCreatedTime(System.currentTimeMillis());
					addOrUpdate(i18NMessageCN, false, requestContext);
				}
				
				String languageEn = Locale.ENGLISH.toString();
				I18NMessage i18NMessageEn = find(localeKey, languageEn);
				if(i18NMessageEn==null){
					i18NMessageEn = new I18NMessage();
					i18NMessageEn.setKey(localeKey);
					i18NMessageEn.setLocale(languageEn);
					i18NMessageEn.setType(businessObject.getSimpleName());
					i18NMessageEn.setContent(attr.getFieldName());
					i18NMessageEn.setCreatedTime(System.currentTimeMillis());
					addOrUpdate(i18NMessageEn, false, requestContext);
				}
			
		}
		
	}

	/**
	 * Must follow start, since the thread field is set only there. The flag is set before the
	 * interrupt, so the woken sleeper rechecks the loop and exits.
	 */
	@Override
	public void stop() {
		i18NMessageReloaderThreadDone = true;
		i18NMessageReloaderThread.interrupt();
		i18NMessageReloaderThread.stop();
		
		logger.info("I18NMessageManager is stopped.");
	}

	/**
	 * An empty key or locale adds no condition. With both empty, the first of all messages is
	 * returned, and with several matches the first row the accessor returns wins.
	 */
	@Override
	public I18NMessage find(String key, String locale) throws IdMException {
		SearchFilter searchFilter = new SearchFilter();
		if (!StringHelper.isEmpty(key)) {
			searchFilter.addEqCondition("key", key);
		}
		if (!StringHelper.isEmpty(locale)) {
			searchFilter.addEqCondition("locale", locale);
		}

		List<I18NMessage> messages = idsCtx.getDbAccessor().findObjs(
				I18NMessage.class, searchFilter);

		return (messages.size() > 0) ? messages.get(0) : null;
	}
	
	@Override
	public PagedList pagedList(SearchFilter sf) throws IdMException {
		return idsCtx.getDbAccessor().pagedObjs(I18NMessage.class, sf);
	}

	/** 定时重新加载国际化信息的线程类*/
	private class I18NMessageReloader implements Runnable {
		public void run() {
			while (!i18NMessageReloaderThreadDone) {
				try {
					reloadAllI18NMessages();
				} catch (Throwable e) {
					logger.error("run error while reload role permissions to user attribute: ",e);
				}
				// Resets at Integer.MAX_VALUE so the increment below yields 1 instead of wrapping
				// negative.
				if (reloadedCount == Integer.MAX_VALUE)
					reloadedCount = 0;
				
				reloadedCount++;
				reloadedTime = System.currentTimeMillis();

				/** 获取休眠时间：默认为30分钟 */
				int sleepTimeAsMin = 30;
				
				try {
					sleepTimeAsMin = idsCtx.getGlobalConfigMgr().getConfigValueAsInt(
									"sys.i18n.message_rw_permission_sleep_time", 30);
				} catch (Throwable e) {
					logger.error("run error while get config value of sleep time by configKey[sys.i18n.message_rw_permission_sleep_time]: ",e);
				}

				// A non-positive configured value falls back to 30 minutes, e.g. 30 gives 30 * 60
				// * 1000 = 1,800,000 ms of sleep.
				if (sleepTimeAsMin <= 0)
					sleepTimeAsMin = 30;
				
				try {
					Thread.sleep(sleepTimeAsMin * 60 * 1000);
				} catch (InterruptedException e) {
					logger.error("run error while reload i18n messages from db: ",e);
				}
			}// end while
		}
	}

	/**
	 * Walks every locale the JVM reports, so rows whose locale string matches none of them are
	 * never cached. Each locale is probed with a first page of 1000 to get totals; if there are
	 * none, the locale keeps its old map. Otherwise a new map is filled page by page and swapped
	 * in with one put, so readers see either the old map or the complete new one. An IdMException
	 * is printed and leaves only that locale's previous map in place.
	 */
	public void reloadAllI18NMessages() {
		Locale[] locales = Locale.getAvailableLocales();
		for(Locale locale : locales){
			try {
				SearchFilter searchFilter = SearchFilter.newSearchFilter(0,1000);
				searchFilter.addEqCondition("locale", locale.toString());
				
				PagedList i18NMessages = pagedList(searchFilter);
				
				if(i18NMessages.getItemTotal()<=0)
					continue;
				
				Map<String, I18NMessage> newI18NMessageMap = new Hashtable<String, I18NMessage>();
				for(int i=0; i<i18NMessages.getPageTotal(); i++){
					pagedReloadI18NMessage(locale, i, 1000, newI18NMessageMap);
				}

				i18NMessagelocales.put(locale.toString(), newI18NMessageMap);
			} catch (IdMException e) {
				e.printStackTrace();
			}

		}
		
	}

	/**
	 * Fills the caller's map with one page of messages for the locale; a later row with the same
	 * key overwrites an earlier one.
	 */
	private void pagedReloadI18NMessage(Locale locale, int startPos, int maxSize,
			Map<String, I18NMessage> newI18NMessageMap) throws IdMException {
		SearchFilter searchFilter = SearchFilter.newSearchFilter(startPos,maxSize);
		searchFilter.addEqCondition("locale", locale.toString());

		PagedList i18NMessages = pagedList(searchFilter);
		List i18NMessagesList = i18NMessages.getItems();
		if (i18NMessagesList.size() <= 0)
			return;

		Iterator iter = i18NMessagesList.iterator();
		while (iter.hasNext()) {
			I18NMessage i18NMessage = (I18NMessage) iter.next();
			newI18NMessageMap.put(i18NMessage.getKey(), i18NMessage);
		}
		
	}

	/**
	 * A null locale falls back to the JVM default. The full locale string is tried first, then the
	 * language alone: for zh_CN, "zh_CN" and, if that yields null or empty, "zh".
	 */
	@Override
	public String getMessage(String key, Locale locale) throws IdMException {
		if(locale==null){
			locale = Locale.getDefault();
		}

		String message = getMessage(key,locale.toString());
		if(StringHelper.isEmpty(message))
			message = getMessage(key,locale.getLanguage());

		return message;
	}
	
	/**
	 * Once a locale is cached, the cache is final: a key missing there returns null without a
	 * database lookup. An empty locale is never cached, so find runs with only the key condition
	 * and returns that key's first row in any locale.
	 */
	private String getMessage(String key, String locale) throws IdMException{
		if(hasCachedI18NMessages(locale)){
			Map<String, I18NMessage> cachedI18NMessages = i18NMessagelocales.get(locale);
			if(cachedI18NMessages==null || cachedI18NMessages.size()==0)
				return null;
			
			I18NMessage i18NMessage = cachedI18NMessages.get(key);
			return (i18NMessage==null ? null : i18NMessage.getContent());
		}

		I18NMessage i18NMessage = find(key,locale);
		return (i18NMessage==null ? null : i18NMessage.getContent());
	}

	/**
	 * Rejects a null listener or one with an empty type, logging the attempt instead of throwing.
	 */
	@Override
	public void registerListener(II18NMessageListener i18NMessageListener) throws IdMException {
		if(i18NMessageListener==null || StringHelper.isEmpty(i18NMessageListener.getType())){
			logger.error(new StringBuilder("register I18NMessageListener failed with [").append(i18NMessageListener).append("]").toString());
			return ;
		}

		II18NMessageListener oldI18NMessageListener = i18NMessageListeners.put(i18NMessageListener.getType(), i18NMessageListener);
		if(oldI18NMessageListener!=null)
			logger.info(new StringBuilder("replaced type[").append(i18NMessageListener.getType()).append("]'s old i18NMessageListener[").append(oldI18NMessageListener).append("] with [").append(i18NMessageListener).append("].").toString());
		else
			logger.info(new StringBuilder("registered type[").append(i18NMessageListener.getType()).append("]'s i18NMessageListener with [").append(i18NMessageListener).append("] successfully.").toString());
	}

	/**
	 * An id of zero or less means a new row to save; anything else is updated in place. The cache
	 * patch, audit log and listener notice run only after the database write succeeds.
	 * requestContext must be non-null, because its user, IP and session go into the log.
	 */
	@Override
	public void addOrUpdate(I18NMessage i18NMessage,boolean isSyncUpdate, RequestContext requestContext) throws IdMException {
		if(i18NMessage==null){
			logger.error(new StringBuilder("get i18NMessage is null,while requestContext [").append(requestContext).append("].").toString());
			return ;
		}

		String msg = "添加";
		if(i18NMessage.getId()<=0)
			idsCtx.getDbAccessor().save(i18NMessage);
		else{
			idsCtx.getDbAccessor().update(i18NMessage);
			msg = "更新";
		}

		//更新缓存
		updateCachedI18NMessage(i18NMessage);
		
		idsCtx.getLogManager().log(
				new StringBuilder(msg).append("国际化信息：").append(i18NMessage.toString()).toString(),
				requestContext.getUserName(),
				(byte) 4,
				requestContext.getClientIP(),
				requestContext.getServerSessionId()
						, "");
		
		//通知已注册的监听器
		buildI18NMessageListener(i18NMessage,isSyncUpdate, requestContext);
	}

	/**
	 * Runs only when isSyncUpdate is true. Listeners are visited in HashMap order, and iteration
	 * stops at the first one whose onChanged returns true; a null value ends the whole pass.
	 */
	private void buildI18NMessageListener(I18NMessage i18NMessage,boolean isSyncUpdate, RequestContext requestContext) throws IdMException {
		if(!isSyncUpdate)
			return;
		
		Iterator<II18NMessageListener> iterator = i18NMessageListeners.values().iterator();
		while(iterator.hasNext()){
			II18NMessageListener i18NMessageListener = iterator.next();
			if(i18NMessageListener==null){
				if(logger.isDebugEnabled())
					logger.debug(new StringBuilder("get i18NMessageListener is null,while i18NMessage[").append(i18NMessage).append("],requestContext[").append(requestContext).append("].").toString());
				
				return ;
			}
			
			if(i18NMessageListener.onChanged(i18NMessage,requestContext))
				break;
		}
		
	}
	
	private static final Logger logger = Logger.getLogger(I18NMessageManager.class);
	/**
	 * reloadedCount and reloadedTime are written only by the reloader thread.
	 */
	private int reloadedCount = 0;
	private long reloadedTime;

}
