package com.calbedor.idm.data.access;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.data.access.coordinator.ISessionFactoryCoordinator;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.DbInfo;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.stat.Statistics;

/**
 * Persistence access over Hibernate. start(IConfig) prepares the accessor and stop() releases it.
 * Several members report failure through return values instead of exceptions, so callers must
 * check them. execute, totalByHQL and executeNativeSQL return -1 on failure, and listHQLQuery
 * returns null. A Session from openHibernateSession is handed back through closeHibernateSession.
 * The bulkDelete and bulkUpdate variants work directly on the tables and leave the cache
 * untouched, so cached objects can differ from the rows afterwards. bulkDelete(Class) removes
 * every record of the type. When isMasterSlaveSupport is true, connection details are split
 * between getMasterDbInfo and getSlaveDbInfos. The overloads taking a Class pick the target by
 * that type. The plain execute and executeNativeSQL forms run without one.
 */
public interface IDBAccessor {

	/**
	 * 生成Hibernate Mapping 配置文件的相对路径
	 */
	public static final String MAP_DIR = "/hb3Map";
	/**
	 * Relative directory for module mapping files, kept apart from MAP_DIR. Both are paths
	 * starting with a slash, not file names.
	 */
	public static final String MAP_DIR_MODULE = "/hb3Map_module";

	/**
	 * 缺省的MetadataAccessor实现类
	 */
	public static final String DEFAULT_METADATA_CLASS = "com.calbedor.idm.data.access.rdb.Hb3MetaDataAccessor";

	/**
	 * IDBAccessor的启动函数
	 * 
	 */
	public void start(IConfig config) throws IdMException;

	/**
	 * IDBAccessor的停止函数
	 * 
	 */
	public void stop() throws IdMException;
	
	/**
	 * 根据数据类型，遍历数据记录表.对于 CMSFileSystem 原RDB里不支持层次目录，
	 * 对于对象目录的遍历，需要逻辑层去处理树模型下层目录的获取
	 * @param cls, Class 数据类型
	 * @throws IdMException
	 */
	public Iterator iterator(Class cls) throws IdMException;
	
	/**
	 * 根据数据类型，遍历数据记录表.对于 CMSFileSystem 原RDB里不支持层次目录，
	 * 对于对象目录的遍历，需要逻辑层去处理树模型下层目录的获取
	 * @param cls, Class 数据类型
	 * @throws IdMException
	 */
	public List list(Class cls) throws IdMException;
	
	/**
	 * 对数据记录表中记录的保存(新建或更新)
	 * @param obj, Object 具体的数据对象
	 */
	public void save(Object obj) throws IdMException;

	/**
	 * 从数据记录表中删除记录
	 * @param obj, Object 具体的数据对象
	 */
	public void delete(Object obj) throws IdMException;

	/**
	 * 从数据记录表中成组删除记录.
	 * @param values, List 包含所有需要删除的具体的数据对象的List
	 */ 
	public int delete(List values) throws IdMException;

	/**
	 * 更新数据库记录表中记录.
	 * @param obj, Object 具体的数据对象
	 */
	public void update(Object obj) throws IdMException;

	/**
	 * 在一个事务中保存一组新记录
	 */
	public void bulkSave(List objs) throws IdMException;

	/**
	 * 在一个事务中保存或更新一组记录
	 * @return false:不成功
	 */
	public boolean bulkSaveOrUpdate(List objs);

	/**
	 * 把字段值为oldValue的记录改为newValue
	 * @return 被影响的记录数, -1:不成功
	 */
	public int bulkUpdate(Class cls, String field, Object newValue, Object oldValue) throws IdMException;

	/**
	 * 只读地取得一个对象, 有缓存时从缓存中取
	 */
	public Object getReadOnly(Class cls, String fieldName, Object value) throws IdMException;

	/**
	 * 尚待写入数据库的对象数
	 */
	public int getWriteQueueSize();

