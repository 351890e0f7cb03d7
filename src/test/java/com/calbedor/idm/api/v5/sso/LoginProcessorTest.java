/*
 * Checks that one LoginProcessor shared by two threads keeps a separate SSO session id for each
 * thread. A worker thread sets session x and the test thread sets session y. The test thread logs
 * in first, then the worker logs in, and session x must end up logged in. The harness server is
 * started once for the class and stopped after it.
 */
package com.calbedor.idm.api.v5.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.model.IDSContext;

/**
 * The LoginProcessor a proxy login (loginByUP, loginByUID) holds: the SSO session its thread set is the one it logs into.
 */
public class LoginProcessorTest {
	private static WebHarness web;
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void eachThreadLogsIntoTheSessionItSet() throws Exception {
		final LoginProcessor processor = new LoginProcessor(ctx);
		// Two fresh session ids, each registered from the loopback address so that setSSOID points
		// at a live session.
		final String x = ctx.generateSessionId(), y = ctx.generateSessionId();
		ctx.getSSOSessionManager().createNew(x, "127.0.0.1");
		ctx.getSSOSessionManager().createNew(y, "127.0.0.1");
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// get() blocks until the worker has set x, so the test thread's setSSOID(y) comes
			// strictly afterwards.
			other.submit(new Callable<Void>() {
				public Void call() {
					processor.setSSOID(x, true);
					return null;
				}
			}).get();
			processor.setSSOID(y, true);
			processor.process(login("coY"), new APIResponse());
			// The single-thread executor runs this task on the same thread that set x, and the
			// worker's login is expected to answer code 1.
			assertEquals(1, other.submit(new Callable<Integer>() {
				public Integer call() throws Exception {
					APIResponse response = new APIResponse();
					processor.process(login("coX"), response);
					return response.getCode();
				}
			}).get().intValue());
		} finally {
			other.shutdown();
		}
		// The check is made on x rather than y, so a processor that let y overwrite x for every
		// thread fails here.
		assertTrue("the session the other thread set is not logged in", ctx.getSSOSessionManager().findSSOSession(x).isLogined());
	}

	/**
	 * Builds a login for app "ids" with the admin credentials; only the co-session id differs
	 * between calls.
	 */
	private static APIRequest login(String coSessionId) {
		APIRequest request = new APIRequest();
		request.setAppName("ids");
		request.setClientIP("127.0.0.1");
		request.setCoSessionId(coSessionId);
		request.addParameter("userName", "admin");
		request.addParameter("password", "ChangeMe-1");
		return request;
	}
}
