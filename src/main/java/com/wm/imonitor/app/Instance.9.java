package com.wm.imonitor.app;

import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Field;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.util.MonitorDbUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants {
    /** set by initializeRepo() */
    private static RuntimeRepo _runtimeRepo=null;

    /**
     * Rows must arrive sorted so that all rows of one process key and model version are adjacent.
     * A key and version that reappear after a different one produce a second container for the
     * same model.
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
                    
                    // A change of key or version closes the previous group before the current row
                    // is counted. For rows A, A, B, group A is stored with total 2 when B is
                    // reached, and B then starts from zero.
                    total = running + completed + canceled + needsAttention + interrupted + suspended + terminated;
                    InstanceCountData icd = new InstanceCountData(currentLabel, currentKey, currentVersion, currentPath,
                        total, running, completed, needsAttention, canceled,
                        interrupted, suspended, terminated);
                    InstancesContainer ic = new InstancesContainer();
                    ic.setInstanceCountData(icd);
                    mic.addContainer(ic);
                    // The finished group's counts are added to the running overall totals before
                    // the per-group counters are reset.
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
                // Only statuses 101 to 107 are counted. Any other value adds to no counter, so
                // that row is missing from both the per-model total and the overall total.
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
                
                // The last group never sees a key change, so it is stored here. This relies on
                // getRowCount() matching the number of rows next() returns. Otherwise the final
                // model is never added.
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
            // The overall count carries null label, key, version and path because it covers every
            // model. For example, per-model totals of 3 and 5 give tl = 8.
            int tl = r + c + cl + n + i + s + t;
            InstanceCountData icd = new InstanceCountData(null, null, null, null, tl, r, c, n, cl, i, s, t);
            mic.setInstanceCount(icd);
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            // Any failure while reading rows, including a ClassCastException from an unexpected
            // column type, is rethrown as MonitorException with message 910.
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return mic;
    }
    
    /**
     * Counts rows with ACTION 110 or 112 for each instance id. Instances with no such rows are
     * left out of the map. A null or empty list returns an empty map without querying.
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
            // One placeholder is created for each non-null, non-empty id, but the loop below binds
            // every id in the list. The two counts match only when every id is non-null and
            // non-empty.
            InList il = createInListAsParams(ids);
            if (!il.isEmpty()) {
                query += il;
            }
            query += " GROUP BY INSTANCEID";
            Debug.logDebugPlus(4, 0, 119, "query is: " + query);
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            // Bind positions start at 1 and follow the list order, which is the same order used to
            // build the placeholders.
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
     * Returns the MODELVERSION of an enabled definition for the key, or null if there is none. If
     * several enabled versions exist, only the first row the database returns is used. On failure
     * the finally block still returns, so the caller gets null, not an exception.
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
	 * Builds the step table for one root instance. The first query maps step ids to labels for the
	 * given deployment version. The second query lists each step's latest audit row.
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
            // The label lookup statement is closed as soon as the map is filled. The finally block
            // skips it because isClosed() is then true.
            ps2.close();
			// Each result row is the newest audit row per instance, step and step iteration. Loop
			// rows are additionally split by loop iteration. FIRSTTIME is the earliest audit time
			// of that same combination. Non-loop rows report loop iteration 0 so both halves of
			// the UNION share columns. The newest steps by first time come first.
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
			// The same root instance id is bound in both halves of the UNION.
			ps.setString(2, instanceId);
            rs = ps.executeQuery();
            BasicList bl = new BasicList(rs);
            bl = filterSteps2(bl);
            if (bl != null && bl.getRowCount() != 0) 
			{
                while (bl.next()) 
				{
                    Object[] row = bl.getRow();
                    String sid = (String)row[1];
                    // The STEPNAME column holds the step id from the query and is replaced here by
                    // the label. A step not defined for this deployment version gets null.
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
     * Adds one bind parameter per non-null, non-empty entry. A null list yields an empty InList.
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
     * Every column read here must exist in the ListInfo. The PROCESSLABEL and PROCESSPATH values
     * are copied from the row as they are.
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
        // versionString joins the instance's other model versions, skipping any that equal the
        // row's own version.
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
        
        // The model definition is looked up by instance id. Label and path come from it, not from
        // the row.
        ModelDef modelDef =  _runtimeRepo.getModelDef(id);
        String processPath = modelDef.getModelIdentifier().getProjectName();
        // modelType is always IPE here, whatever the row contains.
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
     * "manipulated" is true only when the instance id is a key in ids, for example one returned by
     * getActions. ids must not be null.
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
}
