package com.wm.monitor.db;

import com.wm.monitor.common.util.Debug;

import java.sql.SQLException;

/**
 * Class: AggregateAccess.java
 * Package: com.wm.monitor.db.AggregateAccess
 * The day aggregation of the process data mart: for each day of a range of date RIDs, per model
 * (and per step, user and role), the instances or steps started, completed and failed that day
 * (their milestone times in the accumulating facts) and the durations of those completed. Days
 * are aggregated once their audit data is loaded completely; a day aggregated again is first
 * deleted. Works in one transaction from its making.
 */
public class AggregateAccess extends AccessBase implements ReportingConstants {

	/** One row per milestone in the day range (alias e): model, day, started, completed, failed, resubmitted, duration. */
	private static final String INST_MILESTONES = "SELECT MODEL_RID, CAST(START_EPOCH / " + DAY_MILLIS + " AS INTEGER) DATE_RID,"
		+ " 1 STARTED, 0 COMPLETED, 0 FAILED, CASE WHEN INST_ITER > 1 THEN 1 ELSE 0 END RESUBMITTED, CAST(NULL AS BIGINT) DUR"
		+ " FROM RPT_INST_ACCUM_FACT WHERE START_EPOCH >= ? AND START_EPOCH < ?"
		+ " UNION ALL SELECT MODEL_RID, CAST(COMP_EPOCH / " + DAY_MILLIS + " AS INTEGER), 0, 1, 0, 0, COMP_DUR"
		+ " FROM RPT_INST_ACCUM_FACT WHERE COMP_EPOCH >= ? AND COMP_EPOCH < ?"
		+ " UNION ALL SELECT MODEL_RID, CAST(FAIL_EPOCH / " + DAY_MILLIS + " AS INTEGER), 0, 0, 1, 0, NULL"
		+ " FROM RPT_INST_ACCUM_FACT WHERE FAIL_EPOCH >= ? AND FAIL_EPOCH < ?";
	/**
	 * Each fact row gives up to three milestone rows, each on the day of its own epoch. An
	 * instance started on day 5 and completed on day 6 counts STARTED on 5 and COMPLETED on 6.
	 * MIN, MAX and SUM skip the NULL durations of start and fail rows, so they cover completions
	 * only and stay NULL on a day without one.
	 */
	private static final String AGGREGATE_INSTANCES = "INSERT INTO RPT_INST_DAY_AGG (MODEL_RID, DATE_RID, STARTED, COMPLETED, FAILED,"
		+ " RESUBMITTED, MIN_DUR, MAX_DUR, SUM_DUR) SELECT e.MODEL_RID, e.DATE_RID, SUM(e.STARTED), SUM(e.COMPLETED), SUM(e.FAILED),"
		+ " SUM(e.RESUBMITTED), MIN(e.DUR), MAX(e.DUR), SUM(e.DUR) FROM (" + INST_MILESTONES + ") e GROUP BY e.MODEL_RID, e.DATE_RID";

	private static final String STEP_COLS = "MODEL_RID, STEP_RID, USER_RID, ROLE_RID, ";
	private static final String STEP_MILESTONES = "SELECT " + STEP_COLS + "CAST(START_EPOCH / " + DAY_MILLIS + " AS INTEGER) DATE_RID,"
		+ " 1 STARTED, 0 COMPLETED, 0 FAILED, CAST(NULL AS BIGINT) DUR FROM RPT_STEP_ACCUM_FACT WHERE START_EPOCH >= ? AND START_EPOCH < ?"
		+ " UNION ALL SELECT " + STEP_COLS + "CAST(COMP_EPOCH / " + DAY_MILLIS + " AS INTEGER), 0, 1, 0, STEP_COMP_DUR"
		+ " FROM RPT_STEP_ACCUM_FACT WHERE COMP_EPOCH >= ? AND COMP_EPOCH < ?"
		+ " UNION ALL SELECT " + STEP_COLS + "CAST(FAIL_EPOCH / " + DAY_MILLIS + " AS INTEGER), 0, 0, 1, NULL"
		+ " FROM RPT_STEP_ACCUM_FACT WHERE FAIL_EPOCH >= ? AND FAIL_EPOCH < ?";
	/**
	 * Rows are grouped per model, step, user, role and day. Null RIDs form one group of their own.
	 */
	private static final String AGGREGATE_STEPS = "INSERT INTO RPT_STEP_DAY_AGG (" + STEP_COLS + "DATE_RID, STARTED, COMPLETED, FAILED,"
		+ " MIN_DUR, MAX_DUR, SUM_DUR) SELECT e.MODEL_RID, e.STEP_RID, e.USER_RID, e.ROLE_RID, e.DATE_RID, SUM(e.STARTED), SUM(e.COMPLETED),"
		+ " SUM(e.FAILED), MIN(e.DUR), MAX(e.DUR), SUM(e.DUR) FROM (" + STEP_MILESTONES + ") e"
		+ " GROUP BY e.MODEL_RID, e.STEP_RID, e.USER_RID, e.ROLE_RID, e.DATE_RID";

