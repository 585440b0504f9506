/*
 * Reads process instance data from the process audit tables and turns it into IData records for a
 * pipeline. getInstanceList picks one of three query paths: paged instances with child counts for
 * one process key, the direct children of one parent instance, or a filtered query built by
 * getProcessInstancesQuery. It then maps each row to an IData, optionally with case records
 * fetched through the shared ProcessAccess. getInstanceListCount runs the matching COUNT query
 * from getProcessInstancesCountQuery. The query builders emit one placeholder per active date
 * bound, and the callers bind those placeholders in a fixed order, so the builders and the binding
 * code must change together.
 */
package com.wm.monitor.daoimpl;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ProcessInstanceDAO;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ISDataSource;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.monitor.util.PipelineUtil;
import com.wm.monitor.util.ProcessInstanceUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class ProcessInstanceDAOImpl implements ProcessInstanceDAO
{

    /**
     * Shared by all instances and used only for the case-record lookup in getInstanceList; created
     * once by initialize.
     */
    public static ProcessAccess _pa = null;

    /**
     * Runs at class load so that _pa is non-null before any instance method can reach the case
     * lookup.
     */
    static
    {
        initialize();
    }

    /**
     * Creates the shared ProcessAccess if it does not exist yet.
     *
     */
    public static final void initialize()
    {
        // Guarded so that a later explicit call keeps the existing ProcessAccess rather than
        // replacing it.
        if (_pa == null)
        {
            _pa = new ProcessAccess();
        }
    }

    /**
     * Reads filters and paging from the pipeline, picks a query path, and returns one IData per
     * result row. Each IData holds either the fields named by the pipeline's field list or a fixed
     * full set. The pipeline is cleared once a result set is obtained, so callers must not expect
     * their inputs to survive. SQL failures are logged and rethrown as MonitorException.
     */
    @Override
    public List<IData> getInstanceList(IData pipeline) throws MonitorException
    {
        String showChildProcessInstances = ValuesEmulator.getString(pipeline, "showChildren");
        String parentInstanceId = ValuesEmulator.getString(pipeline, "parentInstanceId");
        String processKey = ValuesEmulator.getString(pipeline, "processKey");
        String showCaseInstances = ValuesEmulator.getString(pipeline, "showCaseInstances");
        List<IData>instanceListIData = new ArrayList<IData>();

        // A missing date defaults to -1; only values above zero count as an active filter, both
        // here and in the query builder.
        Long fromDate = new Long(MonitorUtil.getLong(pipeline, "fromDate", -1));
        Long toDate = new Long(MonitorUtil.getLong(pipeline, "toDate", -1));
        Long firstFromDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeFrom", -1));
        Long firstToDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeTo", -1));

        String status = (String) ValuesEmulator.get(pipeline, "status");

        // Both the case-record paging and the child-instance paging default to page 1 with 200
        // rows.
        Integer DEFAULT_PAGE_NUMBER=1;
        Integer DEFAULT_PAGE_SIZE=200;
 
        int casePageNumber=DEFAULT_PAGE_NUMBER;
        int casePageSize=DEFAULT_PAGE_SIZE;
        
		// The value may be stored as a string or a number, so it goes through String.valueOf
		// before parsing; a non-numeric value throws NumberFormatException out of this method.
		if (ValuesEmulator.get(pipeline,"casePageNumber") !=null ){
       		casePageNumber=Integer.parseInt(String.valueOf(ValuesEmulator.get(pipeline,"casePageNumber")));
        }
		if (ValuesEmulator.get(pipeline,"casePageSize") !=null ){
	       	casePageSize=Integer.parseInt(String.valueOf(ValuesEmulator.get(pipeline,"casePageSize")));
		}

        // Built and logged on every call, although only the final else branch below executes it;
        // the other two paths run their own fixed SQL.
        String query = this.getProcessInstancesQuery(pipeline);

        Debug.logDebugPlus(2, 0, 119, "ProcessInstanceDAOImpl.getInstanceList: " + query);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Branch precedence: showChildren together with processKey wins; otherwise
            // parentInstanceId alone selects the children path; otherwise the generic filtered
            // query runs.
            if (showChildProcessInstances != null && processKey != null)
            {
                //calculate from index and to index for the given page number and page size
                Integer pageNumber=DEFAULT_PAGE_NUMBER;
        		if (ValuesEmulator.get(pipeline, "pageNumber") != null)
        		{
        			pageNumber = Integer.parseInt(String.valueOf(ValuesEmulator.get(pipeline, "pageNumber")));
        		}
        		Integer pageSize=DEFAULT_PAGE_SIZE;
        		if (ValuesEmulator.get(pipeline, "pageSize") != null)
        		{
        			pageSize = Integer.parseInt(String.valueOf(ValuesEmulator.get(pipeline, "pageSize")));

        		}
        		// Converts the page into an inclusive 1-based row window on the RowNumber column,
        		// e.g. page 3 of size 200 gives rows 401 to 600.
        		Integer startIndex=((pageNumber-1)*pageSize)+1;
        		Integer endIndex=startIndex+pageSize-1;
        		
                rs = getInstancesWithChildren(processKey, status,startIndex,endIndex);
            }
            else if (parentInstanceId != null)
            {
                rs = getChildrenForParent(parentInstanceId);
            }
            else
            {
                // Starts at the first JDBC parameter index and advances once per bound timestamp,
                // so after the binding a value above 1 means at least one placeholder exists in
                // the query.
                int paramCount = 1;
                if (fromDate > 0 || toDate > 0 || firstFromDate > 0 || firstToDate > 0)
                {
                    // The four bindings follow the same order in which getProcessInstancesQuery
                    // adds its placeholders (audit time from, audit time to, first time from,
                    // first time to), and use the same above-zero tests, so the placeholder count
                    // always equals the number of bindings.
                    ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
                    ps.clearParameters();
                    if (fromDate > 0)
                    {
                        // Each pipeline time is passed through MonitorUtil.getLocalTime before it
                        // becomes a Timestamp.
                        ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(fromDate)));
                    }

                    if (toDate > 0)
                    {
                        ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(toDate)));
                    }

                    if (firstFromDate > 0)
                    {
                        ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(firstFromDate)));
                    }

                    if (firstToDate > 0)
                    {
                        ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(firstToDate)));
                    }
                }

                // Without any date bound the query has no placeholders, so it runs as a plain
                // string instead of a prepared statement.
                if (paramCount > 1)
                {
                    rs = MonitorDbUtil.getResultSet(ps);
                }
                else
                {
                    rs = MonitorDbUtil.getResultSet(query);
                }
            }

            // rs is null only if the chosen path returned no result set; in that case the list
            // stays empty and the pipeline is not cleared.
            if (rs != null)
            {
                long startTime = 0L;
                long lastTime = 0L;
                // The requested field list is read before the pipeline is cleared, because
                // clearing happens before the rows are mapped.
                List<String> fieldList = ProcessInstanceUtil.getFieldListFromPipeline(pipeline);
                PipelineUtil.clearPipeline(pipeline);
                while (rs.next())
                {
                        IData processInstanceIData=IDataFactory.create();
                        IDataCursor instanceIDataCursor = processInstanceIData.getCursor();
                        
                        // FIRSTTIME and AUDITTIMESTAMP hold milliseconds
                        startTime = rs.getLong("FIRSTTIME");
                        // Both row times go through PipelineUtil.getGMTTime before they are stored
                        // as firstTime and lastTime.
                        startTime = PipelineUtil.getGMTTime(startTime);

                        lastTime = rs.getLong("AUDITTIMESTAMP");
                        lastTime = PipelineUtil.getGMTTime(lastTime);
						
                        // The first and current statuses are kept separately because the duration
                        // string is computed from both, together with the two times.
                        int firstStatus = Integer.valueOf(rs.getInt("FIRSTSTATUS"));
						int lastStatus = Integer.valueOf(rs.getInt("STATUS"));
                        String processInstanceId=rs.getString("INSTANCEID");
                        // Defaults to 1 and stays 1 if reading the INSTANCEITERATION column
                        // throws, so the case lookup still gets an iteration value.
                        int processInstanceIter=1;
                        try	{ processInstanceIter=Integer.valueOf(rs.getInt("INSTANCEITERATION"));
                        }catch	(Exception e1) {}
                        // Only the string "true", in any letter case, turns on case records; null
                        // or any other value skips the lookup for every row.
                        if(showCaseInstances !=null && Boolean.parseBoolean(showCaseInstances)) {
                            // The same window is computed for every row, e.g. casePageNumber 2
                            // with casePageSize 200 requests case entries 201 to 400 of each
                            // instance.
                            int startIndex=((casePageNumber-1)*casePageSize)+1;
                            int endIndex=startIndex+casePageSize-1;
                        	// Fetches, for this instance and iteration, the rows whose EXTERNALID
                        	// and COMPONENT columns are read below.
                        	BasicList caseStepList =  _pa.getWSCaseExternalIdDetailsByProcessInst(processInstanceId,processInstanceIter,startIndex,endIndex);
                            IData caseInstanceIData=IDataFactory.create();
                            IDataCursor caseInstanceIDataCursor = caseInstanceIData.getCursor();
                            while(caseStepList.next()) {
                                Object[] rec = caseStepList.getRow();
                                String caseInstId = (String) rec[caseStepList.getIndex("EXTERNALID") ];
                                String caseTypeId = (String)rec[caseStepList.getIndex("COMPONENT")];
                                //Removing the prefix CASEID|| from CASETYPEID if present
                                if(caseTypeId !=null && !caseTypeId.trim().equals("")) {
                                	String CASE_IDENTIFIER="CASEID\\|\\|";
                                	// Strips the first CASEID|| marker and anything before it,
                                	// e.g. "CASEID||Order" becomes "Order"; values without the
                                	// marker are left unchanged.
                                	caseTypeId=caseTypeId.replaceAll("("+CASE_IDENTIFIER+")(.*)","$2" );
                                }
                                // The nested caseRecordId document maps each case's external id to
                                // its case type id.
                                IDataUtil.put(caseInstanceIDataCursor, caseInstId, caseTypeId);
                            }
                            if(caseInstanceIData !=null) {
                                IDataUtil.put(instanceIDataCursor, "caseRecordId", caseInstanceIData);
                                caseInstanceIDataCursor.destroy();
                            }
                            
                        }
                       
                        // A non-empty field list limits the output to the named columns, each
                        // mapped to its pipeline key name; an empty or absent list falls through
                        // to the full record below.
                        if (fieldList != null && !fieldList.isEmpty())
                        {
                            if (fieldList.contains("INSTANCEID"))
                            {
                            	 	IDataUtil.put(instanceIDataCursor, "instanceId", rs.getString("INSTANCEID"));
                            }
                            if (fieldList.contains("EXTERNALID"))
                            {
                            	  // The EXTERNALID field is read from the column named by
                            	  // ProcessAccess.COLNM_EXTID and published as customId.
                            	  IDataUtil.put(instanceIDataCursor, "customId", rs.getString(ProcessAccess.COLNM_EXTID));
                            }
                            if (fieldList.contains("PROCESSLABEL"))
                            {
                            	IDataUtil.put(instanceIDataCursor, "processName", rs.getString("PROCESSLABEL"));
                            }
                            if (fieldList.contains("MODELVERSION"))
                            {
                            	IDataUtil.put(instanceIDataCursor, "modelVersion", rs.getString("MODELVERSION"));
                            }
                            if (fieldList.contains("FIRSTTIME"))
                            {
                            	 IDataUtil.put(instanceIDataCursor, "firstTime", startTime);
                            }
                            // LASTTIME is not a column of the query; it is the converted
                            // AUDITTIMESTAMP value.
                            if (fieldList.contains("LASTTIME"))
                            {
                            	 IDataUtil.put(instanceIDataCursor, "lastTime", lastTime);
                            }
                            if (fieldList.contains("TYPE"))
                            {
                            	IDataUtil.put(instanceIDataCursor, "modelType", rs.getInt("TYPE"));
                            }
                            if (fieldList.contains("INSTANCEITERATION"))
                            {
                            	IDataUtil.put(instanceIDataCursor, "instanceIteration", rs.getInt("INSTANCEITERATION"));
                            }
                            if (fieldList.contains("STATUS"))
                            {
                               	IDataUtil.put(instanceIDataCursor, "status", lastStatus);
                            }

                            if (fieldList.contains("DURATION"))
                            {
                                IDataUtil.put(instanceIDataCursor,"duration", ProcessInstanceUtil.getDurationString(firstStatus, lastStatus, lastTime, startTime));
                            }
                            if (fieldList.contains("DEPLOYMENTVERSION"))
                            {
                            	IDataUtil.put(instanceIDataCursor, "deployVersion", rs.getString("DEPLOYMENTVERSION"));
                            }
                            try
                            {	//childCount can be null
                                // childCount is set whether or not it is in the field list. It
                                // holds the column's string value, or the Integer 0 when the
                                // column is null or is absent from the result, which throws and is
                                // caught below.
                                if (rs.getString("CHILD_COUNT") == null)
                                {
                                    IDataUtil.put(instanceIDataCursor,"childCount", 0);
                                }
                                else
                                {
                                    IDataUtil.put(instanceIDataCursor,"childCount", rs.getString("CHILD_COUNT"));
                                }
                            }
                            catch (Exception e)
                            {
                                IDataUtil.put(instanceIDataCursor,"childCount", 0);
                            }
                        }
                        else
                        {
                        		// The full record adds processKey and parentInstanceId, which the
                        		// field-list branch never emits.
                        		IDataUtil.put(instanceIDataCursor, "instanceId", rs.getString("INSTANCEID"));
                                Debug.logDebugPlus(2, 0, 119, "Process Key ");
                                  IDataUtil.put(instanceIDataCursor, "processKey", rs.getString("PROCESSKEY"));
                                IDataUtil.put(instanceIDataCursor, "customId", rs.getString(ProcessAccess.COLNM_EXTID));
                                IDataUtil.put(instanceIDataCursor, "processName", rs.getString("PROCESSLABEL"));
                                IDataUtil.put(instanceIDataCursor, "modelVersion", rs.getString("MODELVERSION"));
                                IDataUtil.put(instanceIDataCursor, "firstTime", startTime);
                                IDataUtil.put(instanceIDataCursor, "lastTime", lastTime);
                                IDataUtil.put(instanceIDataCursor, "modelType", rs.getInt("TYPE"));
                                IDataUtil.put(instanceIDataCursor, "instanceIteration", rs.getInt("INSTANCEITERATION"));
                                IDataUtil.put(instanceIDataCursor, "status", lastStatus);
                                IDataUtil.put(instanceIDataCursor,"duration", ProcessInstanceUtil.getDurationString(firstStatus, lastStatus, lastTime, startTime));
                                IDataUtil.put(instanceIDataCursor,"parentInstanceId",rs.getString("PARENTINSTANCEID"));

                            try
                            {
                                if (rs.getString("CHILD_COUNT") == null)
                                {
                                    IDataUtil.put(instanceIDataCursor,"childCount", 0);
                                }
                                else
                                {
                                    IDataUtil.put(instanceIDataCursor,"childCount", rs.getString("CHILD_COUNT"));
                                }
                            } catch (Exception e)
                            {
                                IDataUtil.put(instanceIDataCursor,"childCount", 0);
                            }                            
                            IDataUtil.put(instanceIDataCursor, "deployVersion", rs.getString("DEPLOYMENTVERSION"));
                        }
                        
                        // Only the cursor is destroyed; the IData itself stays in the returned
                        // list.
                        instanceListIData.add(processInstanceIData);
                        instanceIDataCursor.destroy();

                }
            }
        } catch (SQLException e)
        {
            // The stack trace is logged before wrapping, so the cause is recorded even if the
            // caller discards the MonitorException.
            Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        } 
        finally
        {
            // Close errors are only printed, so they never replace the result or an exception
            // already in flight.
            if (rs != null)
            {
                try
                {
                    rs.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return instanceListIData;
    }

    /**
     * Builds the SQL for the generic path. Recent instances are joined to their process definition
     * at the highest deployment version of the same key and model version, and the optional
     * filters are applied. When both pageNumber and pageSize are present, the query is wrapped in
     * a row-number window; otherwise it is ordered by audit time. Date bounds become placeholders
     * that getInstanceList binds.
     */
    private String getProcessInstancesQuery(IData pipeline)
    {
        String processKey = ValuesEmulator.getString(pipeline, "processKey");
        String status = (String) ValuesEmulator.get(pipeline, "status");
        // The comma-separated status string becomes the integer list used for the IN criterion; an
        // empty result adds no status filter.
        int[] statuses = ProcessInstanceUtil.getIntArrayfromString(status);
        String customId = ValuesEmulator.getString(pipeline, "customId");
        String instanceId = ValuesEmulator.getString(pipeline, "instanceId");
        String parentInstanceId = ValuesEmulator.getString(pipeline, "parentInstanceId");
        Long fromDate = new Long(MonitorUtil.getLong(pipeline, "fromDate", -1));
        Long toDate = new Long(MonitorUtil.getLong(pipeline, "toDate", -1));
        Long firstFromDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeFrom", -1));
        Long firstToDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeTo", -1));

        // Boolean.valueOf yields false for a missing value, so id filters default to substring
        // matching.
        boolean isCustomIdExact = Boolean.valueOf(ValuesEmulator.getString(pipeline, "isCustomIdExact"));
        boolean isInstanceIdExact = Boolean.valueOf(ValuesEmulator.getString(pipeline, "isInstanceIdExact"));
        String stringfromIndex = ValuesEmulator.getString(pipeline, "pageNumber");
        String stringPageSize = ValuesEmulator.getString(pipeline, "pageSize");
        Integer pageNumber = null;
        Integer pageSize = null;
        // Paging applies only when both values are present; one without the other leaves the query
        // unpaged.
        if (stringfromIndex != null && stringPageSize != null)
        {
            pageNumber = Integer.parseInt(stringfromIndex);
            pageSize = Integer.parseInt(stringPageSize);
        }
        // Correlated subquery: for the outer row's process key and model version, it selects the
        // highest deployment version in WMPROCESSDEFINITION.
        Table tblVersion = new Table("WMPROCESSDEFINITION");
        Query queryVersion=null;
        if (queryVersion == null)
        {
        	queryVersion=new Query();
        	queryVersion.addSelectFunction("MAX", new Column(tblVersion, "DEPLOYMENTVERSION"));
        	queryVersion.addFromTable(tblVersion);
        	queryVersion.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY,"=",new Column(tblVersion,"PROCESSKEY"));
        	queryVersion.addWhereCriterion(ProcessAccess.PROCRECENT_COL_MODELVERSION,"=", new Column(tblVersion,"MODELVERSION"));
        }

        Query mainQuery = new Query();
        // DISTINCT collapses rows that the definition join would otherwise repeat with identical
        // values.
        mainQuery.setQueryDistinct();
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_IID);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_EID);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEY);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEYDECD);
        mainQuery.addSelectColumn(TableConstants.PROCDEF_COL_TYPE);
        mainQuery.addSelectColumn(TableConstants.PROCDEF_COL_PROCLABEL);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_MODELVERSION);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_IITER);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_FIRSTSTATUS);
        mainQuery.addSelectColumn(ProcessAccess.PROCRECENT_COL_FIRSTTIME);
        mainQuery.addSelectColumn(new Column(ProcessAccess.TBL_PROCRECENT,"STATUS"));
        mainQuery.addSelectColumn(new Column(ProcessAccess.TBL_PROCRECENT,"AUDITTIMESTAMP"));
        mainQuery.addSelectColumn(TableConstants.PROCDEF_COL_TRACKENABLED);
        mainQuery.addSelectColumn(TableConstants.PROCDEF_COL_DEPLVERSION);
        mainQuery.addSelectColumn(TableConstants.PROCRECENT_COL_PIID);

        // Joins each recent instance to its definition by process key; the next criterion keeps
        // only the definition at the maximum deployment version found by the subquery.
        mainQuery.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=", TableConstants.PROCDEF_COL_PROCKEY);
        mainQuery.addWhereCriterion(TableConstants.PROCDEF_COL_DEPLVERSION,"=",queryVersion);
      
        if (processKey != null)
        {
            mainQuery.addWhereCriterion(TableConstants.PROCDEF_COL_PROCKEY, "=", processKey);
        }

        // Status and id filters are collected in one criteria set and added to the main query
        // after the date sets.
        CriteriaSet cs = new CriteriaSet();
        if (statuses != null && statuses.length > 0)
        {
            InList il = MonitorUtil.createInList(statuses);
            cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "IN", il);
        }

        if (instanceId != null && !instanceId.equals(""))
        {
            if (isInstanceIdExact)
            {
                // The exact match is still case-insensitive: both the column and the trimmed input
                // are upper-cased.
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_IID), "=", instanceId.trim().toUpperCase());
            }
            else
            {
                // Non-exact matching is a case-insensitive contains test, e.g. input " ab1 "
                // becomes LIKE '%AB1%'.
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_IID), "LIKE", "%" + instanceId.trim().toUpperCase() + "%");
            }
        }
        if (parentInstanceId != null && !parentInstanceId.equals(""))
        {
            // The parent id has no exact option and is always matched as a case-insensitive
            // substring.
            cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_PIID), "LIKE", "%" + parentInstanceId.trim().toUpperCase() + "%");
        }        
        if (customId != null && !customId.equals(""))
        {
            if (isCustomIdExact)
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_EID), "=", customId.trim().toUpperCase());
            }
            else
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_EID), "LIKE", "%" + customId.trim().toUpperCase() + "%");
            }
        }
        // Each active bound adds one PSParameter placeholder; the audit-time pair is added before
        // the first-time pair, matching the binding order in the callers.
        if (fromDate != null && toDate != null)
        {
            CriteriaSet dateCS = new CriteriaSet();
            if (fromDate > 0)
            {
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, ">=", new PSParameter());
            }

            if (toDate > 0)
            {
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "<=", new PSParameter());
            }

            // An empty set is skipped so that no empty group is added to the WHERE clause.
            if (dateCS.getCriteriaSize() > 0)
            {
                mainQuery.addWhereCriteria(dateCS);
            }
        }
        
        if (firstFromDate != null && firstToDate != null)
        {
            CriteriaSet dateCS = new CriteriaSet();
            if (firstFromDate > 0)
            {
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_FIRSTTIME, ">=", new PSParameter());
            }

            if (firstToDate > 0)
            {
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_FIRSTTIME, "<=", new PSParameter());
            }

            if (dateCS.getCriteriaSize() > 0)
            {
                mainQuery.addWhereCriteria(dateCS);
            }
        }
        
        if (cs.getCriteriaSize() > 0)
        {
            mainQuery.addWhereCriteria(cs);
        }
        // The paged form returns before ORDER BY is added; its rows are instead ordered by
        // RowNumber, which getPagedQuery numbers by AUDITTIMESTAMP descending.
        if (pageNumber != null && pageSize != null)
        {
            String pagedQuery = getPagedQuery(mainQuery.toString(), pageNumber, pageSize);
            return pagedQuery;
        }
        // Unpaged results are ordered by audit time with direction flag 1, as defined by Query.
        mainQuery.addOrderByColumn(ProcessAccess.PROCRECENT_COL_AUDTIME, 1);

        return mainQuery.toString();
    }

    /**
     * Splices a RowNumber column into the rendered query just before its first FROM, then wraps
     * the result in an outer SELECT that keeps one page. Example: pageNumber 2 and pageSize 50
     * keep rows 51 to 100.
     */
    private String getPagedQuery(String mainQuery, int pageNumber, int pageSize)
    {
        int fromClauseIdx = mainQuery.indexOf("FROM");
        // Keeps the text up to two characters before the first FROM, so the row-number clause,
        // which begins with its own comma, follows the last select column directly.
        String queryStringBeforeFromClause = mainQuery.substring(0, fromClauseIdx - 2);
        String rowNumClause = null;
        // For database 5 with version 5, rows are numbered with a session variable instead of
        // ROW_NUMBER() OVER.
        if (MonitorDbUtil.getDataBase() == 5 && MonitorDbUtil.getDataBaseVersion() == 5)
        {
            rowNumClause = ", @rownum := @rownum + 1 AS RowNumber ";

        }
        else
        {
            // Numbering by AUDITTIMESTAMP descending puts the most recently audited instances on
            // page 1.
            rowNumClause = ", ROW_NUMBER() OVER (ORDER BY AUDITTIMESTAMP DESC) AS RowNumber ";
        }
        String mainQueryWithRowNumClause = queryStringBeforeFromClause + rowNumClause + mainQuery.substring(fromClauseIdx);
        String pagedQuery = null;
        if (MonitorDbUtil.getDataBase() == 5 && MonitorDbUtil.getDataBaseVersion() == 5)
        {
            // The cross join with SELECT @rownum := 0 resets the counter inside the same statement
            // before any row is numbered.
            pagedQuery = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY, (SELECT @rownum := 0) r WHERE ROWNUMBER BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY ROWNUMBER";
        }
        else
        {
            // The window bounds are inlined as integers, so this paged SQL carries only the date
            // placeholders of the wrapped query.
            pagedQuery = "SELECT * FROM(" + mainQueryWithRowNumClause + ") MAINQUERY WHERE ROWNUMBER BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize) + " ORDER BY ROWNUMBER";
        }
        return pagedQuery;
    }

    /**
     * Counts the instances that match the pipeline's filters, binding date placeholders exactly as
     * getInstanceList does. It returns 0 if no result set comes back. The pipeline is cleared once
     * the count query has run.
     */
    @Override
    public int getInstanceListCount(IData pipeline) throws MonitorException
    {
        Long fromDate = new Long(MonitorUtil.getLong(pipeline, "fromDate", -1));
        Long toDate = new Long(MonitorUtil.getLong(pipeline, "toDate", -1));
        Long firstFromDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeFrom", -1));
        Long firstToDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeTo", -1));

        String query = this.getProcessInstancesCountQuery(pipeline);

        Debug.logDebugPlus(2, 0, 119, "ProcessInstanceDAOImpl.getInstanceListCount: " + query);

        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;
        try
        {
            int paramCount = 1;
            // The bound order and the above-zero tests mirror getProcessInstancesCountQuery, which
            // adds its placeholders in the same sequence.
            if (fromDate > 0 || toDate > 0 || firstFromDate > 0 || firstToDate > 0)
            {
                ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
                ps.clearParameters();

                if (fromDate > 0)
                {
                    ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(fromDate)));
                }

                if (toDate > 0)
                {
                    ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(toDate)));
                }

                if (firstFromDate > 0)
                {
                    ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(firstFromDate)));
                }

                if (firstToDate > 0)
                {
                    ps.setTimestamp(paramCount++, new Timestamp(MonitorUtil.getLocalTime(firstToDate)));
                }
            }
            if (paramCount > 1)
            {
                rs = MonitorDbUtil.getResultSet(ps);
            }
            else
            {
                rs = MonitorDbUtil.getResultSet(query);
            }

            if (rs != null)
            {
                // The pipeline is cleared before the count is read, as in getInstanceList.
                PipelineUtil.clearPipeline(pipeline);

                // A COUNT(*) query yields exactly one row, so the first row's first column is the
                // total.
                rs.next();
                count = rs.getInt(1);

            }
        } catch (SQLException e)
        {
            Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        } finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return count;
    }

    /**
     * Builds a COUNT(*) over PRA_PROCESS_RECENT alone, with the same status, id, parent and date
     * filters as getProcessInstancesQuery. It has no join to the definition table, no DISTINCT and
     * no paging.
     */
    private String getProcessInstancesCountQuery(IData pipeline)
    {
        String processKey = ValuesEmulator.getString(pipeline, "processKey");
        String status = (String) ValuesEmulator.get(pipeline, "status");
        int[] statuses = ProcessInstanceUtil.getIntArrayfromString(status);
        String customId = ValuesEmulator.getString(pipeline, "customId");
        String instanceId = ValuesEmulator.getString(pipeline, "instanceId");
        String parentInstanceId = ValuesEmulator.getString(pipeline, "parentInstanceId");

        Long fromDate = new Long(MonitorUtil.getLong(pipeline, "fromDate", -1));
        Long toDate = new Long(MonitorUtil.getLong(pipeline, "toDate", -1));
        Long firstFromDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeFrom", -1));
        Long firstToDate = new Long(MonitorUtil.getLong(pipeline, "startedTimeTo", -1));

        boolean isCustomIdExact = Boolean.valueOf(ValuesEmulator.getString(pipeline, "isCustomIdExact"));
        boolean isInstanceIdExact = Boolean.valueOf(ValuesEmulator.getString(pipeline, "isInstanceIdExact"));

        // All criteria refer to this single table object, so the rendered SQL uses one table
        // reference.
        Table processRecentTableVersion = new Table("PRA_PROCESS_RECENT");

        Query countQuery = new Query();
        countQuery.addSelectFunction(new Function("COUNT(*)"));

        countQuery.addFromTable(processRecentTableVersion);

        if (processKey != null)
        {
            countQuery.addWhereCriterion(new Column(processRecentTableVersion, "PROCESSKEY"), "=", processKey);
        }

        CriteriaSet cs = new CriteriaSet();
        if (statuses != null && statuses.length > 0)
        {
            InList il = MonitorUtil.createInList(statuses);
            cs.addCriterion(new Column(processRecentTableVersion, "STATUS"), "IN", il);
        }

        if (instanceId != null && !instanceId.equals(""))
        {
            if (isInstanceIdExact)
            {
                cs.addCriterion(new Function("UPPER", new Column(processRecentTableVersion, "INSTANCEID")), "=", instanceId.trim().toUpperCase());
            }
            else
            {
                cs.addCriterion(new Function("UPPER", new Column(processRecentTableVersion, "INSTANCEID")), "LIKE", "%" + instanceId.trim().toUpperCase() + "%");
            }
        }
        if (parentInstanceId != null && !parentInstanceId.equals(""))
        {
            cs.addCriterion(new Function("UPPER", new Column(processRecentTableVersion, "PARENTINSTANCEID")), "LIKE", "%" + parentInstanceId.trim().toUpperCase() + "%");
        }
        if (customId != null && !customId.equals(""))
        {
            if (isCustomIdExact)
            {
                cs.addCriterion(new Function("UPPER", new Column(processRecentTableVersion, ProcessAccess.COLNM_EXTID)), "=", customId.trim().toUpperCase());
            }
            else
            {
                cs.addCriterion(new Function("UPPER", new Column(processRecentTableVersion, ProcessAccess.COLNM_EXTID)), "LIKE", "%" + customId.trim().toUpperCase() + "%");
            }
        }
        // The date placeholders are added in the order audit time from/to, then first time
        // from/to, which is the order getInstanceListCount binds them.
        if (fromDate != null && toDate != null)
        {
            CriteriaSet dateCS = new CriteriaSet();
            if (fromDate > 0)
            {
                dateCS.addCriterion(new Column(processRecentTableVersion, "AUDITTIMESTAMP"), ">=", new PSParameter());
            }

            if (toDate > 0)
            {
                dateCS.addCriterion(new Column(processRecentTableVersion, "AUDITTIMESTAMP"), "<=", new PSParameter());
            }

            if (dateCS.getCriteriaSize() > 0)
            {
                countQuery.addWhereCriteria(dateCS);
            }
        }
        if (firstFromDate != null && firstToDate != null)
        {
            CriteriaSet dateCS = new CriteriaSet();
            if (firstFromDate > 0)
            {
                dateCS.addCriterion(new Column(processRecentTableVersion, "FIRSTTIME"), ">=", new PSParameter());
            }

            if (firstToDate > 0)
            {
                dateCS.addCriterion(new Column(processRecentTableVersion, "FIRSTTIME"), "<=", new PSParameter());
            }

            if (dateCS.getCriteriaSize() > 0)
            {
                countQuery.addWhereCriteria(dateCS);
            }
        }
        // The status and id criteria go in last, after the date sets, as in the list query.
        if (cs.getCriteriaSize() > 0)
        {
            countQuery.addWhereCriteria(cs);
        }

        return countQuery.toString();
    }

    /**
     * Returns one page of a process key's instances with a child count per instance. The page is
     * selected by row numbers startIndex to endIndex, ordered by audit time descending. The
     * optional comma-separated status list becomes an inlined IN filter. Failures are logged and
     * rethrown as MonitorException with message 910.
     */
    public static ResultSet getInstancesWithChildren(String processKey, String status, Integer startIndex, Integer endIndex) throws MonitorException
    {
        // t55 is a second reference to the same table. A pairing is kept when t55 is a child of t7
        // or t55 has no parent, and COUNT(t55.PARENTINSTANCEID) counts only the non-null parent
        // ids, i.e. t7's children. The three placeholders are the process key and the row window
        // bounds.
        StringQuery q = new StringQuery("SELECT * FROM (" + "SELECT DISTINCT t7.INSTANCEID ,  " + "t7.CUSTOMID , " + "t7.PROCESSKEY , " + "t7.PROCESSKEY PROCESSKEYDECODE, " + "t25.TYPE , " + "t25.PROCESSLABEL , " + "t7.MODELVERSION , " + "t7.INSTANCEITERATION , " + "t7.FIRSTSTATUS , " + "t7.FIRSTTIME , " + "t7.STATUS ," + "t7.AUDITTIMESTAMP , " + "t25.TRACKINGENABLED , " + "t25.DEPLOYMENTVERSION, " + "COUNT(t55.PARENTINSTANCEID) CHILD_COUNT," + 
            "t7.PARENTINSTANCEID ," +
          "ROW_NUMBER() OVER (ORDER BY t7.AUDITTIMESTAMP DESC) AS RowNumber " + "FROM PRA_PROCESS_RECENT t7 , " + "PRA_PROCESS_RECENT t55," + "WMPROCESSDEFINITION t25 " + " WHERE (t55.PARENTINSTANCEID IS NULL OR t7.INSTANCEID=t55.PARENTINSTANCEID) STATUS_QUERY_PLC_HOLDER AND t7.PROCESSKEY = t25.PROCESSKEY AND t25.DEPLOYMENTVERSION = (SELECT MAX(t70.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION t70 WHERE t7.PROCESSKEY = t70.PROCESSKEY AND t7.MODELVERSION = t70.MODELVERSION  ) AND t25.PROCESSKEY = ?  GROUP BY " + "t7.INSTANCEID," + 
            "t7.PARENTINSTANCEID," + "t7.CUSTOMID," +
        "t7.PROCESSKEY," + "t25.TYPE," + "t25.PROCESSLABEL," + "t7.MODELVERSION , " +
        "t7.INSTANCEITERATION , " + "t7.FIRSTSTATUS , " + "t7.FIRSTTIME ,"
        + " t7.STATUS , " + "t7.AUDITTIMESTAMP , " + "t25.TRACKINGENABLED , " + "t25.DEPLOYMENTVERSION) MAIN WHERE RowNumber BETWEEN ? AND ? ORDER BY RowNumber");

        String query = q.getQuery();
        // With a null status the placeholder is replaced by an empty string, so no status
        // condition is added.
        if (status != null)
        {
            // only numeric status codes are put into the IN list
            StringBuilder statusList = new StringBuilder();
            for (String statusValue : status.split(","))
            {
                String trimmedStatus = statusValue.trim();
                // Only tokens that are whole integers, optionally negative, reach the inlined IN
                // list, e.g. "1, 2,x" gives IN (1,2).
                if (trimmedStatus.matches("-?\\d+"))
                {
                    if (statusList.length() > 0)
                        statusList.append(",");
                    statusList.append(trimmedStatus);
                }
            }
            // The status list is inlined as text because the fixed SQL has only three bound
            // placeholders.
            query = query.replace("STATUS_QUERY_PLC_HOLDER", "AND t7.STATUS " + "IN (" + statusList + ")");
        }

        else
            query = query.replace("STATUS_QUERY_PLC_HOLDER", "");

        q.setQuery(query);

        Debug.logDebugPlus(4, 43, 119, "Model.getInstancesWithChildren: " + q.toString());

        PreparedStatement ps = null;
        ResultSet rs = null;
        // Queries go to the data source named ProcessAudit.
        DataSource _ds = new ISDataSource("ProcessAudit");
        List<Object> params = new ArrayList<Object>();

        try
        {
            ps = new ISPreparedStatement(_ds, q.toString());
            ps.clearParameters();

            // Parameter order is process key, then the inclusive lower and upper RowNumber bounds.
            ps.setString(1, processKey);
            ps.setInt(2,startIndex);
            ps.setInt(3,endIndex);

            rs = MonitorDbUtil.getResultSet(ps);

        } catch (SQLException e)
        {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }

    /**
     * Returns every direct child of the given instance with its own child count, joined to the
     * definition at the highest deployment version. There is no paging: RowNumber is computed but
     * not filtered on. Failures are logged and rethrown as MonitorException with message 910.
     */
    public static ResultSet getChildrenForParent(String parentProcessId) throws MonitorException
    {

        // The LEFT JOIN keeps children that have no children of their own, and COUNT over the null
        // join column gives them a count of 0. The lower-case child_count alias is still found by
        // getString("CHILD_COUNT"), because JDBC column labels are matched case-insensitively.
        StringQuery q = new StringQuery("SELECT DISTINCT t7.INSTANCEID ,  " + 
                "t7.CUSTOMID , " + 
                "t7.PROCESSKEY , " + 
                "t7.PROCESSKEY PROCESSKEYDECODE, " + 
                "t25.TYPE , " + 
                "t25.PROCESSLABEL , " + 
                "t7.MODELVERSION , " + 
                "t7.INSTANCEITERATION , " + 
                "t7.FIRSTSTATUS , " + 
                "t7.FIRSTTIME , " + 
                "t7.STATUS , " + 
                "t7.AUDITTIMESTAMP , " + 
                "t25.TRACKINGENABLED , " + 
                "t25.DEPLOYMENTVERSION, " + 
                "COUNT(t55.PARENTINSTANCEID) as child_count," + 
                "t7.PARENTINSTANCEID,"+  
                "ROW_NUMBER() OVER (ORDER BY t7.AUDITTIMESTAMP DESC) AS RowNumber " + 
                 "FROM PRA_PROCESS_RECENT t7 LEFT JOIN PRA_PROCESS_RECENT t55 ON t7.INSTANCEID=t55.PARENTINSTANCEID , WMPROCESSDEFINITION t25 " + 
                  "WHERE  t7.PARENTINSTANCEID = ? AND t7.PROCESSKEY = t25.PROCESSKEY AND t25.DEPLOYMENTVERSION = (SELECT MAX(t70.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION t70 WHERE t7.PROCESSKEY = t70.PROCESSKEY AND t7.MODELVERSION = t70.MODELVERSION  ) " +
                  "GROUP BY t7.INSTANCEID,t7.CUSTOMID,t7.PROCESSKEY,t25.TYPE,t25.PROCESSLABEL,t7.MODELVERSION , t7.INSTANCEITERATION , t7.FIRSTSTATUS , t7.FIRSTTIME , t7.STATUS , t7.AUDITTIMESTAMP ,t7.PARENTINSTANCEID, t25.TRACKINGENABLED , t25.DEPLOYMENTVERSION");

        Debug.logDebugPlus(4, 43, 119, "Model.getInstancesWithChildren: " + q.toString());

        PreparedStatement ps = null;
        ResultSet rs = null;
        DataSource _ds = new ISDataSource("ProcessAudit");
        List<Object> params = new ArrayList<Object>();

        try
        {
            ps = new ISPreparedStatement(_ds, q.toString());
            ps.clearParameters();

            // The only placeholder is the parent instance id, matched exactly, unlike the
            // substring match in the generic query.
            ps.setString(1, parentProcessId);
            rs = MonitorDbUtil.getResultSet(ps);

        } catch (SQLException e)
        {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }

}
