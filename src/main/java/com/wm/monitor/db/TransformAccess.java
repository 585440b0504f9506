package com.wm.monitor.db;

import com.wm.monitor.common.util.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: TransformAccess.java
 * Package: com.wm.monitor.db.TransformAccess
 * The transform and load of the process data mart, batch by batch from the staging tables: the
 * dimensions of the models, steps, users and roles; the accumulating facts of the step and
 * instance iterations (a row made at the first audit row of the iteration, its status and
 * milestones updated by the later ones); the transitions taken. Works in one transaction from
 * its making; the caller commits after each step and batch and releases the connection at the end.
 */
public class TransformAccess extends AccessBase implements ReportingConstants {

	/** The staged rows of the batch (alias x) from which the model versions come. */
	private static final String BATCH_MODELS = "SELECT x.PROCESSKEY, x.MODELVERSION FROM RPT_STG_PROCESS x"
		+ " WHERE x.AUDITTIMESTAMP >= ? AND x.AUDITTIMESTAMP < ?"
		+ " UNION SELECT x.PROCESSKEY, x.MODELVERSION FROM RPT_STG_PROCESS_STEP x WHERE x.AUDITTIMESTAMP >= ? AND x.AUDITTIMESTAMP < ?";
	/** The latest deployment (alias d) of each model version of the batch that has no dimension row yet. */
	private static final String NEW_MODEL_DEPLOYMENTS = " FROM WMPROCESSDEFINITION d WHERE (d.PROCESSKEY, d.MODELVERSION) IN (" + BATCH_MODELS + ")"
		+ " AND d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2"
		+ " WHERE d2.PROCESSKEY = d.PROCESSKEY AND d2.MODELVERSION = d.MODELVERSION)"
		+ " AND NOT EXISTS (SELECT 1 FROM RPT_MODEL_DIM m WHERE m.PROCESS_KEY = d.PROCESSKEY AND m.MODEL_VERSION = d.MODELVERSION)";
	/**
	 * Six parameters: two for the step rows, then four for the two halves of BATCH_MODELS in
	 * NEW_MODEL_DEPLOYMENTS.
	 */
	private static final String NEW_USERS = "INSERT INTO RPT_USER_DIM (USER_NAME) SELECT DISTINCT x.NAME FROM ("
		+ "SELECT s.USERNAME NAME FROM RPT_STG_PROCESS_STEP s WHERE s.AUDITTIMESTAMP >= ? AND s.AUDITTIMESTAMP < ?"
		+ " UNION SELECT d.CREATEDBY" + NEW_MODEL_DEPLOYMENTS + ") x"
		+ " WHERE x.NAME IS NOT NULL AND NOT EXISTS (SELECT 1 FROM RPT_USER_DIM u WHERE u.USER_NAME = x.NAME)";
	/**
	 * Null role names and names already present are skipped; DISTINCT adds each new name once.
	 */
	private static final String NEW_ROLES = "INSERT INTO RPT_ROLE_DIM (ROLE_NAME) SELECT DISTINCT s.ROLENAME FROM RPT_STG_PROCESS_STEP s"
		+ " WHERE s.AUDITTIMESTAMP >= ? AND s.AUDITTIMESTAMP < ? AND s.ROLENAME IS NOT NULL"
		+ " AND NOT EXISTS (SELECT 1 FROM RPT_ROLE_DIM r WHERE r.ROLE_NAME = s.ROLENAME)";
	/**
	 * Correlated on alias d; valid only inside NEW_MODELS.
	 */
	private static final String STEPDEFS = " FROM WMSTEPDEFINITION s WHERE s.PROCESSKEY = d.PROCESSKEY AND s.DEPLOYMENTVERSION = d.DEPLOYMENTVERSION";
	/**
	 * Four parameters (BATCH_MODELS). Automatic steps are all steps whose type is not a workflow
	 * type, and the logical server count counts distinct non-null servers.
	 */
	private static final String NEW_MODELS = "INSERT INTO RPT_MODEL_DIM (PROCESS_KEY, MODEL_VERSION, DEPL_VERSION, MODEL_NAME, MODEL_DESC,"
		+ " MODEL_TYPE, MODEL_USER_RID, DEPL_EPOCH, STEP_QTY, WF_STEP_QTY, AUTO_STEP_QTY, LOGC_SRVR_QTY)"
		+ " SELECT d.PROCESSKEY, d.MODELVERSION, d.DEPLOYMENTVERSION, d.PROCESSLABEL, d.DESCRIPTION, d.TYPE,"
		+ " (SELECT u.USER_RID FROM RPT_USER_DIM u WHERE u.USER_NAME = d.CREATEDBY), d.DEPLOYMENTTIME,"
		+ " (SELECT COUNT(*)" + STEPDEFS + "), (SELECT COUNT(*)" + STEPDEFS + " AND s.TYPE IN " + WF_STEP_TYPES + "),"
		+ " (SELECT COUNT(*)" + STEPDEFS + " AND s.TYPE NOT IN " + WF_STEP_TYPES + "), (SELECT COUNT(DISTINCT s.SERVER)" + STEPDEFS + ")"
		+ NEW_MODEL_DEPLOYMENTS;
	/** The steps of the deployment of each model dimension row that has none yet. */
	private static final String NEW_STEPS = "INSERT INTO RPT_STEP_DIM (MODEL_RID, STEP_ID, STEP_NAME, STEP_DESC, STEP_TYPE, LOGC_SRVR, COMPONENT)"
		+ " SELECT m.MODEL_RID, s.STEPID, s.STEPLABEL, s.DESCRIPTION, s.TYPE, s.SERVER, s.COMPONENT FROM RPT_MODEL_DIM m, WMSTEPDEFINITION s"
		+ " WHERE s.PROCESSKEY = m.PROCESS_KEY AND s.DEPLOYMENTVERSION = m.DEPL_VERSION"
		+ " AND NOT EXISTS (SELECT 1 FROM RPT_STEP_DIM x WHERE x.MODEL_RID = m.MODEL_RID)";

