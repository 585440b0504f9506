package com.wm.monitor.db;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

/**
 * Class: ArchiveAccess.java
 * Package: com.wm.monitor.db.ArchiveAccess
 * The archive database (functional alias Archiving): the archive jobs, their operation parameters
 * (OPERATION_PARAMETER), status (OPERATION_CONTROL), error log (OPERATION_LOG) and results
 * (ARCHIVE_RESULT), and the archive copies of the audit tables, all in the schema the alias works
 * in. A job reads the audit tables of the same database in the schemas the parameters
 * PROCESS_SCHEMA and ISCORE_SCHEMA name. It takes the ids older than the cutoff in batches
 * (WMBATCH_DRIVER) of the size given or of COMMIT_SIZE, and for each batch copies the rows (action
 * ARCHIVE) and deletes them in one transaction. Like a procedure of the database, a job records a
 * failure (the batch rolled back, the log entry, status ERROR) instead of throwing it; the times
 * the tables keep are milliseconds.
 */
public class ArchiveAccess extends ArcAccessBase {
	private static final String OPERATION = "MONITOR_ARCHIVE";
	/** The ids of the batch. */
	private static final String BATCH = " IN (SELECT ID FROM WMBATCH_DRIVER)";
	/** Archive jobs running in this server now. */
	private static final AtomicInteger running = new AtomicInteger();

	/** A SQLException when no connection can be made for Archiving. */
	public ArchiveAccess() throws SQLException {
		super("Archiving");
	}

	public DataSource getDataSource() {
		return ds;
	}

