/*
 * Keeps objects of one class in memory in front of another IDBAccessor, and can defer their
 * writes. When read caching is on, a reader thread polls the wrapped accessor every second and
 * refreshes two maps, one keyed by name and one by id. Lookups by the configured id or name field
 * and listAll are then served from those maps. When write caching is on, save and update put
 * objects on a concurrent queue that ten pooled writer tasks drain in batches through
 * bulkSaveOrUpdate. start must run first, because most methods read the configuration it stores,
 * and stop flushes the queue once more before ending the threads.
 */
package com.calbedor.idm.data.access.rdb;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.data.access.CachedDataConfig;
import com.calbedor.idm.data.access.ICacheableObject;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.access.coordinator.ISessionFactoryCoordinator;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.DbInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.stat.Statistics;
import org.hibernate.util.StringHelper;

/**
 * Only objects implementing ICacheableObject take the cached paths; other objects given to save,
 * update or delete go to the wrapped accessor unchanged.
 */
public class CachedDataAccessor implements IDBAccessor {
    /**
     * 日志记录
     */
    private static final Logger logger = Logger.getLogger(CachedDataAccessor.class);
    /**
     * 被缓存的数据访问器
     */
    private IDBAccessor wrappedAccessor;
    /**
     * 对象映射名称
     */
    private Map<String, ICacheableObject> keyObjects;
    /**
     * 对象映射ID
     */
    private Map<Integer, ICacheableObject> idObjects;
    /**
     * 待写入的对象队列
     */
    private Queue<ICacheableObject> queueObjects;

    /**
     * Set only when read caching is on or by resume, so stop and pause check it for null before
     * interrupting and joining.
     */
    private Thread readThread;

    /**
     * Runs ten writer tasks that all share queueObjects; the queue is concurrent, so they can poll
     * it at once.
     */
    private ExecutorService executorService;
    /**
     * 被缓存的类
     */
    private Class cachedClass;
    /**
     * 最近一次读取时间
     */
    private long lastReadTime;

    /**
     * 缓存配置信息
     */
    private CachedDataConfig configuration = null;
    /**
     * 是否停止
     */
    private boolean stopping = false;

    /**
     * Maps and queue are created here, but no thread starts until start(IConfig) or resume. The
     * configuration stays null until start, so methods that consult it must not be called before
     * then.
     */
    public CachedDataAccessor(IDBAccessor dbAccessor, Class cachedClass) {
        this.keyObjects = new Hashtable<String, ICacheableObject>();
        this.idObjects = new Hashtable<Integer, ICacheableObject>();
        this.queueObjects = new ConcurrentLinkedQueue<ICacheableObject>();
        this.wrappedAccessor = dbAccessor;
        this.cachedClass = cachedClass;
    }

    @Override
    public void stop() {
        //停止时把剩余更新的数据持久化，防止数据丢失
        try {
            // The flush runs before the stop flag is set, while writer tasks may still be draining
            // too. A failing flush is logged and shutdown goes on; writeObjects has already put
            // the unsaved batch back in the queue.
            writeObjects();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
        //停止所有读写线程
        stopping = true;

        if (this.readThread != null) {
            try {
                // Interrupting wakes the reader from its one-second sleep, so join returns without
                // waiting out the pause.
                this.readThread.interrupt();
                this.readThread.join();
            } catch (InterruptedException e) {
            }
        }

        if (executorService != null) {
            // shutdown lets running writer tasks finish their current pass; each one exits when it
            // next sees the stopping flag.
            executorService.shutdown();
        }
    }

    /**
     * Unlike stop, pause does not flush the queue, and shutdownNow interrupts the writers;
     * anything still queued stays there until the next resume.
     */
    void pause() {
        if (this.readThread != null) {
            stopping = true;
            this.readThread.interrupt();
            try {
                this.readThread.join();
            } catch (InterruptedException e) {
            }
            // Clearing the reference makes a second pause skip the reader and lets resume create a
            // fresh thread.
            this.readThread = null;
        }

        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }

        //停止所有读写线程
        stopping = true;
    }

    /**
     * Starts the reader and all ten writers whatever the read and write caching flags say, unlike
     * start, which checks them.
     */
    void resume() {
        stopping = false;

        this.readThread = new ReaderThread();
        this.readThread.setName("TRSIDS.Reader_" + this.cachedClass.getSimpleName());
        this.readThread.start();

        executorService = Executors.newFixedThreadPool(10);

        for (int i = 0; i < 10; ++i) {
            Thread writeThread = new WriterThread();
            writeThread.setName("TRSIDS.Writer_" + this.cachedClass.getSimpleName() + i);
            // The pool calls run() of each WriterThread on its own worker threads; the
            // WriterThread objects are used only as runnables.
            executorService.execute(writeThread);
        }
        try {
            // Blocks the caller for two seconds after the threads are started; an interrupt here
            // is logged and resume returns early.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            logger.error("run error while sleep", e);
        }
    }

