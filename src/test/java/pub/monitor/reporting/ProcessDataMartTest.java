/*
 * Tests the process data mart jobs, each invoked as a service under prefix P, against the test
 * database, and checks the RPT_ tables with SQL. The class fixture clears the PRA_ audit tables
 * and loads the claims script once. Before each test every table in TABLES is emptied, so each
 * test starts with no last run row and no batches. The jobs run in the order extract,
 * transformAndLoad, aggregateDay, or all together through populateProcessDataMart. Helpers rows
 * and staged turn query results into strings compared with literals, and days are counted from
 * TODAY so expectations don't depend on the run date.
 */
package pub.monitor.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The process data mart jobs on the claims of examples/dataMart.sql (days -3 to -1): each test
 * starts from an empty data mart, so the first extract takes all audit rows (the other tests' audit
 * rows are cleared before and after this class).
 */
class ProcessDataMartTest {
	/**
	 * run appends a job name to this prefix, e.g. "extract" becomes
	 * "pub.monitor.reporting.processDataMart:extract".
	 */
	static final String P = "pub.monitor.reporting.processDataMart:";
	/**
	 * Each name gets the RPT_ prefix in emptyDataMart. LAST_RUN and BATCH_DRIVER are emptied as
	 * well, which is why the first extract of a test begins at epoch 0.
	 */
	static final String[] TABLES = { "LAST_RUN", "BATCH_DRIVER", "STG_PROCESS", "STG_PROCESS_STEP", "STG_STEP_TRANSITION", "MODEL_DIM",
			"STEP_DIM", "USER_DIM", "ROLE_DIM", "STEP_ACCUM_FACT", "INST_ACCUM_FACT", "TRANSITION_FACT", "INST_DAY_AGG", "STEP_DAY_AGG" };
	/**
	 * Whole days since the epoch in UTC, by integer division of milliseconds by 86400000 ms per
	 * day. It is taken once at class load, so all tests share one value and DATE_RID - TODAY gives
	 * -1 for yesterday.
	 */
	static final long TODAY = System.currentTimeMillis() / 86400000L;
	/** The day aggregates of the claims: day (from today), started, completed, failed, resubmitted, summed duration. */
	static final String CLAIM_DAYS = "SELECT a.DATE_RID - " + TODAY + ", a.STARTED, a.COMPLETED, a.FAILED, a.RESUBMITTED, a.SUM_DUR"
			+ " FROM RPT_INST_DAY_AGG a, RPT_MODEL_DIM m WHERE a.MODEL_RID = m.MODEL_RID AND m.PROCESS_KEY = 'mart/Claims' ORDER BY a.DATE_RID";
	/**
	 * Day -3 has a null SUM_DUR because nothing completed that day; day -1 counts one completion,
	 * one failure and one resubmission.
	 */
	static final String ALL_CLAIM_DAYS = "-3|1|0|0|0|null;-2|1|1|0|0|83700000;-1|2|1|1|1|900000";

	/** The extract takes every audit row: the other tests' rows are cleared before and after. */
	static final String CLEAR_AUDIT = "DELETE FROM PRA_PROCESS;\nDELETE FROM PRA_PROCESS_STEP;\nDELETE FROM PRA_PROCESS_RECENT;\nDELETE FROM PRA_STEP_TRANSITION;\n";

	@BeforeAll
	static void fixture() throws Exception {
		TestDatabase.ensure();
		// Clearing comes before the script, so the claims rows it inserts survive and are the only
		// audit rows the extract sees.
		TestDatabase.execute(CLEAR_AUDIT);
		TestDatabase.execute(Files.readString(Path.of("examples/dataMart.sql")));
	}

	@AfterAll
	static void clearAudit() throws Exception {
		// Removes the claims audit rows so they don't reach other test classes that share the
		// database.
		TestDatabase.execute(CLEAR_AUDIT);
	}

	@BeforeEach
	void emptyDataMart() throws Exception {
		StringBuilder sql = new StringBuilder();
		// Builds one script, e.g. "DELETE FROM RPT_LAST_RUN;\nDELETE FROM RPT_BATCH_DRIVER;\n…",
		// run in a single execute call.
		for (String t : TABLES)
			sql.append("DELETE FROM RPT_").append(t).append(";\n");
		TestDatabase.execute(sql.toString());
	}

