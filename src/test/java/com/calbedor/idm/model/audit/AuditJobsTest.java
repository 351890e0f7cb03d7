package com.calbedor.idm.model.audit;

import static org.junit.Assert.assertEquals;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.event.IEventListener;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Audit jobs: an awaiting item in the console's audit item manager, audited through the audit service the console
 * uses, with the events it fires seen by a listener on the event manager.
 */
public class AuditJobsTest {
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

	/** Rejecting an edit-user or delete-user item with needNotify fires the reject event, not the approval one. */
	@Test
	public void rejectedEditOrDeleteNotifiesWithTheRejectEvent() throws Exception {
		assertEquals(0, WebHarness.api(ctx, "addUserByAdmin", "userName", "aud1", "password", "Secret-12").getCode());
		final List<String> fired = new ArrayList<String>();
		ctx.getEventManager().registerListener(null, new IEventListener() {
			public boolean acceptEvent(String eventName) {
				return true;
			}

			public void onEvent(EventContext context) {
				fired.add(context.getEventName());
			}
		});
		RequestContext rc = RequestContext.getLocalRequestContext(Collections.singletonMap("needNotify", "true"), "admin");
		for (AuditItemConst.AuditType type : new AuditItemConst.AuditType[] {
				AuditItemConst.AuditType.AUDIT_OPERATION_MODIFY_USER, AuditItemConst.AuditType.AUDIT_OPERATION_COAPP_DELETE_USER }) {
			AuditItem item = new AuditItem("aud1", type.getName(), null, "127.0.0.1", "edit", "trueName=Ann", "EveryOne");
			ctx.getAuditItemManager().addAuditItem(item);
			fired.clear();
			ctx.getServiceContext().getAuditService().doAudit(new int[] { item.getId() }, "reject", "no", rc);
			assertEquals(type.getName(), Collections.singletonList("AfterUserAuditReject"), fired);
		}
	}
}
