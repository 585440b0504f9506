package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.util.Table;
import com.wm.util.Values;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Gathers process instance step data and subprocess details for monitoring.
 */
public class Instance implements Constants, TableConstants
{
    /**
     * Set up by initialize(), which every public entry point calls before using it.
     */
    public static ProcessAccess _pa = null;
    
    /**
     * Returns the steps data for the given instance id.
     *
     * @param instanceID String Instance id
     * @param locale Locale Local name
     * @param multiDeploymentVersion boolean Whether multi deployment feature is enabled or not
     * @return IData holding the steps table, the step cid list, the step names and the cid list
     */
    public static final IData getInstanceSteps(String instanceID,
                                               Locale locale,
                                               boolean multiDeploymentVersion)
        throws MonitorException
    {
        initialize();
        
        try
        {
            BasicList bl = null;
            bl = _pa.getInstanceSteps(instanceID, locale, multiDeploymentVersion);

            // Filtering happens before the empty check, so a list that only has filtered-out rows
            // also returns the all-null result.
            bl = filterInstanceSteps(bl);
            if (bl == null || bl.getRowCount() == 0)
            {
                // When there are no steps, all four keys are still present with null values, so
                // callers can read them without checking that they exist.
                IData data = IDataFactory.create();
                ValuesEmulator.put(data, "steps", null);
                ValuesEmulator.put(data, "stepCidList", null);
                ValuesEmulator.put(data, "stepNames", null);
                ValuesEmulator.put(data, "cidList", null);
                return data;
            }

            Table stepStatus = new Table(bl.getFields());
            while (bl.next())
            {
                stepStatus.addRow(bl.getRow());
                Debug.logDebugPlus(4,63,119);
            }

            // The cursor is at the end after copying the rows into the table, so it is rewound
            // before createActLogList reads the list again.
            bl.beforeFirst();
            Object[] inNames = new Object[3];
            // createActLogList returns the cid-to-step map, the names map and the cid set at
            // positions 0, 1 and 2, matching the casts below.
            inNames = createActLogList(bl);
            @SuppressWarnings("unchecked")
            HashMap<String,String> cidStepID = (HashMap<String,String>)inNames[0];
            @SuppressWarnings("unchecked")
            HashMap<String,String> names = (HashMap<String,String>)inNames[1];
            @SuppressWarnings("unchecked")
            HashSet<String> cidList = (HashSet<String>)inNames[2];

            IData data = IDataFactory.create();
            ValuesEmulator.put(data, "steps", stepStatus);
            Debug.logDebugPlus(4,89,119, stepStatus);
            ValuesEmulator.put(data, "stepCidList", cidStepID);
            Debug.logDebugPlus(4,90,119, cidStepID);
            ValuesEmulator.put(data, "stepNames", names);
            Debug.logDebugPlus(4,91,119, names);
            ValuesEmulator.put(data, "cidList", cidList);
            Debug.logDebugPlus(4,92,119, cidList);
            return data;
        }
        catch (Exception e)
        {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4,4,119,Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
        }
    }
    
    /**
     * Static and unsynchronized, so the map is shared by all callers and threads, and entries are
     * never removed here.
     */
    private static Map<String, Table> cachedWSInstanceSteps = new HashMap<String, Table>();
    
    /**
     * Returns the live map, not a copy, so changes by the caller affect later lookups.
     */
    public static Map<String, Table> getCachedWSInstanceSteps()
    {
    	return cachedWSInstanceSteps;
    }
    
    // Recursively adds the ids of all subprocess instances below ppid to inputList
    private static Collection<String> getNestedSubprocInstances(String ppid, Collection<String> inputList, Locale locale) throws Exception
    {
    	BasicList subprocInst = null;
    	subprocInst = _pa.getSubprocInstanceId(ppid, locale);
    	
    	if (subprocInst == null || subprocInst.getRowCount() == 0)
    		return inputList;
    	
    	while( subprocInst.next() )
    	{
    		Object[] row = subprocInst.getRow();
    		String instId = (String)row[subprocInst.getIndex("INSTANCEID")];
    		inputList.add(instId);
    		inputList = getNestedSubprocInstances(instId, inputList, locale);
    	}
    	return inputList;
    }

