/*
 * Tests the rules the archive services enforce, using the helpers and fixture of ArchiveJobsTest.
 * Before each test the fixture is reloaded. Each test calls services through run (the P prefix) or
 * wm and checks the returned message, then reads the rows left in the audit tables with where. In
 * the expected lists, a row the archive moved shows with an "arc:" prefix, and a deleted row is
 * gone. Tests that change operation parameters, system properties, monitor properties or table
 * constraints undo them in finally blocks, so later tests start from the same settings.
 */
package pub.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pub.monitor.ArchiveJobsTest.DAYS;
import static pub.monitor.ArchiveJobsTest.P;
import static pub.monitor.ArchiveJobsTest.column;
import static pub.monitor.ArchiveJobsTest.run;
import static pub.monitor.ArchiveJobsTest.where;
import static pub.monitor.ArchiveJobsTest.wm;

import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the archive jobs rest on: cutoff, action, status criteria, batches, error status, privileges. */
class ArchiveRulesTest {
	/**
	 * The reply for a request without a usable cutoff or action; the leading "!" marks a failure
	 * reply from run and wm.
	 */
	static final String INVALID = "!Give a date or a number of days to archive by (not both) and an archive action (ARCHIVE or DELETE).";
	/**
	 * Instance IDs of the fixture's PRA_PROCESS_RECENT rows, in the order where returns them;
	 * equality with this list means no process row moved.
	 */
	static final List<String> PROCESSES = List.of("arc-p-new", "arc-p-old", "arc-p-oldfail", "arc-p-oldrun");

	/**
	 * Every test archives or deletes rows, so the fixture is reloaded to give each test the same
	 * starting data.
	 */
	@BeforeEach
	void fixture() throws Exception {
		ArchiveJobsTest.load();
	}

	/**
	 * Clears the privilege property that a test may have changed, so it does not carry over into
	 * the next test.
	 */
	@AfterEach
	void revoke() {
		System.clearProperty("host.privileges.Administrator");
	}

	private static List<String> processes() throws Exception {
		return where("PRA_PROCESS_RECENT", "INSTANCEID");
	}

	@Test
	void theCutoffIsADateOrDaysOrTheDaysToRetain() throws Exception {
		// A date together with a number of days is refused, whichever name (todate or qtodate) the
		// date comes under.
		assertEquals(INVALID, run(P + "processArchive", "todate", "1965-01-01", "days", DAYS, "archiveAction", "ARCHIVE"));
		assertEquals(INVALID, wm("processArchive", "qtodate", "1965-01-01", "days", DAYS, "archiveAction", "ARCHIVE"));
		// With neither a date nor days, and no operation parameter set for documents, the request
		// is refused.
		assertEquals(INVALID, wm("documentArchive", "archiveAction", "ARCHIVE"));
		// A days value that is not a number gives the usual refusal plus the parse failure on a
		// second line.
		String notANumber = INVALID + "\nThe archive request failed: java.lang.NumberFormatException: For input string: \"ten\"";
		assertEquals(notANumber, run(P + "serviceArchive", "days", "ten", "archiveAction", "ARCHIVE"));
		assertEquals(notANumber, wm("serviceArchive", "days", "ten", "archiveAction", "ARCHIVE"));
		// None of the refused requests moved a row.
		assertEquals(PROCESSES, processes());
		// A cutoff older than every fixture row is a success that moves nothing.
		assertEquals("The process data was archived or deleted, as asked.", run(P + "processArchive", "todate", "1950-01-01", "archiveAction", "ARCHIVE"));
		assertEquals(PROCESSES, processes());
		// With no date or days given, the cutoff comes from PROCESS_DAYS_TO_RETAIN; it is put back
		// to 30 even if the assertion fails.
		run(P + "setOperationParameters", "PROCESS_DAYS_TO_RETAIN", DAYS);
		try {
			assertEquals("The process data was archived or deleted, as asked.", run(P + "processArchive", "archiveAction", "ARCHIVE"));
		} finally {
			run(P + "setOperationParameters", "PROCESS_DAYS_TO_RETAIN", "30");
		}
		// Only arc-p-old was archived; the old failed and old running instances stayed where they
		// were.
		assertEquals(List.of("arc-p-new", "arc-p-oldfail", "arc-p-oldrun", "arc:arc-p-old"), processes());
	}

