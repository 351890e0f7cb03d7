/*
 * Holds the connection settings, object classes and base DN shared by the LDAP accessors, and runs
 * searches and writes through LdapHelper with them. Searches turn a SearchFilter into an AND
 * filter; each SearchResult then becomes a Map of the configured attribute names plus a DN key,
 * which can be cut to a page and counted for paging. Writes turn a Map of attribute ids to values
 * into Attributes or modification items. The AD variants drop empty values on create, replace
 * attributes item by item on update and encode passwords. attributeNames must be set before any
 * result is converted, and objectClasses before any attribute set is built.
 */
package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.LdapHelper;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class ObjectAccessorHelper
{
	public static final String USER_AUTH_BY_BIND = "USER_AUTH_BY_BIND";

	private static final Logger LOG = Logger.getLogger(ObjectAccessorHelper.class);

	/**连接LDAP的基本参数*/
	protected Hashtable env;
	/**相关配置*/
	protected Properties cfgProps;

	//与objectClass相关的成员
	/**对象在LDAP中所属的objectClass列表*/
	protected String[] objectClasses;
	/**主对象的对象类*/
	protected String mainObjectClass;
	/**Object属性码集合*/
	protected String[] attributeNames;
	/**返回的属性码集合*/
	protected String[] returningAttributes;

	/**域的baseDN*/
	protected String baseDN;

	public ObjectAccessorHelper(Properties cfgProps)
	{
		this.cfgProps = cfgProps;
		// env is derived from cfgProps; objectClasses, mainObjectClass, attributeNames and
		// returningAttributes stay null with this constructor.
		this.env = this.initConfigs(cfgProps);

		this.baseDN = cfgProps.getProperty("BASEDN");
	}

	public ObjectAccessorHelper(Properties cfgProps, String[] objectClasses, String mainObjectClass, String[] attributeNames,
			String[] returningAttributes, Properties env, String baseDN)
	{
		super();
		this.cfgProps = cfgProps;
		// Properties is a Hashtable, so the given settings serve as env directly without a copy.
		this.env = env;
		this.objectClasses = objectClasses;
		this.mainObjectClass = mainObjectClass;
		this.attributeNames = attributeNames;
		this.returningAttributes = returningAttributes;
		this.baseDN = baseDN;
	}

	/**
	 * Property names are used as attribute ids as they stand, and the class clause uses
	 * mainObjectClass. Example: mainObjectClass group and a like condition on cn with value ad
	 * give (&(objectclass=group)(cn=*ad*)).
	 */
	public String buildLdapFilter(SearchFilter searchs)
	{
		/**
		&(objectclass=*)(mail=j*)
		*/
		byte totalConditions = searchs.getTotalConditions();
		StringBuffer bufFilter = new StringBuffer("(&");
		bufFilter.append("(objectclass=")
			.append(this.mainObjectClass)
			.append(")");

		for(byte i = 0; i < totalConditions; i++)
		{
			//组成搜索条件, 属性名直接作为attribute id
			String attrId = searchs.getPropertyName(i);
			String op = searchs.getRelationOp(i);

			if("=".equals(op))
				bufFilter.append("(").append(attrId).append("=").append(escapeFilterValue(searchs.getValue(i))).append(")");
			if(">=".equals(op))
				bufFilter.append("(").append(attrId).append(">=").append(escapeFilterValue(searchs.getValue(i))).append(")");
			if(">".equals(op))
				bufFilter.append("(").append(attrId).append(">").append(escapeFilterValue(searchs.getValue(i))).append(")");
			if("<=".equals(op))
				bufFilter.append("(").append(attrId).append("<=").append(escapeFilterValue(searchs.getValue(i))).append(")");
			if("<".equals(op))
				bufFilter.append("(").append(attrId).append("<").append(escapeFilterValue(searchs.getValue(i))).append(")");

			if("like".equals(op))
			{
				bufFilter.append("(").append(attrId).append("=*");
				if(!"".equals(searchs.getValue(i)))
					bufFilter.append(escapeFilterValue(searchs.getValue(i))).append("*");
				bufFilter.append(")");
			}
		}

		bufFilter.append(")");

		if(LOG.isDebugEnabled())
			LOG.debug("[buildLdapFilter] "+bufFilter);

		return bufFilter.toString();
	}

	private static String escapeFilterValue(Object value)
	{
		// Backslash, asterisk, parentheses and NUL become a backslash plus two hex digits, so x(1)
		// becomes x\281\29 and matches literally in "=" and like clauses.
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for(int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			switch(c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected Attributes createAttrs(String propName, Object propValue)
	{
		if(LOG.isDebugEnabled())
			LOG.debug("propName="+propName+", propValue="+propValue);

		Attribute objectClassAttr = this.getObjectClassAttribute(); //根据配置生成

		//匹配的属性对
		Attributes matchAttrs = new BasicAttributes();
		matchAttrs.put(objectClassAttr);
		// propName is taken directly as the attribute id and paired with every configured
		// objectClass value.
		matchAttrs.put(new BasicAttribute(propName, propValue));

		return matchAttrs;
	}

	/**
	 * 将枚举类型的结果转成列表。将每条记录附上其所的DN,即Attribute id为DN:
	 * @param answers
	 * @return
	 * @throws NamingException
	 */
	public List toList(NamingEnumeration answers) throws NamingException
	{
		// Null answers or an empty search give an empty list, not null.
		List results = new ArrayList();

		//根据查询得到的NamingEnumeration改变成Object(或基于Object的扩展，具体由实例类来实现)列表:
		if(answers != null)
		{
			SearchResult sr ;
			while (answers.hasMore())
			{
				sr = (SearchResult) answers.next();
				results.add(this.attrsToObject(sr));
			}
		}

		if(LOG.isDebugEnabled())
			LOG.debug("return count="+results.size());

		return results;
	}

	/**
	 * 转换一个搜索的结果SearchResult为一个Map对象
	 * @param sr
	 * @return
	 * @throws NamingException
	 */
	Object attrsToObject(SearchResult sr) throws NamingException
	{
		// Every entry of attributeNames is looked up in the result, so attributeNames must be
		// non-null and its names should be among the attributes the search returned.
		Map attributesMap = new Hashtable();
		Attributes attributes = sr.getAttributes();
		// DN is the full name of the entry in the directory, whatever base the search started from.
		attributesMap.put("DN", sr.getNameInNamespace());
		for(int i=0;i<this.attributeNames.length;i++)
		{
			Attribute attrib = attributes.get(this.attributeNames[i]);
			// A missing attribute is logged and left out of the map, so callers cannot assume
			// every key is present.
			if(attrib==null)
			{
				//属性不存在时只记录错误,继续处理下一个属性
				LOG.error("Attribute:"+this.attributeNames[i]+" not found.");
			}
			else if(attrib.size() == 1)
			{
				//如果只是一个属性
				attributesMap.put(this.attributeNames[i], attrib.get());
			}
			else if(attrib.size() > 1)
			{
				//如果有多个属性值 例如：一个group属于两个用户
				List objects = new ArrayList();
				// A multi-valued attribute is stored as a List, while a single value is stored
				// bare, so readers must check the value type.
				for(int j=0;j<attrib.size();j++)
				{
					objects.add(attrib.get(j));
				}
				attributesMap.put(this.attributeNames[i], objects);

			}//size>1
			else
			{
				LOG.error("Attribute:"+this.attributeNames[i]+" no value found.");
			}

		}
		return attributesMap;
	}

	/**
	 * 将枚举类型的结果转成列表。将每条记录附上其所的DN,即Attribute id为DN:
	 * @param answers
	 * @return
	 * @throws NamingException
	 */
	protected List toList(NamingEnumeration answers, int startPos, int maxResult) throws NamingException
	{
		if(maxResult == -1)
			return this.toList(answers);

		List results = new ArrayList(maxResult);
		int curPos = -1;
		//根据查询得到的NamingEnumeration改变成Object(或基于Object的扩展，具体由实例类来实现)列表:
		if(answers != null)
		{
			// 选出从startPos起最多maxResult条
			SearchResult sr ;
			while (answers.hasMore())
			{
				sr = (SearchResult) answers.next();

				// The window check follows the add. With startPos 20 and maxResult 10, entries 20
				// to 29 are added and the loop stops right after entry 29, leaving later entries
				// unread in answers.
				if(++curPos<startPos)
					continue;

				results.add(this.attrsToObject(sr));
				if(curPos-startPos>=(maxResult-1))
					break;
			}
		}

		if(LOG.isDebugEnabled())
			LOG.debug("return count="+results.size()+", startPos="+startPos+", maxResult="+maxResult);

		return results;
	}

	/**
	 * @param cfgProps
	 * @return JNDI的连接属性
	 */
	private Hashtable initConfigs(Properties cfgProps)
	{
		Hashtable env = new Hashtable(5);
		env.put(Context.INITIAL_CONTEXT_FACTORY, cfgProps.getProperty("LDAP_DRIVER_CLASS"));

		env.put(Context.PROVIDER_URL, cfgProps.getProperty("LDAP_URL"));

		// Only AUTH_BY simple puts principal and credentials into env; any other value leaves them
		// out.
		if("simple".equals(cfgProps.getProperty("AUTH_BY")))
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, cfgProps.getProperty("AUTH_USER"));
			env.put(Context.SECURITY_CREDENTIALS, cfgProps.getProperty("AUTH_PWD"));
		}
		if(LOG.isDebugEnabled())
		{
			// 日志中不输出密码
			Hashtable logEnv = (Hashtable)env.clone();
			// The credential is removed only from the clone, so the returned env keeps it.
			logEnv.remove(Context.SECURITY_CREDENTIALS);
			LOG.debug("ldap conn params: " + logEnv);
		}

		return env;
	}

	public String getBaseDN()
	{
		return baseDN;
	}

	/**
	 * @return 是否通过bind方式认证用户,默认为true
	 */
	public boolean authByBind()
	{
		return PropertyUtil.getPropertyAsBool(this.cfgProps, USER_AUTH_BY_BIND, true);
	}

	public Hashtable getEnvCopy()
	{
		 // Hashtable.clone is shallow: callers may add or remove keys without touching the shared
		 // env, but they share its value objects.
		 return (Hashtable)env.clone();
	}

	public String getLdapUrl()
	{
		return cfgProps.getProperty("LDAP_URL");
	}
	public String getLdapAuthUser()
	{
		return cfgProps.getProperty("AUTH_USER");
	}

	/**
	 * 分页搜索
	 * @param searchs
	 * @return
	 */
	public PagedList pagedObjsByFilter(SearchFilter searchs, String currentDN)
	{
		int startPos = searchs.getStartPos();
		int maxResult = searchs.getMaxResults();

		int limit = 50000;

		String filter = this.buildLdapFilter(searchs);

		try
		{
			if(StringHelper.isEmpty(currentDN))
			{
				currentDN = this.baseDN;
			}
			// An empty currentDN falls back to baseDN. The search requests all user attributes
			// plus dn, for up to 50000 entries.
			NamingEnumeration answers = LdapHelper.searchData(env, currentDN, filter, SearchControls.SUBTREE_SCOPE, limit,
					new String[]{"*","dn"});
			List maxResultList = this.toList(answers, startPos, maxResult);

			int itemTotal = 0;
			int curPos = startPos;

			// With no page limit the total is the list size. A short page means the end was
			// reached, so the total is startPos plus the page size: startPos 20 with 5 entries
			// gives 25.
			if(maxResult == -1)
				itemTotal = maxResultList.size();
			else if(maxResultList.size()<maxResult)
				itemTotal = startPos+maxResultList.size();

			// After a full page the rest of answers is drained to count it. With startPos 20 and
			// maxResult 10, curPos becomes 30, and 7 more entries bring the total to 37.
			if(maxResultList.size()==maxResult)
			{
				curPos += maxResult;

				if(answers == null)
					itemTotal = curPos;

				if(answers != null)
				{
					// 统计剩余的条目数,得到总数
					while (answers.hasMore())
					{
						answers.next();
						curPos++;
					}
					itemTotal = curPos;
				}

			}
			if(LOG.isDebugEnabled())
				LOG.debug("return count="+itemTotal+", startPos="+startPos+", maxResult="+maxResult);

			// The page index is startPos/maxResult, so 20/10 gives page 2; it is 0 with no limit.
			return new PagedList(maxResult == -1 ? 0 : startPos/maxResult, maxResult, itemTotal, maxResultList);

		} catch (Exception e)
		{
			LOG.error("error on find object from LDAP!", e);
			// A failure yields an empty page with total 0 instead of an exception.
			return new PagedList(maxResult == -1 ? 0 : startPos/maxResult, maxResult, 0, (List)Collections.EMPTY_LIST);
		}
	}

	/**
	 * 从JNDI搜索出第一个符合条件的对象
	 * @param filter
	 * @param maxResult
	 * @return
	 * @throws NamingException
	 */
	public Object find(String filter, int maxResult)
			throws NamingException
	{
		try
		{
			// maxResult here is only the count limit handed to the search; only the first entry is
			// converted.
			NamingEnumeration answers = LdapHelper.searchData(env, baseDN, filter, SearchControls.SUBTREE_SCOPE, maxResult, null);

			if ((answers == null) || (!answers.hasMore()))
			{
				return null;
			}

			return this.attrsToObject((SearchResult) answers.next());

		} catch (Exception e)
		{
			// Every exception, including the declared NamingException, is logged and turned into
			// null, exactly as when nothing matches.
			LOG.error("error on find user from LDAP!", e);
			return null;
		}
	}

	/**
	 * 根据条件,从JNDI中查找
	 * @param propName 对应ldap对象的attribute id
	 * @param propValue 字段值
	 * @return List里每一个元素封装为一个Map,其中key为DN的值为该对象的DN
	 */
	public List findObjects(String propName, Object propValue)
	{
		try
		{
			SearchFilter sf = new SearchFilter();
			// propName goes into the filter unchanged as the attribute id; only the value is
			// escaped.
			sf.addCondition("=", propName, propValue);
			String ldapSearchFilter = this.buildLdapFilter(sf);
			int limit = 50000;

			NamingEnumeration answers = LdapHelper.searchData(env, baseDN, ldapSearchFilter, SearchControls.SUBTREE_SCOPE, limit, null);
			return this.toList(answers);

		} catch (Exception e)
		{
			// null marks a failure; a search without hits gives an empty list.
			LOG.error("error on find user from LDAP!", e);
			return null;
		}

	}

	/**
	 *
	 * @param objectDN
	 * @param properties 各个字段值(DN为ID,不包括在内)
	 */
	public void save(String objectDN,Map properties)
	throws IdMException{
		// buildAttributes adds objectClass from objectClasses, so those must be set; objectDN
		// names the new entry.
		Attributes newAttrs = buildAttributes(properties);
		LdapHelper.saveNewData(env,objectDN, newAttrs);
	}

	/**
	 *
	 * @param objectDN
	 * @param properties
	 */
	public void update(String objectDN,Map properties)
	throws IdMException{
		Attributes newAttrs = buildAttributes(properties);
		// IDSLdapUtil.updateData receives the same full attribute set, objectClass included.
		IDSLdapUtil.updateData(env, objectDN, newAttrs);
	}


	private Attributes buildAttributes(Map properties){
		if(LOG.isDebugEnabled()){
			Iterator i = properties.keySet().iterator();
			while(i.hasNext()){
				String key = (String)i.next();
				Object value = properties.get(key);
				if(value instanceof List){
					List attrValueList = (List)value;
					for(int j=0;j<attrValueList.size();j++){
						LOG.debug("Map key:" + key+",value:"+attrValueList.get(j));
					}
				}else{
					LOG.debug("Map key:" + key+",value:"+value);
				}
			}
		}
		Attributes oneObjectAttributes = new BasicAttributes();
		// objectClass goes in first; a map key spelled exactly objectClass replaces it, because
		// put replaces an attribute with the same id.
		oneObjectAttributes.put(this.getObjectClassAttribute());

		Iterator i = properties.keySet().iterator();
		while(i.hasNext()){
			String attrKey = (String)i.next();
			Object attrValue = properties.get(attrKey);
			BasicAttribute basicAttr;
			// A List becomes one multi-valued attribute, e.g. member [a, b] gives member with
			// values a and b; any other value is stored as a single value.
			if(attrValue instanceof List){
				basicAttr = new BasicAttribute(attrKey);
				List attrValueList = (List)attrValue;
				for(int j=0;j<attrValueList.size();j++){
					basicAttr.add(attrValueList.get(j));
				}
			}else{
				basicAttr = new BasicAttribute(attrKey,attrValue);
			}
			oneObjectAttributes.put(basicAttr);
		}

		//check
		if(LOG.isDebugEnabled()){
			try{
				NamingEnumeration e = oneObjectAttributes.getIDs();
				while(e.hasMore()){
					String attrId = (String)e.next();
					LOG.debug("Attribute:"+attrId+",value:"+oneObjectAttributes.get(attrId));
				}
			}catch(NamingException e){
				LOG.error(e.getMessage(),e);
			}

		}

		return oneObjectAttributes;
	}

	/**
	 * 按AD的要求新建条目: 空值属性不写入(AD不接受空值)
	 */
	public void saveV2(String objectDN, Map properties) throws IdMException {
		Map values = new Hashtable();
		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			Object value = properties.get(key);
			// A value is kept only if it is a non-empty List or has non-empty text, so {cn: a,
			// mail: "", memberOf: []} keeps only cn, and null is dropped.
			if (value instanceof List ? !((List) value).isEmpty() : StringHelper.isNotEmpty(value == null ? null : value.toString()))
				values.put(key, value);
		}
		save(objectDN, values);
	}

	/**
	 * 按AD的要求逐项替换属性: 不改objectClass, 空值即删除该属性
	 */
	public void updateAD(String objectDN, Map properties) throws IdMException {
		List items = new ArrayList();
		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			// objectClass is skipped in any letter case, so this method never changes the entry's
			// classes.
			if ("objectClass".equalsIgnoreCase(key))
				continue;
			Object value = properties.get(key);
			BasicAttribute attr = new BasicAttribute(key);
			if (value instanceof List) {
				for (Iterator v = ((List) value).iterator(); v.hasNext();)
					attr.add(v.next());
			} else if (value != null && value.toString().length() > 0) {
				attr.add(value);
			}
			// Each key becomes one REPLACE item. An empty List, null or empty text leaves the
			// attribute without values, and a replace with no values removes that attribute from
			// the entry. All items go to the server in one modify call.
			items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
		}
		modify(objectDN, (ModificationItem[]) items.toArray(new ModificationItem[items.size()]));
	}

	/**
	 * 设置AD用户密码(unicodePwd为带引号密码的UTF-16LE编码, 需SSL连接); 新建用户设置密码后启用帐号(512, 正常帐号)
	 */
	public void updateAdPwd(String password, String objectDN, boolean newUser) throws IdMException {
		// An empty password returns with no change at all, including no account enable for a new
		// user.
		if (StringHelper.isEmpty(password))
			return;
		byte[] pwd;
		try {
			// Example: secret becomes the 8 characters "secret" including the quotes, encoded as
			// 16 bytes.
			pwd = ("\"" + password + "\"").getBytes("UTF-16LE");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IdMException(e.getMessage(), e);
		}
		List items = new ArrayList();
		items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", pwd)));
		// The account value shares one modify request with the password, so it is written only
		// together with it.
		if (newUser)
			items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userAccountControl", "512")));
		modify(objectDN, (ModificationItem[]) items.toArray(new ModificationItem[items.size()]));
	}

	private void modify(String objectDN, ModificationItem[] items) throws IdMException {
		DirContext ctx = null;
		try {
			// A new context is opened for each call and closed in finally even when
			// modifyAttributes fails; a NamingException is rethrown with the DN.
			ctx = LdapHelper.openContext(env);
			ctx.modifyAttributes(objectDN, items);
		} catch (NamingException e) {
			throw new IdMException("更新数据到LDAP出错! dn=" + objectDN + ", " + e.getMessage(), e);
		} finally {
			LdapHelper.close(ctx);
		}
	}

	/**
	 * 在baseDN下按属性查找第一个条目的完整DN, 找不到返回null
	 */
	public String searchExistUserDN(String propName, String propValue) throws IdMException {
		try {
			// This filter has no objectclass clause, and propName is used as given while only the
			// value is escaped. The count limit is 1, and only propName is requested.
			NamingEnumeration answers = LdapHelper.searchData(env, baseDN, "(" + propName + "=" + escapeFilterValue(propValue) + ")",
					SearchControls.SUBTREE_SCOPE, 1, new String[] { propName });
			if (answers == null || !answers.hasMore())
				return null;
			// getNameInNamespace yields the full DN directly, with no need to append baseDN.
			return ((SearchResult) answers.next()).getNameInNamespace();
		} catch (NamingException e) {
			throw new IdMException("搜索LDAP出错! " + propName + "=" + propValue + ", " + e.getMessage(), e);
		}
	}

	public void rename(String oldDN, String newDN) throws IdMException {
		LdapHelper.renameDN(env, oldDN, newDN);
	}

	/**
	 *
	 * @param objectDN
	 */
	public void remove(String objectDN)
	throws IdMException{
		LdapHelper.removeData(env,objectDN);
	}

	public void changeDN(Object obj,String newName)
	throws IdMException{

	}

	Attribute getObjectClassAttribute()
	{
		BasicAttribute objectClassAttr = new BasicAttribute("objectClass");
		// Builds one multi-valued objectClass attribute holding every configured class in order;
		// objectClasses must be non-null.
		for(int i=0;i<objectClasses.length;i++)
			objectClassAttr.add(objectClasses[i]);
		return objectClassAttr;
	}

}