    /**
     * Loops until stopping is set, reading once and then sleeping one second; an error in
     * readObjects is logged and the loop carries on, so one failed read does not end cache
     * refreshing.
     */
    class ReaderThread extends Thread {
        @Override
        public void run() {
            while (!stopping) {
                try {
                    readObjects();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop ends only when stopping is
                    // true at the next check.
                    logger.error("run error while readObjects", e);
                }
            }
        }
    }

    /**
     * Same loop shape as the reader but drains the write queue; with ten of these running, several
     * batches can be saved at the same time.
     */
    class WriterThread extends Thread {
        @Override
        public void run() {
            while (!stopping) {
                try {
                    writeObjects();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.error("run error while readObjects", e);
                }
            }
        }
    }

    void readObjects() {
        // Builds the filter with start 0 and max -1 as given. When an updated-time field is
        // configured, only rows changed at or after the previous pass are fetched; otherwise every
        // row is read again on each pass.
        SearchFilter sf = SearchFilter.newSearchFilter(0, -1);
        if (!StringHelper.isEmpty(configuration.getUpdatedTimeField())) {
            // lastReadTime begins at 0, so the first pass with this condition still fetches every
            // row whose updated time is at least 0.
            sf.addCondition(">=", configuration.getUpdatedTimeField(), Long.valueOf(this.lastReadTime));
        }
        PagedList pagedObjects = this.wrappedAccessor.pagedObjs(this.cachedClass, sf);
        // The timestamp is taken after the query returns, and the next pass uses it as its lower
        // bound.
        this.lastReadTime = System.currentTimeMillis();
        for (int i = 0; i < pagedObjects.getItems().size(); i++) {
            ICacheableObject cacheableObject = (ICacheableObject) pagedObjects.getItems().get(i);
            ICacheableObject old = this.idObjects.get(Integer.valueOf(cacheableObject.getId()));
            // When a row's name changed since the last read, the entry under the old name is
            // dropped. For example, id 7 renamed from "a" to "b" removes key "a", then puts "b"
            // and replaces the object under id 7.
            if (old != null && !cacheableObject.getName().equals(old.getName()))
                this.keyObjects.remove(old.getName());
            this.keyObjects.put(cacheableObject.getName(), cacheableObject);
            this.idObjects.put(Integer.valueOf(cacheableObject.getId()), cacheableObject);
        }
    }

    void writeObjects() {
        // Drains in batches of at most 500, one bulkSaveOrUpdate call each: 1,200 queued objects
        // become batches of 500, 500 and 200.
        while (!this.queueObjects.isEmpty()) {
            List<ICacheableObject> objs = new ArrayList<ICacheableObject>();
            for (int i = 0; i < 500; ++i) {
                // poll on the concurrent queue hands each object to one caller only, so writers
                // running at once build separate batches. A null means the queue ran dry, and the
                // shorter batch is sent as it is.
                ICacheableObject cacheableObject =  this.queueObjects.poll();
                if (cacheableObject == null)
                    break;
                objs.add(cacheableObject);
            }
            // If this throws or returns false, the objects already polled into this batch are put
            // back into the queue for a later pass.
            boolean saved = false;
            try {
                saved = this.wrappedAccessor.bulkSaveOrUpdate(objs);
            } finally {
                if (!saved)
                    this.queueObjects.addAll(objs);
            }
            // After a failed batch the pass stops instead of retrying at once; the re-queued
            // objects are tried again on the writer's next one-second cycle.
            if (!saved)
                return;
            objs = null;
        }
    }

    /**
     * 查询所有的对象
     * @return 所有对象的Collection
     * @throws IdMException 执行异常
     */
    public Collection<ICacheableObject> listAll() throws IdMException {
        if (this.configuration.isReadCached()) {
            // Returns a copy of the name map's values, so callers get a snapshot that later cache
            // changes do not alter; with read caching off, the database is queried on every call.
            return new ArrayList<ICacheableObject>(this.keyObjects.values());
        }
        return this.wrappedAccessor.list(this.cachedClass);
    }