	/** The rows of a query: columns joined by '|', rows by ';'. */
	static String rows(String sql) throws Exception {
		// Connects as root with an empty password; try-with-resources closes the result set, then
		// the connection.
		try (Connection c = DriverManager.getConnection(TestDatabase.URL, "root", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			// The first cell of the first row gets no separator, the first cell of a later row
			// gets ';' and any other cell gets '|'. Rows (1,2),(3,4) give "1|2;3|4", a SQL NULL
			// prints as "null", and an empty result gives "".
			for (int n = 0; rs.next(); n++)
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(n == 0 && i == 1 ? "" : i == 1 ? ";" : "|").append(rs.getString(i));
			return sb.toString();
		}
	}

	/**
	 * Jobs run in argument order; an exception from one stops the rest and reaches the caller.
	 */
	static void run(String... jobs) throws Exception {
		for (String job : jobs)
			Services.invoke(P + job);
	}

	/**
	 * Counts the claim rows in the process, step and transition staging tables as "p|s|t". A full
	 * extract of the claims gives "7|13|5", and "0|0|0" means nothing is staged.
	 */
	static String staged() throws Exception {
		return rows("SELECT (SELECT COUNT(*) FROM RPT_STG_PROCESS WHERE INSTANCEID LIKE 'claim-%'), (SELECT COUNT(*) FROM RPT_STG_PROCESS_STEP"
				+ " WHERE INSTANCEID LIKE 'claim-%'), (SELECT COUNT(*) FROM RPT_STG_STEP_TRANSITION WHERE INSTANCEID LIKE 'claim-%')");
	}

	@Test
	void extractCutsTheAuditTimeIntoBatchesAndStagesTheirRows() throws Exception {
		Properties props = new Properties();
		// Reads monitor.cnf from the directory in the system property
		// host.package.WmMonitor.configDir. If that property is missing, Path.of gets null and
		// throws NullPointerException.
		try (InputStream in = new FileInputStream(Path.of(System.getProperty("host.package.WmMonitor.configDir"), "monitor.cnf").toFile())) {
			props.load(in);
		}
		// The batch size of 2 applies only to the extract below; getConfigProperties is invoked in
		// finally whether or not extract throws.
		props.setProperty("wm.monitor.etlBatchSize", "2");
		MonitorUtil.initMonitorProperties(props);
		try {
			run("extract");
		} finally {
			Services.invoke("wm.monitor.admin:getConfigProperties");
		}
		assertEquals("7|13|5", staged());
		// the batches follow each other from 0 to the last extract, all copied, none with more than 2 claim process rows
		assertEquals("0", rows("SELECT MIN(BATCH_BEGIN) FROM RPT_BATCH_DRIVER"));
		// Counts batches that were not copied or that leave a gap, where a batch ending before
		// LAST_EXTRACT_EPOCH has no batch starting at its end. A count of 0 means an unbroken
		// chain of copied batches.
		assertEquals("0", rows("SELECT COUNT(*) FROM RPT_BATCH_DRIVER b WHERE COPY_RUNTIME_DATA <> 1 OR (BATCH_END <> (SELECT LAST_EXTRACT_EPOCH"
				+ " FROM RPT_LAST_RUN) AND NOT EXISTS (SELECT 1 FROM RPT_BATCH_DRIVER n WHERE n.BATCH_BEGIN = b.BATCH_END))"));
		// The LEFT JOIN keeps a batch with no claim rows as a count of 0, giving one count per
		// batch grouped by BATCH_BEGIN.
		String[] counts = rows("SELECT COUNT(p.INSTANCEID) FROM RPT_BATCH_DRIVER b LEFT JOIN PRA_PROCESS p ON p.INSTANCEID LIKE 'claim-%'"
				+ " AND p.AUDITTIMESTAMP >= b.BATCH_BEGIN AND p.AUDITTIMESTAMP < b.BATCH_END GROUP BY b.BATCH_BEGIN").split(";");
		// Seven claim process rows at no more than 2 per batch need at least ceil(7/2) = 4
		// batches.
		assertTrue(counts.length >= 4);
		for (String n : counts)
			assertTrue(Integer.parseInt(n) <= 2, n);
	}

	@Test
	void transformAndLoadBuildsTheDimensionsAndAccumulatingFacts() throws Exception {
		run("extract", "transformAndLoad");
		// The model dimension counts its steps by kind: 4 steps = 1 workflow step + 3 automatic
		// steps.
		assertEquals("Claims|4|1|3|2|Administrator", rows("SELECT m.MODEL_NAME, m.STEP_QTY, m.WF_STEP_QTY, m.AUTO_STEP_QTY, m.LOGC_SRVR_QTY,"
				+ " u.USER_NAME FROM RPT_MODEL_DIM m, RPT_USER_DIM u WHERE m.PROCESS_KEY = 'mart/Claims' AND u.USER_RID = m.MODEL_USER_RID"));
		// There is one row per instance iteration, so claim-2 appears twice. Step counts add up:
		// for claim-1, 3 = 1 workflow + 2 automatic, and for claim-3, 1 = 1 + 0.
		assertEquals("claim-1|1|C-100|2|83700000|null|3|1|2;claim-2|1|C-200|4|null|75900000|2|1|1;claim-2|2|C-200|2|900000|null|1|0|1;"
				+ "claim-3|1|C-300|1|null|null|1|1|0", rows("SELECT INST_ID, INST_ITER, CUSTOM_ID, STATUS, COMP_DUR, FAIL_DUR, INST_STEP_INST_QTY,"
				+ " INST_WF_STEP_INST_QTY, INST_AUTO_STEP_INST_QTY FROM RPT_INST_ACCUM_FACT WHERE INST_ID LIKE 'claim-%' ORDER BY 1, 2"));
		// the review of claim-1: who did it, in which role, on which server, how long it took
		assertEquals("Review|bob|Reviewers|is1|82500000", rows("SELECT d.STEP_NAME, u.USER_NAME, r.ROLE_NAME, f.STEP_PHYS_SRVR, f.STEP_COMP_DUR"
				+ " FROM RPT_STEP_ACCUM_FACT f, RPT_STEP_DIM d, RPT_USER_DIM u, RPT_ROLE_DIM r WHERE f.INST_ID = 'claim-1' AND f.STEP_ID = 'C2'"
				+ " AND d.STEP_RID = f.STEP_RID AND u.USER_RID = f.USER_RID AND r.ROLE_RID = f.ROLE_RID"));
		// Ordering by TRANSITION_EPOCH gives the path in time order, each target being the next
		// source.
		assertEquals("Claim in|Review;Review|Pay;Pay|Done", rows("SELECT s.STEP_NAME, t.STEP_NAME FROM RPT_TRANSITION_FACT f, RPT_STEP_DIM s,"
				+ " RPT_STEP_DIM t WHERE f.INST_ID = 'claim-1' AND s.STEP_RID = f.SOURCE_STEP_RID AND t.STEP_RID = f.TARGET_STEP_RID"
				+ " ORDER BY f.TRANSITION_EPOCH"));
		// the batches done are deleted with their staged rows
		assertEquals("0|0|0", staged());
		// Together with the empty staging, this shows a loaded batch is removed from the driver.
		assertEquals("0", rows("SELECT COUNT(*) FROM RPT_BATCH_DRIVER"));
	}

	@Test
	void aggregateDayCountsTheMilestonesOfTheCompleteDays() throws Exception {
		run("extract", "transformAndLoad", "aggregateDay");
		assertEquals(ALL_CLAIM_DAYS, rows(CLAIM_DAYS));
		// LAST_DAYAGG_DATE_RID equals TODAY, while the latest aggregated day in CLAIM_DAYS is -1.
		assertEquals("" + TODAY, rows("SELECT LAST_DAYAGG_DATE_RID FROM RPT_LAST_RUN"));
		// the reviews by user: started on one day, completed on the next
		assertEquals("bob|-3|1|0|null;bob|-2|0|1|82500000;carol|-2|1|0|null;carol|-1|0|1|75300000", rows("SELECT u.USER_NAME, a.DATE_RID - "
				+ TODAY + ", a.STARTED, a.COMPLETED, a.SUM_DUR FROM RPT_STEP_DAY_AGG a, RPT_USER_DIM u, RPT_MODEL_DIM m WHERE u.USER_RID = a.USER_RID"
				+ " AND m.MODEL_RID = a.MODEL_RID AND m.PROCESS_KEY = 'mart/Claims' ORDER BY 1, 2"));
	}

	@Test
	void populateProcessDataMartLoadsWhatIsNewAndCountsNothingTwice() throws Exception {
		// One hour (3600000 ms) into yesterday's UTC day; e.g. TODAY = 20000 gives 19999 *
		// 86400000 + 3600000.
		long start = (TODAY - 1) * 86400000L + 3600000L;
		// Adds a Late model whose single instance late-1 has only a started row (status 1) at
		// start, apart from the claims script.
		TestDatabase.execute("INSERT INTO WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, TYPE, ENABLED, TRACKINGENABLED,"
				+ " INSTANCELOGGING, STOPCOUNT, SINGLESTOP, DEPLOYMENTTIME, THRESHOLD_NUMBER) VALUES ('mart/Late', '1', 1, 'Late', 1, 1, 1, 0, 1, 1, 0, 10);\n"
				+ "INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS) VALUES ('late-1', 1, 'mart/Late', '1', 1);\n"
				+ "INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP) VALUES ('late-1', 1,"
				+ " 'mart/Late', '1', 1, " + start + ")");
		// The LEFT JOIN keeps the fact row when the model has no day aggregate yet; it matches on
		// model only, giving one row per aggregated day of the Late model.
		String late = "SELECT f.STATUS, f.COMP_DUR, a.DATE_RID - " + TODAY + ", a.STARTED, a.COMPLETED FROM RPT_INST_ACCUM_FACT f"
				+ " LEFT JOIN RPT_INST_DAY_AGG a ON a.MODEL_RID = f.MODEL_RID WHERE f.INST_ID = 'late-1'";
		// Step facts, transition facts and remaining batches; 0 batches after a run means every
		// batch was loaded and removed.
		String claims = "SELECT (SELECT COUNT(*) FROM RPT_STEP_ACCUM_FACT WHERE INST_ID LIKE 'claim-%'),"
				+ " (SELECT COUNT(*) FROM RPT_TRANSITION_FACT WHERE INST_ID LIKE 'claim-%'), (SELECT COUNT(*) FROM RPT_BATCH_DRIVER)";
		run("populateProcessDataMart");
		assertEquals(ALL_CLAIM_DAYS, rows(CLAIM_DAYS));
		// After the first run late-1 counts as started on day -1 but not completed, so COMP_DUR is
		// null.
		assertEquals("1|null|-1|1|0", rows(late));
		// nothing new
		run("populateProcessDataMart");
		// A second run with no new audit rows must leave the aggregates and the fact counts as
		// they were.
		assertEquals(ALL_CLAIM_DAYS, rows(CLAIM_DAYS));
		assertEquals("1|null|-1|1|0", rows(late));
		assertEquals("7|5|0", rows(claims));
		// late-1 completes after the last extract (today, which is not aggregated yet)
		long done = Long.parseLong(rows("SELECT LAST_EXTRACT_EPOCH FROM RPT_LAST_RUN")) + 1;
		TestDatabase.execute("INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)"
				+ " VALUES ('late-1', 1, 'mart/Late', '1', 2, " + done + ")");
		// Lets the clock move past done before the next run extracts again.
		Thread.sleep(5);
		run("populateProcessDataMart");
		// COMP_DUR is the time from the started row to the completed row, done - start, while day
		// -1 still shows 1 started and 0 completed.
		assertEquals("2|" + (done - start) + "|-1|1|0", rows(late));
		assertEquals(ALL_CLAIM_DAYS, rows(CLAIM_DAYS));
		assertEquals("7|5|0", rows(claims));
	}

	@Test
	void aStepThatFailsRollsBackAndItsBatchesAreDoneByTheNextRun() throws Exception {
		// Renaming the transition staging table makes the extract's copy fail. The name is
		// restored in finally, so later tests find the table even if the assertion fails.
		TestDatabase.execute("ALTER TABLE RPT_STG_STEP_TRANSITION RENAME TO RPT_STG_OFF");
		try {
			assertThrows(Exception.class, () -> run("extract"));
		} finally {
			TestDatabase.execute("ALTER TABLE RPT_STG_OFF RENAME TO RPT_STG_STEP_TRANSITION");
		}
		// the batch made is kept, its copy rolled back; the next extract copies it and adds the time since
		assertEquals("1|0", rows("SELECT COUNT(*), MAX(COPY_RUNTIME_DATA) FROM RPT_BATCH_DRIVER"));
		assertEquals("0|0|0", staged());
		run("extract");
		assertEquals("7|13|5", staged());
		// The retry copies the kept batch and adds one more for the time since, both flagged 1,
		// hence "2|2".
		assertEquals("2|2", rows("SELECT COUNT(*), SUM(COPY_RUNTIME_DATA) FROM RPT_BATCH_DRIVER"));

		// Without the transition fact table, transformAndLoad fails after the dimensions are
		// staged.
		TestDatabase.execute("ALTER TABLE RPT_TRANSITION_FACT RENAME TO RPT_TRANSITION_OFF");
		try {
			assertThrows(Exception.class, () -> run("transformAndLoad"));
		} finally {
			TestDatabase.execute("ALTER TABLE RPT_TRANSITION_OFF RENAME TO RPT_TRANSITION_FACT");
		}
		// the dimensions of both batches are committed, the step facts of the failed batch rolled back
		assertEquals("2|0", rows("SELECT SUM(STAGE_METADATA), SUM(UPDATE_STEP_ACCUM) FROM RPT_BATCH_DRIVER"));
		assertEquals("1|0", rows("SELECT (SELECT COUNT(*) FROM RPT_MODEL_DIM WHERE PROCESS_KEY = 'mart/Claims'),"
				+ " (SELECT COUNT(*) FROM RPT_STEP_ACCUM_FACT WHERE INST_ID LIKE 'claim-%')"));
		run("transformAndLoad");
		// After the retry there is still one model row, not two, plus 7 step facts and 4 instance
		// facts (claim-1, two of claim-2, claim-3), and no batches left.
		assertEquals("1|7|4|0", rows("SELECT (SELECT COUNT(*) FROM RPT_MODEL_DIM WHERE PROCESS_KEY = 'mart/Claims'),"
				+ " (SELECT COUNT(*) FROM RPT_STEP_ACCUM_FACT WHERE INST_ID LIKE 'claim-%'),"
				+ " (SELECT COUNT(*) FROM RPT_INST_ACCUM_FACT WHERE INST_ID LIKE 'claim-%'), (SELECT COUNT(*) FROM RPT_BATCH_DRIVER)"));
	}

	@Test
	void theLastRunKeepsWhereExtractAndAggregationStopped() throws Exception {
		// String.valueOf keeps a null message from throwing in contains, so such a case fails as
		// an assertion.
		Exception e = assertThrows(Exception.class, () -> run("aggregateDay"));
		assertTrue(String.valueOf(e.getMessage()).contains("no last run info!"), e.getMessage());
		run("extract");
		String first = rows("SELECT LAST_EXTRACT_EPOCH FROM RPT_LAST_RUN");
		Thread.sleep(5);
		run("extract");
		// the second extract takes only the time since the first
		assertEquals("0;" + first, rows("SELECT BATCH_BEGIN FROM RPT_BATCH_DRIVER ORDER BY 1"));
		assertTrue(Long.parseLong(rows("SELECT LAST_EXTRACT_EPOCH FROM RPT_LAST_RUN")) > Long.parseLong(first));
		// The second window holds no claim rows, so nothing is staged twice.
		assertEquals("7|13|5", staged());
	}

	@Test
	void daysAreAggregatedOnceTheirBatchesAreLoadedAndNeverTwice() throws Exception {
		run("extract", "transformAndLoad");
		// a batch of day -1 not loaded yet holds the aggregation back to the days before
		long dayBefore = (TODAY - 1) * 86400000L;
		// A batch one to two minutes into day -1, copied, staged and step-loaded but with
		// UPDATE_INST_ACCUM 0, so it is not fully loaded.
		TestDatabase.execute("INSERT INTO RPT_BATCH_DRIVER (BATCH_BEGIN, BATCH_END, COPY_RUNTIME_DATA, STAGE_METADATA, UPDATE_STEP_ACCUM,"
				+ " UPDATE_INST_ACCUM) VALUES (" + (dayBefore + 60000) + ", " + (dayBefore + 120000) + ", 1, 1, 1, 0)");
		run("aggregateDay");
		// Only days -3 and -2 are aggregated, and the last run stops at TODAY - 1.
		assertEquals("-3|1|0|0|0|null;-2|1|1|0|0|83700000", rows(CLAIM_DAYS));
		assertEquals("" + (TODAY - 1), rows("SELECT LAST_DAYAGG_DATE_RID FROM RPT_LAST_RUN"));
		// With the unfinished batch gone, day -1 can be aggregated.
		TestDatabase.execute("DELETE FROM RPT_BATCH_DRIVER");
		run("aggregateDay");
		assertEquals(ALL_CLAIM_DAYS, rows(CLAIM_DAYS));
		// days aggregated again (after the last run was lost) replace their rows
		TestDatabase.execute("UPDATE RPT_LAST_RUN SET LAST_DAYAGG_DATE_RID = NULL");
		// Nulling LAST_DAYAGG_DATE_RID makes aggregateDay redo every day; the unchanged result
		// shows rows are replaced, not added.
		run("aggregateDay");
		assertEquals(ALL_CLAIM_DAYS, rows(CLAIM_DAYS));
	}
}
