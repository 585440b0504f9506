/*
 * Runs the process instance services by name through Services.invoke against a test database
 * loaded from examples/instances.sql, and checks their outputs as space-joined column values. The
 * static fixture loads that SQL at most once per JVM through the loaded flag, and
 * InstanceRulesTest calls the same fixture. It grants the instance permissions before each class,
 * and noPerms removes them after it. col and get turn Table, record-array and nested IData outputs
 * into short strings, so each assertion compares one line of text.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.net.HttpInputStream;
import com.wm.util.Table;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The process instance jobs, on the instances of examples/instances.sql (ship-1 .. ship-5, pack-1). */
class InstanceJobsTest {
	/**
	 * Service name prefixes joined with "+" to a service name, e.g. P + "getInstance" gives
	 * "pub.monitor.process.instance:getInstance"; InstanceRulesTest imports P.
	 */
	static final String P = "pub.monitor.process.instance:", S = "pub.monitor.process.instanceSteps:", W = "wm.monitor.instance:";
	/**
	 * Set after the first load so a second fixture call, such as the one from InstanceRulesTest,
	 * does not insert the fixture rows again; fixture is synchronized so two callers cannot both
	 * see it false.
	 */
	private static boolean loaded;

	/** The fixture, and the permissions to see and control instances (examples/instancePerms.xml). */
	@BeforeAll
	static synchronized void fixture() throws Exception {
		// The database must exist before the script runs, so this comes first on every call.
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute(Files.readString(Path.of("examples/instances.sql")));
		// Set even when the load was skipped; later calls only refresh permissions.
		loaded = true;
		// Runs on every call, unlike the SQL load, because noPerms removes these permissions when
		// a class ends and the next class needs them again.
		Services.invokeFile("wm.monitor.config:updateEntityPermissions", "examples/instancePerms.xml");
	}

	@AfterAll
	static void noPerms() throws Exception {
		// Removes the Administrators permissions so a class that does not call fixture starts
		// without them.
		Services.invoke("wm.monitor.config:removeEntityPermissions", "entityName", "Administrators");
	}

	/** The values of a column of a Table output (or of an array of records), rows of other tests left out. */
	static String col(IData out, String table, String column) {
		// The named output may be a Table, an array of records, or absent.
		Object v = ValuesEmulator.get(out, table);
		// An absent output becomes no rows, so col returns "" and tests can assert an empty list.
		Object[] rows = v instanceof Table ? ((Table) v).getValues() : v == null ? new Object[0] : (Object[]) v;
		StringBuilder sb = new StringBuilder();
		for (Object r : rows) {
			IData row = (IData) r;
			// Reads the id under whichever spelling the row has: the SQL-backed lists use
			// INSTANCEID, while the paged and REST lists use instanceId.
			Object id = ValuesEmulator.get(row, ValuesEmulator.get(row, "INSTANCEID") != null ? "INSTANCEID" : "instanceId");
			// Keeps rows with no id, such as step or field rows, and rows whose id looks like
			// ship-N or pack-N; a null column value appends "null", as in "null Label parcels".
			if (id == null || String.valueOf(id).matches("ship-\\d|pack-\\d"))
				sb.append(sb.length() > 0 ? " " : "").append(ValuesEmulator.get(row, column));
		}
		// Rows are joined by single spaces in output order, e.g. rows ship-5 and ship-2 give
		// "ship-5 ship-2".
		return sb.toString();
	}

	/**
	 * Walks a slash-separated path through nested IData, e.g. "data/deploymentVersion" reads data,
	 * then deploymentVersion inside it.
	 */
	static Object get(IData out, String path) {
		Object v = out;
		for (String k : path.split("/"))
			v = ValuesEmulator.get((IData) v, k);
		return v;
	}

