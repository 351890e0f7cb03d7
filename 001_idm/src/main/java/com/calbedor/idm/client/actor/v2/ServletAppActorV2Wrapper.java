/*
 * Decorates another IServletAppActorV2 by forwarding each interface call to the single delegate
 * held in servletAppActorv2, logging the start, the arguments and the outcome around each call.
 * Every forwarding method except extractVerificationCode first checks the delegate for null. If it
 * is missing, the method logs an error with a fresh stack trace and returns false, null or
 * nothing. Exceptions from the delegate are caught and logged, so callers get a default result
 * instead of an exception, while start and stop catch only AbstractMethodError. loadLoginUser also
 * calls the wrapper's own checkLocalLogin before and after delegating, to report whether the local
 * login took effect.
 */
package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.interact.agent.IAgent;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 基于ServletAppActorV2的包装类, 对IServletAppActorV2进行功能增强
 * 
 */
public class ServletAppActorV2Wrapper implements IServletAppActorV2
{
	/**
	 * The logger is obtained under the AgentBase class's category rather than this class's, so
	 * wrapper output follows whatever level and appenders that category is configured with.
	 */
	private static final Logger logger = Logger.getLogger(AgentBase.class);
	/**
	 * The only instance state is the wrapped actor. It is set once in the constructor and never
	 * reassigned, and it may be null: the constructor does not reject it, so each method checks it
	 * again.
	 */
	private IServletAppActorV2 servletAppActorv2;
	
	/**
	 * 构造方法
	 */
	public ServletAppActorV2Wrapper(IServletAppActorV2 servletAppActorv2, 
			IAgent agent)
	{	
		// The agent argument is not stored; it appears only in the creation log line. A null actor
		// is accepted, so construction never fails, and the problem is logged here and again on
		// every later call.
		this.servletAppActorv2 = servletAppActorv2;
		
		if (this.servletAppActorv2 == null)
		{
			// A new Throwable is passed only so the log records the stack trace of the code that
			// built the wrapper, since there is no real exception to attach.
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
		}
		
		logger.info(new StringBuilder("Create ServletAppActorV2Wrapper by Actor[")
				.append(servletAppActorv2).append("] and Agent[").append(
						agent).append("]").toString());
	}

