/*
 * Sends SMS notifications over HTTP to a gateway that accepts an XML submit request. The parent
 * HttpNotificationSender drives the sending, and this class supplies the pieces it needs. These
 * are the URL, with a built-in default, and an XML body built from configured credentials, the
 * receiver's mobile number and the notification text. It also supplies the charset. The gateway's
 * reply is read by extracting its Code element: only 0 counts as success, and the code's
 * description, when known, is stored on the notification. getAllFieldDefinitions declares the
 * account, password and charset settings whose names the other methods read.
 */
package com.calbedor.idm.haier;

import com.calbedor.dev4.jdk16.utils.DateUtil;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Notification;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.notification.sender.impl.HttpNotificationSender;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * @Description: 短信网关发送器的KSDSP实现版本
 */
public class HaierKSDSPNotificationSender extends HttpNotificationSender{

	private static final String defaultUrl = "http://203.0.113.10:9836/HttpApi_Simple/submitMessage";
	private static final Logger logger = Logger.getLogger(HaierKSDSPNotificationSender.class);
	/**
	 * Result codes mapped to descriptions. The map is shared by all instances, and every
	 * constructor call puts the same three entries again, so repeats only overwrite equal values.
	 */
	private static final Map<String, String> resultMap = new HashMap<String, String>();
	public HaierKSDSPNotificationSender(){
		resultMap.put("0", "commit message succeed");
		resultMap.put("-20900", "wrong paramters.");
		resultMap.put("-20100", "wrong username or password.");
	}
	
	
	@Override
	protected String buildSendUrl(Notification notification) {
		String sendUrlString = super.buildSendUrl(notification);
		// An empty URL from the parent's configuration falls back to the built-in gateway address.
		if(StringHelper.isEmpty(sendUrlString)){
			sendUrlString = defaultUrl;
		}
		logger.debug("sendUrl is ["+sendUrlString+"] by notitication ["+notification+"]");
		return sendUrlString;
	}
	
	
	/**
	 * 不从模板中获取内容，只返回空白内容.
	 */
	@Override
	protected String getContent(Notification notification) {
		return "";
	}
	
	
	@Override
	protected String getInputBody(Notification notification) {
		// These keys match the account and password field names declared in
		// getAllFieldDefinitions; when a setting is unset, the given default is used.
		String operId = getFromDefinitions("HaierKSDSPUserName", "your-username");
		String operPass = getFromDefinitions("HaierKSDSPPassword", "your-password");
	
		// Receiver and text are XML-escaped before insertion, and SendTime is the current time as
		// a 14-digit yyyyMMddHHmmss stamp. The text comes from notification.getContent(), not from
		// the getContent override of this class.
		String content = 
				"<?xml version=\"1.0\" encoding=\"GBK\"?>"
				+ "<CoreSMS>"
				+ "<OperID>"+operId+"</OperID>"
				+ "<OperPass>"+operPass+"</OperPass>"
				+ "<Action>Submit</Action>"
				+ "<Category>0</Category>"
				+ "<Body>"
				+ "<SendTime>"+DateUtil.date2String(new Date(), "yyyyMMddHHmmss")+"</SendTime>"
				+ "<AppendID></AppendID>"
				+ "<Message>"
				+ "<DesMobile>"+StringHelper.escapeXml(notification.getReceiver())+"</DesMobile>"
				+ "<Content>"+StringHelper.escapeXml(notification.getContent())+"</Content>"
				+ "</Message>"
				+ "</Body>"
				+ "</CoreSMS>";
		if(logger.isDebugEnabled()){
			// 日志中不输出密码
			String contentToLog = content.replace("<OperPass>"+operPass+"</OperPass>", "<OperPass>******</OperPass>");
			logger.debug("content to send ["+contentToLog+"] from notification ["+notification+"]");
		}
		return content;
	}
	
	@Override
	public String getDisplayName() {
		return "示例品牌SP发送器";
	}
	@Override
	public String getReceiver(User user) {
		return user.getMobile();
	}
	
	
	/**
	 * 返回值中Code为0表示提交正常，其他为错误代码.
	 */
	@Override
	protected boolean isSuccess(String responsePost, Notification notification) {
		 // 0表示调用成功，其他为错误代码
		String code = StringHelper.substringByFirstOccurance(responsePost, "<Code>", "</Code>");
		if(logger.isDebugEnabled()){
			logger.debug("after send activateCode for user"
					+ ", return code is :["+code+"]"
					+ ", send configuration is :["+senderObject.getConfiguration()+"]"
					+ ", 0 means success ,others means failed."
					+ "responsePost ["+responsePost+"]"
					+ ", notification ["+notification+"]");
		}
		
		try {
			// A code missing from the map, such as 09, leaves the status description null.
			// Example: a reply with Code -20100 stores "wrong username or password." and the
			// method returns false.
			String result = resultMap.get(code);
			if(logger.isDebugEnabled()){
				logger.debug("code ["+code+"] means :"+result);
			}
			notification.setStatusDesc(result);
		} catch (Exception e) {
			logger.error("failed to find code["+code+"] description from map ["+resultMap+"] .", e);
			notification.setStatusDesc(e.getMessage());
		}
		// 返回09时立即停止重试
		if("09".equals(code)){
			if(logger.isDebugEnabled()){
				logger.debug("code ["+code+"]. set notification retried times as max ["+3+"].");
			}
			// The retry count is written as 3 directly, yet the method still returns false for 09,
			// because only 0 counts as success.
			notification.setRetried(3);
		}
		return "0".equals(code);
	}
	
	
	@Override
	protected String getCharset() {
		// Read from the charset setting declared in getAllFieldDefinitions; GBK when unset.
		return getFromDefinitions("HaierKSDSPCoding", "GBK");
	}
	
	@Override
	public List<CustomField> getAllFieldDefinitions() {
		// Extends the parent's field list with three settings. Account and password are required,
		// the password renders as a password input, and the charset may be left empty.
		List<CustomField> list = super.getAllFieldDefinitions();
		
		// 网关账号
		CustomField fieldDefinition1 = new CustomField();
		fieldDefinition1.setDataType("String");
		fieldDefinition1.setDescription("示例品牌网关账号");
		fieldDefinition1.setDisplayName("示例品牌网关账号");
		fieldDefinition1.setFieldName("HaierKSDSPUserName");
		fieldDefinition1.setNotNull(true);
		list.add(fieldDefinition1);
		
		// 网关密码
		CustomField fieldDefinition2 = new CustomField();
		fieldDefinition2.setDataType("String");
		fieldDefinition2.setDescription("示例品牌网关密码");
		fieldDefinition2.setDisplayName("示例品牌网关密码");
		fieldDefinition2.setFieldName("HaierKSDSPPassword");
		fieldDefinition2.setNotNull(true);
		fieldDefinition2.setFormElementType("Password");
		list.add(fieldDefinition2);
		
		// 网关字符集编码
		CustomField fieldDefinition4 = new CustomField();
		fieldDefinition4.setDataType("String");
		fieldDefinition4.setDescription("示例品牌网关字符集编码，可不填，默认为GBK");
		fieldDefinition4.setDisplayName("示例品牌网关字符集编码");
		fieldDefinition4.setFieldName("HaierKSDSPCoding");
		list.add(fieldDefinition4);
		
		return list;
	}
	
	
	@Override
	public String getSenderIdentity() {
		// Identifies receivers by mobile number, which matches getReceiver.
		return "mobile";
	}
	
	public static void main(String[] args) {
		// Prints the current time in the same format used for SendTime.
		System.out.println(DateUtil.date2String(new Date(), "yyyyMMddHHmmss"));
	}
}
