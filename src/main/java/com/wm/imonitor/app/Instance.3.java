package com.wm.imonitor.app;
import com.wm.app.dbo.model.definition.CallActivityDynamic;
import com.wm.app.dbo.model.definition.CallActivityStatic;
import com.wm.app.dbo.model.definition.CaseTask;
import com.wm.app.dbo.model.definition.RuleTask;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.app.dbo.model.definition.Step;
import com.wm.app.dbo.model.definition.UserTask;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Values;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants {

	/**
	 * Appends one row to stepInfo for each row of loopIt that matches this step instance by step
	 * id, step iteration, instance id and instance iteration, and returns stepInfoRowNum plus the
	 * number of rows added. A null or empty loopIt adds nothing and returns stepInfoRowNum
	 * unchanged.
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
				// LOOPITERATION arrives as a String and is parsed here, so a non-numeric value
				// throws NumberFormatException.
				int stepLoopIter = new Integer((String) lRow[loopIt.getIndex("LOOPITERATION")]);
				int lIIter = (Integer) lRow[loopIt.getIndex("INSTANCEITERATION")];
				int status = (Integer) lRow[loopIt.getIndex("STATUS")];

				// Only loop iterations above zero are added; rows with a loop iteration of 0 are
				// skipped.
				if (lStepId != null && lStepId.equals(stepId) && stepIter == lStepIteration
						&& lInstanceId != null && lInstanceId.equals(stepInstanceId)
						&& stepLoopIter > 0 && iiter == lIIter) {
					// The same Values object v is filled in again for every match before it is
					// handed to addRow.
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
	 * Copies AUDITTIMESTAMP and AUDITTIMESTRING from firstTimes into every stepInfo row with the
	 * same instance id, step id, step iteration and instance iteration. Each firstTimes row is
	 * compared with every stepInfo row, so when several firstTimes rows match, the last one read
	 * sets the start time.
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

					// A null key on the firstTimes side never matches, even if the stepInfo value
					// is also null.
					if (instId != null && instId.equals(instId2) && stepId != null
							&& stepId.equals(stepId2) && stepIter != null
							&& stepIter.equals(stepIter2) && iiter != null && iiter.equals(iiter2)) {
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
	 * Same as populateStartTime, but the loop iteration must also match and be above zero, so rows
	 * with no loopIteration or a loop iteration of 0 keep their start time.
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
				// LOOPITERATION is read as a String and parsed before it is compared with the
				// Integer stored in stepInfo.
				Integer loopIter = new Integer((String) row[firstTimesLoop.getIndex("LOOPITERATION")]);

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
	 * Fills the label, subprocess key, inline step id, component and type columns of each step
	 * instance row from the deployed metadata. Steps missing from that metadata are looked up
	 * again in the step definition table.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static BasicList getAllSteps(String iid, String modelId, int deployVersion,
			Locale locale) throws Exception {
		BasicList bl = null;
		ArrayList<String> orphanSteps = new ArrayList<String>();
		BasicList instanceData = getStepInstanceData(iid, locale);
		Map<String, Object[]> metadata = getStepMetadata(modelId, deployVersion);

		ListInfo li = instanceData.getListInfo();
		bl = new BasicList(li.getFieldLabels(), li.getFieldTypes(), locale);

		while (instanceData.next()) {
			Object[] row = instanceData.getRow();
			String stepId = (String) row[li.getIndex("STEPID")];
			Object[] dataRow = metadata.get(stepId);

			if (dataRow != null) {
				// These indexes must follow the layout of the arrays returned by getStepMetadata.
				row[li.getIndex("STEPLABEL")] = (String) dataRow[0];
				row[li.getIndex("SUBPROCESSKEY")] = (String) dataRow[6];
				row[li.getIndex("INLINESTEPID")] = (String) dataRow[5];
				row[li.getIndex("COMPONENT")] = (String) dataRow[4];
				row[li.getIndex("TYPE")] = (Integer) dataRow[7];
			} else {
				orphanSteps.add(stepId);
			}

			// A row that addRow rejects is printed and left out, and the loop goes on.
			try {
				bl.addRow(row, true);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		// getOrphanSteps is only called with at least one id, so its IN list is never empty.
		if (orphanSteps.size() > 0) {
			Map orphans = getOrphanSteps(modelId, orphanSteps.toArray(new String[orphanSteps
					.size()]));
			if (orphans != null && orphans.size() > 0) {
				// rebuild the table
				bl.beforeFirst();
				// The fallback values are written into a new list with the same columns. Rows that
				// are not orphans are copied over unchanged.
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
	 * Returns "TASKID||" plus the task type id for a UserTask, or "CASEID||" plus the case type id
	 * for a CaseTask. For a RuleTask it returns the step type. Any other step, or a null step,
	 * gives null.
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
	 * Same as getAllSteps, but the metadata comes from the repository model as Step objects.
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
				// This assumes every step found in the metadata is a RunnableStep; any other kind
				// throws ClassCastException.
				row[li.getIndex("STEPLABEL")] = ((RunnableStep) step).getLabel();
				row[li.getIndex("INLINESTEPID")] = ((RunnableStep) step).getSubprocessId();
				row[li.getIndex("COMPONENT")] = getComponent(step);
				row[li.getIndex("TYPE")] = Model.getStepType(step);
				//set subprocess key if available
				if (step instanceof CallActivityStatic) {
					// A static call activity takes the model id of the model it calls. A dynamic
					// one gets null, because its target is not fixed in the model.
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
						Step step = metadata.get(sid);
						if (step != null) {
							row[li.getIndex("TYPE")] = Model.getStepType(step);
						}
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
		Map<String, Object[]> orphans = new HashMap<String, Object[]>();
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
			// The step ids are placed directly into the IN list; only processKey is passed as a
			// bound parameter.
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
				// If the same STEPID comes back more than once, the later row replaces the earlier
				// one in the map.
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
	 * The query text is built on the first call and then reused; it does not depend on iid or
	 * locale.
	 */
	private static String stepInstanceDataQuery = null;
	public static BasicList getStepInstanceData(String iid, Locale locale) throws SQLException {
		if (stepInstanceDataQuery == null) {
			Query q = new Query();
			q.setQueryDistinct();
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPITER);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IID);
			q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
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
			// This is the only bound parameter, so iid is set at index 1.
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
			// In JDBC, a maximum row count of 0 means the number of rows is not limited.
			ps.setMaxRows(0);
			ps.clearParameters();

			ps.setString(1, iid);

			ResultSet rs = ps.executeQuery();
			ListInfo li = null;
			// The result set is read into the list here, before the statement is closed in the
			// finally block.
			BasicList bl = new BasicList(rs, li, locale);
			li = bl.getListInfo();
			return bl;
		} catch (SQLException e) {
			// The failure is logged and then thrown again to the caller.
			Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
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
	
	/**
	 * Returns one table row for each step instance whose status is in the given status array, with
	 * the label and type taken from the repository metadata or, failing that, from the step
	 * definition table.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static com.wm.util.Table getAllStepsSimple(String iid, String modelId, String modelVersion, int[] status, Locale locale) throws Exception {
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
						// Only the label and type are needed here, so the other orphan columns are
						// not copied.
						row[li.getIndex("STEPLABEL")] = (String) dataRow[3];

						// set type
						Step step = metadata.get(sid);
						row[li.getIndex("TYPE")] = Model.getStepType(step);
					}
					bl2.addRow(row, true);
				}
				bl = bl2;
			}
		}
		
		Map<String, String> stepMap = new HashMap<String, String>();
		// stepMap keeps the first label seen for each step id; later rows with the same id do not
		// replace it.
		while (bl.next()) {
			Object[] row = bl.getRow();
			steps.addRow(row);
			
			String stepId =(String) row[li.getIndex("STEPID")];
			String name = (String) row[li.getIndex("STEPLABEL")];
			if (!stepMap.containsKey(stepId)) {
				stepMap.put(stepId, name);
			}
			
		}
		return steps;
	}
}
