/*
 * Turns inbound gateway SMS messages into user registrations. Messages arrive in one of three
 * ways: as a POST with an XML body, as a GET whose query string carries Content and SrcMobile, or
 * as a batch XML string given to handleMessages. Each path ends in buildMessage. It looks up a
 * CoApp and wraps a new User holding the sender's mobile in a Message. When no CoApp matches, it
 * fires a registration-failed event and returns null instead. process then registers the message's
 * user. start must run first, since buildMessage reads its services from the IDSContext that start
 * stores.
 */
package com.calbedor.idm.haier;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Message;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IMessageProcessor;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class HaierMessageProcessor implements IMessageProcessor {

	private IDSContext idsCtx;
	private static Logger logger = Logger.getLogger(HaierMessageProcessor.class);
	/**
	 * Lets concurrent handleMessages calls share pending batches; whichever caller polls a batch
	 * is the one that parses and processes it.
	 */
	private Queue<String> queueObjects;
	
	public HaierMessageProcessor(){
		queueObjects = new ConcurrentLinkedQueue<String>();
	}
	
	@Override
	public Message parse(HttpServletRequest request, HttpServletResponse response) throws IdMException {
		if("post".equalsIgnoreCase(request.getMethod())){
			StringBuffer requestBody = new StringBuffer("");
			InputStream isr = null;
			BufferedReader br = null;
			try {
				isr = request.getInputStream();
				// The body is decoded as GBK, and readLine drops line breaks, so lines are joined
				// without separators before XML parsing.
				br = new BufferedReader(new InputStreamReader(isr, "GBK"));
				String lineText = null;
				//读取请求的数据
				while ((lineText = br.readLine()) != null) {
					requestBody.append(lineText);
				}
				System.out.println(DateUtil.getCurrentDateTime()+"========================");
				System.out.println("声明GBK方式获取原始流内容:"+requestBody.toString());
			} catch (Throwable e) {
				logger.error("error while read inputstream.", e);
			}finally{
				try {
					br.close();
					isr.close();
				} catch (Throwable e) {
					logger.error("error while close br and isr.", e);
				}				
			}
			String xml = requestBody.toString();
			System.out.println("=================================");
			System.out.println(DateUtil.getCurrentDateTime()+", xml:"+xml);
			System.out.println(DateUtil.getCurrentDateTime()+"，requestBody.toString():"+requestBody.toString());
			System.out.println("=================================");
			return this.parse(requestBody.toString());
		}
		String queryString = request.getQueryString();
		// The Content value is cut from the raw query string so that it can be URL-decoded as GBK.
		// When the first lookup is empty, it is retried with an empty end marker, which covers
		// Content as the last parameter.
		String content = StringHelper.substringByFirstOccurance(queryString, "Content=", "&");
		if(StringHelper.isEmpty(content)){
			content = StringHelper.substringByFirstOccurance(queryString, "Content=", "");	
		}
		String messageContent = UrlUtil.decode(content, "GBK");
		String mobile = RequestUtil.getParameterAndTrim(request, "SrcMobile");
		// GET requests carry no operator ID, so a fixed value is used, and the info text passed on
		// is empty.
		String OperID = "your-oper-id";
		String Content = messageContent;
		Message message = buildMessage("", mobile, OperID, Content);
		return message;
		
	}
	
	
	@Override
	public List<Message> batchParse(String content) throws IdMException {
		// The operator ID is read once from the whole batch and applied to every message in it.
		String operId = StringHelper.substringByFirstOccurance(content, "<OperID>", "</OperID>");
		List<Message> messages = new ArrayList<Message>();
		// Runs at least once, even when content holds no Message element. Example: with two
		// Message elements, the first pass takes the first one and keeps the text after its
		// closing tag. That remainder still contains <Message>, so a second pass takes the other,
		// and the loop then ends.
		do{
			String singleMessage = StringHelper.substringByFirstOccurance(content, "<Message>", "</Message>");
			String userMobile = StringHelper.substringByFirstOccurance(singleMessage, "<SrcMobile>", "</SrcMobile>");
			String userContent = StringHelper.substringByFirstOccurance(singleMessage, "<Content>", "</Content>");
			// 去掉已处理的Message，保留剩余的content
			content = StringHelper.substringByFirstOccurance(content, singleMessage+"</Message>", "");
			// The info argument is the remaining unprocessed content, which buildMessage uses only
			// in its log output.
			Message message = buildMessage(content, userMobile, operId, userContent);
			if(logger.isDebugEnabled()){
				logger.debug("buildMessage by content ["+content+"]"
						+ ", mobile ["+userMobile+"]"
						+ ", operId ["+operId+"]"
						+ ", mobileMessageContent ["+userContent+"]"
						+ ", message is ["+message+"]");
			}
			// A null message means no CoApp matched. It is left out of the result, and
			// buildMessage has already fired the failure event for it.
			if(message != null){
				messages.add(message);
			}
		}while(content.contains("<Message>"));
		if(logger.isDebugEnabled()){
			logger.debug("content ["+content+"]"
					+ ", return messages ["+messages+"]");
		}
		return messages;
	}
	
	@Override
	public Message parse(String info) throws IdMException {
		Document document = null;
		try {
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = reader.read(new ByteArrayInputStream(info.getBytes("UTF-8")));
		} catch (DocumentException e) {
			logger.error("Failed to get xml from response ["+info+"]."+e.toString(), e);
		} catch (Exception e) {
			logger.error("Failed to get xml from response ["+info+"]."+e.toString(), e);
		}
		// The fields default to empty strings. If parsing failed, document is null and the lookups
		// below throw; the catch logs this, and the Content fallback after it still runs.
		String mobile = "";
		String operId = "";
		String content = "";
		try {
			System.out.println(DateUtil.getCurrentDateTime()+", info:"+info);
			Node node = document.selectSingleNode("//SrcMobile");
			Node operationNode = document.selectSingleNode("//OperID");
			Node contentNode = document.selectSingleNode("//Content");	
			if(node != null){
				mobile = node.getText();
			}
			if(operationNode != null){
				operId = operationNode.getText();
			}
			if(contentNode != null){
				// Content is cut from the raw string rather than read from the node, so entity
				// escapes and nested markup stay as written.
				content = StringHelper.substringByFirstOccurance(info, "<Content>", "</Content>");
			}
		} catch (Throwable t) {
			logger.error("Failed to get mobile or operId from response ["+info+"]."+t.toString()+", return null.", t);
		}
		if(StringHelper.isEmpty(content)){
			content = StringHelper.substringByFirstOccurance(info, "<Content>", "</Content>");
		}
		System.out.println(DateUtil.getCurrentDateTime()+", content:"+content);
		System.out.println("-----------------------------------------");
		return buildMessage(info, mobile, operId, content);
	}
	
	
	private Message buildMessage(String info, String mobile, String operId, String content) throws IdMException {
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		// The lookup matches the SMS content, not operId, against IDSFLD_IDSEXT_OPERID; operId is
		// only logged and set as the message provider.
		sf.addEqCondition("IDSFLD_IDSEXT_OPERID", content);
		CoApp coApp = idsCtx.getServiceContext().getCoAppService().findCoApp(sf);
		if (logger.isDebugEnabled()){
			logger.debug("mobile in node [" + info + "] is [" + mobile+ "]"
					+ ", operId is [" + operId + "]"
					+ ", coApp is [" + coApp + "]");
		}
		User user = new User();
		user.setMobile(mobile);
		// 按短信内容找不到CoApp时，给用户发送注册失败的消息
		if(coApp == null){
			logger.error("coapp is null by operid ["+operId+"], return null;");
			System.out.println("提交的短信内容["+content+"]找不到相应的应用，所以发送一条注册失败的消息给用户");
			logger.error("content ["+content+"] is wrong, return null user and send message to user that register failed."
					+ " original info [" + info + "]");
			// The event is created with the null CoApp, uses the registration-failed template, and
			// goes to a new User that holds only the mobile number.
			EventContext afterRegisterEvent = idsCtx.getEventManager().createEventContext(
					"AfterRegisterEvent", coApp);
			afterRegisterEvent.setTemplateName("RegisterFailedByMobileFromUHome");
			afterRegisterEvent.add("USERNAME", mobile);
			afterRegisterEvent.add("CREATEDDATE",System.currentTimeMillis());
			afterRegisterEvent.add("USER", user);
			afterRegisterEvent.setReceivers(new User[]{user});
			idsCtx.getEventManager().fire(afterRegisterEvent);
			return null;
		}
		// On a match, the user's registering CoApp is set by name, so register in process receives
		// it.
		user.setRegCoApp(coApp.getCoAppName());
		Message message = new Message(user, coApp);
		message.setMessageProvider(operId);
		return message;
	}
	

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		this.idsCtx = idsCtx;
	}


	@Override
	public String getName() {
		return HaierMessageProcessor.class.getSimpleName();
	}


	@Override
	public void handleMessages(String content) throws IdMException {
		// Adding before draining means a caller may also process batches queued by other callers;
		// it returns only once its last poll finds the queue empty.
		queueObjects.add(content);
		String next;
		while((next = queueObjects.poll()) != null){
			// An IdMException from batchParse leaves this method and stops the loop, so any later
			// batches stay queued for the next call.
			for(Message message : batchParse(next)){
				process(message);
			}
		}
	}


	@Override
	public boolean process(Message message) throws IdMException {
		try {
			System.out.println("===========================beginRegisterUser====" + DateUtil.getCurrentDateTime() + "=====================");
			// Success requires a non-null user and a register call that does not throw; any
			// Throwable is logged and yields false.
			boolean result = (message.getUser() != null);
			if(result){
				idsCtx.getServiceContext().getRegisterService().register(message.getUser(), "");
				System.out.println("=========注册成功=========,user ["+message.getUser()+"]");
			}else{
				System.out.println("=========注册出错，有可能是重复手机号、内容错误等=========,message ["+message+"]");
			}
			System.out.println("===========================endRegisterUser====" + DateUtil.getCurrentDateTime() + "=====================");
			return result;
		} catch (Throwable t) {
			logger.error("", t);
			System.out.println("注册出错，有可能是重复手机号、内容错误等");
			t.printStackTrace();
			return false;
		}
	}
}
