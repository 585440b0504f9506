package com.wm.imonitor.app;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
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
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Criterion;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Instance provides all methods required to search and obtain information
 * about one or more process instances.
 * <br>
 * 
 */
public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants {
	// This object should always be used instead of using new RuntimeRepo().
	private static RuntimeRepo _runtimeRepo;

	/**
	 * All datetimes are stored as GMT.
	 */
	public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	private static List<Table> customDataTables = new LinkedList<Table>();
	private static Map<String, RuntimeRepo.ModelInfo> cachedRepoModels;

	class ParameterInfo {

		public ParameterInfo(int index, Object value, String type) {
			this.index = index;
			this.value = value;
			this.type = type;
		}

		int index;
		Object value;
		String type;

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

		public void setType(String type) {
			this.type = type;
		}
	}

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
			String customJoinString = "";

			if (t != null && t.getRowCount() > 0) {
				int j = 0;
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

					Values row = t.getRow(i);
					String fieldAlias = (String) row.getValue("fieldAlias");
					String fieldType = (String) row.getValue("fieldType");
					String operator = (String) row.getValue("fieldOp");
					String value = (String) row.getValue("fieldValue");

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
				}
			}

			fromString = fromString + customJoinString;

			/* Build the where string using the conditions created above */
			StringBuffer whereString = new StringBuffer();
			String delim = " WHERE ";
			for (int i = 0; i < whereSet.size(); i++) {

				whereString.append(delim).append(whereSet.get(i).toString());
				if (isAnd == false && !whereSet.get(i).toString().contains("processKey")) {
					delim = " OR ";
				} else {
					delim = " AND ";
				}
			}

			/*
			 * Append the different parts of the query to create the final one
			 */
			q2 = queryString + " " + fromString + " " + whereString + ") INNERQUERY";

			int paramCount = 1;

			q2.toString();

			boolean doCounts = false;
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
			int sortcol = bl.getListInfo().getIndex("LASTTIME");
			bl.sort(sortcol, false, true);
			bl.setPageSize(pageSize);
			IData[] instances = null;
			ArrayList<IData> list1 = new ArrayList<IData>();
			int rowNum = 0;

			instanceIds.clear();

			int colIndex = bl.getIndex("INSTANCEID");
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

			bl.setPage(pageNumber);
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

	private static boolean isComparisonOperator(String operator) {
		return operator.equals("=") || operator.equals("!=") || operator.equals("<>") || operator.equals("<")
				|| operator.equals(">") || operator.equals("<=") || operator.equals(">=");
	}

	private String getPagedQuery(String mainQuery, int pageNumber, int pageSize) {
		int fromClauseIdx = mainQuery.indexOf("FROM");
		String queryStringBeforeFromClause = mainQuery.substring(0, fromClauseIdx - 2);

		String rowNumClause = ", ROW_NUMBER() OVER (ORDER BY LASTTIME DESC) AS RowNumber ";
		String mainQueryWithRowNumClause = queryStringBeforeFromClause + rowNumClause + mainQuery.substring(fromClauseIdx);
		String pagedQuery = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE ROWNUMBER BETWEEN "
				+ ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY ROWNUMBER";

		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 2) {
			pagedQuery = "SELECT TOP " + pageSize + " * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE ROWNUMBER BETWEEN "
					+ ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY ROWNUMBER";
		}
		if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
			pagedQuery = "SELECT * FROM (" + mainQuery + " ) MAINQUERY ORDER BY LASTTIME DESC LIMIT "
					+ ((pageNumber - 1) * pageSize) + ", " + pageSize;

		}
		return pagedQuery;
	}

}
