/*
 * Tests the process model services: the pub.monitor.process list, detail, step and control
 * services, the wm.monitor page services and the rs.monitor REST services. They run against the
 * example models in examples/models.sql, which are loaded once. rows and row pick the entries of a
 * Table output by one column value. Some tests insert their own t5/ or tasks/ rows next to the
 * example data. Privileges are granted through a system property that is cleared in finally.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HostServices;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import com.wm.util.Values;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The process model jobs, on the two example models (examples/models.sql). */
class ModelJobsTest {
	static final String ORDER = "orders/OrderProcess", INVOICE = "billing/Invoice";
	/**
	 * Set only after the script has run, so a later call of fixture does not insert the example
	 * rows a second time, while a failed load is attempted again.
	 */
	private static boolean loaded;

	@BeforeAll
	static synchronized void fixture() throws Exception {
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute(Files.readString(Path.of("examples/models.sql")));
		loaded = true;
	}

	/** The rows of a Table output (none when it is absent) whose column has that value. */
	static List<Values> rows(IData out, String table, String column, Object value) {
		List<Values> l = new ArrayList<>();
		Table t = (Table) ValuesEmulator.get(out, table);
		// An absent table gives an empty list instead of an error.
		for (int i = 0; t != null && i < t.getRowCount(); i++)
			if (value == null || value.equals(t.getRow(i).get(column)))
				l.add(t.getRow(i));
		return l;
	}

	static Values row(IData out, String table, String column, Object value) {
		List<Values> l = rows(out, table, column, value);
		// Exactly one row must match, and the assertion message names the table, column and value.
		assertEquals(1, l.size(), table + " rows with " + column + "=" + value);
		return l.get(0);
	}

	@Test
	void modelServicesListDetailAndFilterModels() throws Exception {
		assertEquals("Invoice", row(Services.invoke("pub.monitor.process.model:getModelNames"), "modelNames", "PROCESSKEY", INVOICE).get("PROCESSLABEL"));
		Values order = row(Services.invoke("pub.monitor.process.model:getModelList"), "modelTable", "modelID", ORDER);
		// The counts for the order model are 1 started, 2 completed and 1 failed, and its latest
		// deployment is version 2.
		assertEquals("1/2/1/2", order.get("started") + "/" + order.get("completed") + "/" + order.get("failed") + "/" + order.get("deployVersion"));
		IData details = (IData) ValuesEmulator.get(Services.invoke("pub.monitor.process.model:getModelDetails", "modelID", ORDER, "deployVersion", "1"), "modelDetails");
		// For deployment version 1 the details show 2 ended and 1 failed.
		assertEquals("Takes orders 2 1", ValuesEmulator.get(details, "description") + " " + ValuesEmulator.get(details, "ended") + " " + ValuesEmulator.get(details, "failed"));
		details = (IData) ValuesEmulator.get(Services.invoke("pub.monitor.process.model:getModelDetails", "modelID", "nope/Nothing"), "modelDetails");
		// An unknown model gives a message in the details rather than an exception.
		assertEquals("Process model nope/Nothing cannot be found.", ValuesEmulator.get(details, "message"));
		// Version 2 is the only unused version of the invoice model.
		assertEquals("2", row(Services.invoke("pub.monitor.process.model:getUnusedModels", "modelID", INVOICE), "unusedModels", null, null).get("MODELVERSION"));
		assertEquals(2, rows(Services.invoke("pub.monitor.process.model:getCustomFields", "modelID", ORDER), "customFields", null, null).size());
		assertEquals("total", row(Services.invoke("pub.monitor.process.model:getCustomFieldDefinitions", "modelID", ORDER, "deployVersion", "1"), "customFields", "DOCUMENTNAME", "Order").get("FIELDNAME"));
		// The region=EU filter keeps the order model and leaves out the invoice model.
		assertEquals(1, rows(Services.invoke("pub.monitor.process.model:getModelNamesWithFilter", "criteriaFilter", "region=EU"), "modelNames", "PROCESSKEY", ORDER).size());
		assertEquals(0, rows(Services.invoke("pub.monitor.process.model:getModelListWithFilter", "criteriaFilter", "region=EU"), "modelTable", "modelID", INVOICE).size());

		// The same name, value pairs are passed to set and then to clear the filter.
		String[] filter = { "processKey", INVOICE, "fieldName", "team", "stringValue", "blue" };
		assertEquals("success", ValuesEmulator.get(Services.invoke("pub.monitor.process.model:setProcessFilter", (Object[]) filter), "result"));
		assertEquals("blue", row(Services.invoke("pub.monitor.process.model:getProcessFilter"), "processFilter", "FIELDNAME", "team").get("STRINGVALUE"));
		assertEquals(INVOICE, row(Services.invoke("pub.monitor.process.model:getModelNamesWithFilter", "criteriaFilter", "team='blue'"), "modelNames", null, null).get("PROCESSKEY"));
		assertEquals("success", ValuesEmulator.get(Services.invoke("pub.monitor.process.model:clearProcessFilter", (Object[]) filter), "result"));
		// Once the filter has been cleared, clearing it again reports failure.
		assertEquals("failure", ValuesEmulator.get(Services.invoke("pub.monitor.process.model:clearProcessFilter", (Object[]) filter), "result"));
		// An unknown process key is reported in result rather than thrown.
		assertEquals("Invalid Process Key", ValuesEmulator.get(Services.invoke("pub.monitor.process.model:setProcessFilter", "processKey", "nope/Nothing", "fieldName", "a", "stringValue", "b"), "result"));
	}

