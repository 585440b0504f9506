/*
 * Reads process-instance audit rows from the ProcessAudit database and model definitions from the
 * runtime repository, and turns them into tables and IData records: step lists with subprocess and
 * loop detail, errors, actions, logged fields, parent and child chains, per-model counts, paged
 * searches and alerts. Query methods typically open one prepared statement, copy its rows into a
 * BasicList or com.wm.util.Table, and close the statement in finally. Shared static state is
 * created lazily: a ProcessAccess by initialize(), a RuntimeRepo by initializeRepo(), a cached
 * model map and a reusable step query string. Step tables are built in order: gather rows, drop
 * duplicate statuses, then merge subprocess, loop, task-id and start-time details.
 */
package com.wm.imonitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.wm.app.b2b.server.Service;
import com.wm.app.dbo.model.definition.CallActivityDynamic;
import com.wm.app.dbo.model.definition.CallActivityStatic;
import com.wm.app.dbo.model.definition.CaseTask;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.ModelElement;
import com.wm.app.dbo.model.definition.ModelType;
import com.wm.app.dbo.model.definition.RuleTask;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.app.dbo.model.definition.Step;
import com.wm.app.dbo.model.definition.UserTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Criterion;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.monitor.db.querygeneration.Field;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Values;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Process instance queries: subprocess tables, step filtering, step names and
 * model versions of an instance.
 */
