/*
 * Tracks a logged-in user's name, nickname and the set of global session ids tied to that login,
 * and converts it to and from a JSON string. The JSON constructor reads the same keys toJSON
 * writes and passes each id through addGlobalSessionId, so an id that fails the basic check makes
 * the whole parse fail with IdMException. The id set is created on the first add, which is why
 * listGlobalSessionId can return null and globalSessionCount reports 0 before then. Equality,
 * hashing and the primary key use loginUserName only.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.common.IObject;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.StringValidator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 用户登录信息，如果修改要注意对session机制的影响
 */
public class LoginInfo implements IObject, Serializable
{
	private static final long serialVersionUID = 6079795986209154612L;

	/**
	 * 用户登录名
	 */
	private String loginUserName;

	/**
	 * 用户登录昵称，主要用于在线显示
	 */
	private String nickName;

	/**
	 * globalSessionId的集合
	 */
	private Set globalSessionIds;

	/**
	 * Static, so it is not part of the serialized state.
	 */
	private static final Logger logger = Logger.getLogger(LoginInfo.class);

	/**
	 * Leaves all fields null, including the session id set.
	 */
	protected LoginInfo()
	{
	}

	public LoginInfo(String loginUserName, String nickName)
	{
		this.nickName = nickName;
		this.loginUserName = loginUserName;
	}

	/**
	 * 由 toJSON() 的结果还原; JSON为空或不合法时抛出 IdMException
	 */
	public LoginInfo(String json) throws IdMException
	{
		try
		{
			JSONObject obj = JSONObject.fromObject(json);
			this.loginUserName = obj.optString("loginUserName", null);
			this.nickName = obj.optString("nickName", null);
			JSONArray ids = obj.optJSONArray("globalSessionIds");
			// A missing "globalSessionIds" key leaves the set null, and the ids guard stops the
			// loop before any element is read.
			for (int i = 0; ids != null && i < ids.size(); i++)
				addGlobalSessionId(ids.getString(i));
		}
		catch (RuntimeException e)
		{
			// Wraps parse errors and the RuntimeException from a rejected session id alike,
			// keeping the cause.
			throw new IdMException("invalid loginInfo json: " + json, e);
		}
	}

	public String toJSON()
	{
		JSONObject obj = new JSONObject();
		obj.put("loginUserName", loginUserName);
		obj.put("nickName", nickName);
		// A null set is written as an empty array; parsing that array adds nothing, so the set is
		// null again after a round trip.
		obj.put("globalSessionIds", JSONArray.fromObject(globalSessionIds == null ? new HashSet() : globalSessionIds));
		return obj.toString();
	}

	public Iterator listGlobalSessionId()
	{
		// Callers must check for null before iterating when no id was ever added.
		if(globalSessionIds == null)
			return null;
		return globalSessionIds.iterator();
	}

	/**
	 * 添加globalSessionId<br>
	 * 目前对globalSessionId的有效性进行基本校验
	 * 
	 * @param sessionId
	 */
	public void addGlobalSessionId(String sessionId)
	{
		// Validation runs before the set is created, so a rejected first id leaves the set null; a
		// repeated id is stored once.
		if(!StringValidator.basicValidate(sessionId))
			throw new RuntimeException("所用字符串未通过基本校验!");
		if(globalSessionIds == null)
			globalSessionIds = new HashSet();
		globalSessionIds.add(sessionId);
	}

	/**
	 * 删除GlobalSessionId
	 * 
	 * @param sessionId
	 */
	public void removeGlobalSessionId(String sessionId)
	{
		// A null id is ignored, as is a removal before any id was added.
		if(sessionId == null)
			return;
		if(globalSessionIds != null)
		{
			logger.debug("remove globalSessionId from globalSessionIds.size[" +globalSessionIds.size() +"]");
			globalSessionIds.remove(sessionId);
		}
	}

	/**
	 * 获取globalSessionId总数
	 * 
	 * @return globalSessionId总数
	 */
	public int globalSessionCount()
	{
		return globalSessionIds == null ? 0 : globalSessionIds.size();
	}

	public boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		if(!(obj instanceof LoginInfo))
		{
			return false;
		}
		LoginInfo other = (LoginInfo) obj;
		return this.loginUserName.equals(other.loginUserName);
	}

	public int hashCode()
	{
		return loginUserName == null ? 0 : loginUserName.hashCode();
	}

	public boolean passValidate() throws IdMException
	{
		return true;
	}

	public Object getPrimaryKey()
	{
		return this.loginUserName;
	}

	/**
	 * @return the loginUserName
	 */
	public String getUserName()
	{
		return loginUserName;
	}

	/**
	 * @return the nickName
	 */
	public String getNickName()
	{
		return nickName;
	}
}