	/**
	 * Each list service of the instance folder, with and without filters, on the Shipment model.
	 */
	@Test
	void instanceListsFindRecentAndFilteredInstances() throws Exception {
		// Lists come newest first, so ship-5 precedes ship-2.
		assertEquals("ship-5 ship-2", col(Services.invoke(P + "getRecentlyFailed"), "recentlyFailed", "INSTANCEID"));
		assertEquals("pack-1 ship-1", col(Services.invoke(P + "getRecentlyCompleted"), "recentlyCompleted", "INSTANCEID"));
		assertEquals("ship-4", col(Services.invoke(P + "getRecentlyCreated"), "recentlyCreated", "INSTANCEID"));
		assertEquals("ship-3", col(Services.invoke(P + "getRecentlySuspended"), "recentlySuspended", "INSTANCEID"));
		String labels = col(Services.invoke(P + "getProcessList"), "processNames", "PROCESSLABEL");
		assertTrue(labels.contains("Packing") && labels.contains("Shipment"), labels);
		assertEquals("ship-2", col(Services.invoke(P + "getInstanceList", "modelID", "ship/Shipment", "status", "Failed"), "instances", "INSTANCEID"));
		// maxRows 2 keeps the two newest of the five Shipment instances.
		assertEquals("ship-5 ship-4", col(Services.invoke(P + "getPagedInstanceList", "modelID", "ship/Shipment", "maxRows", "2"), "instances", "instanceId"));
		assertEquals("ship-2", col(Services.invoke(P + "getInstanceListWithFilter", "modelID", "ship/Shipment", "criteriaFilter", "carrier='UPS'"), "instances", "INSTANCEID"));
		// Each customTable row is document, field, type, comparator, value; here weight > 5
		// matches only ship-2.
		assertEquals("ship-2", col(Services.invoke(P + "getInstanceListCustomDataSet", "modelID", "ship/Shipment", "customTable",
				new String[][] { { "Shipment", "weight", "Number", ">", "5" } }), "instances", "INSTANCEID"));
		assertEquals("ship-1", col(Services.invoke(P + "getInstanceListCustomData", "modelID", "ship/Shipment", "documentName", "Shipment",
				"fieldName", "carrier", "fieldType", "String", "comparator", "=", "value", "DHL"), "instances", "INSTANCEID"));
	}

	/**
	 * Detail services for ship-2, which has a failed step, and for an unknown id.
	 */
	@Test
	void instanceDetailsShowOneInstance() throws Exception {
		String[] id = { "instanceID", "ship-2" };
		// The cast passes the pair as the varargs array itself, not as one element holding the
		// array.
		IData data = (IData) ValuesEmulator.get(Services.invoke(P + "getInstance", (Object[]) id), "data");
		assertEquals("Shipment SH-200 Failed", get(data, "modelName") + " " + get(data, "customID") + " " + get(data, "statusDecode"));
		assertEquals("1", get(Services.invoke(P + "getInstanceModelInfo", (Object[]) id), "data/deploymentVersion").toString());
		// Steps come once per logged status, e.g. "R1 R1 P2 P2 L3 L3"; the regex collapses each
		// adjacent repeat, giving "R1 P2 L3".
		assertEquals("R1 P2 L3", col(Services.invoke(P + "getInstanceSteps", (Object[]) id), "instanceSteps", "STEPID").replaceAll("(\\w+) \\1", "$1"));
		assertEquals("P2 L3", col(Services.invoke(P + "getInstanceTransitions", (Object[]) id), "transitions", "TARGETSTEPID"));
		assertEquals("Order checked", col(Services.invoke(P + "getInstanceActivityLogs", (Object[]) id), "activityLog", "BRIEFMESSAGE"));
		// Every custom field value comes back in STRINGVALUE as text, dates and numbers included,
		// in field-name order carrier, due, weight.
		assertEquals("UPS 2026-03-12 00:00:00 7.25", col(Services.invoke(P + "getInstanceCustomData", (Object[]) id), "customData", "STRINGVALUE"));
		assertEquals("conv-200", ValuesEmulator.get(Services.invoke(P + "getInstanceConversationID", (Object[]) id), "conversationID"));
		assertEquals("Printer offline", col(Services.invoke(P + "getInstanceErrors", (Object[]) id), "instanceErrors", "ERRORMESSAGE"));
		// The first control row has no STEPID, so col renders it as "null".
		assertEquals("null Label parcels", col(Services.invoke(P + "getInstanceControl", (Object[]) id), "instanceControl", "STEPID"));
		assertEquals("carrier due weight", col(Services.invoke(P + "getFieldNames", (Object[]) id), "fieldNames", "FIELDNAME"));
		assertEquals("Shipment", col(Services.invoke(P + "getDocumentNames", (Object[]) id), "documentNames", "DOCUMENTNAME"));
		// an unknown instance
		assertEquals("The process instance cannot be found.", get(Services.invoke(P + "getInstance", "instanceID", "ship-9"), "data/errorMessage"));
		// No step table at all is returned, rather than an empty one.
		assertNull(ValuesEmulator.get(Services.invoke(P + "getInstanceSteps", "instanceID", "ship-9"), "instanceSteps"));
	}