    /**
     * Returns a table which contains Webservice steps data for the given instance id
     * and all of its nested subprocess instances.
     *
     * @param instanceId String Instance id
     * @param modelId String Model Id
     * @param deployVersion int Deployment Version
     * @param locale Locale Local name
     * @return table containing webservice steps data
     */
    public static final Table getWSInstanceSteps(String instanceId,
                                                 String modelId,
                                                 int deployVersion,
                                                 Locale locale)
        throws MonitorException
    {
        initialize();
        
        try
        {
            // The cache is keyed only by instance id. A later call with another model id or deploy
            // version for the same instance returns the first cached result.
            if(MonitorUtil.useCache() && cachedWSInstanceSteps.containsKey(instanceId))
    		{
            	//return cached WS
            	return cachedWSInstanceSteps.get(instanceId);
    		}
            
            boolean analenabled = false;
            IProcessContainer pc = Model.getCOM();
            IProcess proc = pc.getProcessById(modelId, deployVersion);
            if (proc != null)
                analenabled = proc.getTrackingEnabled();
            
            //Collect data from all inner processes
        	BasicList firstTimes = null;
        	BasicList firstTimesLoop = null;
        	Table stepStatus = null;
        	Table subProcTable = null;
        	Table stepInfo = null;
        	BasicList bl = null;
        	BasicList loopIt = null;
        	Collection<String> instances = new ArrayList<String>();
        	instances.add(instanceId);
        	// The list holds the top instance first, then each subprocess instance followed
        	// directly by its own descendants, depth first.
        	instances = getNestedSubprocInstances(instanceId, instances, locale);
        	for (String instId : instances)
        	{
	            BasicList firstTimes_temp = _pa.getWSStepsFirstTime(instId, locale);
	            BasicList bl_temp = _pa.getWSInstanceSteps(instId, modelId, deployVersion, locale);
	            // The subprocess table is read for each instance, so subProcTable covers links
	            // from every level of nesting.
	            Table subProcTable_temp = getSubprocessInstanceInfo(deployVersion, instId, com.wm.app.b2b.server.Service.getUser());
	            BasicList loopIt_temp = _pa.getWSInstanceLoopDetails(instId, locale);
	            BasicList firstTimesLoop_temp = _pa.getWSStepLoopsFirstTime(instId, locale);
	            
	            //Append all data to get the result
	            if (firstTimes == null)
	            	firstTimes = firstTimes_temp;
	            else
	            	firstTimes.append(firstTimes_temp);
	            
	            if (bl == null)
	            	bl = bl_temp;
	            else
	            	bl.append(bl_temp);
	            
	            if (subProcTable == null)
	            	subProcTable = subProcTable_temp;
	            else
	            	subProcTable.appendRows(subProcTable_temp.getValues());
	            
	            if (firstTimesLoop == null)
	            	firstTimesLoop = firstTimesLoop_temp;
	            else
	            	firstTimesLoop.append(firstTimesLoop_temp);
	            
	            if (loopIt == null)
	            	loopIt = loopIt_temp;
	            else
	            	loopIt.append(loopIt_temp);
        	}
            
            // Everything above is gathered before filtering, so an empty result still makes one
            // query per instance.
            bl = filterSteps(bl);
            if (bl == null || bl.getRowCount() == 0)
            {
                if (MonitorUtil.useCache())
                {
                	// On an empty result, stepInfo is still null, so null is cached and returned.
                	cachedWSInstanceSteps.put(instanceId, stepInfo);
                }
                return stepInfo;
            }

            String cols[] = {"stepName","stepId","stepIteration","instanceId","instanceIteration","startTime","startTimeString","endTime","endTimeString",
                "status","statusDecode","pipelineFlag","stepModelId","modelId","analysisEnabled","subprocessModelId",
                "subprocessInstanceId", "subprocessDeployVersion", "subprocessStepId",
                "subprocessModelName","loopIteration", "inlineStepId", "type", "parentInstanceId", "parentInstanceIteration",
                "parentStepId", "parentStepIteration", "parentLoopIteration", "subprocessKey"};

            stepStatus = new Table(cols);
            stepInfo = new Table(cols);
            // Starts at -1 so that after the first addRow it indexes row 0.
            int stepInfoRowNum = -1;
            
            while (bl.next())
            {
                Object[] row = bl.getRow();
                Values v = new Values();
                String stepId = (String)row[bl.getIndex("STEPID")];
                int stepIteration = (Integer)row[bl.getIndex("STEPITERATION")];
                int type = (Integer)row[bl.getIndex("TYPE")];
                String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];

                v.put("stepName", (String)row[bl.getIndex("STEPLABEL")]);
                v.put("stepId", stepId);
                v.put("stepIteration", (Integer)row[bl.getIndex("STEPITERATION")]);
                v.put("instanceId", (String)row[bl.getIndex("INSTANCEID")]);
                v.put("instanceIteration", (Integer)row[bl.getIndex("INSTANCEITERATION")]);
                v.put("startTime", (Long)row[bl.getIndex("FIRSTTIME")]);
                v.put("startTimeString", (String)row[bl.getIndex("FIRSTTIMESTRING")]);
                v.put("endTime", (Long)row[bl.getIndex("LASTTIME")]);
                v.put("endTimeString", (String)row[bl.getIndex("LASTTIMESTRING")]);
                v.put("status", (Integer)row[bl.getIndex("STATUS")]);
                v.put("statusDecode", (String)row[bl.getIndex("STATUSDECODE")]);
                v.put("pipelineFlag", (Integer)row[bl.getIndex("PIPELINEFLAG")]);
                v.put("stepModelId", (String)row[bl.getIndex("STEPID")]);
                v.put("modelId", modelId);
                // analysisEnabled is the same for every row. It is false when the model and
                // version are not found.
                v.put("analysisEnabled", new Boolean(analenabled));
                v.put("inlineStepId", (String)row[bl.getIndex("INLINESTEPID")]);
                v.put("type", (Integer)row[bl.getIndex("TYPE")]);
                v.put("parentInstanceId", (String)row[bl.getIndex("PARENTINSTANCEID")]);
                v.put("parentInstanceIteration", (Integer)row[bl.getIndex("PARENTINSTANCEITERATION")]);
                v.put("parentStepId", (String)row[bl.getIndex("PARENTSTEPID")]);
                v.put("parentStepIteration", (String)row[bl.getIndex("PARENTSTEPITERATION")]);
                v.put("parentLoopIteration", (String)row[bl.getIndex("PARENTLOOPITERATION")]);
                // Every row starts with loopIteration 0, which marks the step's base row. Per-loop
                // rows carry the iteration number.
                v.put("loopIteration", new Integer(0));

                Long endTime =(Long)v.get("endTime");
                stepId = (String)v.get("stepId");
                Integer stepIter = (Integer)v.get("stepIteration");
                Integer iiter = (Integer)v.get("instanceIteration");
                Integer status = (Integer) v.get("status");
                String statusDecode =(String) v.get("statusDecode");
                int startIndex = 0;
                boolean update = false;
                for (int i = startIndex; i<stepStatus.getRowCount(); i++ )
                {
                    Values stepRow = stepStatus.getRow(i);
                    Long endTime2 = (Long) stepRow.get("endTime");
                    // endTime is unboxed from the row, so a row with a null LASTTIME throws here
                    // when stepStatus already has rows.
                    if (endTime.equals(endTime2))
                    {
                        String stepId2 = (String)stepRow.get("stepId");
                        Integer stepIter2 = (Integer) stepRow.get("stepIteration");
                        Integer iiter2 = (Integer) stepRow.get("instanceIteration");
                        if (stepId.equals(stepId2) && stepIter.equals(stepIter2) && iiter.equals(iiter2))
                        {
                            Integer status2 = (Integer)stepRow.get("status");
                            // Only a row whose status is 4096 or 1 takes the status of a later row
                            // with the same end time, step, step iteration and instance iteration.
                            // Otherwise both rows are kept in stepStatus.
                            if (status2.intValue() == 4096 ||
                                status2.intValue() == 1)
                            {
                                stepRow.put("status", status);
                                stepRow.put("statusDecode", statusDecode);
                                stepStatus.updateRow(i, stepRow);
                                update = true;
                                // startIndex is local to this row's pass and is reset to 0 for the
                                // next row, so each search scans stepStatus from the start.
                                startIndex = i;
                                break;
                            }
                        }
                    }                    
                }
                if (!update)
                {
                    stepStatus.addRow(v);
                }

                stepInfo.addRow(v);
                stepInfoRowNum++;

                if (subProcTable != null)
                {
                    for (Values spVal : subProcTable.getValues())
                    {
                        boolean childInfoAdded = false;
                        Values v_sb = new Values();
                        // v_sb refers to the same Values object as v, not to a copy, so the puts
                        // below also change v and the row already added to stepInfo for this step.
                        v_sb = v;
                        String sbStepId = spVal.getString("stepId");
                        int sbStepIter = spVal.getInt("stepIteration");
                        int sbParentIIter = spVal.getInt("parentInstanceIteration");
                        String sbParentInstId = spVal.getString("parentInstanceId");
                        String sbSubprocessKey = spVal.getString("subprocessKey");
                        // A subprocess row belongs to this step only if step id, step iteration,
                        // parent instance iteration and parent instance id all match.
                        if (stepId == null || !stepId.equals(sbStepId) || sbStepIter != stepIteration ||
                        	iiter.intValue() != sbParentIIter || !stepInstanceId.equals(sbParentInstId))
                        {
                        	continue; // there is no matching step in the parent instance
                        }
                        //else we had a hit
                        int sbLoopIter = spVal.getInt("loopIteration");
                        String sbModelId = spVal.getString("modelId");
                        String sbInstId = spVal.getString("instanceId");
                        String sbModelName = spVal.getString("modelName");
                        int sbDeployVersion = spVal.getInt("deployVersion");
                        v_sb.put("subprocessModelId", sbModelId);
                        v_sb.put("subprocessInstanceId", sbInstId);
                        v_sb.put("subprocessDeployVersion", new Integer(sbDeployVersion));
                        v_sb.put("subprocessStepId", sbStepId);
                        v_sb.put("subprocessModelName", sbModelName);
                        v_sb.put("subprocessKey", sbSubprocessKey);
                        if (loopIt != null && loopIt.getRowCount() != 0)
                        {
                            // The loop cursor is shared by every step and subprocess row, so it is
                            // rewound before each scan. Without this rewind, later scans would
                            // start at the end and find nothing.
                            loopIt.beforeFirst();
                            while( loopIt.next() )
                            {
                                Object[] lRow = loopIt.getRow();
                                String lStepId = (String)lRow[loopIt.getIndex("STEPID")];
                                String lInstanceId = (String)lRow[loopIt.getIndex("INSTANCEID")];
                                int lStepIteration = (Integer)lRow[loopIt.getIndex("STEPITERATION")];
                                // LOOPITERATION comes back as a String and is parsed here, so a
                                // non-numeric value throws NumberFormatException, which the outer
                                // catch turns into a MonitorException.
                                int stepLoopIter = new Integer((String)lRow[loopIt.getIndex("LOOPITERATION")]);
                                int lIIter = (Integer)lRow[loopIt.getIndex("INSTANCEITERATION")];
                                if (lStepId.equals(sbStepId) && sbStepIter == lStepIteration &&
                                	sbLoopIter ==  stepLoopIter && lInstanceId.equals(stepInstanceId) && 
                                	iiter.intValue() == lIIter)
                                {
                                    v_sb.put("loopIteration", new Integer(stepLoopIter));
                                    v_sb.put("endTime", (Long)lRow[loopIt.getIndex("LASTTIME")]);
                                    v_sb.put("endTimeString", (String)lRow[loopIt.getIndex("LASTTIMESTRING")]);
                                    stepInfo.addRow(v_sb);
                                    stepInfoRowNum++;
                                    childInfoAdded = true;
                                    break;
                                }
                            }
                        }
                        if (!childInfoAdded)
                        {
                            //setting subprocess information on container step
                        	if (sbSubprocessKey != null && sbSubprocessKey.equals("_MULTIPLE_"))
                        	{
                        		stepInfo.addRow(v_sb);
                                stepInfoRowNum++;
                                childInfoAdded = true;
                        	}
                        	else
                        		stepInfo.updateRow(stepInfoRowNum, v_sb);
                        }
                    }
                }
                // set loopIteration
                if (loopIt != null && loopIt.getRowCount() != 0 && type != 3)
                {
                    loopIt.beforeFirst();
                    while( loopIt.next() )
                    {
                        Object[] lRow = loopIt.getRow();
                        String lStepId = (String)lRow[loopIt.getIndex("STEPID")];
                        String lInstanceId = (String)lRow[loopIt.getIndex("INSTANCEID")];
                        int lStepIteration = (Integer)lRow[loopIt.getIndex("STEPITERATION")];
                        int stepLoopIter = new Integer((String)lRow[loopIt.getIndex("LOOPITERATION")]);
                        int lIIter = (Integer)lRow[loopIt.getIndex("INSTANCEITERATION")];
                        if (lStepId.equals(stepId) && stepIter.intValue() == lStepIteration &&
                        	lInstanceId.equals(stepInstanceId) && stepLoopIter > 0 && iiter.intValue() == lIIter)
                        {
                            Values v1 = new Values();
                            // v1 is the same object as v, so each matching loop row changes the
                            // loopIteration and endTime of the rows already added from v.
                            v1 = v;
                            v1.put("loopIteration", new Integer(stepLoopIter));
                            v1.put("endTime", (Long)lRow[loopIt.getIndex("LASTTIME")]);
                            v1.put("endTimeString", (String)lRow[loopIt.getIndex("LASTTIMESTRING")]);
                            stepInfo.addRow(v1);
                            stepInfoRowNum++;
                        }
                    }
                }

                Debug.logDebugPlus(4,63,119);
            }
            // Start times are filled in after all rows exist, so that every stepInfo row for the
            // same instance, step and both iterations gets the first audit time, including
            // per-loop rows.
            if( firstTimes != null && firstTimes.getRowCount() > 0)
            {
                while(firstTimes.next())
                {
                    Object[] row = firstTimes.getRow();
                    String instId = (String)row[firstTimes.getIndex("INSTANCEID")];
                    String stepId = (String)row[firstTimes.getIndex("STEPID")];
                    Integer stepIter = (Integer)row[firstTimes.getIndex("STEPITERATION")];
                    Integer iiter = (Integer)row[firstTimes.getIndex("INSTANCEITERATION")];
                    for (int i = 0; i < stepInfo.getRowCount(); i++)
                    {
                        Values stepRow = stepInfo.getRow(i);
                        String instId2 = (String)stepRow.get("instanceId");
                        String stepId2 = (String)stepRow.get("stepId");
                        Integer stepIter2 = (Integer)stepRow.get("stepIteration");
                        Integer iiter2 = (Integer)stepRow.get("instanceIteration");
                        if (instId.equals(instId2) && stepId.equals(stepId2) && stepIter.equals(stepIter2) && iiter.equals(iiter2))
                        {
                            stepRow.put("startTime", (Long)row[firstTimes.getIndex("AUDITTIMESTAMP")]);
                            stepRow.put("startTimeString", (String)row[firstTimes.getIndex("AUDITTIMESTRING")]);
                            stepInfo.updateRow(i, stepRow);
                        }
                    }
                }
            }
            //update loop start times
            if (firstTimesLoop != null && firstTimesLoop.getRowCount() > 0)
            {
                while(firstTimesLoop.next())
                {
                    Object[] row = firstTimesLoop.getRow();
                    String instId = (String)row[firstTimesLoop.getIndex("INSTANCEID")];
                    String stepId = (String)row[firstTimesLoop.getIndex("STEPID")];
                    Integer stepIter = (Integer)row[firstTimesLoop.getIndex("STEPITERATION")];
                    Integer iiter = (Integer)row[firstTimesLoop.getIndex("INSTANCEITERATION")];
                    Integer loopIter = new Integer((String) row[firstTimesLoop.getIndex("LOOPITERATION")]);
                    for (int i = 0; i < stepInfo.getRowCount(); i++)
                    {
                        Values stepRow = stepInfo.getRow(i);
                        String instId2 = (String)stepRow.get("instanceId");
                        String stepId2 = (String)stepRow.get("stepId");
                        Integer stepIter2 = (Integer)stepRow.get("stepIteration");
                        Integer iiter2 = (Integer)stepRow.get("instanceIteration");
                        Integer loopIter2 = (Integer)stepRow.get("loopIteration");
                        // Only loop rows (loopIteration above 0) take loop start times. The step's
                        // base row, with loopIteration 0, keeps the start time set above.
                        if (instId.equals(instId2) && stepId.equals(stepId2) && stepIter.equals(stepIter2) &&
                        	iiter.equals(iiter2) && loopIter.equals(loopIter2) && loopIter.intValue() > 0)
                        {
                            stepRow.put("startTime", (Long)row[firstTimesLoop.getIndex("AUDITTIMESTAMP")]);
                            stepRow.put("startTimeString", (String)row[firstTimesLoop.getIndex("AUDITTIMESTRING")]);
                            stepInfo.updateRow(i, stepRow);
                        }
                    }
                }
            }
            if (MonitorUtil.useCache())
            {
            	cachedWSInstanceSteps.put(instanceId, stepInfo); // cache the current WS info
            }
            return stepInfo;
        }
        catch (Exception e)
        {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4,4,119,Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
        }
    }

}
