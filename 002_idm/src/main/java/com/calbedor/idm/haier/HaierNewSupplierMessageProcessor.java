/*
 * Turns inbound SMS replies into user registrations. Replies arrive either as HTTP request
 * parameters through parse or as raw text through handleMessages, which queues the text and splits
 * it with batchParse. Each reply goes to buildMessage, which looks up the CoApp whose operator id
 * equals the reply's tid and pairs it with a User holding only the sender's mobile number. process
 * then registers that user. When no CoApp matches, buildMessage fires an AfterRegisterEvent to the
 * sender and yields null, and handleMessages skips that entry. start must run first, because every
 * path goes through idsCtx.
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
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HaierNewSupplierMessageProcessor implements IMessageProcessor {

	/**
	 * Set only by start. parse, batchParse and process all dereference it, so calling them before
	 * start fails.
	 */
	private IDSContext idsCtx;

	private static Logger logger = Logger
			.getLogger(HaierNewSupplierMessageProcessor.class);

	/**
	 * Holds raw content passed to handleMessages until a draining loop polls it. Being concurrent,
	 * one caller's loop may also drain content added by another caller.
	 */
	private Queue<String> queueObjects = new ConcurrentLinkedQueue<String>();// concurrent

	@Override
	public Message parse(HttpServletRequest request, HttpServletResponse response)
			throws IdMException {
		/*
		请求参数：tid、epid、phone、msg（可能经过urlencode编码）、spnumber、subcode、motime
		*/
		String tid = RequestUtil.getParameterAndTrim(request, "tid");
		String epid = RequestUtil.getParameterAndTrim(request, "epid");
		String phone = RequestUtil.getParameterAndTrim(request, "phone");
		String msg = RequestUtil.getParameterAndTrim(request, "msg");
		// Only text that looks URL-encoded is decoded, and it is decoded as GBK, so plain text
		// passes through unchanged.
		if(UrlUtil.isUrlEncoded(msg)) {
			msg = UrlUtil.decode(msg, "GBK");
		}
		String spnumber = RequestUtil.getParameterAndTrim(request, "spnumber");
		String subcode = RequestUtil.getParameterAndTrim(request, "subcode");
		String motime = RequestUtil.getParameterAndTrim(request, "motime");
		String message = "tid [" + tid + "],epid [" + epid + "],phone ["+ phone + "],spnumber [" + spnumber + "],subcode [" + subcode + "],msg [" + msg + "],motime [" + motime;
		if (logger.isDebugEnabled()) {
			logger.debug("Get reply message is" + message);
		}
		// Writes an audit entry with the caller's remote address and the full parameter summary
		// before the message is built.
		idsCtx.getLogManager().log(
				"新短信平台返回的用户回复信息",
				"SYSTEM",
				(byte) 2,
				RequestUtil.getRemoteAddr(request),
				"",
				0,
				null,
				null,
				"新短信平台得到的用户返回信息是：【" + message + "】",
				LogUtil.getCaller()
				);
		
		// May return null when tid matches no CoApp.
		return buildMessage(tid, phone, msg);
	}


	private Message buildMessage(String tid, String phone, String msg) throws IdMException {
		User user = new User();
		user.setMobile(phone);
		//根据tid找coapp
		SearchFilter sf = SearchFilter.newSearchFilter(0,1);
		//根据短信平台提供过来的tid，查找到coapp
		sf.addEqCondition("IDSFLD_IDSEXT_OPERID", tid);
		
		CoApp coApp = idsCtx.getServiceContext().getCoAppService().findCoApp(sf);
		if(logger.isDebugEnabled()) {
			logger.debug("mobile  is [" + phone + "]"+ ", tid is [" + tid + "], coApp is [" + coApp + "]"
					);
		}

		// No app matches the tid, so the reply cannot be tied to a registration. The sender gets a
		// failure notice through an AfterRegisterEvent addressed to a User that holds only the
		// mobile number, and null tells the caller to skip the message.
		if( coApp == null ) {
			logger.error("coapp is null by tid [" + tid + "], return null;"
					);
			
			System.out.println( "提交的短信内容[" + msg + "]找不到相应的应用，所以发送一条注册失败的消息给用户");
			
			logger.error("content [" + msg + "] is wrong, return null user and send message to user that register failed."
					);
			//发一个消息告诉用户，就是注册失败，遗憾。
			EventContext afterRegisterEvent =  idsCtx.getEventManager().createEventContext("AfterRegisterEvent",
					coApp);
			afterRegisterEvent.add("USERNAME", phone);
			afterRegisterEvent.add("CREATEDDATE", System.currentTimeMillis());
			afterRegisterEvent.add("USER", user);
			afterRegisterEvent.setReceivers(new User[]{user});
			idsCtx.getEventManager().fire(afterRegisterEvent);
			return null;
		}
		// The user carries only the mobile number at this point. tid is kept as the message
		// provider.
		Message message = new Message(user, coApp);
			message.setMessageProvider(tid);
			return message;
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		this.idsCtx = idsCtx;
	}

	@Override
	public String getName() {
		return "HaierNewSupplierMessageProcessor";
	}

	@Override
	public void handleMessages(String content) throws IdMException {
		queueObjects.add(content);
		String queued;
		// Keeps polling until the queue is empty, so content left by other callers is processed
		// here too.
		while ((queued = queueObjects.poll()) != null) {
			for (Message message : batchParse(queued)) {
				// Null entries are replies whose tid matched no app. Their failure notice was
				// already sent in buildMessage.
				if (message != null) {
					process(message);
				}
			}
		}
	}
	
	@Override
	public List<Message> batchParse(String content) throws IdMException {
		List<Message> messages = new ArrayList<Message>();
		// Runs one round per remaining "msg" occurrence. For example, "tid=1&msg=a&tid=2&msg=b"
		// gives a first round, and the cut below leaves "=a&tid=2&msg=b", which still contains
		// "msg", so a second round follows.
		while(content.contains("msg")) {
			
			String epid = StringHelper.substringByFirstOccurance(content,"epid=","&");
			String phone = StringHelper.substringByFirstOccurance(content, "phone=","&");
			String spnumber = StringHelper.substringByFirstOccurance(content, "spnumber=","&");
			String subcode = StringHelper.substringByFirstOccurance(content, "subcode=","&");
			String motime = StringHelper.substringByFirstOccurance(content, "motime=","&");
			String msg = StringHelper.substringByFirstOccurance(content, "msg=","&");
			String tid = StringHelper.substringByFirstOccurance(content, "tid=","&");
			
			if(UrlUtil.isUrlEncoded(msg)) {
				msg =  UrlUtil.decode(msg, "GBK");
			}
			
			String messageStr = "tid [" + tid + "],epid [" + epid
					+ "],phone [" + phone + "],spnumber [" + spnumber
					+ "],subcode [" + subcode + "],msg [" + msg + "],motime ["
					+ motime;
			if (logger.isDebugEnabled()) {
				logger.debug("Get reply message is" + messageStr);
			}
			Message message = buildMessage(tid, phone, msg);
			messages.add(message);
			
			// 跳过当前的msg，继续处理后面的内容
			content = content.substring(content.indexOf("msg") + "msg".length());
		}
		return messages;
	}
	
	@Override
	public Message parse(String content) throws IdMException {
		return null;
	}

	@Override
	public boolean process(Message message) throws IdMException {
		try {
			System.out.println("===========================beginRegisterUser====" + DateUtil.getCurrentDateTime() + "=====================");
			// The message is registered only when it carries a user. Otherwise false is returned
			// without calling the register service.
			if(message.getUser() != null) {
				this.idsCtx.getServiceContext().getRegisterService().register(message.getUser(), "");
				System.out.println("=========注册成功=========,user [" + message.getUser() + "]");
				System.out.println("===========================endRegisterUser====" + DateUtil.getCurrentDateTime() + "=====================");
			}
			else {
				System.out.println("=========注册出错，有可能是重复手机号、内容错误等=========,message [" + message + "]");
				return false;
			}
			return true;
		}
		catch(Throwable t) {
			logger.error("", t);
			System.out.println("注册出错，有可能是重复手机号、内容错误等");
			t.printStackTrace();
			return false;
		}
	}

}
