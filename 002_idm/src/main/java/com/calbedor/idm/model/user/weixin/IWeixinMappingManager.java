package com.calbedor.idm.model.user.weixin;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.WeixinMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

/**
 * Persists which WeChat user (open id) is bound to which app WeChat id and app name. Lookups key
 * on the pair of open id and app WeChat id.
 */
public interface IWeixinMappingManager {
	/*
	 * (非 Javadoc) <p>Title: bind</p> <p>Description: 绑定</p>
	 * @param userOpenId
	 * @param app
	 * @param appWeixinID
	 * @throws IdMException
	 */
	void bind(String userOpenId, CoApp app, String appWeixinID)
			throws IdMException;

	/*
	 * (非 Javadoc) <p>Title: bind</p> <p>Description: 绑定</p>
	 * @param userOpenId
	 * @param coAppName
	 * @param appWeixinID
	 * @throws IdMException
	 */
	void bind(String userOpenId, String coAppName, String appWeixinID)
			throws IdMException;

	/**
	 * 
	 * <p>Title: update</p> 
	 * <p>Description: 更新状态</p> 
	 * @param weixinMapping
	 * @throws IdMException
	 */
	void update(WeixinMapping weixinMapping) throws IdMException;
	
	/**
	 * 
	 * <p>Title: record</p> 
	 * <p>Description: 为用户的微信信息进行记录</p> 
	 * @param userName
	 * @param userOpenId
	 * @param app
	 * @param appWeixinID
	 * @throws IdMException
	 */
	void record(String userName, String userOpenId, CoApp app,
			String appWeixinID) throws IdMException;

	/**
	 * 
	 * <p>Title: record</p> 
	 * <p>Description: 为用户的微信信息进行记录</p> 
	 * @param requestCtx
	 * @param mobile
	 * @param userName
	 * @param userOpenId
	 * @param coAppName
	 * @param appWeixinID
	 * @param properties
	 * @throws IdMException
	 */
	void record(RequestContext requestCtx, String mobile, String userName,
			String userOpenId, String coAppName, String appWeixinID,
			String properties) throws IdMException;

	/*
	 * (非 Javadoc) <p>Title: isBind</p> <p>Description: 返回用户是否与应用绑定</p>
	 * @param userOpenId
	 * @param appWeixinID
	 * @return
	 * @throws IdMException
	 */
	boolean isBind(String userOpenId, String appWeixinID) throws IdMException;

	/**
	 * 
	 * <p>Title: getBinding</p> 
	 * <p>Description: 返回用户与应用的绑定关系记录</p> 
	 * @param userOpenId
	 * @param appWeixinID
	 * @return
	 * @throws IdMException
	 */
	WeixinMapping getBinding(String userOpenId, String appWeixinID)
			throws IdMException;

	/*
	 * (非 Javadoc) <p>Title: delete</p> <p>Description: 删除用户和应用之间的微信绑定</p>
	 * @param userName
	 * @param coAppName
	 * @throws IdMException
	 */
	void delete(String userName, String coAppName) throws IdMException;

	/*
	 * (非 Javadoc) <p>Title: pl</p> <p>Description: 分页方式返回记录</p>
	 * @param sf
	 * @return
	 * @throws IdMException
	 */
	PagedList pl(SearchFilter sf) throws IdMException;

	/*
	 * (非 Javadoc) <p>Title: bind</p> <p>Description: 绑定</p>
	 * @param requestContext
	 * @param userOpenId
	 * @param coAppName
	 * @param appWeixinID
	 * @param string
	 * @throws IdMException
	 */
	void bind(RequestContext requestContext, String userOpenId,
			String coAppName, String appWeixinID, String string)
			throws IdMException;
}