	/**
	 * Step services keyed by instance, instance iteration, step and step iteration.
	 */
	@Test
	void stepServicesShowOneStep() throws Exception {
		// r1 and l3 are name/value pairs for the Receive and Label steps of ship-2's first
		// iteration.
		Object[] r1 = { "instanceID", "ship-2", "instanceIteration", "1", "stepID", "R1", "stepIteration", "1" };
		Object[] l3 = { "instanceID", "ship-2", "instanceIteration", "1", "stepID", "L3", "stepIteration", "1" };
		assertEquals("Order SH-200 has two parcels", col(Services.invoke(S + "getStepActivityLogs", r1), "activityLogData", "FULLMESSAGE"));
		assertEquals("carrier due weight", col(Services.invoke(S + "getStepCustomData", r1), "stepCustomData", "FIELDNAME"));
		assertEquals("ship.label:print", col(Services.invoke(S + "getStepErrors", l3), "stepErrors", "SERVICENAME"));
		assertEquals("Resubmit", col(Services.invoke(S + "getStepControl", l3), "stepControl", "DESCRIPTION"));
		// Spreads r1 so status can be appended as one more pair; status 1 selects the row whose
		// pipeline holds orderId and parcels.
		IData details = Services.invoke(S + "getStepDetails", r1[0], r1[1], r1[2], r1[3], r1[4], r1[5], r1[6], r1[7], "status", "1");
		assertEquals("Receive bob SH-200 2", get(details, "stepData/stepLabel") + " " + get(details, "stepData/user") + " "
				+ get(details, "stepData/stepPipeline/orderId") + " " + get(details, "stepData/stepPipeline/parcels"));
		// L3's history holds its started row and then its failed row.
		assertEquals("Started Failed", col(Services.invoke(S + "getStepHistory", "instanceID", "ship-2", "stepID", "L3"), "stepHistory", "STATUSDECODE"));
		// This service spells the keys instanceId and stepId, unlike the other step services.
		String xml = (String) ValuesEmulator.get(Services.invoke(S + "getStepPipeline", "instanceId", "ship-2", "instanceIteration", "1", "stepId", "R1", "stepIteration", "1"), "pipeXML");
		assertTrue(xml.contains("<value name=\"orderId\">SH-200</value>"), xml);
		// L3 has no saved pipeline, so a warning string comes back in place of XML.
		assertEquals("<warning>No data returned.</warning>", ValuesEmulator.get(Services.invoke(S + "getStepPipeline", "instanceId", "ship-2",
				"instanceIteration", "1", "stepId", "L3", "stepIteration", "1"), "pipeXML"));
	}

