package com.wm.imonitor.app;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.ModelElement;
import com.wm.app.dbo.model.definition.Step;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.MonitorDbUtil;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants {
	private static RuntimeRepo _runtimeRepo = null;

	/**
	 * Builds a map from step id to Step from the repository model. Collectors.toMap throws
	 * IllegalStateException if two steps share an id. Returns null when the model lookup throws
	 * MonitorException.
	 */
	public static Map<String, Step> getStepMetadata2(String processKey, String modelVersion) {
		ISPreparedStatement ps = null;
		// Must run before _runtimeRepo is used, because the field starts out null.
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

	private static String STEP_METADATA_QUERY = "SELECT DISTINCT STEPLABEL, STEPID , PROCESSKEY, MODELVERSION, COMPONENT, INLINESTEPID, SUBPROCESSKEY, TYPE FROM WMSTEPDEFINITION   WHERE PROCESSKEY = ? AND DEPLOYMENTVERSION = ?   ORDER BY STEPID";

	/**
	 * Maps STEPID to the whole row, so row values are read through the column order of
	 * STEP_METADATA_QUERY. A repeated STEPID keeps the last row in the ORDER BY sequence. Returns
	 * an empty map when there are no rows and null on SQLException.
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
	 * Same result as getStepMetadata2: a repeated step id throws, and the method returns null on
	 * MonitorException.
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
	 * Returns one IData per matching row, each with only a "StepId" key. Gives an empty array when
	 * nothing matches and null on SQLException.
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
	 * Returns the ancestors of instanceId, nearest first, with type 3 rows dropped again by a
	 * second pass. On any failure the error is only logged. The result may then be null, or the
	 * unfiltered rows if the failure came after getItems.
	 */
	public static final IData[] getParentInstances(String instanceId) {
		IData[] data = null;
		try {
			String[] columns = { "instanceId", "parentInstanceId", "processKey", "processName", "processPath",
					"parentStepType" };
			com.wm.util.Table list = new com.wm.util.Table(columns);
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
	 * Walks up the parent chain one level per call, starting from parentId, and appends each
	 * ancestor row to list in that order. The first call passes the same id twice, so the starting
	 * instance is looked up but never added. Recursion stops when no row is found or the row has a
	 * null PARENTINSTANCEID.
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
			// Only the first row is used, so the chain follows a single parent even if the query
			// returns several rows.
			if (bl.getRowCount() >= 1) {
				bl.first();
				Object[] object = bl.getRow();
				String id = (String) object[0];
				Object type = object[5];
				// A null PARENTSTEPTYPE counts as 1. The column is read as a String and parsed, so
				// a non-numeric value throws and is rethrown as MonitorException.
				int intType = 1;
				if (type != null)
					intType = Integer.parseInt((String) type);
				// Rows of type 3 are skipped, but the walk still continues through their parent.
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
	 * Returns instanceId followed by all its descendants linked through parent step type 3, in
	 * depth-first pre-order. For example, root A with child B, whose child is C, and a second
	 * child D of A, gives [A, B, C, D]. On failure the error is logged and the partly filled list
	 * is returned.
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
	 * Each child is appended before its own children are queried, which gives the pre-order. One
	 * statement stays open per recursion level until that level's loop ends, so deep trees hold
	 * several open statements at once.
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
	 * Returns the audit rows for one step iteration, newest first, using the column names given in
	 * columns. Any failure is logged and rethrown as MonitorException.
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
	 * Same as getStepHistory, with the loop iteration as an extra key and an extra column.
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
	 * If several rows match, the last row read wins. Returns null when the instance is not found.
	 */
	public static IData getInstance(String id) throws MonitorException {
		String[] columns = { "instanceId", "parentInstanceId", "processKey", "modelVersion", "lastTime", "firstTime",
				"customId", "customId", "status", "parentStepType", "processPath" };
		// This table is created and then discarded, so only the query's own columns reach
		// instanceRowToIData2.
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

	public ModelInstancesContainer getCounts(IData pipeline) {
		ModelInstancesContainer mic = null;
		// A ProcessAudit database type of 5 selects the MySQL-specific count query. Every other
		// type uses the generic one.
		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
			mic = getInstanceCountsMySQL(pipeline);
		} else {
			mic = getInstanceCounts(pipeline);
		}
		return mic;
	}

	private static String CUSTOM_WITH_CLAUSE = " CUSTOM_FIELDS AS (SELECT DISTINCT INSTANCEID FROM PRA_STEP_LOGGED_FIELD WHERE  COUNT(P.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN P.STATUS = 101 THEN 1 ELSE 0 END) RUNNING,  SUM(CASE WHEN P.STATUS = 104 THEN 1 ELSE 0 END) TERMINATED,  SUM(CASE WHEN P.STATUS = 102 THEN 1 ELSE 0 END) COMPLETED,  SUM(CASE WHEN P.STATUS = 103 THEN 1 ELSE 0 END) CANCELED,  SUM(CASE WHEN P.STATUS = 105 THEN 1 ELSE 0 END) SUSPENDED, SUM(CASE WHEN P.STATUS = 106 THEN 1 ELSE 0 END) NEEDSATTENTION, SUM(CASE WHEN P.STATUS = 107 THEN 1 ELSE 0 END) INTERRUPTED  FROM PRA_PROCESS_RECENT P ";

	/**
	 * Excludes instances whose parent step type is 3, so they are not counted as separate
	 * instances. NULL is tested explicitly because a NULL compared with <> is never true in SQL.
	 */
	private static String WHERE_CLAUSE = " WHERE (P.PARENTSTEPTYPE IS NULL OR P.PARENTSTEPTYPE <> 3) ";

	/**
	 * The closing parenthesis ends the subquery opened in COUNT_SELECT_CLAUSE, so the two strings
	 * must be joined in that order.
	 */
	private static String GROUP_CLAUSE = " GROUP BY P.PROCESSKEY,P.MODELVERSION) ORDER BY PROCESSKEY ASC ";

	/**
	 * Produces one row per process key and model version. Each status code is counted into its
	 * named column, and TOTALINSTANCES counts every row in the group.
	 */
	private static String COUNT_SELECT_CLAUSE = "(SELECT DISTINCT P.PROCESSKEY PROCESSKEY,P.MODELVERSION MODELVERSION,  COUNT(P.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN P.STATUS = 101 THEN 1 ELSE 0 END) RUNNING,  SUM(CASE WHEN P.STATUS = 104 THEN 1 ELSE 0 END) TERMINATED,  SUM(CASE WHEN P.STATUS = 102 THEN 1 ELSE 0 END) COMPLETED,  SUM(CASE WHEN P.STATUS = 103 THEN 1 ELSE 0 END) CANCELED,  SUM(CASE WHEN P.STATUS = 105 THEN 1 ELSE 0 END) SUSPENDED, SUM(CASE WHEN P.STATUS = 106 THEN 1 ELSE 0 END) NEEDSATTENTION, SUM(CASE WHEN P.STATUS = 107 THEN 1 ELSE 0 END) INTERRUPTED  FROM PRA_PROCESS_RECENT P ";
}
