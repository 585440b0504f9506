/*
 * Checks the rules behind the instance list services through two argument-building helpers. Those
 * rules cover status selection, date bounds, custom-field comparisons, paging and per-step status
 * rows, on the same fixture as InstanceJobsTest. fixture and noPerms delegate to that class, so
 * the shared SQL loads once and the permissions are granted and removed around this class too.
 * list prefixes every call with the Shipment model, and rest prefixes the REST list call with the
 * process key and an INSTANCEID-only output.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pub.monitor.process.InstanceJobsTest.P;
import static pub.monitor.process.InstanceJobsTest.col;

import com.wm.monitor.test.Services;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the process instance jobs rest on, on the instances of examples/instances.sql. */
class InstanceRulesTest {
	/**
	 * The Shipment model key and the REST list resource that rest calls.
	 */
	static final String SHIP = "ship/Shipment", REST = "rs.monitor.process.instance:_get";

	@BeforeAll
	static void fixture() throws Exception {
		// The shared loaded flag skips the SQL here if InstanceJobsTest ran first, but the
		// permissions it removed are granted again.
		InstanceJobsTest.fixture();
	}

	@AfterAll
	static void noPerms() throws Exception {
		InstanceJobsTest.noPerms();
	}

	/**
	 * Prepends modelID and SHIP, e.g. list("getInstanceList", "status", "Lost") invokes
	 * getInstanceList with modelID ship/Shipment and status Lost.
	 */
	static String list(String service, Object... in) throws Exception {
		Object[] all = new Object[in.length + 2];
		all[0] = "modelID";
		all[1] = SHIP;
		System.arraycopy(in, 0, all, 2, in.length);
		// Only getPagedInstanceList returns the id under instanceId.
		return col(Services.invoke(P + service, all), "instances", service.equals("getPagedInstanceList") ? "instanceId" : "INSTANCEID");
	}

	/**
	 * Prepends processKey and outputFields, then the caller's pairs, e.g. rest("pageNumber", "2",
	 * "pageSize", "2").
	 */
	static String rest(Object... in) throws Exception {
		Object[] all = new Object[in.length + 4];
		System.arraycopy(new Object[] { "processKey", SHIP, "outputFields", "INSTANCEID" }, 0, all, 0, 4);
		System.arraycopy(in, 0, all, 4, in.length);
		return col(Services.invoke(REST, all), "instances", "instanceId");
	}

	@Test
	void aStatusSetSelectsItsStatusesAndNoStatusAll() throws Exception {
		// statusSet takes several status names at once.
		assertEquals("ship-2 ship-1", list("getInstanceList", "statusSet", new String[] { "Completed", "Failed" }));
		assertEquals("ship-3", list("getPagedInstanceList", "statusSet", new String[] { "Suspended" }));
		// An unknown status name selects nothing rather than everything.
		assertEquals("", list("getInstanceList", "status", "Lost"));
		String all = "ship-5 ship-4 ship-3 ship-2 ship-1";
		// With no status argument, each list returns all five Shipment instances.
		assertEquals(all, list("getInstanceList"));
		assertEquals(all, list("getPagedInstanceList"));
		assertEquals(all, list("getInstanceListWithFilter"));
		assertEquals(all, list("getInstanceListCustomData"));
		// The REST list takes codes; 1 and 8 select ship-4 and ship-3, the instances listed as
		// recently created and suspended.
		assertEquals("ship-4 ship-3", rest("status", "1,8"));
	}

	@Test
	void dateRangesBoundTheLastAuditTimeOrTheStart() throws Exception {
		assertEquals("ship-2", list("getInstanceList", "fromdate", "2026-03-03", "todate", "2026-03-04"));
		assertEquals("ship-3", list("getInstanceListCustomDataSet", "dateCreated", "2026-03-04"));
		assertEquals("ship-2", col(Services.invoke("wm.monitor.instance:getInstanceList", "listID", "days", "modelIDList", new String[] { SHIP },
				"fromdate", "2026-03-03", "todate", "2026-03-04"), "listPage", "INSTANCEID"));
		// The REST bounds are epoch-millisecond strings.
		assertEquals("ship-3 ship-2", rest("fromDate", "1772524800000", "toDate", "1772612000000"));
		assertEquals("ship-5 ship-4 ship-3", rest("startedTimeFrom", "1772611200000"));
		// startedTimeFrom lies after toDate, so no instance fits both bounds.
		assertEquals("", rest("startedTimeFrom", "1772611200000", "toDate", "1772528400000"));
	}