	/**
	 * Forwards to the delegate's addGroup. Any Exception the delegate throws is logged and turned
	 * into false, so a caller cannot tell a thrown failure from a plain false answer.
	 */
	public boolean addGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group)
	{
		// Without a delegate the call does nothing and returns the default result, here false. The
		// same guard opens every forwarding method except extractVerificationCode.
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute addGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
		logger.info(new StringBuilder("SSOGroup: ").append(
				group).toString());	
		// The result starts as false, so if the delegate throws, both the finished log line and
		// the return value report failure.
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.addGroup(request, response, group);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute addGroup method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		} 
		
		// The ternary maps true to Success and false to Fail. For example, a delegate returning
		// true logs "Result: Success".
		logger.info(new StringBuilder("Excute addGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Unlike the other forwarding methods, this one measures wall-clock time around the delegate
	 * call. ActorException is declared, but any exception from the delegate, ActorException
	 * included, is caught below and becomes false.
	 */
	public boolean addUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}

		// The start time is taken after the null guard, so a missing delegate produces no timing
		// lines at all.
		long beginTime = System.currentTimeMillis();
		logger.info(new StringBuilder("Excute addUser method in Actor[").
				append(servletAppActorv2).append("] Ready, begin time[")
				.append(beginTime).append("]").toString());	
		
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.addUser(request, response, user);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute addUser method in Actor[")
					.append(servletAppActorv2).append("] error")
					.toString(), e);	
		}
		
		// The elapsed time is endTime minus beginTime in milliseconds. A begin of 1000 and an end
		// of 1250 logs cost time[250]. It is measured after the catch, so a call that threw is
		// timed as well.
		long endTime = System.currentTimeMillis();
		logger.info(new StringBuilder("Excute addUser method in Actor[")
				.append(
						servletAppActorv2).append("] Finished, Result: ").append(result?"Success":"Fail")
				.append(", synchronize to add user cost time[").append(endTime-beginTime)
				.append("] millisecond!").toString());	
		return result;
	}

	/**
	 * Logged at debug level, so with an info threshold only its error lines appear. loadLoginUser
	 * calls this wrapper method rather than the delegate's, so it inherits this null guard and the
	 * conversion of exceptions to false.
	 */
	public boolean checkLocalLogin(HttpServletRequest request,
			HttpServletResponse response) throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.debug(new StringBuilder("Excute checkLocalLogin method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.checkLocalLogin(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute checkLocalLogin method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.debug(new StringBuilder("Excute checkLocalLogin method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Same flow as addGroup: log the group, delegate, and report false if the delegate is missing
	 * or throws.
	 */
	public boolean delGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group)
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute delGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
		
		logger.info(new StringBuilder("SSOGroup: ").append(
				group).toString());	
		boolean result = false;
		
		try
		{
			// Whatever the delegate returns is passed back unchanged; the wrapper adds no check of
			// its own on the group.
			result = servletAppActorv2.delGroup(request, response, group);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute delGroup method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute delGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Declares ActorException but never throws it from the delegate. A failure shows only as an
	 * error log entry and a false return.
	 */
	public boolean disableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute disableUser method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
				
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.disableUser(request, response, user);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute disableUser method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute disableUser method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Logs the user through its toString before delegating, then returns the delegate's answer, or
	 * false when the delegate is missing or throws.
	 */
	public boolean enableUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute enableUser method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
			
		logger.info(new StringBuilder("SSOUser: ").append(user).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.enableUser(request, response, user);
		} 
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute enableUser method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute enableUser method in Actor[").
				append(servletAppActorv2).append("] Finished, Result: ").
				append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Returns the delegate's FormValues, or null both when the delegate is missing and when it
	 * throws, so a null result cannot be traced to either cause without the log.
	 */
	public FormValues extractExtraInput(HttpServletRequest request,
			HttpServletResponse response) throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return null;
		}
		logger.info(new StringBuilder("Excute extractExtraInput method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		FormValues formValues = null;
		
		try
		{
			formValues = servletAppActorv2.extractExtraInput(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute extractExtraInput method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		// The FormValues object is written to the info log through its own string form.
		logger.info(new StringBuilder("Excute extractExtraInput method in Actor[").
				append(servletAppActorv2).append("] Finished, FormValues: ").
				append(formValues).toString());	
		return formValues;
	}

	/**
	 * Returns null in the same two failure cases, so callers must treat null as "no user name".
	 * The extracted name is written to the info log on the finished line.
	 */
	public String extractUserName(HttpServletRequest request,
			HttpServletResponse response) throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return null;
		}
		logger.info(new StringBuilder("Excute extractUserName method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		String userName = null;
		
		try
		{
			userName = servletAppActorv2.extractUserName(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute extractUserName method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);
		}
		
		logger.info(new StringBuilder("Excute extractUserName method in Actor[").
				append(servletAppActorv2).append("] Finished, userName: ").
				append(userName).toString());	
		return userName;
	}

	/**
	 * Same null-on-failure rule as extractUserName, with a null delegate or a thrown exception
	 * both giving null.
	 */
	public String extractUserPwd(HttpServletRequest request,
			HttpServletResponse response) throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return null;
		}
		
		logger.info(new StringBuilder("Excute extractUserPwd method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		String userPwd = null;
		
		try
		{
			userPwd = servletAppActorv2.extractUserPwd(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute extractUserPwd method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);
		}
		
		// Unlike extractUserName, the finished line omits the returned value, so the password does
		// not appear in the log.
		logger.info(new StringBuilder("Excute extractUserPwd method in Actor[").
				append(servletAppActorv2).append("] Finished").toString());	
		return userPwd;
	}

	/**
	 * The create flag goes to the delegate unchanged. A null result can mean a missing delegate, a
	 * thrown exception, or the delegate's own answer, so it does not show whether create was
	 * honoured.
	 */
	public String getSessionId(HttpServletRequest request,
			HttpServletResponse response, boolean create)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return null;
		}
		logger.debug(new StringBuilder("Excute getSessionId method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());		
		String getSessionId = null;
		
		try
		{
			getSessionId =  servletAppActorv2.getSessionId(request, response, create);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute getSessionId method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.debug(new StringBuilder("Excute getSessionId method in Actor[").
				append(servletAppActorv2).append("] Finished, coSessionId: ").
				append(getSessionId).toString());	
		return getSessionId;
	}

	/**
	 * A void method reports nothing back: a missing delegate or a delegate failure is visible only
	 * as an error log entry.
	 */
	public void loadAnonymous(HttpServletRequest request,
			HttpServletResponse response) throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return;
		}
		logger.info(new StringBuilder("Excute loadAnonymous method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		
		try
		{
			servletAppActorv2.loadAnonymous(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute loadAnonymous method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute loadAnonymous method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished").toString());	
	}

	/**
	 * Declares ActorException, but a failure inside the delegate's loadLoginUser is only logged,
	 * never thrown to the caller.
	 */
	public void loadLoginUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return;
		}
		
		// This calls the wrapper's checkLocalLogin, so the check is logged at debug and yields
		// false instead of throwing if the delegate fails. A true result only triggers the warning
		// below; the login still proceeds.
		boolean localLoginStatusBefore = checkLocalLogin(request, response);
		// This stays false when the delegate's loadLoginUser throws, because the after-check
		// inside the try is skipped; the error branch below then fires.
		boolean localLoginStatusAfter = false;
		
		logger.info(new StringBuilder("Excute loadLoginUser method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		logger.info(new StringBuilder("Before loadLoginUser , local login status is: ").append(localLoginStatusBefore).toString());
		if(localLoginStatusBefore){
			logger.warn(new StringBuilder("Before excute loadLoginUser method by  Actor[")
			.append(
				servletAppActorv2)
				.append("] ,is already localLogin").toString());
		}
		
		try
		{
			servletAppActorv2.loadLoginUser(request, response, user);
			// The check sits inside the try so it runs only after loadLoginUser returns normally.
			// The before and after values together show in the log whether the delegate
			// established a local login.
			localLoginStatusAfter = checkLocalLogin(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute loadLoginUser method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("After loadLoginUser , local login status is: ").append(localLoginStatusAfter).toString());
		// This is logged as an error, not thrown, so the caller gets no signal. For example,
		// before=false and a delegate that returns normally without logging in gives after=false,
		// and this line logs "still not local login".
		if(!localLoginStatusAfter){
			logger.error(new StringBuilder("After excute loadLoginUser method by  Actor[")
			.append(
				servletAppActorv2)
				.append("] , still not local login").toString());
		}
		logger.info(new StringBuilder("Excute loadLoginUser method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished").toString());	
	}

	/**
	 * Same guard and catch as loadAnonymous: a delegate exception during logout is logged and the
	 * method returns normally.
	 */
	public void logout(HttpServletRequest request,
			HttpServletResponse response) throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return;
		}
		logger.info(new StringBuilder("Excute logout method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
		
		try
		{
			servletAppActorv2.logout(request, response);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute logout method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute logout method in Actor[").
				append(servletAppActorv2).append("] Finished").toString());	
	}

	/**
	 * Logs both the user and the group before delegating. The result is false when the delegate is
	 * missing, when it throws, or when it answers false.
	 */
	public boolean moveToGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute moveToGroup method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		logger.info(new StringBuilder("SSOGroup: ").append(
				group).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.moveToGroup(request, response, user, group);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute moveToGroup method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute moveToGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());
		
		return result;
	}

	/**
	 * Same pattern as moveToGroup with both arguments logged. An exception from the delegate's
	 * removal is absorbed into false.
	 */
	public boolean removeFromGroup(HttpServletRequest request,
			HttpServletResponse response, SSOUser user, SSOGroup group)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute removeFromGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
				
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		logger.info(new StringBuilder("SSOGroup: ").append(
				group).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.removeFromGroup(request, response, user, group);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute removeFromGroup method in Actor[")
				.append(
					servletAppActorv2)
					.append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute removeFromGroup method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());	
		
		return result;
	}

	/**
	 * Logs the user, delegates, and turns any delegate exception into false; the declared
	 * ActorException never comes from the delegate.
	 */
	public boolean removeUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute removeUser method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Ready").toString());	
				
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.removeUser(request, response, user);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute removeUser method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute removeUser method in Actor[")
			.append(
				servletAppActorv2)
				.append("] Finished, Result: ").append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Only AbstractMethodError is caught. The JVM throws it when the delegate's class lacks an
	 * implementation of start, for example when it was compiled against an interface without that
	 * method, so such actors still load. Any other exception or error from start reaches the
	 * caller.
	 */
	public void start(ServletContext application)
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return;
		}
		logger.info(new StringBuilder("Excute start method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		
		try
		{
			servletAppActorv2.start(application);
		}
		catch (AbstractMethodError e)
		{
			// The error is logged with its stack trace, and execution falls through to the
			// finished log line as if start had completed.
			logger.error(new StringBuilder("Excute start method in Actor[").
					append(servletAppActorv2).append("] warn").toString(), e);
		}
		
		logger.info(new StringBuilder("Excute start method in Actor[").
				append(servletAppActorv2).append("] Finished").toString());	
	}

	/**
	 * Same AbstractMethodError tolerance as start; here that case is logged at warn level. Other
	 * exceptions from stop propagate.
	 */
	public void stop()
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return;
		}
		logger.info(new StringBuilder("Excute stop method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		
		try
		{
			servletAppActorv2.stop();
		}
		catch (AbstractMethodError e)
		{
			logger.warn(new StringBuilder("Excute stop method in Actor[").
					append(servletAppActorv2).append("] warn").toString(), e);
		}
		
		logger.info(new StringBuilder("Excute stop method in Actor[").
				append(servletAppActorv2).append("] Finished").toString());	
	}

	/**
	 * Logs the user, delegates, and returns false when the delegate is missing, throws, or answers
	 * false.
	 */
	public boolean unremoveUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute unremoveUser method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
				
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.unremoveUser(request, response, user);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute unremoveUser method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute unremoveUser method in Actor[").
				append(servletAppActorv2).append("] Finished, Result: ").
				append(result?"Success":"Fail").toString());	
		return result;
	}

	/**
	 * Does not declare ActorException. Delegate exceptions are caught and turned into false, as in
	 * the other group methods.
	 */
	public boolean updateGroup(HttpServletRequest request,
			HttpServletResponse response, SSOGroup group)
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute updateGroup method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
			
		logger.info(new StringBuilder("SSOGroup: ").append(
				group).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.updateGroup(request, response, group);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute updateGroup method in Actor[").
				append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute updateGroup method in Actor[").
				append(servletAppActorv2).append("] Finished, Result: ").
				append(result?"Success":"Fail").toString());	
		
		return result;
	}

	/**
	 * Same flow as the other user methods: log the user, delegate, and report false if the
	 * delegate throws.
	 */
	public boolean updateUser(HttpServletRequest request,
			HttpServletResponse response, SSOUser user)
			throws ActorException
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.info(new StringBuilder("Excute updateUser method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.updateUser(request, response, user);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute updateUser method in Actor[").
				append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute updateUser method in Actor[").
				append(servletAppActorv2).append("] Finished, Result: ").
				append(result?"Success":"Fail").toString());	
		return result;	}

	/**
	 * Returns false when the delegate is missing or throws, which callers cannot tell apart from
	 * the delegate answering false. It is logged only at debug, and the finished line omits the
	 * result.
	 */
	public boolean useStandardHttpSession()
	{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		logger.debug(new StringBuilder("Excute useStandardHttpSession method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());	
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.useStandardHttpSession();
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute useStandardHttpSession method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.debug(new StringBuilder("Excute useStandardHttpSession method in Actor[").
				append(servletAppActorv2).append("] Finished").toString());	
		return result;
	}
	
	/**
	 * False covers three cases: no delegate, a delegate exception, or a false answer from the
	 * delegate. A true answer is logged as Success.
	 */
	public boolean userExist(HttpServletRequest request,
			HttpServletResponse response, SSOUser user) throws ActorException{
		if (servletAppActorv2 == null)
		{
			logger.error("ServletAppActorv2 in wrapper is null!", 
					new Throwable());
			return false;
		}
		
		logger.info(new StringBuilder("Excute userExist method in Actor[").
				append(servletAppActorv2).append("] Ready").toString());
		logger.info(new StringBuilder("SSOUser: ").append(
				user).toString());
		
		boolean result = false;
		
		try
		{
			result = servletAppActorv2.userExist(request, response, user);
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Excute userExist method in Actor[").
					append(servletAppActorv2).append("] error").toString(), e);	
		}
		
		logger.info(new StringBuilder("Excute userExist method in Actor[").
				append(servletAppActorv2).append("] Finished, Result: ").
				append(result?"Success":"Fail").toString());
		
		return result;
	}
	
	/**
	 * Appends the delegate's string form to Object's default class-and-hash form, so logging the
	 * wrapper identifies both the wrapper and what it wraps.
	 */
	public String toString()
	{
		return new StringBuilder(super.toString()).append(", wrapped class:  ")
				.append(servletAppActorv2).toString();
	}

	/**
	 * Delegates directly, with no null check, logging or catch. An ActorException or any other
	 * exception from the delegate reaches the caller, and a null delegate causes a
	 * NullPointerException here.
	 */
	public String extractVerificationCode(HttpServletRequest request, HttpServletResponse response)
			throws ActorException
	{
		return servletAppActorv2.extractVerificationCode(request, response);
	}
}
