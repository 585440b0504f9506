/*
 * Checks the wm.monitor.manager statistics services against the shared test database, filled from
 * examples/manager.sql plus one retry iteration added here. Services are called by name with
 * alternating key/value inputs. Results are read either as a single count or as Table rows
 * flattened to strings. Rows whose first column does not look like this fixture's IDs are skipped,
 * because other test classes may leave their own rows in the same tables. The tests pin down three
 * rules: an iteration counts under its latest status, a sinceTime bound includes failures stamped
 * exactly at it, and missing required inputs raise ServiceException.
 */
package wm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.util.Table;
import com.wm.util.Values;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The manager statistics on the example claims (examples/manager.sql) and one of their own. */
class ManagerTest {
	/**
	 * T equals the first timestamp of the retry rows and is early enough that both expected
	 * failures fall after it.
	 */
	static final String M = "wm.monitor.manager:", CLAIM = "claims/Claim", T = "1772000000000";

	@BeforeAll
	static void fixture() throws Exception {
		TestDatabase.ensure();
		TestDatabase.execute(Files.readString(Path.of("examples/manager.sql")));
		// claims/Retry: retry-1 failed and went on in the same iteration (it ends completed)
		TestDatabase.execute("INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, STATUS, AUDITTIMESTAMP) VALUES"
				+ " ('retry-1', 1, 'claims/Retry', 1, 1772000000000), ('retry-1', 1, 'claims/Retry', 4, 1772000005000),"
				+ " ('retry-1', 1, 'claims/Retry', 2048, 1772000007000), ('retry-1', 1, 'claims/Retry', 2, 1772000009000)");
	}

	/**
	 * Invokes one manager service with the alternating key/value inputs and returns the single
	 * output under key, such as instanceCount.
	 */
	static Object count(String service, String key, Object... in) throws Exception {
		return ValuesEmulator.get(Services.invoke(M + service, in), key);
	}

	/** The rows of a Table output, as "col1/col2/..." of the columns given, rows of other tests left out. */
	static String rows(IData out, String table, String... columns) {
		StringBuilder sb = new StringBuilder();
		Table t = (Table) ValuesEmulator.get(out, table);
		// A missing Table yields an empty string; getTotalStepTime gives no Table for a model
		// without steps.
		for (int i = 0; t != null && i < t.getRowCount(); i++) {
			Values r = t.getRow(i);
			// Rows keyed by anything else come from other tests sharing the database and are left
			// out.
			if (!String.valueOf(r.get(columns[0])).matches("claim.*|pay-.*|retry-.*|C\\d|P\\d"))
				continue;
			for (int c = 0; c < columns.length; c++)
				sb.append(c > 0 ? "/" : sb.length() > 0 ? " " : "").append(r.get(columns[c]));
		}
		return sb.toString();
	}

	@Test
	void countInstanceIterationByStatus() throws Exception {
		assertEquals(2, count("countInstanceIterationByStatus", "instanceCount", "modelID", CLAIM, "status", "2"));
		assertEquals(0, count("countInstanceIterationByStatus", "instanceCount", "modelID", CLAIM, "status", "8"));
	}

	@Test
	void countStepIterationByStatus() throws Exception {
		assertEquals(2, count("countStepIterationByStatus", "stepCount", "modelID", CLAIM, "stepID", "C2", "status", "2"));
		assertEquals(0, count("countStepIterationByStatus", "stepCount", "modelID", "claims/None", "status", "2"));
	}

	@Test
	void getRecentFailedInstanceIterations() throws Exception {
		// Rows come newest first: pay-1 failed at 1772000310000, claim-1 at 1772000060000.
		assertEquals("pay-1/1/claim-3/1772000310000 claim-1/1/null/1772000060000", rows(Services.invoke(M + "getRecentFailedInstanceIterations",
				"sinceTime", T), "instanceIterations", "INSTANCEID", "INSTANCEITERATION", "IID", "TIME_SUBMIT"));
	}

	@Test
	void getRecentFailedStepIterations() throws Exception {
		assertEquals("pay-1/P1/1/claim-3/1772000310000 claim-1/C2/1/claim-1/1772000060000", rows(Services.invoke(M + "getRecentFailedStepIterations",
				"sinceTime", T), "stepIterations", "INSTANCEID", "STEPID", "INSTANCEITERATION", "IID", "TIME_SUBMIT"));
	}

