package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: ManagerAccess.java
 * Package: com.wm.monitor.db.ManagerAccess
 * The manager's statistics on the process audit tables (functional alias ProcessAudit): instance
 * and step iterations by status, the recently failed ones, and the time spent per model and step.
 *
 * An instance iteration is an INSTANCEID and INSTANCEITERATION of PRA_PROCESS, a step iteration an
 * INSTANCEID, INSTANCEITERATION, STEPID and STEPITERATION of PRA_PROCESS_STEP; a resubmitted
 * instance or step is a new iteration. An iteration has the status of its latest audit row, and
 * takes the time from its first audit row to its latest one. A step belongs to the model of its
 * instance.
 */
public class ManagerAccess extends AccessBase {

	/** The latest audit row of each instance iteration (alias p). */
	private static final String LATEST_INSTANCE_ROW =
		" p.AUDITTIMESTAMP = (SELECT MAX(p2.AUDITTIMESTAMP) FROM PRA_PROCESS p2"
		+ " WHERE p2.INSTANCEID = p.INSTANCEID AND p2.INSTANCEITERATION = p.INSTANCEITERATION)";
	/** The latest audit row of each step iteration (alias s). */
	private static final String LATEST_STEP_ROW =
		" s.AUDITTIMESTAMP = (SELECT MAX(s2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP s2 WHERE s2.INSTANCEID = s.INSTANCEID"
		+ " AND s2.INSTANCEITERATION = s.INSTANCEITERATION AND s2.STEPID = s.STEPID AND s2.STEPITERATION = s.STEPITERATION)";
	/** The steps (alias s) of the instances of the model given as a parameter. */
	private static final String STEP_OF_MODEL = " s.INSTANCEID IN (SELECT p.INSTANCEID FROM PRA_PROCESS p WHERE p.PROCESSKEY = ?)";

	public ManagerAccess() {
		super("ProcessAudit");
	}

