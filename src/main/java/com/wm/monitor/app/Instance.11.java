package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.bpm.rules.ProcessActionConstants;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.QueryGenerationException;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.util.Table;
import com.wm.util.Values;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Instance implements Constants, TableConstants
{
	public static ProcessAccess	_pa		= null;

	// Use this map to contain subprocess information for an instance. If the key
	// exists then there are subprocess information exists for this instance,
	// otherwise there are no subprocess involved with this instance.
	private static Map<String, Table> cachedSubProcessInfo = new HashMap<String, Table>();
	
	/**
	 * A map of all subprocesses per instance
	 * @return the cached subprocess tables keyed by instance id
	 */
	public static Map<String, Table> getCachedSubProcessInfo() {
		return cachedSubProcessInfo;
	}
		
	/**
	 * Obtains the subprocess information of an instance and caches it per instance id.
	 */
	public final static Table getSubprocessInstanceInfo(int version, String instanceId, User user)
	{
		Table subprocTable = null;
		try {
			// Return the cached table if this instance was already looked up
			if (cachedSubProcessInfo.containsKey(instanceId))
			{	
				return cachedSubProcessInfo.get(instanceId);
			} else {
				BasicList bl = _pa.getSubprocessInstanceInfo(instanceId);
								
			    String[] cols = { "modelId", "modelName", "instanceId", "parentInstanceIteration",
			    					"deployVersion", "stepId", "stepIteration", "subprocessKey", "loopIteration", "parentInstanceId" };
			    subprocTable = new Table(cols);
					
				// Build one row per subprocess instance.
				while (bl.next()) 		
				{
					Object[] dataRow = 	bl.getRow();
			
					String subprocModelId 	= (String) dataRow[bl.getIndex("PROCESSKEY")];
					String subprocModelName = (String) dataRow[bl.getIndex("PROCESSLABEL")];
					String subprocInstanceId = (String) dataRow[bl.getIndex("INSTANCEID")];
					String subprocDeploymentVersion = ((Integer) dataRow[bl.getIndex("DEPLOYMENTVERSION")]).toString();
					String parentStepId = (String) dataRow[bl.getIndex("STEPID")];
					String parentStepIteration = ((Integer) dataRow[bl.getIndex("STEPITERATION")]).toString();
					String subprocessKey = (String) dataRow[bl.getIndex("SUBPROCESSKEY")];
					String parentStepLoopIteration = (String) dataRow[bl.getIndex("PARENTLOOPITERATION")];
					String parentInstanceIteration = ((Integer) dataRow[bl.getIndex("PARENTINSTANCEITERATION")]).toString();
					String parentInstanceId = instanceId; 
					
					// Build the row to add to the subprocess instance table
					String[] newRow = {subprocModelId, subprocModelName, subprocInstanceId, 
										parentInstanceIteration, subprocDeploymentVersion, parentStepId, 
										parentStepIteration, subprocessKey, parentStepLoopIteration, parentInstanceId};
					
					// Add the info.
					subprocTable.addRow(newRow);
				}
				
				// Add the subprocess table to the hashtable
				cachedSubProcessInfo.put(instanceId, subprocTable);	
			}
		} catch (Exception e) {
			Debug.logError(17, 119, e.toString());
			Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
		}
		
		return subprocTable;
	}

	/**
	 * Obtains and constructs a Table of the process transition steps for a specific process instance
	 * 
	 * @param instanceId
	 * @return a table of source and target steps for a specific process instance
	 */
	private static Table getInstanceTransitionData(String instanceId)
	{
		Table transitionTable = null;
		try
		{
			BasicList bl = _pa.getInstanceTransitionData(instanceId) ;
			if (bl != null && bl.getRowCount() > 0) {
		    	String [] cols = {"sourceStepId", "targetStepId"};
		    	transitionTable = new Table(cols);
		    	while (bl.next())
		    		transitionTable.addRow(bl.getRow());
			}
		} catch (SQLException sqle) {
			// Don't do anything - will return null
		}
		return transitionTable;
	}
	
	/**
	 * A helper method that builds the status of each step.
	 * @param statusMap
	 * @param allSteps
	 * @return one IData per step holding its id and status, or null if there are no steps
	 */
	private static IData[] buildStatusData(Map<String, Integer> statusMap, Table allSteps)
	{
		// Check for no steps - rare case.
		if (allSteps  == null) return null;
		
		// iterate over all steps and lookup status.
		IData[] statusData = new IData[allSteps.getSize()];
		int index = 0;
		// iterate over all the steps performed in instance
		for (Values step : allSteps.getValues()) {
			IData data = IDataFactory.create();
			String stepId = step.getString("stepId");
			Integer status = statusMap.get(stepId);
			ValuesEmulator.put(data, "stepId", stepId);
			ValuesEmulator.put(data, "status", status);

			statusData[index] = data;
			index++;
		}
		
		return statusData;
	}

	/**
	 * This method gets all "children" of a parent process instance id.
	 * 
	 * @param instanceid - parent instance id
	 * @param iiter - parent instance iteration
	 */
	public static BasicList getAllChildren(String instanceid, int iiter)
	throws MonitorException
	{
		// Init
		initialize();
		
		BasicList bl = null;
		
		try{
			bl = _pa.getAllChildren(instanceid, iiter);			
			if (bl != null)		{
				return bl;
			}
		} catch (SQLException e) {
			Debug.logError(134, 119, instanceid, e);
			Debug.logDebugPlus(4, 134, 119, instanceid, Debug.stackTraceToString(e));
			throw new MonitorException(e,PkgUtil.msg(134, instanceid));
		}

		return null;
	}
	
	
	/**
	 * Obtains the instances of a process model that match the given action and custom data filters.
	 * 
	 * @param modelID - a process model ID
	 * @param customData - an array of custom data filter entries
	 * @param act - the action key selecting the instance statuses
	 * @return IData - an IData array containing instance IDs.
	 * @throws MonitorException
	 */	
	public static IData [] getInstancesForCustomDataFilter(String modelID, IData [] customData, String act) throws MonitorException {		
		// initialize
		initialize();
		
		Query q = new Query();
		BasicList bl = null;
		IData [] result = null;
		
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_IID);
		q.setQueryDistinct();
		q.addFromTable(ProcessAccess.TBL_PROCDATA);
		//Construct regular where Criterion and criteria.
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=", modelID);
		CriteriaSet cs = new CriteriaSet();
		cs.setOperator(2);
		
		if (act.equals(ProcessActionConstants.KEY_ACTIONS[2])) {
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 1);			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 2048);
			q.addWhereCriteria(cs);
		}
		else if (act.equals(ProcessActionConstants.KEY_ACTIONS[3]))
		{					
			q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", Integer.valueOf(8));
		}
		else if (act.equals(ProcessActionConstants.KEY_ACTIONS[4]) ) 
		{			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 1);			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 2048);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 32768);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 8);
			q.addWhereCriteria(cs);			
		}
		else if (act.equals(ProcessActionConstants.KEY_ACTIONS[5]) ) 
		{			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 1);			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 2048);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 32768);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 8);
			q.addWhereCriteria(cs);
		}
		
		try {
			if (modelID != null)
			{
				// Build the custom data where clause				
				String myWhere = "";

				if (customData != null)	{

					for (int j = 0; j < customData.length; j++) {

						IDataCursor customCursor = customData[j].getCursor();
						String fieldSeparator = IDataUtil.getString(customCursor, "fieldSeparator");
						if (fieldSeparator == null) fieldSeparator = " ";
						String fieldName = IDataUtil
								.getString(customCursor, "fieldName");
						String fieldValue = IDataUtil.getString(customCursor,
								"fieldValue");
						String fieldType = IDataUtil
								.getString(customCursor, "fieldType");
						String op = IDataUtil.getString(customCursor,
								"fieldComparator");
						String and_or_op = IDataUtil.getString(customCursor, "joinOperator");
						if (and_or_op == null) and_or_op = " ";

						CriteriaSet cstemp =
							MonitorUtil.parseCriteriaFilter(fieldName+","+fieldValue, 
									op, fieldType, ProcessAccess.PROCRECENT_COL_IID);
						if (cstemp != null)	myWhere = myWhere.concat(" ").concat(fieldSeparator).concat(" ").concat(cstemp.toString()).concat(" ").concat(and_or_op);
					}	
				}	

				if (myWhere != null && myWhere.length() > 0) {

					String sql = q.toString().concat("AND").concat(myWhere);

					Debug.logDebugPlus(4, 43, 119, sql);
					bl = _pa.getList(sql);	
					Debug.logDebugPlus(4, 129, 119, bl);	
				}				
			
				int index = 0;	
				result = new IData[bl.getRowCount()];
		
				while (bl.next())
				{
					Object[] instanceRow = 	bl.getRow();							
					IData data = IDataFactory.create();
					String pid = (String)instanceRow[bl.getIndex("INSTANCEID")];
					ValuesEmulator.put(data, "instanceID", pid);
					result[index] = data;
					index++;		
				}
			}
		} catch (Exception sqle) {
			Debug.logError(2001, 120, act, sqle.toString());
			throw new com.wm.monitor.common.util.MonitorException(
				sqle, 
				PkgUtil.msg(
					2002));
		}
		return result;	

	}
	
	
	
	public static final int	FLDTP_COL	= 2;
	public static final int COMP_COL = 3;
	public static final int VAL_COL = 4;
		
	/**
	 * Method generateListSQLString creates an SQL query string for selecting the requested process
	 * instances from the database
	 * @param pipeline pipeline holding the custom data search inputs
	 * @param modelIDList String[] of process model ids to create the list for one ore more process
	 * @param isAnd boolean true if the filter criterion are "anded"
	 * @return String SQL query string
	 */
	public static final String generateListSQLString(
		IData pipeline,
		String[] modelIDList,
		String nameInput,
		int[] statusList,
		String instanceID,
		String parentID,
		String customID,
		String dateCreated,
		Long fromdate,
		Long todate,
		String stepid,
		String userName,
		String role,
		boolean isAnd)
		throws MonitorException
	{
		// initialize
		initialize();

		CriteriaSet cs = new CriteriaSet();

		if (!isAnd)	{
			cs.setOperator(2);
		}
		
		Query q = new Query(ProcessAccess.PROCR_SELECT_COLS);
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_AUDSTRING);
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_STATDECD);
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEYDECD);
		q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
		q.addSelectColumn(ProcessAccess.PROC_COL_IITER);
		q.addSelectColumn(PROCDEF_COL_PROCLABEL);

		q.setQueryDistinct();
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_IID, "=",ProcessAccess.PROC_COL_IID);
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "=",ProcessAccess.PROC_COL_AUDTIME);
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=",PROCDEF_COL_PROCKEY);
		q.addOrderByColumn(ProcessAccess.PROCRECENT_COL_AUDTIME, 1);

		try {
			
			if (nameInput != null && (!nameInput.equals("")))
			{
				cs.addCriterion(
					new Function(
						"UPPER",
						PROCDEF_COL_PROCLABEL),
					"LIKE",
					"%".concat(nameInput.trim().toUpperCase()).concat("%"));
			}

			if (statusList != null && statusList.length > 0) {

				InList il = MonitorUtil.createInList(statusList);
				cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "IN", il);
			}

			if (instanceID != null && (!instanceID.equals("")))	{

				cs.addCriterion(
					new Function(
						"UPPER",
						ProcessAccess.PROCRECENT_COL_IID),
					"LIKE",
					"%".concat(instanceID.trim().toUpperCase()).concat("%"));
			}

			if (parentID != null && (!parentID.equals("")))	{

				cs.addCriterion(
					new Function("UPPER", ProcessAccess.PROC_COL_PIID),
					"LIKE",
					"%".concat(parentID.trim().toUpperCase()).concat("%"));
			}

			if (customID != null && (!customID.equals("")))	{

				cs.addCriterion(
					new Function("UPPER", ProcessAccess.PROCRECENT_COL_EID),
					"LIKE",
					"%".concat(customID.trim().toUpperCase()).concat("%"));
			}	

			if (dateCreated != null && (!dateCreated.equals(""))) {
			
				Range range = MonitorUtil.createDateRangeString(dateCreated);
				cs.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "BETWEEN", MonitorUtil.getTimestamp(range));
			}

			CriteriaSet dateCS = new CriteriaSet();

			if (fromdate > 0) {

				fromdate = MonitorUtil.getLocalTime(fromdate);
				dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, ">=", MonitorUtil.getTimestampFromDate(fromdate));
			}

			if (todate > 0) {

				todate = MonitorUtil.getLocalTime(todate);
				dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "<=", MonitorUtil.getTimestampFromDate(todate));
			}

			if (dateCS.getCriteriaSize() > 0) {

				cs.addCriteria(dateCS);
			}

			boolean custTableAdded = false;
			
			if (modelIDList != null && modelIDList.length == 1) {
				
				String modelID = modelIDList[0];
				
				// Create the custom table
				String[] cols = { "docName", "fldName", "fldType" };
				Table customTable = new Table(cols);
				
				try {
					// Get all the custom fields of interest.
					BasicList bl2 = _pa.getCustomData(modelID);
										
					if (bl2 != null && bl2.getRowCount() > 0)
					{
						while (bl2.next()) {
							
							Object[] custom = 	bl2.getRow();			
							String docName	= (String)custom[bl2.getIndex("DOCUMENTNAME")];
							String fieldName = (String)custom[bl2.getIndex("FIELDNAME")];
							String fieldType = (String)custom[bl2.getIndex("FIELDTYPE")];
							String [] row = {docName, fieldName, fieldType};
							customTable.addRow(row);
						}
					}
				} catch (QueryGenerationException qge) {
					Debug.logError(27, 119, qge.toString());
				} catch (Exception sqle) {
					Debug.logError(27, 119, sqle.toString());
				}

				// Get the custom search data from the pipeline and add them to
				// the query
				IDataCursor pc = pipeline.getCursor();

                com.wm.monitor.db.querygeneration.Table custDataTable = null;			
                                
                int j = 0;

                for (int i = 0; i < customTable.getRowCount(); i++) {

					CriteriaSet cs2 = new CriteriaSet();
					Values row = customTable.getRow(i);
					String docName = (String) row.getValue("docName");
					String fieldName = (String) row.getValue("fldName");

					if (pc.first(docName + "." + fieldName + "Select")) {
					  
						String searchType = (String) pc.getValue();
						String val;

						if (!(searchType == null || searchType.equals(""))) {

							if (j > 0 && isAnd) {

								custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
								q.addFromTable(custDataTable);
							}
							
							if (j == 0) {

								custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
								q.addFromTable(custDataTable);								
							}
							
							pc.first(docName + "." + fieldName + "Input");
							val = (String) pc.getValue();													
							custTableAdded = true;

							String fieldType = (String) row.getValue("fldType");

							Column colFldName = new Column(custDataTable, "FIELDNAME");
							Column colDocName = new Column(custDataTable, "DOCUMENTNAME");		
							Column colInstanceID = new Column(custDataTable, "INSTANCEID");
																			
							if (!isAnd && j == 0) { 

								q.addWhereCriterion(colInstanceID, "=", ProcessAccess.PROCRECENT_COL_IID);
							}	
							else {if (isAnd) cs2.addCriterion(colInstanceID, "=", ProcessAccess.PROCRECENT_COL_IID);}

							j++;

							cs2.addCriterion(colFldName, "=", fieldName);
							cs2.addCriterion(colDocName, "=", docName);									
							
							Column colFldType = null;		
							
							// this should be according to the value type of the custom field.								
							if (fieldType.equals("String")) {

								colFldType = new Column(custDataTable, "STRINGVALUE");

								if (searchType.equals("Contains")) {  

									cs2.addCriterion(
										new Function("UPPER", colFldType),
										"LIKE",
										"%".concat(val.trim().toUpperCase()).concat("%"));
								}

								if (searchType.equals("=")) {

									cs2.addCriterion(colFldType, "=", val.trim());

                                }

								if (searchType.equals("NotContains"))
								{
									cs2.addCriterion(
										new Function("UPPER", colFldType),
										"NOT LIKE",
										"%".concat(val.trim().toUpperCase()).concat("%"));
								}							
							}
							else if (fieldType.equals("Date"))
							{
								colFldType = new Column(custDataTable, "DATEVALUE");

								val = val.trim();

								// Only single dates without a space are filtered
								if (val.indexOf(' ') == -1) {

									if (searchType.equals("=")) {

										cs2.addCriterion(colFldType, "BETWEEN", new Range(val.trim()));

                                    } else if (searchType.equals("!=")) {																		

											cs2.addCriterion(colFldType, "NOT BETWEEN", new Range(val.trim()));
                                         
									} else
									{
										cs2.addCriterion(colFldType, searchType, new DateTime(val.trim()));
									}
								}
							}
							else if (fieldType.equals("Number"))
							{
								colFldType = new Column(custDataTable, "NUMBERVALUE");
								cs2.addCriterion(colFldType, searchType, new Float(val.trim()));
							}					

							if (cs2.getCriteriaSize() > 0)
							{
								cs.addCriteria(cs2);										
							}	
						}
					}
				}
						
				boolean addTable = false;
				
				// Step, user and role filters need the step table

				if (stepid != null && (!stepid.equals(""))) {			
					
					cs.addCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=", stepid.trim());
					addTable = true;
				}

				if (userName != null && (!userName.equals(""))) {

					cs.addCriterion(
						new Function(
							"UPPER",
							ProcessAccess.PROCSTEP_COL_USERNM),
						"LIKE",
						"%".concat(userName.trim().toUpperCase()).concat("%"));

					addTable = true;
				}

				if (role != null && (!role.equals(""))) {
					
					cs.addCriterion(
						new Function(
							"UPPER",
							ProcessAccess.PROCSTEP_COL_ROLENM),
						"LIKE",
						"%".concat(role.trim().toUpperCase()).concat("%"));
					
					addTable = true;
				}

				if (addTable) {

					q.addFromTable(ProcessAccess.TBL_PROCSTEP);
					q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", ProcessAccess.PROCRECENT_COL_IID);
				}
			}
			
			if (modelIDList != null && modelIDList.length > 0)
			{
 				InList il = MonitorUtil.createInList(modelIDList);

	            if (!il.isEmpty())
                    if (custTableAdded)
						q.addWhereCriterion(
							ProcessAccess.PROCRECENT_COL_PROCKEY,
							"IN",
							il);
                    else
                        cs.addCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "IN", il);
			}

			if (cs.getCriteriaSize() > 0) {

				q.addWhereCriteria(cs);
			}

			Debug.logDebugPlus(4, 43, 119, q.toString());

			return q.toString();		

		} catch (Exception e) {

			Debug.logError(28, 119, e.toString());
			Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		}
	}

}
