package com.wm.monitor.db;

/**
 * Class: ReportingConstants.java
 * Package: com.wm.monitor.db.ReportingConstants
 * Constants of the process data mart (schema/Reporting.sql, in the ProcessAudit database).
 *
 * Extract cuts the audit time not yet extracted into batches (RPT_BATCH_DRIVER) and copies the
 * audit rows of each into the staging tables (RPT_STG_*); transform builds the dimensions
 * (RPT_*_DIM), then the step and instance accumulating facts (one row per step or instance
 * iteration, its milestones filled in as its audit rows arrive) and the transition facts; the day
 * aggregation counts the milestones of the complete days (RPT_*_DAY_AGG). A date RID is the
 * number of days since 1970-01-01 (UTC): the audit time divided by DAY_MILLIS.
 */
public interface ReportingConstants {

	/** Milliseconds of a day: an audit time divided by this gives its date RID. */
	public static final long DAY_MILLIS = 86400000L;

	/** Setting of monitor.cnf: process audit rows per extract batch. */
	public static final String ETL_BATCH_SIZE_PROPERTY = "wm.monitor.etlBatchSize";
	/**
	 * A batch size in process audit rows, as read under ETL_BATCH_SIZE_PROPERTY.
	 */
	public static final int DEFAULT_ETL_BATCH_SIZE = 100;

	/** Step types done by people (workflow, user task, manual task); the others are automatic. */
	public static final String WF_STEP_TYPES = "(7, 31, 32)";

	/** The batches not yet deleted, oldest first, with the flag of each step done for them. */
	public static final String BATCHES_QUERY = "SELECT BATCH_BEGIN, BATCH_END, COPY_RUNTIME_DATA, STAGE_METADATA,"
		+ " UPDATE_STEP_ACCUM, UPDATE_INST_ACCUM FROM RPT_BATCH_DRIVER ORDER BY BATCH_BEGIN";

	/**
	 * The periods a report counts by (its aggregation): days, weeks (Monday to Sunday) or months,
	 * all in UTC as the date RIDs; any other code counts by day. A period's time id is its date
	 * RID, the weeks since Monday 1969-12-29, or year * 12 + month - 1.
	 */
	public static final int AGGREGATE_DAY = 1;
	/**
	 * Date RID 0 falls on a Thursday, three days after the Monday the weeks count from. So the
	 * week time id is (date RID + 3) / 7: date RID 4 gives week 1.
	 */
	public static final int AGGREGATE_WEEK = 2;
	/**
	 * The month time id grows by one per month and by 12 per year, so consecutive months have
	 * consecutive ids.
	 */
	public static final int AGGREGATE_MONTH = 3;

	/** The columns of a period of an instance summary (ws.monitor.report copies them by position). */
	public static final String[] INSTANCE_PERIOD_COLUMNS = { "TIMEID", "TIMEPERIOD", "STARTED", "COMPLETED", "FAILED", "CANCELED",
		"SUSPENDED", "RESUMED", "RESUBMITTED", "SUCCESSRATE", "MINDURATION", "MAXDURATION", "AVGDURATION" };
	/** The columns of a period of a step, user or role summary. */
	public static final String[] STEP_PERIOD_COLUMNS = { "TIMEID", "TIMEPERIOD", "STARTED", "COMPLETED", "FAILED", "SUCCESSRATE",
		"MINDURATION", "MAXDURATION", "AVGDURATION" };
	/** The columns before the periods in a user or role summary: who, in which step of which model. */
	public static final String[] USER_ROLE_COLUMNS = { "USER_RID", "USER_NAME", "ROLE_RID", "ROLE_NAME", "STEP_RID", "STEP_NAME",
		"MODEL_RID", "MODEL_NAME" };

	/** The model type code (TYPE of the process definition) of an integration process model. */
	public static final int MODEL_TYPE_INTEGRATION = 6;
}