	/**
	 * The number of instance iterations of a model (all models when modelID is null or empty)
	 * whose status is the one given (any status when it is 0).
	 */
	public int countInstanceIterationStatus(String modelID, int status) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// DISTINCT over the iteration keys counts an iteration once even when two of its audit
		// rows share the latest timestamp. The derived table needs the alias x.
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM (SELECT DISTINCT p.INSTANCEID, p.INSTANCEITERATION"
				+ " FROM PRA_PROCESS p WHERE" + LATEST_INSTANCE_ROW);
		if (modelID != null && modelID.length() > 0) {
			sql.append(" AND p.PROCESSKEY = ?");
			values.add(modelID);
		}
		// The status is tested on the latest row only, so an iteration counts under its current
		// status, not under one it held before.
		statusFilter(sql, values, "p", status);
		return count(sql.append(") x").toString(), values);
	}

	/**
	 * The number of step iterations of a step (all steps when stepID is null or empty) of a model
	 * (all models when modelID is null or empty) whose status is the one given (any status when
	 * it is 0).
	 */
	public int countStepIterationStatus(String modelID, String stepID, int status) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM (SELECT DISTINCT s.INSTANCEID, s.INSTANCEITERATION, s.STEPID,"
				+ " s.STEPITERATION FROM PRA_PROCESS_STEP s WHERE" + LATEST_STEP_ROW);
		if (modelID != null && modelID.length() > 0) {
			// Step rows carry no model, so the model is matched through the instances in
			// PRA_PROCESS.
			sql.append(" AND").append(STEP_OF_MODEL);
			values.add(modelID);
		}
		if (stepID != null && stepID.length() > 0) {
			sql.append(" AND s.STEPID = ?");
			values.add(stepID);
		}
		statusFilter(sql, values, "s", status);
		return count(sql.append(") x").toString(), values);
	}

	/**
	 * The instance iterations that failed at or after sinceTime (milliseconds), the latest failure
	 * first: IID (the parent instance, null for a top-level instance), INSTANCEID,
	 * INSTANCEITERATION, TIME_SUBMIT (the time of the failure).
	 */
	public BasicList getRecentFailedInstanceIterations(long sinceTime) throws SQLException {
		return getList("SELECT DISTINCT p.PARENTINSTANCEID IID, p.INSTANCEID, p.INSTANCEITERATION, p.AUDITTIMESTAMP TIME_SUBMIT"
				+ " FROM PRA_PROCESS p WHERE" + LATEST_INSTANCE_ROW + " AND p.STATUS = ? AND p.AUDITTIMESTAMP >= ?"
				+ " ORDER BY TIME_SUBMIT DESC, p.INSTANCEID, p.INSTANCEITERATION", STATUS_FAILED, sinceTime);
	}

	/**
	 * The step iterations that failed at or after sinceTime (milliseconds), the latest failure
	 * first: IID (the root instance), STEPID, INSTANCEID, INSTANCEITERATION, TIME_SUBMIT (the time
	 * of the failure).
	 */
	public BasicList getRecentFailedStepIterations(long sinceTime) throws SQLException {
		return getList("SELECT DISTINCT s.ROOTINSTANCEID IID, s.STEPID, s.INSTANCEID, s.INSTANCEITERATION, s.AUDITTIMESTAMP TIME_SUBMIT"
				+ " FROM PRA_PROCESS_STEP s WHERE" + LATEST_STEP_ROW + " AND s.STATUS = ? AND s.AUDITTIMESTAMP >= ?"
				+ " ORDER BY TIME_SUBMIT DESC, s.INSTANCEID, s.STEPID", STATUS_FAILED, sinceTime);
	}

	/**
	 * The time (milliseconds) the instance iterations of each model took together, by model:
	 * MODELID, SUM_DURATION, MODEL_NAME (the label of the model's latest deployment).
	 */
	public BasicList getTotalTimeByModel() throws SQLException {
		// An iteration lasts from its first to its latest audit row. With rows at 1000 and 4000 it
		// adds 3000, and with a single row it adds 0.
		return getList("SELECT t.PROCESSKEY MODELID, CAST(SUM(t.DURATION) AS BIGINT) SUM_DURATION,"
				+ " (SELECT d.PROCESSLABEL FROM WMPROCESSDEFINITION d WHERE d.PROCESSKEY = t.PROCESSKEY AND d.DEPLOYMENTVERSION ="
				+ " (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2 WHERE d2.PROCESSKEY = t.PROCESSKEY)) MODEL_NAME"
				+ " FROM (SELECT p.PROCESSKEY, MAX(p.AUDITTIMESTAMP) - MIN(p.AUDITTIMESTAMP) DURATION FROM PRA_PROCESS p"
				+ " GROUP BY p.PROCESSKEY, p.INSTANCEID, p.INSTANCEITERATION) t GROUP BY t.PROCESSKEY ORDER BY t.PROCESSKEY");
	}

	/**
	 * The time (milliseconds) the step iterations of each step of a model took together, by step:
	 * SUM_DURATION, STEPID, STEP_NAME (the label of the step in the latest deployment that has it).
	 */
	public BasicList getTotalTimeByStep(String modelID) throws SQLException {
		// The first ? is in STEP_NAME, which comes before the FROM holding STEP_OF_MODEL, so
		// modelID is passed twice in that order.
		return getList("SELECT CAST(SUM(t.DURATION) AS BIGINT) SUM_DURATION, t.STEPID,"
				+ " (SELECT sd.STEPLABEL FROM WMSTEPDEFINITION sd WHERE sd.PROCESSKEY = ? AND sd.STEPID = t.STEPID AND sd.DEPLOYMENTVERSION ="
				+ " (SELECT MAX(sd2.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION sd2 WHERE sd2.PROCESSKEY = sd.PROCESSKEY AND sd2.STEPID = sd.STEPID)) STEP_NAME"
				+ " FROM (SELECT s.STEPID, MAX(s.AUDITTIMESTAMP) - MIN(s.AUDITTIMESTAMP) DURATION FROM PRA_PROCESS_STEP s WHERE" + STEP_OF_MODEL
				+ " GROUP BY s.INSTANCEID, s.INSTANCEITERATION, s.STEPID, s.STEPITERATION) t GROUP BY t.STEPID ORDER BY t.STEPID",
				modelID, modelID);
	}

	private static void statusFilter(StringBuilder sql, List<Object> values, String alias, int status) {
		// Status 0 means no filter, so a status of 0 itself cannot be asked for.
		if (status != 0) {
			sql.append(" AND ").append(alias).append(".STATUS = ?");
			values.add(status);
		}
	}

	private int count(String sql, List<Object> values) throws SQLException {
		BasicList bl = getList(sql, values.toArray());
		// COUNT(*) always gives one row, so next() is not tested. Number is used because drivers
		// return COUNT as different numeric types.
		bl.next();
		return ((Number) bl.getRow()[0]).intValue();
	}
}
