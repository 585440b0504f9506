/*
 * Runs the data mart load once for the class, then checks two families of report services over the
 * result. The wm.monitor.report services take model RIDs joined by '_' and return Tables, maps or
 * vectors of BasicList. The ws.monitor.report services take Integer arrays and return records with
 * nested period lists. The load assigns the model and role RIDs, so they are looked up by SQL
 * afterwards and kept in static fields. Day IDs are epoch days, so expected strings are built from
 * TODAY rather than fixed dates. Helpers flatten each result shape into strings joined by '|' and
 * ';'.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ReportModel;
import com.wm.monitor.db.ReportStep;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.StringJoiner;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The process reports (wm.monitor.report, ws.monitor.report) on the data mart that the data mart
 * jobs load from examples/dataMart.sql and examples/reports.sql (days -3 to -1 from today). The
 * extract takes every audit row: the audit tables, the data mart and the example models are
 * cleared before and after this class.
 */
class ReportTest {
	static final String W = "wm.monitor.report:", S = "ws.monitor.report:";
	/**
	 * Whole days since the epoch in UTC; day-level TIMEID and deployDateRID values are on this
	 * scale, e.g. deployDateRID TODAY - 8 for Appeals.
	 */
	static final int TODAY = (int) (System.currentTimeMillis() / 86400000L);
	/**
	 * Only the mart/ example models leave the definition tables, while the audit tables are
	 * emptied entirely because the extract reads every row.
	 */
	static final String CLEAR = "DELETE FROM PRA_PROCESS;\nDELETE FROM PRA_PROCESS_STEP;\nDELETE FROM PRA_PROCESS_RECENT;\n"
			+ "DELETE FROM PRA_STEP_TRANSITION;\nDELETE FROM WMPROCESSDEFINITION WHERE PROCESSKEY LIKE 'mart/%';\n"
			+ "DELETE FROM WMSTEPDEFINITION WHERE PROCESSKEY LIKE 'mart/%';\n";
	/**
	 * clear prefixes each name with RPT_ to form a data mart table.
	 */
	static final String[] MART = { "LAST_RUN", "BATCH_DRIVER", "MODEL_DIM", "STEP_DIM", "USER_DIM", "ROLE_DIM", "STEP_ACCUM_FACT",
			"INST_ACCUM_FACT", "TRANSITION_FACT", "INST_DAY_AGG", "STEP_DAY_AGG" };
	/**
	 * RIDs read after the load; tests compare against these because the load, not the scripts,
	 * assigns them.
	 */
	static int claims1, claims2, appeals, clerks;

	@BeforeAll
	static void load() throws Exception {
		TestDatabase.ensure();
		// Clearing first keeps rows from earlier runs or other classes out of the extract.
		clear();
		TestDatabase.execute(Files.readString(Path.of("examples/dataMart.sql")));
		TestDatabase.execute(Files.readString(Path.of("examples/reports.sql")));
		// The mart must be populated before the RID lookups, which read its dimension tables.
		Services.invoke("pub.monitor.reporting.processDataMart:populateProcessDataMart");
		// One row of four scalar subqueries: the version 1 Claims model, the version 2 model,
		// Appeals and the Clerks role.
		String[] rids = query("SELECT (SELECT MODEL_RID FROM RPT_MODEL_DIM WHERE PROCESS_KEY = 'mart/Claims' AND MODEL_VERSION = '1'),"
				+ " (SELECT MODEL_RID FROM RPT_MODEL_DIM WHERE MODEL_VERSION = '2'), (SELECT MODEL_RID FROM RPT_MODEL_DIM WHERE MODEL_NAME = 'Appeals'),"
				+ " (SELECT ROLE_RID FROM RPT_ROLE_DIM WHERE ROLE_NAME = 'Clerks')").split("\\|");
		claims1 = Integer.parseInt(rids[0]);
		claims2 = Integer.parseInt(rids[1]);
		appeals = Integer.parseInt(rids[2]);
		clerks = Integer.parseInt(rids[3]);
	}

