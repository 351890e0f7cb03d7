package com.calbedor.idm.model.user.operation.impl;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationUrlPathResult;
import com.calbedor.idm.model.IDSContext;

/**
 * The default viewer of an analysis result on a fresh database: the url-path rows saved for the result's job, read
 * through the flee-rate formatter, shown for one refer url.
 */
public class UserOperationFleeRateViewerTest {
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

	/** Each destination of the refer url is listed with its count; the requests that did not go on are the missed ones. */
	@Test
	public void fleeRateValueCountsEachDestinationOfTheReferUrl() throws Exception {
		UserOperationAnalysisResult result = new UserOperationAnalysisResult();
		result.setName("fleeJob");
		ctx.getDbAccessor().save(result);
		save("http://a/next", 3);
		save("", 2);
		UserOperationAnalysisResultDefaultViewer viewer = new UserOperationAnalysisResultDefaultViewer();
		viewer.start(ctx);
		assertEquals("['http://a/next',3],['missed',2],", viewer.getValue(result, "http://a/page"));
	}

	private static void save(String operateUrl, int count) throws Exception {
		UserOperationUrlPathResult row = new UserOperationUrlPathResult();
		row.setJobName("fleeJob");
		row.setReferUrl("http://a/page");
		row.setTitle("Page");
		row.setOperateUrl(operateUrl);
		row.setCount(count);
		ctx.getDbAccessor().save(row);
	}
}
