/*
 * Checks the audited-service list, resubmit and pipeline services using the fixture, session
 * handling and helpers of ServiceJobsTest, and reuses its context ids ORDER, BILL and SHIP and its
 * log of resubmissions. Each test runs between ServiceJobsTest.setUp and tearDown. Several tests
 * change system properties such as host.privileges.Administrator to vary what the user may do. The
 * local helpers build service inputs and pull out either the CONTEXTID column or the returned
 * message. Most tests end by checking which resubmissions reached the log.
 */
package ws.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ws.monitor.ServiceJobsTest.BILL;
import static ws.monitor.ServiceJobsTest.ORDER;
import static ws.monitor.ServiceJobsTest.SHIP;
import static ws.monitor.ServiceJobsTest.STORED;
import static ws.monitor.ServiceJobsTest.column;
import static ws.monitor.ServiceJobsTest.get;
import static ws.monitor.ServiceJobsTest.invoke;
import static ws.monitor.ServiceJobsTest.resubmits;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.monitor.common.app.Permissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the audited-service jobs rest on: list filters, what can be resubmitted, where, and by whom. */
class ServiceRulesTest {
	/**
	 * Delegates to ServiceJobsTest.fixture, so both classes work on the same loaded data and
	 * constants.
	 */
	@BeforeAll
	static void fixture() throws Exception {
		ServiceJobsTest.fixture();
	}

	@BeforeEach
	void grant() {
		ServiceJobsTest.setUp();
	}

	@AfterEach
	void revoke() {
		ServiceJobsTest.tearDown();
	}

	/**
	 * Puts listID L in front of the caller's name/value pairs and returns the CONTEXTID of each
	 * row of the services output, in row order.
	 */
	private static List<Object> wm(Object... in) throws Exception {
		List<Object> l = new ArrayList<>(List.of("listID", "L"));
		l.addAll(List.of(in));
		return column(invoke("wm.monitor.service:getList", l.toArray()), "services", "CONTEXTID");
	}

	/**
	 * Reads CONTEXTID from the thumbnails nested under ServiceOutputResult; unlike wm, this helper
	 * adds no list id.
	 */
	private static List<Object> ws(Object... in) throws Exception {
		return column((IData) get(invoke("ws.monitor.service:getList", in), "ServiceOutputResult"), "thumbnails", "CONTEXTID");
	}

	/**
	 * A one-element customData criteria array holding a single field name, type, operator and
	 * value.
	 */
	private static IData[] custom(String name, String type, String op, String value) {
		return new IData[] { IDataFactory.create(new Object[][] { { "fieldName", name }, { "fieldType", type }, { "fieldOp", op }, { "value", value } }) };
	}

	/**
	 * The tests judge success or refusal by this message alone.
	 */
	private static Object resubmit(Object... in) throws Exception {
		return get(invoke("ws.monitor.serviceControl:resubmit", in), "message");
	}

	@Test
	void listsShowTheLatestRowOfEachServiceTheFiltersKeep() throws Exception {
		// With serviceNameExact on, orders.ship finds nothing; with the default match, the same
		// name keeps SHIP.
		assertEquals(List.of(), wm("serviceName", "orders.ship", "serviceNameExact", "on"));
		assertEquals(List.of(SHIP), wm("serviceName", "orders.ship"));
		// Adding contextID BILL empties the list unless isAnd is on; with isAnd on, both BILL and
		// SHIP come back.
		assertEquals(List.of(), wm("serviceName", "orders.ship", "contextID", BILL));
		assertEquals(List.of(BILL, SHIP), wm("serviceName", "orders.ship", "contextID", BILL, "isAnd", "on"));
		// By default statusSet is checked against each service's latest row only, so Started keeps
		// nothing; filterOnLast false lets ORDER and SHIP through.
		assertEquals(List.of(), ws("keyword", "po-77", "statusSet", new String[] { "Started" }));
		assertEquals(List.of(ORDER, SHIP), ws("keyword", "po-77", "statusSet", new String[] { "Started" }, "filterOnLast", "false"));
		// topLevelOnly keeps ORDER, and the range, toDate and fromDate bounds each narrow the same
		// keyword search differently.
		assertEquals(List.of(ORDER), ws("keyword", "po-77", "topLevelOnly", "true"));
		assertEquals(List.of(ORDER, SHIP), ws("keyword", "po-77", "range", "2026-01-01"));
		assertEquals(List.of(SHIP), ws("keyword", "po-77", "toDate", "1767258001600"));
		assertEquals(List.of(), ws("keyword", "po-77", "fromDate", "1767258003000"));
		assertFalse(ws().contains(ORDER));
		// A String criterion on region keeps ORDER, a Number criterion above 200 keeps nothing,
		// and a full-message search finds SHIP.
		assertEquals(List.of(ORDER), ws("customData", custom("region", "String", "=", "north")));
		assertEquals(List.of(), ws("customData", custom("amount", "Number", ">", "200")));
		assertEquals(List.of(SHIP), ws("fullmessage", "northpost"));
	}

