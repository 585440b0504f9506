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
	public static final int DEFAULT_ETL_BATCH_SIZE = 100;

	/** Step types done by people (workflow, user task, manual task); the others are automatic. */
	public static final String WF_STEP_TYPES = "(7, 31, 32)";

	/** The batches not yet deleted, oldest first, with the flag of each step done for them. */
	public static final String BATCHES_QUERY = "SELECT BATCH_BEGIN, BATCH_END, COPY_RUNTIME_DATA, STAGE_METADATA,"
		+ " UPDATE_STEP_ACCUM, UPDATE_INST_ACCUM FROM RPT_BATCH_DRIVER ORDER BY BATCH_BEGIN";
}