    @Override
    public void start(IConfig config) throws IdMException {
        // A null argument, or one that is not a CachedDataConfig, is rejected before any state
        // changes.
        if (config == null) {
            throw new IdMException("config should be not null.");
        }
        if (!(config instanceof CachedDataConfig)) {
            throw new IdMException("config should be CachedDataConfig.");
        }
        this.configuration = (CachedDataConfig) config;
        // Reset so the loops started below do not exit at once after an earlier stop or pause.
        stopping = false;
        if (this.configuration.isReadCached()) {
            this.readThread = new ReaderThread();
            this.readThread.setName("TRSIDS.Reader_" + this.cachedClass.getSimpleName());
            this.readThread.start();
        }
        if (this.configuration.isWriteCached()) {
            // As in resume, ten tasks run on a pool of ten threads.
            executorService = Executors.newFixedThreadPool(10);
            for (int i = 0; i < 10; ++i) {
                Thread writeThread = new WriterThread();
                writeThread.setName("TRSIDS.Writer_" + this.cachedClass.getSimpleName() + i);
                executorService.execute(writeThread);
            }
        }
    }

    @Override
    public Iterator iterator(Class objClazz) throws IdMException {
        // These plain reads skip the cache, even for cachedClass, and so may not yet reflect
        // objects still waiting in the write queue.
        return this.wrappedAccessor.iterator(objClazz);
    }

    @Override
    public List list(Class objClazz) throws IdMException {
        return this.wrappedAccessor.list(objClazz);
    }

    @Override
    public void save(Object obj) throws IdMException {
        if (obj instanceof ICacheableObject) {
            ICacheableObject cacheableObject = (ICacheableObject) obj;
            if (this.configuration.isWriteCached()) {
                // With write caching the object is only queued, so it reaches the database later,
                // on a writer pass or at stop; a failed save then shows up there, not to this
                // caller.
                this.queueObjects.add(cacheableObject);
            } else {
                wrappedAccessor.save(cacheableObject);
            }
            if (this.configuration.isReadCached()) {
                // The maps are updated at once, so getReadOnly and listAll see the object before
                // it is persisted.
                this.keyObjects.put(cacheableObject.getName(), cacheableObject);
                this.idObjects.put(Integer.valueOf(cacheableObject.getId()), cacheableObject);
            }
        } else {
            this.wrappedAccessor.save(obj);
        }
    }

    @Override
    public void bulkSave(List objs) throws IdMException {
        // bulkSave bypasses both the queue and the maps, so the saved objects enter the cache only
        // once a reader pass fetches them.
        this.wrappedAccessor.bulkSave(objs);
    }

    @Override
    public void delete(Object obj) throws IdMException {
        // The object leaves the maps and any pending write before the wrapped delete runs.
        removeCachedObj(obj);

        this.wrappedAccessor.delete(obj);
    }

    private void removeCachedObj(Object obj) {
        if (obj instanceof ICacheableObject) {
            ICacheableObject cacheableObject = (ICacheableObject) obj;

            if (this.configuration.isReadCached()) {
                this.keyObjects.remove(cacheableObject.getName());
                this.idObjects.remove(Integer.valueOf(cacheableObject.getId()));
            }

            // Removal from the queue matches by equals and reaches only objects still in the
            // queue, not those a writer has already polled into a batch.
            if (this.configuration.isWriteCached())
                this.queueObjects.remove(obj);
        }
    }

    @Override
    public int delete(List objs) throws IdMException {
        // A null or empty list skips cache removal but is still passed to the wrapped delete,
        // whose count is returned.
        if (objs != null && objs.size() > 0) {
            for (Object obj : objs)
                removeCachedObj(obj);
        }

        return this.wrappedAccessor.delete(objs);
    }

    @Override
    public void update(Object obj) throws IdMException {
        if (obj instanceof ICacheableObject) {
            ICacheableObject cacheableObject = (ICacheableObject) obj;

            if (this.configuration.isWriteCached()) {
                this.queueObjects.add(cacheableObject);
            } else
                this.wrappedAccessor.update(cacheableObject);
            if (this.configuration.isReadCached()) {
                // The old entry is found by id and removed by value from the name map, which
                // clears it under whatever name it had. For example, id 7 stored as "a" and
                // updated to name "b" leaves only key "b".
                ICacheableObject old = this.idObjects.get(Integer.valueOf(cacheableObject.getId()));
                if (old != null)
                    this.keyObjects.values().remove(old);
                this.keyObjects.put(cacheableObject.getName(), cacheableObject);
                this.idObjects.put(Integer.valueOf(cacheableObject.getId()), cacheableObject);
            }
        } else
            this.wrappedAccessor.update(obj);
    }