	/** Runs a statement made on the data source (its values bound); the number of rows it changed. */
	public int execUpdate(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

	/** The rows a query gives, at most maxRows (0: all); the times of *_DATE and *_DT columns as time strings. */
	public BasicList getList(String sql, int maxRows) throws SQLException {
		return times(getList(sql, new ArrayList<Object>(), maxRows, null));
	}

	/**
	 * Archives (ARCHIVE) or deletes (DELETE) the process instances whose latest audit row is
	 * older than the cutoff, whose status the criterion takes (PROCESS_STATUS_CRITERIA when none
	 * is given) and, when models are given, of those models: their audit rows, steps, logged
	 * fields, errors, actions, transitions and activity logs, and the services their steps ran.
	 */
	public void processArchive(String days, long cutoffDate, String action, String status, String batchStr, String[] modelIds)
			throws SQLException {
		job("processArchive", () -> {
			long cutoff = cutoff(days, cutoffDate, "PROCESS_DAYS_TO_RETAIN");
			String p = schema("PROCESS_SCHEMA"), i = schema("ISCORE_SCHEMA");
			List<Object> values = new ArrayList<Object>();
			// A status given wins over PROCESS_STATUS_CRITERIA.
			StringBuilder keys = new StringBuilder(oldInstances(p, cutoff, isGiven(status) ? status : parameter("PROCESS_STATUS_CRITERIA"), values));
			// n marks where the keys query's own values end; the model ids follow, as their
			// condition is appended after its text. Blank ids are skipped, and with none left no
			// PROCESSKEY condition is added: ids {"A", "", "B"} add two values.
			int n = values.size();
			for (int k = 0; modelIds != null && k < modelIds.length; k++)
				if (isGiven(modelIds[k]))
					values.add(modelIds[k]);
			if (values.size() > n)
				keys.append(" AND PROCESSKEY IN (").append(marks(values.size() - n)).append(")");
			String steps = "(SELECT CONTEXTID FROM " + p + "PRA_PROCESS_STEP WHERE INSTANCEID" + BATCH + ")";
			String services = "CONTEXTID IN (SELECT CONTEXTID FROM " + i + "WMSERVICE WHERE ROOTCONTEXTID IN " + steps + ")";
			String instances = "INSTANCEID" + BATCH;
			// Order matters: the service parts read WMSERVICE, and WMSERVICE and the services
			// condition read PRA_PROCESS_STEP, so each table comes before the one its condition
			// reads.
			Part[] parts = { new Part(i, "WMERROR", services), new Part(i, "WMSERVICEACTIVITYLOG", services),
					new Part(i, "WMSERVICECUSTOMFLDS", services), new Part(i, "WMSERVICECONTROL", services),
					new Part(i, "WMSERVICE", "ROOTCONTEXTID IN " + steps), new Part(p, "PRA_STEP_MESSAGE", "ROOTINSTANCEID" + BATCH),
					new Part(p, "PRA_STEP_LOGGED_FIELD", instances), new Part(p, "PRA_STEP_LOOP_LOGGED_FIELD", instances),
					new Part(p, "PRA_STEP_ACTIVITY_LOG", instances), new Part(p, "PRA_ERROR", instances),
					new Part(p, "WMPROCESSERROR", instances), new Part(p, "PRA_PROCESS_ACTION", instances),
					new Part(p, "PRA_STEP_TRANSITION", instances), new Part(p, "PRA_PROCESS_STEP_LOOP", instances),
					new Part(p, "PRA_PROCESS_STEP", instances), new Part(p, "PRA_PROCESS", instances),
					new Part(p, "PRA_PROCESS_RECENT", instances) };
			// No once parts: all process rows go by batch.
			batches("PROCESS", action, cutoff, batchStr, keys.toString(), values, parts, new Part[0]);
		});
	}

	/**
	 * Archives or deletes the services under the top-level services whose latest row has a status
	 * the criterion (codes separated by commas) takes and none of whose services has a row at or
	 * after the cutoff: their rows, errors, activity logs, custom fields and control actions.
	 */
	public void serviceArchive(String days, long cutoffDate, String action, String status, String batchStr) throws SQLException {
		job("serviceArchive", () -> {
			long cutoff = cutoff(days, cutoffDate, "SERVICE_DAYS_TO_RETAIN");
			String i = schema("ISCORE_SCHEMA");
			List<Object> values = new ArrayList<Object>();
			String keys = oldServiceRoots(i, cutoff, status, values);
			// Reads WMSERVICE, so WMSERVICE is the last part.
			String contexts = "CONTEXTID IN (SELECT CONTEXTID FROM " + i + "WMSERVICE WHERE ROOTCONTEXTID" + BATCH + ")";
			Part[] parts = { new Part(i, "WMERROR", contexts), new Part(i, "WMSERVICEACTIVITYLOG", contexts),
					new Part(i, "WMSERVICECUSTOMFLDS", contexts), new Part(i, "WMSERVICECONTROL", contexts),
					new Part(i, "WMSERVICE", "ROOTCONTEXTID" + BATCH) };
			batches("SERVICE", action, cutoff, batchStr, keys, values, parts, new Part[0]);
		});
	}

	/** Archives or deletes the documents none of whose rows is at or after the cutoff, with their control actions. */
	public void documentArchive(String days, long cutoffDate, String action, String batchStr) throws SQLException {
		job("documentArchive", () -> {
			long cutoff = cutoff(days, cutoffDate, "DOCUMENT_DAYS_TO_RETAIN");
			String p = schema("PROCESS_SCHEMA"), i = schema("ISCORE_SCHEMA");
			List<Object> values = new ArrayList<Object>();
			String keys = oldDocuments(i, cutoff, values);
			Part[] parts = { new Part(p, "WMDOCUMENTCONTROL", "DOCUMENTID" + BATCH), new Part(i, "WMDOCUMENT", "DOCUMENTID" + BATCH) };
			batches("DOCUMENT", action, cutoff, batchStr, keys, values, parts, new Part[0]);
		});
	}

	/**
	 * Archives or deletes the server's own audit data older than the cutoff: the errors and
	 * activity log entries of contexts no audited service has (in batches of contexts), then
	 * sessions, transactions in and out, security events and the errors without a context.
	 */
	public void serverArchive(String days, long cutoffDate, String action, String batchStr) throws SQLException {
		job("serverArchive", () -> {
			long cutoff = cutoff(days, cutoffDate, "SERVERDATA_DAYS_TO_RETAIN");
			String i = schema("ISCORE_SCHEMA");
			Long c = Long.valueOf(cutoff);
			List<Object> values = new ArrayList<Object>();
			// Here the contexts are selected with the cutoff bound.
			String keys = topLevelContexts(i, c, values);
			String older = "AUDITTIMESTAMP < ?";
			// The batch parts carry the cutoff too, so rows of a batch's context at or after it
			// stay.
			Part[] parts = { new Part(i, "WMERROR", "CONTEXTID" + BATCH + " AND " + older, c),
					new Part(i, "WMSERVICEACTIVITYLOG", "CONTEXTID" + BATCH + " AND " + older, c) };
			// Not batched: run once after the batches, and committed together with the status
			// COMPLETED.
			Part[] once = { new Part(i, "WMSESSION", older, c), new Part(i, "WMTXIN", older, c), new Part(i, "WMTXOUT", older, c),
					new Part(i, "WMSECURITY", older, c), new Part(i, "WMERROR", "CONTEXTID IS NULL AND " + older, c) };
			batches("SERVER", action, cutoff, batchStr, keys, values, parts, once);
		});
	}

	/** The status of the archive operation, "" when it has none. */
	public String getOperationStatusValue() throws SQLException {
		BasicList bl = getArchiveStatus();
		// Only the first row counts; a null status reads as "".
		return bl.next() && bl.getRow()[0] != null ? bl.getRow()[0].toString() : "";
	}

	/** 1 while an archive job runs in this server, else 0. */
	public int getArchiveJobStatus() {
		// A static counter, so only jobs run by this server are seen.
		return running.get() > 0 ? 1 : 0;
	}

	/** Marks the status EXECUTING of a job that no longer runs as ERROR, with a log entry. */
	public void updateExecutingArchiveJob() throws SQLException {
		Long now = Long.valueOf(System.currentTimeMillis());
		// Changes and logs nothing when no row is EXECUTING. The entry has RTN_STATUS_CD 1, so
		// getArchiveError lists it.
		if (execUpdate("UPDATE OPERATION_CONTROL SET OPERATION_STATUS = 'ERROR', UPDATE_DATE = ? WHERE OPERATION_CD = ?"
				+ " AND OPERATION_NAME = ? AND OPERATION_STATUS = 'EXECUTING'", now, OPERATION, OPERATION) > 0)
			execUpdate(LOG, OPERATION, "updateExecutingArchiveJob", Integer.valueOf(1), "The archive job ended without completing.", now);
	}

	/** The status of the archive operation (OPERATION_STATUS) and the time it was set (UPDATE_DATE). */
	public BasicList getArchiveStatus() throws SQLException {
		return times(getList("SELECT OPERATION_STATUS, UPDATE_DATE FROM OPERATION_CONTROL WHERE OPERATION_CD = ? AND OPERATION_NAME = ?",
				OPERATION, OPERATION));
	}

	/** The error log entries of the archive operation, newest first (EVENT_TEXT is the fifth column). */
	public BasicList getArchiveError() throws SQLException {
		// RTN_STATUS_CD > 0 keeps only failures.
		return times(getList("SELECT LOG_ID, OPERATION_CD, PROCEDURE_NAME, RTN_STATUS_CD, EVENT_TEXT, CTRL_INSERT_DT FROM OPERATION_LOG"
				+ " WHERE OPERATION_CD = ? AND RTN_STATUS_CD > 0 ORDER BY LOG_ID DESC", OPERATION));
	}

	/** The rows each job that ended at or after the time moved or deleted, table by table, newest job first. */
	public BasicList getArchiveResults(long startDate) throws SQLException {
		return times(getList("SELECT ARCHIVE_TYPE, ARCHIVE_ACTION, TABLE_NAME, ROW_COUNT, CUTOFF_DATE, START_DATE, END_DATE"
				+ " FROM ARCHIVE_RESULT WHERE END_DATE >= ? ORDER BY END_DATE DESC, ARCHIVE_TYPE, TABLE_NAME", Long.valueOf(startDate)));
	}

	// ---------------------------------------------------------------- the jobs

	private static final String LOG = "INSERT INTO OPERATION_LOG (LOG_ID, OPERATION_CD, PROCEDURE_NAME, RTN_STATUS_CD, EVENT_TEXT,"
			+ " CTRL_INSERT_DT) SELECT COALESCE(MAX(LOG_ID), 0) + 1, ?, ?, ?, ?, ? FROM OPERATION_LOG";

	private interface Job {
		void run() throws Exception;
	}

	/** A table of a job: its schema, its name, the condition selecting a batch's rows and the condition's further values. */
	private static final class Part {
		final String schema, table, where;
		final Object[] values;

		Part(String schema, String table, String where, Object... values) {
			this.schema = schema;
			this.table = table;
			this.where = where;
			this.values = values;
		}
	}

	/** Runs a job with the status EXECUTING, then COMPLETED; a failure is logged and leaves the status ERROR. */
	private void job(String name, Job job) throws SQLException {
		// Raised before anything else and lowered in finally, so getArchiveJobStatus shows 1
		// exactly while a job is inside this method.
		running.incrementAndGet();
		try {
			setStatus("EXECUTING");
			// Committed at once, so other sessions see EXECUTING while the batches run.
			commit();
			job.run();
			setStatus("COMPLETED");
			commit();
		} catch (Exception e) {
			Debug.logError(305, 119, name + ": " + e);
			// Undoes only the batch in progress; batches committed before stay moved, and no
			// ARCHIVE_RESULT rows are written for them.
			rollback();
			try {
				update(LOG, OPERATION, name, Integer.valueOf(1), e.toString(), Long.valueOf(System.currentTimeMillis()));
				setStatus("ERROR");
				commit();
			} catch (SQLException e2) {
				// Only when recording the failure fails does a job throw; the connection is then
				// dropped rather than given back.
				rollbackAndRemoveConnection();
				throw e2;
			}
		} finally {
			running.decrementAndGet();
			// The connection is released after every run, also after a throw.
			releaseConnection();
		}
	}

	/**
	 * Takes the ids the keys query selects in batches and moves (ARCHIVE) or deletes (DELETE) the
	 * rows of the parts for each, one transaction a batch; then the rows of the once parts; and
	 * records the rows taken from each table.
	 */
	private void batches(String type, String action, long cutoff, String batchStr, String keys, List<Object> values, Part[] parts,
			Part[] once) throws SQLException {
		// Checked inside the job, so a wrong action is recorded as ERROR before anything is moved.
		if (!"ARCHIVE".equals(action) && !"DELETE".equals(action))
			throw new SQLException("The archive action is ARCHIVE or DELETE, not " + action);
		boolean archive = "ARCHIVE".equals(action);
		int batch = batchSize(batchStr);
		Long start = Long.valueOf(System.currentTimeMillis());
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		List<Object> v = new ArrayList<Object>(values);
		// The LIMIT value comes last, after the keys query's own values; batch 0 takes all ids at
		// once.
		v.add(Integer.valueOf(batch > 0 ? batch : Integer.MAX_VALUE));
		// Emptied first, so the first batch holds only what the keys query gives.
		update("DELETE FROM WMBATCH_DRIVER");
		// a batch whose rows are all gone already would come again: stop there
		while (update("INSERT INTO WMBATCH_DRIVER (ID) " + keys + " ORDER BY 1 LIMIT ?", v.toArray()) > 0 && move(archive, parts, counts) > 0) {
			// Emptied before the commit, so every committed state leaves the batch table empty.
			update("DELETE FROM WMBATCH_DRIVER");
			commit();
		}
		update("DELETE FROM WMBATCH_DRIVER");
		// No commit here: the once rows and ARCHIVE_RESULT are committed with COMPLETED in job.
		move(archive, once, counts);
		Long end = Long.valueOf(System.currentTimeMillis());
		// One row per table, summed over the batches; in serverArchive WMERROR is both a part and
		// a once part, so its two counts add up in one row.
		for (Map.Entry<String, Integer> e : counts.entrySet())
			update("INSERT INTO ARCHIVE_RESULT (ARCHIVE_TYPE, ARCHIVE_ACTION, TABLE_NAME, ROW_COUNT, CUTOFF_DATE, START_DATE, END_DATE)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", type, action, e.getKey(), e.getValue(), Long.valueOf(cutoff), start, end);
	}

	/** Copies (when archiving) and then deletes the rows of the parts; the number of rows deleted. */
	private int move(boolean archive, Part[] parts, Map<String, Integer> counts) throws SQLException {
		// All copies go first; with the same conditions they take the rows the deletes then
		// remove.
		if (archive)
			for (Part p : parts)
				copy(p.schema, "", p.table, p.where, p.values);
		int all = 0;
		for (Part p : parts) {
			// The counts are rows deleted, for ARCHIVE as for DELETE.
			int n = delete(p.schema, p.table, p.where, p.values);
			Integer before = counts.get(p.table);
			counts.put(p.table, Integer.valueOf((before == null ? 0 : before.intValue()) + n));
			all += n;
		}
		return all;
	}

	private void setStatus(String status) throws SQLException {
		update("UPDATE OPERATION_CONTROL SET OPERATION_STATUS = ?, UPDATE_DATE = ? WHERE OPERATION_CD = ? AND OPERATION_NAME = ?", status,
				Long.valueOf(System.currentTimeMillis()), OPERATION, OPERATION);
	}

	/** The cutoff: the date given (milliseconds, not 0), else days before now of the days given or of the parameter. */
	private long cutoff(String days, long cutoffDate, String retainParameter) throws SQLException {
		// 0 means none given, so the epoch itself cannot be a cutoff.
		if (cutoffDate != 0)
			return cutoffDate;
		String d = isGiven(days) ? days : parameter(retainParameter);
		if (!isGiven(d))
			throw new SQLException("No date, number of days or " + retainParameter + " to archive by");
		// A value that is not a whole number throws NumberFormatException, which job records as
		// ERROR.
		return MonitorUtil.createAgedDate(Long.parseLong(d.trim()));
	}

	/** The batch size given, else COMMIT_SIZE; 0 (one batch) when neither is a number above 0. */
	private int batchSize(String batchStr) throws SQLException {
		// The argument first, then COMMIT_SIZE: batchStr "0" with COMMIT_SIZE "500" gives 500, and
		// "abc" or "-5" falls through the same way.
		for (String s : new String[] { batchStr, parameter("COMMIT_SIZE") }) {
			try {
				if (isGiven(s) && Integer.parseInt(s.trim()) > 0)
					return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				// the next one counts
			}
		}
		return 0;
	}

	/** The qualifier ("name.") of the audit tables' schema a parameter names, never the archive's own. */
	private String schema(String parameter) throws SQLException {
		String s = parameter(parameter);
		// Only a plain identifier, as the name goes into the SQL text unbound; refusing the own
		// schema keeps the deletes off the tables the copies go to.
		if (s == null || !s.trim().matches("[A-Za-z_][A-Za-z0-9_]*") || s.trim().equalsIgnoreCase(ownSchema()))
			throw new SQLException(parameter + " does not name the schema of the audit tables: " + s);
		return s.trim() + ".";
	}

	/** The value of an operation parameter of the archive operation, null when unset. */
	private String parameter(String code) throws SQLException {
		BasicList bl = query("SELECT PARAMETER_VALUE FROM OPERATION_PARAMETER WHERE OPERATION_CD = ? AND PARAMETER_CD = ?", OPERATION, code);
		// First row only; null when the parameter has no row.
		return bl.next() ? (String) bl.getRow()[0] : null;
	}

	/** The list with the milliseconds of its *_DATE and *_DT columns as time strings (yyyy-MM-dd HH:mm:ss). */
	private static BasicList times(BasicList bl) {
		String[] f = bl.getFields();
		// A new formatter each call, as SimpleDateFormat is not thread-safe; it formats in the
		// JVM's default time zone.
		SimpleDateFormat fmt = new SimpleDateFormat(TIMESTRING_FORMAT);
		while (bl.next())
			for (int i = 0; i < f.length; i++)
				if ((f[i].endsWith("_DATE") || f[i].endsWith("_DT")) && bl.getRow()[i] instanceof Number)
					bl.getRow()[i] = fmt.format(new Date(((Number) bl.getRow()[i]).longValue()));
		// Rewound so the caller reads from the first row.
		bl.beforeFirst();
		return bl;
	}
}
