package com.calbedor.idm.admin.servlet;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class GlobalSessionListener implements HttpSessionListener{
	
	protected static final Logger LOG = Logger.getLogger(GlobalSessionListener.class);  
	 
	/** 
	 * Logs a warning with the stack trace whenever an HttpSession is created.
	 * 
	 * @param event
	 *            The http session event.
	 */
	
	public void sessionCreated(HttpSessionEvent event) {
		
		// The Throwable is never thrown; it only records the call stack that created the session
		// in the log.
		LOG.warn("unnecessary HttpSession created: " +
				event.getSession().getId(), new Throwable());
	}
	
	public void sessionDestroyed(HttpSessionEvent event) {
		// NO-OP
	}
	
}
