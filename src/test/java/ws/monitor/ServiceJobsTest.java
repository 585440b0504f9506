/*
 * Checks the audited-service services of wm.monitor, pub.monitor and ws.monitor against
 * examples/services.sql plus one extra document row. Resubmits are read from the calls
 * HostServices recorded, where each goes out as pub.remote:invoke of the dispatcher's resubmit
 * service. resubmits turns their ResubmitData into "alias service [context IDs] pipeline" lines.
 * Each test gets a new session, cleared calls, and the resubmit privileges and one remote alias as
 * system properties, all removed after the test. The wm list and SQL tests install entity
 * permissions from examples/servicePerms.xml and remove them in a finally block.
 */
package ws.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HostServices;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.resubmit.ResubmitData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The audited-service jobs, on the example services (examples/services.sql). */
class ServiceJobsTest {
	/**
	 * Context IDs in the example data; BILL has no stored pipeline.
	 */
	static final String ORDER = "svc-order-1", SHIP = "svc-ship-1", BILL = "svc-bill-1";
	static final String PRIVS = "webm.func.priv.services.resubmit,webm.func.priv.services.modify.resubmit";
	private static boolean loaded;

	@BeforeAll
	static synchronized void fixture() throws Exception {
		TestDatabase.ensure();
		if (!loaded)
			TestDatabase.execute(Files.readString(Path.of("examples/services.sql")) + "\nINSERT INTO WMDOCUMENT (DOCUMENTID, DOCUMENTNAME, DOCUMENT)"
					+ " VALUES ('t7-doc', 'orders.docs:Order', convert_to('<record><value name=\"orderId\">D-1</value></record>', 'UTF8'))");
		loaded = true;
	}

	@BeforeEach
	void grant() {
		setUp();
	}

	/** A new session, no calls recorded, the resubmit privileges granted and one remote alias (east). */
	static void setUp() {
		Services.newSession();
		HostServices.clearCalls();
		System.setProperty("host.privileges.Administrator", PRIVS);
		System.setProperty("host.remote.servers", "east=127.0.1.7:5555");
	}

	@AfterEach
	void revoke() {
		tearDown();
	}

	static void tearDown() {
		System.clearProperty("host.privileges.Administrator");
		System.clearProperty("host.remote.servers");
	}

	static IData invoke(String service, Object... input) throws Exception {
		return Services.invoke(service, input);
	}

	static Object get(IData d, String key) {
		return ValuesEmulator.get(d, key);
	}

	/** A column of a Table output, row by row. */
	static List<Object> column(IData out, String table, String column) {
		List<Object> l = new ArrayList<>();
		Table t = (Table) get(out, table);
		// A missing table gives an empty list rather than failing.
		for (int i = 0; t != null && i < t.getRowCount(); i++)
			l.add(t.getRow(i).get(column));
		return l;
	}

	/** The alias, service and pipeline of each service the host was given to resubmit since the calls were cleared. */
	static List<String> resubmits() {
		List<String> l = new ArrayList<>();
		for (HostServices.Call c : HostServices.calls())
			if (c.name.equals("pub.remote:invoke") && "wm.server.dispatcher:resubmit".equals(get(c.input, "$service")))
				for (Object o : (Object[]) get(c.input, "resubmissionData")) {
					ResubmitData d = (ResubmitData) o;
					// Local resubmits carry the alias "local", as the expected lines in the tests
					// show.
					l.add(get(c.input, "$alias") + " " + d.serviceName + " " + Arrays.toString(d.contextIDs) + " " + d.pipeline);
				}
		return l;
	}

	static final String STORED = "{orderId=A-100, customer={name=Ann, city=Oslo}, tags=[new, paid]}";

