package com.wm.imonitor.app;

import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.app.dbo.model.definition.Step;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.MonitorDbUtil;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Process instance queries: subprocess tables, step filtering, step names and
 * model versions of an instance.
 */
public class Instance implements IInstance, QueryConstants, TableConstants,
		Constants, StatusConstants {

	private static ProcessAccess _pa = null;
	private static RuntimeRepo _runtimeRepo;
	private static Map<String, RuntimeRepo.ModelInfo> cachedRepoModels;

	private static Map<String, com.wm.util.Table> cachedInstanceSteps = new HashMap<String, com.wm.util.Table>();
	private static Map<String, com.wm.util.Table> cachedSubProcessInfo = new HashMap<String, com.wm.util.Table>();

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
	 * Column order for step tables; it must stay aligned with the constant names above.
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
	 * One shared GMT calendar; Calendar is mutable and not thread-safe, so callers sharing it must
	 * not use it concurrently.
	 */
	public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone
			.getTimeZone("GMT"));

	/**
	 * Lazily creates the shared ProcessAccess; the check is not synchronized, so concurrent first
	 * calls may each create one.
	 */
	public final static void initialize() {
		if (_pa == null) {
			_pa = new ProcessAccess();
		}
	}// initialize

	private static void initializeRepo() {
		if (_runtimeRepo == null) {
			_runtimeRepo = new RuntimeRepo();
		}
	}

	/**
	 * Builds one row per distinct pair of subprocess instance id and parent loop iteration for the
	 * given parent instance. Any exception is logged and the table built so far is returned; the
	 * result is null only if the failure happens before the table is created.
	 */
	public final static com.wm.util.Table getSubprocessInstanceInfo(
			String instanceId) {
		BasicList bl = null;
		String[] cols;
		com.wm.util.Table subprocTable = null;

		Map<String, Object> uniqueIds = new HashMap<String, Object>(); // used
																		// for
																		// removing
																		// duplicates

		try {
			initialize();
			bl = _pa.getSubprocessInstanceInfoiPE(instanceId);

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
					// DEPLOYMENTVERSION, STEPITERATION and PARENTINSTANCEITERATION must come back
					// as Integer; a null value throws and ends the scan with the rows collected so
					// far.
					String subprocDeploymentVersion = ((Integer) dataRow[bl
							.getIndex("DEPLOYMENTVERSION")]).toString();
					String parentStepId = (String) dataRow[bl.getIndex("STEPID")];
					String parentStepIteration = ((Integer) dataRow[bl
							.getIndex("STEPITERATION")]).toString();
					String parentStepLoopIteration = (String) dataRow[bl
							.getIndex("PARENTLOOPITERATION")];
					String parentInstanceIteration = ((Integer) dataRow[bl
							.getIndex("PARENTINSTANCEITERATION")]).toString();
					// The key is the plain concatenation of the two strings, so "ab"+"1" and
					// "a"+"b1" collide; the first row for a key wins.
					Object id = uniqueIds.get(subprocInstanceId
							+ parentStepLoopIteration);
					if (id == null) {
						// Every row records the queried instance as its parent.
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
	 * Same as getSubprocessInstanceInfo but without a deployVersion column, and the model name
	 * comes from the model definition for the given model version.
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
					// The same model version is used for every subprocess row; a null ModelDef
					// throws and ends the scan.
					ModelDef modelDef = getProcessMetadataRepo(subprocModelId,
							modelVersion);
					String subprocModelName = modelDef.getDisplayName();
					String subprocInstanceId = (String) dataRow[bl
							.getIndex("INSTANCEID")];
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
	 * Same as getSubprocessInstanceInfo with the rows read for the given deploy version.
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

		// Keys whose first entry had a status other than 102, mapped to that first status; read by
		// the second pass.
		HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
		// First status seen for each key; later duplicates never overwrite it.
		Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
		// The list may already have been read, so it is rewound before the scan.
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

			// A missing label falls back to the step id so the key still has a name.
			if (stepName == null)
				stepName = stepId;

			// Entries match when instance, step, iterations and start time
			// are equal
			StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr,
					stepInstanceId, instanceIteration, startTime);
			if (stepStatusMap.containsKey(stepInfoObject)) {
				Integer status = stepStatusMap.get(stepInfoObject);
				// A later entry with the same key is removed outright when the first entry seen
				// for that key had status 102; otherwise the first status is recorded so the
				// second pass can remove every row carrying it, the first entry included.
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
				// Only rows whose status equals the recorded first status are removed, so the
				// later duplicates with a different status survive. Example: statuses 101 then 103
				// for one key leave only the 103 row.
				if (statusValue.equals(discardMap.get(stepInfoObject))) {
					bl.remove();
				}
			}
		}// while
		Debug.logDebugPlus(4, 98, 119, bl);
		// Callers get the list rewound, ready for their own next() loop.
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
		Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
		bl.beforeFirst();
		while (bl.next()) {

			Object[] row = bl.getRow();
			String stepId = (String) getObjectFromRow(bl, row, "STEPID");
			Integer stepItr = (Integer) getObjectFromRow(bl, row, "STEPITERATION");
			String stepInstanceId = (String) getObjectFromRow(bl, row,
					"INSTANCEID");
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
				// Only the pair "first seen 102, then 101" drops the later row; every other
				// combination keeps all rows for the key.
				if (status.intValue() == 102
						&& statusValue.intValue() == 101) {
					bl.remove();
				}
			} else {
				stepStatusMap.put(stepInfoObject, statusValue);
			}
		}// while
		bl.beforeFirst();
		return bl;
	}

	/**
	 * Same two-pass removal as filterSteps, but the key uses the loop iteration in the instance
	 * iteration slot and the step id in place of the label.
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
			// LOOPITERATION comes back as a string; a null or non-numeric value throws
			// NumberFormatException out of this method.
			Integer loopIteration = Integer.parseInt((String) getObjectFromRow(
					bl, row, "LOOPITERATION"));
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			// Entries match when instance, step, iteration, loop iteration
			// and start time are equal
			StepInfo stepInfoObject = new StepInfo(stepId, stepId, stepItr,
					stepInstanceId, loopIteration, startTime);
			if (stepStatusMap.containsKey(stepInfoObject)) {
				Integer status = stepStatusMap.get(stepInfoObject);
				// A later entry whose key was first seen with status 102 is dropped immediately;
				// other first statuses are kept for the second pass.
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
			Integer loopIteration = Integer.parseInt((String) getObjectFromRow(
					bl, row, "LOOPITERATION"));
			Long startTime = (Long) getObjectFromRow(bl, row, "FIRSTTIME");
			Integer statusValue = (Integer) getObjectFromRow(bl, row, "STATUS");

			StepInfo stepInfoObject = new StepInfo(stepId, stepId, stepItr,
					stepInstanceId, loopIteration, startTime);

			if (discardMap.containsKey(stepInfoObject)) {
				// Rows whose status equals the recorded first status are removed, leaving the
				// later differing entries.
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

		// Returned even on failure, possibly empty.
		Map<String, String> stepNames = new HashMap<String, String>();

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
			// Only the first row is read; with no row, processKey and modelVersion stay null.
			if (bl != null && bl.getRowCount() != 0 && bl.next()) {
				IData data = IDataFactory.create();
				data.getCursor();

				Object[] row = bl.getRow();
				ListInfo li = bl.getListInfo();
				processKey = (String) row[li.getIndex("PROCESSKEY")];
				modelVersion = (String) row[li.getIndex("MODELVERSION")];
			}
			// The repository is used here without calling initializeRepo, so it must have been set
			// up beforehand or this throws NullPointerException.
			ModelDef modelDef = _runtimeRepo.getModelDef(processKey,
					modelVersion);
			Collection<Step> steps = modelDef.getAllSteps();
			Iterator<Step> itr = steps.iterator();
			while (itr.hasNext()) {
				Step s = itr.next();
				// Every step is cast to RunnableStep; a step of another kind throws
				// ClassCastException.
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
	 * Rows come oldest first by audit timestamp, so the returned versions keep first-appearance
	 * order.
	 */
	private static String MODEL_VERSIONS_QUERY = "SELECT MODELVERSION, AUDITTIMESTAMP FROM PRA_PROCESS WHERE INSTANCEID=? AND MODELVERSION != ? ORDER BY AUDITTIMESTAMP ASC";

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
			// The current version is excluded from the result by the query.
			ps.setString(2, modelVersion);
			rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "Results = " + rs);
			while (rs.next()) {
				String v = rs.getString("MODELVERSION");
				// Duplicates are dropped while keeping first-seen order; the contains check is
				// linear per row.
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

}
