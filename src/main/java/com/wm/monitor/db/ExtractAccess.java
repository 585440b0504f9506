package com.wm.monitor.db;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

import java.sql.SQLException;

/**
 * Class: ExtractAccess.java
 * Package: com.wm.monitor.db.ExtractAccess
 * The extract of the process data mart: cuts the audit time since the last extract into batches
 * and copies the audit rows of a batch into the staging tables. Works in one transaction from
 * its making; the caller commits after each step and releases the connection at the end.
 */
public class ExtractAccess extends AccessBase implements ReportingConstants {

	/**
	 * All three inserts take the rows with begin <= AUDITTIMESTAMP < end. This is the same
	 * half-open range as the batches, so a row is staged by exactly one batch.
	 */
	private static final String STAGE_PROCESS = "INSERT INTO RPT_STG_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION,"
		+ " PARENTINSTANCEID, PARENTINSTANCEITERATION, CUSTOMID, STATUS, AUDITTIMESTAMP)"
		+ " SELECT p.INSTANCEID, p.INSTANCEITERATION, p.PROCESSKEY, p.MODELVERSION, p.PARENTINSTANCEID, p.PARENTINSTANCEITERATION,"
		+ " (SELECT MAX(r.CUSTOMID) FROM PRA_PROCESS_RECENT r WHERE r.INSTANCEID = p.INSTANCEID), p.STATUS, p.AUDITTIMESTAMP"
		+ " FROM PRA_PROCESS p WHERE p.AUDITTIMESTAMP >= ? AND p.AUDITTIMESTAMP < ?";
	/** Step rows carry no process key: it comes from the instance, as does a missing model version. */
	private static final String STAGE_STEPS = "INSERT INTO RPT_STG_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION,"
		+ " STEPID, STEPITERATION, STATUS, USERNAME, ROLENAME, SERVERID, AUDITTIMESTAMP)"
		+ " SELECT s.INSTANCEID, s.INSTANCEITERATION, (SELECT MAX(r.PROCESSKEY) FROM PRA_PROCESS_RECENT r WHERE r.INSTANCEID = s.INSTANCEID),"
		+ " COALESCE(s.MODELVERSION, (SELECT MAX(r.MODELVERSION) FROM PRA_PROCESS_RECENT r WHERE r.INSTANCEID = s.INSTANCEID)),"
		+ " s.STEPID, s.STEPITERATION, s.STATUS, s.USERNAME, s.ROLENAME, s.SERVERID, s.AUDITTIMESTAMP"
		+ " FROM PRA_PROCESS_STEP s WHERE s.AUDITTIMESTAMP >= ? AND s.AUDITTIMESTAMP < ?";
	/**
	 * The process key and model version come from the recent instance rows. MAX gives one value
	 * when there are several rows and null when there is none.
	 */
	private static final String STAGE_TRANSITIONS = "INSERT INTO RPT_STG_STEP_TRANSITION (INSTANCEID, PROCESSKEY, MODELVERSION,"
		+ " SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP)"
		+ " SELECT t.INSTANCEID, (SELECT MAX(r.PROCESSKEY) FROM PRA_PROCESS_RECENT r WHERE r.INSTANCEID = t.INSTANCEID),"
		+ " (SELECT MAX(r.MODELVERSION) FROM PRA_PROCESS_RECENT r WHERE r.INSTANCEID = t.INSTANCEID),"
		+ " t.SOURCESTEPID, t.TARGETSTEPID, t.AUDITTIMESTAMP"
		+ " FROM PRA_STEP_TRANSITION t WHERE t.AUDITTIMESTAMP >= ? AND t.AUDITTIMESTAMP < ?";

	public ExtractAccess() throws SQLException {
		super("ProcessAudit");
		// The inserts and updates of every step run in this transaction until the caller commits.
		beginTransaction();
	}

