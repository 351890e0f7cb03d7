package com.calbedor.idm.model.service.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A required extended field refuses an add without it; a label assigned through the v5 API is found by its name.
 */
public class CustomFieldAndLabelTest {

	private static IAPIResponse api(IDSContext ctx, String name, String... kv) {
		APIRequest request = new APIRequest();
		request.setAppName("ids");
		for (int i = 0; i < kv.length; i += 2)
			request.addParameter(kv[i], kv[i + 1]);
		return ctx.getApiServer().process(name, request, new APIResponse());
	}

	@Test
	public void requiredCustomFieldOnAddAndLabelAssignedAndFound() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		IDSContext ctx = server.getModelService();
		try {
			CustomField dept = new CustomField();
			dept.setTableName("User");
			dept.setFieldName("dept");
			dept.setDisplayName("部门");
			dept.setNotNull(true);
			dept.setStatus(CustomField.STATUS_ENABLE);
			ctx.getDbAccessor().save(dept);
			IAPIResponse refused = api(ctx, "addUserByAdmin", "userName", "cf1", "password", "Secret-12");
			assertEquals(-6, refused.getCode());
			assertTrue(refused.getDescription(), refused.getDescription().contains("部门不允许为空"));
			assertEquals(0, api(ctx, "addUserByAdmin", "userName", "cf1", "password", "Secret-12", "dept", "R&D")
					.getCode());

			IAPIResponse assigned = api(ctx, "assignLabel", "attributeValues", "cf1", "labelNames", "vip");
			assertEquals(assigned.getDescription(), 0, assigned.getCode());
			assertEquals("vip", ctx.getUserManager().findByName("cf1").getLabels());
			IAPIResponse found = api(ctx, "qPagedLabelObject", "labelName", "vip");
			assertEquals(found.getDescription(), 0, found.getCode());
			assertEquals(1, ((Number) found.getProperties().get("totalRecord")).intValue());
		} finally {
			server.shutdownServer();
			new File(webInf).delete();
		}
	}
}
