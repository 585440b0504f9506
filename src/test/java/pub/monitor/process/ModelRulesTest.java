/*
 * Checks the rules behind the process model services on the ORDER and INVOICE models of
 * ModelJobsTest's fixture. These rules cover deployment-version selection, model visibility
 * filters, enabled-flag changes, models with tasks, and unused-model ordering. Some tests switch
 * data-level security or host privileges through static fields and system properties, and restore
 * them in finally blocks so later tests see the defaults. Other tests insert rows with keys of
 * their own, t5/ and u29/, and helper methods turn each service output into a short string or
 * count.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pub.monitor.process.ModelJobsTest.INVOICE;
import static pub.monitor.process.ModelJobsTest.ORDER;
import static pub.monitor.process.ModelJobsTest.row;
import static pub.monitor.process.ModelJobsTest.rows;

import com.wm.app.b2b.server.HostServices;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the process model jobs rest on. */
class ModelRulesTest {
	@BeforeAll
	static void fixture() throws Exception {
		ModelJobsTest.fixture();
	}

	/**
	 * A missing version passes deployVersion as null, which selects the latest deployment.
	 */
	private static Object detail(String key, String... version) throws Exception {
		IData out = Services.invoke("pub.monitor.process.model:getModelDetails", "modelID", ORDER, "deployVersion", version.length > 0 ? version[0] : null);
		return ValuesEmulator.get((IData) ValuesEmulator.get(out, "modelDetails"), key);
	}

	private static int count(String service, String table, String... version) throws Exception {
		// Counts all rows of the named table; the nulls match how other tests here call rows for
		// an unfiltered list.
		return rows(Services.invoke(service, "modelID", ORDER, "deployVersion", version.length > 0 ? version[0] : null), table, null, null).size();
	}

	@Test
	void aDeploymentVersionChoosesItsDeploymentAndNoneTheLatest() throws Exception {
		// With no version, the latest deployment's description and its started and ended values
		// come back.
		assertEquals("Takes orders, checked 1 2", detail("description") + " " + detail("started") + " " + detail("ended"));
		assertEquals("Takes orders null 2", detail("description", "1") + " " + detail("started", "1") + " " + detail("ended", "1"));
		assertEquals("1 null", detail("started", "2") + " " + detail("ended", "2"));
		// The latest deployment has four steps and deployment 1 three; transitions and custom
		// fields below follow the same pattern.
		assertEquals("4 3", count("pub.monitor.process.modelSteps:getModelSteps", "modelSteps") + " " + count("pub.monitor.process.modelSteps:getModelSteps", "modelSteps", "1"));
		assertEquals("3 2", count("pub.monitor.process.modelSteps:getModelTransitions", "modelTransitions") + " "
				+ count("pub.monitor.process.modelSteps:getModelTransitions", "modelTransitions", "1"));
		assertEquals("2 1", count("pub.monitor.process.model:getCustomFields", "customFields") + " " + count("pub.monitor.process.model:getCustomFields", "customFields", "1"));
	}

	private static List<Object> names() throws Exception {
		List<Object> l = new ArrayList<>();
		// Collects the PROCESSKEY of every visible model name row.
		rows(Services.invoke("pub.monitor.process.model:getModelNames"), "modelNames", null, null).forEach(v -> l.add(v.get("PROCESSKEY")));
		return l;
	}