	public Statistics getHBStat();

	public List findByHQL(String hql);

	public List findByHQL(String hql, int startPos, int maxResult);
	
	/**
	 * 根据字段名和字段值在数据库记录表中查找记录.
	 * @param clas, Class 需要查找的数据对象类型
	 * @param fieldName 字段名
	 * @param value 字段值
	 */
	public <T> T findObj(Class<T> clas, String fieldName, Object value) throws IdMException;

	/**
	 * 根据字段名和字段值在数据库记录表中查找记录.
	 * @param clas, Class 需要查找的数据对象类型
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @param sortByEfficientTime 是否按生效时间排序
	 * @param fromPosition 起始位置
	 * @param pageSize 每页数量
	 */
	public List findObjs(Class clas, String fieldName, Object value,boolean sortByEfficientTime, int fromPosition, int pageSize) throws IdMException;
	
	/**
	 * 根据查询条件在数据库记录表中查找记录.
	 * @param cls, Class 需要查找的数据对象类型
	 * @param filter, SearchFilter 需要查找的具体条件,(名称,大小等)
	 */
	public List findObjs(Class cls, SearchFilter filter) throws IdMException;

	
	/**
	 * 得到某个类型的总数
	 * @param cls,System.class等
	 * @return int
	 * @throws IdMException
	 */
	public int getObjCount(Class cls) throws IdMException;
		
	/**
	 * 得到某个类的某个字段的最大值
	 * 
	 * @param cls
	 *            查询的表
	 * @param property
	 *            某个字段
	 * @return int
	 */
	public int getMaxValue(Class cls, String property) throws IdMException;
	
	/**
	 * 得到某个类的某个字段的最小值
	 * 
	 * @param cls
	 *            查询的表
	 * @param property
	 *            某个字段
	 * @return int
	 */
	public int getMinValue(Class cls, String property)
	throws IdMException;

	/**
	 * 得到某个类型符合查询条件的总数
	 * 
	 * @param cls
	 *            需要查找的数据对象类型
	 * @param filter
	 *            查询条件
	 * @return int
	 * @throws IdMException
	 */
	public int getCount(Class cls, SearchFilter filter) throws IdMException;

	/**
	 * 得到某个某备到fieldName对应的值是fieldValue的总数
	 * @param cls
	 * @param fieldName
	 * @param fieldValue
	 * @param isGroup
	 * @return
	 * @throws IdMException
	 */
	public int getCount(Class cls, String fieldName, Object fieldValue,boolean isGroup) throws IdMException;
	/**
	 * 根据给定的条件删除符合条件的记录 <p>
	 *<>这里没有缏存的影响;但必须小心使用,不要拿生产的资料来进行测试<>
	 * @param cls 
	 * @param propertyName 字段名称
	 * @param operator 比较运算符
	 * @param value 字段值
	 * @return 被影响的记录数
	 * @throws IdMException
	 */
	public int bulkDelete(Class cls, String propertyName, String operator, Object value) throws IdMException;
	
	/**
	 * 删除整个数据表格
	 * @param cls
	 * @return 被影响的记录数
	 * @throws IdMException
	 */
	public int bulkDelete(Class cls) throws IdMException;
	
	/**
	 * 获取数据库连接信息
	 * @return DbInfo
	 */
	public DbInfo getInfo();
	
	/**
	 * 按分页获取数据集合
	 * 
	 * @param cls
	 *            数据对象类型
	 * @param filter
	 *            查询条件
	 * @return 符合条件的数据的分页数据集
	 */
	public PagedList pagedObjs(Class cls, SearchFilter filter);
	
