/*
 * Tests model filters, entity permissions, user preferences, saved queries and REST user
 * authorisation, using two models and one service row of its own. Most calls run in the fixture's
 * session, and developer briefly swaps in another user to read settings. Tests change shared
 * permission and preference rows and remove them again, the last test in finally, so the model
 * list ends as both models. The helpers models, column, filter and set call the config services
 * and reduce their Table outputs to lists.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import com.wm.util.Values;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Filters, permissions and preferences (wm.monitor.config), saved queries (wm.monitor.customQuery)
 * and the REST user authorisation, on two models of its own (i17/A, i17/B).
 */
class ConfigJobsTest {
	static final String C = "wm.monitor.config:", Q = "wm.monitor.customQuery:", A = "i17/A", B = "i17/B";

	@BeforeAll
	static void fixture() throws Exception {
		TestDatabase.ensure();
		// Two enabled models, i17/A and i17/B, at version 1, plus one service row for the service
		// filter page.
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED)"
				+ " VALUES ('i17/A', '1', 1, 'A', 1, 1), ('i17/B', '1', 1, 'B', 1, 1);\nINSERT INTO WMSERVICE (CONTEXTID, SERVICENAME) VALUES ('i17-1', 'i17.svc:a')");
		Services.newSession();
	}

	/** The i17 models the current user's model names list holds. */
	static List<Object> models() throws Exception {
		// Keeps only keys starting with "i17/", so models from other scripts in the shared
		// database don't affect the lists.
		return column(Services.invoke("pub.monitor.process.model:getModelNames"), "modelNames", "PROCESSKEY");
	}

	static List<Object> column(IData out, String table, String column) {
		List<Object> l = new ArrayList<>();
		// The i17/ filter applies only to the PROCESSKEY column; any other column keeps every row.
		// A null PROCESSKEY would throw on toString.
		for (Values v : ((Table) ValuesEmulator.get(out, table)).getValues())
			if (!column.equals("PROCESSKEY") || v.get(column).toString().startsWith("i17/"))
				l.add(v.get(column));
		return l;
	}

	/** The filter a config service gives (ID column) for the user Administrator, or for a group. */
	static List<Object> filter(String service, String attrType, String... group) throws Exception {
		// With a group argument it queries entityType Group for that group, otherwise entityType
		// User for Administrator.
		IData out = Services.invoke(C + service, "entityType", group.length > 0 ? "Group" : "User", "entityName", group.length > 0 ? group[0] : "Administrator",
				"attrType", attrType, "filterType", "modelFilter");
		// Some services return the full candidate list under "all" and others the stored list
		// under "filter"; this reads "all" when present.
		return column(out, ValuesEmulator.get(out, "all") != null ? "all" : "filter", "ID");
	}

	static void set(String service, String entity, String filter) throws Exception {
		Services.invoke(C + service, "entityName", entity, "filterType", "modelFilter", "filter", filter);
	}

	@Test
	void aModelFilterAsRolePermissionAndUserPreferenceNarrowsTheListsUntilRemoved() throws Exception {
		assertEquals(List.of(A, B), models());
		set("updateFilterPerm", "Administrators", A);
		// A permission of A on the Administrators group narrows Administrator's model list to A.
		assertEquals(List.of(A), models());
		assertEquals(List.of(A), filter("getFilterPageAll", "pref"));
		// The perm page lists every candidate, B included, not just the permitted ones.
		assertEquals(true, filter("getFilterPageAll", "perm").contains(B));
		set("updateFilterPref", "Administrator", A + ";" + B);
		// The preference A;B is bounded by the permission A, so only A is read back.
		assertEquals(List.of(A), filter("getModelFilter", "pref"));
		Services.invoke(C + "removeFilterPerm", "entityName", "Administrators", "filterType", "modelFilter");
		assertEquals(List.of(A, B), models());
		set("updateFilterPref", "Administrator", B);
		// Once the permission is removed, a preference of B alone narrows the list to B.
		assertEquals(List.of(B), models());
		Services.invoke(C + "removeFilterPref", "entityName", "Administrator", "filterType", "modelFilter");
		assertEquals(List.of(A, B), models());
		// With nothing stored, each filter getter gives a single "All …" label.
		String labels = "";
		for (String s : new String[] { "getModelFilter", "getServiceFilter", "getDocumentFilter" })
			labels += column(Services.invoke(C + s, "entityType", "User", "entityName", "Administrator", "attrType", "pref"), "filter", "LABEL");
		assertEquals("[All models][All services][All documents]", labels);
	}

	static List<String> stored() throws Exception {
		List<String> l = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TestDatabase.URL, "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT ATTRSET, ENTITYNAME, ATTRNAME FROM MON_ENTITY_ATTRIBUTE"
						+ " WHERE ENTITYNAME IN ('MonitorUsers', 'developer') ORDER BY 1, 2, 3")) {
			while (rs.next())
				l.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
		return l;
	}

	/**
	 * Runs as user developer in groups Everybody and MonitorUsers, turns each setting into y or n,
	 * then opens a fresh session for the following calls.
	 */
	static String developer(String... settings) {
		InvokeState.getCurrentState().setSession(new Session(new User("developer", List.of("Everybody", "MonitorUsers"))));
		String s = "";
		for (String setting : settings)
			s += Permissions.getBooleanSetting("developer", setting) ? "y" : "n";
		Services.newSession();
		return s;
	}

	@Test
	void entityPermissionsAndPreferencesAreStoredUntilRemovedAndDefaultsFillTheGaps() throws Exception {
		// Keys are prefixed "update". The stored rows below show pageSize kept for developer but
		// no row for pageSizeList.
		Services.invoke(C + "updateEntityPermissions", "entityName", "MonitorUsers", "updateprocessResubmit", "true", "updateviewSVG", "false");
		Services.invoke(C + "updateUserPreferences", "entityName", "developer", "updatepageSize", "20", "updatepageSizeList", "10;20");
		assertEquals(List.of("perms MonitorUsers processResubmit", "perms MonitorUsers viewSVG", "prefs developer pageSize"), stored());
		// developer gets the MonitorUsers values: processResubmit y, viewSVG n, and viewStatus n
		// while no default exists.
		assertEquals("ynn", developer("processResubmit", "viewSVG", "viewStatus"));
		Services.invoke(C + "putDefaultConfig");
		// After putDefaultConfig, viewStatus becomes y for developer, while canArchive is n for
		// developer and true for Administrator.
		assertEquals("ynyn", developer("processResubmit", "viewSVG", "viewStatus", "canArchive"));
		assertEquals(true, Permissions.getBooleanSetting("Administrator", "canArchive"));
		// Removing the three groups' permissions and developer's preferences leaves no stored row,
		// and developer's settings fall back to n.
		for (String group : new String[] { "MonitorUsers", "Administrators", "MonitorAdministrators" })
			Services.invoke(C + "removeEntityPermissions", "entityName", group);
		Services.invoke(C + "removeUserPreferences", "entityName", "developer");
		assertEquals(List.of(), stored());
		assertEquals("nn", developer("processResubmit", "viewStatus"));
	}

	@Test
	void savedQueriesAreListedByTypeLoadedAndDeleted() throws Exception {
		Services.invokeFile(Q + "saveKeyValueQuery", "examples/savedQuery.xml");
		// Saving the same key-value query twice still lists "Failed orders" once.
		Services.invokeFile(Q + "saveKeyValueQuery", "examples/savedQuery.xml");
		Services.invoke(Q + "saveStringQuery", "nameQuery", "Docs", "queryType", "4", "selectClause", "SELECT DOCUMENTID FROM WMDOCUMENT ", "whereClause", " WHERE STATUS = 4");
		String lists = "";
		for (String s : new String[] { "getProcessQueryList", "getServiceQueryList", "getActivationQueryList", "getDocumentQueryList" })
			lists += column(Services.invoke(Q + s), "queryList", "name");
		// Query type 4 is the document list: both getDocumentQueryList and getQueryList with type
		// 4 give "Docs".
		assertEquals("[Failed orders][][][Docs][Docs]", lists + column(Services.invoke(Q + "getQueryList", "queryType", "4"), "queryList", "name"));
		IData kv = Services.invoke(Q + "loadQuery", "loadQuery", "Failed orders", "queryType", "1");
		IData in = (IData) ValuesEmulator.get(kv, "inputFields");
		// loadQuery returns fromdate as the stored string, and an unset todate as null.
		assertEquals("keyValue Failed_Suspended 2026-01-05 08:00:00 null", ValuesEmulator.get(kv, "queryObject") + " " + ValuesEmulator.get(in, "status") + " "
				+ ValuesEmulator.get(in, "fromdate") + " " + ValuesEmulator.get(in, "todate"));
		in = (IData) ValuesEmulator.get(Services.invoke(Q + "loadQueryByName", "loadQuery", "Failed orders", "queryType", "1"), "inputFields");
		// loadQueryByName returns fromdate as a java.util.Date built from MonitorUtil.parseDate.
		assertEquals(new java.util.Date(com.wm.monitor.common.util.MonitorUtil.parseDate("2026-01-05 08:00:00")), ValuesEmulator.get(in, "fromdate"));
		IData sql = Services.invoke(Q + "loadQuery", "loadQuery", "Docs", "queryType", "4");
		// The select clause keeps its trailing space, while the where clause comes back without
		// its leading space.
		assertEquals("SQL|SELECT DOCUMENTID FROM WMDOCUMENT |WHERE STATUS = 4", ValuesEmulator.get(sql, "queryObject") + "|" + ValuesEmulator.get(sql, "selectClause") + "|"
				+ ValuesEmulator.get(sql, "whereClause"));
		Services.invoke(Q + "deleteQuery", "nameQuery", "Docs", "queryType", "4");
		assertEquals(List.of(), column(Services.invoke(Q + "getDocumentQueryList"), "queryList", "name"));
		// After deletion, loadQueryByName returns no queryObject.
		assertNull(ValuesEmulator.get(Services.invoke(Q + "loadQueryByName", "loadQuery", "Docs", "queryType", "4"), "queryObject"));
		// Deletes the other saved query, so a rerun starts with no saved queries.
		Services.invoke(Q + "deleteQuery", "nameQuery", "Failed orders", "queryType", "1");
	}

	static String auth(String user) throws Exception {
		IData out = Services.invoke("rs.monitor.auth.userAuth:_get", "userName", user);
		return ValuesEmulator.get(out, "ACCESS_KEY") + " " + ValuesEmulator.get(out, "MESSAGE");
	}

	@Test
	void userAuthGivesTheLowestAccessKeyOfTheUsersAcls() throws Exception {
		// Each user gets the lowest access key of its ACLs; a user in none of the required groups
		// gets -1 and a message.
		assertEquals("1 SUCCESS", auth("Administrator"));
		assertEquals("3 SUCCESS", auth("developer"));
		assertEquals("-1 Default does not belong to the required groups for accessing Monitor services", auth("Default"));
	}

	@Test
	void permissionsBoundPreferencesAndIncludeAllAllowsEverything() throws Exception {
		try {
			// With nothing stored, the permission is the single marker INCLUDEALL.
			assertEquals(List.of("INCLUDEALL"), filter("getModelFilter", "perm"));
			set("updateFilterPerm", "Everybody", A);
			set("updateFilterPerm", "Administrator", B);
			// The user's own permission (B) comes before the one inherited from Everybody (A).
			assertEquals(List.of(B, A), filter("getModelFilter", "perm"));
			assertEquals(List.of(A), filter("getModelFilter", "perm", "Everybody"));
			set("updateFilterPref", "Administrator", A + ";i17/C");
			// The unknown model i17/C is dropped from the preference, leaving A.
			assertEquals(List.of(A), filter("getModelFilter", "pref"));
			set("updateFilterPref", "Administrator", "INCLUDEALL");
			// An INCLUDEALL preference gives both models.
			assertEquals(List.of(A, B), models());
			set("updateFilterPref", "Administrator", "INCLUDENONE");
			// An INCLUDENONE preference gives none.
			assertEquals(List.of(), models());
			set("updateFilterPerm", "Administrators", "INCLUDEALL");
			set("updateFilterPref", "Administrator", A);
			// With INCLUDEALL on Administrators, a preference of A narrows the list while the pref
			// page still offers both models. The service filter page includes the fixture's
			// service.
			assertEquals(List.of(A), models());
			assertEquals(true, filter("getFilterPageAll", "pref").containsAll(List.of(A, B)));
			IData services = Services.invoke(C + "getFilterPageAll", "entityType", "User", "entityName", "Administrator", "attrType", "pref", "filterType", "serviceFilter");
			assertEquals(true, column(services, "all", "ID").contains("i17.svc:a"));
		} finally {
			// Removes everything the test stored, even after a failure, so the final check and
			// later tests see both models.
			for (String entity : new String[] { "Everybody", "Administrator", "Administrators" })
				Services.invoke(C + "removeEntityPermissions", "entityName", entity);
			Services.invoke(C + "removeUserPreferences", "entityName", "Administrator");
		}
		assertEquals(List.of(A, B), models());
	}
}