	@Test
	void modelStepServicesGiveStepsTransitionsAndNames() throws Exception {
		Values approve = row(Services.invoke("pub.monitor.process.modelSteps:getModelSteps", "modelID", ORDER), "modelSteps", "STEPID", "S2");
		assertEquals("Approve User Task lsWest", approve.get("STEPLABEL") + " " + approve.get("TYPE") + " " + approve.get("SERVER"));
		assertEquals("S3", row(Services.invoke("pub.monitor.process.modelSteps:getModelTransitions", "modelID", ORDER, "deployVersion", "1"), "modelTransitions", "SOURCESTEPID", "S2").get("TARGETSTEPID"));
		assertEquals("Remind", row(Services.invoke("pub.monitor.process.modelSteps:getStepIDNames", "modelID", INVOICE), "stepNames", "STEPID", "B2").get("STEPLABEL"));
		// An unknown model leaves modelSteps out of the output.
		assertNull(ValuesEmulator.get(Services.invoke("pub.monitor.process.modelSteps:getModelSteps", "modelID", "nope/Nothing"), "modelSteps"));
	}

	@Test
	void modelControlServicesShowEnableDeleteAndRefreshModels() throws Exception {
		// t5/Toggle starts disabled (ENABLED 0) and t5/Gone is there to be deleted.
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, TRACKINGENABLED, DEPLOYMENTTIME)"
				+ " VALUES ('t5/Toggle', '1', 1, 'Toggle', 1, 0, 1, 1), ('t5/Gone', '1', 1, 'Gone', 1, 1, 1, 1)");
		System.setProperty("host.privileges.Administrator", "webm.func.priv.biz.processes");
		try {
			HostServices.clearCalls();
			// enabledStatus gives the current state, and the call flips it: "0" turns the model
			// on, and the host service enableProcessForExecution is called.
			IData out = Services.invoke("pub.monitor.process.modelControl:changeModelEnabled", "enableModelID", "t5/Toggle", "enabledStatus", "0");
			assertEquals("Process model Toggle is enabled.", ValuesEmulator.get(out, "message"));
			assertTrue(HostServices.calls().toString().contains("wm.prt.model:enableProcessForExecution {ProcessModelID=t5/Toggle"));
			assertEquals(1, row(Services.invoke("pub.monitor.process.modelControl:isModelEnabled"), "modelStatuses", "modelID", "t5/Toggle").get("enabled"));
			Services.invoke("pub.monitor.process.modelControl:deleteUnusedModel", "modelToDelete", "t5/Gone", "modelVersion", "1");
			assertEquals(0, rows(Services.invoke("pub.monitor.process.modelControl:isModelEnabled"), "modelStatuses", "modelID", "t5/Gone").size());
			// Changing an unknown model throws.
			assertThrows(Exception.class, () -> Services.invoke("pub.monitor.process.modelControl:changeModelEnabled", "enableModelID", "nope/Nothing", "enabledStatus", "0"));
		} finally {
			System.clearProperty("host.privileges.Administrator");
		}
		assertEquals(2, rows(Services.invoke("pub.monitor.process.modelControl:getProcessLogicalServers", "modelID", ORDER), "logicalServers", null, null).size());
		// After the label is changed in the table, refreshModelNames makes DbUtil.getProcessLabel
		// return the new label.
		TestDatabase.execute("UPDATE WMPROCESSDEFINITION SET PROCESSLABEL = 'Toggled' WHERE PROCESSKEY = 't5/Toggle'");
		Services.invoke("pub.monitor.process.modelControl:refreshModelNames");
		assertEquals("Toggled", DbUtil.getProcessLabel("t5/Toggle"));
	}

	@Test
	void pageServicesShowDetailSortListAndSetEnabled() throws Exception {
		IData out = Services.invoke("wm.monitor.model:processModelDetail", "modelID", ORDER, "deployVersion", "2");
		// Deployment version 2 has its own description, which differs from version 1's "Takes
		// orders".
		assertEquals("Takes orders, checked", ValuesEmulator.get((IData) ValuesEmulator.get(out, "modelDetails"), "description"));
		assertTrue(ValuesEmulator.get(out, "imageData") instanceof IData);
		Services.invoke("wm.monitor.model:getModelList");
		List<Object> names = rows(Services.invoke("wm.monitor.model:getModelList", "sortColumn", "modelName", "sortOrder", "1"), "modelTable", null, null)
				.stream().map(v -> v.get("modelName")).toList();
		// With sortOrder "1", "Order Process" comes before "Invoice" in the sorted list.
		assertTrue(names.indexOf("Order Process") >= 0 && names.indexOf("Order Process") < names.indexOf("Invoice"), names.toString());
		// Two deployments of t5/Flag, both enabled.
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED) VALUES ('t5/Flag', '1', 1, 'Flag', 1, 1), ('t5/Flag', '2', 2, 'Flag', 1, 1)");
		System.setProperty("host.privileges.Administrator", "webm.apps.config.process.list");
		try {
			Services.invoke("wm.monitor.modelControl:updateEnabledStatus", "modelID", "t5/Flag", "enabled", "0");
		} finally {
			System.clearProperty("host.privileges.Administrator");
		}
		// Both deployments of t5/Flag are disabled by the one call.
		assertEquals("[0, 0]", rows(Services.invoke("pub.monitor.process.modelControl:isModelEnabled"), "modelStatuses", "modelID", "t5/Flag").stream().map(v -> v.get("enabled")).toList().toString());
	}

	@Test
	void restServicesGiveModelsDetailsTasksAndXml() throws Exception {
		IData[] types = (IData[]) ValuesEmulator.get(Services.invoke("rs.monitor.process.model:_get"), "processTypes");
		// The order model has 4 instances in all: 3 in version 1 and 1 in version 2, as the next
		// assertion shows.
		assertTrue(List.of(types).stream().anyMatch(t -> ORDER.equals(ValuesEmulator.get(t, "modelId")) && Integer.valueOf(4).equals(ValuesEmulator.get(t, "totalInstances"))));
		IData[] versions = (IData[]) ValuesEmulator.get(Services.invoke("rs.monitor.process.model:_get", "processKey", ORDER), "processVersions");
		assertEquals("orders/OrderProcess_1 3, orders/OrderProcess_2 1", ValuesEmulator.get(versions[0], "id") + " " + ValuesEmulator.get(versions[0], "totalInstances") + ", "
				+ ValuesEmulator.get(versions[1], "id") + " " + ValuesEmulator.get(versions[1], "totalInstances"));
		IData details = (IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.modelDetails:_get", "processKey", INVOICE), "modelDetails");
		// The invoice model is not enabled for execution.
		assertEquals("Invoice false", ValuesEmulator.get(details, "processLabel") + " " + ValuesEmulator.get(details, "executionEnabled"));
		assertEquals("[T-APPROVE, T-STOCK]", List.of(ValuesEmulator.getStringArray(Services.invoke("rs.monitor.process.modelsWithTask:_get"), ORDER)).toString());
		// P1 names task T-CHECK in its COMPONENT, and P2 points to a subprocess; only T-CHECK is
		// reported for the parent.
		TestDatabase.execute("INSERT INTO WMSTEPDEFINITION (PROCESSKEY, STEPID, COMPONENT, SUBPROCESSKEY) VALUES ('tasks/Parent', 'P1', 'TASKID||T-CHECK', NULL),"
				+ " ('tasks/Parent', 'P2', NULL, 'tasks/Child')");
		try {
			assertEquals("[T-CHECK]", List.of(ValuesEmulator.getStringArray(Services.invoke("rs.monitor.process.modelsWithTask:_get"), "tasks/Parent")).toString());
		} finally {
			// Removed in finally so the extra steps do not reach later tests.
			TestDatabase.execute("DELETE FROM WMSTEPDEFINITION WHERE PROCESSKEY = 'tasks/Parent'");
		}
		// Asks for the task model of the order model's latest version, entries 1 to 10.
		Object[] tasks = (Object[]) ValuesEmulator.get(Services.invoke("rs.monitor.process.modelsWithTask:_post", "processKeys", new String[] { ORDER }, "include", "true",
				"startIndex", 1, "endIndex", 10), "ProcessTaskModel");
		IData task = (IData) tasks[0];
		// processName is the part of the key after the slash, and modelVersion is the latest
		// version, 2.
		assertEquals("OrderProcess 2 [T-APPROVE, T-STOCK]", ValuesEmulator.get(task, "processName") + " " + ValuesEmulator.get(task, "modelVersion") + " "
				+ List.of(ValuesEmulator.getStringArray(task, "taskTypeID")));
		HostServices.clearCalls();
		// With callback "cb", the XML is also written out as a cb(...) wrapper with the XML
		// URL-encoded; the output keeps the plain XML.
		IData out = Services.invoke("rs.monitor.process.GWTModel:_get", "modelId", ORDER, "deploymentVersion", "1", "callback", "cb");
		assertEquals("<process id=\"orders/OrderProcess\" version=\"1\"/>", ValuesEmulator.get(out, "processXml"));
		assertTrue(HostServices.calls().toString().contains("string=cb({\"processXml\":\"%3Cprocess"));
		// An unknown model throws here rather than returning a message.
		assertThrows(Exception.class, () -> Services.invoke("rs.monitor.process.GWTModel:_get", "modelId", "nope/Nothing", "deploymentVersion", "1"));
	}
}
