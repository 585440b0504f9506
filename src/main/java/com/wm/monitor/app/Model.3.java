package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.query.StringQuery;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads process model definitions and their instance counts from the process audit tables for the
 * monitor UI.
 */
public class Model implements Constants, TableConstants, IModel {
    /**
     * Shared static access object for process data. It starts as null, and getAllModels calls
     * initialize() before using it.
     */
    public static ProcessAccess _pa;

    static {
        Model._pa = null;
    }

    /**
	 * This gets all the models this user has access to and the tracking/execution
	 * enabled flags for each.
	 */
    public static Table getAllModels(final String modelNameInput, final String modelId, final String description, final int enabled, final int tracking, final int type, final User user, final int maxRows) throws MonitorException {
        // t stays null unless the definitions lookup returns rows.
        Table t;
        try {
            // _pa is used without a null check below, so this initialize() call must come first. A
            // failure here is logged and rethrown as MonitorException before any query runs.
            initialize();
            t = null;
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {
            // A null or empty list from the definitions lookup is not an error. The method then
            // returns null, not an empty Table, so callers must check for null.
            BasicList bl = Model._pa.getModelDefinitions(modelNameInput, modelId, description, enabled, tracking, type, com.wm.app.b2b.server.Service.getLocale(), maxRows);
            if (bl != null && bl.getRowCount() > 0) {
                // Permission filtering runs before the loop, so rows the user may not see are
                // never checked against the model service below.
                bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));
                String[] cols = { "modelName", "modelId", "modelVersion", "modelType", "description", "createdBy", "processPath", "deploymentVersion", "executionEnabled", "trackingEnabled", "deploymentTime", "deploymentTimeString" };
                t = new Table(cols);
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String key = (String)row[bl.getIndex("PROCESSKEY")];
                    String label = (String)row[bl.getIndex("PROCESSLABEL")];
                    int tp = (int)row[bl.getIndex("TYPE")];
                    String mId = (String)row[bl.getIndex("PROCESSKEY")];
                    String mVer = (String)row[bl.getIndex("MODELVERSION")];
                    // Type 6 rows have their enabled flags overridden by the live state from the
                    // pub.dbo.model.admin list service rather than taken from the stored
                    // definition. This invokes the service once per type 6 row.
                    if (tp == 6) {
                        boolean notfound = true;
                        IData controlDBO = IDataFactory.create();
                        IData modelListIData = com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin", "list", controlDBO);
                        IDataCursor modelsCursor = modelListIData.getCursor();
                        // If the service output has no "Models" entry, the row keeps its stored
                        // ENABLED and TRACKINGENABLED values unchanged.
                        if (modelsCursor.first("Models")) {
                            IData[] models = (IData[])modelsCursor.getValue();
                            for (int i = 0; i < models.length && notfound; ++i) {
                                String projName = ValuesEmulator.getString(models[i], "ProjectName");
                                String modelName = ValuesEmulator.getString(models[i], "ModelName");
                                boolean active = ValuesEmulator.getBoolean(models[i], "Active");
                                String ver = ValuesEmulator.getString(models[i], "ModelVersion");
                                // A definition matches when its PROCESSKEY equals
                                // "ProjectName/ModelName" from the service and the versions are
                                // equal. For example, project "P" and model "M" match key "P/M".
                                if ((projName + "/" + modelName).equals(mId) && mVer.equals(ver)) {
                                    notfound = false;
                                    row[bl.getIndex("ENABLED")] = (active ? 1 : 0);
                                    break;
                                }
                            }
                            // A type 6 model that the service no longer lists is reported with
                            // both execution and tracking turned off.
                            if (notfound) {
                                row[bl.getIndex("ENABLED")] = 0;
                                row[bl.getIndex("TRACKINGENABLED")] = 0;
                            }
                        }
                    }
                    // The label is rewritten only after the flag handling, and the Object[] row is
                    // modified in place before it is copied into the Table.
                    row[bl.getIndex("PROCESSLABEL")] = DbUtil.getLabelString(key, label);
                    t.addRow(row);
                }
            }
            return t;
        } catch (Exception e2) {
            Debug.logError(910, 119, e2.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e2));
            throw new MonitorException(e2, PkgUtil.msg(910, e2.toString()));
        }
    }

    protected static ResultSet getAllModelsAggregate() throws MonitorException {
        // The first half of the UNION aggregates instances per PROCESSKEY from PRA_PROCESS_RECENT.
        // The second half adds definitions that have no recent instances, with all counts set to
        // 0. The status buckets are running (1), failed (4), completed (2, 1024) and other
        // (everything else), so the four counts add up to TOTALINSTANCES.
        StringQuery q = new StringQuery("(SELECT t2.PROCESSKEY,(SELECT DISTINCT t5.PROCESSLABEL FROM WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t2.PROCESSKEY) PROCESSLABEL, (SELECT MAX(t3.ENABLED) FROM WMPROCESSDEFINITION t3 WHERE t3.PROCESSKEY = t2.PROCESSKEY) ENABLED,(SELECT MAX(t3.TRACKINGENABLED) FROM WMPROCESSDEFINITION t3 WHERE t3.PROCESSKEY = t2.PROCESSKEY) TRACKINGENABLED, COUNT(t2.PROCESSKEY) TOTALINSTANCES,SUM(CASE WHEN t2.STATUS IN (1) THEN 1 ELSE 0 END) RUNNINGINSTANCES, SUM(CASE WHEN t2.STATUS = 4 THEN 1 ELSE 0 END) FAILEDINSTANCES, SUM(CASE WHEN t2.STATUS IN (2, 1024) THEN 1 ELSE 0 END) COMPLETEDINSTANCES, SUM(CASE WHEN t2.STATUS NOT IN(1, 2, 4, 1024) THEN 1 ELSE 0 END) OTHERINSTANCES FROM PRA_PROCESS_RECENT t2 GROUP BY t2.PROCESSKEY) UNION (SELECT DISTINCT t1.PROCESSKEY, t1.PROCESSLABEL, ( SELECT MAX(t5.ENABLED) FROM  WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t1.PROCESSKEY) ENABLED,(select MAX(t5.TRACKINGENABLED) FROM  WMPROCESSDEFINITION t5 WHERE t5.PROCESSKEY = t1.PROCESSKEY) TRACKINGENABLED,0 TOTALINSTANCES, 0 RUNNINGINSTANCES,0 FAILEDINSTANCES,0 COMPLETEDINSTANCES, 0 OTHERINSTANCES FROM WMPROCESSDEFINITION t1 WHERE t1.PROCESSKEY NOT IN (SELECT DISTINCT t2.PROCESSKEY FROM PRA_PROCESS_RECENT t2))");
        // The query has no parameters, so the full SQL text is logged as it is.
        Debug.logDebugPlus(4, 43, 119, "Model.getAllModelsAggregate: " + q.toString());
        ResultSet rs = null;
        try {
            rs = MonitorDbUtil.getResultSet(q.toString());
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return rs;
    }

    protected static ResultSet getAllModelsAggregateTree() throws MonitorException {
        StringQuery q = null;
        // Database type 5 for the ProcessAudit alias gets a form of the query with derived tables.
        // Every other type gets a WITH clause. Both forms select the same columns and must be
        // edited together.
        if (DbUtil.getDBTypeForAlias("ProcessAudit") == 5) {
            // Only the highest DEPLOYMENTVERSION of each PROCESSKEY and MODELVERSION pair is used,
            // and TYPE 5 definitions are left out. Instances are counted per model version.
            // Instances with HASPARENT 'Y' and PARENTSTEPTYPE 3 are not counted. Versions with no
            // recent instances come from the second half of the UNION with zero counts. Rows are
            // sorted by label.
            q = new StringQuery("SELECT distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,BB.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED, COUNT(BB.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN (BB.STATUS IN (1, 101, 105, 106)) THEN 1 ELSE 0 END) RUNNINGINSTANCES,  SUM(CASE WHEN BB.STATUS = 4 THEN 1 ELSE 0 END) FAILEDINSTANCES,SUM(CASE WHEN BB.STATUS IN (2, 1024, 102) THEN 1 ELSE 0 END) COMPLETEDINSTANCES,  SUM(CASE WHEN BB.STATUS NOT IN(1, 2, 4, 1024, 101, 106, 102) THEN 1 ELSE 0 END) OTHERINSTANCES, AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM (SELECT DISTINCT T21.PROCESSLABEL , T21.PROCESSKEY , T21.MODELVERSION , T21.TYPE , T21.DESCRIPTION ,  T21.CREATEDBY , T21.PROCESSPATH , T21.DEPLOYMENTVERSION , T21.ENABLED , T21.TRACKINGENABLED , T21.DEPLOYMENTTIME , T21.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP, T21.THRESHOLD_NUMBER,T21.THRESHOLD_SIZE_MB  FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE <> 5 AND T21.DEPLOYMENTVERSION = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY AND T21.MODELVERSION = T42.MODELVERSION )) AS AA, PRA_PROCESS_RECENT BB WHERE AA.PROCESSKEY = BB.PROCESSKEY  AND AA.MODELVERSION = BB.MODELVERSION  AND (BB.HASPARENT <> 'Y' OR BB.PARENTSTEPTYPE <> 3)  GROUP BY AA.PROCESSKEY,AA.PROCESSLABEL ,BB.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB   UNION  (SELECT  distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,AA.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED, 0 TOTALINSTANCES, 0 RUNNINGINSTANCES, 0 FAILEDINSTANCES,0 COMPLETEDINSTANCES, 0 OTHERINSTANCES,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM (SELECT DISTINCT T21.PROCESSLABEL , T21.PROCESSKEY , T21.MODELVERSION , T21.TYPE , T21.DESCRIPTION , T21.CREATEDBY , T21.PROCESSPATH , T21.DEPLOYMENTVERSION , T21.ENABLED , T21.TRACKINGENABLED , T21.DEPLOYMENTTIME , T21.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP , T21.THRESHOLD_NUMBER,T21.THRESHOLD_SIZE_MB  FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE <> 5 AND T21.DEPLOYMENTVERSION = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY AND T21.MODELVERSION = T42.MODELVERSION )) AS AA WHERE AA.PROCESSKEY NOT IN (SELECT DISTINCT t2.PROCESSKEY FROM PRA_PROCESS_RECENT t2 where AA.MODELVERSION = t2.MODELVERSION)  GROUP BY   AA.PROCESSKEY,AA.PROCESSLABEL ,AA.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB) ORDER BY PROCESSLABEL ASC ");
        } else {
            q = new StringQuery("WITH PROCESS_MODELS AS (SELECT DISTINCT T21.PROCESSLABEL , T21.PROCESSKEY , T21.MODELVERSION , T21.TYPE , T21.DESCRIPTION ,  T21.CREATEDBY , T21.PROCESSPATH , T21.DEPLOYMENTVERSION , T21.ENABLED , T21.TRACKINGENABLED , T21.DEPLOYMENTTIME , T21.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP  , T21.THRESHOLD_NUMBER,T21.THRESHOLD_SIZE_MB  FROM WMPROCESSDEFINITION T21 WHERE T21.TYPE > 5 OR T21.TYPE < 5 AND T21.DEPLOYMENTVERSION = (SELECT MAX(T42.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION T42 WHERE  T21.PROCESSKEY = T42.PROCESSKEY AND T21.MODELVERSION = T42.MODELVERSION ))((SELECT  distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,BB.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED,  COUNT(BB.PROCESSKEY) TOTALINSTANCES,  SUM(CASE WHEN (BB.STATUS IN (1, 101, 105, 106)) THEN 1 ELSE 0 END) RUNNINGINSTANCES,  SUM(CASE WHEN BB.STATUS = 4 THEN 1 ELSE 0 END) FAILEDINSTANCES  ,SUM(CASE WHEN BB.STATUS IN (2, 1024, 102) THEN 1 ELSE 0 END) COMPLETEDINSTANCES, SUM(CASE WHEN BB.STATUS NOT IN(1, 2, 4, 1024, 101, 106, 102) THEN 1 ELSE 0 END) OTHERINSTANCES, AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM PROCESS_MODELS AA, PRA_PROCESS_RECENT BB WHERE AA.PROCESSKEY = BB.PROCESSKEY AND AA.MODELVERSION = BB.MODELVERSION AND (BB.HASPARENT <> 'Y' OR BB.PARENTSTEPTYPE <> 3)  GROUP BY AA.PROCESSKEY,AA.PROCESSLABEL ,BB.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB) UNION  (SELECT  distinct AA.PROCESSKEY MODELID,AA.PROCESSLABEL ,AA.MODELVERSION MODELVERSION, AA.DEPLOYMENTVERSION,  AA.ENABLED EXECUTION_ENABLED,  AA.TRACKINGENABLED TRACKINGENABLED, 0 TOTALINSTANCES, 0 RUNNINGINSTANCES, 0 FAILEDINSTANCES,0 COMPLETEDINSTANCES, 0 OTHERINSTANCES  ,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB  FROM PROCESS_MODELS AA WHERE AA.PROCESSKEY NOT IN (SELECT DISTINCT t2.PROCESSKEY FROM PRA_PROCESS_RECENT t2, PROCESS_MODELS AA2 where AA2.MODELVERSION = t2.MODELVERSION)  GROUP BY  AA.PROCESSKEY,AA.PROCESSLABEL ,AA.MODELVERSION,AA.DEPLOYMENTVERSION,AA.ENABLED,AA.TRACKINGENABLED,AA.THRESHOLD_NUMBER,AA.THRESHOLD_SIZE_MB)) ORDER BY PROCESSLABEL ASC");
        }
        // The full SQL is logged with surrounding newlines so it can be copied straight from the
        // debug log.
        Debug.logDebugPlus(4, 0, 119, "\n" + q.toString() + "\n");
        ResultSet rs = null;
        try {
            rs = MonitorDbUtil.getResultSet(q.toString());
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return rs;
    }

    /**
     * Counts arrive as numeric strings. A null or non-numeric value throws NumberFormatException
     * while the IData is already partly filled.
     */
    private static void addProcTypeInfoToIData(final IData processTypesIdataArray, final String procKey, final boolean isEnabled, final boolean isTrackingEnabled, final String totalInstances, final String runningInstances, final String failedInstances, final String completedInstances, final String otherInstances, final String processLabel) throws IOException, MonitorException, SQLException {
        IDataCursor processTypesIdataArrayCursor = processTypesIdataArray.getCursor();
        IDataUtil.put(processTypesIdataArrayCursor, "modelId", procKey);
        IDataUtil.put(processTypesIdataArrayCursor, "executionEnabled", isEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "trackingEnabled", isTrackingEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "totalInstances", new Integer(totalInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "runningInstances", new Integer(runningInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "erroredInstances", new Integer(failedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "completedInstances", new Integer(completedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "otherInstances", new Integer(otherInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "processLabel", processLabel);
        // "used" is "No" only when the total is exactly 0. For example, "0" gives "No" and "3"
        // gives "Yes".
        String used = (Integer.parseInt(totalInstances) == 0) ? "No" : "Yes";
        IDataUtil.put(processTypesIdataArrayCursor, "used", used);
    }

    /**
     * Fills one version entry. Its id joins the key and version with an underscore, so key "ABC"
     * and version "2" give "ABC_2".
     */
    private static void addProcVersionsInfoToIData(final IData processVersionsIdataArray, final String procKey, final String modelVersion, final boolean isEnabled, final boolean isTrackingEnabled, final String totalInstances, final String runningInstances, final String failedInstances, final String completedInstances, final String otherInstances) throws MonitorException, IOException, SQLException {
        IDataCursor processTypesIdataArrayCursor = processVersionsIdataArray.getCursor();
        IDataUtil.put(processTypesIdataArrayCursor, "id", procKey + "_" + modelVersion);
        IDataUtil.put(processTypesIdataArrayCursor, "modelId", procKey);
        IDataUtil.put(processTypesIdataArrayCursor, "version", modelVersion);
        IDataUtil.put(processTypesIdataArrayCursor, "executionEnabled", isEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "trackingEnabled", isTrackingEnabled);
        IDataUtil.put(processTypesIdataArrayCursor, "totalInstances", new Integer(totalInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "runningInstances", new Integer(runningInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "erroredInstances", new Integer(failedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "completedInstances", new Integer(completedInstances));
        IDataUtil.put(processTypesIdataArrayCursor, "otherInstances", new Integer(otherInstances));
    }

    /**
     * Returns the whole-model image (STEPID is null, TYPE 1) for the latest deployment of the
     * given key and version. The caller reads PROCESSIMAGE, WIDTH and HEIGHT and owns the returned
     * result set.
     */
    public static ResultSet getImageStreamByModelVersion(final String processKey, final String modelVersion) throws SQLException {
        StringQuery q = new StringQuery("SELECT t22.PROCESSIMAGE, t22.WIDTH, t22.HEIGHT FROM WMPROCESSIMAGE t22 WHERE t22.DEPLOYMENTVERSION = (SELECT MAX(t29.DEPLOYMENTVERSION) FROM WMPROCESSIMAGE t29 WHERE t29.PROCESSKEY = t22.PROCESSKEY AND t29.MODELVERSION = t22.MODELVERSION ) AND t22.PROCESSKEY = ? AND t22.MODELVERSION=? AND t22.STEPID IS NULL AND t22.TYPE = ?");
        Debug.logDebugPlus(4, 43, 119, "Model.getImageStreamByModelVersion: " + q.toString());
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
            ps.clearParameters();
            ps.setString(1, processKey);
            ps.setString(2, modelVersion);
            // The image TYPE is always bound to 1 here. It is not taken from the caller.
            ps.setInt(3, 1);
            rs = MonitorDbUtil.getResultSet(ps);
        } catch (SQLException e) {
            // Logged at debug level only and rethrown as the same SQLException, unlike the
            // MonitorException wrapping used elsewhere in this class.
            Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
            throw e;
        }
        return rs;
    }

    /**
     * Lists the versions of processKey other than the given version, each with its count of
     * instances in the running-like statuses 1, 8, 16, 2048, 12288, 101, 105 and 106. A version
     * with no such instances is still returned with a count of 0, as long as the key has some row
     * in PRA_PROCESS_RECENT.
     */
    public static ResultSet getRunningModelVersions(final String processKey, final String version) throws MonitorException, SQLException {
        // The join with t2 only requires the key to have recent instances. DISTINCT collapses the
        // duplicate rows that this join produces.
        StringQuery q = new StringQuery("SELECT DISTINCT t5.PROCESSKEY , t5.MODELVERSION,  (SELECT COUNT(t3.PROCESSKEY) FROM PRA_PROCESS_RECENT t3 WHERE t3.PROCESSKEY = t5.PROCESSKEY AND t3.MODELVERSION = t5.MODELVERSION AND t3.STATUS IN (1,8,16,2048,12288,101,105,106)) RUNNINGINSTANCES FROM PRA_PROCESS_RECENT t2, WMPROCESSDEFINITION t5 where t2.PROCESSKEY=t5.PROCESSKEY AND t5.PROCESSKEY = ? AND t5.MODELVERSION != ?");
        Debug.logDebugPlus(4, 43, 119, "Model.getRunningModelVersions: " + q.toString());
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), q.toString());
            ps.clearParameters();
            ps.setString(1, processKey);
            ps.setString(2, version);
            rs = MonitorDbUtil.getResultSet(ps);
        } catch (SQLException e) {
            Debug.logDebugPlus(2, 0, 120, Debug.stackTraceToString(e));
            throw e;
        }
        return rs;
    }
}