	/** The model of a staged row (alias x). */
	private static final String MODEL_OF = " LEFT JOIN RPT_MODEL_DIM m ON m.PROCESS_KEY = x.PROCESSKEY AND m.MODEL_VERSION = x.MODELVERSION";
	/**
	 * A half-open range: a row stamped exactly at end falls into the next batch.
	 */
	private static final String IN_BATCH = " WHERE x.AUDITTIMESTAMP >= ? AND x.AUDITTIMESTAMP < ?";

	/**
	 * LEFT JOINs keep rows whose model or step has no dimension row; those facts get null RIDs.
	 * Rows with equal times are applied in status-code order.
	 */
	private static final String STEP_ROWS = "SELECT x.INSTANCEID, x.INSTANCEITERATION, x.STEPID, x.STEPITERATION, x.STATUS, x.USERNAME,"
		+ " x.ROLENAME, x.SERVERID, x.AUDITTIMESTAMP, m.MODEL_RID, d.STEP_RID FROM RPT_STG_PROCESS_STEP x" + MODEL_OF
		+ " LEFT JOIN RPT_STEP_DIM d ON d.MODEL_RID = m.MODEL_RID AND d.STEP_ID = x.STEPID" + IN_BATCH
		+ " ORDER BY x.AUDITTIMESTAMP, x.STATUS";
	private static final String ADD_STEP_FACT = "INSERT INTO RPT_STEP_ACCUM_FACT (INST_ID, INST_ITER, STEP_ID, STEP_ITER, MODEL_RID, STEP_RID)"
		+ " VALUES (?, ?, ?, ?, ?, ?)";
	/** Parameters: status, server, user, role, start, completion, failure time (each null unless the status is it), key. */
	private static final String UPDATE_STEP_FACT = "UPDATE RPT_STEP_ACCUM_FACT SET STATUS = ?, STEP_PHYS_SRVR = COALESCE(?, STEP_PHYS_SRVR),"
		+ " USER_RID = COALESCE((SELECT u.USER_RID FROM RPT_USER_DIM u WHERE u.USER_NAME = ?), USER_RID),"
		+ " ROLE_RID = COALESCE((SELECT r.ROLE_RID FROM RPT_ROLE_DIM r WHERE r.ROLE_NAME = ?), ROLE_RID),"
		+ " START_EPOCH = COALESCE(START_EPOCH, ?), COMP_EPOCH = COALESCE(?, COMP_EPOCH), FAIL_EPOCH = COALESCE(?, FAIL_EPOCH),"
		+ " STEP_COMP_DUR = COALESCE(? - START_EPOCH, STEP_COMP_DUR), STEP_FAIL_DUR = COALESCE(? - START_EPOCH, STEP_FAIL_DUR)"
		+ " WHERE INST_ID = ? AND INST_ITER = ? AND STEP_ID = ? AND STEP_ITER = ?";

