/*
 * Runs the archive, result and status services of the pub, wm and ws families against example rows
 * that are reloaded before each test. Each test calls a service, then checks where every arc- row
 * ended up. The helper where merges the public audit table and its archive copy into one sorted
 * list, with "arc:" marking archived values. The wm calls need entity permissions loaded from a
 * file and removed again around each call. The pub calls rely on the archiving privilege that load
 * sets and revoke clears. All tests share one database, so the operation status and parameters are
 * put back before a test ends.
 */
package pub.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The archive jobs on the example rows (examples/archive.sql, loaded afresh for each test): rows of
 * 1960 and of 2026 with ids arc-...; the cutoffs (1965-01-01, 22000 days) come before any other
 * test's rows.
 */
class ArchiveJobsTest {
	/**
	 * P and W are the namespace prefixes, so a test passes only the service name; DAYS is the age
	 * cutoff every days-based job gets, kept as text like the other inputs.
	 */
	static final String P = "pub.monitor.archive:", W = "wm.monitor.archive:", DAYS = "22000";

	/**
	 * Archive and delete jobs move or remove the example rows, so they are reloaded before every
	 * test; otherwise a test would see what an earlier one left.
	 */
	@BeforeEach
	void fixture() throws Exception {
		load();
	}

	/**
	 * Clears the privilege after each test so that test classes run later start without archiving
	 * rights.
	 */
	@AfterEach
	void revoke() {
		System.clearProperty("host.privileges.Administrator");
	}

	/** The example rows afresh, a new session and the archiving privilege granted. */
	static void load() throws Exception {
		// Creates the database only on the first call of the run; later calls return at once.
		TestDatabase.ensure();
		// the archive tables: schema archive of the test database (a test of another database may have reset the alias)
		System.setProperty("host.jdbc.Archiving.url", TestDatabase.URL + "&currentSchema=archive");
		// The script goes through TestDatabase.execute, which splits on a semicolon at a line end
		// and skips chunks that hold only comments.
		TestDatabase.execute(Files.readString(Path.of("examples/archive.sql")));
		Services.newSession();
		System.setProperty("host.privileges.Administrator", "webm.func.priv.data.management.archiving");
	}

	/** The message of a call, or its error message after "!". */
	static String run(String service, Object... in) throws Exception {
		// Callers compare plain text, so success and failure both come back as a string; the "!"
		// prefix tells an error apart, and a call with neither key set gives "!null".
		IData out = Services.invoke(service, in);
		Object m = ValuesEmulator.get(out, "message");
		return m != null ? m.toString() : "!" + ValuesEmulator.get(out, "errorMessage");
	}

	/** The distinct arc- values of a column: "arc:" in the archive copy, else in the audit table. */
	static List<String> where(String table, String column) throws Exception {
		// The "arc:" prefix keeps an archived value apart from the same value still live, so a row
		// in both places appears twice, and DISTINCT in each half plus UNION drops repeats; table
		// and column are put straight into the SQL text.
		List<String> l = sql("SELECT DISTINCT 'arc:' || " + column + " FROM archive." + table + " WHERE " + column + " LIKE 'arc-%' UNION SELECT DISTINCT "
				+ column + " FROM public." + table + " WHERE " + column + " LIKE 'arc-%'");
		// UNION gives no order, so the list is sorted; '-' sorts before ':', so "arc-p-new" comes
		// ahead of "arc:arc-p-old", which is the order the expected lists use.
		Collections.sort(l);
		return l;
	}