	@Test
	void wmServiceJobsListDetailsErrorsAndListSql() throws Exception {
		// The details of ORDER are the two rows of SHIP. order-i7 is a process ID whose services
		// have statuses 1 and 4.
		assertEquals(List.of(SHIP, SHIP), column(invoke("wm.monitor.service:getDetailsSimple", "qcid", ORDER), "detailresult", "CONTEXTID"));
		assertEquals(List.of("Carrier not reachable"), column(invoke("wm.monitor.service:getErrorsForProcess", "qcid", SHIP), "procErrors", "ERRORMSG"));
		assertEquals(List.of(1, 4), column(invoke("wm.monitor.service:getServicesByProcess", "pid", "order-i7"), "svcByProcess", "STATUS"));
		assertEquals(List.of(ORDER, SHIP), column(invoke("wm.monitor.service:getList", "listID", "L", "serviceName", "orders"), "services", "CONTEXTID"));
		Object[] search = { "serviceName", "orders", "parentContextID", ORDER, "statusList", new String[] { "Failed" } };
		// Without the permissions, generateListSQL gives no where clause.
		assertNull(get(invoke("wm.monitor.service:generateListSQL", search), "whereClause"));
		Services.invokeFile("wm.monitor.config:updateEntityPermissions", "examples/servicePerms.xml");
		try {
			IData sql = invoke("wm.monitor.service:generateListSQL", search);
			// With them, the parent context ID becomes an equality condition, and with status
			// Failed only SHIP is listed.
			assertTrue(get(sql, "whereClause").toString().contains(" = 'svc-order-1'"));
			IData out = invoke("wm.monitor.service:getList", "listID", "L", "selectClause", get(sql, "selectClause"), "whereClause", get(sql, "whereClause"));
			assertEquals(List.of(SHIP), column(out, "services", "CONTEXTID"));
			sql = invoke("wm.monitor.service:generateListSQL", "serviceName", "o'brien");
			// The search text is upper-cased and its single quote doubled inside the LIKE pattern;
			// no service matches it.
			assertTrue(get(sql, "whereClause").toString().contains("LIKE '%O''BRIEN%'"));
			out = invoke("wm.monitor.service:getList", "listID", "L", "selectClause", get(sql, "selectClause"), "whereClause", get(sql, "whereClause"));
			assertEquals(List.of(), column(out, "services", "CONTEXTID"));
		} finally {
			Services.invoke("wm.monitor.config:removeEntityPermissions", "entityName", "Administrators");
		}
	}

	@Test
	void wmListRunsGivenSqlOnlyForAUserWhoMayEditSql() throws Exception {
		Services.invokeFile("wm.monitor.config:updateEntityPermissions", "examples/servicePerms.xml");
		IData sql;
		try {
			// The SQL is generated while permitted, and the permissions are gone before getList
			// runs.
			sql = invoke("wm.monitor.service:generateListSQL", "serviceName", "orders", "contextID", SHIP);
		} finally {
			Services.invoke("wm.monitor.config:removeEntityPermissions", "entityName", "Administrators");
		}
		// Without the permission the given clauses are not used: the result is the plain
		// serviceName search (ORDER and SHIP), not the lone SHIP the contextID clause selects.
		IData out = invoke("wm.monitor.service:getList", "listID", "L", "serviceName", "orders", "selectClause", get(sql, "selectClause"), "whereClause", get(sql, "whereClause"));
		assertEquals(List.of(ORDER, SHIP), column(out, "services", "CONTEXTID"));
	}

	@Test
	void wmAndPubResubmitAsStoredEditedAndFromAList() throws Exception {
		// Four resubmits follow in order: the stored pipeline locally, a given pipeline to east,
		// the pipeline edited in record R, and list L. The last uses the stored pipeline, not R.
		assertEquals("Service svc-order-1 was resubmitted.", get(invoke("wm.monitor.serviceControl:resubmit", "contextID", ORDER, "recordName", "R"), "message"));
		// inputPipeline replaces the stored pipeline entirely, so only orderId C-1 is sent.
		invoke("pub.monitor.serviceControl:resubmit", "contextID", ORDER, "altServer", "127.0.1.7:5555", "inputPipeline", IDataFactory.create(new Object[][] { { "orderId", "C-1" } }));
		// The edit steps must run in this order: load the pipeline into R, change orderId on the
		// edit page, save into R, then resubmit from R.
		invoke("wm.monitor.serviceControl:serviceEdit", "contextID", ORDER, "recordName", "R", "pageName", "svc_detail.dsp");
		invoke("wm.monitor.edit:editIData", "orderId", "B-300", "pageName", "editIData.dsp", "editType", "String");
		invoke("wm.monitor.edit:saveEdited", "recordName", "R");
		invoke("wm.monitor.serviceControl:resubmit", "contextID", ORDER, "recordName", "R");
		// Fills list L in this session. multiResubmit reads it and resubmits only svc-order-1 from
		// it.
		invoke("wm.monitor.service:getList", "listID", "L", "serviceName", "orders");
		assertEquals("Services resubmitted:<br>&nbsp;&nbsp;svc-order-1<br>", get(invoke("wm.monitor.serviceControl:multiResubmit", "listID", "L"), "message"));
		String op = "orders.flow:processOrder [svc-order-1] ";
		assertEquals(List.of("local " + op + STORED, "east " + op + "{orderId=C-1}", "local " + op + STORED.replace("A-100", "B-300"), "local " + op + STORED), resubmits());
	}