	/**
	 * A model filter limits which models are listed, whether it comes from data-level security or
	 * from an Administrators filter permission.
	 */
	@Test
	void filtersKeepTheModelsTheUserMaySeeAndAsks() throws Exception {
		String superUser = Permissions.dlsSuperUser;
		// Turns data-level security on and clears the super user, so the filter applies to the
		// caller; both values are restored in finally.
		Permissions.dlsEnabled = true;
		Permissions.dlsSuperUser = null;
		// Gives the Everybody role a model filter that admits only ORDER.
		System.setProperty("host.dls.modelFilter.Everybody", ORDER);
		try {
			assertTrue(names().contains(ORDER) && !names().contains(INVOICE));
			// A model outside the filter returns no steps.
			assertNull(ValuesEmulator.get(Services.invoke("pub.monitor.process.modelSteps:getModelSteps", "modelID", INVOICE), "modelSteps"));
			assertEquals(0, rows(Services.invoke("pub.monitor.process.model:getModelNamesWithFilter"), "modelNames", "PROCESSKEY", INVOICE).size());
			System.clearProperty("host.dls.modelFilter.Everybody");
			// Once the filter property is cleared with security still on, neither model is listed.
			assertTrue(!names().contains(ORDER) && !names().contains(INVOICE));
		} finally {
			Permissions.dlsEnabled = false;
			Permissions.dlsSuperUser = superUser;
			System.clearProperty("host.dls.modelFilter.Everybody");
		}
		// With data-level security off again, an Administrators filter permission for INVOICE now
		// limits the list to INVOICE.
		Services.invoke("wm.monitor.config:updateFilterPerm", "entityName", "Administrators", "filterType", "modelFilter", "filter", INVOICE);
		try {
			assertTrue(names().contains(INVOICE) && !names().contains(ORDER));
		} finally {
			Services.invoke("wm.monitor.config:removeFilterPerm", "entityName", "Administrators", "filterType", "modelFilter");
		}
		// Removing the filter permission makes ORDER visible again.
		assertTrue(names().contains(ORDER));

		// modelNameInput matches part of a name, so "VOICE" finds exactly one model.
		assertEquals(1, rows(Services.invoke("pub.monitor.process.model:getModelList", "modelNameInput", "VOICE"), "modelTable", null, null).size());
		// enabled 0 lists INVOICE but not ORDER.
		assertEquals(0, rows(Services.invoke("pub.monitor.process.model:getModelList", "enabled", "0"), "modelTable", "modelID", ORDER).size());
		assertEquals(1, rows(Services.invoke("pub.monitor.process.model:getModelList", "enabled", "0"), "modelTable", "modelID", INVOICE).size());
		// Gives INVOICE region and size fields; the DELETE below removes them for later tests.
		TestDatabase.execute("INSERT INTO PRA_PROCESS_CUSTOM (PROCESSKEY, FIELDNAME, STRINGVALUE) VALUES ('billing/Invoice', 'region', 'US'), ('billing/Invoice', 'size', 'L')");
		// An unquoted comma list matches either value, so two models come back.
		assertEquals(2, rows(Services.invoke("pub.monitor.process.model:getModelNamesWithFilter", "criteriaFilter", "region=EU,US"), "modelNames", null, null).size());
		// A quoted "EU,US" and a second condition with "and" leave only INVOICE.
		assertEquals(INVOICE, row(Services.invoke("pub.monitor.process.model:getModelNamesWithFilter", "criteriaFilter", "region=\"EU,US\" and size=L"), "modelNames", null, null).get("PROCESSKEY"));
		TestDatabase.execute("DELETE FROM PRA_PROCESS_CUSTOM WHERE PROCESSKEY = 'billing/Invoice'");
	}

	/** The enabled flag of a model version and the number of versions of the model. */
	private static String enabled(String key, String version) throws Exception {
		List<com.wm.util.Values> l = rows(Services.invoke("pub.monitor.process.modelControl:isModelEnabled"), "modelStatuses", "modelID", key);
		// Concatenates the flag and the version count, e.g. enabled 1 on a model with two versions
		// gives "12"; get() throws if the version is absent.
		return l.stream().filter(v -> version.equals(v.get("modelVersion"))).findFirst().get().get("enabled").toString() + l.size();
	}

