package com.calbedor.idm.client;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <pre>
 * 用于ColdFusion,Jsp,Asp等Web协作应用的动作定制。主要完成以下工作：<ol>
 * <li>从请求中取出用户名、密码</li>
 * <li>登陆成功后，将其它需要由协作应用直接访问的用户信息添加到会话中</li>
 * <li>注销</li>
 * <li>为匿名登陆设置一些基本信息（可选）</li>
 * <li>对用户进行同步操作（可选）</li>
 * <li>对请求进行访问控制（可选）</li>
 * </ol>
 * </pre>
 *
 */

public interface IWebCoAppActor 
{
	/**
	 * 判断用户是否已经被本地认证通过。
	 * @param session 用户登录的<code>HttpSession</code>
	 * @return 如果已经通过用户认证。<code>true</code>,否则为<code>false</code>
	 */
	boolean checkLocalLogin(HttpSession session);
	
	/**
	 * 为匿名登陆设置一些基本信息（可选）
	 * @param req 用户的<code>HttpServletRequest</code>
	 */
    void loadAnonymous(HttpServletRequest req);
 
    /**
	 * 对用户进行认证通过后，将其它需要由协作应用直接访问的用户信息添加到会话中。
     * @param userProps 认证通过用户的属性列表。
     * @param session 用户登录的<code>HttpSession</code>
     * @param req 用户登录的<code>HttpServletRequest</code>
     */
    void loadUserInfoToSession(Properties userProps, HttpSession session, HttpServletRequest req);
	
	/**
	 * 清理基本用户身份信息等、从<code>HttpSession</code>中删除相关属性。
	 * @param session 用户登录的<code>HttpSession</code>
	 */
	void logout(HttpSession session);
	
	/**
	 * 从请求中取出用户名。
	 * @param req 用户登陆请求
	 * @return req里的用户名
	 */
	String extractUserName(HttpServletRequest req);
	
	/**
	 * 从请求中取出用户密码。
	 * @param req
	 * @return req里的用户密码
	 */
	String extractUserPwd(HttpServletRequest req);
	
	/**
	 * 新增用户
	 * @param userName 用户名
	 * @param userProps 用户的属性列表
	 * @param req 用户提交<code>HttpServletRequest</code>
	 * @return true 表示已进行同步的添加操作，false 表示未做同步操作
	 */
	boolean addUser(String userName, Properties userProps, HttpServletRequest req);
	
	/**
	 * 修改用户信息
	 * @param userName 用户名
	 * @param userProps 用户的属性列表
	 * @param req 用户提交<code>HttpServletRequest</code>
	 * @return true 表示已进行同步的修改操作，false 表示未做同步操作
	 */
	boolean updateUser(String userName, Properties userProps, HttpServletRequest req);
	
	/**
	 * 删除用户
	 * @param userName 用户名
	 * @param req 用户提交<code>HttpServletRequest</code>
	 * @return true 表示已进行同步的删除操作，false 表示未做同步操作
	 */
	boolean removeUser(String userName, HttpServletRequest req);
	
	/**
	 * 判断用户请求的资源可否通过
	 * @param req
	 * @return true表示可以通过，false表示不能通过
	 */
	boolean canPass(HttpServletRequest req);
}