public class Instance implements IInstance, QueryConstants, TableConstants,
		Constants, StatusConstants {

	/**
	 * Created on first use by initialize(). getSubprocessInstanceInfo and getSubprocessInfo call
	 * initialize() before they read it, so both can run first without a null field.
	 */
	private static ProcessAccess _pa = null;
	// This object should always be used instead of using new RuntimeRepo().
	private static RuntimeRepo _runtimeRepo;
    /**
     * Maps "processKey/modelVersion" to repository model info. getInstanceCounts loads it only
     * while it is still null. getInstanceParameterSearch reloads it on every call, so a search
     * also refreshes the labels that later count calls use.
     */
    private static Map<String, RuntimeRepo.ModelInfo> cachedRepoModels = null;

	private static Map<String, com.wm.util.Table> cachedInstanceSteps = new HashMap<String, com.wm.util.Table>();
	private static Map<String, com.wm.util.Table> cachedSubProcessInfo = new HashMap<String, com.wm.util.Table>();

	/**
	 * Keys of the step rows that getStepRow and getStepRowRepo fill. checkDuplicateRows,
	 * addSubProcessLoopInfo, addStepLoopInfo and the populate methods read the rows back under the
	 * same keys, so a renamed key must change in all of them.
	 */
	public static final String STEP_NAME = "stepName";
	public static final String STEP_ID = "stepId";
	public static final String STEP_ITERATION = "stepIteration";
	public static final String INSATNCE_ID = "instanceId";
	public static final String INSTANCE_ITERATION = "instanceIteration";
	public static final String START_TIME = "startTime";
	public static final String START_TIME_STRING = "startTimeString";
	public static final String END_TIME = "endTime";
	public static final String END_TIME_STRING = "endTimeString";
	public static final String STATUS = "status";
	public static final String STATUS_DECODE = "statusDecode";
	public static final String PIPELINE_FLAG = "pipelineFlag";
	public static final String STEP_MODEL_ID = "stepModelId";
	public static final String MODEL_ID = "modelId";
	public static final String ANALYSIS_ENABLED = "analysisEnabled";
	public static final String SUBPROCESS_MODEL_ID = "subprocessModelId";
	public static final String SUBPROCESS_INSTANCE_ID = "subprocessInstanceId";
	public static final String SUBPROCESS_DEPLOY_VERSION = "subprocessDeployVersion";
	public static final String SUBPROCESS_STEP_ID = "subprocessStepId";
	public static final String SUBPROCESS_MODEL_NAME = "subprocessModelName";
	public static final String LOOP_ITERATION = "loopIteration";
	public static final String INLINE_STEP_ID = "inlineStepId";
	public static final String TYPE = "type";
	public static final String PARENT_INSTANCE_ID = "parentInstanceId";
	public static final String PARENT_INSTANCE_ITERATION = "parentInstanceIteration";
	public static final String PARENT_STEP_ID = "parentStepId";
	public static final String PARENT_STEP_ITERATION = "parentStepIteration";
	public static final String PARENT_LOOP_ITERATION = "parentLoopIteration";
	public static final String MODEL_NAME = "modelName";
	public static final String DEPLOY_VERSION = "deployVersion";
	public static final String TASK_ID = "taskId";
	public static final String TASK_TYPE_ID = "taskTypeId";
	public static final String EXTERNAL_ID = "externalId";
	public static final String COMPONENT = "component";
	public static final String HAS_MESSAGE = "hasMessage";
	public static final String IS_CASE = "isCase";
	public static final String MODEL_VERSION = "modelVersion";
	private static final String SUBPROCESS_MODEL_VERSION = "subprocessModelVersion";
	/**
	 * Column order of the stepInfo and stepStatus tables built by the step-assembly methods. Every
	 * key put into a step row's Values should be one of these names. getAllStepsSimple and
	 * getInstanceStepSet declare local arrays with the same name, and those hide this field inside
	 * them.
	 */
	public static final String[] STEP_COLUMNS = { "stepName", "stepId",
			"stepIteration", "instanceId", "instanceIteration", "startTime",
			"startTimeString", "endTime", "endTimeString", "status",
			"statusDecode", "pipelineFlag", "stepModelId", "modelId",
			"analysisEnabled", "subprocessModelId", "subprocessInstanceId",
			"subprocessDeployVersion", "subprocessStepId",
			"subprocessModelName", "loopIteration", "inlineStepId", "type",
			"parentInstanceId", "parentInstanceIteration", "parentStepId",
			"parentStepIteration", "parentLoopIteration", "taskId",
			"taskTypeId", "externalId", "component", "hasMessage", "isCase",
			"modelVersion" };
	/**
	 * Passed to each setTimestamp call below, so the driver reads the millisecond date bounds as
	 * GMT instead of the JVM's default zone.
	 */
	public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone
			.getTimeZone("GMT"));

	/**
	 * Lazily creates the ProcessAccess used by the methods that work from deployment versions.
	 * Repeated calls leave the existing object in place.
	 */
	public final static void initialize() {
		if (_pa == null) {
			_pa = new ProcessAccess();
		}
	}// initialize

	/**
	 * Lazily creates the RuntimeRepo that supplies ModelDef objects, matching process keys and the
	 * model list used for labels and paths.
	 */
	private static void initializeRepo() {
		if (_runtimeRepo == null) {
			_runtimeRepo = new RuntimeRepo();
		}
	}

	/**
	 * Builds a table with one row per subprocess call made by instanceId, read through
	 * ProcessAccess: model id, label, subprocess instance, parent instance iteration, deploy
	 * version, parent step, step iteration, loop iteration and parent instance. Every value is
	 * stored as a String. Any exception is logged and the table built so far is returned. If the
	 * failure happens before the table exists, the result is null.
	 */
	public final static com.wm.util.Table getSubprocessInstanceInfo(
			String instanceId) {
		BasicList bl = null;
		String[] cols;
		com.wm.util.Table subprocTable = null;

		// The key is the subprocess instance id joined directly to the parent loop iteration. A
		// subprocess reached in loop iterations 2 and 3 ("I1"+"2" and "I1"+"3") gives two rows,
		// and a second row with the same pair is skipped.
		Map<String, Object> uniqueIds = new HashMap<String, Object>(); // used
																		// for
																		// removing
																		// duplicates

		try {
			// _pa must exist before the ProcessAccess query below.
			initialize();
			bl = _pa.getSubprocessInstanceInfoiPE(instanceId);

			// This array first serves as the column header. newRow is then set to a fresh array
			// for every data row, so the header held by the table is not overwritten.
			String[] newRow = { "modelId", "modelName", "instanceId",
					"parentInstanceIteration", "deployVersion", "stepId",
					"stepIteration", "loopIteration", "parentInstanceId" };
			cols = newRow;
			subprocTable = new com.wm.util.Table(cols);
			if (bl != null) {
				while (bl.next()) {
					Object[] dataRow = bl.getRow();
					String subprocModelId = (String) dataRow[bl
							.getIndex("PROCESSKEY")];
					String subprocModelName = (String) dataRow[bl
							.getIndex("PROCESSLABEL")];
					String subprocInstanceId = (String) dataRow[bl
							.getIndex("INSTANCEID")];
					// The deployment, step and parent instance iterations are read as Integer and
					// turned into text. A null in one of them throws, and the catch below ends the
					// loop, so the rows already added are returned.
					String subprocDeploymentVersion = ((Integer) dataRow[bl
							.getIndex("DEPLOYMENTVERSION")]).toString();
					String parentStepId = (String) dataRow[bl.getIndex("STEPID")];
					String parentStepIteration = ((Integer) dataRow[bl
							.getIndex("STEPITERATION")]).toString();
					// The parent loop iteration is cast straight to String, unlike the Integer
					// columns around it.
					String parentStepLoopIteration = (String) dataRow[bl
							.getIndex("PARENTLOOPITERATION")];
					String parentInstanceIteration = ((Integer) dataRow[bl
							.getIndex("PARENTINSTANCEITERATION")]).toString();
					Object id = uniqueIds.get(subprocInstanceId
							+ parentStepLoopIteration);
					if (id == null) {
						// Every row records the queried instance as its parent, so the caller can
						// match rows to its own step rows by parent instance id.
						String parentInstanceId = instanceId;
						newRow = new String[] { subprocModelId,
								subprocModelName, subprocInstanceId,
								parentInstanceIteration,
								subprocDeploymentVersion, parentStepId,
								parentStepIteration, parentStepLoopIteration,
								parentInstanceId };
						subprocTable.addRow(newRow);
						uniqueIds.put(subprocInstanceId
								+ parentStepLoopIteration, newRow);
					}
				}
			}
		} catch (Exception e) {
			Debug.logError(17, 119, e.toString());
			Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
		}
		return subprocTable;
	}

	/**
	 * Gives the same subprocess table as getSubprocessInstanceInfo, but without the deployVersion
	 * column. The rows are read through InstanceStepsUtil, and each subprocess label comes from
	 * the repository ModelDef instead of a definition table. Duplicates are removed by the same
	 * instance-plus-loop key. Any exception is logged and the partial table, or null, is returned.
	 */
	public final static com.wm.util.Table getSubprocessInstanceInfoNewRepo(
			String instanceId, String modelVersion) {
		BasicList bl = null;
		String[] cols;
		com.wm.util.Table subprocTable = null;

		Map<String, Object> uniqueIds = new HashMap<String, Object>(); // used
																		// for
																		// removing
																		// duplicates

		try {
			initialize();
			InstanceStepsUtil util = new InstanceStepsUtil();
			bl = util.getSubprocessInstanceInfoiPERepo(instanceId);

			// These eight columns are all that getSubprocessInfoNewRepo passes on to the step
			// assembly. Readers of a deployVersion value on these rows get no value from this
			// table.
			String[] newRow = { "modelId", "modelName", "instanceId",
					"parentInstanceIteration", "stepId", "stepIteration",
					"loopIteration", "parentInstanceId" };
			cols = newRow;
			subprocTable = new com.wm.util.Table(cols);
			if (bl != null) {
				while (bl.next()) {
					Object[] dataRow = bl.getRow();
					String subprocModelId = (String) dataRow[bl
							.getIndex("PROCESSKEY")];
					String subprocInstanceId = (String) dataRow[bl
							.getIndex("INSTANCEID")];
					// Each subprocess row uses the model version recorded for that subprocess
					// instance; a missing ModelDef leaves the model id as the name.
					ModelDef modelDef = getProcessMetadataRepo(subprocModelId,
							getInstanceModelVersion(subprocInstanceId));
					String subprocModelName = modelDef != null ? modelDef.getDisplayName()
							: subprocModelId;
					String parentStepId = (String) dataRow[bl.getIndex("STEPID")];
					String parentStepIteration = ((Integer) dataRow[bl
							.getIndex("STEPITERATION")]).toString();
					String parentStepLoopIteration = (String) dataRow[bl
							.getIndex("PARENTLOOPITERATION")];
					String parentInstanceIteration = ((Integer) dataRow[bl
							.getIndex("PARENTINSTANCEITERATION")]).toString();
					Object id = uniqueIds.get(subprocInstanceId
							+ parentStepLoopIteration);
					if (id == null) {
						String parentInstanceId = instanceId;
						newRow = new String[] { subprocModelId,
								subprocModelName, subprocInstanceId,
								parentInstanceIteration, parentStepId,
								parentStepIteration, parentStepLoopIteration,
								parentInstanceId };
						subprocTable.addRow(newRow);
						uniqueIds.put(subprocInstanceId
								+ parentStepLoopIteration, newRow);
					}
				}
			}
		} catch (Exception e) {
			Debug.logError(17, 119, e.toString());
			Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
		}
		return subprocTable;
	}

	/**
	 * Same rows and columns as getSubprocessInstanceInfo, read through InstanceStepsUtil with
	 * deployVersion passed to its query instead of through the shared ProcessAccess.
	 */
	public final static com.wm.util.Table getSubprocessInstanceInfoNew(
			String instanceId, int deployVersion) {
		BasicList bl = null;
		String[] cols;
		com.wm.util.Table subprocTable = null;

		Map<String, Object> uniqueIds = new HashMap<String, Object>(); // used
																		// for
																		// removing
																		// duplicates

		try {
			initialize();
			InstanceStepsUtil util = new InstanceStepsUtil();
			bl = util.getSubprocessInstanceInfoiPE(instanceId, deployVersion);

			String[] newRow = { "modelId", "modelName", "instanceId",
					"parentInstanceIteration", "deployVersion", "stepId",
					"stepIteration", "loopIteration", "parentInstanceId" };
			cols = newRow;
			subprocTable = new com.wm.util.Table(cols);
			if (bl != null) {
				while (bl.next()) {
					Object[] dataRow = bl.getRow();
					String subprocModelId = (String) dataRow[bl
							.getIndex("PROCESSKEY")];
					String subprocModelName = (String) dataRow[bl
							.getIndex("PROCESSLABEL")];
					String subprocInstanceId = (String) dataRow[bl
							.getIndex("INSTANCEID")];
					String subprocDeploymentVersion = ((Integer) dataRow[bl
							.getIndex("DEPLOYMENTVERSION")]).toString();
					String parentStepId = (String) dataRow[bl.getIndex("STEPID")];
					String parentStepIteration = ((Integer) dataRow[bl
							.getIndex("STEPITERATION")]).toString();
					String parentStepLoopIteration = (String) dataRow[bl
							.getIndex("PARENTLOOPITERATION")];
					String parentInstanceIteration = ((Integer) dataRow[bl
							.getIndex("PARENTINSTANCEITERATION")]).toString();
					Object id = uniqueIds.get(subprocInstanceId
							+ parentStepLoopIteration);
					if (id == null) {
						String parentInstanceId = instanceId;
						newRow = new String[] { subprocModelId,
								subprocModelName, subprocInstanceId,
								parentInstanceIteration,
								subprocDeploymentVersion, parentStepId,
								parentStepIteration, parentStepLoopIteration,
								parentInstanceId };
						subprocTable.addRow(newRow);
						uniqueIds.put(subprocInstanceId
								+ parentStepLoopIteration, newRow);
					}
				}
			}
		} catch (Exception e) {
			Debug.logError(17, 119, e.toString());
			Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
		}
		return subprocTable;

	}

	/**
	 * Removes duplicate step entries that share step id, iteration, instance,
	 * instance iteration and start time.
	 * 
	 * @param bl
	 *            the step rows
	 * @return the filtered list, positioned before the first row
	 */
	private static BasicList filterSteps(BasicList bl) {

		// Holds the status of the first row seen for each repeated key. The second pass then
		// removes every row of that key that carries the stored status.
		HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
		Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
		// Rewinding lets the first pass see every row, whatever the cursor position the caller
		// left.
		bl.beforeFirst();
		while (bl.next()) {

			Object[] row = bl.getRow();
			String stepId = (String) getObjectFromRow(bl, row, "STEPID");
			Integer stepItr = (Integer) getObjectFromRow(bl, row, "STEPITERATION");
			String stepInstanceId = (String) getObjectFromRow(bl, row,
					"INSTANCEID");
			String stepName = (String) getObjectFromRow(bl, row,
					"STEPLABEL");
			Integer instanceIteration = (Integer) getObjectFromRow(bl, row,
					"INSTANCEITERATION");
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			// A missing label falls back to the step id. The second pass uses the same fallback,
			// so both passes build equal keys for the same row.
			if (stepName == null)
				stepName = stepId;

			// Entries match when instance, step, iterations and start time
			// are equal
			StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr,
					stepInstanceId, instanceIteration, startTime);
			if (stepStatusMap.containsKey(stepInfoObject)) {
				Integer status = stepStatusMap.get(stepInfoObject);
				// If the first row's status is 102, later duplicates are removed right away.
				// Otherwise the first status is recorded, and pass two removes the earlier row.
				// Example: a row with status 101 followed by a row with status 102 for one key:
				// pass two removes the 101 row and keeps the 102 row.
				if (status.intValue() == 102) {
					// Drop this duplicate entry
					bl.remove();
				} else {
					// Remember the first entry's status for the second pass
					discardMap.put(stepInfoObject, status);
				}
			} else {
				stepStatusMap.put(stepInfoObject, statusValue);
			}
		}// while

		// Remove entries whose status was put in the discard map
		bl.beforeFirst();
		while (bl.next()) {
			Object[] row = bl.getRow();
			String stepId = (String) getObjectFromRow(bl, row, "STEPID");
			Integer stepItr = (Integer) getObjectFromRow(bl, row, "STEPITERATION");
			String stepInstanceId = (String) getObjectFromRow(bl, row,
					"INSTANCEID");
			String stepName = (String) getObjectFromRow(bl, row,
					"STEPLABEL");
			Integer instanceIteration = (Integer) getObjectFromRow(bl, row,
					"INSTANCEITERATION");
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			if (stepName == null)
				stepName = stepId;
			StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr,
					stepInstanceId, instanceIteration, startTime);
			if (discardMap.containsKey(stepInfoObject)) {
				// Comparing with the stored first status removes the first row and any later
				// duplicate with the same status. A duplicate with a different status survives.
				if (statusValue.equals(discardMap.get(stepInfoObject))) {
					bl.remove();
				}
			}
		}// while
		Debug.logDebugPlus(4, 98, 119, bl);
		// The list is left before its first row, because callers start iterating with next() right
		// away.
		bl.beforeFirst();
		return bl;
	}

	/**
	 * Removes duplicate step entries where a status 102 entry is followed by a
	 * status 101 entry.
	 * 
	 * @param bl
	 *            the step rows
	 * @return the filtered list, positioned before the first row
	 */
	private static BasicList filterSteps2(BasicList bl) {
		// Only the first status per key is stored. Later rows are compared with it and never
		// replace it.
		Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
		bl.beforeFirst();
		while (bl.next()) {

			Object[] row = bl.getRow();
			String stepId = (String) getObjectFromRow(bl, row, "STEPID");
			Integer stepItr = (Integer) getObjectFromRow(bl, row, "STEPITERATION");
			String stepInstanceId = (String) getObjectFromRow(bl, row,
					"INSTANCEID");
			// This variant reads the STEPNAME column, which matches the column alias in
			// getInstanceStepSet's query, the only caller shown.
			String stepName = (String) getObjectFromRow(bl, row,
					"STEPNAME");
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			if (stepName == null)
				stepName = stepId;

			// The instance iteration is always 1 in the key
			StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr,
					stepInstanceId, new Integer(1), startTime);

			if (stepStatusMap.containsKey(stepInfoObject)) {
				Integer status = stepStatusMap.get(stepInfoObject);
				// Only the pair "first seen 102, this row 101" is removed. A second 102 or any
				// other status combination is kept. In getInstanceStepSet the rows arrive ordered
				// by FIRSTTIME descending, so "first seen" means the row with the latest first
				// time.
				if (status.intValue() == 102
						&& statusValue.intValue() == 101) {
					bl.remove();
				}
			} else {
				stepStatusMap.put(stepInfoObject, statusValue);
			}
		}// while
		// The cursor is left before the first row so the caller's next() loop starts at the
		// beginning.
		bl.beforeFirst();
		return bl;
	}

	/**
	 * Runs the same two-pass duplicate removal as filterSteps over loop rows. The key leaves out
	 * the step label and the instance iteration and uses the loop iteration instead. It expects a
	 * non-null list, because it calls beforeFirst on it at once. getInstanceStepsNewRepo calls it
	 * on loopIt before loop rows are matched to steps.
	 */
	private static BasicList filterLoopSteps(BasicList bl) {

		HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
		Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
		bl.beforeFirst();
		while (bl.next()) {
			Object[] row = bl.getRow();
			String stepId = (String) getObjectFromRow(bl, row, "STEPID");
			Integer stepItr = (Integer) getObjectFromRow(bl, row, "STEPITERATION");
			String stepInstanceId = (String) getObjectFromRow(bl, row,
					"INSTANCEID");
			// LOOPITERATION is read as text (a number or a string); a null or non-numeric value
			// throws NumberFormatException out of this method.
			Integer loopIteration = Integer.parseInt(String.valueOf(getObjectFromRow(
					bl, row, "LOOPITERATION")));
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			// Entries match when instance, step, iteration, loop iteration
			// and start time are equal
			StepInfo stepInfoObject = new StepInfo(stepId, stepId, stepItr,
					stepInstanceId, loopIteration, startTime);
			if (stepStatusMap.containsKey(stepInfoObject)) {
				Integer status = stepStatusMap.get(stepInfoObject);
				// Same rule as in filterSteps: a first status of 102 drops the later rows, and any
				// other first status marks the first row for removal in the second pass.
				if (status.intValue() == 102) {
					// Drop this duplicate entry
					bl.remove();
				} else {
					// Remember the first entry's status for the second pass
					discardMap.put(stepInfoObject, status);
				}
			} else {
				stepStatusMap.put(stepInfoObject, statusValue);
			}
		}// while

		bl.beforeFirst();
		while (bl.next()) {
			Object[] row = bl.getRow();
			String stepId = (String) getObjectFromRow(bl, row, "STEPID");
			Integer stepItr = (Integer) getObjectFromRow(bl, row, "STEPITERATION");
			String stepInstanceId = (String) getObjectFromRow(bl, row,
					"INSTANCEID");
			Integer loopIteration = Integer.parseInt(String.valueOf(getObjectFromRow(
					bl, row, "LOOPITERATION")));
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			StepInfo stepInfoObject = new StepInfo(stepId, stepId, stepItr,
					stepInstanceId, loopIteration, startTime);

			// Rows whose status equals the first row's recorded status are removed, so the later
			// row of a 101-then-102 pair is what the step matching sees.
			if (discardMap.containsKey(stepInfoObject)) {
				if (statusValue.equals(discardMap.get(stepInfoObject))) {
					bl.remove();
				}
			}
		}// while

		Debug.logDebugPlus(4, 98, 119, bl);
		bl.beforeFirst();
		return bl;
	}

	/***
	 * Returns the map of step id to step label from the model of the given
	 * instance.
	 * 
	 * @param instanceId
	 * @return
	 */
	public static Map getStepNames(String instanceId) {

		// Maps step id to label for the model the instance ran under. Errors and alert lists call
		// it once per row to replace raw step ids.
		Map<String, String> stepNames = new HashMap<String, String>();

		// Reads the process key and model version of the instance. Only the first returned row is
		// used below.
		String query = "SELECT PR.PROCESSKEY, PR.MODELVERSION  FROM PRA_PROCESS_RECENT PR  WHERE PR.INSTANCEID=?";

		ISPreparedStatement ps = null;
		ResultSet rs = null;
		String processKey = null;
		String modelVersion = null;

		try {
			ps = new ISPreparedStatement(
					MonitorDbUtil.getISDataSource(), query);
			ps.setString(1, instanceId);
			rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			// When no row is found, processKey and modelVersion stay null and are still passed to
			// the repository lookup below.
			if (bl != null && bl.getRowCount() != 0 && bl.next()) {
				IData data = IDataFactory.create();
				data.getCursor();

				Object[] row = bl.getRow();
				ListInfo li = bl.getListInfo();
				processKey = (String) row[li.getIndex("PROCESSKEY")];
				modelVersion = (String) row[li.getIndex("MODELVERSION")];
			}
			// The model is looked up by the instance's own key and version, so labels follow the
			// version that actually ran, not the active one.
			ModelDef modelDef = _runtimeRepo.getModelDef(processKey,
					modelVersion);
			Collection<Step> steps = modelDef.getAllSteps();
			Iterator<Step> itr = steps.iterator();
			while (itr.hasNext()) {
				Step s = itr.next();
				// Each step is cast to RunnableStep to read its label, so every step in the model
				// must be a RunnableStep for the map to be complete.
				stepNames.put(s.getId(), ((RunnableStep) s).getLabel());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Any failure still yields the names collected so far
			return stepNames;
		}
	}

	/**
	 * Lists the other model versions the instance has run under, oldest audit row first. The != ?
	 * marker takes the current version, which keeps it out of the result.
	 */
	private static String MODEL_VERSIONS_QUERY = "SELECT MODELVERSION, AUDITTIMESTAMP FROM PRA_PROCESS WHERE INSTANCEID=? AND MODELVERSION != ? ORDER BY AUDITTIMESTAMP ASC";

	/**
	 * Returns the versions from MODEL_VERSIONS_QUERY as an array, each listed once and in the
	 * order it first appears in time. An instance audited under 1.0, 2.0, 1.0 with current version
	 * 3.0 gives ["1.0", "2.0"].
	 */
	public static String[] getInstanceModelVersions(String instanceId,
			String modelVersion) {

		List<String> versions = new ArrayList<String>();
		ISPreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = new ISPreparedStatement(
					MonitorDbUtil.getISDataSource(),
					MODEL_VERSIONS_QUERY);
			ps.setString(1, instanceId);
			ps.setString(2, modelVersion);
			rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			while (rs.next()) {
				String v = rs.getString("MODELVERSION");
				// The contains check drops later repeats and keeps the ascending timestamp order
				// from the query.
				if (!versions.contains(v))
					versions.add(v);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Any failure still yields the versions collected so far
			return versions.toArray(new String[versions.size()]);
		}

	}

	private static String GET_MODEL_VERSION_QUERY = "SELECT MODELVERSION FROM PRA_PROCESS WHERE INSTANCEID=?";

    /**
     * Returns the modelVersion of the instance specified by the instanceId.
     * Returns "" in case of an error to allow calling classes to use backup
     * methods if necessary.
     */
    public static String getInstanceModelVersion(String instanceId) {
        List steps = new ArrayList();
        ISPreparedStatement ps = null;
        String v="";
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), GET_MODEL_VERSION_QUERY);
            ps.setString(1, instanceId);
            ResultSet rs1 = ps.executeQuery();
            Debug.logDebugPlus(4, 0, 120,
                    "Results = " + rs1);
            // Only the first row is read. The query has no ORDER BY, so for an instance with rows
            // under several versions, which version is returned is up to the database.
            if (rs1.next()) {
             v = rs1.getString("MODELVERSION");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null && !ps.isClosed())
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return v;
        }
    }

    /**
     * Joins the errors of every instance under the root to their recent-process rows. STEPLABEL
     * starts as a copy of STEPID so each row has a slot for the model label filled later.
     */
    private static String ERRORS_QUERY = "SELECT DISTINCT PE.ROOTINSTANCEID, PE.INSTANCEID, PE.INSTANCEITERATION, "
            + " PE.STEPID, PE.STEPITERATION, PE.SERVERID, PE.SERVICENAME, PE.ERRORMESSAGE, PE.ERRORSTACKTRACE, "
            + " PE.AUDITTIMESTAMP, P.AUDITTIMESTAMP AUDITTIMESTRING, "
            + " PE.STEPID AS STEPLABEL FROM PRA_PROCESS_RECENT P, PRA_ERROR PE "
            + " WHERE PE.ROOTINSTANCEID = ? AND "
            + " PE.INSTANCEID = P.INSTANCEID ";

    /**
     * Returns null when the root has no errors. Otherwise it returns a table with the query's
     * column labels, where each step label is replaced by the model label when one exists.
     */
    public static com.wm.util.Table getInstanceErrors(String instanceId) {
        com.wm.util.Table processErrors = null;
        ISPreparedStatement ps = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), ERRORS_QUERY);
            ps.setString(1, instanceId);
            ResultSet rs = ps.executeQuery();
            Debug.logDebugPlus(4, 0, 120,
                    "Results = " + rs);
            BasicList bl = new BasicList(rs);
            if (bl != null && bl.getRowCount() != 0) {
                processErrors = new com.wm.util.Table(bl.getFields());
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String stepid = (String) row[bl.getIndex("STEPID")];
                    // Labels are looked up by the error row's own instance, so errors from
                    // subprocess instances are named from their own model. This runs one query and
                    // one repository lookup per error row.
                    Map stepNames = getStepNames((String) row[bl
                            .getIndex("INSTANCEID")]);
                    String stepName = null;
                    if (stepid != null && !stepid.equals("")) {
                    }
                    stepName = (String) stepNames.get(stepid);
                    // An empty or missing label leaves the step id copied by the query in place.
                    if (stepName != null && !stepName.equals("")) {
                        row[bl.getIndex("STEPLABEL")] = stepName;
                    }
                    processErrors.addRow(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null && !ps.isClosed())
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return processErrors;
        }
    }

    /**
     * Lists the actions recorded on a root instance. STEPNAME starts as the step id and is
     * replaced with the name from names for step-level actions. Returns null when no action rows
     * exist.
     */
    public static com.wm.util.Table getInstanceControl(String instanceId,
            Map names) {
        Map steps = new HashMap();
        com.wm.util.Table processControl = null;
        String query = "SELECT AUDITTIMESTAMP, INSERTTIMESTAMP, SERVERID, ROOTINSTANCEID, INSTANCEID, "
                + "STEPID, STEPID AS STEPNAME, STEPITERATION, ACTION, USERNAME, DESCRIPTION "
                + "FROM PRA_PROCESS_ACTION WHERE ROOTINSTANCEID=?";
        ISPreparedStatement ps = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.setString(1, instanceId);
            ResultSet rs = ps.executeQuery();
            Debug.logDebugPlus(4, 0, 120,
                    "Results = " + rs);
            BasicList bl = new BasicList(rs);
            if (bl != null && bl.getRowCount() != 0) {
                processControl = new com.wm.util.Table(bl.getFields());
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String stepid = (String) row[bl.getIndex("STEPID")];
                    // ACTION is read as an Integer. Rows with the codes tested below keep the step
                    // id in STEPNAME even when a name is known.
                    int action = ((Integer) row[bl.getIndex("ACTION")])
                            .intValue();
                    if (stepid != null && !stepid.equals("")) {
                        String name = (String) names.get(stepid);
                        // process-level actions keep the step id instead of the step name
                        if (name != null && !name.equals("")
                                && action != 101
                                && action != 103
                                && action != 105
                                && action != 112
                                && action != 102) {
                            row[bl.getIndex("STEPNAME")] = name;
                        }
                    }
                    processControl.addRow(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null && !ps.isClosed())
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return processControl;
        }
    }

    /**
     * Looks up the deployed process by model id and deploy version in the container from
     * Model.getCOM() and returns its tracking flag. An unknown model gives false, and container
     * failures surface as MonitorException.
     */
    private static boolean isTrackingEnabled(String modelId, int deployVersion)
            throws MonitorException {
        boolean enabled = false;
        IProcessContainer pc = Model.getCOM();
        IProcess proc = pc.getProcessById(modelId, deployVersion);
        if (proc != null) {
            enabled = proc.getTrackingEnabled();
        }
        return enabled;
    }

    /**
     * Combines per-instance lists. With nothing collected yet it returns b2 itself, which becomes
     * the accumulator. Later calls append b2 to that first list in place and return it.
     */
    private static BasicList setList(BasicList b1, BasicList b2) {
        if (b1 == null) {
            b1 = b2;
        } else {
            b1.append(b2);
        }
        return b1;
    }

    /**
     * Reads a column by label using the list's own index lookup, so a row must come from bl for
     * the positions to line up.
     */
    private static Object getObjectFromRow(BasicList bl, Object[] row,
            String key) {
        return row[bl.getIndex(key)];
    }

    /**
     * Collects, for the root and each nested subprocess instance, the first-time lists, the step
     * rows, the subprocess table and the loop lists, and joins each kind across instances. Every
     * instance's steps are decorated with the metadata of the given modelId and deployVersion. The
     * result feeds getInstanceStepsDELETE.
     */
    private static SubprocessInfo getSubprocessInfo(String instanceId,
            String modelId, int deployVersion, Locale locale) throws Exception {
        initialize();
        BasicList firstTimes = null;
        BasicList firstTimesLoop = null;
        BasicList loopIt = null;
        com.wm.util.Table subProcTable = null;
        BasicList bl = null;
        // The root id goes in first, and the collection is passed to getNestedSubProcInstances,
        // whose result drives the loop below.
        Collection<String> instances = new ArrayList<String>();
        instances.add(instanceId);
        instances = InstanceUtil.getNestedSubProcInstances(instanceId,
                instances);
        for (String instId : instances) {
            BasicList firstTimes_temp = _pa.getWSStepsFirstTime(instId, locale);
            BasicList bl_temp = getAllSteps(instId, modelId, deployVersion,
                    locale);
            com.wm.util.Table subProcTable_temp = getSubprocessInstanceInfo(instId);
            BasicList loopIt_temp = _pa.getWSInstanceLoopDetails(instId,
                    locale);
            BasicList firstTimesLoop_temp = _pa.getWSStepLoopsFirstTime(instId,
                    locale);

            // The first non-null list of each kind becomes the accumulator, and later instances'
            // rows are appended to it in visit order.
            firstTimes = setList(firstTimes, firstTimes_temp);
            bl = setList(bl, bl_temp);
            if (subProcTable == null) {
                subProcTable = subProcTable_temp;
            } else {
                // Later instances' subprocess rows are appended to the first instance's table, so
                // one table covers the whole tree.
                subProcTable.appendRows(subProcTable_temp.getValues());
            }
            firstTimesLoop = setList(firstTimesLoop, firstTimesLoop_temp);
            loopIt = setList(loopIt, loopIt_temp);
        }
        SubprocessInfo info = new SubprocessInfo();
        info.setFirstTimes(firstTimes);
        info.setFirstTimesLoop(firstTimesLoop);
        info.setLoopIt(loopIt);
        info.setSubProcTable(subProcTable);
        info.setList(bl);
        return info;
    }

    /**
     * Repository version of getSubprocessInfo. Step rows, first times and loop details are read
     * once, through InstanceStepsUtil and getAllStepsRepo, for the instance passed in. Subprocess
     * tables are still gathered for the root and every nested instance and joined into one table.
     */
    private static SubprocessInfo getSubprocessInfoNewRepo(String instanceId,
            String modelId, String modelVersion, Locale locale)
            throws Exception {
        initialize();
        com.wm.util.Table subProcTable = null;
        Collection<String> instances = new ArrayList<String>();
        instances.add(instanceId);
        instances = InstanceUtil.getNestedSubProcInstances(instanceId,
                instances);

        String instId = instanceId;

        // One helper object serves the three reads below.
        InstanceStepsUtil util = new InstanceStepsUtil();
        BasicList firstTimes = util.getStepsFirstTime(instId, locale);
        BasicList bl = getAllStepsRepo(instId, modelId, modelVersion, locale);
        BasicList loopIt = util.getInstanceLoopDetails(instId, locale);
        BasicList firstTimesLoop = util.getStepLoopsFirstTime(instId, locale);
        for (String iId : instances) {
            com.wm.util.Table subProcTable_temp = getSubprocessInstanceInfoNewRepo(
                    iId, modelVersion);
            if (subProcTable == null) {
                subProcTable = subProcTable_temp;
            } else {
                subProcTable.appendRows(subProcTable_temp.getValues());
            }
        }
        SubprocessInfo info = new SubprocessInfo();
        info.setFirstTimes(firstTimes);
        info.setFirstTimesLoop(firstTimesLoop);
        info.setLoopIt(loopIt);
        info.setSubProcTable(subProcTable);
        info.setList(bl);
        return info;
    }

    /**
     * Fills one step row from a BasicList row. The label comes from the repository model of the
     * row's own MODELVERSION, so each row is named from the version that produced it. The step
     * must be in that model and be a RunnableStep, otherwise the lookup or the cast throws, and
     * the caller rethrows it as MonitorException.
     */
    private static void getStepRowRepo(Values v, Object[] row, BasicList bl,
            String stepId, String modelId, String modelVersion)
            throws MonitorException {
        ModelDef modelDef = _runtimeRepo.getModelDef(modelId,
                (String) getObjectFromRow(bl, row, "MODELVERSION"));
        String stepLabel = ((RunnableStep) modelDef.getStep(stepId)).getLabel();
        v.put("stepName", stepLabel);
        v.put("stepId", stepId);
        v.put("stepIteration", (Integer) getObjectFromRow(bl, row,
                "STEPITERATION"));
        v.put("instanceId", (String) getObjectFromRow(bl, row, "INSTANCEID"));
        v.put("instanceIteration", (Integer) getObjectFromRow(bl, row,
                "INSTANCEITERATION"));
        v.put("startTime", (Long) getObjectFromRow(bl, row, "FIRSTTIME"));
        v.put("startTimeString", (String) getObjectFromRow(bl, row,
                "FIRSTTIMESTRING"));
        v.put("endTime", (Long) getObjectFromRow(bl, row, "LASTTIME"));
        v.put("endTimeString", (String) getObjectFromRow(bl, row,
                "LASTTIMESTRING"));
        v.put("status", (Integer) getObjectFromRow(bl, row, "STATUS"));
        v.put("statusDecode", (String) getObjectFromRow(bl, row, "STATUSDECODE"));
        v.put("pipelineFlag", (Integer) getObjectFromRow(bl, row, "PIPELINEFLAG"));
        v.put("stepModelId", (String) getObjectFromRow(bl, row, "STEPID"));
        v.put("modelId", modelId);
        // analysisEnabled is set to true for every row built here.
        v.put("analysisEnabled", new Boolean(true));
        v.put("inlineStepId", (String) getObjectFromRow(bl, row, "INLINESTEPID"));
        v.put("type", (Integer) getObjectFromRow(bl, row, "TYPE"));
        v.put("parentInstanceId", (String) getObjectFromRow(bl, row,
                "PARENTINSTANCEID"));
        v.put("parentInstanceIteration", (Integer) getObjectFromRow(bl, row,
                "PARENTINSTANCEITERATION"));
        v.put("parentStepId", (String) getObjectFromRow(bl, row, "PARENTSTEPID"));
        // The parent step and loop iterations are cast to String, while the step's own iterations
        // stay Integer. Code that compares them must use the matching types.
        v.put("parentStepIteration", (String) getObjectFromRow(bl, row,
                "PARENTSTEPITERATION"));
        v.put("parentLoopIteration", (String) getObjectFromRow(bl, row,
                "PARENTLOOPITERATION"));
        // Every base row starts at loop iteration 0. The loop helpers set the real iteration on
        // the rows they add after this one.
        v.put("loopIteration", new Integer(0));
        v.put("externalId", (String) getObjectFromRow(bl, row, "EXTERNALID"));
        v.put("component", (String) getObjectFromRow(bl, row, "COMPONENT"));
        v.put("modelVersion", (String) getObjectFromRow(bl, row, "MODELVERSION"));
    }

    /**
     * Same fields as getStepRowRepo, but the label is the STEPLABEL column that getAllSteps
     * already filled from the definition table, so no repository lookup happens per row.
     */
    private static void getStepRow(Values v, Object[] row, BasicList bl,
            String stepId, String modelId, int deployVersion)
            throws MonitorException {
        v.put("stepName", (String) getObjectFromRow(bl, row, "STEPLABEL"));
        v.put("stepId", stepId);
        v.put("stepIteration", (Integer) getObjectFromRow(bl, row,
                "STEPITERATION"));
        v.put("instanceId", (String) getObjectFromRow(bl, row, "INSTANCEID"));
        v.put("instanceIteration", (Integer) getObjectFromRow(bl, row,
                "INSTANCEITERATION"));
        v.put("startTime", (Long) getObjectFromRow(bl, row, "FIRSTTIME"));
        v.put("startTimeString", (String) getObjectFromRow(bl, row,
                "FIRSTTIMESTRING"));
        v.put("endTime", (Long) getObjectFromRow(bl, row, "LASTTIME"));
        v.put("endTimeString", (String) getObjectFromRow(bl, row,
                "LASTTIMESTRING"));
        v.put("status", (Integer) getObjectFromRow(bl, row, "STATUS"));
        v.put("statusDecode", (String) getObjectFromRow(bl, row, "STATUSDECODE"));
        v.put("pipelineFlag", (Integer) getObjectFromRow(bl, row, "PIPELINEFLAG"));
        v.put("stepModelId", (String) getObjectFromRow(bl, row, "STEPID"));
        v.put("modelId", modelId);
        v.put("analysisEnabled", new Boolean(true));
        v.put("inlineStepId", (String) getObjectFromRow(bl, row, "INLINESTEPID"));
        v.put("type", (Integer) getObjectFromRow(bl, row, "TYPE"));
        v.put("parentInstanceId", (String) getObjectFromRow(bl, row,
                "PARENTINSTANCEID"));
        v.put("parentInstanceIteration", (Integer) getObjectFromRow(bl, row,
                "PARENTINSTANCEITERATION"));
        v.put("parentStepId", (String) getObjectFromRow(bl, row, "PARENTSTEPID"));
        v.put("parentStepIteration", (String) getObjectFromRow(bl, row,
                "PARENTSTEPITERATION"));
        v.put("parentLoopIteration", (String) getObjectFromRow(bl, row,
                "PARENTLOOPITERATION"));
        v.put("loopIteration", new Integer(0));
        v.put("externalId", (String) getObjectFromRow(bl, row, "EXTERNALID"));
        v.put("component", (String) getObjectFromRow(bl, row, "COMPONENT"));
        v.put("modelVersion", (String) getObjectFromRow(bl, row, "MODELVERSION"));
    }

    /**
     * Always adds v to stepInfo. It also adds v to stepStatus unless stepStatus already holds a
     * row with the same end time, step id, step iteration and instance iteration whose status is
     * 4096 or 1; that row takes v's status and decode instead. Example: stepStatus has S1/1/1
     * ended at 500 with status 4096, and v is S1/1/1 at 500 with status 2: the old row becomes
     * status 2 and v is not added there.
     */
    private static void checkDuplicateRows(String stepId, Values v,
            com.wm.util.Table stepStatus, com.wm.util.Table stepInfo) {
        Long endTime = (Long) v.get("endTime");
        // The step id is taken from v, so the argument's value is ignored after this point.
        stepId = (String) v.get("stepId");
        Integer stepIter = (Integer) v.get("stepIteration");
        Integer iiter = (Integer) v.get("instanceIteration");
        Integer status = (Integer) v.get("status");
        String statusDecode = (String) v.get("statusDecode");
        boolean update = false;
        Values stepRow;
        Long endTime2;
        String stepId2;
        Integer stepIter2;
        Integer iiter2;
        int startIndex = 0;
        for (int i = startIndex; i < stepStatus.getRowCount(); i++) {
            stepRow = stepStatus.getRow(i);
            endTime2 = (Long) stepRow.get("endTime");
            // End time is compared first because it is the cheapest test that rules out most rows.
            // The id and iteration checks run only on rows with the same end time.
            if (endTime.equals(endTime2)) {
                stepId2 = (String) stepRow.get("stepId");
                stepIter2 = (Integer) stepRow.get("stepIteration");
                iiter2 = (Integer) stepRow.get("instanceIteration");
                if (stepId.equals(stepId2) && stepIter.equals(stepIter2)
                        && iiter.equals(iiter2)) {
                    Integer status2 = (Integer) stepRow.get("status");
                    if (status2.intValue() == 4096
                            || status2.intValue() == 1) {
                        stepRow.put("status", status);
                        stepRow.put("statusDecode", statusDecode);
                        stepStatus.updateRow(i, stepRow);
                        update = true;
                        startIndex = i;
                        // Only the first matching row is updated.
                        break;
                    }
                }
            }
        }
        if (!update) {
            stepStatus.addRow(v);
        }
        stepInfo.addRow(v);
    }

    /**
     * Adds the subprocess information, including the loop iterations, of the
     * given step to the table storing the information for all the steps.
     *
     * @return the updated row number in stepInfo
     */
    private static int addSubProcessLoopInfo(String stepId,
            String stepInstanceId, int iiter, int stepIter, BasicList loopIt,
            com.wm.util.Table subProcTable, com.wm.util.Table stepInfo,
            Values v, int stepInfoRowNum, Map<String, List<String>> caSteps) {
        // With no subprocess table the step gets no subprocess fields, and the row counter is
        // returned unchanged.
        if (subProcTable == null)
            return stepInfoRowNum;
        Map<String, Integer> dynProcStatuses = null;
        // caSteps maps a step id to the subprocess instance ids that the caller grouped as dynamic
        // calls. Statuses are fetched in one call only when that list is non-empty.
        List<String> iids = caSteps.get(stepId);
        if (iids != null && iids.size() > 0) {
            InstanceStepsUtil util = new InstanceStepsUtil();
            dynProcStatuses = util.getSubProcessStatuses(iids);
        }

        Values v_sb;
        // cloneV comes from v.clone() before any subprocess fields are written to v. It is the row
        // inserted as the dynamic parent row.
        Values cloneV = (Values) v.clone();
        boolean addedParentStep = false;
        int firstOne = 0;
        for (Values spVal : subProcTable.getValues()) {
            boolean childInfoAdded = false;
            v_sb = new Values();
            // v_sb is v itself, so every put below writes directly into the step's Values.
            v_sb = v;

            String sbStepId = spVal.getString("stepId");
            int sbStepIter = spVal.getInt("stepIteration");
            int sbParentIIter = spVal.getInt("parentInstanceIteration");
            String sbParentInstId = spVal.getString("parentInstanceId");
            String sbInstId = spVal.getString("instanceId");
            // A subprocess row belongs to this step when its parent step id, step iteration,
            // parent instance iteration and parent instance id all match the step row.
            if (stepId != null && stepId.equals(sbStepId)
                    && sbStepIter == stepIter && iiter == sbParentIIter
                    && stepInstanceId.equals(sbParentInstId)) {
                int sbLoopIter = spVal.getInt("loopIteration");
                String sbModelId = spVal.getString("modelId");
                sbInstId = spVal.getString("instanceId");
                String sbModelName = spVal.getString("modelName");
                int sbDeployVersion = spVal.getInt("deployVersion");
                int v_loopIter = 0;
                String v_stepId = "";
                v_sb.put("subprocessModelId", sbModelId);
                v_sb.put("subprocessInstanceId", sbInstId);
                v_sb.put("subprocessDeployVersion", new Integer(sbDeployVersion));
                v_sb.put("subprocessStepId", sbStepId);
                v_sb.put("subprocessModelName", sbModelName);
                v_loopIter = v.getInt("parentLoopIteration");
                v_stepId = v.getString("parentStepId");
                // With more than one dynamic instance for the step and loop iteration 0, the first
                // match inserts cloneV, typed 15, just before the last row, which is the step's
                // own row. Each later match appends v with that instance's status. Example:
                // instances I1 and I2 on step S3: I1 inserts the parent row, I2 appends a child,
                // and the counter rises by 1 each time.
                if (iids != null && iids.size() > 1 && sbLoopIter == 0) {
                    if (!addedParentStep) {
                        int status = dynProcStatuses.get(sbInstId).intValue();
                        v_sb.put("status", status);
                        cloneV.put("type", 15);
                        // Inserting before the last row moves the step's own row down one place.
                        // Adding 1 to stepInfoRowNum keeps it pointing at that row.
                        stepInfo.insertRow(stepInfo.getRowCount() - 1, cloneV);
                        stepInfoRowNum += 1;
                        addedParentStep = true;
                    } else {
                        int status = dynProcStatuses.get(sbInstId).intValue();
                        v_sb.put("status", status);
                        stepInfo.addRow(v_sb);
                        stepInfoRowNum += 1;
                        childInfoAdded = true;
                    }
                }
                // Looks for the loop row of the same step, step iteration, loop iteration,
                // instance and instance iteration. The first match sets the loop iteration, end
                // time and status on v, appends it and stops the search.
                if (loopIt != null && loopIt.getRowCount() != 0) {
                    loopIt.beforeFirst();
                    while (loopIt.next()) {
                        Object[] lRow = loopIt.getRow();
                        String lStepId = (String) lRow[loopIt
                                .getIndex("STEPID")];
                        String lInstanceId = (String) lRow[loopIt
                                .getIndex("INSTANCEID")];
                        int lStepIteration = ((Integer) lRow[loopIt
                                .getIndex("STEPITERATION")]).intValue();
                        // LOOPITERATION comes back as a number or a String and is parsed here as
                        // text; a non-numeric value throws NumberFormatException.
                        int stepLoopIter = (new Integer(
                                String.valueOf(lRow[loopIt.getIndex("LOOPITERATION")])))
                                .intValue();
                        int lIIter = ((Integer) lRow[loopIt
                                .getIndex("INSTANCEITERATION")]).intValue();
                        if (lStepId.equals(sbStepId)
                                && sbStepIter == lStepIteration
                                && sbLoopIter == stepLoopIter
                                && lInstanceId.equals(stepInstanceId)
                                && iiter == lIIter) {
                            v_sb.put("loopIteration", new Integer(stepLoopIter));
                            v_sb.put("endTime",
                                    (Long) lRow[loopIt.getIndex("LASTTIME")]);
                            v_sb.put("endTimeString",
                                    (String) lRow[loopIt
                                            .getIndex("LASTTIMESTRING")]);
                            v_sb.put("status",
                                    (Integer) lRow[loopIt.getIndex("STATUS")]);
                            stepInfo.addRow(v_sb);
                            stepInfoRowNum += 1;
                            childInfoAdded = true;
                            break;
                        }

                    }
                }
                // If nothing was appended for this subprocess, the row at stepInfoRowNum, the
                // step's own row, is overwritten, so it carries the subprocess model, instance and
                // name.
                if (!childInfoAdded)
                    stepInfo.updateRow(stepInfoRowNum, v_sb);
            }
        }
        return stepInfoRowNum;
    }

	/**
	 * For each loopIt row of this step, step iteration, instance and instance iteration with a
	 * loop iteration above 0, it sets the loop iteration, end time and status on v and appends v.
	 * It returns the counter plus the number of appends. Loops 1, 2 and 3 give three appends and
	 * raise the counter by 3. The same v object is changed before each append.
	 */
	private static int addStepLoopInfo(String stepInstanceId, int iiter, String stepId, int stepIter,
			com.wm.util.Table stepInfo, Values v, int stepInfoRowNum, BasicList loopIt) {
		if (loopIt != null && loopIt.getRowCount() != 0) {
			loopIt.beforeFirst();
			while (loopIt.next()) {
				Object[] lRow = loopIt.getRow();

				String lStepId = (String) lRow[loopIt.getIndex("STEPID")];
				String lInstanceId = (String) lRow[loopIt.getIndex("INSTANCEID")];
				int lStepIteration = (Integer) lRow[loopIt.getIndex("STEPITERATION")];
				// LOOPITERATION arrives as a number or a String and is parsed here as text, so a
				// non-numeric value throws NumberFormatException.
				int stepLoopIter = new Integer(String.valueOf(lRow[loopIt.getIndex("LOOPITERATION")]));
				int lIIter = (Integer) lRow[loopIt.getIndex("INSTANCEITERATION")];
				int status = (Integer) lRow[loopIt.getIndex("STATUS")];

				// Loop iteration 0 is left out here because the step's own row already stands for
				// it.
				if (lStepId != null && lStepId.equals(stepId) && stepIter == lStepIteration
						&& lInstanceId != null && lInstanceId.equals(stepInstanceId)
						&& stepLoopIter > 0 && iiter == lIIter) {
					v.put("loopIteration", new Integer(stepLoopIter));
					v.put("endTime", (Long) lRow[loopIt.getIndex("LASTTIME")]);
					v.put("endTimeString", (String) lRow[loopIt.getIndex("LASTTIMESTRING")]);
					v.put("status", status);
					stepInfo.addRow(v);
					stepInfoRowNum++;
				}
			}
		}
		Debug.logDebugPlus(4, 63, 119);
		return stepInfoRowNum;
	}

	/**
	 * For every first-time row, it sets startTime and startTimeString on every stepInfo row with
	 * the same instance, step, step iteration and instance iteration, loop rows included.
	 * populateLoopStartTime runs after it and sets loop rows again. Each first-time row scans the
	 * whole table.
	 */
	private static void populateStartTime(com.wm.util.Table stepInfo, BasicList firstTimes) {
		if (firstTimes != null && firstTimes.getRowCount() > 0) {
			firstTimes.beforeFirst();
			while (firstTimes.next()) {
				Object[] row = firstTimes.getRow();
				String instId = (String) row[firstTimes.getIndex("INSTANCEID")];
				String stepId = (String) row[firstTimes.getIndex("STEPID")];
				Integer stepIter = (Integer) row[firstTimes.getIndex("STEPITERATION")];
				Integer iiter = (Integer) row[firstTimes.getIndex("INSTANCEITERATION")];

				for (int i = 0; i < stepInfo.getRowCount(); i++) {
					Values stepRow = stepInfo.getRow(i);
					String instId2 = (String) stepRow.get("instanceId");
					String stepId2 = (String) stepRow.get("stepId");
					Integer stepIter2 = (Integer) stepRow.get("stepIteration");
					Integer iiter2 = (Integer) stepRow.get("instanceIteration");

					if (instId != null && instId.equals(instId2) && stepId != null
							&& stepId.equals(stepId2) && stepIter != null
							&& stepIter.equals(stepIter2) && iiter != null && iiter.equals(iiter2)) {
						// The start time comes from the first audit row, replacing the value
						// getStepInstanceData copied from the latest row's timestamp.
						stepRow.put("startTime", (Long) row[firstTimes.getIndex("AUDITTIMESTAMP")]);
						stepRow.put("startTimeString", (String) row[firstTimes
								.getIndex("AUDITTIMESTRING")]);
						stepInfo.updateRow(i, stepRow);
					}
				}
			}
		}
	}

	/**
	 * Like populateStartTime, but the loop iteration must also match and be above 0, so base rows
	 * at loop 0 keep the step-level start time.
	 */
	private static void populateLoopStartTime(com.wm.util.Table stepInfo, BasicList firstTimesLoop) {
		if (firstTimesLoop != null && firstTimesLoop.getRowCount() > 0) {
			firstTimesLoop.beforeFirst();
			while (firstTimesLoop.next()) {
				Object[] row = firstTimesLoop.getRow();
				String instId = (String) row[firstTimesLoop.getIndex("INSTANCEID")];
				String stepId = (String) row[firstTimesLoop.getIndex("STEPID")];
				Integer stepIter = (Integer) row[firstTimesLoop.getIndex("STEPITERATION")];
				Integer iiter = (Integer) row[firstTimesLoop.getIndex("INSTANCEITERATION")];
				// LOOPITERATION is read as text and parsed before it is compared with the
				// Integer stored in stepInfo.
				Integer loopIter = new Integer(String.valueOf(row[firstTimesLoop.getIndex("LOOPITERATION")]));

				for (int i = 0; i < stepInfo.getRowCount(); i++) {
					Values stepRow = stepInfo.getRow(i);
					String instId2 = (String) stepRow.get("instanceId");
					String stepId2 = (String) stepRow.get("stepId");
					Integer stepIter2 = (Integer) stepRow.get("stepIteration");
					Integer iiter2 = (Integer) stepRow.get("instanceIteration");
					Integer loopIter2 = (Integer) stepRow.get("loopIteration");

					if (instId != null && instId.equals(instId2) && stepId != null
							&& stepId.equals(stepId2) && stepIter != null
							&& stepIter.equals(stepIter2) && iiter != null && iiter.equals(iiter2)
							&& loopIter != null && loopIter.equals(loopIter2)
							&& loopIter.intValue() > 0) {
						stepRow.put("startTime", (Long) row[firstTimesLoop
								.getIndex("AUDITTIMESTAMP")]);
						stepRow.put("startTimeString", (String) row[firstTimesLoop
								.getIndex("AUDITTIMESTRING")]);
						stepInfo.updateRow(i, stepRow);
					}
				}
			}
		}
	}

	/**
	 * Reads the step rows under the root instance and fills label, subprocess key, inline step id,
	 * component and type from WMSTEPDEFINITION for modelId and deployVersion. Steps that version
	 * does not define are looked up again by getOrphanSteps at their highest deployment version.
	 * The result is a new list with the instance data's columns.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static BasicList getAllSteps(String iid, String modelId, int deployVersion,
			Locale locale) throws Exception {
		BasicList bl = null;
		ArrayList<String> orphanSteps = new ArrayList<String>();
		BasicList instanceData = getStepInstanceData(iid, locale);
		Map<String, Object[]> metadata = getStepMetadata(modelId, deployVersion);

		ListInfo li = instanceData.getListInfo();
		// The new list copies the labels and types of the instance data, so rows can be added to
		// it positionally.
		bl = new BasicList(li.getFieldLabels(), li.getFieldTypes(), locale);

		while (instanceData.next()) {
			Object[] row = instanceData.getRow();
			String stepId = (String) row[li.getIndex("STEPID")];
			Object[] dataRow = metadata.get(stepId);

			if (dataRow != null) {
				// Metadata rows follow STEP_METADATA_QUERY's select order: 0 label, 4 component, 5
				// inline step id, 6 subprocess key, 7 type.
				row[li.getIndex("STEPLABEL")] = (String) dataRow[0];
				row[li.getIndex("SUBPROCESSKEY")] = (String) dataRow[6];
				row[li.getIndex("INLINESTEPID")] = (String) dataRow[5];
				row[li.getIndex("COMPONENT")] = (String) dataRow[4];
				row[li.getIndex("TYPE")] = (Integer) dataRow[7];
			} else {
				// A step with no definition at this deploy version keeps the placeholder values
				// until the orphan pass below.
				orphanSteps.add(stepId);
			}

			try {
				bl.addRow(row, true);
			} catch (Exception e) {
				// A row that fails to add is printed and skipped, and the remaining rows are still
				// processed.
				e.printStackTrace(System.out);
			}
		}

		if (orphanSteps.size() > 0) {
			Map orphans = getOrphanSteps(modelId, orphanSteps.toArray(new String[orphanSteps
					.size()]));
			if (orphans != null && orphans.size() > 0) {
				// rebuild the table
				bl.beforeFirst();
				// Orphan rows use getOrphanSteps' select order, where the label is at 3, the
				// subprocess key at 4 and the type at 7, unlike the metadata rows above. The list
				// is copied into a new one, and only orphan rows are changed.
				BasicList bl2 = new BasicList(li.getFieldLabels(), li.getFieldTypes(),
						locale);
				while (bl.next()) {
					Object[] row = bl.getRow();
					String sid = (String) row[li.getIndex("STEPID")];
					if (orphans.containsKey(sid)) {
						Object[] dataRow = (Object[]) orphans.get(sid);
						// set label, subprocess key, inline step id and component
						row[li.getIndex("STEPLABEL")] = (String) dataRow[3];
						row[li.getIndex("SUBPROCESSKEY")] = (String) dataRow[4];
						row[li.getIndex("INLINESTEPID")] = (String) dataRow[5];
						row[li.getIndex("COMPONENT")] = (String) dataRow[6];

						// set type
						row[li.getIndex("TYPE")] = (Integer) dataRow[7];
					}
					bl2.addRow(row, true);
				}
				bl = bl2;
			}
		}
		return bl;
	}
	
	/**
	 * Builds the component text of task steps: "TASKID||" plus the task type id for a UserTask,
	 * "CASEID||" plus the case type id for a CaseTask, the step type for a RuleTask, and null for
	 * other steps or a null step. A UserTask with type id T5 gives "TASKID||T5".
	 */
	public static String getComponent(Step step) {
		String component = null;
		if (step != null){
			if (step instanceof UserTask) {
				component = "TASKID||" + ((UserTask)step).getTaskTypeId();
			} else if (step instanceof CaseTask) {
				component = "CASEID||" + ((CaseTask)step).getCaseTypeId();
			} else if (step instanceof RuleTask) {
				component = ((RuleTask)step).getStepType();
			}
		}
		return component;
	}
	
	/**
	 * Repository version of getAllSteps. Label, inline step id, component and type come from the
	 * ModelDef of modelId and modelVersion, and steps missing there fall back to getOrphanSteps as
	 * in getAllSteps.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static BasicList getAllStepsRepo(String iid, String modelId, String modelVersion,
			Locale locale) throws Exception {
		BasicList bl = null;
		ArrayList<String> orphanSteps = new ArrayList<String>();
		BasicList instanceData = getStepInstanceData(iid, locale);
		Map<String, Step> metadata = getStepMetadataRepo(modelId, modelVersion);
	
		ListInfo li = instanceData.getListInfo();
		bl = new BasicList(li.getFieldLabels(), li.getFieldTypes(), locale);

		while (instanceData.next()) {
			Object[] row = instanceData.getRow();
			String stepId = (String) row[li.getIndex("STEPID")];
			Step step = metadata.get(stepId);

			if (step != null) {
				// Each known step is cast to RunnableStep for its label and subprocess id, so the
				// model's steps must be of that type.
				row[li.getIndex("STEPLABEL")] = ((RunnableStep) step).getLabel();
				row[li.getIndex("INLINESTEPID")] = ((RunnableStep) step).getSubprocessId();
				row[li.getIndex("COMPONENT")] = getComponent(step);
				row[li.getIndex("TYPE")] = Model.getStepType(step);
				//set subprocess key if available
				if (step instanceof CallActivityStatic) {
					row[li.getIndex("SUBPROCESSKEY")] = ((CallActivityStatic)step).getModelType().getModelId();
				} else if (step instanceof CallActivityDynamic) {
					row[li.getIndex("SUBPROCESSKEY")] = null;
				}
			} else {
				orphanSteps.add(stepId);
			}

			try {
				bl.addRow(row, true);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		if (orphanSteps.size() > 0) {
			Map orphans = getOrphanSteps(modelId, orphanSteps.toArray(new String[orphanSteps
					.size()]));
			if (orphans != null && orphans.size() > 0) {
				// rebuild the table
				bl.beforeFirst();
				BasicList bl2 = new BasicList(li.getFieldLabels(), li.getFieldTypes(),
						locale);
				while (bl.next()) {
					Object[] row = bl.getRow();
					String sid = (String) row[li.getIndex("STEPID")];
					if (orphans.containsKey(sid)) {
						Object[] dataRow = (Object[]) orphans.get(sid);
						// set label, subprocess key, inline step id and component
						row[li.getIndex("STEPLABEL")] = (String) dataRow[3];
						row[li.getIndex("SUBPROCESSKEY")] = (String) dataRow[4];
						row[li.getIndex("INLINESTEPID")] = (String) dataRow[5];
						row[li.getIndex("COMPONENT")] = (String) dataRow[6];

						// set type
						row[li.getIndex("TYPE")] = (Integer) dataRow[7];
					}
					bl2.addRow(row, true);
				}
				bl = bl2;
			}
		}
		return bl;
	}

	@SuppressWarnings("finally")
	public static Map getOrphanSteps(String processKey, String[] steps) {
		// Keyed by step id. Rows are sorted by step id descending, and when two rows share an id
		// the later row replaces the earlier one.
		Map<String, Object[]> orphans = new HashMap<String, Object[]>();
		// For each step, the subquery keeps only the highest deployment version of that step under
		// the same process key, so an orphan step takes its latest known definition.
		String query = "SELECT SD.DEPLOYMENTVERSION, SD.PROCESSKEY, SD.STEPID, "
				+ "SD.STEPLABEL, SD.SUBPROCESSKEY, SD.INLINESTEPID, SD.COMPONENT, "
				+ "SD.TYPE, SD.MODELVERSION FROM WMSTEPDEFINITION SD  "
				+ "WHERE DEPLOYMENTVERSION = "
				+ "(SELECT MAX(SD2.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION SD2 "
				+ "WHERE SD.STEPID=SD2.STEPID AND SD.PROCESSKEY=SD2.PROCESSKEY) "
				+ " AND SD.PROCESSKEY=? AND SD.STEPID IN ";
		String orderBy = " ORDER BY SD.STEPID DESC";
		ISPreparedStatement ps = null;
		BasicList bl = null;

		try {
			// The step ids are written into the query text as an in-list built by MonitorUtil, so
			// processKey is the only bound parameter.
			String inlist = MonitorUtil.createInList(steps).toString();
			query += inlist + orderBy;

			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
			ps.setString(1, processKey);

			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);

			bl = new BasicList(rs);
			com.wm.monitor.db.ListInfo li = bl.getListInfo();

			while (bl.next()) {
				Object[] row = bl.getRow();
				String sid = (String) row[li.getIndex("STEPID")];
				orphans.put(sid, row);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// any other failure is swallowed; whatever was collected is returned
			return orphans;
		}
	}
	
	/**
	 * Built once on first use and reused, because its text depends only on ProcessAccess
	 * constants.
	 */
	private static String stepInstanceDataQuery = null;
	/**
	 * Returns every step row under the root instance iid, with one bound parameter. STEPLABEL,
	 * SUBPROCESSKEY, INLINESTEPID, COMPONENT and TYPE are copies of STEPID and STEPITERATION. They
	 * exist only so each row has slots that getAllSteps and getAllStepsRepo overwrite with
	 * metadata.
	 */
	public static BasicList getStepInstanceData(String iid, Locale locale) throws SQLException {
		if (stepInstanceDataQuery == null) {
			Query q = new Query();
			q.setQueryDistinct();
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPITER);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IID);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
			// FIRSTTIME and LASTTIME both read AUDITTIMESTAMP of the same row. The populate
			// methods later replace the start time with the first audit time.
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "AUDITTIMESTAMP", "FIRSTTIME"));
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_FIRSTAUDSTRING);
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "AUDITTIMESTAMP", "LASTTIME"));
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_LASTAUDSTRING);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STATUS);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STATDECD);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_PIPEFLAG);
			q.addSelectColumn(ProcessAccess.PROC_COL_PIID);
			q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
			q.addSelectColumn(ProcessAccess.PROC_COL_PSTEPID);
			q.addSelectColumn(ProcessAccess.PROC_COL_STEPITER);
			q.addSelectColumn(ProcessAccess.PROC_COL_LOOPITER);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_EXTID);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_MODELVERSION);
			//select for metadata
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "STEPID", "STEPLABEL"));
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "STEPID", "SUBPROCESSKEY"));
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "STEPID", "INLINESTEPID"));
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "STEPID", "COMPONENT"));
			q.addSelectColumn(new Column(ProcessAccess.TBL_PROCSTEP, "STEPITERATION", "TYPE"));
	
			q.addFromTable(ProcessAccess.TBL_PROCRECENT);
			q.addWhereCriterion(ProcessAccess.STEP_INSTANCE_STATUS);
			q.addWhereCriterion(ProcessAccess.PROC_INSTANCE_SUBQUERY);
			q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_RIID, "=", new PSParameter());
			q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", ProcessAccess.PROCRECENT_COL_IID);
			q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_IID, "=", ProcessAccess.PROC_COL_IID);
	
			q.addOrderByColumn(ProcessAccess.PROCSTEP_COL_AUDTIME, 1);
			q.addOrderByColumn(ProcessAccess.PROCSTEP_COL_STATUS, 0);
			stepInstanceDataQuery = q.toString();
		}
		Debug.logDebugPlus(4, 313, 120, stepInstanceDataQuery);

		PreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), stepInstanceDataQuery);
			// A limit of 0 lets the statement return every row.
			ps.setMaxRows(0);
			ps.clearParameters();

			ps.setString(1, iid);

			ResultSet rs = ps.executeQuery();
			ListInfo li = null;
			BasicList bl = new BasicList(rs, li, locale);
			li = bl.getListInfo();
			return bl;
		} catch (SQLException e) {
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
			// Unlike the other readers here, this method logs and rethrows the SQLException so the
			// step assembly fails instead of running on empty data.
			throw e;
		} finally {
			try {
				if (ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static com.wm.util.Table getAllStepsSimple(String iid, String modelId, String modelVersion, int[] status, Locale locale) throws Exception {
		// Rows are added to this table by position, so the five names must match the select order
		// of getStepInstanceDataSimple: STEPLABEL, STEPID, STEPITERATION, STATUS, TYPE.
		final String[] STEP_COLUMNS = new String[] {"stepName", "stepId", "stepIteration", "status", "type"};
		com.wm.util.Table steps = new com.wm.util.Table(STEP_COLUMNS);
		BasicList bl = null;
		ArrayList<String> orphanSteps = new ArrayList<String>();
		BasicList instanceData = getStepInstanceDataSimple(iid, status, locale);
		Map<String, Step> metadata = getStepMetadataRepo(modelId, modelVersion);
	
		ListInfo li = instanceData.getListInfo();
		bl = new BasicList(li.getFieldLabels(), li.getFieldTypes(), locale);

		while (instanceData.next()) {
			Object[] row = instanceData.getRow();
			String stepId = (String) row[li.getIndex("STEPID")];
			Step step = metadata.get(stepId);

			// Only the label and type are filled here. The simple query has no other metadata
			// columns.
			if (step != null) {
				row[li.getIndex("STEPLABEL")] = ((RunnableStep) step).getLabel();
				row[li.getIndex("TYPE")] = Model.getStepType(step);
			} else {
				orphanSteps.add(stepId);
			}

			try {
				bl.addRow(row, true);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		// steps missing from the repository metadata fall back to the step definition table
		if (orphanSteps.size() > 0) {
			Map orphans = getOrphanSteps(modelId, orphanSteps.toArray(new String[orphanSteps
					.size()]));
			if (orphans != null && orphans.size() > 0) {
				// rebuild the table
				bl.beforeFirst();
				BasicList bl2 = new BasicList(li.getFieldLabels(), li.getFieldTypes(),
						locale);
				while (bl.next()) {
					Object[] row = bl.getRow();
					String sid = (String) row[li.getIndex("STEPID")];
					if (orphans.containsKey(sid)) {
						Object[] dataRow = (Object[]) orphans.get(sid);
						// Orphan rows keep the label at position 3 and the type at 7 of
						// getOrphanSteps' select list.
						row[li.getIndex("STEPLABEL")] = (String) dataRow[3];

						// set type
						row[li.getIndex("TYPE")] = (Integer) dataRow[7];
					}
					bl2.addRow(row, true);
				}
				bl = bl2;
			}
		}
		
		Map<String, String> stepMap = new HashMap<String, String>();
		while (bl.next()) {
			Object[] row = bl.getRow();
			// Each list row is added as-is, and its positions line up with STEP_COLUMNS above.
			steps.addRow(row);
			
			String stepId =(String) row[li.getIndex("STEPID")];
			String name = (String) row[li.getIndex("STEPLABEL")];
			if (!stepMap.containsKey(stepId)) {
				stepMap.put(stepId, name);
			}
			
		}
		return steps;
	}

    /**
     * For each step, step iteration and instance iteration of the instance and its child
     * instances, it selects the row with the latest audit timestamp. Instance ids are written into
     * the text as an in-list, and statuses are bound as parameters in array order. Exceptions are
     * logged and rethrown.
     */
    public static BasicList getStepInstanceDataSimple(String instanceId, int[] status, Locale locale) throws Exception {


            // STEPLABEL and TYPE are copies of STEPID and STEPITERATION, which getAllStepsSimple
            // overwrites with the label and step type.
            String q = "SELECT DISTINCT PS.STEPID STEPLABEL, PS.STEPID, PS.STEPITERATION ,  PS.STATUS, PS.STEPITERATION TYPE FROM PRA_PROCESS_STEP PS  WHERE PS.AUDITTIMESTAMP = (SELECT MAX(PS2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP PS2 WHERE PS.INSTANCEID = PS2.INSTANCEID  AND PS.STEPID = PS2.STEPID AND PS.INSTANCEITERATION = PS2.INSTANCEITERATION AND PS.STEPITERATION = PS2.STEPITERATION  )  AND PS.INSTANCEID IN ";
            // getChildInstances always returns at least instanceId, so the id list here is not
            // empty.
            List<String> cids = getChildInstances(instanceId); 
            InList inList = null;

            if (cids != null && cids.size() > 0){
                inList = MonitorUtil.createInList(cids.toArray(new String[] {}));
            }
            q += inList;

            if (status != null && status.length > 0){
                InList il = MonitorUtil.createInListAsParams(status);
                q += " AND PS.STATUS IN "+il.toString();
            }
            
            PreparedStatement ps = null;
            ResultSet rs = null;
            BasicList bl;
            ListInfo li;
            int paramCount = 1;
            try {


                ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
                ps.setMaxRows(0);
                ps.clearParameters();

                // The statuses are the only markers in this query, so binding starts at 1.
                if (status != null && status.length > 0){
                    for (int i=0; i < status.length; i++){
                        ps.setInt(paramCount++, status[i]);
                    }
                }

                rs = ps.executeQuery();
                li = null;
                bl = new BasicList (rs, li, locale);

                li=bl.getListInfo();
            } catch (Exception e){
                Debug.logDebugPlus(2,0,120,Debug.stackTraceToString(e));
                throw e;
            } finally {
                try {
                    if (ps != null  && ps.isClosed() == false) ps.close();
                } catch (Exception e){
                    e.printStackTrace();
                    throw e;
                }
            }

            return bl;

    }


    /**
     * Maps "stepId:iteration:loopIteration:instanceId" to the external id of step rows and loop
     * rows with status 111 under the root. Plain steps use loop 0: step S2, iteration 1, instance
     * I9 gives "S2:1:0:I9". populateTaskIds and populateDetails build the same key from a stepInfo
     * row.
     */
    public static Map getTaskIds(String instanceId){

        Map<String,String> taskIds = new HashMap<String, String>();
        String query = "SELECT INSTANCEID, STEPID, STEPITERATION, STATUS, EXTERNALID FROM PRA_PROCESS_STEP WHERE ROOTINSTANCEID=? AND STATUS=111";
        ISPreparedStatement ps = null;

        try {

            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.setString(1,instanceId);
            ResultSet rs = ps.executeQuery();
            Debug.logDebugPlus(4,0,120,"Results = "+rs);
            BasicList bl = new BasicList(rs);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()){
                    Object[] row = bl.getRow();
                    ListInfo li=bl.getListInfo();

                    String stepid = (String)row[li.getIndex("STEPID")];
                    int iter = ((Integer)row[li.getIndex("STEPITERATION")]).intValue();
                    String extid = (String)row[li.getIndex("EXTERNALID")];
                    String iid = (String)row[li.getIndex("INSTANCEID")];

                    taskIds.put(stepid+":"+iter+":0:"+iid, extid);

                }
            }

            // The first statement is closed before ps is pointed at the loop query, so the finally
            // block only has to close the second.
            try {
                if (ps != null  && ps.isClosed() == false) ps.close();
            } catch (SQLException e){
                e.printStackTrace();
            }

            query = "SELECT INSTANCEID, STEPID, STEPITERATION, LOOPITERATION, STATUS, EXTERNALID FROM PRA_PROCESS_STEP_LOOP WHERE ROOTINSTANCEID=? AND STATUS=111";

            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.setString(1,instanceId);
            rs = ps.executeQuery();
            Debug.logDebugPlus(4,0,120,"Results = "+rs);
            bl = new BasicList(rs);

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()){
                    Object[] row = bl.getRow();
                    ListInfo li=bl.getListInfo();

                    String stepid = (String)row[li.getIndex("STEPID")];
                    int iter = ((Integer)row[li.getIndex("STEPITERATION")]).intValue();
                    // LOOPITERATION is read as text here, unlike STEPITERATION, and is
                    // concatenated as is into the key.
                    String loopiter = String.valueOf(row[li.getIndex("LOOPITERATION")]);
                    String extid = (String)row[li.getIndex("EXTERNALID")];

                    String iid = (String)row[li.getIndex("INSTANCEID")];

                    // A loop row whose key matches a plain row's key replaces that row's external
                    // id.
                    taskIds.put(stepid+":"+iter+":"+loopiter+":"+iid, extid);
                }
            }

        } catch (SQLException e){
            e.printStackTrace();
        } finally {
            try {
                if (ps != null  && ps.isClosed() == false) ps.close();
            } catch (SQLException e){
                e.printStackTrace();
            }
            // any other failure is swallowed and the ids found so far are returned
            return taskIds;
        }
    }

    //check if the step has a message
    public static Map getMessages(String instanceId){

        Map<String,String> messages = new HashMap<String,String>();
        String query = "SELECT STEPID, STEPITERATION FROM PRA_STEP_MESSAGE WHERE ROOTINSTANCEID=?";
        ISPreparedStatement ps = null;

        try {

            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.setString(1,instanceId);
            ResultSet rs = ps.executeQuery();
            Debug.logDebugPlus(4,0,120,"Results = "+rs);
            BasicList bl = new BasicList(rs);

            ArrayList messageList = new ArrayList();

            if (bl != null && bl.getRowCount() != 0) {
                while (bl.next()){
                    IData data = IDataFactory.create();
                    data.getCursor();
                    Object[] row = bl.getRow();
                    ListInfo li=bl.getListInfo();

                    String stepid = (String)row[li.getIndex("STEPID")];
                    int iter = ((Integer)row[li.getIndex("STEPITERATION")]).intValue();

                    // The value only marks presence. Callers test the key with containsKey.
                    messages.put(stepid+":"+iter,"true");

                }
            }

        } catch (SQLException e){
            e.printStackTrace();
        } finally {
            try {
                if (ps != null  && ps.isClosed() == false) ps.close();
            } catch (SQLException e){
                e.printStackTrace();
            }
            // any other failure is swallowed and the messages found so far are returned
            return messages;
        }
    }

    /**
     * Indexes first-time rows by "stepId:iteration:0:instanceId", the key populateDetails builds
     * for rows at loop 0. A later row with the same key replaces an earlier one. The list must be
     * positioned before its first row, because next() is called without a rewind.
     */
    public static Map createListMap(BasicList bl)
    {
        Map<String,Object[]> map = new HashMap<String,Object[]>();

        if (bl != null && bl.getRowCount() != 0) {
            while (bl.next()){
                Object[] row = bl.getRow();
                ListInfo li=bl.getListInfo();

                String stepid = (String)row[li.getIndex("STEPID")];
                int iter = ((Integer)row[li.getIndex("STEPITERATION")]).intValue();
                int loopiter = 0;
                String iid = (String)row[li.getIndex("INSTANCEID")];

                map.put(stepid+":"+iter+":"+loopiter+":"+iid,row);

            }
        }

        return map;
    }

    /**
     * Same as createListMap, but the key uses the row's LOOPITERATION text, so it matches
     * populateDetails' key for loop rows: loop 3 of step S2, iteration 1, instance I9 gives
     * "S2:1:3:I9".
     */
    public static Map createLoopListMap(BasicList bl)
    {
        Map<String,Object[]> map = new HashMap<String,Object[]>();

        if (bl != null && bl.getRowCount() != 0) {
            while (bl.next()){
                Object[] row = bl.getRow();
                ListInfo li=bl.getListInfo();

                String stepid = (String)row[li.getIndex("STEPID")];
                int iter = ((Integer)row[li.getIndex("STEPITERATION")]).intValue();
                String loopiter = String.valueOf(row[li.getIndex("LOOPITERATION")]);
                String iid = (String)row[li.getIndex("INSTANCEID")];

                map.put(stepid+":"+iter+":"+loopiter+":"+iid,row);

            }
        }

        return map;
    }

    /**
     * For a given instance, return the step information of the process instance.
     *
     * @param instanceId  The id for the instance of interest.
     *
     * @return   The table of step information, or null if there are no steps.
     */
    public static final com.wm.util.Table getInstanceStepsDELETE(String instanceId, String modelId, int deployVersion, Locale locale)
    throws MonitorException {

        initialize();
        try {
 
            // Gathers the lists across the root and nested subprocess instances before any
            // filtering.
            SubprocessInfo info = getSubprocessInfo(instanceId, modelId, deployVersion, locale);

         	Map taskIds = getTaskIds(instanceId);

         	Map messages = getMessages(instanceId);

            BasicList firstTimes = info.getFirstTimes();

            BasicList firstTimesLoop = info.getFirstTimesLoop();

            BasicList loopIt = info.getLoopIt();

            BasicList bl = info.getList();

            com.wm.util.Table subProcTable = info.getSubProcTable();

            com.wm.util.Table stepInfo = null;

            com.wm.util.Table stepStatus = null;

            HashMap<String,Integer> stepMap = new HashMap<String,Integer>();

            // Maps each type 14 step id to its SUBPROCESSKEY. A null value marks the step as a
            // dynamic call in the pass below.
            Map<String,String> caSteps = new HashMap<String,String>();

            // This pass moves bl's cursor to the end. filterSteps rewinds it, so the main loop
            // still sees every row.
            while (bl.next()){
                Object[] row = bl.getRow();
                String stepId = (String) row[bl.getIndex("STEPID")];
                int type =    ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String subProcKey = (String) row[bl.getIndex("SUBPROCESSKEY")];
                if (type == 14){
                    caSteps.put(stepId, subProcKey);
                }
            }


            // mapping of stepId->instanceIds
            Map<String,List<String>> dynamicProcesses = new HashMap<String, List<String>>();
                // holds values for each row in the subproc table
                for (Values v : subProcTable.getValues()) {

                    // values are stored in Values as String-s and Integer-s for ids and numbers, respectively
                    String sbStepId = v.getString("stepId");
                    int sbStepIter = v.getInt("stepIteration");
                    int sbInstIter = v.getInt("parentInstanceIteration");
                    String sbRootInstId = v.getString("parentInstanceId");
                    String sbInstanceId = v.getString("instanceId");
                    int sbLoopIter = v.getInt("loopIteration");


                    String subProcessKey = (String)caSteps.get(sbStepId);
                    if (caSteps.containsKey(sbStepId)){
                        if (subProcessKey == null){ // CA step with no modelid, therefore it's dynamic
                            // Only subprocess rows at loop 0 or 1 are grouped, and for step S9999
                            // only step iteration 1 or lower. A row outside that range removes the
                            // entry built so far, but later rows in range can start it again.
                            // Example: S4 with I1 and I2 at loop 1 gives S4→[I1, I2], and a
                            // following S4 row at loop 2 removes S4.
                            if (sbLoopIter <= 1 && (!sbStepId.equals("S9999") || (sbStepId.equals("S9999") && sbStepIter <=1))){

                                List<String> iids = (List)dynamicProcesses.get(sbStepId);

                                if (iids == null){
                                    iids = new LinkedList<String>();
                                    iids.add(sbInstanceId);
                                    dynamicProcesses.put(sbStepId, iids);

                                } else if (!iids.contains(sbInstanceId)){
                                        iids.add(sbInstanceId);
                                        dynamicProcesses.put(sbStepId,iids);
                                }
                            }   else {                                  // if we have 2 iterations of a dynamic CA step, it can't
                                if (dynamicProcesses.containsKey(sbStepId)){ // be a dynamic process, so remove it from the map if it's there
                                    dynamicProcesses.remove(sbStepId);
                                }
                            }

                        }
                    }

                }


            // Duplicate status rows are removed before any row is built. When no rows remain, the
            // method returns null.
            bl = filterSteps(bl);
            if (bl == null || bl.getRowCount() == 0) return null;

            stepStatus = new com.wm.util.Table(Instance.STEP_COLUMNS);
            stepInfo = new com.wm.util.Table(Instance.STEP_COLUMNS);
            // Index of the current step's own row in stepInfo. It rises by 1 per base row and by
            // however many rows the helpers add, so updates aimed at the base row hit it. It
            // starts at -1, so the first base row is 0.
            int stepInfoRowNum = -1;
            while (bl.next()){
                Object[] row = bl.getRow();
                Values v = new Values();

                String stepId = (String) row[bl.getIndex("STEPID")];
                int type =    ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String stepInstanceId = (String) row[bl.getIndex("INSTANCEID")];

                getStepRow(v, row, bl, stepId, modelId, deployVersion);
                Integer stepIter = (Integer)v.get("stepIteration");
                Integer iiter = (Integer)v.get("instanceIteration");

                // The message key is built from the step id and the row's "stepIteration"
                // value, in the "stepId:iteration" form written by getMessages.
                if (messages.containsKey(stepId+":"+stepIter)) {
                    v.put("hasMessage", "true");
                }

                checkDuplicateRows(stepId, v ,stepStatus, stepInfo);


                stepInfoRowNum++;

                // Subprocess details go first. Loop rows added by addStepLoopInfo come after them
                // in the table.
                stepInfoRowNum = addSubProcessLoopInfo(stepId, stepInstanceId,  iiter, stepIter, loopIt, subProcTable, stepInfo, v, stepInfoRowNum,dynamicProcesses);


                // Steps of types 3, 13 and 14 get no rows from addStepLoopInfo.
                if (type!=3 && type!=13 && type!=14)
                    stepInfoRowNum = addStepLoopInfo(stepInstanceId, iiter, stepId,  stepIter, stepInfo, v, stepInfoRowNum, loopIt);

                // Task ids and start times are applied to the whole table after each base row, so
                // earlier rows are rescanned every time. getInstanceStepsNewRepo applies them once
                // after its loop.
                if(taskIds != null && taskIds.size()>0)
                    populateTaskIds(taskIds, stepInfo);

                populateStartTime(stepInfo, firstTimes);
                populateLoopStartTime(stepInfo, firstTimesLoop);

            }


            return stepInfo;
        } catch (Exception e) {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
            // Every failure reaches the caller as a MonitorException that wraps the original
            // exception.
            throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
        }
    }


    /**
     * For a given instance, return the step information of the process instance.
     *
     * @param instanceId  The id for the instance of interest.
     *
     * @return   The table of step information, or null if there are no steps.
     */
    public final com.wm.util.Table getInstanceStepsNewRepo(String instanceId, String modelId, String modelVersion, Locale locale)
    throws MonitorException {


        try {

            SubprocessInfo info = getSubprocessInfoNewRepo(instanceId, modelId, modelVersion, locale);

            Map taskIds = getTaskIds(instanceId);

            Map messages = getMessages(instanceId);

            // The first-time lists become maps keyed like populateDetails' lookup key, so start
            // times are found with one lookup instead of scanning the table.
            Map firstTimesMap = createListMap(info.getFirstTimes());

            Map firstTimesLoopMap = createLoopListMap(info.getFirstTimesLoop());

            BasicList loopIt = info.getLoopIt();

            BasicList bl = info.getList();

            com.wm.util.Table subProcTable = info.getSubProcTable();

            com.wm.util.Table stepInfo = null;

            com.wm.util.Table stepStatus = null;

            HashMap<String,Integer> stepMap = new HashMap<String,Integer>();

            Map<String,String> caSteps = new HashMap<String,String>();

            while (bl.next()){
                Object[] row = bl.getRow();
                String stepId = (String) row[bl.getIndex("STEPID")];
                int type =    ((Integer) row[bl.getIndex("TYPE")]).intValue();
                // SUBPROCESSKEY may hold a String or a ModelType. Both are reduced to a model id
                // string, and any other value leaves null.
                Object subProcKeyObject = row[bl.getIndex("SUBPROCESSKEY")];
                String subProcKey = null;
                if (subProcKeyObject instanceof java.lang.String){
                    subProcKey = (String) subProcKeyObject;
                } else if (subProcKeyObject instanceof com.wm.app.dbo.model.definition.ModelType) {
                    ModelType tmp = (ModelType)subProcKeyObject;
                    subProcKey = tmp.getModelId();
                }
                if (type == 14){
                    caSteps.put(stepId, subProcKey);
                }
            }


            // mapping of stepId->instanceIds
            Map<String,List<String>> dynamicProcesses = new HashMap<String, List<String>>();
                // holds values for each row in the subproc table
                for (Values v : subProcTable.getValues()) {

                    // values are stored in Values as String-s and Integer-s for ids and numbers, respectively
                    String sbStepId = v.getString("stepId");
                    int sbStepIter = v.getInt("stepIteration");
                    int sbInstIter = v.getInt("parentInstanceIteration");
                    String sbRootInstId = v.getString("parentInstanceId");
                    String sbInstanceId = v.getString("instanceId");
                    int sbLoopIter = v.getInt("loopIteration");


                    String subProcessKey = (String)caSteps.get(sbStepId);
                    if (caSteps.containsKey(sbStepId)){
                        // Unlike the older method, S9999 steps are left out here, so the inner
                        // test reduces to the loop iteration being 0 or 1.
                        if (subProcessKey == null && !sbStepId.equals("S9999")){ // CA step with no modelid, therefore it's dynamic
                            if (sbLoopIter <= 1 && (!sbStepId.equals("S9999") || (sbStepId.equals("S9999") && sbStepIter <=1))){

                                List<String> iids = (List)dynamicProcesses.get(sbStepId);

                                if (iids == null){
                                    iids = new LinkedList<String>();
                                    iids.add(sbInstanceId);
                                    dynamicProcesses.put(sbStepId, iids);

                                } else if (!iids.contains(sbInstanceId)){
                                        iids.add(sbInstanceId);
                                        dynamicProcesses.put(sbStepId,iids);
                                }
                            }   else {                                  // if we have 2 iterations of a dynamic CA step, it can't
                                if (dynamicProcesses.containsKey(sbStepId)){ // be a dynamic process, so remove it from the map if it's there
                                    dynamicProcesses.remove(sbStepId);
                                }
                            }

                        }
                    }

                }


            bl = filterSteps(bl);
            // Loop rows are deduplicated before they are matched to steps, so the first-match
            // search in the helpers does not hit a superseded row.
            loopIt = filterLoopSteps(loopIt);
            if (bl == null || bl.getRowCount() == 0) return null;

            stepStatus = new com.wm.util.Table(Instance.STEP_COLUMNS);
            stepInfo = new com.wm.util.Table(Instance.STEP_COLUMNS);

            int stepInfoRowNum = -1;
            while (bl.next()){
                Object[] row = bl.getRow();
                Values v = new Values();

                String stepId = (String) row[bl.getIndex("STEPID")];
                int type =    ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String stepInstanceId = (String) row[bl.getIndex("INSTANCEID")];

                // Labels come from each row's own model version through the repository.
                getStepRowRepo(v, row, bl, stepId, modelId, modelVersion);
                Integer stepIter = (Integer)v.get("stepIteration");
                Integer iiter = (Integer)v.get("instanceIteration");

                if (messages.containsKey(stepId+":"+stepIter)) {
                    v.put("hasMessage", "true");
                }

                checkDuplicateRows(stepId, v ,stepStatus, stepInfo);


                stepInfoRowNum++;

                stepInfoRowNum = addSubProcessLoopInfo(stepId, stepInstanceId,  iiter, stepIter, loopIt, subProcTable, stepInfo, v, stepInfoRowNum,dynamicProcesses);


                if (type!=3 && type!=13 && type!=14)
                    stepInfoRowNum = addStepLoopInfo(stepInstanceId, iiter, stepId,  stepIter, stepInfo, v, stepInfoRowNum, loopIt);

            }

            // Task ids and start times are merged once, after all rows, including subprocess and
            // loop rows, exist.
            populateDetails(taskIds, firstTimesMap, firstTimesLoopMap, stepInfo);

            return stepInfo;
        } catch (Exception e) {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
        }
    }

    /**
     * For rows of type 31 only, it looks up the external id under
     * "stepId:stepIteration:loopIteration:instanceId" in the getTaskIds map and stores it. An
     * exception from any row is logged and ends the scan.
     */
    private static void populateTaskIds(Map taskIds, com.wm.util.Table stepInfo)
    {
        try {
            for (int i=0; i<stepInfo.getRowCount(); ++i){

                Values stepRow = stepInfo.getRow(i);
                String sid = (String)stepRow.get("stepId");
                String iid = (String)stepRow.get("instanceId");
                Integer siter = (Integer)stepRow.get("stepIteration");
                Integer liter = (Integer)stepRow.get("loopIteration");

                Integer tpe = new Integer(1);
                try {
                    // A type value that is not an Integer falls back to 1, so the row is skipped,
                    // not failed.
                    tpe = (Integer)stepRow.get("type");
                } catch (Exception ex){
                    tpe = new Integer(1);
                }

                if (tpe.intValue() == 31){ // only steps of type 31 carry an external task id


	                String id = (String)taskIds.get(sid+":"+siter+":"+liter+":"+iid);


	                if (id != null)  {
	                    stepRow.put("externalId", id);
	                    stepInfo.updateRow(i, stepRow);
	                }
                }
            }
        } catch (Exception e){
            Debug.logError(5, 119, e.toString());
        }
    }

    //get the values from the task id and first start time maps
    //and put them directly into the step rows
    private static void populateDetails (Map taskIds,Map firstTimes, Map firstTimesLoop, com.wm.util.Table stepInfo){

        try {
            for (int i=0; i<stepInfo.getRowCount(); ++i){

                Values stepRow = stepInfo.getRow(i);
                String sid = (String)stepRow.get("stepId");
                String iid = (String)stepRow.get("instanceId");
                Integer siter = (Integer)stepRow.get("stepIteration");
                Integer liter = (Integer)stepRow.get("loopIteration");

                Integer tpe = new Integer(1);
                try {
                    tpe = (Integer)stepRow.get("type");
                } catch (Exception ex){
                    tpe = new Integer(1);
                }

                // Step S2, iteration 1, loop 0, instance I9 gives "S2:1:0:I9", which matches a
                // createListMap key. A loop row at 3 gives "S2:1:3:I9" for createLoopListMap.
                String concatId = sid+":"+siter+":"+liter+":"+iid;

                // populate task IDs
                try {
                    if (tpe.intValue() == 31){ // only steps of type 31 carry an external task id


                        String id = (String)taskIds.get(concatId);


                        if (id != null)  {
                            stepRow.put("externalId", id);
                            stepInfo.updateRow(i, stepRow);
                        }
                    }
                } catch (Exception e) {
                    Debug.logError(5, 119, e.toString());
                }

                Object[] row = (Object[])firstTimes.get(concatId);

                try {

                    if (row != null) {
                        // Positions 4 and 5 of a first-time row and 6 and 7 of a loop first-time
                        // row hold the time and its text. They depend on the column order of the
                        // InstanceStepsUtil queries that produced the lists.
                        stepRow.put("startTime", (Long)row[4]);
                        stepRow.put("startTimeString"	, (String)row[5]);
                        stepInfo.updateRow(i,stepRow);
                    }
                } catch (Exception e){
                  Debug.logError(5, 119, e.toString());
                }

                row = (Object[])firstTimesLoop.get(concatId);

                try {

                    if (row != null) {
                        stepRow.put("startTime", (Long)row[6]);
                        stepRow.put("startTimeString"	, (String)row[7]);
                        stepInfo.updateRow(i,stepRow);
                    }
                } catch (Exception e){
                    Debug.logError(5, 119, e.toString());
                }

            }
        } catch (Exception e){
            Debug.logError(5, 119, e.toString());
        }

    }

	/**
	 * Maps step id to Step for the repository model of processKey and modelVersion, and returns
	 * null when the repository throws MonitorException. Collectors.toMap throws
	 * IllegalStateException if two steps share an id.
	 */
	public static Map<String, Step> getStepMetadata2(String processKey, String modelVersion) {
		ISPreparedStatement ps = null;
		initializeRepo();
		try {
			ModelDef modelDef = _runtimeRepo.getModelDef(processKey, modelVersion);
			Collection<Step> stepList = modelDef.getAllSteps();
			Map<String, Step> stepMap = stepList.stream()
					.collect(Collectors.toMap(ModelElement::getId, step -> step));
			return stepMap;
		} catch (MonitorException e2) {
			e2.printStackTrace();
			return null;
		}
	}

	/**
	 * The select order here, label first and type last, is the order getAllSteps relies on when it
	 * reads metadata rows by position.
	 */
	private static String STEP_METADATA_QUERY = "SELECT DISTINCT STEPLABEL, STEPID , PROCESSKEY, MODELVERSION, COMPONENT, INLINESTEPID, SUBPROCESSKEY, TYPE FROM WMSTEPDEFINITION   WHERE PROCESSKEY = ? AND DEPLOYMENTVERSION = ?   ORDER BY STEPID";

	/**
	 * Maps step id to the full WMSTEPDEFINITION row for one process key and deployment version. It
	 * returns an empty map when there are no rows and null on SQLException. With several rows per
	 * step id, the last in STEPID order is kept.
	 */
	public static Map<String, Object[]> getStepMetadata(String processKey, int deployVersion) {
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), STEP_METADATA_QUERY);
			ps.setString(1, processKey);
			ps.setInt(2, deployVersion);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			Map<String, Object[]> stepMap = new HashMap<>();
			if (bl != null && bl.getRowCount() != 0) {
				ListInfo li = bl.getListInfo();
				while (bl.next()) {
					Object[] row = bl.getRow();
					stepMap.put((String) row[li.getIndex("STEPID")], row);
				}
			}
			return stepMap;
		} catch (SQLException e2) {
			e2.printStackTrace();
			return null;
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e3) {
				e3.printStackTrace();
			}
		}
	}

	/**
	 * Returns the repository model for the key and version, or null when the repository throws
	 * MonitorException. getSubprocessInstanceInfoNewRepo then names the subprocess by its id.
	 */
	public static ModelDef getProcessMetadataRepo(String processKey, String modelVersion) {
		ISPreparedStatement ps = null;
		initializeRepo();
		try {
			ModelDef modelDef = _runtimeRepo.getModelDef(processKey, modelVersion);
			return modelDef;
		} catch (MonitorException e2) {
			e2.printStackTrace();
			return null;
		}
	}

	/**
	 * Same lookup and map as getStepMetadata2. It returns null on MonitorException, and the step
	 * readers do not check for that.
	 */
	public static Map<String, Step> getStepMetadataRepo(String processKey, String modelVersion) {
		ISPreparedStatement ps = null;
		initializeRepo();
		try {
			ModelDef modelDef = _runtimeRepo.getModelDef(processKey, modelVersion);
			Collection<Step> stepList = modelDef.getAllSteps();
			Map<String, Step> stepMap = stepList.stream()
					.collect(Collectors.toMap(ModelElement::getId, step -> step));
			return stepMap;
		} catch (MonitorException e2) {
			e2.printStackTrace();
			return null;
		}
	}

	private static String INJECTED_STEP_QUERY = "SELECT a.STEPID FROM PRA_PROCESS_ACTION a WHERE a.INSTANCEID=? AND a.ACTION=?";

	/**
	 * Returns one IData with key StepId for each action row of the given code on the instance. It
	 * returns an empty array when nothing matches and null on SQLException.
	 */
	public IData[] getInjectedStep(String instanceId, int action) {
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), INJECTED_STEP_QUERY);
			ps.setString(1, instanceId);
			ps.setInt(2, action);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			ArrayList<IData> list = new ArrayList<>();
			if (bl != null && bl.getRowCount() != 0) {
				while (bl.next()) {
					IData data = IDataFactory.create();
					IDataCursor instanceIDataCursor = data.getCursor();
					Object[] row = bl.getRow();
					ListInfo li = bl.getListInfo();
					IDataUtil.put(instanceIDataCursor, "StepId", row[li.getIndex("STEPID")]);
					list.add(data);
				}
			}
			return list.toArray(new IData[list.size()]);
		} catch (SQLException e2) {
			e2.printStackTrace();
			return null;
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e3) {
				e3.printStackTrace();
			}
		}
	}

	private static final String GET_PARENT_INSTANCE_QUERY = "SELECT P.INSTANCEID, P.PARENTINSTANCEID, P.PROCESSKEY, PD.PROCESSLABEL, PD.PROCESSPATH, P. PARENTSTEPTYPE FROM PRA_PROCESS_RECENT P, WMPROCESSDEFINITION PD  WHERE P.PROCESSKEY = PD.PROCESSKEY AND P.MODELVERSION = PD.MODELVERSION AND P.INSTANCEID = ?";

	/**
	 * Walks from the instance up through PARENTINSTANCEID and returns the ancestors, nearest
	 * first, whose parent step type is not 3. The instance itself never appears. Example: I3 under
	 * I2 under I1 gives [I2, I1]. On error it logs and returns what it has, possibly null.
	 */
	public static final IData[] getParentInstances(String instanceId) {
		IData[] data = null;
		try {
			String[] columns = { "instanceId", "parentInstanceId", "processKey", "processName", "processPath",
					"parentStepType" };
			com.wm.util.Table list = new com.wm.util.Table(columns);
			// The recursive walk already leaves out type 3 rows. This second pass filters them
			// again on the IData form.
			com.wm.util.Table list2 = new com.wm.util.Table(columns);
			list = getParentInstances(instanceId, instanceId, list);
			data = list.getItems();
			for (int i = 0; i < data.length; i++) {
				IData d = data[i];
				int type = ValuesEmulator.getInt(d, "parentStepType");
				if (type != 3)
					list2.addRow(list.getRow(i));
			}
			data = list2.getItems();
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
		}
		return data;
	}

	/**
	 * Reads the row for parentId and adds it unless it is the starting instance or its type is 3,
	 * then follows its parent. A type 3 row is not added, but its parent is still visited.
	 */
	public static final com.wm.util.Table getParentInstances(String instanceId, String parentId,
			com.wm.util.Table list) throws Exception {
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					"SELECT P.INSTANCEID, P.PARENTINSTANCEID, P.PROCESSKEY, PD.PROCESSLABEL, PD.PROCESSPATH, P. PARENTSTEPTYPE FROM PRA_PROCESS_RECENT P, WMPROCESSDEFINITION PD  WHERE P.PROCESSKEY = PD.PROCESSKEY AND P.MODELVERSION = PD.MODELVERSION AND P.INSTANCEID = ?");
			ps.setString(1, parentId);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			// Only the first row is used. With no row for parentId the walk stops and returns the
			// list as it is.
			if (bl.getRowCount() >= 1) {
				bl.first();
				Object[] object = bl.getRow();
				// Positions follow the select list: 0 is INSTANCEID and 5 is PARENTSTEPTYPE.
				String id = (String) object[0];
				Object type = object[5];
				// A null PARENTSTEPTYPE counts as 1. The value is parsed from its text, so a
				// non-numeric value throws and is rethrown as MonitorException.
				int intType = 1;
				if (type != null)
					intType = Integer.parseInt(type.toString());
				if (id != null && !id.equals(instanceId) && intType != 3)
					list.addRow(object);
				String piid = (String) object[bl.getIndex("PARENTINSTANCEID")];
				if (piid != null)
					list = getParentInstances(instanceId, piid, list);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		return list;
	}

	private static final String GET_CHILD_INSTANCE_QUERY = "SELECT P.INSTANCEID, P.PARENTINSTANCEID FROM PRA_PROCESS_RECENT P  WHERE P.PARENTSTEPTYPE = 3 AND P.PARENTINSTANCEID = ?";

	/**
	 * Returns the instance followed by every descendant reached through rows with PARENTSTEPTYPE
	 * 3. On error it logs and returns what was collected, which always begins with instanceId.
	 */
	public static final List<String> getChildInstances(String instanceId) {
		List<String> list = new LinkedList<>();
		try {
			list.add(instanceId);
			list = getChildInstances(instanceId, list);
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
		}
		return list;
	}

	/**
	 * Adds each child and then that child's own children before moving to the next sibling.
	 * Example: I1 with children I2, which has child I4, and I3 gives [I1, I2, I4, I3].
	 */
	public static final List getChildInstances(String instanceId, List list) throws Exception {
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					"SELECT P.INSTANCEID, P.PARENTINSTANCEID FROM PRA_PROCESS_RECENT P  WHERE P.PARENTSTEPTYPE = 3 AND P.PARENTINSTANCEID = ?");
			ps.setString(1, instanceId);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			while (bl.next()) {
				Object[] object = bl.getRow();
				String id = (String) object[0];
				if (id != null) {
					list.add(id);
					list = getChildInstances(id, list);
				}
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		return list;
	}

	private static final String GET_STEP_HISTORY_QUERY = "SELECT PS.AUDITTIMESTAMP, PS.INSTANCEID, PS.STEPID, PS.STEPITERATION, PS.STATUS FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=? AND PS.STEPID = ? AND PS.STEPITERATION=? ORDER BY PS.AUDITTIMESTAMP DESC";

	/**
	 * Returns every audit row of one step iteration, newest first. The rows are mapped by position
	 * to lastTime, instanceId, stepId, stepIteration and status. Errors are rethrown as
	 * MonitorException.
	 */
	public static final com.wm.util.Table getStepHistory(String instanceId, String stepId, int iter)
			throws Exception {
		String[] columns = { "lastTime", "instanceId", "stepId", "stepIteration", "status" };
		com.wm.util.Table list = new com.wm.util.Table(columns);
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					"SELECT PS.AUDITTIMESTAMP, PS.INSTANCEID, PS.STEPID, PS.STEPITERATION, PS.STATUS FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=? AND PS.STEPID = ? AND PS.STEPITERATION=? ORDER BY PS.AUDITTIMESTAMP DESC");
			ps.setString(1, instanceId);
			ps.setString(2, stepId);
			ps.setInt(3, iter);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			while (bl.next()) {
				Object[] object = bl.getRow();
				list.addRow(object);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		return list;
	}

	private static final String GET_STEP_LOOP_HISTORY_QUERY = "SELECT PS.AUDITTIMESTAMP, PS.INSTANCEID, PS.STEPID, PS.STEPITERATION, PS.LOOPITERATION, PS.STATUS FROM PRA_PROCESS_STEP_LOOP PS WHERE PS.INSTANCEID=? AND PS.STEPID = ? AND PS.STEPITERATION=? AND PS.LOOPITERATION=? ORDER BY PS.AUDITTIMESTAMP DESC";

	/**
	 * Same as getStepHistory for one loop iteration of a step, with loopIteration between
	 * stepIteration and status in the result.
	 */
	public static final com.wm.util.Table getStepLoopHistory(String instanceId, String stepId, int iter, int loop)
			throws Exception {
		String[] columns = { "lastTime", "instanceId", "stepId", "stepIteration", "loopIteration", "status" };
		com.wm.util.Table list = new com.wm.util.Table(columns);
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(),
					"SELECT PS.AUDITTIMESTAMP, PS.INSTANCEID, PS.STEPID, PS.STEPITERATION, PS.LOOPITERATION, PS.STATUS FROM PRA_PROCESS_STEP_LOOP PS WHERE PS.INSTANCEID=? AND PS.STEPID = ? AND PS.STEPITERATION=? AND PS.LOOPITERATION=? ORDER BY PS.AUDITTIMESTAMP DESC");
			ps.setString(1, instanceId);
			ps.setString(2, stepId);
			ps.setInt(3, iter);
			ps.setInt(4, loop);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			while (bl.next()) {
				Object[] object = bl.getRow();
				list.addRow(object);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns the instance's recent-process row as IData built by instanceRowToIData2, or null
	 * when no row exists. With several rows, the last one read is returned.
	 */
	public static IData getInstance(String id) throws MonitorException {
		String[] columns = { "instanceId", "parentInstanceId", "processKey", "modelVersion", "lastTime", "firstTime",
				"customId", "customId", "status", "parentStepType", "processPath" };
		new com.wm.util.Table(columns);
		IData data = null;
		String query = " SELECT DISTINCT P.INSTANCEID, P.PARENTINSTANCEID, P.PROCESSKEY, P.MODELVERSION, P.AUDITTIMESTAMP AS LASTTIME, P.FIRSTTIME,  P.CUSTOMID, P.STATUS AS LASTSTATUS, P.PARENTSTEPTYPE FROM PRA_PROCESS_RECENT P WHERE  P.INSTANCEID=?";
		Debug.logDebugPlus(4, 0, 119, "Instance.getInstance: " + query);
		ISPreparedStatement ps = null;
		try {
			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			BasicList bl = new BasicList(rs);
			while (bl.next()) {
				Object[] object = bl.getRow();
				data = instanceRowToIData2(object, bl.getListInfo());
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (ps != null && !ps.isClosed())
					ps.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Chooses the count query by the ProcessAudit database type. Type 5 uses
	 * getInstanceCountsMySQL, which reads labels and paths from WMPROCESSDEFINITION in SQL. Every
	 * other type uses getInstanceCounts, which reads them from the repository cache.
	 */
	public ModelInstancesContainer getCounts(IData pipeline) {
		ModelInstancesContainer mic = null;
		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
			mic = getInstanceCountsMySQL(pipeline);
		} else {
			mic = getInstanceCounts(pipeline);
		}
		return mic;
	}

	/**
	 * Opens a common table expression of instance ids whose logged fields match the custom
	 * conditions. getInstanceCounts appends the conditions and the closing parenthesis.
	 */
	private static String CUSTOM_WITH_CLAUSE = " CUSTOM_FIELDS AS (SELECT DISTINCT INSTANCEID FROM PRA_STEP_LOGGED_FIELD WHERE ";

	/**
	 * Leaves out instances whose parent step type is 3 and supplies the WHERE keyword, so every
	 * later condition is appended with a leading AND.
	 */
	private static String WHERE_CLAUSE = " WHERE (P.PARENTSTEPTYPE IS NULL OR P.PARENTSTEPTYPE <> 3) ";

	/**
	 * Closes the parenthesis that COUNT_SELECT_CLAUSE opens, so the statement is a parenthesized
	 * grouped select followed by ORDER BY PROCESSKEY.
	 */
	private static String GROUP_CLAUSE = " GROUP BY P.PROCESSKEY,P.MODELVERSION) ORDER BY PROCESSKEY ASC ";

	/**
	 * getInstanceCounts reads the result columns by these aliases. The terminated sum is named
	 * TERMINATED here but TERMINATE in the MySQL variant, and each method reads its own name.
	 */
	private static String COUNT_SELECT_CLAUSE = "(SELECT DISTINCT P.PROCESSKEY PROCESSKEY,P.MODELVERSION MODELVERSION,  COUNT(P.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN P.STATUS = 101 THEN 1 ELSE 0 END) RUNNING,  SUM(CASE WHEN P.STATUS = 104 THEN 1 ELSE 0 END) TERMINATED,  SUM(CASE WHEN P.STATUS = 102 THEN 1 ELSE 0 END) COMPLETED,  SUM(CASE WHEN P.STATUS = 103 THEN 1 ELSE 0 END) CANCELED,  SUM(CASE WHEN P.STATUS = 105 THEN 1 ELSE 0 END) SUSPENDED, SUM(CASE WHEN P.STATUS = 106 THEN 1 ELSE 0 END) NEEDSATTENTION, SUM(CASE WHEN P.STATUS = 107 THEN 1 ELSE 0 END) INTERRUPTED  FROM PRA_PROCESS_RECENT P ";

    
    /**
     * Holds one bound value and its type tag, "string" or "number", for custom-field conditions.
     * The entries stay in the order their ? markers enter the SQL. index is set to 0 everywhere
     * here, and binding uses a running counter instead.
     */
    class ParameterInfo {
            
            public ParameterInfo(int i, Object val, String t)
            {
                    index = i;
                    value = val;
                    type = t;
            }
            
            public int getIndex() {
                    return index;
            }
            public void setIndex(int index) {
                    this.index = index;
            }
            public Object getValue() {
                    return value;
            }
            public void setValue(Object value) {
                    this.value = value;
            }
            public String getType() {
                    return type;
            }
            public void setType(String t) {
                    type = t;
            }
            
            int index;
            Object value;
            String type;
    }
    
    /**
     * Gives Instance count for given conditions like matching, status, model id/versions, date, range, custom, 
     * over all instances/last instance. The date filter is applied to the first time of the instance or,
     * when filtering by last, to its audit timestamp.
     * 
     * @param pipeline
     * IData containing the search criteria
     * 
     * @return ModelInstancesContainer contain instance count group by process key and model version
     * 
     * 
     */
    public ModelInstancesContainer getInstanceCounts(IData pipeline) {

 
        
        PreparedStatement ps = null;
        ModelInstancesContainer mic = new ModelInstancesContainer ();
       
        try{
            String match = null;
            Map modelIdMap = null;
            int[] status = null;
            Long fromDate = null;
            Long toDate = null;
            String range = null;
            boolean filterOnLast = false;
            com.wm.util.Table customData = null;
           
            
            match = ValuesEmulator.getString(pipeline, "matchString");
            modelIdMap = (Map)ValuesEmulator.get(pipeline, "processKey");
            status = (int[])ValuesEmulator.get(pipeline, "status");
            fromDate = (Long)ValuesEmulator.get(pipeline, "fromDate");
            toDate = (Long)ValuesEmulator.get(pipeline, "toDate");
            range = ValuesEmulator.getString(pipeline, "range");
            filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterBy");          
            customData = (com.wm.util.Table)ValuesEmulator.get(pipeline, "customData");
            ValuesEmulator.getBoolean(pipeline, "isAnd");
            ValuesEmulator.getInt(pipeline,"maxRows");            
            ValuesEmulator.getInt(pipeline, "pageNumber");
            ValuesEmulator.getInt(pipeline, "pageSize");
            
            // The calling user's name decides whether Permissions filters the counted models.
            String userName = Service.getUser().getName();
            List<ParameterInfo> customFields = new LinkedList<ParameterInfo>();
            List<String> allowedProcessModelIds = null;
            boolean useDLS = Permissions.isDLSEnabled(userName);
            String customClause = "";
            String countSelect = "";
            String whereClause = "";
            
            //Need to modify query to take into account DLS sevice allowed modelids and versions
            if (useDLS) {
                // An empty allowed list gives an empty container before any query runs.
                allowedProcessModelIds = Permissions.getFilterSetting(userName, "modelFilter");
                if (allowedProcessModelIds.size()==0) {
                    return new ModelInstancesContainer();
                }                
            }
            
          
            List<String> whereSet = new LinkedList<String>(); 
            boolean addingCustom = false;
            int paramCount = 1;
            String wheres = "";
            StringBuffer whereString = new StringBuffer();
            String delim = "";
            
            //Add to query to allow custom field filtering and set indicator that we are adding this clause
            //This added in at the very end; if added in dynamically like rest needs, then can not use parameter indexes as
            //not known until later query parts constructed
            if ((customData != null) && (customData.getRowCount() > 0)) {
                addingCustom = true;
                
                for (int i= 0; i< customData.getRowCount(); i++){
                    Values row =  customData.getRow(i);
                    
                    String fieldAlias = (String)row.getValue("fieldAlias");
                    String fieldType = (String)row.getValue("fieldType");
                    String operator = (String)row.getValue("fieldOp");
                    String  value = (String)row.getValue("fieldValue");
                   
                    //field alias is bound as a parameter
                    wheres = " FIELDALIAS = ? ";
                    whereSet.add(wheres);
                    // The alias condition and each value are added to customFields in the same
                    // order their ? markers enter whereSet, which is the order the binding loop
                    // follows.
                    customFields.add(new ParameterInfo(0, String.valueOf(fieldAlias), "string"));
                    
                    
                    //if value is null set value to empty string
                    if (value == null) {
                        value = "";
                    }
                    //if fieldtype is null set it to empty string
                    if (fieldType == null) {
                        fieldType = "";
                    }
                    if (operator == null) {
                        operator = "";
                    }
                    
                    value = value.trim();
                    if (fieldType.equalsIgnoreCase("String")) {                   
                        if (operator.equalsIgnoreCase("Contains")) {
                             wheres = " UPPER(STRINGVALUE) LIKE ? ";
                             whereSet.add(wheres);
                             // A value "abc" with Contains binds "%ABC%" against
                             // UPPER(STRINGVALUE). A String field with an operator not handled
                             // here adds only the alias condition.
                             customFields.add(new ParameterInfo(0, "%"+value.toUpperCase()+"%","string"));
                        }
                        if (operator.equals("=")) {
                                wheres =  " UPPER(STRINGVALUE) = ? ";
                                whereSet.add(wheres);
                                customFields.add(new ParameterInfo(0,value.toUpperCase(),"string"));
                        }
                        if (operator.equalsIgnoreCase("NotContains")) {
                            wheres = " UPPER(STRINGVALUE) NOT LIKE ? ";
                            whereSet.add(wheres);
                            customFields.add(new ParameterInfo(0,"%"+value.toUpperCase()+"%","string" ));
                        }
                  }   
                    else if (fieldType.equalsIgnoreCase("Date")) {
                        //only a single date is handled, a value holding a range of dates adds no condition
                        if (value.indexOf(' ')==-1) {                       
                            if (operator.equals("=")) {
                                // Range writes the date bounds into the SQL text, so date
                                // conditions add no bound parameter and no customFields entry.
                                String betweenDate = new Range(value).toString();
                                wheres = "DATEVALUE BETWEEN " + betweenDate + " ";
                                whereSet.add(wheres);
                            }
                            else if (operator.equals("!=")) {
                                String notBetweenDate = new Range(value).toString();
                                wheres = " DATEVALUE NOT BETWEEN " + notBetweenDate + " ";
                                whereSet.add(wheres);                          
                            }
                            else {
                                String dateValue = new Range(value).toString();
                                // comparisonOperator throws IllegalArgumentException for an
                                // operator outside its list, and the catch below turns it into a
                                // MonitorException.
                                wheres = " DATEVALUE " + comparisonOperator(operator) + dateValue + " ";
                                whereSet.add(wheres);                            
                            }
                        }
                    }
                    else if (fieldType.equalsIgnoreCase("Number")) {
                        wheres = " NUMBERVALUE " + comparisonOperator(operator) + " ? "; 
                        whereSet.add(wheres);
                        // A non-numeric value makes the Double constructor throw
                        // NumberFormatException, which ends the method through the catch below.
                        customFields.add(new ParameterInfo(0,new Double (value), "number"));
                    }
                }

                
             }
             if (addingCustom){
                 for(int i=0;i<whereSet.size();i++) {
                     // Conditions from every custom row are joined with AND inside the one WHERE
                     // of the common table expression.
                     whereString.append(delim).append(whereSet.get(i).toString());
                     delim = " AND ";
                 }    
                 // Shape: WITH CUSTOM_FIELDS AS (SELECT DISTINCT INSTANCEID FROM
                 // PRA_STEP_LOGGED_FIELD WHERE c1 AND c2 ), followed by the count select with
                 // CUSTOM_FIELDS CF added to its FROM list.
                 customClause =" WITH " + CUSTOM_WITH_CLAUSE+ whereString + " ) ";
                 countSelect = COUNT_SELECT_CLAUSE + ", CUSTOM_FIELDS CF ";
            }
            else{
                countSelect = COUNT_SELECT_CLAUSE;
            }
             //reset values for construction of next query part
             whereSet.clear();
             whereString = new StringBuffer();
             wheres =  " P.SYSTEM = 6 ";
             whereSet.add(wheres);
             String wheres1="";
             
             if (match!=null && match.length() >0) {
                 //match could be instance id, custom id or model display name/label in which case need to find all modelids/version and call stats
                 //by modelid/version 
                 //neeed to add support for searching by model id/version
                 if (_runtimeRepo == null)  initializeRepo();
                 // Process keys whose names match are found in the repository and written into the
                 // SQL as literals. Only the instance id and the custom id take markers.
                 List<String> processKeys = _runtimeRepo.getMatchingProcessKey2s(match);
                 String processKeysStr = null;
                for (String key: processKeys) {
                    if (processKeysStr == null){
                        processKeysStr = "UPPER('" +key+"')";
                    }
                    else{
                        processKeysStr +=  ",UPPER('"+key+"')";
                    }
                }
                if (processKeysStr==null || processKeysStr.equals("")) {
                }
                else{
                    wheres1 =   "P.PROCESSKEY in (" + processKeysStr+")  or ";
                }
                if (wheres1 == null || wheres1.equals("")) {
                    // Two markers: the trimmed match string for the exact instance id, then
                    // "%MATCH%" in upper case for the custom id, bound in that order further down.
                    wheres = " (P.INSTANCEID = ? or UPPER(P.CUSTOMID) LIKE ?)";
                }
                else {
                    wheres =  "(" + wheres1 + " P.INSTANCEID = ? or UPPER(P.CUSTOMID) LIKE ?)";
                }
                whereSet.add(wheres);
             }            

             //status
            if ((status!=null ) && (status.length>0)) {
                // One marker per status. The same array is bound in the same order later.
                InList il = MonitorUtil.createInListAsParams(status);
                if (!il.isEmpty()) {
                    wheres  = " P.STATUS IN " + il;
                    whereSet.add(wheres);
                }               
            }
             //model id/versions
             if ((modelIdMap != null) && (modelIdMap.size()>0)) {
                 Set<String> modelIds = modelIdMap.keySet();
                 List<String> wclauses = new LinkedList<String>();
                 String wclause = "";
                 // Each key becomes "P.PROCESSKEY= ?", plus "AND P.MODELVERSION IN" with one
                 // marker per version when versions are given. The groups are ORed inside
                 // parentheses, and AND binding tighter than OR keeps each key with its versions.
                 // {K1:[v1,v2], K2:null} binds K1, v1, v2, K2.
                 for (String s: modelIds) {
                    String[] vs = (String[])modelIdMap.get(s);
                     String w = " P.PROCESSKEY= ? ";
                     if ((vs!=null) && (vs.length > 0)) {
                         w += " AND ";
                         InList il = MonitorUtil.createInListAsParams(vs);
                         w += " P.MODELVERSION IN " + il;
                     }                   
                     wclauses.add(w);
                 }
                 wclause =" ( ";
                 for (int i=0; i<wclauses.size(); i++) {
                     if (i == wclauses.size()-1) {
                         wclause+=wclauses.get(i)+" ) ";
                     }
                     else {
                         wclause+=wclauses.get(i)+ " OR ";
                     }
                 }
                 whereSet.add(wclause);
             }
         
             //DLS
             if (useDLS) {
                 // Unless the allowed list holds "All Processes" or "INCLUDEALL", counts are
                 // limited to the allowed keys. No parameter is bound for them in the binding
                 // section.
                 if (!allowedProcessModelIds.contains("All Processes") &&
                         !allowedProcessModelIds.contains("INCLUDEALL") &&
                         (allowedProcessModelIds.size()>0) ) {                
                     String[] modelIdArray = allowedProcessModelIds.toArray(new String[0]);
                     InList il = MonitorUtil.createInList(modelIdArray);
                     if (!il.isEmpty()) {
                         wheres = " P.PROCESSKEY IN " + il;
                         whereSet.add(wheres);
                     }
                 }
             }       

             //range , range will override fromdate and todate
             if ((range != null) && (range.length()!=0)) {
                 // A named range replaces fromDate and toDate with the begin and end of the Range
                 // from MonitorUtil.
                 Range rangedt = MonitorUtil.createDateRangeString(range);
                 fromDate = (Long)rangedt.getBegin().getValue();
                 toDate = (Long)rangedt.getEnd().getValue();
             }
             
             // fromDate and toDate are unboxed for these tests, so the pipeline must supply them
             // unless a range is given. A value of 0 or less adds no bound.
             if (!filterOnLast) {                 
                 if (fromDate > 0) {
                     wheres = " P.FIRSTTIME >  ? ";
                     whereSet.add(wheres);
                 }
                 if (toDate > 0) {
                     wheres = " P.FIRSTTIME < ? ";
                     whereSet.add(wheres);
                 }
             }
             else {
                //filter by last
                 if (fromDate > 0) {
                     wheres = " P.AUDITTIMESTAMP > ? ";
                     whereSet.add(wheres);
                 }
                 if (toDate > 0) {
                     wheres = " P.AUDITTIMESTAMP < ? ";
                     whereSet.add(wheres);
                 }
             }
             // Every main condition gets a leading AND, because WHERE_CLAUSE already holds the
             // WHERE and its first condition.
             delim = " AND ";
             for(int i=0;i<whereSet.size();i++) {
                 whereString.append(delim).append(whereSet.get(i).toString());
             }
             
             whereClause = WHERE_CLAUSE+ whereString+" ";
             String fullQuery = "";
             if( addingCustom){
                 fullQuery += customClause;
                 whereClause += " AND CF.INSTANCEID = P.INSTANCEID ";
             }
             // Full shape: optional WITH clause, the count select, the WHERE with filters and the
             // CF join, then GROUP BY and ORDER BY.
             fullQuery +=  countSelect + whereClause + GROUP_CLAUSE;
             Debug.logDebugPlus(4, 0, 119, "Query is: " + fullQuery.toString() );
             //create the querycounter prepared statement
             ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), fullQuery);

             //set parameters on prepared statement

             ps.clearParameters();
             // Parameters are bound in the order their markers appear in the SQL: custom values
             // first because the WITH clause comes before the select, then the match pair,
             // statuses, model keys with versions, and the date bounds last.
             for (ParameterInfo p : customFields) {
                 String s = p.getType();
                 if (s.equalsIgnoreCase("string")) {
                     ps.setString(paramCount++, (String)p.getValue());
                 }
                 else if (s.equalsIgnoreCase("number")) {
                     ps.setDouble(paramCount++, (java.lang.Double)p.getValue() );
                 }
             }
             
             if (match!=null && match.length() >0) {
                 ps.setString(paramCount++,match.trim());
                 ps.setString(paramCount++,"%"+match.trim().toUpperCase()+"%");
             }

             
             if ((status!=null) && (status.length>0)) {
                 for (int j =0; j< status.length; j++)                     
                        ps.setInt(paramCount++, status[j]);               
             }

             if ((modelIdMap != null) && (modelIdMap.size()>0)) {
                 Set<String> keys = modelIdMap.keySet();
                 // keySet is walked again over the same unchanged map, so keys and versions are
                 // bound in the order their markers were written.
                 for (String k : keys) {
                     ps.setString(paramCount++, k );
                     String[] vs = (String[])modelIdMap.get(k);
                     if ((vs!=null) && (vs.length > 0)) {                        
                         for (int j= 0; j<vs.length; j++) {
                             ps.setString(paramCount++, vs[j]);
                         }
                     }
                 }
             }

             
             if (fromDate > 0) {
                 // The bounds are strict: FIRSTTIME, or AUDITTIMESTAMP when filtering by last,
                 // must fall strictly between them.
                 ps.setTimestamp(paramCount++,new java.sql.Timestamp(fromDate), gmtCalendar);
             }
             if (toDate > 0) {
                 ps.setTimestamp(paramCount++, new java.sql.Timestamp(toDate), gmtCalendar);
             }
             
             long start = System.currentTimeMillis();
             Debug.logDebugPlus(4,0,120, "Before counts query time millis: " + start);
             ResultSet rs = ps.executeQuery();
             long end = System.currentTimeMillis() - start;
             Debug.logDebugPlus(4,0,120, "After Counts query time millis: " + end);    
             Debug.logDebugPlus(4,0,120, "Results = " + rs);    
             int running = 0;
             int completed = 0;
             int needsAttention = 0;
             int interrupted = 0;
             int canceled = 0;
             int terminated = 0;
             int suspended = 0;
             int total=0;
             int r=0 ;
             int c=0;
             int n=0;
             int i=0;
             int cl=0;
             int t=0; 
             int s=0;
             String currentKey = null;
             String currentVersion = null;
             String currentLabel = null;
             String currentPath = null;
             
             
             //check if need to load versions/labels from repo
             if (cachedRepoModels == null) {
                 if (_runtimeRepo == null)  initializeRepo();
                 cachedRepoModels = _runtimeRepo.getAllModels();
             }
             while (rs.next()) {     
                total = rs.getInt("TOTALINSTANCES");
                running = rs.getInt("RUNNING");
                needsAttention = rs.getInt("NEEDSATTENTION");
                interrupted = rs.getInt("INTERRUPTED");
                suspended = rs.getInt("SUSPENDED");
                canceled = rs.getInt("CANCELED");
                completed = rs.getInt("COMPLETED");
                terminated = rs.getInt("TERMINATED");
                currentKey = rs.getString("PROCESSKEY");
                currentVersion = rs.getString("MODELVERSION");
                // Rows are matched to cached repository models by "processKey/modelVersion", the
                // same key format rowToIData2 uses.
                String key = currentKey + "/" + currentVersion;
                if (cachedRepoModels.get(key) != null) {
                    currentLabel = cachedRepoModels.get(key).getDisplayName();
                    currentPath = cachedRepoModels.get(key).getProjectName();
                }
                
                InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion, currentPath, total, running, completed, needsAttention, canceled, interrupted, suspended, terminated);
                InstancesContainer ic = new InstancesContainer();
                ic.setInstanceCountData(icd);
                mic.addContainer(ic);
                r+=running;
                c+=completed;
                cl+=canceled;
                t+=terminated;
                s+=suspended;
                n+=needsAttention;
                i+=interrupted;
            }
            // The overall total adds up the seven status counters rather than TOTALINSTANCES.
            // Per-model running 2 and completed 3 add 5 to it, and instances in other statuses are
            // not counted.
            int tl = r+c+cl+n+i+s+t;
            InstanceCountData icd = new InstanceCountData(null, null, null, null, tl, r, c, n, cl, i, s, t);
            mic.setInstanceCount(icd);
        }catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        finally{
                try {
                    if (ps != null &&  !ps.isClosed()) {
                        ps.close();
                    }
                } catch (SQLException e1) {
                    Debug.logDebugPlus(4,0,119,e1.getLocalizedMessage());
                }
                //the container collected so far is always returned
                return mic;
        }
    }

    /**
     * Returns the trimmed operator when it is one of seven SQL comparison operators, because the
     * operator is written into the SQL text. Anything else throws IllegalArgumentException. " >= "
     * gives ">=".
     */
    private static String comparisonOperator(String operator)
    {
    	String op = operator.trim();
    	if (op.equals("=") || op.equals("!=") || op.equals("<>") || op.equals("<")
    			|| op.equals(">") || op.equals("<=") || op.equals(">=")) {
    		return op;
    	}
    	throw new IllegalArgumentException("Unsupported operator: " + operator);
    }

    /**
     * Derived-table form of the custom filter. END_CUSTOM_WITH_CLAUSE_MYSQL closes it and names it
     * CF so the WHERE can join CF.INSTANCEID.
     */
    private static String CUSTOM_WITH_CLAUSE_MYSQL = " (SELECT DISTINCT INSTANCEID FROM PRA_STEP_LOGGED_FIELD WHERE ";
    private static String END_CUSTOM_WITH_CLAUSE_MYSQL = " AS CF "; 
    /**
     * Counts per process key and model version, joined to a derived table PD of definitions with
     * TYPE 6 at their highest deployment version, which supplies the label and path. The FROM list
     * ends with PRA_PROCESS_RECENT P, so the custom table can follow after a comma.
     */
    private static String COUNT_SELECT_CLAUSE_MYSQL = "(SELECT DISTINCT PD.PROCESSKEY PROCESSKEY,PD.PROCESSLABEL PROCESSLABEL "
        +",P.MODELVERSION MODELVERSION, PD.PROCESSPATH PROCESSPATH,  COUNT(P.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN P.STATUS = 101 THEN 1"
        +" ELSE 0 END) RUNNING,  SUM(CASE WHEN P.STATUS = 104 THEN 1 ELSE 0 END) TERMINATE,  SUM(CASE WHEN P.STATUS = 102 THEN 1 ELSE"
        +" 0 END) COMPLETED,  SUM(CASE WHEN P.STATUS = 103 THEN 1 ELSE 0 END) CANCELED,  SUM(CASE WHEN P.STATUS = 105 THEN 1 ELSE 0 "
        +"END) SUSPENDED, SUM(CASE WHEN P.STATUS = 106 THEN 1 ELSE 0 END) NEEDSATTENTION, SUM(CASE WHEN P.STATUS = 107 THEN 1"
        +" ELSE 0 END) INTERRUPTED  FROM (SELECT DISTINCT T21.PROCESSLABEL, T21.PROCESSKEY, T21.MODELVERSION, "
        +" T21.PROCESSPATH, T21.DESCRIPTION   FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE = 6 AND T21.DEPLOYMENTVERSION"
        +" = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY"
        +" AND T21.MODELVERSION = T42.MODELVERSION )) AS PD, PRA_PROCESS_RECENT P ";

    /**
     * Same filters and result shape as getInstanceCounts. The custom conditions form a derived
     * table in the FROM list instead of a WITH clause, the match string also searches process
     * label and description, and labels come from SQL.
     */
    public ModelInstancesContainer getInstanceCountsMySQL(IData pipeline)
    {
    	int paramCount = 1;
	    PreparedStatement ps = null;
        ModelInstancesContainer mic = new ModelInstancesContainer();
		List<InstanceCountData> modelInstances = new LinkedList<InstanceCountData>();
		try{
			
	      final String match = ValuesEmulator.getString(pipeline, "matchString");    
	      final Map modelIdMap = (Map)ValuesEmulator.get(pipeline, "processKey");	 
	      final int [] status = (int[]) ValuesEmulator.get(pipeline, "status");      
	      Long fromDate = (Long) ValuesEmulator.get(pipeline, "fromDate");   
	      Long toDate  = (Long) ValuesEmulator.get(pipeline, "toDate");
      	  final String range = ValuesEmulator.getString(pipeline, "range");
      	  final boolean filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterBy");
	      final com.wm.util.Table customData = (com.wm.util.Table) ValuesEmulator.get(pipeline, "customData");  
	      final boolean isAnd = ValuesEmulator.getBoolean(pipeline, "isAnd");        
	      int maxRows = ValuesEmulator.getInt(pipeline, "maxRows");      
	      int pageNumber = ValuesEmulator.getInt(pipeline, "pageNumber");     
	      int pageSize = ValuesEmulator.getInt(pipeline, "pageSize");  
	      	
	      String userName = Service.getUser().getName();
	      List<ParameterInfo> customFields = new LinkedList<ParameterInfo>();

	      List<String> allowedProcessModelIds = null;
	     
	      // are we using DLS filters?
	      boolean useDLS = Permissions.isDLSEnabled(userName);

	      String customClause = "";
	      String countSelect = "";
	      String whereClause = "";
	      
	      // do we have an empty list? If the user doesn't have rights to anything, 
	      // they should get no data.
	      if( useDLS )
	      {
	         allowedProcessModelIds = Permissions.getFilterSetting(userName, "modelFilter");
	         if( allowedProcessModelIds.size() == 0 )
	         {
	            return new ModelInstancesContainer();
	         }
	      }
	      
	      List<String> whereSet = new LinkedList<String>();
	      boolean addingCustom = false;
	   
	      String wheres = "";
	      StringBuffer whereString = new StringBuffer();
	      String delim = "";
	      
	      if (customData != null && customData.getRowCount() > 0) {
		   	  addingCustom = true;
		      for (int i = 0; i < customData.getRowCount(); i++) {
		           final Values row = customData.getRow(i);	                               
		           final String fieldAlias = (String)row.getValue("fieldAlias");
		           String fieldType = (String)row.getValue("fieldType");
		           String operator = (String)row.getValue("fieldOp");
		           String value = (String)row.getValue("fieldValue");
		                
		           wheres = " FIELDALIAS = ? ";
		           whereSet.add(wheres);
		           customFields.add(new ParameterInfo(0, fieldAlias, "string"));
		  
		           if(value == null) {
		        	   value  = "";
		           }
		           
		           if(fieldType == null) {
		        	   fieldType = "";
		           }
		           
		           if(operator == null) {
		        	   operator = "";
		           }
		           
		           value = value.trim();
		               
		           if(fieldType.equalsIgnoreCase("String")) {     
		        	   if(operator.equalsIgnoreCase("Contains")) {
		        		   wheres = " UPPER(STRINGVALUE) LIKE ? ";
		        		   whereSet.add(wheres);
			               customFields.add(new ParameterInfo(0, "%" + value.toUpperCase() + "%", "string"));
		        	   }
		        	   
		        	   if(operator.equals("=")) {
		        		   wheres = " UPPER(STRINGVALUE) = ? ";
		        		   whereSet.add(wheres);
			               customFields.add(new ParameterInfo(0, value.toUpperCase(), "string"));		        		
		        	   }
		        	   
			           if(operator.equalsIgnoreCase("NotContains")) {
			        	   wheres = " UPPER(STRINGVALUE) NOT LIKE ? ";
			        	   whereSet.add(wheres);
			               customFields.add(new ParameterInfo(0, "%" + value.toUpperCase() + "%", "string"));			        	   
			           }			               
		           } 
		           else if(fieldType.equalsIgnoreCase("Date")) {
		                   
		        	   if(value.indexOf(' ') == -1) {

		        		   if(operator.equals("=")) {
		                       wheres = "DATEVALUE BETWEEN " + new Range(value).toString() + " ";
		                       whereSet.add(wheres);		        			
		        		   } else if(operator.equals("!=")) {
		   
		                       wheres = " DATEVALUE NOT BETWEEN " + new Range(value).toString() + " ";
		                       whereSet.add(wheres);		        			
		        		   } else {
		                       wheres = " DATEVALUE " + comparisonOperator(operator) + new Range(value).toString() + " ";
		                       whereSet.add(wheres);		        			
		        		   }
		        	   }
		           } 
		           else if(fieldType.equalsIgnoreCase("Number")) {
		        	   wheres = " NUMBERVALUE " +comparisonOperator(operator)+ " ? ";
		        	   whereSet.add(wheres);
			           customFields.add(new ParameterInfo(0, Double.valueOf(value), "number"));
		           }
		      }
	      }

	      if (addingCustom) {
	    	  for(int i = 0; i < whereSet.size(); i++)
	          {
		          whereString.append(delim).append(whereSet.get(i).toString());
		          delim = " AND ";

	          }

	    	  // Shape: " , (SELECT DISTINCT INSTANCEID FROM PRA_STEP_LOGGED_FIELD WHERE c1 AND c2
	    	  // ) AS CF ", appended to the FROM list of the count select.
	    	  customClause = " , " + CUSTOM_WITH_CLAUSE_MYSQL + whereString + " ) " + END_CUSTOM_WITH_CLAUSE_MYSQL + " ";
         
	      }	//end: if (addingCustom) 
	      
	      whereSet.clear();

	      whereString = new StringBuffer();

	      // Look for the matching string in the process label, description, instance id or custom id
	      if( match != null && match.length() > 0 )
	      {
	         // Four markers, bound below in this order: label LIKE, description LIKE, exact
	         // instance id, custom id LIKE.
	         wheres = "(UPPER(PD.PROCESSLABEL) LIKE ? or UPPER(PD.DESCRIPTION) LIKE ? or (P.INSTANCEID = ? or UPPER(P.CUSTOMID) LIKE ?))";
	         whereSet.add(wheres);
	      }

	      // Set the status id's if we have a list
	      if( status != null && status.length > 0 )
	      {
	    	 InList il = MonitorUtil.createInListAsParams(status);
            if( !il.isEmpty() )
            {
               wheres = " P.STATUS IN " + il;
               whereSet.add(wheres);        		 
            }
	         
	      }

	      /* The ModelIdMap has the process modelId as the key and an array of 
	       * associated version ids. If the Map is emtpy, then get instance data
	       * for any process model id. If the version id list for the ModelId is empty
	       * then get all versions for the particular process.
	       */
	      if( modelIdMap != null && modelIdMap.size() > 0 )
	      {
		       Set<String> modelIds = modelIdMap.keySet();
		       List<String> wclauses = new LinkedList<String>();
		       String wclause = "";
		       for(String s:modelIds)
		       {
		             String [] vs = (String[])modelIdMap.get(s);
		             String w = " P.PROCESSKEY= ? ";           
		             if(vs != null && vs.length > 0)
		             {
		           	     w += " AND ";
                		 // inlist modelversion						
                		 InList il = MonitorUtil.createInListAsParams(vs);
                		 w += " P.MODELVERSION IN " + il;
		             }
		             wclauses.add(w);
		       }
		       //close the whereClause 
		       wclause = " ( ";
		       for(int i = 0; i < wclauses.size(); i++)
		       {
			       if(i == wclauses.size()-1) {
			           wclause += (String)wclauses.get(i) + " ) ";		    	   
			       } else {
			           wclause += (String)wclauses.get(i) + " OR ";			    	   
			       }
		       }
		       whereSet.add(wclause);		   	   
	      }

	      // If DLS is enabled, then restrict to the allowed list of ModelIds for this user. 
	      if( useDLS )
	      {
	         // if all or include all, don't restrict
	         if( !allowedProcessModelIds.contains("All Processes") &&
           		!allowedProcessModelIds.contains("INCLUDEALL") )
	         {
	            // only add the filter if we have values
           	    if( allowedProcessModelIds.size() > 0 )
	            {
            		String [] modelIdArray = allowedProcessModelIds.toArray(new String[0]);
            		InList il = MonitorUtil.createInList(modelIdArray);
            		if( !il.isEmpty() )
            		{
                		wheres = " P.PROCESSKEY IN " +  il;
                		whereSet.add(wheres);            			
            		}
	            }
	         }
	      }

	      // range specified, create the range and use those values
	      if( range != null && range.length() != 0 )
	      {
	         Range rangedt = MonitorUtil.createDateRangeString(range);

	         fromDate = (Long)rangedt.getBegin().getValue();
	         toDate = (Long)rangedt.getEnd().getValue();
	      }

	      // add starttime filter
	      if( !filterOnLast )
	      {
	         if( fromDate > 0 )
	         {
	             wheres = " P.FIRSTTIME >  ? ";
	             whereSet.add(wheres);
	         }
	         if( toDate > 0 )
	         {
	             wheres = " P.FIRSTTIME < ? ";
	             whereSet.add(wheres);
	         }
	      }
	      else
	      {
	         if( fromDate > 0 )
	         {
	            wheres = " P.AUDITTIMESTAMP > ? ";
		        whereSet.add(wheres);      
	         }
	         if( toDate > 0 )
	         {
	            wheres = " P.AUDITTIMESTAMP < ? ";
		        whereSet.add(wheres);       
	         }
	      }

	      //Build the where clause string
	      delim = " AND ";
	      for(int i = 0; i < whereSet.size(); i++)
	      {
		      whereString.append( delim).append(whereSet.get(i).toString());
	      }

	      String processWhereJoinClause;
	      //associate process with it's metadata
	      processWhereJoinClause = " AND PD.PROCESSKEY=P.PROCESSKEY AND PD.MODELVERSION=P.MODELVERSION ";
	      // The join of P to PD by key and version comes after the filters. It is what links each
	      // instance to its definition's label and path.
	      whereClause  = WHERE_CLAUSE + whereString +  " " + processWhereJoinClause;

	      String fullQuery = COUNT_SELECT_CLAUSE_MYSQL;
	      if(addingCustom) {
		 	  // Using full custom Table, include custom clause
		 	  fullQuery += customClause;
		 	  whereClause += " AND CF.INSTANCEID = P.INSTANCEID ";
	      }

	      // Add rest of query
	      fullQuery += whereClause + GROUP_CLAUSE;
	      
	      Debug.logDebugPlus(4,0,119, "Query is: " + fullQuery.toString());
	      ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), fullQuery);
	      ps.clearParameters();
	      //set the paramters for the custom fields
	      for (ParameterInfo p : customFields) {
	         String s = p.getType();
	         if(s.equalsIgnoreCase("string")) {
	         	ps.setString(paramCount++, (String)p.getValue());
	         } else if (s.equalsIgnoreCase("number")) {
	         	ps.setDouble(paramCount++, ((Double)p.getValue()).doubleValue());
	    	 }
	      }

	      if( match != null && match.length() > 0 )
	      {  
	         ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");
	         ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");

	         ps.setString(paramCount++, match.trim());
	         ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");
	      }
	      if( status != null && status.length > 0 )
	      {
	         for(int i = 0; i < status.length; i++)
	         {
	            ps.setInt(paramCount++, status[i]);
	         }
	      }
	      if( modelIdMap != null && modelIdMap.size() > 0 )
	      {
	         Set<String> keys = modelIdMap.keySet();

	         for(String k:keys)
	         {
	            ps.setString(paramCount++, k);
	            String [] vs = (String[])modelIdMap.get(k);
	            if(vs != null && vs.length > 0)
	            {
	    	       for(int i = 0; i < vs.length; i++)
	    	       {
	                ps.setString(paramCount++, vs[i]);
	    	       }
	            }
	         }
	      }
	      if( fromDate > 0 )
	      {
	        ps.setTimestamp(paramCount++, new Timestamp(fromDate), gmtCalendar);
	      }
	      
	      if( toDate > 0 )
	      {
	        ps.setTimestamp(paramCount++, new Timestamp(toDate), gmtCalendar);
	      }
			
		  long start = System.currentTimeMillis();
	  	  Debug.logDebugPlus(4,0,120, "Before counts query time millis: " + start);
	  	  
	  	  ResultSet rs = null;
	  	  rs = ps.executeQuery();
	  				
		  long end = System.currentTimeMillis() - start;
		  Debug.logDebugPlus(4,0,120, "After Counts query time millis: " + end);
		  
		  Debug.logDebugPlus(4,0,120, "Results = "+rs);
		  int running = 0;
		  int completed = 0;
		  int needsAttention = 0;
		  int interrupted  = 0;
		  int canceled = 0;
		  int terminated = 0;
		  int suspended = 0;
		  int total = 0;
		  int r = 0;
		  int c = 0;
		  int n = 0;
		  int i = 0;
		  int cl = 0;
		  int t = 0;
		  int s = 0;
		  String currentKey = null;
		  String currentVersion = null;
		  String currentLabel = null;
		  String currentPath = null;
					
		  while(rs.next())
		  {
			  total = rs.getInt("TOTALINSTANCES");
			  running = rs.getInt("RUNNING");
			  needsAttention = rs.getInt("NEEDSATTENTION");
			  interrupted  = rs.getInt("INTERRUPTED");
			  suspended = rs.getInt("SUSPENDED");
			  canceled = rs.getInt("CANCELED");
			  completed = rs.getInt("COMPLETED");		
			  // The terminated count is read under the TERMINATE alias of
			  // COUNT_SELECT_CLAUSE_MYSQL.
			  terminated = rs.getInt("TERMINATE");
			  currentKey = rs.getString("PROCESSKEY");
			  currentVersion = rs.getString("MODELVERSION");
			  // The label and path come straight from the PD columns, so no repository cache is
			  // consulted here.
			  currentLabel = rs.getString("PROCESSLABEL");
			  currentPath = rs.getString("PROCESSPATH");
  
			  InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion,
			    currentPath, total, running, completed, needsAttention, canceled, interrupted, suspended, terminated);

			  InstancesContainer ic = new InstancesContainer();
			  ic.setInstanceCountData(icd);
			  mic.addContainer(ic);

			  r += running;
			  c += completed;
			  cl += canceled;
			  t += terminated;
			  s += suspended;
			  n += needsAttention;
			  i += interrupted; 
		  }
		  // As in getInstanceCounts, the overall total is the sum of the seven status counters.
		  int tl = r + c + cl + n + i + s + t;
	
		  InstanceCountData icd = new InstanceCountData(null, null, null, null, tl, r,c,n,cl,i, s, t);
		  mic.setInstanceCount(icd);			
	
		} catch (Exception e) {
			Debug.logError(910,119,e.toString() );
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));   
	 
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));			
		} finally {
			try {
				if(ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch(SQLException e1) {
				 Debug.logDebugPlus(4,0,119, e1.getLocalizedMessage());		
			}
			// always hand back the container; errors have already been logged
			return mic;
		}	
    }
    
    static Table tblVersion = new Table("WMPROCESSDEFINITION");
    static Query queryVersion = null;
    static Query queryResubmit = null;
    /**
     * Shared list of table objects for custom-field joins in getInstanceParameterSearch. It starts
     * with ProcessAccess.TBL_PROCDATA and grows to the largest number of custom rows any call has
     * used. Later calls reuse it.
     */
    private static List<Table> customDataTables = new LinkedList<Table>();

    private static final String GET_NEW_ERRORS_FOR_USER_BY_TIMESTAMP =
            "SELECT PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION,PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE ,PR.PROCESSKEY AS PROCESSLABEL, PR.PROCESSKEY AS PROCESSPATH,PE.STEPID AS STEPLABEL  FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP > ? AND PR.STATUS=106 GROUP BY PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";
    
    private static final String GET_NEW_ERRORS_FOR_USER_BY_TIMESTAMP_COUNT =
        "SELECT PR.PROCESSKEY FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP > ? AND PR.STATUS=106 GROUP BY PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";

    
    
    private static final String GET_ERRORS_HISTORY_FOR_USER_BY_TIMESTAMP =
        "SELECT PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION,PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE ,PR.PROCESSKEY AS PROCESSLABEL, PR.PROCESSKEY AS PROCESSPATH,PE.STEPID AS STEPLABEL  FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP < ? AND PR.STATUS=106 GROUP BY PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";

	/**
	 * Builds a paged instance search over PRA_PROCESS_RECENT with the count queries' match,
	 * status, model, access and date filters plus custom-field joins. It turns the page's rows
	 * into IData with repository labels and a manipulated flag. The model cache is reloaded on
	 * every call.
	 */
	public ModelInstancesContainer getInstanceParameterSearch(IData pipeline) throws MonitorException {
		PreparedStatement ps = null;
		initializeRepo();
		com.wm.util.Table t = null;
		ModelInstancesContainer mic = new ModelInstancesContainer();
		List<String> instanceIds = new LinkedList<String>();
		try {
			/* Declare query variables */
			String q2 = null;
			ResultSet rs = null;

			// Retrieve its input parameters
			String match = ValuesEmulator.getString(pipeline, "matchString");
			Map modelIdMap = (Map) ValuesEmulator.get(pipeline, "processKey");

			int[] status = (int[]) ValuesEmulator.get(pipeline, "status");
			Long fromDate = (Long) ValuesEmulator.get(pipeline, "fromDate");
			Long toDate = (Long) ValuesEmulator.get(pipeline, "toDate");

			String range = ValuesEmulator.getString(pipeline, "range");			
			boolean filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterBy");
			t = (com.wm.util.Table) ValuesEmulator.get(pipeline, "customData");
			boolean isAnd = ValuesEmulator.getBoolean(pipeline, "isAnd");
			ValuesEmulator.getInt(pipeline, "maxRows");
			int pageNumber = ValuesEmulator.getInt(pipeline, "pageNumber");
			int pageSize = ValuesEmulator.getInt(pipeline, "pageSize");

			String userName = Service.getUser().getName();

			List<ParameterInfo> customFields = new LinkedList<ParameterInfo>();
			List<String> allowedProcessModelIds = null;

			boolean useDLS = Permissions.isDLSEnabled(userName);
			// An empty allowed list returns an empty container before any query runs.
			if (useDLS) {
				allowedProcessModelIds = Permissions.getFilterSetting(userName, "modelFilter");

				if (allowedProcessModelIds.size() == 0) {
					// return empty result set
					return new ModelInstancesContainer();
				}
			}

			String queryString = "SELECT PARENTINSTANCEID, PARENTSTEPTYPE, INSTANCEID, CUSTOMID, PROCESSKEY, "
					+ "MODELVERSION, " + " FIRSTSTATUS, FIRSTTIME, LASTSTATUS, LASTTIME " + " FROM " + " (SELECT DISTINCT "
					+ "P.PARENTINSTANCEID, P.PARENTSTEPTYPE, P.INSTANCEID, P.CUSTOMID, " + "P.PROCESSKEY, P.MODELVERSION, "
					+ "P.FIRSTSTATUS, P.FIRSTTIME, " + "P.STATUS AS LASTSTATUS, P.AUDITTIMESTAMP AS LASTTIME ";
			String fromString = "FROM PRA_PROCESS_RECENT P ";
			List<String> whereSet = new LinkedList<String>();

			/* System ID = 6 */
			String wheres = " (P.SYSTEM = 6)";
			whereSet.add(wheres);
			wheres = " (P.PARENTSTEPTYPE <> 3 OR P.PARENTSTEPTYPE IS NULL)";
			whereSet.add(wheres);

			String whereClause = "";
			String wheres1 = null;
			if (match != null && match.length() > 0) {
				// first lookup based on model name
				List<String> processKeys = _runtimeRepo.getMatchingProcessKey2s(match);
				String processKeysStr = null;
				for (String key : processKeys) {
					if (processKeysStr == null) {
						processKeysStr = "UPPER('" + key + "')";
					} else {
						processKeysStr = processKeysStr + ",UPPER('" + key + "')";
					}
				}

				if (processKeysStr != null && !processKeysStr.equals("")) {
					wheres1 = "P.PROCESSKEY in (" + processKeysStr + ")  or ";
				}

				if (wheres1 != null && !wheres1.equals("")) {
					wheres = "(" + wheres1 + " P.INSTANCEID = ? or " + "UPPER(P.CUSTOMID) LIKE ?)";
				} else {
					wheres = " (P.INSTANCEID = ? or " + "UPPER(P.CUSTOMID) LIKE ?)";
				}

				whereSet.add(wheres);
			}

			/* Create an InList of the status values to find */
			if (status != null && status.length > 0) {
				InList il = MonitorUtil.createInListAsParams(status);
				if (!il.isEmpty()) {
					wheres = " P.STATUS IN " + il;
					whereSet.add(wheres);
				}
			}

			/*
			 * Create a where condition displaying models and respective
			 * versions.
			 */
			if (modelIdMap != null && modelIdMap.size() > 0) {

				Set<String> modelIds = modelIdMap.keySet();
				List<String> wclauses = new LinkedList<String>();
				String wclause = "";
				for (String s : modelIds) {
					String[] vs = (String[]) modelIdMap.get(s);

					String w = " P.PROCESSKEY= ? ";
					if (vs != null && vs.length > 0) {
						w += " AND ";
						InList il = MonitorUtil.createInListAsParams(vs);
						w += " P.MODELVERSION IN " + il;
					}

					wclauses.add(w);
				}

				wclause = " ( ";
				for (int i = 0; i < wclauses.size(); i++) {
					if (i == (wclauses.size() - 1)) {
						wclause += wclauses.get(i) + " ) ";
					} else {
						wclause += wclauses.get(i) + " OR ";
					}
				}
				whereSet.add(wclause);
			}

			/*
			 * Create a where condition for process models to which the user has
			 * access
			 */
			if (useDLS) {

				if (!allowedProcessModelIds.contains("All Processes") && !allowedProcessModelIds.contains("INCLUDEALL")) {

					if (allowedProcessModelIds.size() > 0) {

						String[] modelIdArray = allowedProcessModelIds.toArray(new String[0]);
						InList il = MonitorUtil.createInList(modelIdArray);

						if (!il.isEmpty()) {
							wheres = " P.PROCESSKEY IN " + il;
							whereSet.add(wheres);
						}
					}
				}
			}

			/*
			 * Depending on whether the user selected to filter by first or last
			 * instance run time, create a where condition that will retrieve
			 * those instances that are within the specified date range
			 */
			if (range != null && range.length() != 0) {

				Range rangedt = MonitorUtil.createDateRangeString(range);
				fromDate = (Long) rangedt.getBegin().getValue();
				toDate = (Long) rangedt.getEnd().getValue();
			}

			if (!filterOnLast) {
				if (fromDate > 0) {

					wheres = " P.FIRSTTIME >  ? ";
					whereSet.add(wheres);
				}

				if (toDate > 0) {

					wheres = " P.FIRSTTIME < ? ";
					whereSet.add(wheres);
				}
			} else {
				if (fromDate > 0) {
					wheres = " P.AUDITTIMESTAMP > ? ";
					whereSet.add(wheres);
				}

				if (toDate > 0) {
					wheres = " P.AUDITTIMESTAMP < ? ";
					whereSet.add(wheres);
				}
			}

			/*
			 * If any custom fields are specified in the UI form this will
			 * create the where clause
			 */
			int customStart = whereSet.size();
			String customJoinString = "";

			if (t != null && t.getRowCount() > 0) {
				int j = 0;
				// The first table slot is the process data table. Extra slots are added only when
				// this call has more custom rows than the shared list holds.
				if (customDataTables.size() == 0) {
					customDataTables.add(ProcessAccess.TBL_PROCDATA);
				}

				if (customDataTables.size() < t.getRowCount()) {
					int n = t.getRowCount() - customDataTables.size();
					for (int m = 0; m < n; m++) {
						Table custTable = new Table("PRA_STEP_LOGGED_FIELD");
						customDataTables.add(custTable);
					}
				}

				// If the user chose to search for instances based on the 'and'
				// condition then we need to join the table-name for every
				// custom criterion added.
				Table custDataTable = null;

				for (int i = 0; i < t.getRowCount(); i++) {

					CriteriaSet cs2 = new CriteriaSet();
					int rowStart = whereSet.size();

					Values row = t.getRow(i);
					String fieldAlias = (String) row.getValue("fieldAlias");
					String fieldType = (String) row.getValue("fieldType");
					String operator = (String) row.getValue("fieldOp");
					String value = (String) row.getValue("fieldValue");

					// With isAnd, each custom row after the first uses its own table slot and its
					// own INNER JOIN. In 'or' mode every row uses slot 0 and a single LEFT JOIN.
					// Two rows with isAnd give two INNER JOINs, on slot 0 and slot 1.
					if (j > 0 && isAnd) {
						custDataTable = customDataTables.get(i);
					}

					if (j == 0) {
						custDataTable = customDataTables.get(0);
					}

					Column colFldName = new Column(custDataTable, "FIELDALIAS");
					Column colInstID = new Column(custDataTable, "INSTANCEID");

					if (!isAnd) {
						if (j == 0) {
							customJoinString = " LEFT JOIN " + custDataTable + " ON " + custDataTable.getAlias()
									+ ".INSTANCEID=P.INSTANCEID ";
						}
					} else if (isAnd) {
						customJoinString = customJoinString + " INNER JOIN " + custDataTable + " ON "
								+ custDataTable.getAlias() + ".INSTANCEID=P.INSTANCEID ";
					}

					j++;

					// Criterion with a PSParameter writes a ? marker, and the alias is queued for
					// binding in the same order.
					wheres = new Criterion(colFldName, "=", new PSParameter()).toString();
					whereSet.add(wheres);
					customFields.add(new ParameterInfo(0, fieldAlias, "string"));

					Column colFldType = null;

					if (value == null) {
						value = "";
					}

					if (fieldType == null) {
						fieldType = "";
					}

					if (operator == null) {
						operator = "";
					}

					value = value.trim();

					if (fieldType.equalsIgnoreCase("String")) {
						colFldType = new Column(custDataTable, "STRINGVALUE");

						if (operator.equalsIgnoreCase("Contains")) {
							wheres = new Criterion(new Function("UPPER", colFldType), "LIKE", new PSParameter()).toString();
							whereSet.add(wheres);
							customFields.add(new ParameterInfo(0, "%" + value.toUpperCase() + "%", "string"));
						}

						if (operator.equals("=")) {
							wheres = new Criterion(new Function("UPPER", colFldType), "=", new PSParameter()).toString();
							whereSet.add(wheres);
							customFields.add(new ParameterInfo(0, value.toUpperCase(), "string"));
						}

						if (operator.equalsIgnoreCase("NotContains")) {
							wheres = new Criterion(new Function("UPPER", colFldType), "NOT LIKE", new PSParameter()).toString();
							whereSet.add(wheres);
							customFields.add(new ParameterInfo(0, "%" + value.toUpperCase() + "%", "string"));
						}
					} else if (fieldType.equalsIgnoreCase("Date")) {
						colFldType = new Column(custDataTable, "DATEVALUE");

						if (value.indexOf(' ') == -1) {
							if (operator.equals("=")) {
								wheres = new Criterion(colFldType, "BETWEEN", new Range(value)).toString();
								whereSet.add(wheres);
							} else if (operator.equals("!=")) {
								wheres = new Criterion(colFldType, "NOT BETWEEN", new Range(value)).toString();
								whereSet.add(wheres);
							} else if (isComparisonOperator(operator)) {
								// Unlike the count queries, an operator that isComparisonOperator
								// rejects adds no condition here instead of throwing.
								wheres = new Criterion(colFldType, operator, new DateTime(value)).toString();
								whereSet.add(wheres);
							}
						}
					} else if (fieldType.equalsIgnoreCase("Number")) {
						colFldType = new Column(custDataTable, "NUMBERVALUE");
						if (isComparisonOperator(operator)) {
							cs2.addCriterion(colFldType, operator, new PSParameter());
							wheres = new Criterion(colFldType, operator, new PSParameter()).toString();
							whereSet.add(wheres);
							customFields.add(new ParameterInfo(0, new Double(value), "number"));
						}
					}

					// With the 'or' condition a criterion's alias and value conditions stay ANDed
					if (!isAnd) {
						// Clearing the subList view removes those entries from whereSet, so the
						// row's parts are replaced by one group such as " (alias = ? AND
						// UPPER(STRINGVALUE) LIKE ?)".
						List<String> rowWheres = whereSet.subList(rowStart, whereSet.size());
						String rowClause = " (" + String.join(" AND ", rowWheres) + ")";
						rowWheres.clear();
						whereSet.add(rowClause);
					}
				}
			}

			fromString = fromString + customJoinString;

			// With the 'or' condition only the custom criteria are ORed, as one group
			if (!isAnd && whereSet.size() > customStart) {
				// The per-row groups are replaced by one OR group, for example " ( (row1) OR
				// (row2))". That group is then ANDed with the other filters.
				List<String> customWheres = whereSet.subList(customStart, whereSet.size());
				String orClause = " (" + String.join(" OR ", customWheres) + ")";
				customWheres.clear();
				whereSet.add(orClause);
			}

			/* Build the where string using the conditions created above */
			StringBuffer whereString = new StringBuffer();
			String delim = " WHERE ";
			for (int i = 0; i < whereSet.size(); i++) {

				whereString.append(delim).append(whereSet.get(i).toString());
				delim = " AND ";
			}

			/*
			 * Append the different parts of the query to create the final one
			 */
			q2 = queryString + " " + fromString + " " + whereString + ") INNERQUERY";

			int paramCount = 1;

			q2.toString();

			boolean doCounts = false;
			// A page number of -1 is read as the first page.
			if (pageNumber == -1) {
				pageNumber = 1;
			}

			/*
			 * Update the query string to enforce pagination depending on the
			 * database being used
			 */
			Debug.logDebugPlus(4, 0, 119, "query is: " + q2.toString());

			q2 = getPagedQuery(q2, pageNumber, pageSize);
			Debug.logDebugPlus(4, 0, 119, "paged query is: " + q2.toString());

			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q2);

			/* Set the placeholder parameters for this prepared statement */

			ps.clearParameters();

			// The binding order follows the WHERE text: match, statuses, models, dates, and custom
			// values last, because their conditions were appended after the date conditions.
			if (match != null && match.length() > 0) {
				ps.setString(paramCount++, match.trim());
				ps.setString(paramCount++, "%" + match.trim().toUpperCase() + "%");
			}

			if (status != null && status.length > 0) {
				for (int j = 0; j < status.length; j++) {
					ps.setInt(paramCount++, status[j]);
				}
			}

			/* Set the model id and version parameters in the prepared statement. */
			if (modelIdMap != null && modelIdMap.size() > 0) {

				Set<String> keys = modelIdMap.keySet();
				for (String k : keys) {
					ps.setString(paramCount++, k);
					String[] vs = (String[]) modelIdMap.get(k);
					if (vs != null && vs.length > 0) {
						for (int j = 0; j < vs.length; j++) {
							ps.setString(paramCount++, vs[j]);
						}
					}
				}
			}

			if (fromDate > 0) {
				ps.setTimestamp(paramCount++, new Timestamp(fromDate.longValue()), gmtCalendar);
			}

			if (toDate > 0) {
				ps.setTimestamp(paramCount++, new Timestamp(toDate.longValue()), gmtCalendar);
			}

			for (ParameterInfo p : customFields) {
				String s = p.getType();

				if (s.equalsIgnoreCase("string")) {
					ps.setString(paramCount++, (String) p.getValue());
				} else if (s.equalsIgnoreCase("number")) {
					ps.setDouble(paramCount++, ((Double) p.getValue()).doubleValue());
				}
			}

			/* Execute query */
			rs = ps.executeQuery();

			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);

			BasicList bl = new BasicList(rs);
			Debug.logDebugPlus(4, 0, 120, "BasicList = " + bl);
			// The rows are sorted by LASTTIME with BasicList.sort and paged in memory with the
			// same page size before conversion.
			int sortcol = bl.getListInfo().getIndex("LASTTIME");
			bl.sort(sortcol, false, true);
			bl.setPageSize(pageSize);
			IData[] instances = null;
			ArrayList<IData> list1 = new ArrayList<IData>();
			int rowNum = 0;

			instanceIds.clear();

			int colIndex = bl.getIndex("INSTANCEID");
			// The page's instance ids are collected first, so getActions can count the actions of
			// all of them in one query.
			while (bl.nextInPage()) {

				Object[] row = bl.getRow();
				String id = (String) row[colIndex];
				instanceIds.add(id);
			}
			Map<String, Integer> actions = getActions(instanceIds);

			if (_runtimeRepo == null) {
				initializeRepo();
			}

			cachedRepoModels = _runtimeRepo.getAllModels();

			// The cursor is moved back to the first page before the second pass over the same
			// rows.
			bl.setPage(0);
			bl.beforeFirstInPage();
			if (bl.getRowCount() > 0) {
				while (bl.nextInPage()) {

					// convert row of db results to IData with field names for
					// keys
					// add IData to list
					Object[] row = bl.getRow();

					list1.add(rowToIData2(row, bl.getListInfo(), actions, cachedRepoModels));
					rowNum++;
				}
			}

			instances = list1.toArray(new IData[list1.size()]);
			mic.setInstances(instances);

		} catch (Exception e) {
			Debug.logError(910, 119, e.toString());
			Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(910, e.toString()));

		} finally {
			try {
				if (ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
			}
			return mic;
		}
	}

	/**
	 * Checks the same seven operators as comparisonOperator, but without trimming, so " >= " is
	 * rejected here.
	 */
	private static boolean isComparisonOperator(String operator) {
		return operator.equals("=") || operator.equals("!=") || operator.equals("<>") || operator.equals("<")
				|| operator.equals(">") || operator.equals("<=") || operator.equals(">=");
	}

	/**
	 * Wraps the search for paging. The default and type 2 forms add ROW_NUMBER() OVER (ORDER BY
	 * LASTTIME DESC) to the outer select and keep rows (page-1)*size+1 to page*size. Type 5 uses
	 * LIMIT offset, count. Page 3 of size 20 keeps rows 41 to 60, or LIMIT 40, 20.
	 */
	private String getPagedQuery(String mainQuery, int pageNumber, int pageSize) {
		int fromClauseIdx = mainQuery.indexOf("FROM");
		// The two characters before the first FROM are the spaces after LASTTIME. Dropping them
		// lets ", ROW_NUMBER() ..." follow the last selected column directly.
		String queryStringBeforeFromClause = mainQuery.substring(0, fromClauseIdx - 2);

		String rowNumClause = ", ROW_NUMBER() OVER (ORDER BY LASTTIME DESC) AS RowNumber ";
		String mainQueryWithRowNumClause = queryStringBeforeFromClause + rowNumClause + mainQuery.substring(fromClauseIdx);
		String pagedQuery = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE ROWNUMBER BETWEEN "
				+ ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY ROWNUMBER";

		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 2) {
			// The TOP form also caps the outer result at pageSize rows.
			pagedQuery = "SELECT TOP " + pageSize + " * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE ROWNUMBER BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY ROWNUMBER";
		}
		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
			pagedQuery = "SELECT * FROM (" + mainQuery + " ) MAINQUERY ORDER BY LASTTIME DESC LIMIT "
					+ ((pageNumber - 1) * pageSize) + ", " + pageSize;

		}
		return pagedQuery;
	}

    /**
     * Counts statuses for each consecutive run of rows with equal process key and model version,
     * so bl must be sorted by key and version for each model to get one entry. Rows (K1,v1,101),
     * (K1,v1,102), (K2,v1,101) give K1/v1 with running 1 and completed 1, and K2/v1 with running
     * 1.
     */
    public static ModelInstancesContainer aggregateAndCountInstances(BasicList bl) throws MonitorException {
        ModelInstancesContainer mic = new ModelInstancesContainer();
        int running = 0;
        int completed = 0;
        int needsAttention = 0;
        int interrupted = 0;
        int canceled = 0;
        int terminated = 0;
        int suspended = 0;
        int r = 0, c = 0, n = 0, i = 0, cl = 0, t = 0, s = 0;
        String currentKey = null;
        String currentVersion = null;
        String currentLabel = null;
        String currentPath = null;
        int total = 0;
        try {
            ListInfo li = bl.getListInfo();
            int procKeyColIndex = li.getIndex("PROCESSKEY");
            int versionColIndex = li.getIndex("MODELVERSION");
            int statusColIndex = li.getIndex("LASTSTATUS");
            int labelColIndex = li.getIndex("PROCESSLABEL");
            int processPathIndex = li.getIndex("PROCESSPATH");
            int rowCount = 0;
            IData data = null;
            while (bl.next()) {
                Object[] row = bl.getRow();
                rowCount++;
                
                //first time through the loop,...
                if (currentKey == null && currentVersion == null){
                   //store it as the current one before adding to the container
                   currentKey = (String) row[procKeyColIndex];
                   currentVersion = (String)row[versionColIndex];
                   currentLabel = (String) row[labelColIndex];
                   currentPath = (String) row[processPathIndex];
                }
                
                /* if the current key and version are not equal the next key and version
                 * store all the values and add to the container.
                 * This increments the model for the previous keys and versions then
                 * starts up the next new model
                 */
                if (!currentKey.equals(row[procKeyColIndex]) || !currentVersion.equals(row[versionColIndex])) {
                    
                    // The previous group is stored and its counters are added to the overall sums
                    // before being reset for the new group.
                    total = running + completed + canceled + needsAttention + interrupted + suspended + terminated;
                    InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion, currentPath,
                        total, running, completed, needsAttention, canceled,
                        interrupted, suspended, terminated);
                    InstancesContainer ic = new InstancesContainer();
                    ic.setInstanceCountData(icd);
                    mic.addContainer(ic);
                    r += running;
                    c += completed;
                    cl += canceled;
                    t += terminated;
                    s += suspended;
                    n += needsAttention;
                    i += interrupted;
                    
                    running = 0;
                    completed = 0;
                    canceled = 0;
                    terminated = 0;
                    suspended = 0;
                    needsAttention = 0;
                    interrupted = 0;
                    
                    //store everything for the next one
                    currentKey = (String) row[procKeyColIndex];
                    currentVersion = (String)row[versionColIndex];
                    currentLabel = (String) row[labelColIndex];
                    currentPath = (String) row[processPathIndex];
                }
                //increment all of the counters
                int status = Integer.valueOf((Integer) row[statusColIndex]);
                // Statuses outside 101 to 107 match no case, so they are not counted and not part
                // of any total.
                switch (status) {
                    case 101:
                        running++;
                        break;
                    case 102:
                        completed++;
                        break;
                    case 103:
                        canceled++;
                        break;
                    case 104:
                        terminated++;
                        break;
                    case 105:
                        suspended++;
                        break;
                    case 106:
                        needsAttention++;
                        break;
                    case 107:
                        interrupted++;
                        break;
                    default:
                        break;
                }
                
                // The last group is stored when the row counter reaches the list's row count, so
                // the list must be read from its first row.
                if (rowCount == bl.getRowCount()){
                   //last iteration of the loop store
                   total = running + completed + canceled + needsAttention + interrupted + suspended + terminated;
                   InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion, currentPath,
                       total, running, completed, needsAttention, canceled,
                       interrupted, suspended, terminated);
                   InstancesContainer ic = new InstancesContainer();
                   ic.setInstanceCountData(icd);
                   mic.addContainer(ic);
                   r += running;
                   c += completed;
                   cl += canceled;
                   t += terminated;
                   s += suspended;
                   n += needsAttention;
                   i += interrupted;
                }
            }
            int tl = r + c + cl + n + i + s + t;
            InstanceCountData icd = new InstanceCountData(null, null, null, null, tl, r, c, n, cl, i, s, t);
            mic.setInstanceCount(icd);
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return mic;
    }
    
    /**
     * Counts PRA_PROCESS_ACTION rows with action 110 or 112 for each instance. Instances without
     * such rows are absent from the map, which rowToIData and rowToIData2 read as not manipulated.
     * A null or empty list returns an empty map without a query.
     */
    public static final Map<String,Integer> getActions(List<String> ids) {
        Map<String,Integer> actions = new HashMap<String, Integer>();
        
        if (ids == null || ids.size() == 0){
            return actions;
        }
       
        PreparedStatement ps = null;
        int paramCount = 1;
        try {
            String query = "SELECT INSTANCEID, COUNT(*) AS ACTIONCOUNT FROM PRA_PROCESS_ACTION WHERE ACTION IN (110, 112) AND INSTANCEID IN ";
            // One marker per non-empty id. The ids are then bound one by one in list order.
            InList il = createInListAsParams(ids);
            if (!il.isEmpty()) {
                query += il;
            }
            query += " GROUP BY INSTANCEID";
            Debug.logDebugPlus(4, 0, 119, "query is: " + query);
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.clearParameters();
	    if (ids != null && ids.size() > 0) {
                for (String s: ids) 
		    {
		       ps.setString(paramCount++,s);
		    }
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
			{
               String id = (String)rs.getString("INSTANCEID");
               int count = rs.getInt("ACTIONCOUNT");
               actions.put(id, count);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug
                    .stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } finally {
            try {
                if (ps != null && !ps.isClosed()) {
                    ps.close();
                }
            } catch (SQLException e) {
               Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
            }
            // returning here discards any exception raised above
            return actions;
        }
    }
    /**
     * Returns the model version of an enabled definition of the process key, or null when none is
     * enabled. With several enabled versions, the first row the database returns is used.
     */
    public static final String getActiveVersion(String processKey) {
        PreparedStatement ps = null;
        String modelVersion=null;
        try {
            String query = "SELECT DISTINCT MODELVERSION FROM WMPROCESSDEFINITION WHERE ENABLED=1 AND PROCESSKEY=?";
            Debug.logDebugPlus(4,0, 119, "query is: " + query);
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.clearParameters();
            ps.setString(1, processKey);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
			{
               modelVersion = rs.getString("MODELVERSION");
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug
                    .stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } finally {
            try {
                if (ps != null && !ps.isClosed()) {
                    ps.close();
                }
            } catch (SQLException e) {
               Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
            }
            // returning here discards any exception raised above
            return modelVersion;
        }
    }
	/**
	 * Returns every step and loop iteration under the root instance with its latest status and its
	 * last and first audit times, labelled from WMSTEPDEFINITION for the model id and deploy
	 * version. Plain steps get loop iteration 0 in the UNION. filterSteps2 removes the
	 * 102-then-101 duplicate pairs before the table is filled.
	 */
	public static final com.wm.util.Table getInstanceStepSet(String instanceId, String modelId, int deployVersion) {
        PreparedStatement ps = null;
		PreparedStatement ps2 = null;
        IData[] data = null;
        Map<String, String> stepMap = new HashMap<String, String>();
        String[] STEP_COLUMNS = {"instanceId", "stepId", "stepName", "status", "loopIteration", "stepIteration",
                "LASTTIME", "FIRSTTIME"};
		com.wm.util.Table steps = new com.wm.util.Table(STEP_COLUMNS);
        try {
            String stepQuery = "SELECT STEPID, STEPLABEL FROM WMSTEPDEFINITION WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?";
            Debug.logDebugPlus(4, 0, 119, "query is: " + stepQuery);
            ps2 = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), stepQuery);
            ps2.clearParameters();
            ps2.setString(1, modelId);
            ps2.setInt(2, deployVersion);
            ResultSet rs = ps2.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);
                String name = rs.getString(2);
                stepMap.put(id, name);
            }
            // The definition statement is closed before the step query runs. The finally block
            // closes it again only if it is still open.
            ps2.close();
			// For each key, the row whose AUDITTIMESTAMP equals the key's maximum is kept, so two
			// rows tied at that time both come back. FIRSTTIME is the key's earliest audit time.
			String query = "SELECT INSTANCEID, STEPID, STEPNAME, STATUS, LOOPITERATION, STEPITERATION, LASTTIME, FIRSTTIME  " +
                                    "FROM " +
                                        "(SELECT PS.INSTANCEID INSTANCEID, PS.STEPID STEPID, PS.STEPID STEPNAME, PS.STATUS STATUS, 0 LOOPITERATION, PS.STEPITERATION STEPITERATION, " +
                                             "PS.AUDITTIMESTAMP LASTTIME, " +
                                             "(SELECT MIN(P3.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP P3 WHERE PS.ROOTINSTANCEID=P3.ROOTINSTANCEID AND PS.STEPID=P3.STEPID AND PS.STEPITERATION=P3.STEPITERATION AND PS.INSTANCEID=P3.INSTANCEID) FIRSTTIME " +
                                             "FROM PRA_PROCESS_STEP PS " +
                                             "WHERE PS.ROOTINSTANCEID = ? AND PS.AUDITTIMESTAMP=(SELECT MAX(P2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP P2 WHERE PS.ROOTINSTANCEID=P2.ROOTINSTANCEID AND PS.STEPID=P2.STEPID AND PS.STEPITERATION=P2.STEPITERATION AND PS.INSTANCEID=P2.INSTANCEID) " +
                                         "UNION " +
                                         "SELECT PL.INSTANCEID INSTANCEID, PL.STEPID STEPID, PL.STEPID STEPNAME, PL.STATUS STATUS, PL.LOOPITERATION LOOPITERATION, PL.STEPITERATION STEPITERATION, " +
                                             "PL.AUDITTIMESTAMP LASTTIME, " +
                                             "(SELECT MIN(P3.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP_LOOP P3 WHERE PL.ROOTINSTANCEID=P3.ROOTINSTANCEID AND PL.STEPID=P3.STEPID AND PL.LOOPITERATION=P3.LOOPITERATION AND PL.STEPITERATION=P3.STEPITERATION AND PL.INSTANCEID=P3.INSTANCEID) FIRSTTIME " +
                                             "FROM PRA_PROCESS_STEP_LOOP PL " +
                                             "WHERE PL.ROOTINSTANCEID=? AND PL.AUDITTIMESTAMP=(SELECT MAX(PL2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP_LOOP PL2 WHERE PL.ROOTINSTANCEID=PL2.ROOTINSTANCEID AND PL.STEPID=PL2.STEPID AND PL.LOOPITERATION=PL2.LOOPITERATION AND PL.STEPITERATION=PL2.STEPITERATION AND PL.INSTANCEID=PL2.INSTANCEID)) S " +
                                         "ORDER BY S.FIRSTTIME DESC";
            Debug.logDebugPlus(4,0, 119, "query is: " + query);
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.clearParameters();
            ps.setString(1, instanceId);
			ps.setString(2, instanceId);
            rs = ps.executeQuery();
            BasicList bl = new BasicList(rs);
            bl = filterSteps2(bl);
            if (bl != null && bl.getRowCount() != 0) 
			{
                while (bl.next()) 
				{
                    Object[] row = bl.getRow();
                    // Positions follow the select list: 1 is STEPID and 2 is STEPNAME. STEPNAME is
                    // replaced with the definition label, or null for a step the definition does
                    // not have.
                    String sid = (String)row[1];
                    row[2] = (String)stepMap.get(sid);
                    steps.addRow(row);
                }
            }
        }
		catch (Exception e) 
		{
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug
                    .stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } 
		finally 
		{
            try 
			{
               if (ps2 !=null && !ps2.isClosed())
			   {
				  ps2.close();
			   }
			   if (ps != null && !ps.isClosed()) 
			   {
                  ps.close();
                }
            } 
			catch (SQLException e) 
			{
               Debug.logDebugPlus(4, 0, 119, e.getLocalizedMessage());
            }
            // returning here discards any exception raised above
            return steps;
        }
    }
    /**
     * Adds one ? field for each non-null, non-empty string. ["a", "", "b"] gives two markers.
     */
    public static InList createInListAsParams(List<String> set) {
        InList il = new InList();
        if (set != null) {
            for (String s : set) {
                if (s != null && !s.equals("")) {
                    il.addField(new Field(new PSParameter()));
                }
            }
        }
        return il;
    }
    /**
     * Maps a joined instance row to IData with the row's own PROCESSLABEL, DEPLOYMENTVERSION and
     * PROCESSPATH, plus a comma-separated list of the instance's other model versions.
     */
    public static final IData instanceRowToIData(Object[] row, ListInfo li) {
        IData data = IDataFactory.create();
        IDataCursor instanceIDataCursor = data.getCursor();
        String id =(String)row[li.getIndex("INSTANCEID")];
        IDataUtil.put(instanceIDataCursor, "instanceId", id);
        IDataUtil.put(instanceIDataCursor, "parentInstanceId", row[li.getIndex("PARENTINSTANCEID")]);
        IDataUtil.put(instanceIDataCursor, "customId", row[li.getIndex("CUSTOMID")]);
        IDataUtil.put(instanceIDataCursor, "processName", row[li.getIndex("PROCESSLABEL")]);
        String version = (String)row[li.getIndex("MODELVERSION")];
        String[] versions = getInstanceModelVersions(id, version);
        String versionString = "";
        if (versions != null) 
        {
            for (int i = 0; i < versions.length; i++) 
            {
                // getInstanceModelVersions already leaves out the current version, so each entry
                // is appended. ["1.0", "2.0"] gives "1.0, 2.0".
                if (!versions[i].equals(version)) 
                {
                    versionString += versions[i];
                    if (i < versions.length-1) 
                    {
                        versionString += ", ";
                    }
                }
            }
        }
        IDataUtil.put(instanceIDataCursor, "modelVersion", version);
        IDataUtil.put(instanceIDataCursor, "versions", versionString);
        IDataUtil.put(instanceIDataCursor, "firstTime", row[li.getIndex("FIRSTTIME")]);
        IDataUtil.put(instanceIDataCursor, "lastTime", row[li.getIndex("LASTTIME")]);
        IDataUtil.put(instanceIDataCursor, "processKey", row[li.getIndex("PROCESSKEY")]);
        IDataUtil.put(instanceIDataCursor, "status", row[li.getIndex("LASTSTATUS")]);
        IDataUtil.put(instanceIDataCursor, "deployVersion", row[li.getIndex("DEPLOYMENTVERSION")]);
        IDataUtil.put(instanceIDataCursor, "processPath", row[li.getIndex("PROCESSPATH")]);
        IDataUtil.put(instanceIDataCursor, "parentStepType", row[li.getIndex("PARENTSTEPTYPE")]);
        return data;
    }
    
    /**
     * Builds an IData record for an instance row, taking the process label and
     * process path from the model definition in the runtime repository.
     */
    public static final IData instanceRowToIData2(Object[] row, ListInfo li) throws MonitorException {
        //initialize repo instance
        initializeRepo();
        
        IData data = IDataFactory.create();
        IDataCursor instanceIDataCursor = data.getCursor();
        String id =(String)row[li.getIndex("INSTANCEID")];
        IDataUtil.put(instanceIDataCursor, "instanceId", id);
        IDataUtil.put(instanceIDataCursor, "parentInstanceId", row[li.getIndex("PARENTINSTANCEID")]);
        IDataUtil.put(instanceIDataCursor, "customId", row[li.getIndex("CUSTOMID")]);
        String version = (String)row[li.getIndex("MODELVERSION")];
        String[] versions = getInstanceModelVersions(id, version);
        String versionString = "";
        if (versions != null) 
        {
            for (int i = 0; i < versions.length; i++) 
            {
                if (!versions[i].equals(version)) 
                {
                    versionString += versions[i];
                    if (i < versions.length-1) 
                    {
                        versionString += ", ";
                    }
                }
            }
        }
        
        // The model is looked up by the instance id, and both the display name and the project
        // name come from that model.
        ModelDef modelDef =  _runtimeRepo.getModelDef(id);
        String processPath = modelDef.getModelIdentifier().getProjectName();
        // modelType is always ProcessModelType.IPE in records built here.
        ProcessModelType modelType = ProcessModelType.IPE;
        String processLabel = modelDef.getDisplayName();
        
        IDataUtil.put(instanceIDataCursor, "processName", processLabel);
        IDataUtil.put(instanceIDataCursor, "modelVersion", version);
        IDataUtil.put(instanceIDataCursor, "versions", versionString);
        IDataUtil.put(instanceIDataCursor, "firstTime", row[li.getIndex("FIRSTTIME")]);
        IDataUtil.put(instanceIDataCursor, "lastTime", row[li.getIndex("LASTTIME")]);
        
        IDataUtil.put(instanceIDataCursor, "modelType", modelType.getOrdinalValue());	
        String processKey = (String) row[li.getIndex("PROCESSKEY")];
        IDataUtil.put(instanceIDataCursor, "processKey",processKey);
        IDataUtil.put(instanceIDataCursor, "status", row[li.getIndex("LASTSTATUS")]);
        IDataUtil.put(instanceIDataCursor, "processPath", processPath);
        IDataUtil.put(instanceIDataCursor, "parentStepType", row[li.getIndex("PARENTSTEPTYPE")]);
        return data;
    }
    
    /**
     * Builds a search-result record from a row that carries label, type, deployment version and
     * path. manipulated is true when ids has an entry for the instance, and duration is left
     * empty.
     */
    public static final IData rowToIData(Object[] row, ListInfo li, Map<String,Integer> ids) {
        IData data = IDataFactory.create();
        IDataCursor instanceIDataCursor = data.getCursor();
        IDataUtil.put(instanceIDataCursor, "instanceId", row[li.getIndex("INSTANCEID")]);
        IDataUtil.put(instanceIDataCursor, "customId", row[li.getIndex("CUSTOMID")]);
        IDataUtil.put(instanceIDataCursor, "processLabel", row[li.getIndex("PROCESSLABEL")]);
        IDataUtil.put(instanceIDataCursor, "modelVersion", row[li.getIndex("MODELVERSION")]);
        IDataUtil.put(instanceIDataCursor, "firstTime", row[li.getIndex("FIRSTTIME")]);
        IDataUtil.put(instanceIDataCursor, "lastTime", row[li.getIndex("LASTTIME")]);
        IDataUtil.put(instanceIDataCursor, "modelType", row[li.getIndex("TYPE")]);
        IDataUtil.put(instanceIDataCursor, "processKey", row[li.getIndex("PROCESSKEY")]);
        IDataUtil.put(instanceIDataCursor, "status", row[li.getIndex("LASTSTATUS")]);
        IDataUtil.put(instanceIDataCursor, "deployVersion", row[li.getIndex("DEPLOYMENTVERSION")]);
        IDataUtil.put(instanceIDataCursor, "processPath", row[li.getIndex("PROCESSPATH")]);
        boolean actionExists = false;
        Integer action = ids.get((String)row[li.getIndex("INSTANCEID")]);
        if (action != null) {
            actionExists = true;
        }
        IDataUtil.put(instanceIDataCursor, "manipulated", actionExists);
        //duration is not computed, left empty
        IDataUtil.put(instanceIDataCursor, "duration", "");
        return data;
    }

        /**
         * Like rowToIData, but the label and path come from the model list keyed
         * "processKey/modelVersion". A key missing from the list prints a message and leaves both
         * null.
         */
        public static final IData rowToIData2(Object[] row, ListInfo li, Map<String, Integer> ids,
                Map<String, RuntimeRepo.ModelInfo> modelList) {
            IData data = IDataFactory.create();
            String processLabel = null;
            String projectName = null;
            String processKey = (String) row[li.getIndex("PROCESSKEY")];
            String modelVersion = (String) row[li.getIndex("MODELVERSION")];
            // The combined key is used only for the lookup. The record's processKey is read from
            // the row again below, without the version.
            processKey = processKey + "/" + modelVersion;
            try {
                processLabel = modelList.get(processKey).getModelName();
                projectName = modelList.get(processKey).getProjectName();
            } catch (Exception e) {
                System.out.println("Model not found in repo");
            }
            IDataCursor instanceIDataCursor = data.getCursor();
            IDataUtil.put(instanceIDataCursor, "instanceId", row[li.getIndex("INSTANCEID")]);
            IDataUtil.put(instanceIDataCursor, "customId", row[li.getIndex("CUSTOMID")]);
            IDataUtil.put(instanceIDataCursor, "processLabel", processLabel);
            IDataUtil.put(instanceIDataCursor, "modelVersion", modelVersion);
            IDataUtil.put(instanceIDataCursor, "firstTime", row[li.getIndex("FIRSTTIME")]);
            IDataUtil.put(instanceIDataCursor, "lastTime", row[li.getIndex("LASTTIME")]);
            IDataUtil.put(instanceIDataCursor, "processKey", row[li.getIndex("PROCESSKEY")]);
            IDataUtil.put(instanceIDataCursor, "status", row[li.getIndex("LASTSTATUS")]);
            IDataUtil.put(instanceIDataCursor, "processPath", projectName);
            // an instance counts as manipulated when an action is recorded for it
            boolean actionExists = false;
            Integer action = ids.get((String) row[li.getIndex("INSTANCEID")]);
            if (action != null) {
                actionExists = true;
            }
            IDataUtil.put(instanceIDataCursor, "manipulated", actionExists);
            IDataUtil.put(instanceIDataCursor, "duration", "");
            return data;
        }

        /**
         * Returns the logged fields of each step of instance iid, oldest first, with the audit
         * timestamp repeated as AUDITTIMESTRING. Only iid is bound. It returns null when the query
         * fails.
         */
        public static final BasicList getRSCustomProcessData(String iid,
        String recent, String docName, String fieldName, String sortBy,
        String sort, java.util.Locale locale) {

		    String query=" SELECT DISTINCT t11.STEPID , t11.STEPITERATION , t11.INSTANCEITERATION , t11.DOCUMENTNAME , t11.FIELDNAME , "+ 
		                 "t11.FIELDALIAS , t11.STRINGVALUE , t11.NUMBERVALUE , t11.DATEVALUE , t11.AUDITTIMESTAMP , t11.AUDITTIMESTAMP AUDITTIMESTRING, "+ 
		                 "t11.INPUTFIELD , t11.SERVERID  FROM PRA_STEP_LOGGED_FIELD t11, "+ 
		                 "PRA_PROCESS_STEP t8 , PRA_PROCESS_RECENT t7 WHERE t8.INSTANCEID = t7.INSTANCEID AND t7.INSTANCEITERATION = t8.INSTANCEITERATION  AND t7.INSTANCEID = ? AND t11.INSTANCEID = t7.INSTANCEID  AND t8.INSTANCEITERATION = t11.INSTANCEITERATION  AND t11.STEPITERATION = t8.STEPITERATION AND t11.STEPID = t8.STEPID  "+
                 "GROUP BY t11.STEPID, t11.STEPITERATION, t11.INSTANCEITERATION, t11.DOCUMENTNAME, t11.FIELDNAME, t11.FIELDALIAS , t11.STRINGVALUE, "+
                 "t11.NUMBERVALUE, t11.DATEVALUE, t11.AUDITTIMESTAMP, t11.AUDITTIMESTAMP, t11.INPUTFIELD, t11.SERVERID  ORDER BY t11.AUDITTIMESTAMP ASC ";
		    
		BasicList bl = null;
		ResultSet rs = null;
		ISPreparedStatement ps = null;
 
		try {
		  ps = new ISPreparedStatement(MonitorDbUtil.
		   getISDataSource(), query);
		  
		  
		  ps.setString(1 , iid);

		  rs = ps.executeQuery();

		  Debug.logDebugPlus(4 , 0 , 120 , "Results = " + rs);
		  bl = new BasicList(rs);
		 
		 } catch (SQLException e) {
		  e.printStackTrace();
		 } finally {
		  try {
		   if (ps != null && !ps.isClosed())
		    ps.close();
		  
		  } catch (SQLException e) {
		   e.printStackTrace();
		  }
		  return bl;
		 }
		
	}

    /**
     * Returns {processKey, modelVersion} of the instance. Both stay null when no row is found, and
     * with several rows the last one read wins.
     */
    public static final String[] getKeys(String iid){
    	
    	BasicList bl = null;
		ResultSet rs = null;
		ISPreparedStatement ps = null;
		String query =  " SELECT PROCESSKEY, MODELVERSION FROM PRA_PROCESS_RECENT WHERE INSTANCEID = ? ";
		String[]keys= new String[2];
		try {
		  ps = new ISPreparedStatement(MonitorDbUtil.
		   getISDataSource(), query);
		  
		  
		  ps.setString(1 , iid);

		  rs = ps.executeQuery();

		  Debug.logDebugPlus(4 , 0 , 120 , "Results = " + rs);
          bl = new BasicList(rs);
          if(bl != null && bl.getRowCount() != 0){
		  while (bl.next()) {
			   
                Object[] row = bl.getRow();
                keys[0]= (String) (row[bl.getIndex("PROCESSKEY")]);
                keys[1]=(String) (row[bl.getIndex("MODELVERSION")]);
		   } 
          }
		 } catch (SQLException e) {
		  e.printStackTrace();
		 } finally {
		  try {
		   if (ps != null && !ps.isClosed())
		    ps.close();
		  
		  } catch (SQLException e) {
		   e.printStackTrace();
		  }
		  return keys;
		 }
	   
    }
        /**
         * Returns the loop-level logged fields of instance iid, oldest first, joined to its step
         * rows. It returns null when the query fails.
         */
        public static final BasicList getRSStepLoopCustomData(String iid,
            String recent, String sortBy, String sort,
            java.util.Locale locale) {

		    String query=" SELECT DISTINCT t12.STEPID , t12.STEPITERATION , t12.INSTANCEITERATION , t12.LOOPITERATION , t12.DOCUMENTNAME , t12.FIELDNAME , "+ 
		    			" t12.FIELDALIAS , t12.STRINGVALUE , t12.NUMBERVALUE , t12.DATEVALUE , t12.AUDITTIMESTAMP , t12.AUDITTIMESTAMP AUDITTIMESTRING, "+ 
		    			" t12.INPUTFIELD  FROM PRA_STEP_LOOP_LOGGED_FIELD t12, PRA_PROCESS_STEP t8, PRA_PROCESS_RECENT t7 "+
		                " WHERE t8.INSTANCEID = t7.INSTANCEID "+ 
        		        " AND t7.INSTANCEITERATION = t8.INSTANCEITERATION "+ 
        		        " AND t7.INSTANCEID = t12.INSTANCEID "+ 
        		        " AND t12.INSTANCEID = ? "+
        		        " AND t8.INSTANCEITERATION = t12.INSTANCEITERATION "+ 
        		        " AND t12.STEPID = t8.STEPID "+
        		        " AND t12.STEPITERATION = t8.STEPITERATION "+ 
        		        " GROUP BY t12.STEPID, t12.STEPITERATION, t12.INSTANCEITERATION, t12.LOOPITERATION, "+ 
        		        " t12.DOCUMENTNAME, t12.FIELDNAME, t12.FIELDALIAS, t12.STRINGVALUE, t12.NUMBERVALUE, "+ 
        		        " t12.DATEVALUE, t12.AUDITTIMESTAMP, t12.AUDITTIMESTAMP, t12.INPUTFIELD  ORDER BY t12.AUDITTIMESTAMP ASC";

    		com.wm.util.Table instanceBData = null;
    		BasicList bl = null;
    		ResultSet rs = null;
    		ISPreparedStatement ps = null;

    		try {
    		  ps = new ISPreparedStatement(MonitorDbUtil.
    		   getISDataSource(), query);
    		  
    		  
    		  ps.setString(1 , iid);

    		  rs = ps.executeQuery();

    		  Debug.logDebugPlus(4 , 0 , 120 , "Results = " + rs);
    		
    		  bl = new BasicList(rs);
    		 
    		 } catch (SQLException e) {
    		  e.printStackTrace();
    		 } finally {
    		  try {
    		   if (ps != null && !ps.isClosed())
    		    ps.close();
    		  
    		  } catch (SQLException e) {
    		   e.printStackTrace();
    		  }
    		  return bl;
    		 }
    		
    	}
    	
        /**
         * Collects logged fields for the instance and each nested subprocess instance into one
         * table, then orders it by step group with sortCustomData. Every step label comes from the
         * root instance's model, looked up once before the loop.
         */
        public static final com.wm.util.Table getInstanceCustomData(
           String instanceID, String recent, String docName, String fieldName,
                String sortBy, String sort, java.util.Locale locale)
                throws MonitorException {

			initializeRepo();
			ModelDef modelDef = _runtimeRepo.getModelDef(instanceID);	
            try {
                String[] cols = {
                        "STEPID","STEPLABEL","INSTANCEITERATION", 
                        "STEPITERATION" , "LOOPITERATION" ,"DOCUMENTNAME" , "FIELDNAME" , "FIELDALIAS" , "STRINGVALUE" , 
                        "NUMBERVALUE" , "DATEVALUE" , "INPUTFIELD", "INSTANCEID" , "SERVERID"  , "AUDITTIMESTRING"  , "AUDITTIMESTAMP", "PARENTINSTANCEID"
                };
                com.wm.util.Table t = new com.wm.util.Table(cols);
                
                HashMap<String, customDataMapValue> mapSteps=new HashMap<String, customDataMapValue>(); 
                Collection<String> instances = new ArrayList<String>();
                instances.add(instanceID);
                instances = InstanceUtil.getNestedSubProcInstances(instanceID, instances);
                // The number of rows already added for earlier instances. addRow adds it to the
                // per-instance index to get each row's absolute position in t. With 5 rows for the
                // root, the first subprocess row is at 5.
                int perInstanceRowCount = 0;
                for(String iid : instances){
            	    BasicList bl = getRSCustomProcessData(iid,recent, docName, fieldName, sortBy, sort, locale);

                    // index keeps counting through the loop rows after the plain rows of the same
                    // instance, so both kinds get distinct positions.
                    int index=0;
		    Debug.logDebugPlus(4,94,119, bl);		    

                    if (bl != null) {
                    while (bl.next()) {
                        Object[] row = bl.getRow();
                        addRow(iid, instanceID, bl, row, perInstanceRowCount, index++, t, cols, mapSteps, modelDef, false);
                        
                     }//while
                    }//if    
                    BasicList blstepLoop = getRSStepLoopCustomData(iid , recent , sortBy, sort, locale);
                    if (blstepLoop != null) {
                    while (blstepLoop.next()) {
                        Object[] row = blstepLoop.getRow();
                        addRow(iid, instanceID, blstepLoop, row, perInstanceRowCount, index++, t, cols, mapSteps, modelDef, true);
                        
                     }//while
                    }//if    
                    perInstanceRowCount = perInstanceRowCount + bl.getRowCount() + blstepLoop.getRowCount();    
              }//for
                com.wm.util.Table sortedRes=sortCustomData(mapSteps, t);
                return sortedRes;
            } catch(Exception e) {
                Debug.logError(8 , 119 , e.toString());
                Debug.logDebugPlus(4,8,119,Debug.stackTraceToString(e));
                throw new MonitorException(e , PkgUtil.msg(8 , e.toString()));
            }
        }




		/**
		 * Turns one logged-field row into a 17-column String row and appends it to t. For each
		 * step key it records in mapSteps the first and last absolute row index and audit time.
		 * Plain rows use "iid:stepId:stepIteration", and loop rows add ":loopIteration".
		 */
		public static void addRow(String iid, String pid, BasicList bl, Object[] row, int rowCount, int index, com.wm.util.Table t, String[] cols, HashMap mapSteps, ModelDef modelDef, boolean stepLoopTable) {
			String inputValue;
			String docname;
			String fldname;
			String fldalias;
			String strgval;
			String numval;
			String dateval;
			Long audittime;
			String stepName="";
			String serverid="";
			String auditstring="";
			String siter="";
			String sloopiter="";
			String iiter="";
			String stepId = (String)row[bl.getIndex("STEPID")];
	    	iiter=""+row[bl.getIndex("INSTANCEITERATION")];
	    	siter=""+row[bl.getIndex("STEPITERATION")];
	    	
	    	Collection<Step> steps = modelDef.getAllSteps();
	    		
			steps.stream().forEach(s -> System.out.println(s));
			
			List<Step> stepNameList = steps.stream()
	                .filter(s-> s.getId().equals(stepId))
	                	.collect(Collectors.toList());
			
			// The label is taken from the first step of modelDef with the same id. If no step has
			// that id, get(0) throws, and getInstanceCustomData turns the failure into a
			// MonitorException.
			stepName = ((RunnableStep) stepNameList.get(0)).getLabel();
			
	    	if (stepLoopTable)
        	    sloopiter=String.valueOf(row[bl.getIndex("LOOPITERATION")]);
		        docname=(String)row[bl.getIndex("DOCUMENTNAME")];
			    fldname=(String)row[bl.getIndex("FIELDNAME")];
			    fldalias=(String)row[bl.getIndex("FIELDALIAS")];
			    strgval=(String)row[bl.getIndex("STRINGVALUE")];
			    // A null NUMBERVALUE becomes the text "null", because String.valueOf receives a
			    // null reference.
			    numval=String.valueOf((Float)row[bl.getIndex("NUMBERVALUE")]);
			    dateval=row[bl.getIndex("DATEVALUE")]==null?null:new java.text.SimpleDateFormat(Constants.TIMESTRING_FORMAT).format(new java.util.Date((Long)row[bl.getIndex("DATEVALUE")]));
			    audittime=(Long)row[bl.getIndex("AUDITTIMESTAMP")];
			    auditstring=(String)row[bl.getIndex("AUDITTIMESTRING")];
			    if (!stepLoopTable)
			        serverid=(String)row[bl.getIndex("SERVERID")];
                else{
            	    // loop rows carry no server id; take it from the step's first logged row
            	    String key=iid+":"+stepId+":"+siter;
            	    customDataMapValue val = (customDataMapValue) mapSteps.get(key);
            	    if (val != null){
            	        Values v = t.getRow(val.startIndex);
            	        serverid=(String)v.get("SERVERID");
            	    }
                }
                // The display value prefers the formatted date, then the string value, and falls
                // back to the number text when both are absent.
                if (dateval!=null)
			       strgval= dateval;
                else if (strgval == null)
                       strgval=numval;
			    inputValue = String.valueOf((Integer)row[bl.getIndex("INPUTFIELD")]).toString();
			    
			    String tr[]=  new String[cols.length];
			    
			    tr[0] = stepId;
    	        tr[1] = stepName;
                tr[2] = iiter;
                tr[3] = siter;
                tr[4] = sloopiter;
                tr[5] = docname;
                tr[6] = fldname;
                tr[7] = fldalias;
                tr[8] = strgval;
                tr[9] = numval;
                tr[10] = dateval;
                
                // INPUTFIELD 1 is shown as Input. Any other value, including null, which becomes
                // "null", is shown as Output.
                if (inputValue.equals("1"))
                        tr[11] = "Input";
                    else
                        tr[11] = "Output";
                
                tr[12] = iid;
                tr[13] = serverid;
                tr[14] = auditstring;
                tr[15] = audittime.toString();		
                // pid is the root instance id from getInstanceCustomData, so a nested instance's
                // row records the root rather than its direct parent, and root rows record null.
                if(iid.equals(pid))
                  tr[16] = null;
                else 
                  tr[16] = pid;
		
                t.addRow(tr); 

        	    
                String key=iid+":"+stepId+":"+siter;
                if (sloopiter != null && !sloopiter.equals(""))
                    key+=":"+sloopiter;
                // The first row of a key sets start and end. Later rows of the same key move only
                // the end index and end time.
                customDataMapValue val = (customDataMapValue) mapSteps.get(key);
                if (val == null){
                  val=new customDataMapValue(key);
                  val.startIndex =  rowCount + index;
                  val.endIndex   =  val.startIndex;
                  val.startTime= audittime;
                  val.endTime= audittime;
                  mapSteps.put(key, val);
                }
                else{
                  val.endIndex =  rowCount + index;
                  val.endTime= audittime;
                  mapSteps.put(key, val);
                }
		}
    	

		/**
		 * Rebuilds the table group by group. Each group copies the rows of t from startIndex to
		 * endIndex inclusive that belong to its own key.
		 */
		private static com.wm.util.Table sortCustomData(HashMap mapSteps, com.wm.util.Table t) {
			ArrayList<customDataMapValue> list=new ArrayList<customDataMapValue>(mapSteps.values());
		    
		    // newest step groups first, by end time
		    Collections.sort(list, new Comparator<customDataMapValue>() { 
               @Override 
                  public int compare(customDataMapValue o1, customDataMapValue o2) { 
                   int result=0;
                   boolean ascending =false;
                   // For two groups the end times decide the order, reversed so the newest comes
                   // first.
                   if (o1 instanceof customDataMapValue && o2 instanceof customDataMapValue) {
                	   Long l1 = o1.endTime;
                	   Long l2 = o2.endTime;
                       result = l1.compareTo(l2);
                       if (!ascending)
                           result *= -1;
                   }
                   else
                       if (o1==null){
                           if (o2==null)
                               result = 0;
                           else 
                               result=1;
                       }
                       else
                           if (o2==null)
                               result = -1;
                       else
                           result = 0;
                  return result; 
                }});
               
               com.wm.util.Table t1 = new com.wm.util.Table(t.getColumnNames());
               for (int i= 0; i < list.size(); i++){
            	   customDataMapValue item = list.get(i);
            	   int startIndex=item.startIndex;
            	   int endIndex = item.endIndex;
            	   // A group's index range can include rows of other groups when their rows
            	   // interleave, and the key test keeps only the group's own rows. Group S1 at 0
            	   // and 3, with S2 at 1 and 2, copies rows 0 and 3 only.
            	   for (int j=startIndex; j<=endIndex;j++){
            		   Values row = t.getRow(j);
            		   String rowKey = row.get("INSTANCEID")+":"+row.get("STEPID")+":"+row.get("STEPITERATION");
            		   String loopIter = (String) row.get("LOOPITERATION");
            		   if (loopIter != null && !loopIter.equals(""))
            			   rowKey += ":"+loopIter;
            		   if (rowKey.equals(item.key))
            			   t1.addRow(row);
            	   }
               }
		    return t1;
		}
		/**
		 * Carries the lists built by getSubprocessInfo and getSubprocessInfoNewRepo to the
		 * step-assembly methods. Every field starts null and is set through its setter.
		 */
		static class SubprocessInfo {
			BasicList firstTimes=null;
			BasicList firstTimesLoop=null;
			BasicList loopIt=null;
			BasicList list=null;
			public BasicList getList() {
				return list;
			}
			public void setList(BasicList list) {
				this.list = list;
			}
			com.wm.util.Table subProcTable=null;
			public SubprocessInfo(){
				
			}
			public BasicList getFirstTimes() {
				return firstTimes;
			}
			public void setFirstTimes(BasicList firstTimes) {
				this.firstTimes = firstTimes;
			}
			public BasicList getFirstTimesLoop() {
				return firstTimesLoop;
			}
			public void setFirstTimesLoop(BasicList firstTimesLoop) {
				this.firstTimesLoop = firstTimesLoop;
			}
			public BasicList getLoopIt() {
				return loopIt;
			}
			public void setLoopIt(BasicList loopIt) {
				this.loopIt = loopIt;
			}
			public com.wm.util.Table getSubProcTable() {
				return subProcTable;
			}
			public void setSubProcTable(com.wm.util.Table subProcTable) {
				this.subProcTable = subProcTable;
			}
		}
		/**
		 * Absolute row range and audit times of one step key in the custom-data table.
		 * sortCustomData orders by endTime, and startTime is recorded alongside it.
		 */
		private static class customDataMapValue {
			int startIndex;
			int endIndex;
			Long startTime;
			Long endTime;
			String key;
			private customDataMapValue(String key) {
			    this.key=key;	
			}
			
		}

	/**
	 * Returns a page of errors recorded after lastReadTimestamp for instances whose recent status
	 * is 106, limited to process keys the user may see. The rows get step labels and repository
	 * display names. PROCESSPATH keeps the process key from the query alias.
	 */
	public static final com.wm.util.Table getNewAlertsForUserByTimestamp(Long lastReadTimestamp, int pageNumber,
			int pageSize) throws Exception {
		// @formatter:off
		String[] columns = { "processKey", "auditTimestamp", "insertTimestamp", "instanceId", "instanceIteration", "stepId",
				"stepIteration", "errorMessage", "errorStacktrace", "processLabel", "processPath", "stepName" };
		com.wm.util.Table list = new com.wm.util.Table(columns);
		ISPreparedStatement ps = null;

		try {
			String queryStr = "SELECT PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION,PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE "
					+ ",PR.PROCESSKEY AS PROCESSLABEL, PR.PROCESSKEY AS PROCESSPATH," + "PE.STEPID AS STEPLABEL  "
					+ "FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR "
					+ "WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP > ? AND PR.STATUS="
					+ "106 GROUP BY "
					+ "PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,"
					+ "PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";

			queryStr = getProcessAlertsPagedQuery(queryStr, pageNumber, pageSize);

			Debug.logDebugPlus(4, 0, 119, "Alerts Query is: " + queryStr.toString());

			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), queryStr);
			// The timestamp is bound in GMT through the shared calendar, like the other date
			// bounds here.
			ps.setTimestamp(1, new Timestamp(lastReadTimestamp.longValue()), gmtCalendar);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "New Alerts = " + rs);
			BasicList bl = new BasicList(rs);
			String userName = Service.getUser().getName();
			// The database pages the rows before this user filter runs, so a page can hold fewer
			// than pageSize rows.
			bl.filter("PROCESSKEY", Permissions.getFilterSetting(userName, "modelFilter"));

			while (bl.next()) {
				Object[] row = bl.getRow();

				String stepid = (String) row[bl.getIndex("STEPID")];
				String processKey = (String) row[bl.getIndex("PROCESSKEY")];
				String instanceId = (String) row[bl.getIndex("INSTANCEID")];
				Object iid = "INSTANCEID";
				// Step labels and the model version are looked up per row, so each error costs a
				// query and a repository lookup.
				Map stepNames = getStepNames((String) row[bl.getIndex("INSTANCEID")]);
				String imul = null;
				if (stepid != null && !stepid.equals("")) {
				}

				imul = (String) stepNames.get(stepid);
				if (imul != null && !imul.equals("")) {
					row[bl.getIndex("STEPLABEL")] = imul;
				}
				// get the model version for the instance and modelName and get
				// the model definition

				String ver = getInstanceModelVersion(instanceId);
				ModelDef modelDef = _runtimeRepo.getModelDef(processKey, ver);
				String label = null;
				if (modelDef.getDisplayName() != null && !modelDef.getDisplayName().equals("")) {
					label = modelDef.getDisplayName();
				}
				// PROCESSLABEL takes the model's display name, replacing the process key that the
				// query copied into it.
				row[bl.getIndex("PROCESSLABEL")] = modelDef.getDisplayName();
				list.addRow(row);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (null != ps && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Same as getNewAlertsForUserByTimestamp for errors recorded before the timestamp. In these
	 * rows PROCESSLABEL and PROCESSPATH both still hold the process key from the query aliases.
	 */
	public static final com.wm.util.Table getAlertsHistoryForUserByTimestamp(Long timestamp, int pageNumber,
			int pageSize) throws Exception {
		// @formatter:off
		String[] columns = { "processKey", "auditTimestamp", "insertTimestamp", "instanceId", "instanceIteration", "stepId",
				"stepIteration", "errorMessage", "errorStacktrace", "processLabel", "processPath", "stepName" };
		com.wm.util.Table list = new com.wm.util.Table(columns);
		ISPreparedStatement ps = null;

		try {
			String queryStr = "SELECT PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,PE.INSTANCEITERATION,PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE "
					+ ",PR.PROCESSKEY AS PROCESSLABEL, PR.PROCESSKEY AS PROCESSPATH," + "PE.STEPID AS STEPLABEL  "
					+ "FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR "
					+ "WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP < ? AND PR.STATUS="
					+ "106 GROUP BY "
					+ "PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,"
					+ "PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";

			queryStr = getProcessAlertsPagedQuery(queryStr, pageNumber, pageSize);

			Debug.logDebugPlus(2, 0, 119, "Alerts History Query is: " + queryStr.toString());

			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), queryStr);
			ps.setTimestamp(1, new Timestamp(timestamp.longValue()), gmtCalendar);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Historical Alerts = " + rs);
			BasicList bl = new BasicList(rs);
			String userName = Service.getUser().getName();
			bl.filter("PROCESSKEY", Permissions.getFilterSetting(userName, "modelFilter"));

			while (bl.next()) {
				Object[] row = bl.getRow();

				String stepid = (String) row[bl.getIndex("STEPID")];
				String processKey = (String) row[bl.getIndex("PROCESSKEY")];
				String instanceId = (String) row[bl.getIndex("INSTANCEID")];
				Object iid = "INSTANCEID";
				Map stepNames = getStepNames((String) row[bl.getIndex("INSTANCEID")]);
				String imul = null;
				if (stepid != null && !stepid.equals("")) {
				}

				imul = (String) stepNames.get(stepid);
				if (imul != null && !imul.equals("")) {
					row[bl.getIndex("STEPLABEL")] = imul;
				}
				// get the model version for the instance and modelName and get
				// the model definition

				String ver = getInstanceModelVersion(instanceId);
				ModelDef modelDef = _runtimeRepo.getModelDef(processKey, ver);
				String label = null;
				if (modelDef.getDisplayName() != null && !modelDef.getDisplayName().equals("")) {
					label = modelDef.getDisplayName();
				}
				list.addRow(row);
			}
		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (null != ps && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Counts the rows the new-alerts query returns before paging, after the same user filter.
	 * GROUP BY over every error column gives one row per distinct error.
	 */
	public static final long getTotalNewAlertsForUserByTimestamp(Long lastReadTimestamp) throws Exception {
		// @formatter:off
		String[] columns = { "processKey" };
		com.wm.util.Table list = new com.wm.util.Table(columns);
		ISPreparedStatement ps = null;
		long count = 0;

		try {
			String queryStr = "SELECT PR.PROCESSKEY" + " FROM PRA_ERROR PE, PRA_PROCESS_RECENT PR "
					+ "WHERE PE.INSTANCEID = PR.INSTANCEID AND PE.AUDITTIMESTAMP > ? AND PR.STATUS="
					+ "106 GROUP BY "
					+ "PR.PROCESSKEY,PE.AUDITTIMESTAMP,PE.INSERTTIMESTAMP,PE.INSTANCEID,"
					+ "PE.INSTANCEITERATION, PE.STEPID,PE.STEPITERATION,PE.ERRORMESSAGE,PE.ERRORSTACKTRACE";

			ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), queryStr);
			ps.setTimestamp(1, new Timestamp(lastReadTimestamp.longValue()), gmtCalendar);
			ResultSet rs = ps.executeQuery();
			BasicList bl = new BasicList(rs);
			String userName = Service.getUser().getName();
			bl.filter("PROCESSKEY", Permissions.getFilterSetting(userName, "modelFilter"));
			if (null != bl) {
				count = bl.getRowCount();
			}

			Debug.logDebugPlus(4, 0, 120, "New Alerts Count = " + count);

		} catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
		} finally {
			try {
				if (null != ps && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return count;
	}

	/**
	 * Same paging scheme as getPagedQuery, ordered by PE.AUDITTIMESTAMP newest first. The default
	 * and type 2 forms number the rows, and type 5 uses LIMIT.
	 */
	private static String getProcessAlertsPagedQuery(String queryStr, int pageNumber, int pageSize) {

		int fromClauseIdx = queryStr.indexOf("FROM");
		// The two characters before the first FROM are the spaces after the STEPLABEL alias, so
		// the row-number column follows it directly.
		String queryStringBeforeFromClause = queryStr.substring(0, fromClauseIdx - 2);
		String rowNumClause = ", ROW_NUMBER() OVER (ORDER BY PE.AUDITTIMESTAMP DESC) AS RowNumber ";
		String mainQueryWithRowNumClause = queryStringBeforeFromClause + rowNumClause
				+ queryStr.substring(fromClauseIdx);
		String postgresWrapper = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE " + "ROWNUMBER"
				+ " BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY "
				+ "ROWNUMBER";
		String sqlserverWrapper = "SELECT TOP " + pageSize + " * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE "
				+ "ROWNUMBER" + " BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize)
				+ " ORDER BY " + "ROWNUMBER";
		String pagedQueryStr = postgresWrapper;
		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 2) {
			pagedQueryStr = sqlserverWrapper;
		}

		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
			// Page 2 of size 50 gives LIMIT 50, 50 over the unnumbered query, ordered by
			// AUDITTIMESTAMP descending.
			pagedQueryStr = "SELECT * FROM (" + queryStr + " ) MAINQUERY ORDER BY AUDITTIMESTAMP DESC "
					+ "LIMIT " + (pageNumber - 1) * pageSize + ", " + pageSize;
		}

		return pagedQueryStr;
	}

}