	@AfterAll
	static void clear() throws Exception {
		StringBuilder sql = new StringBuilder(CLEAR);
		for (String t : MART)
			sql.append("DELETE FROM RPT_").append(t).append(";\n");
		TestDatabase.execute(sql.toString());
	}

	static String query(String sql) throws Exception {
		// Opens its own JDBC connection and reads only the first row, so the query has to return
		// at least one.
		try (Connection c = DriverManager.getConnection(TestDatabase.URL, "root", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			StringJoiner row = new StringJoiner("|");
			rs.next();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.add(rs.getString(i));
			return row.toString();
		}
	}

	/** The output of a service under a key. */
	static Object call(String service, String key, Object... input) throws Exception {
		return ValuesEmulator.get(Services.invoke(service, input), key);
	}

	/** The rows of a Table, a record array or a record: columns joined by '|', rows by ';'. */
	static String rows(Object table, String... cols) {
		// A single record becomes a one-row list, so details and lists share one formatter.
		IData[] rows = table instanceof Table ? ((Table) table).getValues() : table instanceof IData[] ? (IData[]) table : new IData[] { (IData) table };
		StringJoiner all = new StringJoiner(";");
		for (IData v : rows) {
			StringJoiner row = new StringJoiner("|");
			for (String c : cols)
				row.add(String.valueOf(ValuesEmulator.get(v, c)));
			all.add(row.toString());
		}
		return all.toString();
	}

	static String rows(BasicList bl, String... cols) {
		StringJoiner all = new StringJoiner(";");
		// beforeFirst rewinds the cursor, so the same list can be read again by another assertion.
		for (bl.beforeFirst(); bl.next();) {
			StringJoiner row = new StringJoiner("|");
			for (String c : cols)
				row.add(String.valueOf(bl.getRow()[bl.getIndex(c)]));
			all.add(row.toString());
		}
		return all.toString();
	}

	/**
	 * The BasicList columns of one period row, in the order the expected strings use.
	 */
	static final String[] PERIOD = { "TIMEID", "STARTED", "COMPLETED", "FAILED", "SUCCESSRATE", "AVGDURATION" };

	/** The name and periods of each entry of a summary (ws form), entries joined by ' / '. */
	static String summary(IData out, String key, String name, String periods) {
		StringJoiner all = new StringJoiner(" / ");
		// Each entry prints as name, colon, periods; an entry with no periods leaves just the
		// name, a colon and a space, as the no-data case expects.
		for (IData d : (IData[]) ValuesEmulator.get(out, key))
			all.add(ValuesEmulator.get(d, name) + ": " + rows(ValuesEmulator.get(d, periods), "timeRID", "started", "completed", "failed",
					"successRate", "avgDur"));
		return all.toString();
	}

	static Integer[] ids(int... ids) {
		// The ws services take model and user RIDs as Integer arrays, so the ints are boxed here.
		return java.util.Arrays.stream(ids).boxed().toArray(Integer[]::new);
	}

	@Test
	void wmListsAndDetails() throws Exception {
		// models of one name are told apart by their deployment
		assertEquals(appeals + "|Appeals;" + claims1 + "|Claims (" + java.time.LocalDate.ofEpochDay(TODAY - 10) + " 00:00:00);" + claims2
				+ "|Claims (" + java.time.LocalDate.ofEpochDay(TODAY - 5) + " 00:00:00)", rows(call(W + "getModelList", "modelList"), "MODEL_RID",
				"MODEL_NAME"));
		// Steps come back sorted by name.
		assertEquals("Claim in;Done;Pay;Review", rows(call(W + "getStepList", "stepList", "modelRID", "" + claims1), "STEP_NAME"));
		assertEquals("Administrator;alice;bob;carol;dave", rows(call(W + "getUserList", "userList"), "USER_NAME"));
		assertEquals("Clerks;Reviewers", rows(call(W + "getRoleList", "roleList"), "ROLE_NAME"));
		// The wm form takes several model RIDs in one string joined by '_'.
		assertEquals("Appeals|Integration Process|2;Claims|Process|4", rows(call(W + "getModelSummary", "modelSummary", "modelRID",
				claims1 + "_" + appeals), "MODEL_NAME", "MODEL_TYPE_DESC", "STEP_QTY"));
		// Durations are milliseconds: completed Review has 75300000 and no failed duration, failed
		// Pay has 180000 and no completed one.
		assertEquals("Review|User Task|75300000|null|Completed;Pay|Service Task|null|180000|Failed", rows(call(W
				+ "getInstanceStepDetail", "instanceStepDetail", "instanceID", "claim-2", "iter", "1"), "STEP_NAME", "STEP_TYPE_DESC",
				"STEP_COMP_DUR", "STEP_FAIL_DUR", "STATUSDECODE"));
	}

	@Test
	void wsListsAndDetails() throws Exception {
		// A single record, which goes through the one-record branch of rows.
		IData detail = (IData) call(S + "getModelDetail", "modelDetail", "modelRID", "" + appeals);
		assertEquals("mart/Appeals|Integration Process|" + (TODAY - 8) + "|2|1", rows(detail, "modelId", "modelTypeDesc", "deployDateRID",
				"totalStepQty", "wfStepQty"));
		assertEquals("C1|Start Event;C2|User Task;C3|Service Task;C4|End Event", rows(call(S + "getStepDetail", "stepDetail", "modelRID",
				"" + claims1), "stepId", "stepTypeDesc"));
		assertEquals("Appeals|2;Claims|2", rows(call(S + "getModelSummary", "modelList", "modelRID", ids(claims2, appeals)), "modelName",
				"totalStepQty"));
		assertEquals(appeals + "|Appeals", rows(call(S + "getModelList", "modelList"), "modelRID", "modelName").split(";")[0]);
		assertEquals("Appeal in;Decide", rows(call(S + "getStepList", "stepList", "modelRID", "" + appeals), "stepName"));
		assertEquals(5, ((Table) call(S + "getUserList", "userList")).getRowCount());
		assertEquals(clerks + "|Clerks", rows(call(S + "getRoleList", "roleList"), "roleRID", "roleName").split(";")[0]);
		IData inst = (IData) call(S + "getInstanceStepDetail", "instance", "instanceId", "claim-1", "instanceIteration", "1");
		// claim-1 has two automatic steps and one human step, three in all.
		assertEquals("C-100|2|1|3", rows(inst, "customId", "autoSteps", "humanSteps", "totalSteps"));
		assertEquals("Claim in|0;Review|82500000;Pay|300000", rows(ValuesEmulator.get(inst, "steps"), "stepName", "completedDuration"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void wmInstanceListAndSummaries() throws Exception {
		// aggregation 1 with aggId TODAY - 1 selects that single day.
		assertEquals("claim-2|2|Completed;claim-3|1|Started", rows(call(W + "getInstanceList", "instanceList", "modelRID", "" + claims1, "status", "1",
				"aggregation", "1", "aggId", "" + (TODAY - 1)), "INST_ID", "INST_ITER", "STATUSDECODE"));
		// models by name, those of one name by RID: none is lost
		Map<ReportModel, BasicList> models = (Map<ReportModel, BasicList>) call(W + "getInstanceSummary", "instanceSummary", "modelRIDSet",
				claims1 + "_" + appeals + "_" + claims2, "aggregation", "1");
		// Keys come out ordered by name, then by RID, so both Claims models keep their own entry.
		assertEquals("[Appeals (" + appeals + "), Claims (" + Math.min(claims1, claims2) + "), Claims (" + Math.max(claims1, claims2) + ")]",
				models.keySet().toString());
		// Day TODAY - 1 has 2 started, 1 completed and 1 failed, so the success rate is 1 of 2
		// ended, 50; on TODAY - 3 nothing ended, so rate and average are null.
		assertEquals((TODAY - 3) + "|1|0|0|null|null;" + (TODAY - 2) + "|1|1|0|100|83700000;" + (TODAY - 1) + "|2|1|1|50|900000",
				rows(models.entrySet().stream().filter(e -> e.getKey().getId() == claims1).findFirst().get().getValue(), PERIOD));
		Map<ReportStep, BasicList> steps = (Map<ReportStep, BasicList>) call(W + "getStepSummary", "stepSummary", "modelRID", "" + claims1,
				"aggregation", "1");
		// Step keys print as model/step (RID); the RIDs are stripped because they vary per load.
		assertEquals("[Claims/Claim in, Claims/Done, Claims/Pay, Claims/Review]", steps.keySet().toString().replaceAll(" \\(\\d+\\)", ""));
		// The third value is Pay, as the values follow the sorted keys.
		assertEquals((TODAY - 2) + "|1|1|0|100|300000;" + (TODAY - 1) + "|2|1|1|50|900000", rows(steps.values().toArray(new BasicList[0])[2], PERIOD));
		Vector<BasicList> users = (Vector<BasicList>) call(W + "getUserSummary", "userSummary", "aggregation", "1");
		// One BasicList per user; only the first row of each is compared.
		assertEquals("alice|Decide;bob|Review;carol|Review;dave|Decide", users.stream().map(bl -> rows(bl, "USER_NAME", "STEP_NAME").split(";")[0])
				.reduce((a, b) -> a + ";" + b).get());
		Vector<BasicList> roles = (Vector<BasicList>) call(W + "getRoleSummary", "roleSummary", "modelRIDSet", "" + appeals, "aggregation", "1");
		assertEquals("Clerks|" + (TODAY - 3) + "|2|1|0|100|3300000;Clerks|" + (TODAY - 2) + "|0|0|1|0|null", rows(roles.get(0), "ROLE_NAME",
				"TIMEID", "STARTED", "COMPLETED", "FAILED", "SUCCESSRATE", "AVGDURATION"));
		// Role rows carry a null USER_RID, and the list prints its row count, column names and
		// each row's values.
		assertTrue(roles.get(0).toString().matches("BasicList\\(2 rows, columns \\[USER_RID, .*\\]: \\[null, null, \\d+, Clerks, .*, 3300000\\], \\[.*\\]\\)"), roles.toString());
	}

	@Test
	void wsInstanceListAndSummaries() throws Exception {
		// Here fromDate and toDate are the epoch milliseconds of day starts, TODAY - 2 to TODAY.
		assertEquals("claim-2|1|75900000", rows(call(S + "getInstanceList", "instanceList", "modelRID", "" + claims1, "status", "4", "aggregation", "1",
				"fromDate", "" + (TODAY - 2) * 86400000L, "toDate", "" + TODAY * 86400000L), "instanceId", "instanceIteration",
				"failedDuration"));
		assertEquals("Appeals: " + (TODAY - 3) + "|2|1|0|100|3600000;" + (TODAY - 2) + "|0|0|1|0|null / Claims: " + (TODAY - 2) + "|1|1|0|100|3600000",
				summary(Services.invoke(S + "getInstanceSummary", "modelRID", ids(appeals, claims2), "aggregation", "1"), "instanceSummary",
						"modelName", "instances"));
		// Both Appeal in instances complete with no duration, so its average is 0 rather than
		// null.
		assertEquals("Appeal in: " + (TODAY - 3) + "|2|2|0|100|0 / Decide: " + (TODAY - 3) + "|2|1|0|100|3300000;" + (TODAY - 2) + "|0|0|1|0|null",
				summary(Services.invoke(S + "getStepSummary", "modelRID", "" + appeals, "aggregation", "1"), "stepSummary", "stepName", "steps"));
		// userRID narrows the summary to alice, looked up by name because the load assigns her
		// RID.
		assertEquals("alice: " + (TODAY - 3) + "|1|1|0|100|3300000", summary(Services.invoke(S + "getUserSummary", "modelRID", ids(appeals),
				"aggregation", "1", "userRID", ids(Integer.parseInt(query("SELECT USER_RID FROM RPT_USER_DIM WHERE USER_NAME = 'alice'")))),
				"userSummary", "userName", "users"));
		assertEquals("Reviewers: " + (TODAY - 3) + "|1|0|0|null|null;" + (TODAY - 2) + "|1|1|0|100|82500000;" + (TODAY - 1) + "|0|1|0|100|75300000",
				summary(Services.invoke(S + "getRoleSummary", "modelRID", ids(claims1), "aggregation", "1"), "roleSummary", "roleName", "roles"));
	}

	@Test
	void summariesCountTheDaysOfTheDatesOrRangeByPeriod() throws Exception {
		String day2 = java.time.LocalDate.ofEpochDay(TODAY - 2).toString(), day1 = java.time.LocalDate.ofEpochDay(TODAY - 1).toString();
		// both bounds' days are in; a range overrides the dates
		assertEquals("Claims: " + (TODAY - 2) + "|1|1|0|100|83700000;" + (TODAY - 1) + "|2|1|1|50|900000", summary(Services.invoke(S
				+ "getInstanceSummary", "modelRID", ids(claims1), "aggregation", "1", "fromDate", day2, "toDate", day1), "instanceSummary",
				"modelName", "instances"));
		// With range day2, one period remains of the two that the dates alone give.
		assertEquals("Claims: " + (TODAY - 2) + "|1|1|0|100|83700000", summary(Services.invoke(S + "getInstanceSummary", "modelRID", ids(claims1),
				"aggregation", "1", "fromDate", day2, "toDate", day1, "range", day2), "instanceSummary", "modelName", "instances"));
		// weeks (from Monday) and months add up their days: rate of completed over ended, average of the completed
		int w3 = Math.floorDiv(TODAY, 7), w2 = Math.floorDiv(TODAY + 1, 7);
		// In one week the two days merge into 2 started, 1 completed and 1 failed, rate 50; the
		// average stays 3600000 because the failed one adds no duration.
		assertEquals("Appeals: " + (w3 == w2 ? w3 + "|2|1|1|50|3600000" : w3 + "|2|1|0|100|3600000;" + w2 + "|0|0|1|0|null"), summary(Services
				.invoke(S + "getInstanceSummary", "modelRID", ids(appeals), "aggregation", "2"), "instanceSummary", "modelName", "instances"));
		java.time.LocalDate d2 = java.time.LocalDate.ofEpochDay(TODAY - 2), d1 = d2.plusDays(1);
		// Month IDs count months from year 0: year * 12 + month - 1.
		int m2 = d2.getYear() * 12 + d2.getMonthValue() - 1, m1 = d1.getYear() * 12 + d1.getMonthValue() - 1;
		// Merged into one month, Pay has 3 started, 2 completed and 1 failed; the rate is 2 of 3,
		// rounded to 67, and the average is (300000 + 900000) / 2 = 600000. split picks the third
		// step, Pay.
		assertEquals("Pay: " + (m2 == m1 ? m2 + "|3|2|1|67|600000" : m2 + "|1|1|0|100|300000;" + m1 + "|2|1|1|50|900000"), summary(Services
				.invoke(S + "getStepSummary", "modelRID", "" + claims1, "aggregation", "3"), "stepSummary", "stepName", "steps").split(" / ")[2]);
		// dates without data: each model and step without periods, no user or role, no instance
		IData none = Services.invoke(S + "getInstanceSummary", "modelRID", ids(claims1, appeals), "aggregation", "1", "fromDate", "2020-01-01",
				"toDate", "2020-01-31");
		// Both models stay listed, each with an empty period list.
		assertEquals("Appeals:  / Claims: ", summary(none, "instanceSummary", "modelName", "instances"));
		// Each form shows no data its own way: an empty vector for wm users, null for ws roles and
		// an empty Table for the instance list.
		assertEquals(0, ((Vector<?>) call(W + "getUserSummary", "userSummary", "fromDate", "2020-01-01", "toDate", "2020-01-31")).size());
		assertNull(call(S + "getRoleSummary", "roleSummary", "aggregation", "1", "fromDate", "2020-01-01", "toDate", "2020-01-31"));
		// An empty window given in epoch milliseconds instead of dates.
		assertEquals(0, ((Table) call(S + "getInstanceList", "instanceList", "modelRID", "" + claims1, "status", "0", "aggregation", "1", "fromDate",
				"1577836800000", "toDate", "1580428800000")).getRowCount());
		// a date that is none leaves the summary out
		assertNull(call(W + "getInstanceSummary", "instanceSummary", "fromDate", "yesterday"));
	}
}
