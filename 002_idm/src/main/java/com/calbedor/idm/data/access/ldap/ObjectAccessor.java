/*
 * Lets subclasses look up one kind of LDAP object by property names that are mapped to attribute
 * ids through cfgProps, using a prefix the subclass supplies. The mapped ids become either a
 * filter string or a matching-attribute set, searched under baseDN with the env inherited from
 * ObjectAccessorHelper. Each result becomes a Map through the inherited attrsToObject, and
 * findByFilter cuts the list to a page with its own toList. Subclasses supply the class name, the
 * prefix, the returning attributes, the object-to-attributes conversion and the write operations.
 */
package com.calbedor.idm.data.access.ldap;

import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.LdapHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * 用于和ldap的对象交互的类的基类,通过继承减少编程工作量
 */
public abstract class ObjectAccessor extends ObjectAccessorHelper
{
	private static final Logger LOG = Logger.getLogger(ObjectAccessor.class);

	public ObjectAccessor(Properties cfgProps)
	{
		super(cfgProps);
	}

	public ObjectAccessor(Properties cfgProps, String[] objectClasses)
	{
		// Chaining to the one-argument constructor first fills env, cfgProps and baseDN.
		// objectClasses is later read by getObjectClassAttribute whenever createAttrs builds a
		// match set, so it must be non-null before findObjects runs.
		this(cfgProps);
		this.objectClasses = objectClasses;
	}

	/**
	 * 根据给定的条件(LDAP Filter),从ldap中检索,并以javax.naming.NamingEnumeration的方式返回
	 * @param filter
	 * @param scope
	 * @param count
	 * @param attrs
	 * @return
	 * @throws IdMException
	 */
	public NamingEnumeration searchIDSData(String filter, int scope, int count, String[]attrs) throws IdMException
	{
		return LdapHelper.searchData(env, baseDN, filter, scope, count, attrs);
	}

	/**
	 * 根据给定的条件(LDAP Filter),在baseDN的整个子树中检索,并以javax.naming.NamingEnumeration的方式返回
	 * @param filter
	 * @return javax.naming.NamingEnumeration
	 * @throws IdMException
	 */
	public NamingEnumeration searchIDSDataByLdapFilter(String filter) throws IdMException
	{
		return this.searchIDSData(filter, SearchControls.SUBTREE_SCOPE, 50000, null);
	}

	/**
	 * 从ldap中获取所有用户对象中指定属性的最大值
	 * @param type 这个参数暂未使用
	 * @param propName
	 * @return 最大值,没有时为-1
	 */
	public int getMaxValue(Class type, String propName)
	{
		Attributes attrs = new BasicAttributes();
		SearchFilter sf = new SearchFilter();
		int maxPropValue = -1;

		// The attribute id is looked up with the fixed USEROBJ_ prefix, whereas the filter built
		// below uses getObjectAttributePrefix.
		String attrId = cfgProps.getProperty("USEROBJ_"+propName);

		// A like condition with an empty value becomes a presence clause such as (cn=*), so the
		// search lists every object of the class that has the attribute userName maps to.
		sf.addCondition("like", "userName", "");
		List objects = findByFilter(sf);
		if(objects == null)
			return maxPropValue;
		int []propValues = new int[objects.size()];
		for(int i=0; i<objects.size(); i++)
		{
			Object obj = objects.get(i);
			attrs = this.objectToAttrs(obj);

			try
			{
				// An unreadable value raises NamingException, which is printed and skipped.
				// Because the maximum starts at -1, a result of -1 means either that no value was
				// read or that none was above -1.
				propValues[i] = LdapHelper.getAttrValueAsInt(attrs, attrId);
				if(maxPropValue<propValues[i])
					maxPropValue = propValues[i];
			}
			catch(NamingException e)
			{
				e.printStackTrace();
			}
		}
		return maxPropValue;
	}

	/**
	 * 根据条件,从ldap中查找
	 * @param propName 属性名,经配置映射为ldap对象的attribute id
	 * @param propValue 字段值
	 * @return List里每一个元素封装为一个Map,其中key为DN的值为该对象的DN
	 */
	public List findObjects(String propName, Object propValue)
	{
		try
		{
			// Searches with a matching-attribute set rather than a filter string; createAttrs maps
			// propName through the subclass prefix.
			NamingEnumeration answers = LdapHelper.searchData(env, baseDN, this.createAttrs(propName, propValue, this.getObjectAttributePrefix()));
			return this.toList(answers);

		} catch (Exception e)
		{
			// Failure is reported as null, while a search without hits gives an empty list.
			LOG.error("error on find user from LDAP!", e);
			return null;
		}
	}

	protected List findByFilter(SearchFilter searchs)
	{
		// Searches the whole subtree for at most 50000 entries, fetching only the subclass's
		// returning attributes. The start position and page size from the same SearchFilter then
		// cut the list.
		String filter = this.buildLdapFilter(searchs);
		int limit = 50000;

		try
		{
			NamingEnumeration answers = LdapHelper.searchData(env, baseDN, filter, SearchControls.SUBTREE_SCOPE, limit, this.getReturningAttributes());
			return this.toList(answers, searchs.getStartPos(), searchs.getMaxResults());

		} catch (Exception e)
		{
			LOG.error("error on find user from LDAP!", e);
			return null;
		}

	}