	@Test
	void getTotalModelTime() throws Exception {
		// Retry's 9000 is the span of its four rows, from 1772000000000 to 1772000009000.
		assertEquals("claims/Claim/150000/Claim claims/Payout/60000/Payout claims/Retry/9000/null",
				rows(Services.invoke(M + "getTotalModelTime"), "modelTimes", "MODELID", "SUM_DURATION", "MODEL_NAME"));
	}

	@Test
	void getTotalStepTime() throws Exception {
		assertEquals("C1/30000/Register C2/119000/Assess", rows(Services.invoke(M + "getTotalStepTime", "modelID", CLAIM), "stepTimes", "STEPID", "SUM_DURATION", "STEP_NAME"));
		// An unknown model gives no stepTimes at all rather than an empty Table.
		assertEquals(null, ValuesEmulator.get(Services.invoke(M + "getTotalStepTime", "modelID", "claims/None"), "stepTimes"));
	}

	/** An iteration counts once, under the status of its latest row; no model, step or status counts all. */
	@Test
	void iterationsCountUnderTheirLatestStatus() throws Exception {
		// Pairs of status and expected count: status 1 counts 1, status 2 counts 2, status 4
		// counts 1.
		String[] byStatus = { "1", "1", "2", "2", "4", "1" }; // claim-3 runs; claim-1 failed once, then completed
		for (int i = 0; i < byStatus.length; i += 2)
			assertEquals(Integer.valueOf(byStatus[i + 1]), count("countInstanceIterationByStatus", "instanceCount", "modelID", CLAIM, "status", byStatus[i]));
		// Leaving status out counts every iteration of the model, 4 here.
		assertEquals(4, count("countInstanceIterationByStatus", "instanceCount", "modelID", CLAIM));
		// retry-1 has a row with status 4, but its latest row has status 2, so it counts only
		// under 2.
		assertEquals(0, count("countInstanceIterationByStatus", "instanceCount", "modelID", "claims/Retry", "status", "4"));
		assertEquals(1, count("countInstanceIterationByStatus", "instanceCount", "modelID", "claims/Retry", "status", "2"));
		assertEquals(3, count("countStepIterationByStatus", "stepCount", "modelID", CLAIM, "stepID", "C1"));
		assertEquals(4, count("countStepIterationByStatus", "stepCount", "modelID", CLAIM, "status", "2"));
		assertEquals(0, count("countStepIterationByStatus", "stepCount", "modelID", CLAIM, "stepID", "C2", "status", "1"));
		// Without modelID the step count spans all models.
		assertEquals(1, count("countStepIterationByStatus", "stepCount", "stepID", "P1", "status", "4"));
	}

	/** A failure at sinceTime is recent, one before it is not; an iteration that went on after failing is not failed. */
	@Test
	void recentFailuresAreThoseSinceTheTimeGiven() throws Exception {
		// claim-1's failure is stamped 1772000060000, so a sinceTime of exactly that includes it
		// and one millisecond more drops it.
		assertEquals("pay-1 claim-1", rows(Services.invoke(M + "getRecentFailedInstanceIterations", "sinceTime", "1772000060000"), "instanceIterations", "INSTANCEID"));
		assertEquals("pay-1", rows(Services.invoke(M + "getRecentFailedInstanceIterations", "sinceTime", "1772000060001"), "instanceIterations", "INSTANCEID"));
		assertEquals("pay-1/P1", rows(Services.invoke(M + "getRecentFailedStepIterations", "sinceTime", "1772000060001"), "stepIterations", "INSTANCEID", "STEPID"));
		// pay-1's failure at 1772000310000 is the latest, so nothing remains after it.
		assertEquals("", rows(Services.invoke(M + "getRecentFailedStepIterations", "sinceTime", "1772000310001"), "stepIterations", "INSTANCEID"));
		// sinceTime, and modelID for getTotalStepTime, are required; leaving them out fails the
		// call.
		assertThrows(ServiceException.class, () -> Services.invoke(M + "getRecentFailedInstanceIterations"));
		assertThrows(ServiceException.class, () -> Services.invoke(M + "getRecentFailedStepIterations"));
		assertThrows(ServiceException.class, () -> Services.invoke(M + "getTotalStepTime"));
	}
}
