/*
 * Turns inbound SMS registration requests into Message objects bound to a cooperating application.
 * The request overload reads a POST body as XML or takes Content and SrcMobile from a GET query,
 * and batchParse splits a multi-message XML payload. Every path ends in buildMessage, which looks
 * up the application by operator ID and either returns a Message or fires a registration-failed
 * notification and returns null. start must run first, because buildMessage uses the context it
 * stores.
 */
package com.calbedor.idm.project.haier;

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

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 定制消息处理器
 *
 */
public class HaierMessageProcessor implements IMessageProcessor {

	private IDSContext idsCtx;

	private static Logger logger = Logger
			.getLogger(HaierMessageProcessor.class);

	@Override
	public Message parse(HttpServletRequest request,
			HttpServletResponse response) throws IdMException {
		// 是用post上来的
		if ("post".equalsIgnoreCase(request.getMethod())) {
			// The POST body is treated as a single XML message and handed to the string overload.
			String xml = RequestUtil.getRequestBody(request);
			return parse(xml);
		}
		// 直接使用get方式上来的
		else {
			// TRS_IDS/message.jsp?Content=hello
			// world&CPID=&ReceiverID=000000&ServiceID=&ServiceType=dxdr&ReceiverType=04&SrcMobile=...&OperID=OPERID006&minute=02&second=20
			String queryString = request.getQueryString();
			// Content is cut from the raw query string, not read as a parameter, so it can be
			// decoded as GBK below.
			String content = StringHelper.substringByFirstOccurance(
					queryString, "Content=", "&");
			// When Content is the last parameter there is no trailing &, so the retry uses an
			// empty end marker to take the rest of the string.
			if (StringHelper.isEmpty(content)) {
				content = StringHelper.substringByFirstOccurance(queryString,
						"Content=", "");
			}
			String messageContent = UrlUtil.decode(content, "GBK");
			String mobile = RequestUtil.getParameterAndTrim(request,
					"SrcMobile");
			// 封装数据
			String OperID = "haierhy"; 
			String Content = messageContent;
			// The info argument is empty here; buildMessage uses it only in log text.
			return buildMessage("", mobile, OperID, Content);
		}
	}