	/**
	 * Returns column 1 of every row as a string, on a new connection for each query.
	 */
	static List<String> sql(String query) throws Exception {
		List<String> l = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TestDatabase.URL, "root", ""); ResultSet rs = c.createStatement().executeQuery(query)) {
			while (rs.next())
				l.add(rs.getString(1));
		}
		return l;
	}

	/** Runs the wm service with the canArchive permission (set from examples/archivePerms.xml). */
	static String wm(String service, Object... in) throws Exception {
		// The permission is loaded for this one call and removed in finally even if the call
		// throws, so later pub calls and tests do not run with canArchive.
		Services.invokeFile("wm.monitor.config:updateEntityPermissions", "examples/archivePerms.xml");
		try {
			return run(W + service, in);
		} finally {
			Services.invoke("wm.monitor.config:removeEntityPermissions", "entityName", "Administrators");
		}
	}

	/**
	 * A missing table gives an empty list; String.valueOf turns a null cell into "null".
	 */
	static List<String> column(IData out, String table, String column) {
		List<String> l = new ArrayList<>();
		Table t = (Table) ValuesEmulator.get(out, table);
		for (int i = 0; t != null && i < t.getRowCount(); i++)
			l.add(String.valueOf(t.getRow(i).get(column)));
		return l;
	}

	@Test
	void pubJobsArchiveOnlyTheOldRowsOfEachKind() throws Exception {
		// With status COMPLETED only arc-p-old is archived; the old failed and old running
		// instances stay live, as does the new one.
		assertEquals("The process data was archived or deleted, as asked.", run(P + "processArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE", "status", "COMPLETED"));
		assertEquals(List.of("arc-p-new", "arc-p-oldfail", "arc-p-oldrun", "arc:arc-p-old"), where("PRA_PROCESS_RECENT", "INSTANCEID"));
		assertEquals(List.of("arc-p-new", "arc:arc-p-old"), where("PRA_STEP_LOGGED_FIELD", "INSTANCEID"));
		assertEquals(List.of("arc:arc-p-old"), where("PRA_STEP_TRANSITION", "INSTANCEID"));
		// Checked before the service job runs: arc-s-pold is already in the archive copy, and the
		// other old service rows are still live.
		assertEquals(List.of("arc-s-new", "arc-s-old", "arc-s-oldchild", "arc-s-oldfail", "arc:arc-s-pold"), where("WMSERVICE", "CONTEXTID"));
		assertEquals("The service data was archived or deleted, as asked.", run(P + "serviceArchive", "days", DAYS, "archiveAction", "ARCHIVE", "status", "COMPLETED"));
		// The service job moves arc-s-old and arc-s-oldchild but leaves arc-s-oldfail, which the
		// COMPLETED filter excludes.
		assertEquals(List.of("arc-s-new", "arc-s-oldfail", "arc:arc-s-old", "arc:arc-s-oldchild", "arc:arc-s-pold"), where("WMSERVICE", "CONTEXTID"));
		assertEquals(List.of("arc-s-new", "arc:arc-s-old"), where("WMSERVICECUSTOMFLDS", "CONTEXTID"));
		assertEquals(List.of("arc:arc-s-old"), where("WMSERVICECONTROL", "CONTEXTID"));
		assertEquals("The document data was archived or deleted, as asked.", run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE"));
		assertEquals(List.of("arc-d-new", "arc:arc-d-old1", "arc:arc-d-old2"), where("WMDOCUMENT", "DOCUMENTID"));
		assertEquals(List.of("arc-d-new", "arc:arc-d-old1"), where("WMDOCUMENTCONTROL", "DOCUMENTID"));
		assertEquals("The server data was archived or deleted, as asked.", run(P + "serverArchive", "days", DAYS, "archiveAction", "ARCHIVE"));
		assertEquals(List.of("arc-ses-new", "arc:arc-ses-old"), where("WMSESSION", "SESSIONID"));
		assertEquals(List.of("arc-tout-new", "arc:arc-tout-old"), where("WMTXOUT", "TRANSACTIONID"));
		assertEquals(List.of("arc-sec new login", "arc:arc-sec old login"), where("WMSECURITY", "MESSAGE"));
		assertEquals(List.of("arc-s receive retried", "arc-server new error", "arc:arc-s check retried", "arc:arc-server old error",
				"arc:arc-trigger old error"), where("WMERROR", "ERRORMSG"));
		assertEquals(List.of("arc-s-new", "arc:arc-s-oldchild", "arc:arc-s-pold", "arc:arc-trg-old"), where("WMSERVICEACTIVITYLOG", "CONTEXTID"));
	}

	@Test
	void wmJobsArchiveOrDeleteOnlyTheOldRows() throws Exception {
		// The wm process job takes its cutoff date as qtodate, where the pub job takes todate.
		assertEquals("The process data was archived or deleted, as asked.", wm("processArchive", "qtodate", "1965-01-01", "archiveAction", "ARCHIVE", "status", "COMPLETED"));
		assertEquals(List.of("arc-p-new", "arc-p-oldfail", "arc-p-oldrun", "arc:arc-p-old"), where("PRA_PROCESS_RECENT", "INSTANCEID"));
		assertEquals(List.of("arc-p-new", "arc:arc-p-old"), where("PRA_PROCESS_STEP", "INSTANCEID"));
		assertEquals(List.of("arc-s-new", "arc-s-oldchild", "arc-trg-old", "arc:arc-s-pold"), where("WMSERVICEACTIVITYLOG", "CONTEXTID"));
		// the wm services report every action as archived
		assertEquals("The service data was archived or deleted, as asked.", wm("serviceArchive", "days", DAYS, "archiveAction", "DELETE", "status", "COMPLETED"));
		// DELETE removes arc-s-old and arc-s-oldchild from the live table without an archive copy;
		// arc-s-pold was archived by the process job just before.
		assertEquals(List.of("arc-s-new", "arc-s-oldfail", "arc:arc-s-pold"), where("WMSERVICE", "CONTEXTID"));
		assertEquals(List.of("arc-s-new"), where("WMSERVICECUSTOMFLDS", "CONTEXTID"));
		assertEquals("The service data of the older layout was archived or deleted, as asked.", wm("service4xArchive", "days", DAYS, "archiveAction", "ARCHIVE"));
		assertEquals(List.of("arc-4-new", "arc:arc-4-old"), where("WMSERVICE4X", "CONTEXTID"));
		assertEquals(List.of("arc:arc-4-old"), where("WMSERVICEASSOC", "CONTEXTID"));
		// With batchSize 1 the job handles the rows in batches of one row, and both old documents
		// still end up archived.
		assertEquals("The document data was archived or deleted, as asked.", wm("documentArchive", "qtodate", "1965-01-01", "archiveAction", "ARCHIVE", "batchSize", "1"));
		assertEquals(List.of("arc-d-new", "arc:arc-d-old1", "arc:arc-d-old2"), where("WMDOCUMENT", "DOCUMENTID"));
		assertEquals(List.of("arc-d-new", "arc:arc-d-old1"), where("WMDOCUMENTCONTROL", "DOCUMENTID"));
		assertEquals("The server data was archived or deleted, as asked.", wm("serverArchive", "days", DAYS, "archiveAction", "ARCHIVE"));
		assertEquals(List.of("arc-tin-new", "arc:arc-tin-old"), where("WMTXIN", "TRANSACTIONID"));
		// After the wm jobs all three driver tables must be empty.
		assertEquals(List.of(), sql("SELECT ID FROM WMPROCESS_DRIVER UNION SELECT ID FROM WMSERVICE_DRIVER UNION SELECT ID FROM WMBATCH_DRIVER"));
	}

	@Test
	void wmServiceDeleteTakesTheControlRowsOfItsServices() throws Exception {
		assertEquals("The service data was archived or deleted, as asked.", wm("serviceArchive", "days", DAYS, "archiveAction", "DELETE", "status", "COMPLETED"));
		// An empty list means the control rows are neither live nor archived: the delete removed
		// them outright.
		assertEquals(List.of(), where("WMSERVICECONTROL", "CONTEXTID"));
	}

	@Test
	void wsResultsSinceTheGivenDaysOrStartDate() throws Exception {
		// The DELETE run writes the archive result row that the queries below filter.
		run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "DELETE");
		Services.invoke("wm.monitor.admin:getConfigProperties");
		// With END_DATE moved five days back, a 3-day window and a start one day ago miss the
		// result, and a 7-day window finds it.
		TestDatabase.execute("UPDATE archive.ARCHIVE_RESULT SET END_DATE = END_DATE - 432000000"); // 5 days back
		assertNull(ValuesEmulator.get(Services.invoke("ws.monitor.archive:getResults", "days", "3"), "archiveResults"));
		assertNull(ValuesEmulator.get(Services.invoke("ws.monitor.archive:getResults", "startDate", System.currentTimeMillis() - 86400000L), "archiveResults"));
		assertTrue(ValuesEmulator.get(Services.invoke("ws.monitor.archive:getResults", "days", "7"), "archiveResults") != null);
	}

	@Test
	void pubStatusInfoParametersAndStuckJobs() throws Exception {
		IData info = Services.invoke(P + "getArchiveInfo");
		assertTrue(column(info, "archiveInfo", "TABLENAME").containsAll(List.of("WMSERVICE", "WMSESSION", "PRA_PROCESS", "PRA_STEP_TRANSITION")));
		assertEquals("The archive settings were changed.\nCOMMIT_SIZE is set to 500.",
				run(P + "setOperationParameters", "COMMIT_SIZE", "500", "commit_size", "7", "OTHER", "x"));
		assertEquals(List.of("500"), sql("SELECT PARAMETER_VALUE FROM archive.OPERATION_PARAMETER WHERE PARAMETER_CD = 'COMMIT_SIZE'"));
		// Sets COMMIT_SIZE back from 500 so the value does not stay for later tests.
		run(P + "setOperationParameters", "COMMIT_SIZE", "1000");
		// Marks every operation as EXECUTING since two hours ago (7200000 ms).
		String stuck = "UPDATE archive.OPERATION_CONTROL SET OPERATION_STATUS = 'EXECUTING', UPDATE_DATE = " + (System.currentTimeMillis() - 7200000);
		try {
			TestDatabase.execute(stuck);
			// A 3-hour limit is 180 minutes, longer than the 120 minutes the job has run, so the
			// status stays.
			assertTrue(run(P + "setArchiveStatusToError", "maxHours", "3", "maxMinutes", "0").endsWith("not longer than 180 minutes."));
			assertEquals("The archive settings were changed.\nOPERATION_STATUS is set to ERROR.",
					run(P + "setArchiveStatusToError", "maxHours", "1", "maxMinutes", "30"));
			assertEquals(List.of("ERROR"), column(Services.invoke(P + "getArchiveStatus"), "archiveStatus", "OPERATION_STATUS"));
			assertEquals("The archive status was not changed: the archive status is ERROR already.", run(P + "setArchiveStatusToError", "maxHours", "1", "maxMinutes", "30"));
		} finally {
			// Restores COMPLETED even when an assertion fails, so other tests find no executing
			// job.
			TestDatabase.execute("UPDATE archive.OPERATION_CONTROL SET OPERATION_STATUS = 'COMPLETED'");
		}
		assertEquals("The archive status was not changed: no archive job is executing.", run(P + "setArchiveStatusToError", "maxHours", "1", "maxMinutes", "0"));
		// A maxHours that is not a number makes the service fail, which run reports with the "!"
		// prefix.
		assertTrue(run(P + "setArchiveStatusToError", "maxHours", "one", "maxMinutes", "0").startsWith("!The archive request failed"));
	}

	@Test
	void wsResultsOfTheJobsSinceTheConfiguredDays() throws Exception {
		run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "DELETE");
		Services.invoke("wm.monitor.admin:getConfigProperties"); // the package's settings, as at the host's start
		IData out = Services.invoke("ws.monitor.archive:getResults");
		// The first result row is the document DELETE just run: two old rows were taken from
		// WMDOCUMENT.
		assertEquals("DOCUMENT DELETE WMDOCUMENT 2", String.join(" ", column(out, "archiveResults", "ARCHIVE_TYPE").get(0),
				column(out, "archiveResults", "ARCHIVE_ACTION").get(0), column(out, "archiveResults", "TABLE_NAME").get(0),
				column(out, "archiveResults", "ROW_COUNT").get(0)));
		assertTrue(column(out, "archiveResults", "CUTOFF_DATE").get(0).startsWith("1965-01-01"));
		// With days 3 a result that has just finished is found; a startDate of 0 given together
		// with days returns none.
		assertTrue(ValuesEmulator.get(Services.invoke("ws.monitor.archive:getResults", "days", "3"), "archiveResults") != null);
		assertNull(ValuesEmulator.get(Services.invoke("ws.monitor.archive:getResults", "startDate", Long.valueOf(0), "days", "3"), "archiveResults"));
	}
}