	/**
	 * Selects the columns in the order of the RPT_TRANSITION_FACT insert, which takes a row as its
	 * parameters unchanged.
	 */
	private static final String TRANSITION_ROWS = "SELECT m.MODEL_RID, x.INSTANCEID, src.STEP_RID SOURCE_STEP_RID,"
		+ " tgt.STEP_RID TARGET_STEP_RID, x.AUDITTIMESTAMP FROM RPT_STG_STEP_TRANSITION x" + MODEL_OF
		+ " LEFT JOIN RPT_STEP_DIM src ON src.MODEL_RID = m.MODEL_RID AND src.STEP_ID = x.SOURCESTEPID"
		+ " LEFT JOIN RPT_STEP_DIM tgt ON tgt.MODEL_RID = m.MODEL_RID AND tgt.STEP_ID = x.TARGETSTEPID" + IN_BATCH
		+ " ORDER BY x.AUDITTIMESTAMP";

	private static final String PROCESS_ROWS = "SELECT x.INSTANCEID, x.INSTANCEITERATION, x.PARENTINSTANCEID, x.PARENTINSTANCEITERATION,"
		+ " x.CUSTOMID, x.STATUS, x.AUDITTIMESTAMP, m.MODEL_RID FROM RPT_STG_PROCESS x" + MODEL_OF + IN_BATCH
		+ " ORDER BY x.AUDITTIMESTAMP, x.STATUS";
	private static final String ADD_INST_FACT = "INSERT INTO RPT_INST_ACCUM_FACT (INST_ID, INST_ITER, MODEL_RID, PARENT_INST_ID, PARENT_INST_ITER)"
		+ " VALUES (?, ?, ?, ?, ?)";
	/** Parameters: status, custom id, start, completion, failure time (each null unless the status is it), key. */
	private static final String UPDATE_INST_FACT = "UPDATE RPT_INST_ACCUM_FACT SET STATUS = ?, CUSTOM_ID = COALESCE(?, CUSTOM_ID),"
		+ " START_EPOCH = COALESCE(START_EPOCH, ?), COMP_EPOCH = COALESCE(?, COMP_EPOCH), FAIL_EPOCH = COALESCE(?, FAIL_EPOCH),"
		+ " COMP_DUR = COALESCE(? - START_EPOCH, COMP_DUR), FAIL_DUR = COALESCE(? - START_EPOCH, FAIL_DUR)"
		+ " WHERE INST_ID = ? AND INST_ITER = ?";
	/**
	 * Correlated on alias f of COUNT_STEPS.
	 */
	private static final String STEPS_OF_INST = " FROM RPT_STEP_ACCUM_FACT s WHERE s.INST_ID = f.INST_ID AND s.INST_ITER = f.INST_ITER";
	private static final String WF_STEPS_OF_INST = " FROM RPT_STEP_ACCUM_FACT s, RPT_STEP_DIM d WHERE s.INST_ID = f.INST_ID"
		+ " AND s.INST_ITER = f.INST_ITER AND d.STEP_RID = s.STEP_RID AND d.STEP_TYPE IN " + WF_STEP_TYPES;
	/** The step iteration counts of the instance iterations that have audit rows in the batch. */
	private static final String COUNT_STEPS = "UPDATE RPT_INST_ACCUM_FACT f SET INST_STEP_INST_QTY = (SELECT COUNT(*)" + STEPS_OF_INST + "),"
		+ " INST_WF_STEP_INST_QTY = (SELECT COUNT(*)" + WF_STEPS_OF_INST + "),"
		+ " INST_AUTO_STEP_INST_QTY = (SELECT COUNT(*)" + STEPS_OF_INST + ") - (SELECT COUNT(*)" + WF_STEPS_OF_INST + ")"
		+ " WHERE EXISTS (SELECT 1 FROM RPT_STG_PROCESS x" + IN_BATCH + " AND x.INSTANCEID = f.INST_ID AND x.INSTANCEITERATION = f.INST_ITER)"
		+ " OR EXISTS (SELECT 1 FROM RPT_STG_PROCESS_STEP x" + IN_BATCH + " AND x.INSTANCEID = f.INST_ID AND x.INSTANCEITERATION = f.INST_ITER)";