	public AggregateAccess() throws SQLException {
		super("ProcessAudit");
		// The deletes, the inserts and the RPT_LAST_RUN update share this transaction. The caller
		// commits and releases it.
		beginTransaction();
	}

	/** LAST_EXTRACT_EPOCH and LAST_DAYAGG_DATE_RID (the first day not aggregated yet); no row before the first extract. */
	public BasicList getLastRunInfo() throws SQLException {
		return getList("SELECT LAST_EXTRACT_EPOCH, LAST_DAYAGG_DATE_RID FROM RPT_LAST_RUN");
	}

	/** The begin of the oldest batch not completely transformed; 0 when there is none. */
	public Long getFirstIncompleteBatch() throws SQLException {
		BasicList bl = getList("SELECT MIN(BATCH_BEGIN) FROM RPT_BATCH_DRIVER WHERE UPDATE_INST_ACCUM <> 1");
		// MIN over no rows still gives one row, holding NULL. Both that and a missing row give 0.
		Object begin = bl.next() ? bl.getRow()[0] : null;
		return Long.valueOf(begin == null ? 0 : ((Number) begin).longValue());
	}

	/** The date RID of the day of a time: the days before it are complete. */
	public Integer getEndDateId(Long epoch) {
		// The division drops the part of the day: any time within day 19000 gives 19000, so an
		// aggregation ending there leaves out that day.
		return Integer.valueOf((int) (epoch.longValue() / DAY_MILLIS));
	}

	/** Aggregates the instance milestones of the days from begin up to (not including) end. */
	public void aggregateInstancesByDay(int begin, int end) throws SQLException {
		aggregate("RPT_INST_DAY_AGG", AGGREGATE_INSTANCES, begin, end);
	}

	/** Aggregates the step milestones of the days from begin up to (not including) end. */
	public void aggregateStepsByDay(int begin, int end) throws SQLException {
		aggregate("RPT_STEP_DAY_AGG", AGGREGATE_STEPS, begin, end);
	}

	private void aggregate(String table, String insert, int begin, int end) throws SQLException {
		// The days are deleted first, so aggregating them again replaces their rows. Because this
		// runs in the one transaction, a rollback brings the old rows back.
		execUpdate("DELETE FROM " + table + " WHERE DATE_RID >= ? AND DATE_RID < ?", Integer.valueOf(begin), Integer.valueOf(end));
		// The day RIDs [begin, end) become the epoch range [begin * DAY_MILLIS, end * DAY_MILLIS).
		// The pair is bound three times, once for each branch: start, completion, failure.
		Long from = Long.valueOf(begin * DAY_MILLIS), to = Long.valueOf(end * DAY_MILLIS);
		int n = execUpdate(insert, from, to, from, to, from, to);
		Debug.logDebugPlus(5, 0, 120, table + ": " + n + " rows for the days " + begin + " - " + end);
	}

	/** The days before end are aggregated. */
	public void updateLastRunTable(int end) throws SQLException {
		// There is no WHERE, so every row is set; with no row yet, nothing is.
		execUpdate("UPDATE RPT_LAST_RUN SET LAST_DAYAGG_DATE_RID = ?", Integer.valueOf(end));
	}
}