	@Test
	void deleteRemovesOnlyTheOldRowsAndNoActionIsTheConfiguredOne() throws Exception {
		// DELETE leaves no "arc:" copy; the old failed and running instances stay because only
		// COMPLETED was asked for.
		assertEquals("The process data was deleted.", run(P + "processArchive", "days", DAYS, "archiveAction", "DELETE", "status", "COMPLETED"));
		assertEquals(List.of("arc-p-new", "arc-p-oldfail", "arc-p-oldrun"), processes());
		// The process delete left the service rows alone.
		assertEquals(List.of("arc-s-new", "arc-s-old", "arc-s-oldchild", "arc-s-oldfail"), where("WMSERVICE", "CONTEXTID"));
		assertEquals("The server data was deleted.", run(P + "serverArchive", "todate", "1965-01-01", "archiveAction", "DELETE"));
		assertEquals(List.of("arc-ses-new"), where("WMSESSION", "SESSIONID"));
		// Only the session and error rows dated after 1965 are left.
		assertEquals(List.of("arc-s check retried", "arc-s receive retried", "arc-server new error"), where("WMERROR", "ERRORMSG"));
		// No archiveAction is given, so the configured one applies; the "arc:" copies below show
		// that it is ARCHIVE here.
		assertEquals("The service data was archived or deleted, as asked.", run(P + "serviceArchive", "days", DAYS, "status", "COMPLETED"));
		assertEquals(List.of("arc-s-new", "arc-s-oldfail", "arc:arc-s-old", "arc:arc-s-oldchild"), where("WMSERVICE", "CONTEXTID"));
		// An unknown action is refused, and the reply ends by naming it.
		assertTrue(run(P + "documentArchive", "days", DAYS, "archiveAction", "MOVE").endsWith("The archive action is ARCHIVE or DELETE, not MOVE"));
		assertEquals("The service data of the older layout was archived or deleted, as asked.", wm("service4xArchive", "days", DAYS, "archiveAction", "DELETE"));
		assertEquals(List.of("arc-4-new"), where("WMSERVICE4X", "CONTEXTID"));
		// The refused MOVE request left every document row in place.
		assertEquals(List.of("arc-d-new", "arc-d-old1", "arc-d-old2"), where("WMDOCUMENT", "DOCUMENTID"));
	}

	@Test
	void statusCriteriaAndModelsChooseTheInstancesAndServices() throws Exception {
		// No instance belongs to the model arc/Other, so nothing moves even though the status and
		// date match.
		run(P + "processArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE", "status", "COMPLETED-FAILED", "modelId", new String[] { "arc/Other" });
		assertEquals(PROCESSES, processes());
		// The status list is accepted in lower case; the completed and failed instances of
		// arc/Orders move, and the running one stays.
		run(P + "processArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE", "status", "completed-failed", "modelId", new String[] { "arc/Orders" });
		assertEquals(List.of("arc-p-new", "arc-p-oldrun", "arc:arc-p-old", "arc:arc-p-oldfail"), processes());
		// Through wm, the numeric status "1" picks the remaining old instance, arc-p-oldrun;
		// arc-p-new is newer than the cutoff.
		assertEquals("The process data was archived or deleted, as asked.", wm("processArchive", "qtodate", "1965-01-01", "archiveAction", "ARCHIVE", "status", "1"));
		assertEquals(List.of("arc-p-new", "arc:arc-p-old", "arc:arc-p-oldfail", "arc:arc-p-oldrun"), processes());
		run(P + "serviceArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE", "status", "COMPLETED-FAILED");
		assertEquals(List.of("arc-s-new", "arc:arc-s-old", "arc:arc-s-oldchild", "arc:arc-s-oldfail", "arc:arc-s-pold"), where("WMSERVICE", "CONTEXTID"));
	}