	/**
	 * The wm.monitor.instance services that back the monitoring pages.
	 */
	@Test
	void pageServicesShowAnInstanceAndList() throws Exception {
		// Starts a new session before these services run.
		Services.newSession();
		Object[] id = { "instanceID", "ship-2" };
		IData names = Services.invoke(W + "getProcessNames", "modelID", "ship/Shipment");
		assertEquals("Shipment.carrier Shipment.due Shipment.weight", col(names, "customFields", "fieldName"));
		// Step ids come sorted by id, not in flow order.
		assertEquals("D4 L3 P2 R1", col(names, "stepNames", "STEPID"));
		assertEquals("true", ValuesEmulator.get(Services.invoke(W + "getInstance", id), "processControl"));
		// stepNames is a Map from step id to step label.
		assertEquals("Receive", ((java.util.Map<?, ?>) ValuesEmulator.get(Services.invoke(W + "getInstanceSteps", id), "stepNames")).get("R1"));
		assertEquals("Suspend Resubmit", col(Services.invoke(W + "getInstanceControl", id), "instanceControl", "DESCRIPTION"));
		assertEquals("conv-200", ValuesEmulator.get(Services.invoke(W + "getInstanceConversationID", id), "conversationID"));
		// This service takes the instance as contextID, not instanceID.
		assertEquals("L3", col(Services.invoke(W + "getInstanceErrors", "contextID", "ship-2"), "instanceErrors", "STEPID"));
		// the services run under the steps' context ids, and the activity logs of the instance the steps name
		IData services = Services.invoke(W + "getInstanceServices", id);
		assertEquals("Shipment ship.receive:countParcels ship.receive:check", ValuesEmulator.get(services, "modelName") + " " + col(services, "instanceServices", "SERVICENAME"));
		assertEquals("Order checked", col(Services.invoke(W + "getInstanceActivityLogs", id), "activityLog", "BRIEFMESSAGE"));
		// ship-1's steps name no services, so the table is absent.
		assertNull(ValuesEmulator.get(Services.invoke(W + "getInstanceServices", "instanceID", "ship-1"), "instanceServices"));
		IData custom = Services.invoke(W + "formatCustomProcessData", id);
		// Only the first custom-data row carries a step label; the other two render as "null".
		assertEquals("Receive null null", col(custom, "customData", "STEPLABEL"));
		assertEquals("Shipment", col(custom, "documentNames", "DOCUMENTNAME"));
		assertEquals("carrier due weight", col(Services.invoke(W + "getFieldNames", id), "fieldNames", "FIELDNAME"));
		assertEquals("Shipment", col(Services.invoke(W + "getDocumentNames", id), "documentNames", "DOCUMENTNAME"));
		String[] statuses = { "Completed", "Failed" };
		// listID names the list, and status names are given as an array.
		IData list = Services.invoke(W + "getInstanceList", "listID", "ships", "modelIDList", new String[] { "ship/Shipment" }, "statusList", statuses);
		assertEquals("ship-2 ship-1", col(list, "listPage", "INSTANCEID"));
		// A filter field is named document.field, with a Select comparator and an Input value;
		// lowercase "ups" still matches UPS.
		list = Services.invoke(W + "getInstanceList", "listID", "failed", "modelIDList", new String[] { "ship/Shipment" }, "statusList",
				new String[] { "Failed" }, "Shipment.carrierSelect", "Contains", "Shipment.carrierInput", "ups");
		assertEquals("ship-2", col(list, "listPage", "INSTANCEID"));
		IData sql = Services.invoke(W + "generateListSQL", "modelIDList", new String[] { "ship/Shipment" }, "statusList", statuses);
		// The status names Completed and Failed become the codes 2 and 4 in the generated clause.
		assertTrue(String.valueOf(ValuesEmulator.get(sql, "whereClause")).contains("STATUS IN (2, 4)"), String.valueOf(sql));
		// Status 4 picks the failed row of step L3, which carries the server id.
		IData step = Services.invoke("wm.monitor.instanceSteps:getStepDetails", "instanceID", "ship-2", "instanceIteration", "1", "stepID", "L3",
				"stepIteration", "1", "status", "4");
		assertEquals("Label parcels lsWest Failed", get(step, "stepData/stepLabel") + " " + get(step, "stepData/serverID") + " " + get(step, "stepData/statusDecode"));
	}