	/** The batches completely transformed (alias b). */
	private static final String DONE_BATCH = " EXISTS (SELECT 1 FROM RPT_BATCH_DRIVER b WHERE b.UPDATE_INST_ACCUM = 1"
		+ " AND x.AUDITTIMESTAMP >= b.BATCH_BEGIN AND x.AUDITTIMESTAMP < b.BATCH_END)";

	/**
	 * The staged transition rows of the batch being loaded (MODEL_RID, INSTANCEID,
	 * SOURCE_STEP_RID, TARGET_STEP_RID, AUDITTIMESTAMP); the caller clears it at the end.
	 */
	public final List<Object[]> transitionListRow = new ArrayList<Object[]>();

	public TransformAccess() throws SQLException {
		super("ProcessAudit");
		// Everything after this runs in one transaction until the caller commits.
		beginTransaction();
	}

	public BasicList getBatches() throws SQLException {
		return getList(BATCHES_QUERY);
	}

	/** Marks one step (STAGE_METADATA, UPDATE_STEP_ACCUM or UPDATE_INST_ACCUM) as done for the batch. */
	public void updateDriverTable(String step, long begin, long end) throws SQLException {
		// step is written into the SQL as a column name, so it must be one of the three names
		// above.
		execUpdate("UPDATE RPT_BATCH_DRIVER SET " + step + " = 1 WHERE BATCH_BEGIN = ? AND BATCH_END = ?",
				Long.valueOf(begin), Long.valueOf(end));
	}

	/**
	 * The dimensions the batch needs: its users (of steps and model creators) and roles, each
	 * model version of its audit rows that has a deployed definition (from its latest deployment,
	 * with the numbers of its steps, workflow steps and logical servers) and that model's steps.
	 */
	public void transformModelMetadata(long begin, long end) throws SQLException {
		Long b = Long.valueOf(begin), e = Long.valueOf(end);
		execUpdate(NEW_USERS, b, e, b, e, b, e);
		execUpdate(NEW_ROLES, b, e);
		// Returns the number of model rows inserted; NEW_USERS has already added their creators.
		int models = execUpdate(NEW_MODELS, b, e, b, e);
		// Runs after NEW_MODELS so the new models get their steps. It also fills any earlier model
		// row that still has none, and it takes no parameters.
		execUpdate(NEW_STEPS);
		Debug.logDebugPlus(5, 0, 120, "transform " + models + " new models of " + begin + " - " + end);
	}