	@Test
	void batchesCommitOneByOneAndAFailureLeavesTheStatusError() throws Exception {
		// The constraint refuses an archive copy of arc-d-old2, so the second document of the run
		// fails.
		TestDatabase.execute("ALTER TABLE archive.WMDOCUMENT ADD CONSTRAINT arc_t12 CHECK (DOCUMENTID <> 'arc-d-old2')");
		try {
			// With batchSize 1, each document is its own batch.
			String error = run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE", "batchSize", "1");
			assertTrue(error.startsWith("!") && error.contains("arc_t12"), error);
			// arc-d-old1's batch was committed before the failure, so it stays archived while
			// arc-d-old2 stays in place.
			assertEquals(List.of("arc-d-new", "arc-d-old2", "arc:arc-d-old1"), where("WMDOCUMENT", "DOCUMENTID"));
			assertEquals(List.of("arc-d-new", "arc:arc-d-old1"), where("WMDOCUMENTCONTROL", "DOCUMENTID"));
			// A failed run leaves the operation status at ERROR.
			assertEquals(List.of("ERROR"), column(Services.invoke(P + "getArchiveStatus"), "archiveStatus", "OPERATION_STATUS"));
			// The data is reloaded and the run repeated without batchSize; the failure now undoes
			// the whole run and all three documents stay.
			ArchiveJobsTest.load();
			assertTrue(run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE").contains("arc_t12"));
			assertEquals(List.of("arc-d-new", "arc-d-old1", "arc-d-old2"), where("WMDOCUMENT", "DOCUMENTID"));
		} finally {
			// Dropped in finally, so the constraint never outlives this test.
			TestDatabase.execute("ALTER TABLE archive.WMDOCUMENT DROP CONSTRAINT arc_t12");
		}
		// Without the constraint, the same batched run completes and the status goes back to
		// COMPLETED.
		assertEquals("The document data was archived or deleted, as asked.", run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "ARCHIVE", "batchSize", "1"));
		assertEquals(List.of("COMPLETED"), column(Services.invoke(P + "getArchiveStatus"), "archiveStatus", "OPERATION_STATUS"));
		assertEquals(List.of("arc-d-new", "arc:arc-d-old1", "arc:arc-d-old2"), where("WMDOCUMENT", "DOCUMENTID"));
		// archive copies in the schema of the audit tables would be the audit tables themselves
		run(P + "setOperationParameters", "ISCORE_SCHEMA", "archive");
		try {
			// With ISCORE_SCHEMA naming the archive schema, the run is refused before any row
			// moves.
			assertEquals("!java.sql.SQLException: ISCORE_SCHEMA does not name the schema of the audit tables: archive",
					run(P + "serverArchive", "days", DAYS, "archiveAction", "ARCHIVE"));
		} finally {
			run(P + "setOperationParameters", "ISCORE_SCHEMA", "public");
		}
		// An archiving URL without currentSchema is refused as not pointing at a schema of archive
		// copies; the URL is restored in finally.
		System.setProperty("host.jdbc.Archiving.url", TestDatabase.URL);
		try {
			assertTrue(wm("serverArchive", "days", DAYS, "archiveAction", "ARCHIVE").contains("not in a schema of archive copies"));
		} finally {
			System.setProperty("host.jdbc.Archiving.url", TestDatabase.URL + "&currentSchema=archive");
		}
		// Neither refused server run removed a session.
		assertEquals(List.of("arc-ses-new", "arc-ses-old"), where("WMSESSION", "SESSIONID"));
	}

	@Test
	void withoutTheArchivingPrivilegeOrCanArchiveNothingMoves() throws Exception {
		// With the privilege property cleared, every archive request below is refused.
		System.clearProperty("host.privileges.Administrator");
		assertEquals("!You are not allowed to archive or delete monitor data.", run(P + "processArchive", "days", DAYS, "archiveAction", "ARCHIVE"));
		assertEquals("!You are not allowed to archive or delete monitor data.", run(P + "serverArchive", "days", DAYS, "archiveAction", "DELETE"));
		// The W-prefixed service returns the same refusal without the leading "!".
		assertEquals("You are not allowed to archive or delete monitor data.", run(ArchiveJobsTest.W + "processArchive", "days", DAYS, "archiveAction", "ARCHIVE"));
		assertEquals(PROCESSES, processes());
		assertEquals(List.of("arc-ses-new", "arc-ses-old"), where("WMSESSION", "SESSIONID"));
		// the bypass takes only the value an administrator set, and none is set at first
		assertEquals("!You are not allowed to archive or delete monitor data.", run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "DELETE",
				"bypassFunctionalPrivilegeAndDLS", "_iwant_to_bypass"));
		// Sets the value that a request's bypass argument must equal; it is reset to empty in
		// finally so later tests start with no bypass set.
		MonitorUtil.setMonitorProperty("wm.monitor.bypassFunctionalPrivilegeAndDLS", "nightly-cleanup");
		try {
			assertEquals("The document data was deleted.", run(P + "documentArchive", "todate", "1965-01-01", "archiveAction", "DELETE",
					"bypassFunctionalPrivilegeAndDLS", "nightly-cleanup"));
		} finally {
			MonitorUtil.setMonitorProperty("wm.monitor.bypassFunctionalPrivilegeAndDLS", "");
		}
		// The bypassed delete removed both old documents.
		assertEquals(List.of("arc-d-new"), where("WMDOCUMENT", "DOCUMENTID"));
	}
}