	@Override
	public List<Message> batchParse(String sub) throws IdMException {
		// A single OperID, the first in the payload, applies to every message in the batch.
		String operId = StringHelper.substringByFirstOccurance(sub, "<OperID>",
				"</OperID>");
		List<Message> messages = new ArrayList<Message>();
		// do-while runs the body at least once, even when the payload contains no Message element.
		do {
			String info = StringHelper.substringByFirstOccurance(sub,
					"<Message>", "</Message>");
			String mobile = StringHelper.substringByFirstOccurance(info,
					"<SrcMobile>", "</SrcMobile>");
			String mobileMessageContent = StringHelper
					.substringByFirstOccurance(info, "<Content>", "</Content>");
			// Keeps only the text after the block just read, so the next pass finds the following
			// Message and the loop condition sees whether any remain.
			sub = StringHelper.substringByFirstOccurance(sub, info
					+ "</Message>", "");
			// The remaining payload goes in as info; buildMessage uses it only for logging.
			Message message = buildMessage(sub, mobile, operId,
					mobileMessageContent);
			if (logger.isDebugEnabled()) {
				logger.debug("buildMessage by content [" + sub + "], mobile ["
						+ mobile + "], operId [" + operId
						+ "], mobileMessageContent [" + mobileMessageContent
						+ "], message is [" + message + "]");
			}
			// Null means no application matched the operator ID or the content was rejected; such
			// entries are left out.
			if (message != null) {
				messages.add(message);
			}
		} while (sub.contains("<Message>")); // 没有到文件末尾
		if (logger.isDebugEnabled()) {
			logger.debug("content [" + sub + "], return messages ["
					+ messages + "]");
		}
		return messages;
	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.model.service.user.IMessageProcessor#parse(java.lang.String)
	 */
	@Override
	public Message parse(String info) throws IdMException {
		String mobile = "";
		String operId = "";
		String content = "";
		Document document = null;
		Node node = null;
		Node operationNode = null;
		Node contentNode = null;
		// 解析xml格式的应该
		try {
			// External general and parameter entities and external DTD loading are switched off
			// before the input is read.
			SAXReader reader = new SAXReader();
			// 不加载外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Input is encoded as UTF-8 bytes. If parsing fails, document stays null, and the node
			// lookups below throw into the Throwable handler, leaving all three values empty.
			document = reader.read(new ByteArrayInputStream(info
					.getBytes("UTF-8")));
		} catch (DocumentException e) {
			logger.error("Failed to get xml from response [" + info + "]."
					+ e.toString(), e);
		} catch (Exception e) {
			logger.error("Failed to get xml from response [" + info + "]."
					+ e.toString(), e);
		}
		System.out.println(DateUtil.getCurrentDateTime() + ", info:" + info);
		try {
			node = document.selectSingleNode("//SrcMobile");
			operationNode = document.selectSingleNode("//OperID");
			contentNode = document.selectSingleNode("//Content"); 
			if (node != null) {
				mobile = node.getText();
			}
			if (operationNode != null) {
				operId = operationNode.getText();
			}
			if (contentNode != null) { 
				// The content value is the raw text between the first Content tags of the input,
				// not the node's parsed text.
				content = StringHelper.substringByFirstOccurance(info,
						"<Content>", "</Content>");
			}
		} catch (Throwable e) {
			logger.error("Failed to get mobile or operId from response ["
					+ info + "]." + e.toString() + ", return null.", e);
		}
		// 未取到内容时直接截取
		if(StringHelper.isEmpty(content)){ 
			content = StringHelper.substringByFirstOccurance(info,
						"<Content>", "</Content>");
		}
		System.out
				.println(DateUtil.getCurrentDateTime() + ", content:" + content);
		System.out.println("-----------------------------------------");
		return buildMessage(info, mobile, operId, content);

	}

	/**
	 * The operator ID selects the cooperating application with a one-row search on
	 * IDSFLD_IDSEXT_OPERID. The content must equal the registration keyword exactly; anything else
	 * notifies the sender and yields null.
	 */
	private Message buildMessage(String info, String mobile, String operId,
			String content) throws IdMException {
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition("IDSFLD_IDSEXT_OPERID", operId);
		// 可能会根据operId来自动查询出来。
		CoApp coApp = idsCtx.getServiceContext().getCoAppService().findCoApp(
				sf);
		if (logger.isDebugEnabled()) {
			logger.debug("mobile in node [" + info + "] is [" + mobile + "]"
					+ ", operId is [" + operId + "], coApp is [" + coApp + "]");
		}
		if (coApp == null) {
			logger.error("coapp is null by operid [" + operId
					+ "], return null;");
			// The caller receives null instead of an exception, and batchParse drops such entries.
			return null;
		}
		User user = new User();
		user.setMobile(mobile);

		if (!"会员注册".equals(content)) {
			System.out.println("提交的短信内容不是会员注册，所以发送一条注册失败的消息给用户"); 
			logger.error("content [" + content
					+ "] is wrong, return null user and send message to user "
					+ "that register failed. original info [" + info + "]");
			// The failure notice goes through AfterRegisterEvent with its own template, addressed
			// to a transient user that holds only the mobile number.
			EventContext ctx = idsCtx.getEventManager().createEventContext(
					"AfterRegisterEvent", coApp);
			ctx.setTemplateName("RegisterFailedByMobileFromUHome");
			ctx.add("USERNAME", mobile);
			ctx.add("CREATEDDATE", System.currentTimeMillis());
			ctx.add("USER", user);
			ctx.setReceivers(new User[] { user });
			idsCtx.getEventManager().fire(ctx);
			return null;
		}

		// The registering application is recorded by name and operId becomes the message provider.
		user.setRegCoApp(coApp.getCoAppName());
		Message message = new Message(user, coApp);
		message.setMessageProvider(operId);
		return message;
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		// Must be called before any parse method, since buildMessage reads this context.
		this.idsCtx = idsCtx;
	}

	@Override
	public String getName() {
		return "HaierMessageProcessor";
	}

	@Override
	public void handleMessages(String content) throws IdMException {
	}

	@Override
	public boolean process(Message message) throws IdMException {
		// Always reports false and does nothing with the message.
		return false;
	}

}
