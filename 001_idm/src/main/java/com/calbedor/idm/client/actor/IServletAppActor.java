package com.calbedor.idm.client.actor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 协作应用的Actor接口，供身份客户端回调。
 */
public interface IServletAppActor {

	/**
	 * 判断请求所代表用户是否已经登录。
	 * 
	 * @param request
	 * @return 如果已登录，返回true；否则，返回false。
	 * @throws ActorException
	 */
	boolean checkLocalLogin (HttpServletRequest request) throws ActorException;

	/**
	 * 返回本请求的session的id。
	 * 
	 * @param creat 如果session不存在，是否创建session。
	 */
	String getSessionId(HttpServletRequest request, HttpServletResponse response
			, boolean creat) throws ActorException;


	/**
	 * 是否使用标准HttpSession。
	 */
	boolean useStandardHttpSession();
	
	/**
	 * 使某个用户以匿名用户登录。
	 * 
	 * @param request
	 * @throws ActorException
	 */
	void loadAnonymous(HttpServletRequest request) throws ActorException;

	/**
	 * 使用户user成功登录。 基于Session的实现应该保存登录信息到Session对象。
	 * 
	 * @param request
	 * @param response
	 * @param user
	 * @throws ActorException
	 */
	void loadLoginUser (HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;


	/**
	 * 退出登录。
	 * 
	 * @param request
	 * @throws ActorException
	 */
	void logout (HttpServletRequest request, HttpServletResponse response) throws ActorException;

	
	/**
	 * 判断user指出的用户是否存在。
	 * 
	 * @param user
	 */
	boolean userExist(SSOUser user) throws ActorException;

	/**
	 * 删除用户user。
	 * 
	 * @param user
	 * @return 执行成功返回true，否则返回false。
	 */
	boolean removeUser(SSOUser user, HttpServletRequest req) throws ActorException;
	
	/**
	 * 
	 * 恢复用户user
	 * @param user
	 * @param req
	 * @throws ActorException
	 */
	boolean unremoveUser(SSOUser user, HttpServletRequest req) throws ActorException;
	
	
	/**
	 * 更新用户。
	 * 
	 * @param user
	 * @param req HTTP请求。
	 * @return 更新成功则返回true。
	 */
	boolean updateUser(SSOUser user, HttpServletRequest req) throws ActorException;


	/**
	 * 添加用户。
	 * 
	 * @param user
	 * @return 添加成功则返回true。
	 */
	boolean addUser(SSOUser user, HttpServletRequest req) throws ActorException;

	/**
	 * 启用用户
	 */
	boolean enableUser(SSOUser user) throws ActorException;
	
	/**
	 * 暂停用户
	 * 
	 * @param user
	 */
	boolean disableUser(SSOUser user) throws ActorException;
	
	/**
	 * 从请求中取得用户名。
	 * 
	 * @param request
	 * @throws ActorException
	 */
	String extractUserName(HttpServletRequest request) throws ActorException;

	/**
	 * 从请求中取得用户提交的用户密码。
	 */
	String extractUserPwd (HttpServletRequest request) throws ActorException;

	/**
	 * 从客户请求中提取额外信息。
	 * 
	 * @param request
	 * @return 有效信息集合，如果没有信息，返回null。
	 */
	FormValues extractExtraInput (HttpServletRequest request) throws ActorException;
	
	/**
	 * <pre>
	 * 添加用户组。
	 * </pre>
	 * @param Group
	 * @param req HTTP请求。
	 */
	boolean addGroup(SSOGroup Group, HttpServletRequest req);
	
	/**
	 * <pre>
	 * 删除用户组。
	 * </pre>
	 * @param Group
	 * @param req HTTP请求。
	 */
	boolean delGroup(SSOGroup Group, HttpServletRequest req);
	
	/**
	 * <pre>
	 * 更新用户组。
	 * </pre>
	 * @param Group
	 * @param req HTTP请求。
	 */
	boolean updateGroup(SSOGroup Group, HttpServletRequest req);

	void start(ServletContext application);

	void stop();

	boolean moveToGroup(SSOUser user, SSOGroup group) throws ActorException;

	boolean removeFromGroup(SSOUser user, SSOGroup group) throws ActorException;

	/**
	 * 取登录请求中的验证码(参数TRSIDSVerifyCode)。
	 */
	String extractVerificationCode(HttpServletRequest request) throws ActorException;
}
