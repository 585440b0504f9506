package com.wm.imonitor.app;

import com.wm.app.dbo.model.definition.ModelType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Values;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants	{
    public static BasicList getStepInstanceDataSimple(String instanceId, int[] status, Locale locale) throws Exception {


            // The IN list of instance ids is appended directly to this text, so whatever follows
            // must begin with " AND" or " WHERE" to keep the SQL valid.
            String q = "SELECT DISTINCT PS.STEPID STEPLABEL, PS.STEPID, PS.STEPITERATION ,  PS.STATUS, PS.STEPITERATION TYPE FROM PRA_PROCESS_STEP PS  WHERE PS.AUDITTIMESTAMP = (SELECT MAX(PS2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP PS2 WHERE PS.INSTANCEID = PS2.INSTANCEID  AND PS.STEPID = PS2.STEPID AND PS.INSTANCEITERATION = PS2.INSTANCEITERATION AND PS.STEPITERATION = PS2.STEPITERATION  )  AND PS.INSTANCEID IN ";
            List<String> cids = getChildInstances(instanceId); 
            InList inList = null;

            if (cids != null && cids.size() > 0){
                inList = MonitorUtil.createInList(cids.toArray(new String[] {}));
            }
            q += inList;

            // Statuses go in as bind markers rather than literals; the loop at 63 must bind
            // exactly one int per entry, in the same order.
            if (status != null && status.length > 0){
                InList il = MonitorUtil.createInListAsParams(status);
                q += " AND PS.STATUS IN "+il.toString();
            }
            
            PreparedStatement ps = null;
            ResultSet rs = null;
            BasicList bl;
            ListInfo li;
            // JDBC parameters are 1-based, so binding starts at 1, and the child instance ids add
            // no markers before the status ones.
            int paramCount = 1;
            try {


                ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
                // A max-rows value of 0 means no row limit under JDBC.
                ps.setMaxRows(0);
                ps.clearParameters();

                if (status != null && status.length > 0){
                    for (int i=0; i < status.length; i++){
                        ps.setInt(paramCount++, status[i]);
                    }
                }

                rs = ps.executeQuery();
                li = null;
                // The rows are read into the BasicList here, before the finally block closes the
                // statement, so the list stays usable after return.
                bl = new BasicList (rs, li, locale);

                li=bl.getListInfo();
            } catch (Exception e){
                // The exception is logged and rethrown unchanged, so callers see the original
                // type.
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
     * Returns external ids keyed as "stepId:stepIteration:loopIteration:instanceId". Plain step
     * rows always use 0 as the loop part; for example, step "S1", iteration 2, instance "I7" gives
     * "S1:2:0:I7". Lookups in populateTaskIds and populateDetails build the same key from the step
     * row, so the two formats must stay in step.
     */
    public static Map getTaskIds(String instanceId){

        Map<String,String> taskIds = new HashMap<String, String>();
        // Matches every step under the root instance, including child instances, because the
        // filter is on ROOTINSTANCEID.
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

                    // The literal 0 stands for the loop iteration, so plain steps match rows whose
                    // loopIteration is 0.
                    taskIds.put(stepid+":"+iter+":0:"+iid, extid);

                }
            }

            // The first statement is closed before ps is reassigned; otherwise only the second one
            // would be closed in finally.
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
                    // LOOPITERATION is cast to String here, unlike STEPITERATION, and is
                    // concatenated as is into the key.
                    String loopiter = (String)row[li.getIndex("LOOPITERATION")];
                    String extid = (String)row[li.getIndex("EXTERNALID")];

                    String iid = (String)row[li.getIndex("INSTANCEID")];

                    // A loop row with the same step, iteration and instance as a plain row whose
                    // loop value is "0" would overwrite the plain row's id.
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

                    // Duplicate rows for the same step and iteration collapse to one entry.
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
     * Keys rows by "stepId:stepIteration:0:instanceId" so they line up with plain step rows in
     * populateDetails. The loop part is always 0, and a later row with the same key replaces an
     * earlier one.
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
     * Same as createListMap, but the loop part is the row's LOOPITERATION, so loop rows map to
     * their own loop step rows.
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
                String loopiter = (String)row[li.getIndex("LOOPITERATION")];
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

        // Must run before any lookup below.
        initialize();
        try {
 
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

            Map<String,String> caSteps = new HashMap<String,String>();

            // This first pass only collects steps of type 14 with their subprocess key; a null key
            // is kept as a value so containsKey can tell a dynamic step apart from an absent one.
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


                    // A null subprocessKey is ambiguous on its own, so containsKey is what decides
                    // whether the step is of type 14.
                    String subProcessKey = (String)caSteps.get(sbStepId);
                    if (caSteps.containsKey(sbStepId)){
                        if (subProcessKey == null){ // CA step with no modelid, therefore it's dynamic
                            // Instance ids are collected only for the first loop iteration, and
                            // for "S9999" only for its first step iteration. Any other row for the
                            // step drops the whole entry, but a later qualifying row adds it back,
                            // so the outcome depends on the row order of subProcTable.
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
            // An empty filtered list yields null rather than an empty table, as the doc comment
            // says.
            if (bl == null || bl.getRowCount() == 0) return null;

            stepStatus = new com.wm.util.Table(Instance.STEP_COLUMNS);
            stepInfo = new com.wm.util.Table(Instance.STEP_COLUMNS);
            // Starts at -1 so that the increment at 367 makes the first row index 0.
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

                // The message key is built from the step id and the row's "instanceIteration"
                // value, in the "stepId:iteration" form written by getMessages.
                if (messages.containsKey(stepId+":"+iiter)) {
                    v.put("hasMessage", "true");
                }

                checkDuplicateRows(stepId, v ,stepStatus, stepInfo);


                stepInfoRowNum++;

                // The helper can add extra rows to stepInfo and returns the index of the last row
                // written, which carries the count forward.
                stepInfoRowNum = addSubProcessLoopInfo(stepId, stepInstanceId,  iiter, stepIter, loopIt, subProcTable, stepInfo, v, stepInfoRowNum,dynamicProcesses);


                // Step loop rows are added for every type except 3, 13 and 14.
                if (type!=3 && type!=13 && type!=14)
                    stepInfoRowNum = addStepLoopInfo(stepInstanceId, iiter, stepId,  stepIter, stepInfo, v, stepInfoRowNum, loopIt);

                // Task ids and start times are applied to the whole table on every pass of this
                // loop, not just to the new rows.
                if(taskIds != null && taskIds.size()>0)
                    populateTaskIds(taskIds, stepInfo);

                populateStartTime(stepInfo, firstTimes);
                populateLoopStartTime(stepInfo, firstTimesLoop);

            }


            return stepInfo;
        } catch (Exception e) {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
            // Every failure reaches the caller as a MonitorException wrapping the original, after
            // being logged.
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

            // Unlike getInstanceStepsDELETE, this path does not call initialize() first.
            SubprocessInfo info = getSubprocessInfoNewRepo(instanceId, modelId, modelVersion, locale);

            Map taskIds = getTaskIds(instanceId);

            Map messages = getMessages(instanceId);

            // Start times are turned into keyed maps up front, so populateDetails can look them up
            // with the same key as the task ids.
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
                // The subprocess key comes back either as a String or as a ModelType; any other
                // type leaves it null, so the step is treated as dynamic.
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
                        // "S9999" is excluded here, so in this method it never enters
                        // dynamicProcesses.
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
            // Loop rows are filtered here as well, unlike in getInstanceStepsDELETE, before they
            // are used to add loop rows.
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

                getStepRowRepo(v, row, bl, stepId, modelId, modelVersion);
                Integer stepIter = (Integer)v.get("stepIteration");
                Integer iiter = (Integer)v.get("instanceIteration");

                if (messages.containsKey(stepId+":"+iiter)) {
                    v.put("hasMessage", "true");
                }

                checkDuplicateRows(stepId, v ,stepStatus, stepInfo);


                stepInfoRowNum++;

                stepInfoRowNum = addSubProcessLoopInfo(stepId, stepInstanceId,  iiter, stepIter, loopIt, subProcTable, stepInfo, v, stepInfoRowNum,dynamicProcesses);


                if (type!=3 && type!=13 && type!=14)
                    stepInfoRowNum = addStepLoopInfo(stepInstanceId, iiter, stepId,  stepIter, stepInfo, v, stepInfoRowNum, loopIt);

            }

            // Details are filled in once, after all rows exist, instead of after every step as in
            // getInstanceStepsDELETE.
            populateDetails(taskIds, firstTimesMap, firstTimesLoopMap, stepInfo);

            return stepInfo;
        } catch (Exception e) {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4, 4, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
        }
    }

    /**
     * Sets "externalId" on rows of type 31 whose "stepId:stepIteration:loopIteration:instanceId"
     * key appears in taskIds.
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
                // Falls back to 1 when the stored value isn't an Integer, and 1 never takes the
                // type-31 branch.
                try {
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

                // For example, step "S1", iteration 2, loop 0, instance "I7" gives "S1:2:0:I7";
                // this has to match the keys built by getTaskIds, createListMap and
                // createLoopListMap.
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

                // Positions 4 and 5 are column positions in the first-times query result, so they
                // depend on that query's column order.
                Object[] row = (Object[])firstTimes.get(concatId);

                try {

                    if (row != null) {
                        stepRow.put("startTime", (Long)row[4]);
                        stepRow.put("startTimeString"	, (String)row[5]);
                        stepInfo.updateRow(i,stepRow);
                    }
                } catch (Exception e){
                  Debug.logError(5, 119, e.toString());
                }

                // This runs after the plain start time, so a match in the loop map overwrites
                // "startTime" and "startTimeString".
                row = (Object[])firstTimesLoop.get(concatId);

                try {

                    if (row != null) {
                        // Loop rows carry two extra columns, which moves the time columns to
                        // positions 6 and 7.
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


}