	/**
	 * Cuts the audit time from the last extract up to now into batches of wm.monitor.etlBatchSize
	 * process audit rows (rows of one time stay in one batch; the last batch, which ends now, may
	 * hold fewer or none) and makes now the last extract time. The first extract starts at 0.
	 */
	public void makeBatches() throws SQLException {
		long begin = 0;
		BasicList last = getList("SELECT LAST_EXTRACT_EPOCH FROM RPT_LAST_RUN");
		// With no row yet, a row with 0 is inserted, so the UPDATE at the end has a row to change.
		if (!last.next())
			execUpdate("INSERT INTO RPT_LAST_RUN (LAST_EXTRACT_EPOCH) VALUES (?)", Long.valueOf(0));
		else if (last.getRow()[0] != null)
			begin = ((Number) last.getRow()[0]).longValue();
		long now = System.currentTimeMillis();
		// When the clock is behind the last extract, no batch is added and the stored time stays
		// as it was.
		if (now <= begin)
			return;
		int size = batchSize();
		BasicList times = getList("SELECT AUDITTIMESTAMP FROM PRA_PROCESS WHERE AUDITTIMESTAMP >= ? AND AUDITTIMESTAMP < ?"
				+ " ORDER BY AUDITTIMESTAMP", Long.valueOf(begin), Long.valueOf(now));
		int n = 0;
		while (times.next()) {
			long time = ((Number) times.getRow()[0]).longValue();
			// Example with size 2, times 1, 2, 3, 4, 5 and begin 0: the batches are [0,3) and
			// [3,5), then [5,now) holding 5. A batch ends at the time of the row that passes the
			// size, so every row of that time goes to the next batch. The check time > begin keeps
			// a cut off the current start, which would give the empty range [begin,begin).
			if (n >= size && time > begin) {
				addBatch(begin, time);
				begin = time;
				n = 0;
			}
			n++;
		}
		// The last batch always ends at now, even when it holds no rows.
		addBatch(begin, now);
		// The next extract starts at now. The ranges are half-open, so a row at now is taken once,
		// by that extract.
		execUpdate("UPDATE RPT_LAST_RUN SET LAST_EXTRACT_EPOCH = ?", Long.valueOf(now));
	}

	private void addBatch(long begin, long end) throws SQLException {
		Debug.logDebugPlus(5, 0, 120, "extract batch " + begin + " - " + end);
		execUpdate("INSERT INTO RPT_BATCH_DRIVER (BATCH_BEGIN, BATCH_END, COPY_RUNTIME_DATA, STAGE_METADATA, UPDATE_STEP_ACCUM,"
				+ " UPDATE_INST_ACCUM) VALUES (?, ?, 0, 0, 0, 0)", Long.valueOf(begin), Long.valueOf(end));
	}

	/** wm.monitor.etlBatchSize, DEFAULT_ETL_BATCH_SIZE when it is not set or not a positive number. */
	private static int batchSize() {
		String size = MonitorUtil.getMonitorProperty(ETL_BATCH_SIZE_PROPERTY);
		try {
			// A blank value also fails parsing. Zero and negative sizes fall back to the default.
			if (size != null && Integer.parseInt(size.trim()) > 0)
				return Integer.parseInt(size.trim());
		} catch (NumberFormatException e) {
			Debug.logDebugPlus(2, 0, 120, ETL_BATCH_SIZE_PROPERTY + " is not a number: " + size);
		}
		return DEFAULT_ETL_BATCH_SIZE;
	}

	public BasicList getBatches() throws SQLException {
		return getList(BATCHES_QUERY);
	}

	/** Copies the process, step and transition audit rows of the batch into the staging tables. */
	public void stageAllTables(long begin, long end) throws SQLException {
		Long b = Long.valueOf(begin), e = Long.valueOf(end);
		int n = execUpdate(STAGE_PROCESS, b, e);
		n += execUpdate(STAGE_STEPS, b, e);
		n += execUpdate(STAGE_TRANSITIONS, b, e);
		Debug.logDebugPlus(5, 0, 120, "extract staged " + n + " audit rows of " + begin + " - " + end);
	}

	/** Marks the batch as copied. */
	public void updateCopyRuntimeTables(long begin, long end) throws SQLException {
		// Matches the bounds exactly as addBatch wrote them.
		execUpdate("UPDATE RPT_BATCH_DRIVER SET COPY_RUNTIME_DATA = 1 WHERE BATCH_BEGIN = ? AND BATCH_END = ?",
				Long.valueOf(begin), Long.valueOf(end));
	}
}