	@Test
	void enabledFlagsChangeOnlyWithThePrivilegeAndForTheLatestDeployment() throws Exception {
		// Version b is the latest deployment of t5/Switch; both start enabled.
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, TRACKINGENABLED) VALUES"
				+ " ('t5/Switch', 'a', 1, 'Switch', 1, 1, 1), ('t5/Switch', 'b', 2, 'Switch', 1, 1, 1)");
		// Empties the record of host calls so the next assertion only sees calls made by this
		// test.
		HostServices.clearCalls();
		Services.invoke("pub.monitor.process.modelControl:changeModelEnabled", "enableModelID", "t5/Switch", "enabledStatus", "1");
		Services.invoke("wm.monitor.modelControl:updateEnabledStatus", "modelID", "t5/Switch", "enabled", "0");
		// Without the privilege, neither call changes the flag or makes a host call.
		assertEquals("12", enabled("t5/Switch", "b"));
		assertEquals("[]", HostServices.calls().toString());
		// Grants the process privileges to the Everybody role until the finally block clears them.
		System.setProperty("host.privileges.Everybody", "webm.func.priv.biz.processes,webm.apps.config.process.list");
		try {
			Services.invoke("pub.monitor.process.modelControl:changeModelEnabled", "enableModelID", "t5/Switch", "enabledStatus", "1");
			// Only b, the latest deployment, becomes 0, and the host is told to disable that
			// version.
			assertEquals("1 0", enabled("t5/Switch", "a").charAt(0) + " " + enabled("t5/Switch", "b").charAt(0));
			assertTrue(HostServices.calls().toString().contains("wm.prt.model:disableProcessForExecution {ProcessModelID=t5/Switch, ProcessModelVersion=b}"));
			// "yes" sets both versions back to 1.
			Services.invoke("wm.monitor.modelControl:updateEnabledStatus", "modelID", "t5/Switch", "enabled", "yes");
			assertEquals("1 1", enabled("t5/Switch", "a").charAt(0) + " " + enabled("t5/Switch", "b").charAt(0));
			// With no enabled value, both versions become 0.
			Services.invoke("wm.monitor.modelControl:updateEnabledStatus", "modelID", "t5/Switch");
			assertEquals("0 0", enabled("t5/Switch", "a").charAt(0) + " " + enabled("t5/Switch", "b").charAt(0));
		} finally {
			System.clearProperty("host.privileges.Everybody");
		}
	}

	/**
	 * Formats each returned model as its key followed by its task types, then sorts the list so
	 * service order does not matter.
	 */
	private static List<String> tasks(Object... input) throws Exception {
		List<String> l = new ArrayList<>();
		Object[] models = (Object[]) ValuesEmulator.get(Services.invoke("rs.monitor.process.modelsWithTask:_post", input), "ProcessTaskModel");
		for (Object m : models)
			l.add(ValuesEmulator.get((IData) m, "processKey") + List.of(ValuesEmulator.getStringArray((IData) m, "taskTypeID")).toString());
		l.sort(null);
		return l;
	}

	@Test
	void modelsWithTasksComeInPagesOfWholeModelsOfTheirLatestDeployment() throws Exception {
		// Deployment 1 of t5/P1 carries a task "old" that the latest deployment lacks.
		StringBuilder sql = new StringBuilder("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, TYPE, ENABLED) VALUES"
				+ " ('t5/P1', '1', 1, 1, 1), ('t5/P1', '2', 2, 1, 1), ('t5/P2', '1', 1, 1, 1), ('t5/P3', '1', 1, 1, 1);\n"
				+ "INSERT INTO WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, COMPONENT) VALUES ('t5/P1', '1', 1, 'x', 'TASKID||old')");
		// Each piece closes the key's quote itself, e.g. "t5/P1', '2', 2" becomes ('t5/P1', '2',
		// 2, 'a', 'TASKID||a').
		for (String p : new String[] { "t5/P1', '2', 2", "t5/P2', '1', 1", "t5/P3', '1', 1" })
			sql.append(", ('").append(p).append(", 'a', 'TASKID||a'), ('").append(p).append(", 'b', 'TASKID||b')");
		TestDatabase.execute(sql.toString());
		String[] pinned = { "t5/P1", "t5/P2", "t5/P3" };
		// Indexes count from 1 and include both ends; each model lists both tasks of its latest
		// deployment and not "old".
		assertEquals("[t5/P1[a, b], t5/P2[a, b], t5/P3[a, b]]", tasks("processKeys", pinned, "include", "true", "startIndex", 1, "endIndex", 3).toString());
		// An endIndex past the last model stops at the last model.
		assertEquals("[t5/P2[a, b], t5/P3[a, b]]", tasks("processKeys", pinned, "include", "true", "startIndex", 2, "endIndex", 5).toString());
		assertEquals("[t5/P3[a, b]]", tasks("processKeys", pinned, "include", "true", "startIndex", 3, "endIndex", 3).toString());
		// include false excludes the pinned keys.
		assertTrue(tasks("processKeys", pinned, "include", "false", "startIndex", 1, "endIndex", 100).stream().noneMatch(t -> t.startsWith("t5/")));
		// A keyword search finds the same three models among any others.
		assertTrue(tasks("keyword", "t5/", "startIndex", 1, "endIndex", 100).containsAll(List.of("t5/P1[a, b]", "t5/P2[a, b]", "t5/P3[a, b]")));
	}

	private static String unused(Object... sort) throws Exception {
		Object[] in = new Object[sort.length + 2];
		in[0] = "modelNameInput";
		// The name filter "u29 " with its space matches only the two labels inserted by the test
		// below; the caller's sort pairs follow it.
		in[1] = "u29 ";
		System.arraycopy(sort, 0, in, 2, sort.length);
		List<Object> l = new ArrayList<>();
		rows(Services.invoke("pub.monitor.process.model:getUnusedModels", in), "unusedModels", null, null).forEach(v -> l.add(v.get("PROCESSKEY")));
		return l.toString();
	}

	@Test
	void unusedModelsComeInTheCallersSortOrLabelOrder() throws Exception {
		// Label order puts A first, while deployment time puts B (1000) before A (2000).
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, DEPLOYMENTTIME) VALUES"
				+ " ('u29/A', '1', 1, 'u29 A', 1, 1, 2000), ('u29/B', '1', 1, 'u29 B', 1, 1, 1000)");
		assertEquals("[u29/A, u29/B]", unused());
		// sortBy DEPLOYMENTTIME overrides the label order.
		assertEquals("[u29/B, u29/A]", unused("sortBy", "DEPLOYMENTTIME"));
	}
}
