package com.calbedor.idm.casemode;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 
 * 3A跨越系统整合模式的接口。
 * 
 */
public interface ICaseMode {

	/**
	 * 注入IDSContext对象
	 * 
	 * @param ctx
	 */
	public void setIDSContext(IDSContext ctx);

	/**
	 * 根据登陆提交的登陆名和密码认证并映射为一个对应的{@link com.calbedor.idm.data.bo.User}
	 * 
	 * @param username
	 *            输入的用户名
	 * @param userpass
	 *            输入的登陆密码
	 * @return 用户映射后生成的{@link com.calbedor.idm.data.bo.User}
	 * @throws IdMException
	 */
	public User auth(String username, String userpass) throws IdMException;

	/**
	 * 根据域或列中的属性名与值获取用户映射后的登陆名
	 * 
	 * @param domainKey
	 *            组合用户名时指定的域键名或表字段名
	 * @param domainName
	 *            组合用户名时指定的域名或表名
	 * @param ctx
	 * @return 映射后的登陆名
	 * @throws IdMException
	 */
	public String getMappingUserName(String domainKey, String domainName, String ctx) throws IdMException;

	/**
	 * 单点登陆时的响应内容，根据返回的urlType和转向URL组合这两个数据
	 * @param urlType
	 * @param toURL
	 * @return 由urlType和toURL组合生成的返回给客户端的数据
	 */
	public String[] makeResponseBody(String urlType, int retCode, String retMsg, String sessionId, String toURL);

	/**
	 * 模拟登陆请求POST发送的表单
	 * 
	 * @param username
	 *            登陆名
	 * @param domainIndex
	 *            选择的登陆域index
	 * @param userpass
	 *            登陆密码
	 * @return POST表单的内容
	 */
	public NameValuePair[] makeMockLoginPostBody(String username, int domainIndex, String userpass);

	/**
	 * 获取该登陆模式的描述
	 * 
	 * @return 该登陆模式的描述
	 */
	public String getDesc();

	
	/**
	 * 根据用户的CAString对象字符串找到相应的{@link User}
	 * 
	 * @param casStr
	 * @return 如果找到返回一个{@link User},否则返回<i>null</i>
	 */
	public User findUserByCAStr(String casStr);
}
