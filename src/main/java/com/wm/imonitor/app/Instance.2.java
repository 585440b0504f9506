package com.wm.imonitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.wm.app.dbo.model.definition.ModelDef;
import com.wm.app.dbo.model.definition.RunnableStep;
import com.wm.imonitor.IInstance;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.constants.QueryConstants;
import com.wm.monitor.constants.StatusConstants;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Values;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Instance implements IInstance, QueryConstants, TableConstants, Constants, StatusConstants {
    private static ProcessAccess _pa = null;

    private static RuntimeRepo _runtimeRepo;

    private static String GET_MODEL_VERSION_QUERY = "SELECT MODELVERSION FROM PRA_PROCESS WHERE INSTANCEID=?";

    /**
     * Returns the modelVersion of the instance specified by the instanceId.
     * Returns "" in case of an error to allow calling classes to use backup
     * methods if necessary.
     */
    public static String getInstanceModelVersion(String instanceId) {
        List steps = new ArrayList();
        ISPreparedStatement ps = null;
        String v="";
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), GET_MODEL_VERSION_QUERY);
            ps.setString(1, instanceId);
            ResultSet rs1 = ps.executeQuery();
            Debug.logDebugPlus(4, 0, 120,
                    "Results = " + rs1);
            if (rs1.next()) {
             v = rs1.getString("MODELVERSION");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null && !ps.isClosed())
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Returning from finally swallows any exception thrown in the try, not only
            // SQLException, so callers only ever get "" (no row, or any failure) or the stored
            // version, never an exception.
            return v;
        }
    }

    private static String ERRORS_QUERY = "SELECT DISTINCT PE.ROOTINSTANCEID, PE.INSTANCEID, PE.INSTANCEITERATION, "
            + " PE.STEPID, PE.STEPITERATION, PE.SERVERID, PE.SERVICENAME, PE.ERRORMESSAGE, PE.ERRORSTACKTRACE, "
            + " PE.AUDITTIMESTAMP, P.AUDITTIMESTAMP AUDITTIMESTRING, "
            + " PE.STEPID AS STEPLABEL FROM PRA_PROCESS_RECENT P, PRA_ERROR PE "
            + " WHERE PE.ROOTINSTANCEID = ? AND "
            + " PE.INSTANCEID = P.INSTANCEID ";

    public static com.wm.util.Table getInstanceErrors(String instanceId) {
        com.wm.util.Table processErrors = null;
        ISPreparedStatement ps = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), ERRORS_QUERY);
            ps.setString(1, instanceId);
            ResultSet rs = ps.executeQuery();
            Debug.logDebugPlus(4, 0, 120,
                    "Results = " + rs);
            BasicList bl = new BasicList(rs);
            if (bl != null && bl.getRowCount() != 0) {
                processErrors = new com.wm.util.Table(bl.getFields());
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String stepid = (String) row[bl.getIndex("STEPID")];
                    // getStepNames is called for every row with no caching, so one lookup runs per
                    // error row even when many rows share an instance.
                    Map stepNames = getStepNames((String) row[bl
                            .getIndex("INSTANCEID")]);
                    String stepName = null;
                    if (stepid != null && !stepid.equals("")) {
                    }
                    // Step names are looked up once per error row from that row's own INSTANCEID,
                    // since errors under one root can come from different nested instances; an
                    // unknown step id leaves STEPLABEL holding the raw step id.
                    stepName = (String) stepNames.get(stepid);
                    if (stepName != null && !stepName.equals("")) {
                        row[bl.getIndex("STEPLABEL")] = stepName;
                    }
                    processErrors.addRow(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null && !ps.isClosed())
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Returning from finally discards any exception raised in the try; null means no error
            // rows, a query failure or any other exception, and callers cannot tell these apart.
            return processErrors;
        }
    }

    public static com.wm.util.Table getInstanceControl(String instanceId,
            Map names) {
        Map steps = new HashMap();
        com.wm.util.Table processControl = null;
        String query = "SELECT AUDITTIMESTAMP, INSERTTIMESTAMP, SERVERID, ROOTINSTANCEID, INSTANCEID, "
                + "STEPID, STEPID AS STEPNAME, STEPITERATION, ACTION, USERNAME, DESCRIPTION "
                + "FROM PRA_PROCESS_ACTION WHERE ROOTINSTANCEID=?";
        ISPreparedStatement ps = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query);
            ps.setString(1, instanceId);
            ResultSet rs = ps.executeQuery();
            Debug.logDebugPlus(4, 0, 120,
                    "Results = " + rs);
            BasicList bl = new BasicList(rs);
            if (bl != null && bl.getRowCount() != 0) {
                processControl = new com.wm.util.Table(bl.getFields());
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String stepid = (String) row[bl.getIndex("STEPID")];
                    // ACTION must be a non-null Integer; a null in that column fails here with a
                    // NullPointerException.
                    int action = ((Integer) row[bl.getIndex("ACTION")])
                            .intValue();
                    if (stepid != null && !stepid.equals("")) {
                        String name = (String) names.get(stepid);
                        // process-level actions keep the step id instead of the step name
                        if (name != null && !name.equals("")
                                && action != 101
                                && action != 103
                                && action != 105
                                && action != 112
                                && action != 102) {
                            row[bl.getIndex("STEPNAME")] = name;
                        }
                    }
                    processControl.addRow(row);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null && !ps.isClosed())
                    ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // As in getInstanceErrors, the return inside finally swallows every exception, so null
            // covers both no actions and any failure.
            return processControl;
        }
    }

    private static boolean isTrackingEnabled(String modelId, int deployVersion)
            throws MonitorException {
        boolean enabled = false;
        IProcessContainer pc = Model.getCOM();
        // A model id and deploy version with no deployed process count as tracking disabled
        // instead of an error.
        IProcess proc = pc.getProcessById(modelId, deployVersion);
        if (proc != null) {
            enabled = proc.getTrackingEnabled();
        }
        return enabled;
    }

    /**
     * The first non-null list becomes the running result and later lists are appended to it, so
     * the list passed first is itself modified.
     */
    private static BasicList setList(BasicList b1, BasicList b2) {
        if (b1 == null) {
            b1 = b2;
        } else {
            b1.append(b2);
        }
        return b1;
    }

    private static Object getObjectFromRow(BasicList bl, Object[] row,
            String key) {
        return row[bl.getIndex(key)];
    }

    private static SubprocessInfo getSubprocessInfo(String instanceId,
            String modelId, int deployVersion, Locale locale) throws Exception {
        initialize();
        BasicList firstTimes = null;
        BasicList firstTimesLoop = null;
        BasicList loopIt = null;
        com.wm.util.Table subProcTable = null;
        BasicList bl = null;
        Collection<String> instances = new ArrayList<String>();
        instances.add(instanceId);
        // The list starts with the root instance, and getNestedSubProcInstances is given it to
        // extend with nested subprocess instances, so each loop pass below merges one instance's
        // lists into the totals.
        instances = InstanceUtil.getNestedSubProcInstances(instanceId,
                instances);
        for (String instId : instances) {
            BasicList firstTimes_temp = _pa.getWSStepsFirstTime(instId, locale);
            BasicList bl_temp = getAllSteps(instId, modelId, deployVersion,
                    locale);
            com.wm.util.Table subProcTable_temp = getSubprocessInstanceInfo(instId);
            BasicList loopIt_temp = _pa.getWSInstanceLoopDetails(instId,
                    locale);
            BasicList firstTimesLoop_temp = _pa.getWSStepLoopsFirstTime(instId,
                    locale);

            firstTimes = setList(firstTimes, firstTimes_temp);
            bl = setList(bl, bl_temp);
            if (subProcTable == null) {
                subProcTable = subProcTable_temp;
            } else {
                // Only the first table is kept and later ones are appended to it; if the first
                // instance gives a null table, the next pass throws a NullPointerException.
                subProcTable.appendRows(subProcTable_temp.getValues());
            }
            firstTimesLoop = setList(firstTimesLoop, firstTimesLoop_temp);
            loopIt = setList(loopIt, loopIt_temp);
        }
        SubprocessInfo info = new SubprocessInfo();
        info.setFirstTimes(firstTimes);
        info.setFirstTimesLoop(firstTimesLoop);
        info.setLoopIt(loopIt);
        info.setSubProcTable(subProcTable);
        info.setList(bl);
        return info;
    }

    private static SubprocessInfo getSubprocessInfoNewRepo(String instanceId,
            String modelId, String modelVersion, Locale locale)
            throws Exception {
        initialize();
        com.wm.util.Table subProcTable = null;
        Collection<String> instances = new ArrayList<String>();
        instances.add(instanceId);
        instances = InstanceUtil.getNestedSubProcInstances(instanceId,
                instances);

        // Step, loop and first-time lists here cover only the root instance; only the subprocess
        // table is gathered across all nested instances.
        String instId = instanceId;

        InstanceStepsUtil util = new InstanceStepsUtil();
        BasicList firstTimes = util.getStepsFirstTime(instId, locale);
        BasicList bl = getAllStepsRepo(instId, modelId, modelVersion, locale);
        BasicList loopIt = util.getInstanceLoopDetails(instId, locale);
        BasicList firstTimesLoop = util.getStepLoopsFirstTime(instId, locale);
        for (String iId : instances) {
            com.wm.util.Table subProcTable_temp = getSubprocessInstanceInfoNewRepo(
                    iId, modelVersion);
            if (subProcTable == null) {
                subProcTable = subProcTable_temp;
            } else {
                subProcTable.appendRows(subProcTable_temp.getValues());
            }
        }
        SubprocessInfo info = new SubprocessInfo();
        info.setFirstTimes(firstTimes);
        info.setFirstTimesLoop(firstTimesLoop);
        info.setLoopIt(loopIt);
        info.setSubProcTable(subProcTable);
        info.setList(bl);
        return info;
    }

    private static void getStepRowRepo(Values v, Object[] row, BasicList bl,
            String stepId, String modelId, String modelVersion)
            throws MonitorException {
        ModelDef modelDef = _runtimeRepo.getModelDef(modelId,
                (String) getObjectFromRow(bl, row, "MODELVERSION"));
        // The model definition is picked by each row's MODELVERSION, not the modelVersion
        // argument, so rows of one instance can take labels from different versions; a step id
        // missing from that definition throws a NullPointerException.
        String stepLabel = ((RunnableStep) modelDef.getStep(stepId)).getLabel();
        v.put("stepName", stepLabel);
        v.put("stepId", stepId);
        v.put("stepIteration", (Integer) getObjectFromRow(bl, row,
                "STEPITERATION"));
        v.put("instanceId", (String) getObjectFromRow(bl, row, "INSTANCEID"));
        v.put("instanceIteration", (Integer) getObjectFromRow(bl, row,
                "INSTANCEITERATION"));
        v.put("startTime", (Long) getObjectFromRow(bl, row, "FIRSTTIME"));
        v.put("startTimeString", (String) getObjectFromRow(bl, row,
                "FIRSTTIMESTRING"));
        v.put("endTime", (Long) getObjectFromRow(bl, row, "LASTTIME"));
        v.put("endTimeString", (String) getObjectFromRow(bl, row,
                "LASTTIMESTRING"));
        v.put("status", (Integer) getObjectFromRow(bl, row, "STATUS"));
        v.put("statusDecode", (String) getObjectFromRow(bl, row, "STATUSDECODE"));
        v.put("pipelineFlag", (Integer) getObjectFromRow(bl, row, "PIPELINEFLAG"));
        v.put("stepModelId", (String) getObjectFromRow(bl, row, "STEPID"));
        v.put("modelId", modelId);
        v.put("analysisEnabled", new Boolean(true));
        v.put("inlineStepId", (String) getObjectFromRow(bl, row, "INLINESTEPID"));
        v.put("type", (Integer) getObjectFromRow(bl, row, "TYPE"));
        v.put("parentInstanceId", (String) getObjectFromRow(bl, row,
                "PARENTINSTANCEID"));
        v.put("parentInstanceIteration", (Integer) getObjectFromRow(bl, row,
                "PARENTINSTANCEITERATION"));
        v.put("parentStepId", (String) getObjectFromRow(bl, row, "PARENTSTEPID"));
        // PARENTSTEPITERATION and PARENTLOOPITERATION are cast to String while the other
        // iterations are Integer, so a column type change here fails with ClassCastException.
        v.put("parentStepIteration", (String) getObjectFromRow(bl, row,
                "PARENTSTEPITERATION"));
        v.put("parentLoopIteration", (String) getObjectFromRow(bl, row,
                "PARENTLOOPITERATION"));
        // loopIteration always starts at 0 here; addSubProcessLoopInfo sets the real value when a
        // loop row matches.
        v.put("loopIteration", new Integer(0));
        v.put("externalId", (String) getObjectFromRow(bl, row, "EXTERNALID"));
        v.put("component", (String) getObjectFromRow(bl, row, "COMPONENT"));
        v.put("modelVersion", (String) getObjectFromRow(bl, row, "MODELVERSION"));
    }

    private static void getStepRow(Values v, Object[] row, BasicList bl,
            String stepId, String modelId, int deployVersion)
            throws MonitorException {
        // Unlike getStepRowRepo, the step name comes from the STEPLABEL column rather than the
        // runtime repository.
        v.put("stepName", (String) getObjectFromRow(bl, row, "STEPLABEL"));
        v.put("stepId", stepId);
        v.put("stepIteration", (Integer) getObjectFromRow(bl, row,
                "STEPITERATION"));
        v.put("instanceId", (String) getObjectFromRow(bl, row, "INSTANCEID"));
        v.put("instanceIteration", (Integer) getObjectFromRow(bl, row,
                "INSTANCEITERATION"));
        v.put("startTime", (Long) getObjectFromRow(bl, row, "FIRSTTIME"));
        v.put("startTimeString", (String) getObjectFromRow(bl, row,
                "FIRSTTIMESTRING"));
        v.put("endTime", (Long) getObjectFromRow(bl, row, "LASTTIME"));
        v.put("endTimeString", (String) getObjectFromRow(bl, row,
                "LASTTIMESTRING"));
        v.put("status", (Integer) getObjectFromRow(bl, row, "STATUS"));
        v.put("statusDecode", (String) getObjectFromRow(bl, row, "STATUSDECODE"));
        v.put("pipelineFlag", (Integer) getObjectFromRow(bl, row, "PIPELINEFLAG"));
        v.put("stepModelId", (String) getObjectFromRow(bl, row, "STEPID"));
        v.put("modelId", modelId);
        v.put("analysisEnabled", new Boolean(true));
        v.put("inlineStepId", (String) getObjectFromRow(bl, row, "INLINESTEPID"));
        v.put("type", (Integer) getObjectFromRow(bl, row, "TYPE"));
        v.put("parentInstanceId", (String) getObjectFromRow(bl, row,
                "PARENTINSTANCEID"));
        v.put("parentInstanceIteration", (Integer) getObjectFromRow(bl, row,
                "PARENTINSTANCEITERATION"));
        v.put("parentStepId", (String) getObjectFromRow(bl, row, "PARENTSTEPID"));
        v.put("parentStepIteration", (String) getObjectFromRow(bl, row,
                "PARENTSTEPITERATION"));
        v.put("parentLoopIteration", (String) getObjectFromRow(bl, row,
                "PARENTLOOPITERATION"));
        v.put("loopIteration", new Integer(0));
        v.put("externalId", (String) getObjectFromRow(bl, row, "EXTERNALID"));
        v.put("component", (String) getObjectFromRow(bl, row, "COMPONENT"));
        v.put("modelVersion", (String) getObjectFromRow(bl, row, "MODELVERSION"));
    }

    /**
     * The stepId parameter is replaced at once by the value stored in v, so the argument passed in
     * is never used.
     */
    private static void checkDuplicateRows(String stepId, Values v,
            com.wm.util.Table stepStatus, com.wm.util.Table stepInfo) {
        Long endTime = (Long) v.get("endTime");
        stepId = (String) v.get("stepId");
        Integer stepIter = (Integer) v.get("stepIteration");
        Integer iiter = (Integer) v.get("instanceIteration");
        Integer status = (Integer) v.get("status");
        String statusDecode = (String) v.get("statusDecode");
        boolean update = false;
        Values stepRow;
        Long endTime2;
        String stepId2;
        Integer stepIter2;
        Integer iiter2;
        int startIndex = 0;
        // The first row with the same endTime, stepId, stepIteration and instanceIteration whose
        // status is 4096 or 1 takes over the new status; otherwise v becomes a new row. v is
        // always added to stepInfo, so stepInfo keeps every row while stepStatus keeps one per
        // match.
        for (int i = startIndex; i < stepStatus.getRowCount(); i++) {
            stepRow = stepStatus.getRow(i);
            endTime2 = (Long) stepRow.get("endTime");
            // endTime is unboxed from v, so a row with no end time throws a NullPointerException
            // here; equals also treats a null endTime2 as no match.
            if (endTime.equals(endTime2)) {
                stepId2 = (String) stepRow.get("stepId");
                stepIter2 = (Integer) stepRow.get("stepIteration");
                iiter2 = (Integer) stepRow.get("instanceIteration");
                if (stepId.equals(stepId2) && stepIter.equals(stepIter2)
                        && iiter.equals(iiter2)) {
                    Integer status2 = (Integer) stepRow.get("status");
                    if (status2.intValue() == 4096
                            || status2.intValue() == 1) {
                        stepRow.put("status", status);
                        stepRow.put("statusDecode", statusDecode);
                        stepStatus.updateRow(i, stepRow);
                        update = true;
                        startIndex = i;
                        break;
                    }
                }
            }
        }
        if (!update) {
            stepStatus.addRow(v);
        }
        stepInfo.addRow(v);
    }

    /**
     * Adds the subprocess information, including the loop iterations, of the
     * given step to the table storing the information for all the steps.
     *
     * @return the updated row number in stepInfo
     */
    private static int addSubProcessLoopInfo(String stepId,
            String stepInstanceId, int iiter, int stepIter, BasicList loopIt,
            com.wm.util.Table subProcTable, com.wm.util.Table stepInfo,
            Values v, int stepInfoRowNum, Map<String, List<String>> caSteps) {
        if (subProcTable == null)
            return stepInfoRowNum;
        Map<String, Integer> dynProcStatuses = null;
        List<String> iids = caSteps.get(stepId);
        if (iids != null && iids.size() > 0) {
            InstanceStepsUtil util = new InstanceStepsUtil();
            dynProcStatuses = util.getSubProcessStatuses(iids);
        }

        Values v_sb;
        // cloneV is copied before the loop, so the parent row inserted below has v's values as
        // they were on entry, not the subprocess fields written into v later.
        Values cloneV = (Values) v.clone();
        boolean addedParentStep = false;
        int firstOne = 0;
        for (Values spVal : subProcTable.getValues()) {
            boolean childInfoAdded = false;
            v_sb = new Values();
            // v_sb is the same object as v, so every put below changes the caller's row too, and
            // each later matching subprocess entry overwrites the one before.
            v_sb = v;

            String sbStepId = spVal.getString("stepId");
            int sbStepIter = spVal.getInt("stepIteration");
            int sbParentIIter = spVal.getInt("parentInstanceIteration");
            String sbParentInstId = spVal.getString("parentInstanceId");
            String sbInstId = spVal.getString("instanceId");
            if (stepId != null && stepId.equals(sbStepId)
                    && sbStepIter == stepIter && iiter == sbParentIIter
                    && stepInstanceId.equals(sbParentInstId)) {
                int sbLoopIter = spVal.getInt("loopIteration");
                String sbModelId = spVal.getString("modelId");
                sbInstId = spVal.getString("instanceId");
                String sbModelName = spVal.getString("modelName");
                int sbDeployVersion = spVal.getInt("deployVersion");
                int v_loopIter = 0;
                String v_stepId = "";
                v_sb.put("subprocessModelId", sbModelId);
                v_sb.put("subprocessInstanceId", sbInstId);
                v_sb.put("subprocessDeployVersion", new Integer(sbDeployVersion));
                v_sb.put("subprocessStepId", sbStepId);
                v_sb.put("subprocessModelName", sbModelName);
                v_loopIter = v.getInt("parentLoopIteration");
                v_stepId = v.getString("parentStepId");
                // Loop iteration 0 with more than one instance id in caSteps marks a step that
                // starts several subprocesses. The first match inserts a type 15 parent row just
                // before the last stepInfo row; later matches add one child row each with that
                // subprocess's status.
                if (iids != null && iids.size() > 1 && sbLoopIter == 0) {
                    if (!addedParentStep) {
                        // dynProcStatuses is filled only when iids is non-empty, which this branch
                        // already needs; a sbInstId missing from the returned map throws a
                        // NullPointerException on unboxing.
                        int status = dynProcStatuses.get(sbInstId).intValue();
                        v_sb.put("status", status);
                        cloneV.put("type", 15);
                        stepInfo.insertRow(stepInfo.getRowCount() - 1, cloneV);
                        stepInfoRowNum += 1;
                        addedParentStep = true;
                    } else {
                        int status = dynProcStatuses.get(sbInstId).intValue();
                        v_sb.put("status", status);
                        stepInfo.addRow(v_sb);
                        stepInfoRowNum += 1;
                        childInfoAdded = true;
                    }
                }
                if (loopIt != null && loopIt.getRowCount() != 0) {
                    loopIt.beforeFirst();
                    while (loopIt.next()) {
                        Object[] lRow = loopIt.getRow();
                        String lStepId = (String) lRow[loopIt
                                .getIndex("STEPID")];
                        String lInstanceId = (String) lRow[loopIt
                                .getIndex("INSTANCEID")];
                        int lStepIteration = ((Integer) lRow[loopIt
                                .getIndex("STEPITERATION")]).intValue();
                        // LOOPITERATION comes back as a String and is parsed here; a non-numeric
                        // value throws NumberFormatException.
                        int stepLoopIter = (new Integer(
                                (String) lRow[loopIt.getIndex("LOOPITERATION")]))
                                .intValue();
                        int lIIter = ((Integer) lRow[loopIt
                                .getIndex("INSTANCEITERATION")]).intValue();
                        // A loop row matches on step id, step iteration and loop iteration of the
                        // subprocess entry, plus the parent's instance id and instance iteration.
                        // Only the first match is used, and it sets the loop iteration, end time
                        // and status on the row.
                        if (lStepId.equals(sbStepId)
                                && sbStepIter == lStepIteration
                                && sbLoopIter == stepLoopIter
                                && lInstanceId.equals(stepInstanceId)
                                && iiter == lIIter) {
                            v_sb.put("loopIteration", new Integer(stepLoopIter));
                            v_sb.put("endTime",
                                    (Long) lRow[loopIt.getIndex("LASTTIME")]);
                            v_sb.put("endTimeString",
                                    (String) lRow[loopIt
                                            .getIndex("LASTTIMESTRING")]);
                            v_sb.put("status",
                                    (Integer) lRow[loopIt.getIndex("STATUS")]);
                            stepInfo.addRow(v_sb);
                            stepInfoRowNum += 1;
                            childInfoAdded = true;
                            break;
                        }

                    }
                }
                // If no child row was added for this entry, the row at stepInfoRowNum is
                // overwritten with the subprocess fields instead, so the counter must still point
                // at the row for this step.
                if (!childInfoAdded)
                    stepInfo.updateRow(stepInfoRowNum, v_sb);
            }
        }
        return stepInfoRowNum;
    }

}
