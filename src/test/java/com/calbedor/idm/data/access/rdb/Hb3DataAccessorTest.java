/*
 * Starts the configured data accessor against an in-memory H2 database and shares it across tests.
 * The tests exercise saving, finding by filter, paging, updating, deleting, paged HQL queries, HQL
 * execution, and a custom field added through the metadata accessor. Only the connection URL is
 * overridden on the locally loaded configuration. All tests share one database and their order is
 * not fixed, so counts are taken relative to a value read inside the same test.
 */
package com.calbedor.idm.data.access.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.common.PropertyConfig;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.RefundOrder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.IDSContextFactory;
import com.calbedor.idm.model.customfield.Hb3CustomFieldUtil;
import com.calbedor.idm.util.ClassUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data accessor started as IDSContext.startInfrastrcuture starts it, on an in-memory H2. */
public class Hb3DataAccessorTest {

	private static IDSContext idsCtx;
	private static IDBAccessor db;

	@BeforeClass
	public static void start() throws Exception {
		idsCtx = IDSContextFactory.createInstance(null);
		idsCtx.loadLocalConfigurations(null);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM exits, so its rows survive
		// when the accessor is stopped and started again in the custom-field test.
		idsCtx.getConfig().setConfig("hibernate.connection.url", "jdbc:h2:mem:accessor;DB_CLOSE_DELAY=-1");
		db = startAccessor(idsCtx.getConfig());
	}

	private static IDBAccessor startAccessor(IConfig config) throws Exception {
		// The class comes from DBACCESSOR_CLASS, with Hb3DataAccessor as the default. start must
		// run before any other call on the accessor.
		IDBAccessor accessor = (IDBAccessor) ClassUtil.getInstanceByClassName(config.getConfig(
				PropertyConfig.DBACCESSOR_CLASS, "com.calbedor.idm.data.access.rdb.Hb3DataAccessor"));
		accessor.start(config);
		return accessor;
	}

	@AfterClass
	public static void stop() throws Exception {
		db.stop();
	}

	private static User user(String name, int order) {
		User user = new User(name, "pw");
		user.setDisplayOrder(order);
		return user;
	}