	/**
	 * 根据propName，转比较符，值等生成一搜索的Filter语法
	 * @param searchs
	 * @return
	 */
	public String buildLdapFilter(SearchFilter searchs)
	{
		/**
		&(objectclass=*)(mail=j*)
		*/
		byte totalConditions = searchs.getTotalConditions();
		// Example: class person and one "=" condition on a property mapped to cn with value a(b
		// give (&(objectclass=person)(cn=a\28b)).
		StringBuffer bufFilter = new StringBuffer("(&");
		bufFilter.append("(objectclass=")
			.append(this.getObjectClassName())
			.append(")");

		// Each condition is ANDed after the objectclass clause; an operator other than the six
		// below adds nothing.
		for(byte i = 0; i < totalConditions; i++)
		{
			//组成搜索条件, attribute id由配置中的前缀加属性名映射得到
			String attrId = cfgProps.getProperty(this.getObjectAttributePrefix()+searchs.getPropertyName(i));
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

			// like means "contains": value j gives (id=*j*), and an empty value gives (id=*).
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
		// Each filter metacharacter becomes a backslash plus its two hex digits, e.g. a*b becomes
		// a\2ab, so values match literally; null becomes the text null.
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

	// ////////////////////////////////////////////////
	abstract String getObjectClassName();
	/**
	 * Subclass hooks: the prefix keys attribute ids in cfgProps for buildLdapFilter and
	 * createAttrs, objectToAttrs feeds getMaxValue, and the returning attributes limit what
	 * findByFilter fetches.
	 */
	abstract String getObjectAttributePrefix();
	abstract Attributes objectToAttrs(Object obj);
	abstract String[] getReturningAttributes();

	public abstract void save(Object obj) throws IdMException;
	public abstract void update(Object obj) throws IdMException;
	public abstract void remove(Object obj) throws IdMException;
	public abstract void changeDN(Object obj, String newName) throws IdMException;

	// ////////////////////////////////////////////////
	/**
	 * 将匹配字段名和字段值生成一Attributes,
	 * @param propName，字段名.如：groupName
	 * @param propValue，字段值, 如：10
	 * @return
	 */
	protected Attributes createAttrs(String propName, Object propValue, String prefix)
	{
		if(LOG.isDebugEnabled())
			LOG.debug("propName="+propName+", propValue="+propValue+", prefix="+prefix);

		Attribute objectClassAttr = this.getObjectClassAttribute(); //根据配置生成
		// With no mapping for prefix+propName, the set holds only the objectClass values.
		String attrId = cfgProps.getProperty(prefix+propName);
		//匹配的属性对，且必须有该属性,如果没有映射的属性
		Attributes matchAttrs = new BasicAttributes();
		matchAttrs.put(objectClassAttr);
		if(attrId != null)
			matchAttrs.put(new BasicAttribute(attrId, propValue));
		else
		{
			LOG.warn("not found the attribute mapped for " + propName + "!");
		}

		return matchAttrs;
	}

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

				// curPos counts entries from 0, and entries before startPos are read and dropped.
				// With startPos 20 and maxResult 10, entries 20 to 29 are added, and entry 30 is
				// read and ends the loop.
				if(++curPos<startPos)
					continue;
				if(curPos-startPos>=maxResult)
					break;

				results.add(this.attrsToObject(sr));
			}
		}

		if(LOG.isDebugEnabled())
			LOG.debug("return count="+results.size()+", startPos="+startPos+", maxResult="+maxResult);

		return results;
	}

	public Object attrsToObject(SearchResult sr) throws NamingException
	{
		// Widens the helper's package-private conversion to public, unchanged, so each entry is a
		// Map with a DN key.
		return super.attrsToObject(sr);
	}

	/**
	 * 根据组名查找组的DN,有多个匹配时返回最后一个
	 * @param groupName
	 * @return 组的DN,未找到时为null
	 */
	public String getGroupDN(String groupName)
	{
		String groupDN = null;
		SearchFilter sf = new SearchFilter();
		sf.addCondition("=", "groupName", groupName);
		String filter = this.buildLdapFilter(sf);

		try
		{
			NamingEnumeration answers = LdapHelper.searchData(env, baseDN, filter, SearchControls.SUBTREE_SCOPE, 50000, null);
			while (answers.hasMore())
			{
				SearchResult sr = (SearchResult) answers.next();
				// getName is relative to the search base, so baseDN is appended to form the full
				// DN. With several matches each overwrites the last, and after an error the last
				// DN found before it is returned.
				groupDN = sr.getName()+","+baseDN;
			}
			return groupDN;

		} catch (IdMException e)
		{
			LOG.error(e.getMessage(), e);
		} catch (NamingException e)
		{
			LOG.error(e.getMessage(), e);
		}
		return groupDN;
	}

}
