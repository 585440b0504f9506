package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.IMonProcess;
import com.webmethods.bpo.common.process.model.IProcessStep;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

public class Instance implements Constants, TableConstants
{
    public static ProcessAccess _pa = null;

    /**
     * Removes duplicate audit rows per step in two passes. The first pass records the first status
     * seen for each StepInfo key, and the second pass removes rows whose status equals a recorded
     * discard status. This version keys on FIRSTTIME.
     */
    private static BasicList filterSteps(BasicList bl)
    {
        HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepSuccessDiscardMap = new HashMap<StepInfo, Integer>();

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("FIRSTTIME")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            // Rows are grouped by StepInfo equality, so the key includes label, step id, both
            // iterations, instance id and start time. Rows that differ in any of these are never
            // merged.
            if (stepStatusMap.containsKey(stepInfoObject))
            {
                Integer status = (Integer)stepStatusMap.get(stepInfoObject);

                // Status 2 marks success here. Later rows for a step whose first row was a success
                // are recorded separately, so the second pass can remove them by their own status
                // rather than by the earlier one.
                if (status.intValue() == 2) // earlier status of this step was success
                {
                    stepSuccessDiscardMap.put(stepInfoObject, statusValue);
                    continue;	
                }				    
                else
                {
                    discardMap.put(stepInfoObject, status);
                    continue;
                }
            }
            else
            {
                stepStatusMap.put(stepInfoObject, statusValue);
            } // Else		    
        } // while        

        // Rewinds the list so the second pass sees every row, including the ones skipped by
        // continue in the first pass.
        bl.beforeFirst();  

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("FIRSTTIME")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            // Drops every row whose key and status equal the status recorded in discardMap.
            // Because a key maps to one status, only the first status seen for that key is
            // matched, so any other non-success statuses of the same key stay in the list.
            if (discardMap.containsKey(stepInfoObject) && (statusValue.equals(discardMap.get(stepInfoObject)))) 
            {
                bl.remove();    
            }