	/** Accumulates the staged step rows of the batch, in time order, into the step facts. */
	public void transformProcessStepData(long begin, long end) throws SQLException {
		BasicList rows = getList(STEP_ROWS, Long.valueOf(begin), Long.valueOf(end));
		while (rows.next()) {
			Object[] r = rows.getRow();
			Object[] key = { r[0], r[1], r[2], r[3] };
			// r[4] is the status, r[8] the audit time.
			Object[] times = milestones(r[4], r[8]);
			// Order of the UPDATE_STEP_FACT parameters: status, server, user, role, start,
			// completion, failure; then completion and failure again for the durations. E.g. start
			// 1000 and then completion 1500 gives STEP_COMP_DUR 500.
			Object[] set = { r[4], r[7], r[5], r[6], times[0], times[1], times[2], times[1], times[2] };
			// Updating first costs one statement for every row after an iteration's first. Only
			// when no fact exists is one inserted, and then the same update sets this row's
			// values.
			if (execUpdate(UPDATE_STEP_FACT, concat(set, key)) == 0) {
				// MODEL_RID and STEP_RID may be null from the LEFT JOINs.
				execUpdate(ADD_STEP_FACT, concat(key, new Object[] { r[9], r[10] }));
				execUpdate(UPDATE_STEP_FACT, concat(set, key));
			}
		}
	}

	/** Loads the transitions taken in the batch. */
	public void transformTransitionData(long begin, long end) throws SQLException {
		// Cleared first so the list holds only this batch's rows.
		transitionListRow.clear();
		BasicList rows = getList(TRANSITION_ROWS, Long.valueOf(begin), Long.valueOf(end));
		while (rows.next())
			transitionListRow.add(rows.getRow());
		for (Object[] r : transitionListRow)
			execUpdate("INSERT INTO RPT_TRANSITION_FACT (MODEL_RID, INST_ID, SOURCE_STEP_RID, TARGET_STEP_RID, TRANSITION_EPOCH)"
					+ " VALUES (?, ?, ?, ?, ?)", r);
	}

	/**
	 * Accumulates the staged process rows of the batch, in time order, into the instance facts,
	 * then counts the step iterations of each instance iteration the batch touched.
	 */
	public void transformProcessData(long begin, long end) throws SQLException {
		Long b = Long.valueOf(begin), e = Long.valueOf(end);
		BasicList rows = getList(PROCESS_ROWS, b, e);
		while (rows.next()) {
			Object[] r = rows.getRow();
			Object[] key = { r[0], r[1] };
			Object[] times = milestones(r[5], r[6]);
			// Status, custom id, then the three milestones, and completion and failure again for
			// the durations.
			Object[] set = { r[5], r[4], times[0], times[1], times[2], times[1], times[2] };
			if (execUpdate(UPDATE_INST_FACT, concat(set, key)) == 0) {
				// Instance id and iteration, model RID, parent instance id and iteration.
				execUpdate(ADD_INST_FACT, r[0], r[1], r[7], r[2], r[3]);
				execUpdate(UPDATE_INST_FACT, concat(set, key));
			}
		}
		// Runs after the loop so facts inserted by this batch are counted. It counts every step
		// fact of each touched iteration, not just this batch's.
		execUpdate(COUNT_STEPS, b, e, b, e);
	}

	/** Deletes the batches completely transformed and their staged rows. */
	public void deleteBatches() throws SQLException {
		// The staged rows go first: DONE_BATCH looks up the driver rows, and deleting those first
		// would leave the staged rows behind.
		execUpdate("DELETE FROM RPT_STG_PROCESS x WHERE" + DONE_BATCH);
		execUpdate("DELETE FROM RPT_STG_PROCESS_STEP x WHERE" + DONE_BATCH);
		execUpdate("DELETE FROM RPT_STG_STEP_TRANSITION x WHERE" + DONE_BATCH);
		execUpdate("DELETE FROM RPT_BATCH_DRIVER WHERE UPDATE_INST_ACCUM = 1");
	}

	/** The start, completion and failure time an audit row of that status gives (the others null). */
	private static Object[] milestones(Object status, Object time) {
		// A null status is taken as 0.
		int s = status == null ? 0 : ((Number) status).intValue();
		// At most one of the three is set, so in the updates the other COALESCEs keep the stored
		// values.
		return new Object[] { s == STATUS_STARTED ? time : null, s == STATUS_COMPLETED ? time : null, s == STATUS_FAILED ? time : null };
	}

	private static Object[] concat(Object[] a, Object[] b) {
		Object[] all = new Object[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
