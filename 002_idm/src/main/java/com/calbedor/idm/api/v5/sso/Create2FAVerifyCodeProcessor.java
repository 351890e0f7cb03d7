/*
 * Issues a two-factor verification code. It finds the user by name and source, authenticates the
 * given password, creates a confirm record for that user and fires a notify event carrying the
 * code to that user alone. Each step must succeed before the next runs. Any failure throws an
 * IdMException and sends no event; success sets code 0 with a fixed description.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.dev4.jdk16.utils.DateUtil;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.Confirm;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * <p>Title: Create2FAVerifyCodeProcessor </p>
 * <p>Description: 认证用户后生成双因子验证码并通知用户</p>
 */
public class Create2FAVerifyCodeProcessor implements IAPIProcessor {

	private static final String NAME = "create2FAVerifyCode";
	private static final Logger LOG = Logger.getLogger(Create2FAVerifyCodeProcessor.class);
	/**
	 * IDS上下文
	 */
	private IDSContext idsCtx;

	/**
	 * <p>Title: 构造方法 </p>
	 * <p>Description: 创建Create2FAVerifyCodeProcessor </p>
	 *
	 * @param idsCtx IDS上下文
	 */
	public Create2FAVerifyCodeProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String userName = apiRequest.getParameter("userName", "");
		String password = apiRequest.getParameter("password", "");
		String coAppName = apiRequest.getCoAppName();
		// Without a sourceName parameter the user is looked up in the ids_internal source, and the
		// same value goes into the authentication request, so both steps use one source.
		String sourceName = apiRequest.getParameter("sourceName", "ids_internal");
		// 根据用户名和用户源查找用户
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
		// 用户不存在
		if (user == null) {
			// The lookup runs before authentication, so an unknown name fails here with code -14
			// and no password check is made.
			throw new IdMException(-14, "用户[" + userName + "]不存在！");
		}

		try {
			// 创建认证请求对象
			IAuthnRequest authRequest = new SimpleAuthnRequest("userName", userName, password, sourceName, coAppName, apiRequest.getClientIP(), "");
			// 登录认证
			idsCtx.getLoginController().authenticate(authRequest);
		} catch (IdMException e) {
			LOG.info("fail to auth! (sourceName, userName, clientIP)="
					+ sourceName + ", " + userName + ","
					+ apiRequest.getClientIP(), e);
			// Any authentication failure is reported as code -8; the underlying exception is only
			// logged, together with the source, name and client IP.
			throw new IdMException(-8, "用户认证失败!");
		}

		// The confirm is created for this user with the type userName and the name as value. Its
		// code and its created and expiry times feed the event below, and a null result reuses
		// code -14.
		Confirm confirm = idsCtx.getConfirmManager().createConfirm(user, "userName", userName, 5);
		if (confirm == null) {
			LOG.info("crate 2fa verify code failed ! confirm is null !");
			throw new IdMException(-14, "生成双因子认证码失败！");
		}

		String eventName = "NotifyEvent";
		EventContext event = idsCtx.getEventManager().createEventContext(eventName);
		event.add("VERIFYCODE", confirm.getCode());
		event.add("CREATEDTIME", DateUtil.format2String(confirm.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
		event.add("EXPIREDTIME", DateUtil.format2String(confirm.getExpiryTime(), "yyyy-MM-dd HH:mm:ss"));
		event.add("USERNAME", user.getUserName());
		event.add("USER", user);
		event.add("NOWTIME", new Date());
		// Receivers are limited to this one user. NOWTIME is added as a Date, while the two
		// confirm times are added as formatted strings.
		event.setReceivers(new User[] { user });
		if (LOG.isDebugEnabled()) {
			LOG.debug("send 2FA verify code to user [" + user + "] , event [" + event + "]");
		}
		idsCtx.getEventManager().fire(event);

		apiResponse.setCode(0);
		apiResponse.setDescription("生成双因子验证码成功！");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
