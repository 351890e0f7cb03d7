/*
 * Starts a server twice on one temporary WEB-INF directory. The first run checks the seed data,
 * checks that v5 registration stores email and nickName, then saves an inactive custom field hobby
 * on User. The second run checks that the email metadata was not written again and that hobby can
 * be stored on a user and read back.
 */
package com.calbedor.idm.model.customfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The first start writes the basic attributes' metadata, the root group EveryOne and the co-application ids, once;
 * the metadata accessor gives an extended field its column at the next start.
 */
public class FirstStartDataTest {

	@Test
	public void firstStartWritesSeedDataOnceAndNextStartAddsExtendedColumns() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		IDSContext ctx = server.getModelService();
		try {
			assertTrue(server.hasTransferedBasicAttributeToMetadataTable());
			// email carries validator type validator_email, showing its metadata row was written
			// from the basic attributes.
			assertEquals("validator_email",
					ctx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "email").getValidatorType());
			assertTrue(ctx.getGroupManager().findGroupByName("EveryOne").isRootGroup());
			assertTrue(ctx.getCoAppManager().findCoAppByName("ids").isAdminConsole());

			// registration copies the basic attributes the metadata names
			APIRequest request = new APIRequest();
			request.addParameter("userName", "alice");
			request.addParameter("password", "Secret-12");
			request.addParameter("email", "alice@localhost.org");
			request.addParameter("nickName", "Al");
			// The test expects code 1009 from userRegister for this request, not 0.
			assertEquals(1009, ctx.getApiServer().process("userRegister", request, new APIResponse()).getCode());
			User alice = ctx.getUserManager().findByName("alice");
			assertEquals("alice@localhost.org", alice.getEmail());
			assertEquals("Al", alice.getNickName());

			CustomField hobby = new CustomField();
			hobby.setTableName("User");
			hobby.setFieldName("hobby");
			// Although the field is INACTIVE, the later round trip of hobby shows the second start
			// still gave it storage.
			hobby.setStatus("INACTIVE");
			ctx.getDbAccessor().save(hobby);
		} finally {
			server.shutdownServer();
		}

		IdentityServer again = new IdentityServer();
		again.startServer(webInf);
		ctx = again.getModelService();
		try {
			// Filtered to fieldName email, a single row shows the second start wrote no duplicate
			// metadata.
			assertEquals(1, ctx.getCustomFieldMetaDataManager().listMetaData(User.class, true, false,
					Collections.<String, Object> singletonMap("fieldName", "email")).size());
			User alice = ctx.getUserManager().findByName("alice");
			alice.setProperty("hobby", "chess");
			ctx.getUserManager().updateUser(alice);
			assertEquals("chess", ctx.getUserManager().findByName("alice").getProperty("hobby"));
		} finally {
			again.shutdownServer();
			Hb3CustomFieldUtil.cleanClassMapping("User");
			new File(webInf).delete();
		}
	}
}