	/**
	 * The REST resources for instances: list, count, search and details.
	 */
	@Test
	void restResourcesListCountSearchAndDetail() throws Exception {
		String[] key = { "processKey", "ship/Shipment", "outputFields", "INSTANCEID,STATUS" };
		// outputFields limits the columns; processKey keeps pack-1 out.
		assertEquals("ship-5 ship-4 ship-3 ship-2 ship-1", col(Services.invoke("rs.monitor.process.instance:_get", (Object[]) key), "instances", "instanceId"));
		// The count comes back as a number, not as text.
		assertEquals(5, ValuesEmulator.get(Services.invoke("rs.monitor.process.instanceCount:_get", (Object[]) key), "instancesCount"));
		// Lowercase "sh-" still matches custom ids such as SH-200, and status "2,4" is a list of
		// codes.
		String body = "{\"instanceSearchQuery\": {\"customId\": \"sh-\", \"status\": \"2,4\", \"outputFields\": \"INSTANCEID\"}}";
		// The JSON search body is read from an HTTP input stream under contentStream.
		assertEquals("ship-2 ship-1", col(Services.invoke("rs.monitor.process.instanceSearch:_post", "contentStream",
				new HttpInputStream(new ByteArrayInputStream(body.getBytes()))), "instances", "instanceId"));
		IData details = (IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.instanceDetails:_get", "instanceId", "ship-2"), "instanceDetails");
		// Status stays as the numeric code 4, and duration is formatted as hours:minutes:seconds.
		assertEquals("Shipment SH-200 4 01:00:00", get(details, "processName") + " " + get(details, "customId") + " " + get(details, "status") + " " + get(details, "duration"));
		// Unlike getInstance, an unknown id makes this resource throw.
		assertThrows(IndexOutOfBoundsException.class, () -> Services.invoke("rs.monitor.process.instanceDetails:_get", "instanceId", "ship-9"));
	}

	/**
	 * getStepDetails must still fill stepData when the row for the requested status is missing.
	 */
	@Test
	void stepDetailsShowTheStepWhenAFallbackReadFindsNothing() throws Exception {
		// ship-3's Receive step has its completed (2) row only; ship-1's has no pipeline and no failed (4) row
		IData details = Services.invoke(S + "getStepDetails", "instanceID", "ship-3", "instanceIteration", "1", "stepID", "R1", "stepIteration", "1", "status", "2");
		// ship-3 is asked for status 2, its only Receive row, and still gets label and user.
		assertEquals("Receive ann", get(details, "stepData/stepLabel") + " " + get(details, "stepData/user"));
		// ship-1 is asked for status 1 but has neither a pipeline nor a failed row; label and user
		// must still appear.
		details = Services.invoke(S + "getStepDetails", "instanceID", "ship-1", "instanceIteration", "1", "stepID", "R1", "stepIteration", "1", "status", "1");
		assertEquals("Receive ann", get(details, "stepData/stepLabel") + " " + get(details, "stepData/user"));
	}

	@Test
	void customDataWithAFieldThatHoldsNoNumber() throws Exception {
		// Adds a custom field for ship-7 that has only a string value; its id passes col's ship-N
		// filter.
		TestDatabase.execute("INSERT INTO PRA_STEP_LOGGED_FIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, FIELDNAME, STRINGVALUE, INPUTFIELD, AUDITTIMESTAMP) VALUES ('ship-7', 1, 'R1', 1, 'note', 'fragile', 1, 1)");
		assertEquals("fragile", col(Services.invoke(P + "getInstanceCustomData", "instanceID", "ship-7"), "customData", "STRINGVALUE"));
	}
}