	@Test
	void customDataFiltersCompareTheLoggedFields() throws Exception {
		String[] f = { "documentName", "Shipment", "fieldName" };
		// Number fields compare numerically.
		assertEquals("ship-1", list("getInstanceListCustomData", f[0], f[1], f[2], "weight", "fieldType", "Number", "comparator", "<", "value", "5"));
		assertEquals("ship-2", list("getInstanceListCustomData", f[0], f[1], f[2], "carrier", "fieldType", "String", "comparator", "Contains", "value", "p"));
		// NotContains "p" keeps DHL and drops UPS.
		assertEquals("ship-1", list("getInstanceListCustomData", f[0], f[1], f[2], "carrier", "fieldType", "String", "comparator", "NotContains", "value", "p"));
		assertEquals("ship-2", list("getInstanceListCustomData", f[0], f[1], f[2], "due", "fieldType", "Date", "comparator", "=", "value", "2026-03-12"));
		// Every row of customTable must hold at once; no instance has weight > 1, carrier DHL and
		// due 2026-03-12 together.
		assertEquals("", list("getInstanceListCustomDataSet", "customTable",
				new String[][] { { "Shipment", "weight", "Number", ">", "1" }, { "Shipment", "carrier", "String", "=", "DHL" }, { "Shipment", "due", "Date", "=", "2026-03-12" } }));
		assertEquals("ship-1", list("getInstanceListWithFilter", "criteriaFilter", "carrier='DHL'"));
		// Both conditions of an AND must match the same instance.
		assertEquals("", list("getInstanceListWithFilter", "criteriaFilter", "carrier='DHL' AND label='DHL'"));
		assertEquals("", list("getInstanceListWithFilter", "modelCriteriaFilter", "region='EU' AND owner='EU'"));
	}

	@Test
	void pagesEndAtTheLastInstance() throws Exception {
		assertEquals("ship-5", list("getPagedInstanceList", "maxRows", "1"));
		assertEquals("ship-5 ship-4", list("getInstanceList", "maxRows", "2"));
		// Pages count from 1, so page 2 of size 2 holds the third and fourth instances.
		assertEquals("ship-3 ship-2", rest("pageNumber", "2", "pageSize", "2"));
		assertEquals("ship-1", rest("pageNumber", "3", "pageSize", "2"));
		// A page past the last instance is empty, not an error.
		assertEquals("", rest("pageNumber", "4", "pageSize", "2"));
		// showChildren adds childCount to each row; here ship-3 has 0 and ship-2 has 1.
		assertEquals("0 1", col(Services.invoke(REST, "processKey", SHIP, "showChildren", "true", "pageNumber", "2", "pageSize", "2"), "instances", "childCount"));
	}

	@Test
	void stepListsKeepTheLastStatusOfAStepLoggedInOneMillisecond() throws Exception {
		// ship-1 lists each step once, at its last status, 2.
		assertEquals("R1 D4", col(Services.invoke(P + "getInstanceSteps", "instanceID", "ship-1"), "instanceSteps", "STEPID"));
		assertEquals("2 2", col(Services.invoke(P + "getInstanceSteps", "instanceID", "ship-1"), "instanceSteps", "STATUS"));
		// ship-2 keeps one row per status of each of its three steps: 1 then 2 for two steps, and
		// 1 then 4 for L3.
		assertEquals("1 2 1 2 1 4", col(Services.invoke(P + "getInstanceSteps", "instanceID", "ship-2"), "instanceSteps", "STATUS"));
		assertEquals("K1 K2", col(Services.invoke(P + "getInstanceSteps", "instanceID", "pack-1"), "instanceSteps", "STEPID"));
	}
}