	@Test
	void onlyAResubmittableServiceWithASavedPipelineRunsAgain() throws Exception {
		// Both the refused services and the unknown id get the same "was not resubmitted" text;
		// BILL has no saved pipeline, and nothing is logged.
		assertEquals("Service svc-bill-1 was not resubmitted", resubmit("contextID", BILL));
		assertEquals("Service svc-ship-1 was not resubmitted", resubmit("contextID", SHIP));
		assertEquals("Service nope was not resubmitted", resubmit("contextID", "nope"));
		assertEquals("<warning>No data returned.</warning>", get(invoke("ws.monitor.service:getPipeline", "contextID", BILL), "pipeXML"));
		assertEquals(List.of(), resubmits());
	}

	@Test
	void theAliasOfTheServicesServerOrOfTheChosenOneTakesTheResubmission() throws Exception {
		// With no remote servers configured, the resubmission is logged under self.
		System.clearProperty("host.remote.servers");
		resubmit("contextID", ORDER);
		System.setProperty("host.remote.servers", "east=127.0.1.7:5555,west=127.0.1.8:5555");
		resubmit("contextID", ORDER, "altServer", "127.0.1.8:5555");
		resubmit("contextID", ORDER, "altServer", "127.0.1.9:5555");
		assertTrue(resubmit("contextID", ORDER, "altServer", "127.0.1.7").toString().startsWith("Service svc-order-1 was not resubmitted: "));
		// Each log entry reads alias, service name, the context id in brackets, then STORED.
		String op = " orders.flow:processOrder [svc-order-1] " + STORED;
		assertEquals(List.of("self" + op, "west" + op, "local" + op), resubmits());
	}

	@Test
	void resubmittingNeedsThePrivilegeAndEditingTheModifyPrivilege() throws Exception {
		// With no privileges, the ws resubmit services report a refusal, the wm and pub variants
		// return no message, serviceEdit puts nothing in the session under R3, and nothing is
		// logged.
		System.clearProperty("host.privileges.Administrator");
		assertEquals("You are not allowed to resubmit.", resubmit("contextID", ORDER));
		assertEquals("You are not allowed to resubmit.", get(invoke("ws.monitor.serviceControl:multiResubmit", "contextIDs", new String[] { ORDER }), "message"));
		assertNull(get(invoke("wm.monitor.serviceControl:resubmit", "contextID", ORDER, "recordName", "R"), "message"));
		invoke("pub.monitor.serviceControl:resubmit", "contextID", ORDER);
		invoke("ws.monitor.serviceControl:serviceEdit", "contextID", ORDER, "recordName", "R3", "pageName", "svc_detail.dsp");
		assertNull(Service.getSession().get("R3"));
		assertEquals(List.of(), resubmits());

		// The resubmit privilege lets an edited resubmission and pub's inputPipeline resubmission
		// through; holding only modify.resubmit refuses the edited one, so exactly two entries are
		// logged.
		System.setProperty("host.privileges.Administrator", "webm.func.priv.services.resubmit");
		assertEquals("Service svc-order-1 was resubmitted.", resubmit("contextID", ORDER, "edits", "orderId=X-1"));
		invoke("pub.monitor.serviceControl:resubmit", "contextID", ORDER, "inputPipeline", IDataFactory.create(new Object[][] { { "orderId", "C-1" } }));
		System.setProperty("host.privileges.Administrator", "webm.func.priv.services.modify.resubmit");
		assertEquals("Service svc-order-1 was not resubmitted", resubmit("contextID", ORDER, "edits", "orderId=X-1"));
		String op = "local orders.flow:processOrder [svc-order-1] " + STORED;
		assertEquals(List.of(op, op), resubmits());
	}

	@Test
	void theUsersServiceFilterLimitsListsDetailsAndResubmission() throws Exception {
		// Turns on data-level security with no super user and lets Everybody see only
		// orders.ship:send; the earlier static values are restored in finally so later tests are
		// unaffected.
		boolean dls = Permissions.dlsEnabled;
		String superUser = Permissions.dlsSuperUser;
		Permissions.dlsEnabled = true;
		Permissions.dlsSuperUser = null;
		System.setProperty("host.dls.serviceFilter.Everybody", "orders.ship:send");
		try {
			// Only SHIP is listed, ORDER's details carry no service name, and its resubmission is
			// refused.
			assertEquals(List.of(SHIP), ws("keyword", "po-77"));
			assertNull(get((IData) get(invoke("ws.monitor.service:getDetails", "contextId", ORDER), "details"), "serviceName"));
			assertEquals("Service svc-order-1 was not resubmitted", resubmit("contextID", ORDER));
		} finally {
			Permissions.dlsEnabled = dls;
			Permissions.dlsSuperUser = superUser;
			System.clearProperty("host.dls.serviceFilter.Everybody");
		}
		assertEquals(List.of(), resubmits());
	}
}
