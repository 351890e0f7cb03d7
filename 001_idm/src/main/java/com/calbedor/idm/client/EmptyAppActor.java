/*
 * Provides an actor whose three session callbacks each log an error and throw RuntimeException, so
 * any login check, anonymous load or user-info load routed through it fails until the
 * collaborating application supplies its own callback implementation.
 */
package com.calbedor.idm.client;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class EmptyAppActor extends AbstractWebCoAppActor {
	private static final Logger logger = Logger.getLogger(EmptyAppActor.class);
	
	/**
	 * 抛出异常。
	 */
	public boolean checkLocalLogin(HttpSession session) {
		// Logging before throwing leaves a record even if a caller swallows the unchecked
		// exception.
		logger.error("请使用协作应用实现的身份服务器回调接口!");
		throw new RuntimeException("请使用协作应用实现的身份服务器回调接口!");
	}

	/**
	 * 抛出异常。
	 */
	public void loadAnonymous(HttpServletRequest req) {
		logger.error("请使用协作应用实现的身份服务器回调接口!");
		throw new RuntimeException("请使用协作应用实现的身份服务器回调接口!");
	}

	/**
	 * 抛出异常。
	 */
	public void loadUserInfoToSession(Properties userProps
			, HttpSession session, HttpServletRequest req) {
		logger.error("请使用协作应用实现的身份服务器回调接口!");
		throw new RuntimeException("请使用协作应用实现的身份服务器回调接口!");
	}

}