    @Override
    public Object findObj(Class objClass, String propName, Object propValue) throws IdMException {
        // Uncached lookup; getReadOnly is the method that reads from the maps.
        return this.wrappedAccessor.findObj(objClass, propName, propValue);
    }

    @Override
    public List findObjs(Class objClass, String propName, Object propValue, boolean like, int startPos, int maxResult)
            throws IdMException {
        return this.wrappedAccessor.findObjs(objClass, propName, propValue, like, startPos, maxResult);
    }

    @Override
    public List findObjs(Class objClazz, SearchFilter searchs) throws IdMException {
        return this.wrappedAccessor.findObjs(objClazz, searchs);
    }

    @Override
    public int getObjCount(Class objClazz) throws IdMException {
        return this.wrappedAccessor.getObjCount(objClazz);
    }

    @Override
    public int getMaxValue(Class objClazz, String propName) throws IdMException {
        return this.wrappedAccessor.getMaxValue(objClazz, propName);
    }

    @Override
    public int getMinValue(Class objClazz, String propName) throws IdMException {
        return this.wrappedAccessor.getMinValue(objClazz, propName);
    }

    @Override
    public int getCount(Class objClazz, SearchFilter sf) throws IdMException {
        return this.wrappedAccessor.getCount(objClazz, sf);
    }

    @Override
    public int getCount(Class objClazz, String propName, Object propValue, boolean like) throws IdMException {
        return this.wrappedAccessor.getCount(objClazz, propName, propValue, like);
    }

    @Override
    public int bulkDelete(Class clazz, String field, String op, Object value) throws IdMException {
        return this.wrappedAccessor.bulkDelete(clazz, field, op, value);
    }

    @Override
    public int bulkDelete(Class clazz) throws IdMException {
        return this.wrappedAccessor.bulkDelete(clazz);
    }

    @Override
    public DbInfo getInfo() {
        return this.wrappedAccessor.getInfo();
    }

    @Override
    public PagedList pagedObjs(Class clazz, SearchFilter sf) {
        return this.wrappedAccessor.pagedObjs(clazz, sf);
    }

    @Override
    public Connection getConnection() throws Exception {
        return this.wrappedAccessor.getConnection();
    }

    @Override
    public Session openHibernateSession() throws HibernateException {
        // Sessions opened here belong to the wrapped accessor, and closeHibernateSession below
        // hands them back to it.
        return this.wrappedAccessor.openHibernateSession();
    }

    @Override
    public void closeHibernateSession(Session session) {
        this.wrappedAccessor.closeHibernateSession(session);
    }

    @Override
    public int execute(String hql, Map parameters) {
        // HQL and native SQL run straight on the wrapped accessor, so any changes they make to
        // cachedClass rows reach the maps only if a later reader pass fetches them.
        return this.wrappedAccessor.execute(hql, parameters);
    }

    @Override
    public int execute(Class clazz, String executeHQL, Map parameters) {
        return this.wrappedAccessor.execute(clazz, executeHQL, parameters);
    }

    @Override
    public int totalByHQL(String hql) {
        return this.wrappedAccessor.totalByHQL(hql);
    }

    @Override
    public int totalByHQL(String hql, Map parameters) {
        return this.wrappedAccessor.totalByHQL(hql, parameters);
    }

    @Override
    public int totalByHQL(HQL hql) {
        return this.wrappedAccessor.totalByHQL(hql);
    }

    @Override
    public int executeNativeSQL(String sql) {
        return this.wrappedAccessor.executeNativeSQL(sql);
    }

    @Override
    public int executeNativeSQL(Class clazz, String executeSQL) {
        return this.wrappedAccessor.executeNativeSQL(clazz, executeSQL);
    }

    @Override
    public int executeNativeSQL(Class clazz, String executeSQL, Map parameters) {
        return this.wrappedAccessor.executeNativeSQL(clazz, executeSQL, parameters);
    }

    @Override
    public int executeNativeSQL(Class clazz, HQL executeSQL) {
        return this.wrappedAccessor.executeNativeSQL(clazz, executeSQL);
    }

    @Override
    public int bulkDelete(Class clazz, SearchFilter sf) {
        return this.wrappedAccessor.bulkDelete(clazz, sf);
    }

    @Override
    public int bulkUpdate(String hql, SearchFilter sf) {
        return this.wrappedAccessor.bulkUpdate(hql, sf);
    }

    @Override
    public PagedList pagedHQLQuery(String hql, Map parameters, int startPos, int maxResult) {
        return this.wrappedAccessor.pagedHQLQuery(hql, parameters, startPos, maxResult);
    }

