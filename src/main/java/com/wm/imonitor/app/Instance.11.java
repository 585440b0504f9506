package com.wm.imonitor.app;

import com.wm.app.b2b.server.Service;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.MonitorDbUtil;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants {

	private static RuntimeRepo _runtimeRepo;
	public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	/**
	 * Returns one page of alerts newer than lastReadTimestamp, newest first, for the calling user.
	 * Any failure is logged and rethrown as a MonitorException.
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
			// The timestamp is bound in GMT through the shared calendar, so lastReadTimestamp is
			// read as epoch milliseconds and must not be null.
			ps.setTimestamp(1, new Timestamp(lastReadTimestamp.longValue()), gmtCalendar);
			ResultSet rs = ps.executeQuery();
			Debug.logDebugPlus(4, 0, 120, "New Alerts = " + rs);
			BasicList bl = new BasicList(rs);
			String userName = Service.getUser().getName();
			// Rows are filtered by the caller's model filter after the query, so a page can hold
			// fewer than pageSize rows even when more alerts exist.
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

				// The step label is replaced only when the instance's step map has a non-empty
				// name for this step id; otherwise STEPLABEL keeps the raw step id from the query.
				imul = (String) stepNames.get(stepid);
				if (imul != null && !imul.equals("")) {
					row[bl.getIndex("STEPLABEL")] = imul;
				}
				// get the model version for the instance and modelName and get
				// the model definition

				String ver = getInstanceModelVersion(instanceId);
				// The model definition is looked up by process key and the version recorded for
				// this instance, so the display name matches the version the instance ran.
				ModelDef modelDef = _runtimeRepo.getModelDef(processKey, ver);
				String label = null;
				if (modelDef.getDisplayName() != null && !modelDef.getDisplayName().equals("")) {
					label = modelDef.getDisplayName();
				}
				// PROCESSLABEL is overwritten with the display name even when that name is null or
				// empty.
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
	 * Same as the new-alerts query but selects alerts older than the given timestamp, and
	 * PROCESSLABEL keeps the process key because the display name is not written back.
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
	 * Counts only after the user's model filter is applied, using the unpaged query, so the total
	 * reflects what this user can see across all pages.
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
	 * Builds the paged form of an alerts query for the ProcessAudit database, numbering rows by
	 * audit time newest first.
	 */
	private static String getProcessAlertsPagedQuery(String queryStr, int pageNumber, int pageSize) {

		int fromClauseIdx = queryStr.indexOf("FROM");
		// Cuts two characters before "FROM", the space and the separator before it; the queries
		// above end their select list with two spaces so only those are dropped before the
		// row-number column is spliced in. The first "FROM" in the string must be the main FROM
		// clause.
		String queryStringBeforeFromClause = queryStr.substring(0, fromClauseIdx - 2);
		String rowNumClause = ", ROW_NUMBER() OVER (ORDER BY PE.AUDITTIMESTAMP DESC) AS RowNumber ";
		String mainQueryWithRowNumClause = queryStringBeforeFromClause + rowNumClause
				+ queryStr.substring(fromClauseIdx);
		// Page numbers start at 1. With pageNumber 3 and pageSize 20 the window is rows 41 to 60;
		// pageNumber 0 or less gives an empty or negative range.
		String postgresWrapper = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE " + "ROWNUMBER"
				+ " BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY "
				+ "ROWNUMBER";
		String sqlserverWrapper = "SELECT TOP " + pageSize + " * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE "
				+ "ROWNUMBER" + " BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize)
				+ " ORDER BY " + "ROWNUMBER";
		String pagedQueryStr = postgresWrapper;
		// The database type for the ProcessAudit alias is looked up again below; type 2 takes the
		// TOP form, type 5 replaces whatever was chosen, and every other type keeps the plain
		// ROW_NUMBER form.
		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 2) {
			pagedQueryStr = sqlserverWrapper;
		}

		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
			// This branch does not use the ROW_NUMBER form: it wraps the original query and pages
			// with LIMIT offset, count, so pageNumber 3 and pageSize 20 gives LIMIT 40, 20.
			pagedQueryStr = "SELECT * FROM (" + queryStr + " ) MAINQUERY ORDER BY AUDITTIMESTAMP DESC "
					+ "LIMIT " + (pageNumber - 1) * pageSize + ", " + pageSize;
		}

		return pagedQueryStr;
	}

}