	/**
	 * Joins the user names in list order, separated by spaces, so the assertions also check
	 * ordering; an empty list gives "".
	 */
	private static String names(List users) {
		StringBuilder sb = new StringBuilder();
		for (Object user : users) {
			sb.append(((User) user).getUserName()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void usersGroupAndCoAppAreSavedFoundUpdatedAndDeleted() throws Exception {
		for (String name : new String[] { "alice", "bob", "carol", "dave" }) {
			// displayOrder is the name's length: alice 5, bob 3, carol 5, dave 4.
			db.save(user(name, name.length()));
		}
		Group group = new Group();
		group.setGroupName("dev");
		db.save(group);
		CoApp coApp = new CoApp();
		coApp.setCoAppName("demo");
		db.save(coApp);

		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", "bob");
		assertEquals("bob", names(db.findObjs(User.class, sf)));
		sf = new SearchFilter();
		// Only bob lacks an "a", and the three users returned in descending order are dave, carol,
		// alice.
		sf.addCondition("like", "userName", "A");
		sf.addDescOrder("userName");
		assertEquals("dave carol alice", names(db.findObjs(User.class, sf)));
		sf = new SearchFilter();
		// From 4 to 5 matches alice, carol and dave; bob at 3 is left out, and dave at 4 shows the
		// lower bound is included.
		sf.addBetweenCondition("displayOrder", 4, 5);
		sf.addAscOrder("userName");
		assertEquals("alice carol dave", names(db.findObjs(User.class, sf)));

		// From 3 to 5 matches all four users, sorted alice, bob, carol, dave. The page holds the
		// third and fourth, carol and dave, reported as page 1 of 2 with 4 items in total.
		sf = SearchFilter.newSearchFilter(2, 2);
		sf.addBetweenCondition("displayOrder", 3, 5);
		sf.addAscOrder("userName");
		PagedList page = db.pagedObjs(User.class, sf);
		assertEquals("carol dave", names(page.getItems()));
		assertEquals(4, page.getItemTotal());
		assertEquals(1, page.getCurrPage());
		assertEquals(2, page.getPageTotal());
		sf = SearchFilter.newSearchFilter(2, 0); // no page size: the default one
		sf.addBetweenCondition("displayOrder", 3, 5);
		assertEquals(2, db.pagedObjs(User.class, sf).getItems().size());

		User bob = (User) db.findObj(User.class, "userName", "bob");
		bob.setEmail("bob@localhost");
		db.update(bob);
		assertEquals("bob@localhost", ((User) db.findObj(User.class, "userName", "bob")).getEmail());
		// The count is read just before the delete, so the check holds whatever users other tests
		// have added.
		int count = db.getObjCount(User.class);
		db.delete(bob);
		assertNull(db.findObj(User.class, "userName", "bob"));
		assertEquals(count - 1, db.getObjCount(User.class));

		group = (Group) db.findObj(Group.class, "groupName", "dev");
		group.setGroupDesc("developers");
		db.update(group);
		assertEquals("developers", ((Group) db.findObj(Group.class, "groupName", "dev")).getGroupDesc());
		db.delete(group);
		assertNull(db.findObj(Group.class, "groupName", "dev"));
		coApp = (CoApp) db.findObj(CoApp.class, "coAppName", "demo");
		coApp.setBaseUrl("http://localhost:8081/demo");
		db.update(coApp);
		assertEquals("http://localhost:8081/demo", ((CoApp) db.findObj(CoApp.class, "coAppName", "demo")).getBaseUrl());
		db.delete(coApp);
		assertNull(db.findObj(CoApp.class, "coAppName", "demo"));
		// Updating the row just deleted must throw IdMException; the empty catch is the passing
		// path.
		try {
			db.update(coApp);
			fail("updated a deleted row");
		} catch (IdMException expected) {
		}
	}

	@Test
	public void pagedHqlQueryCountsAnEntityWhoseNameEndsInOrder() throws Exception {
		// Two refunds for alice and one for bob. Although the entity's name ends in "Order" and
		// the query has an order by clause, the total must still count just alice's two.
		for (String buyer : new String[] { "alice", "alice", "bob" }) {
			RefundOrder refund = new RefundOrder();
			refund.setBuyer(buyer);
			db.save(refund);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("buyer", "alice");
		PagedList page = db.pagedHQLQuery("from RefundOrder where buyer = :buyer order by id", params, 0, 10);
		assertEquals(2, page.getItems().size());
		assertEquals(2, page.getItemTotal());
	}

	@Test
	public void customFieldAddedThroughMetaDataAccessorIsStoredWithUser() throws Exception {
		CustomField field = new CustomField();
		field.setFieldName("hobby");
		field.setDataType("string");
		// The field is saved first; its table and status are then set through an HQL update with a
		// named parameter.
		db.save(field);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fieldName", "hobby");
		db.execute(CustomField.class,
				"update CustomField set tableName = 'User', status = 'INACTIVE' where fieldName = :fieldName", params);

		try {
			// writes the field into /hb3Map/User.hbm.xml and adds its column; the accessor reloads the mappings
			new Hb3MetaDataAccessor(idsCtx).start(idsCtx.getConfig());
			db.stop();
			db = startAccessor(idsCtx.getConfig());
		} finally {
			// Runs in finally, so the cleanup happens even when the metadata start or the restart
			// throws.
			Hb3CustomFieldUtil.cleanClassMapping("User");
		}
		User user = user("erin", 9);
		// hobby is set as a property on the user and is read back through a fresh findObj after
		// the reload.
		user.setProperty("hobby", "chess");
		db.save(user);
		assertEquals("chess", ((User) db.findObj(User.class, "userName", "erin")).getProperty("hobby"));
		// The field was set to INACTIVE above, yet exactly one field is expected with status
		// ENABLE once the metadata accessor has started.
		assertEquals(1, db.totalByHQL("select count(*) from CustomField where status = 'ENABLE'"));
	}
}