	/**
	 * 取得该连接池的一个连接
	 * @return Connection
	 */
	public Connection getConnection() throws Exception;

	
	/////////////////////////////////////////////////////////////
	//		底层统一的执行方法接口
	//////////////////////////////////////////////////////////////
	/**
	 * 获取Hibernate SessionFactory中的Session实例
	 * @return Session Session的实例
	 * @throws HibernateException
	 */
	public Session openHibernateSession() throws HibernateException ;
	/**
	 * 返回Session实例(包含Filter的Session)
	 * @param session
	 */
	public void closeHibernateSession(Session session);
	/**
	 * 根据SQL语句更新数据
	 * @param hql string
	 * @return  -1：执行不成功
	 */
	public int execute(String hql,Map params);
	/**
	 * 根据SQL语句更新数据
	 * @param hql string
	 * @return  -1：执行不成功
	 */
	public int execute(Class cls,String hql,Map params);

	/**
	 * 根据HQL语句获取记录总数
	 * @param hql string
	 * @return  -1：返回总数不成功
	 */
	public int totalByHQL(String hql);

	/**
	 * 根据带参数的HQL语句获取记录总数
	 */
	public int totalByHQL(String hql, Map params);

	/**
	 * 根据HQL查询语句获取其记录总数
	 */
	public int totalByHQL(HQL hql);
	/**
	 * 根据sql语句来更新数据库
	 * @param sql
	 * @return -1:不成功
	 */
	public int executeNativeSQL(String sql);
	
	/**
	 * 根据sql语句来更新数据库
	 * @param sql
	 * @return -1:不成功
	 */
	public int executeNativeSQL(Class cls,String sql);

	/**
	 * 根据带命名参数的sql语句来更新数据库
	 * @return -1:不成功
	 */
	public int executeNativeSQL(Class cls, String sql, Map params);

	/**
	 * 根据带命名参数的HQL对象中的sql语句来更新数据库
	 * @return -1:不成功
	 */
	public int executeNativeSQL(Class cls, HQL sql);
	
	/**
	 * 
	 * 根据给定的查询条件删除符合条件的记录 <p>
	 *<>这里没有缏存的影响;但必须小心使用,不要拿生产的资料来进行测试<>
	 * @param cls
	 * @param filter 查询条件类 主要针对多条件删除时使用，如删除所有 CreateTime小于当前时间的数据
	 * @return
	 */
	public int bulkDelete(Class cls,SearchFilter filter);
	
	/**
	 * 据给定的查询条件批量更新数据<p>
	 *<>这里没有缏存的影响;但必须小心使用,不要拿生产的资料来进行测试<>
	 * @param hql
	 * @param filter
	 * @return
	 */
	public int bulkUpdate(String hql,SearchFilter filter);
	/**
	 * 通过HQL语句获取分页数据
	 * @param hql String 语句
	 * @param params 参数
	 * @param currentpage 当前页
	 * @param pagesize 每页的数量
	 * @return PagedList
	 */
	public PagedList pagedHQLQuery(String hql,Map params,int currentpage,int pagesize);

	public PagedList pagedHQLQuery(HQL hql, int startPos, int maxResult);
	/**
	 * 根据HQL语句获取集合
	 * @param hql string
	 * @param params 参数
	 * @return null:不成功
	 */
	public List listHQLQuery(String hql,Map params);

	public List listHQLQuery(HQL hql);

	/**
	 * 重新初始化SessionFactory.
	 */
	public void reBuildSessionFactory();
	

	/**
	 * 获取主数据的连接信息
	 * @return
	 */
	public DbInfo getMasterDbInfo();
	/**
	 * 从数据库的连接信息
	 * @return
	 */
	public List getSlaveDbInfos();
	
	/**
	 * SessionFactory的刷新协调件
	 * @return
	 */
	public ISessionFactoryCoordinator getSessionFactoryCoordinator();
	
	/**
	 * 是否采用主从模式
	 * @return
	 */
	public boolean isMasterSlaveSupport();
	
	/**
	 * 根据类名获取对应的PersistentClass
	 * @param className 类名
	 * @return PersistentClass
	 */
	public PersistentClass getPersistentClass(String className);
	
}