    @Override
    public PagedList pagedHQLQuery(HQL hql, int startPos, int maxResult) {
        return this.wrappedAccessor.pagedHQLQuery(hql, startPos, maxResult);
    }

    @Override
    public List listHQLQuery(String hql, Map parameters) {
        return this.wrappedAccessor.listHQLQuery(hql, parameters);
    }

    @Override
    public List listHQLQuery(HQL hql) {
        return this.wrappedAccessor.listHQLQuery(hql);
    }

    @Override
    public void reBuildSessionFactory() {
        // Rebuilding is delegated; the cache maps and the write queue are left as they are.
        this.wrappedAccessor.reBuildSessionFactory();
    }

    @Override
    public DbInfo getMasterDbInfo() {
        return this.wrappedAccessor.getMasterDbInfo();
    }

    @Override
    public List getSlaveDbInfos() {
        return this.wrappedAccessor.getSlaveDbInfos();
    }

    @Override
    public boolean isMasterSlaveSupport() {
        return this.wrappedAccessor.isMasterSlaveSupport();
    }

    @Override
    public PersistentClass getPersistentClass(String businessObjectName) {
        return this.wrappedAccessor.getPersistentClass(businessObjectName);
    }

    @Override
    public Object getReadOnly(Class objClass, String propName, Object propValue) throws IdMException {
        // Classes are compared by name, so only cachedClass itself is accepted, not a subclass.
        if (!objClass.getName().equals(cachedClass.getName())) {
            throw new IdMException(new StringBuilder("objClass[").append(objClass.getName()).append("] != cachedClass[").append(this.cachedClass.getName()).append("]").toString());
        }
        if (StringHelper.isEmpty(propName)) {
            logger.error(new StringBuilder("get propName[").append(propName).append("] is empty!").toString());
            return null;
        }
        // The id branch casts propValue to Integer, so an id-field lookup must pass an Integer. In
        // cached mode a miss returns null rather than querying the database.
        if ((this.configuration.isReadCached()) && (propName.equals(this.configuration.getIdField()))) {
            return get(((Integer) propValue).intValue());
        }
        if ((this.configuration.isReadCached()) && (propName.equals(this.configuration.getNameField()))) {
            return get((String) propValue);
        }
        // Any other property, or either field when read caching is off, is looked up through the
        // wrapped accessor.
        return this.wrappedAccessor.findObj(cachedClass, propName, propValue);
    }

    /**
     * With read caching on, an id that is not in idObjects yields null; the database is not asked.
     */
    private ICacheableObject get(int id) throws IdMException {
        if (this.configuration.isReadCached())
            return (ICacheableObject) this.idObjects.get(Integer.valueOf(id));
        return (ICacheableObject) this.wrappedAccessor.findObj(this.cachedClass, this.configuration.getIdField(),
                Integer.valueOf(id));
    }

    private ICacheableObject get(String name) throws IdMException {
        if (this.configuration.isReadCached())
            return (ICacheableObject) this.keyObjects.get(name);
        return (ICacheableObject) this.wrappedAccessor.findObj(this.cachedClass, this.configuration.getNameField(),
                name);
    }

    @Override
    public int getWriteQueueSize() {
        // Counts only objects still waiting, not those in a batch a writer is saving right now.
        return this.queueObjects.size();
    }

    @Override
    public boolean bulkSaveOrUpdate(List objs) {
        // Passes the list straight through without touching the queue that writeObjects drains
        // through this same wrapped call.
        return this.wrappedAccessor.bulkSaveOrUpdate(objs);
    }

    @Override
    public int bulkUpdate(Class clazz, String field, Object newValue, Object oldValue) throws IdMException {
        return this.wrappedAccessor.bulkUpdate(clazz, field, newValue, oldValue);
    }

    @Override
    public ISessionFactoryCoordinator getSessionFactoryCoordinator() {
        // The coordinator is the wrapped accessor's own; this wrapper adds nothing to it.
        return this.wrappedAccessor.getSessionFactoryCoordinator();
    }

    @Override
    public Statistics getHBStat() {
        return this.wrappedAccessor.getHBStat();
    }

    @Override
    public List findByHQL(String hql) {
        // Like the other HQL calls, this reads straight from the wrapped accessor and does not
        // consult the cache.
        return this.wrappedAccessor.findByHQL(hql);
    }

    @Override
    public List findByHQL(String hql, int startPos, int maxResult) {
        return this.wrappedAccessor.findByHQL(hql, startPos, maxResult);
    }
}