            // Success case: the map holds the status of the last later row for a key whose first
            // row had status 2, and every row carrying that status is removed. A later row whose
            // status matches the first row's success status is therefore removed along with the
            // first row.
            if (stepSuccessDiscardMap.containsKey(stepInfoObject) && (statusValue.equals(stepSuccessDiscardMap.get(stepInfoObject)))) 
            {
                bl.remove();    
            }

        }

        Debug.logDebugPlus(4, 98, 119, bl);
        // Rewinds after filtering so callers can iterate from the first row.
        bl.beforeFirst();
        return bl;
    }

    /**
     * Same grouping as filterSteps, but keyed on AUDITTIMESTAMP. When the first row of a key has
     * status 2, later rows with that key are removed at once in the first pass, not kept for a
     * second pass.
     */
    private static BasicList filterSteps2(BasicList bl)
    {
        HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            if (stepStatusMap.containsKey(stepInfoObject))
            {
                Integer status = (Integer)stepStatusMap.get(stepInfoObject);

                if (status.intValue() == 2) // earlier status of this step was success
                {
                    // Removal happens while iterating, so the loop depends on BasicList.remove
                    // leaving the cursor such that next() still reaches the following row.
                    bl.remove();
                    continue;	
                }				    
                else
                {
                    discardMap.put(stepInfoObject, status);
                    continue;
                }
            }
            else
            {
                stepStatusMap.put(stepInfoObject, statusValue);
            } // Else		    
        } // while        

        bl.beforeFirst();  

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            if (discardMap.containsKey(stepInfoObject) && (statusValue.equals(discardMap.get(stepInfoObject)))) 
            {
                bl.remove();    
            }
        }

        Debug.logDebugPlus(4, 98, 119, bl);
        bl.beforeFirst();
        return bl;
    }

    static final public Table getInstanceTransitions(String instanceID) 
    throws MonitorException
    {
        initialize();

        try
        {
            BasicList bl = _pa.getProcessTransitions(instanceID);

            Debug.logDebugPlus(4, 88, 119, bl);
            Table t = new Table(bl.getFields());
            while (bl.next())
                t.addRow(bl.getRow());

            return t;
        }
        catch (SQLException e)
        {
            Debug.logError(904, 119, instanceID, e.toString());            
            throw new MonitorException(e, PkgUtil.msg(904, new String[] {instanceID, e.toString()}));
        }
    }

    /**
     * Merges the activity logs of every cid in cidList into one list, newest first. Returns null
     * when cidList is null or empty. Step labels are replaced from names only when both names and
     * cidStepID are non-null.
     */
    static final public Table getInstanceActivityLogs(HashSet<String> cidList, HashMap<String,String> names, 
            HashMap<String, String> cidStepID) throws MonitorException
            {
        initialize();

        Debug.logDebugPlus(4, 90, 119, cidStepID);
        Debug.logDebugPlus(4, 91, 119, names);
        Debug.logDebugPlus(4, 92, 119, cidList);

        try
        {
            BasicList bl = null;
            if (cidList == null)
                return null;

            for (String cid: cidList)
            {
                if (bl == null)
                {
                    bl = _pa.getStepActLog(cid, 0, null, 0);
                }
                else
                {
                    BasicList bl2 = _pa.getStepActLog(cid, 0, null, 0);
                    bl.append(bl2);
                }

                Debug.logDebugPlus(4, 93, 119, cid, bl);
            }

            if (bl == null)
                return null;

            // Sorting on the merged list orders rows across all cids, not within each one.
            bl.sort("AUDITTIMESTAMP", false);   
            Table t = new Table(bl.getFields());
            while (bl.next())
            {
                if (names != null && cidStepID != null)
                {
                    Object[] row = bl.getRow();
                    // A step id missing from names leaves a null label in the row.
                    row[bl.getIndex("STEPLABEL")] = names.get((String)row[bl.getIndex("STEPID")]);
                    t.addRow(row);
                    Debug.logDebugPlus(4, 80, 119); 

                }
                else
                {
                    t.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 80, 119);                    
                }
                Debug.logDebugPlus(4, 80, 119);
            }

            return t;
        }
        catch (Exception e)
        {
            Debug.logError(226, 119, e.toString()); 
            Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));      
            throw new MonitorException(e, PkgUtil.msg(226, e.toString()));
        }
            } // getInstActLogs





    /**
     * Same as the set-based overload, but queries each step id of names within one instance. names
     * must be non-null, because keySet is read before the null checks.
     */
    static final public Table getInstanceActivityLogs(String iid, HashMap<String,String> names)
    throws MonitorException
    {   
        initialize();

        List<String> stepList = new ArrayList<String>(names.keySet());      
        Debug.logDebugPlus(4, 90, 119, iid);
        Debug.logDebugPlus(4, 91, 119, names);
        Debug.logDebugPlus(4, 92, 119, stepList);

        try
        {
            BasicList bl = null;
            // stepList is always non-null here, so an empty names map instead reaches the null
            // return after the loop.
            if (stepList == null)
                return null;

            for (String sid: stepList)
            {
                if (bl == null)
                {
                    bl = _pa.getStepActLog(iid, 0, sid, 0);
                }
                else
                {
                    BasicList bl2 = _pa.getStepActLog(iid, 0, sid, 0);
                    bl.append(bl2);
                }

                Debug.logDebugPlus(4, 93, 119, iid, bl); 
            }

            if (bl == null)
                return null;

            bl.sort("AUDITTIMESTAMP", false);   
            Table t = new Table(bl.getFields());
            while (bl.next())
            {
                if (names != null)
                {
                    Object[] row = bl.getRow();
                    row[bl.getIndex("STEPLABEL")] = names.get((String)row[bl.getIndex("STEPID")]);
                    t.addRow(row);
                    Debug.logDebugPlus(4, 80, 119); 
                }
                else
                {
                    t.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 80, 119);
                }
                Debug.logDebugPlus(4, 80, 119);
            }   
            return t;
        }
        catch (Exception e)
        {
            Debug.logError(226, 119, e.toString()); 
            Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));      
            throw new MonitorException(e, PkgUtil.msg(226, e.toString()));
        }
    } // getInstActLogs



    /**
     * Builds a fixed ten-column table of custom data. The display value in column 6 prefers the
     * date, then the HTML-encoded string, then the number.
     */
    static final public Table getInstanceCustomData(String instanceID, String recent, 
            String docName, String fieldName, 
            String sortBy, String sort, Locale locale)
            throws MonitorException
            {
        initialize();

        try
        {
            BasicList bl = _pa.getCustomProcessData(instanceID, recent, docName, fieldName, sortBy, sort, locale);
            String cols[] = new String[]{"STEPID", "STEPLABEL", "INSTANCEITERATION", "STEPITERATION", 
                    "DOCUMENTNAME", "FIELDNAME", "STRINGVALUE", "NUMBERVALUE", "DATEVALUE", "INPUTFIELD"}; 

            Debug.logDebugPlus(4, 94, 119, bl);
            Table t = new Table(cols);
            if (bl != null)
            {
                while (bl.next())
                {
                    Object[] row = bl.getRow();
                    String stepId = (String)row[bl.getIndex("STEPID")];
                    String stepName = (String)row[bl.getIndex("STEPLABEL")];
                    String iiter = "" + row[bl.getIndex("INSTANCEITERATION")];
                    String siter = "" + row[bl.getIndex("STEPITERATION")];
                    String docname = (String)row[bl.getIndex("DOCUMENTNAME")];
                    String fldname = (String)row[bl.getIndex("FIELDNAME")];
                    String strgval = (String)row[bl.getIndex("STRINGVALUE")];
                    if (strgval != null)
                    {
                        Encoder encoder = ESAPI.encoder();
                        // Only the string value is HTML-encoded. The date and number values are
                        // copied as they are.
                        strgval = encoder.encodeForHTML(strgval);
                    }
                    // Assumes NUMBERVALUE is a non-null Float. A null value throws, and the catch
                    // reports it as a MonitorException.
                    String numval = ((Float)row[bl.getIndex("NUMBERVALUE")]).toString();
                    String dateval = (String)row[bl.getIndex("DATEVALUE")];

                    if (dateval != null)
                        strgval = dateval;
                    else if (strgval == null)
                        strgval = numval;

                    String inputValue = ((Integer)row[bl.getIndex("INPUTFIELD")]).toString();
                    String[] tr = new String[cols.length];

                    tr[0] = stepId; tr[1] = stepName; tr[2] = iiter; tr[3] = siter;
                    tr[4] = docname; tr[5] = fldname; tr[6] = strgval; tr[7] = numval;
                    tr[8] = dateval; 

                    // INPUTFIELD 1 maps to "Input". Any other value, including 0, maps to
                    // "Output".
                    if (inputValue.equals("1"))
                        tr[9] = "Input";
                    else
                        tr[9] = "Output";

                    t.addRow(tr);
                }

            } // if


            return t;
        }
        catch (Exception e)
        {
            Debug.logError(8, 119, e.toString());
            Debug.logDebugPlus(4, 8, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }
            }


    /**
     * Does not call initialize, because the data comes from ProcessError, not _pa.
     */
    static final public Table getInstanceErrors(String instanceID) throws MonitorException
    {
        try
        {
            BasicList bl = null;
            bl = ProcessError.getByInstanceID(instanceID);

            Debug.logDebugPlus(4, 95, 119, bl);
            Table t = new Table(bl.getFields());
            while (bl.next())
                t.addRow(bl.getRow());

            return t;
        }
        catch (Exception e)
        {
            Debug.logCritical(213, 119, e.toString()); 
            Debug.logDebugPlus(4, 213, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(213, e.toString()));
        }
    }


    static final public Table getInstanceControl(String instanceID, Locale locale, HashMap<String,String> names) throws MonitorException
    {
        initialize();

        try
        {
            BasicList bl = _pa.getProcessControl(instanceID, locale);
            Debug.logDebugPlus(4,96, 119, instanceID, bl);

            // No rows gives null, not an empty table, so callers must check for null.
            if (bl == null || bl.getRowCount() == 0)
                return null;

            Table processControl = new Table(bl.getFields());
            while (bl.next()) 
            {          
                Object[] row = bl.getRow();
                String stepid = (String) row[bl.getIndex( "STEPID" )];
                // Blank or null step ids keep their original value. Any other id is replaced by
                // its name from names, and becomes null when names has no entry.
                if( stepid == null || stepid.equals("")){}
                else{
                    String name = (String) names.get( stepid );
                    row[bl.getIndex( "STEPID" )] = name;
                }
                processControl.addRow(row);
            } // while
            return processControl;
        }
        catch (Exception e)
        {
            Debug.logError(47, 119, e.toString()); 
            Debug.logDebugPlus(4,47, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
        }
    }

    /**
     * Resolves step labels from the active model when it is found, or otherwise from the step
     * definition table for that deployment version. The labels are gathered before the empty
     * check, so that lookup runs even when null is returned.
     */
    static final public Table getWSInstanceControl(String instanceID, String modelId, int deployVersion, Locale locale) throws MonitorException
    {
        initialize();

        try
        {
            BasicList bl = _pa.getWSProcessControl(instanceID, locale);
            Debug.logDebugPlus(4,96, 119, instanceID, bl);

        IProcessContainer pc = Model.getCOM();
        Map<String, String> map = new HashMap<String, String>();
        IMonProcess proc = pc.getProcessById(modelId, deployVersion);
        if(proc == null) {  // In the event that the model is not active
            map = getStepLabels(modelId, deployVersion);
        }
        else {
            HashMap<String, IProcessStep> steps = proc.getProcessSteps();
            if(steps != null) {
                for(IProcessStep step : steps.values()) {
                    map.put(step.getId(), step.getName());
                }
            }
        }
            Table processControl = null;
            if (bl == null || bl.getRowCount() == 0)
                return null;

            String cols[] = new String[]{"INSTANCEID", "INSTANCEITERATION", "STEPLABEL", "STEPID", "STEPITERATION", 
                        "ACTION", "ACTIONDECODE", "USERNAME", "SERVERID", "AUDITTIMESTAMP",     
                        "AUDITTIMESTRING"};

            // The rows of bl are added under these column names by position, so the query's column
            // order must match this list.
            processControl = new Table(cols); 
            while (bl.next()) 
            {          
                   Object[] row = bl.getRow();
                    String stepid = (String) row[bl.getIndex( "STEPLABEL" )];
                   // In this table the STEPLABEL column holds the step id. It is replaced only
                   // when a label is known, so unknown ids stay visible.
                   if( map.containsKey(stepid)){
                        row[bl.getIndex( "STEPLABEL" )] = (String) map.get( stepid );
                   } 
                   processControl.addRow(row);
            } // while
            return processControl;
        }
        catch (Exception e)
        {
            Debug.logError(47, 119, e.toString()); 
            Debug.logDebugPlus(4,47, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
        }
    }

            // Reads the step labels of a deployed model version from the step definition table
            static public Map getStepLabels(String modelId, int deployVersion) {
                    String query = "SELECT STEPID, STEPLABEL FROM WMSTEPDEFINITION WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?";
                    ISPreparedStatement ps = null;
                    Map<String, String> names = new HashMap<String, String>();
                    try {
                            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query );
                            ps.setString(1, modelId);
                            ps.setInt(2, deployVersion);
                            ResultSet rs = ps.executeQuery();
                            Debug.logDebugPlus(4,0,120,"Results = " + rs);
                            BasicList bl = new BasicList(rs);
                            List al = new ArrayList();
                            if(bl != null && bl.getRowCount() != 0) {
                                while(bl.next()) {
                                    IData row = IDataFactory.create();
                                    row.getCursor();
                                    Object[] result = bl.getRow();
                                    ListInfo li = bl.getListInfo();
                                    String stepid = (String)result[li.getIndex("STEPID")];
                                    String name = (String)result[li.getIndex("STEPLABEL")];
                                    names.put(stepid, name);
                                }
                            }
                    }
                    catch (SQLException e) {
                      e.printStackTrace();
                  }
                  finally {
                    try {
                       if (ps != null && !ps.isClosed())
                            ps.close(); 
                    }
                    catch (SQLException e) {
                       e.printStackTrace();
                    }
                    // Returning from finally discards any exception from the try block, including
                    // unchecked ones, so this method always returns the map.
                    return names;
                  }                        
            } /* StepLabels */


    static final public Table getWSStepControl(String instanceId,int iter, String stepid, int stepiter, Locale locale) throws MonitorException
    {
        initialize();

        try
        {
            BasicList bl = _pa.getWSStepControl(instanceId, iter,stepid,stepiter,locale);
            Debug.logDebugPlus(4,96, 119, instanceId, bl);

            Table stepControl = null;
            if (bl == null || bl.getRowCount() == 0)
                return null;

            // The column order puts AUDITTIMESTRING before AUDITTIMESTAMP and must match the order
            // of the rows returned by getWSStepControl.
            String cols[] = new String[]{"ACTION", "ACTIONDECODE", "USERNAME", "SERVERID", "AUDITTIMESTRING",     
                        "AUDITTIMESTAMP"};

            stepControl = new Table(cols); 
            while (bl.next()) 
            {          
                   stepControl.addRow(bl.getRow()); 
            } // while
            return stepControl;
        }
        catch (Exception e)
        {
            Debug.logError(47, 119, e.toString()); 
            Debug.logDebugPlus(4,47, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
        }
    }
}