	@Test
	void wsServiceJobsGivePipelineNamesDetailsListAndCustomData() throws Exception {
		assertTrue(get(invoke("ws.monitor.service:getPipeline", "contextID", ORDER), "pipeXML").toString().contains("<value name=\"orderId\">A-100</value>"));
		assertTrue(Arrays.asList((String[]) get(invoke("ws.monitor.service:getServiceNames"), "serviceNames")).containsAll(List.of("orders.flow:processOrder", "orders.ship:send")));
		IData d = (IData) get(invoke("ws.monitor.service:getDetails", "contextId", SHIP), "details");
		// SHIP's first status is 1 and its last decodes to Failed; it is not resubmittable.
		assertEquals("orders.ship:send 1 Failed false", get(d, "serviceName") + " " + get(d, "firstStatus") + " " + get(d, "lastStatusDecode") + " " + get(d, "resubmittable"));
		assertEquals("1 2 0", ((Table) get(d, "errors")).getRowCount() + " " + ((Table) get(d, "activityLogs")).getRowCount() + " " + ((Table) get(d, "actions")).getRowCount());
		// The keyword matches both services, and the list comes back inside ServiceOutputResult as
		// thumbnails.
		IData result = (IData) get(invoke("ws.monitor.service:getList", "keyword", "po-77"), "ServiceOutputResult");
		assertEquals(List.of(ORDER, SHIP), column(result, "thumbnails", "CONTEXTID"));
		assertEquals(List.of("amount", "region"), column(invoke("ws.monitor.service:getCustomData", "contextId", ORDER), "customFieldList", "fieldName"));
	}

	@Test
	void wsControlAndEditJobsResubmitEditAndShowPipelines() throws Exception {
		// The edit form lists leaves as slash-separated paths with their values.
		assertTrue(Arrays.asList((String[]) get(invoke("ws.monitor.edit:getPipelineForEdit", "pipelineType", "service", "ID", ORDER), "editPipe")).contains("customer/city=Oslo"));
		assertEquals(STORED, get(invoke("ws.monitor.edit:getPipeline", "pipelineType", "service", "ID", ORDER), "pipeline").toString());
		assertEquals("{orderId=D-1}", get(invoke("ws.monitor.edit:getPipeline", "pipelineType", "document", "ID", "t7-doc"), "pipeline").toString());
		// BILL has no stored pipeline, so the output is absent.
		assertNull(get(invoke("ws.monitor.edit:getPipeline", "pipelineType", "service", "ID", BILL), "pipeline"));
		// Array entries are indexed from zero: tags is [new, paid], so tags[1] is paid.
		assertTrue(get(invoke("ws.monitor.edit:getPipelineAsString", "pipelineType", "service", "ID", ORDER), "pipeline").toString().contains("tags[1]=paid"));
		// Several edits go on separate lines. This resubmit goes to east and leaves the stored
		// pipeline unchanged, as the later local line shows.
		IData out = invoke("ws.monitor.serviceControl:resubmit", "contextID", ORDER, "edits", "customer/city=Bergen\ntags[1]=unpaid", "altServer", "127.0.1.7:5555");
		assertEquals("Service svc-order-1 was resubmitted.", get(out, "message"));
		// BILL is not resubmitted and the repeated ORDER goes once, so one local resubmit follows
		// the edited one.
		out = invoke("ws.monitor.serviceControl:multiResubmit", "contextIDs", new String[] { ORDER, BILL, ORDER });
		assertEquals("1 service(s) resubmitted. [svc-order-1]", get(out, "message") + " " + Arrays.toString((String[]) get(out, "resubmittedServices")));
		String op = "orders.flow:processOrder [svc-order-1] ";
		assertEquals(List.of("east " + op + STORED.replace("Oslo", "Bergen").replace("paid]", "unpaid]"), "local " + op + STORED), resubmits());
		// serviceEdit also keeps the stored pipeline in the session under the record name given.
		assertTrue(get(invoke("ws.monitor.serviceControl:serviceEdit", "contextID", ORDER, "recordName", "R2", "pageName", "svc_detail.dsp"), "IDataPageOut").toString().contains("A-100"));
		assertEquals(STORED, Service.getSession().get("R2").toString());
	}
}
