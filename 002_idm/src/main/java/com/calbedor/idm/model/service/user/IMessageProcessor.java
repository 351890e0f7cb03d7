package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.Message;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <b>Description</b>
 * <br>消息处理器接口。增量对接处理类
 * 约定：重置密码的消息类型为SyncUserMessageProcessor.MESSAGE_TYPE_RESET_PASSWORD ，同时updateType属性不为空。
 * <b>Usage</b>
 * <pre>
 *          // 同步外部用户，
 *         // 如果目录中没有该用户，目录将创建用户，并赋予相关权限
 *         // 如果目录中已经存在该用户，将只赋予相关权限。
 *         // external_name external_password date_modifeid为三个必填字段。
 * 
 * POST/PUT操作
 * 请求格式如：
	<root>
	<user>
		<node name="external_name">sampleuser</node>
		<node name="external_password">samplepassword</node>
	</user>
		<group>group1</group>
		<group>group2</group>
	</root>
 	注释：user为用户信息，node为属性节点，group为同步的组,可多个，建议用英文逗号隔开名称。

	日期时间格式为	new SimpleDataFormat("yyyy-MM-dd HH:mm:ss")
	
	内容主体请作utf8 编码

		POST usermanager 方法将在新建用户失败的时候重置用户密码。

		PUT usermanager 方法在用户存在的时候同步属性数据。之后予以赋予相关权限。


	DELETE 操作

	请求格式如：

	/delete/usermanager?externalName=userName&coAppId=appId&sourceName=sourceName

	说明：
	coAppId 不可空 ，对应TRSIDM.CTRSAPPLICATION.OGITD_APPLICATIONID
	externalName 不可控，用户名
	sourceName可空 对应TRSIDM.CTRSUSER.SOURCE_NAME
 *
 * </pre>
 *
 */
public interface IMessageProcessor {

	/**
	 * 
	 * 解析器，解析请求获取消息体。
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IdMException 
	 */
	Message parse(HttpServletRequest request, HttpServletResponse response) throws IdMException;

	/**
	 * 
	 * 处理接受到的消息
	 * 1.解析消息
	 * 2.根据消息类型进行相应操作
	 *  3.如何处理操作结果，比如告知消息产生者操作成功与否。
	 * @param content
	 */
	void handleMessages(String content) throws IdMException;

	/**
	 * 批量解析的消息
	 * @param batchMessages
	 * 
	 * @return
	 * @throws IdMException 
	 */
	List<Message> batchParse(String batchMessages) throws IdMException;

	/**
	 * 解析单个消息
	 * @param message
	 * 
	 * @return
	 * @throws IdMException 
	 */
	Message parse(String message) throws IdMException;

	/**
	 * 
	 * 相关处理器名称
	 */
	String getName();

	/**
	 * 
	 * 开始命令
	 */
	void start(IDSContext idsCtx) throws IdMException;

	/**
	 * 
	 * 处理消息
	 * @param message
	 * 
	 * @return 是否处理成功
	 * @throws IdMException 
	 */
	boolean process(Message message) throws IdMException;
}
