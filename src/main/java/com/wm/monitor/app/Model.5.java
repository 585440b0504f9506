package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.IProcessStep;
import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.webmethods.bpo.common.process.model.container.IProcessVersionContainer;
import com.webmethods.bpo.common.process.model.view.IProcessStepView;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.dao.ModelImageDAO;
import com.wm.monitor.daoimpl.ModelImageDAOImpl;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.dto.ProcessImageDTO;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.text.Strings;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Model implements Constants, TableConstants, IModel {
    /**
     * Shared static handles set by initialize and used by every method here without locking.
     */
    public static ProcessAccess _pa = null;
    public static IProcessContainer _pc = null;

    /**
     * Returns Model version details like Id, processKey, version, executionenabled, tracking enabled,
     * runninginstances etc., and bpmnimage details, like imageStream, imageWidth, imageHeight etc.,
     * of all the models present for the given processKey as a Table.
     */
    public static Table getModelVersionsAggregateWs(String processKey) throws MonitorException, SQLException, IOException {
        ResultSet rs = null;
        Table modelTable = null;
        try {
            rs = getModelVersionsAggregate(processKey);
            // Column order must match the keys put into each row below.
            String[] cols = new String[] { "id", "modelId", "version", "executionEnabled", "trackingEnabled", "totalInstances",
                    "runningInstances", "erroredInstances", "completedInstances", "otherInstances", "imageStream",
                    "imageWidth", "imageHeight", "xCoordinateStart", "yCoordinateStart", "xCoordinateEnd",
                    "yCoordinateEnd" };
            modelTable = new Table(cols);
            while(rs.next()) {
                Values v = new Values();
                String procKey = rs.getString("PROCESSKEY");
                String modelVersion = rs.getString("MODELVERSION");
                Integer enabled = rs.getInt("ENABLED");
                Integer trackingEnabled = rs.getInt("TRACKINGENABLED");
                String totalInstances = rs.getString("TOTALINSTANCES");
                String runningInstances = rs.getString("RUNNINGINSTANCES");
                String failedInstances = rs.getString("FAILEDINSTANCES");
                String completedInstances = rs.getString("COMPLETEDINSTANCES");
                String otherInstances = rs.getString("OTHERINSTANCES");
                // Any value other than 1, including a SQL NULL read as 0 by getInt, counts as
                // disabled.
                boolean isEnabled = (enabled.intValue() == 1);
                boolean isTrackingEnabled = (trackingEnabled.intValue() == 1);
                // The row id joins key and version with an underscore, for example key "P1" and
                // version "2" give "P1_2".
                v.put("id", procKey+"_"+modelVersion);
                v.put("modelId", procKey);
                // The version and instance counts are parsed from strings. A null count column
                // makes new Integer throw NumberFormatException, which the SQLException handler
                // below does not catch.
                v.put("version", new Integer(modelVersion));
                v.put("executionEnabled", Boolean.valueOf(isEnabled));
                v.put("trackingEnabled", Boolean.valueOf(isTrackingEnabled));
                v.put("totalInstances", new Integer(totalInstances));
                v.put("runningInstances", new Integer(runningInstances));
                v.put("erroredInstances", new Integer(failedInstances));
                v.put("completedInstances", new Integer(completedInstances));
                v.put("otherInstances", new Integer(otherInstances));
                // One image lookup per row, keyed by the requested processKey and the row's model
                // version.
                ModelImageDAO modelImage = new ModelImageDAOImpl();
                ProcessImageDTO imageDTO = modelImage.getImageDataByModelVersion(processKey, modelVersion);
                v.put("imageStream", imageDTO.getEncodedImageBytesAsString());
                v.put("imageWidth",  Integer.valueOf(imageDTO.getWidth()));
                v.put("imageHeight", Integer.valueOf(imageDTO.getHeight()));
                v.put("xCoordinateStart", Integer.valueOf(imageDTO.getxCoordinateStart()));
                v.put("yCoordinateStart", Integer.valueOf(imageDTO.getyCoordinateStart()));
                v.put("xCoordinateEnd", Integer.valueOf(imageDTO.getxCoordinateEnd()));
                v.put("yCoordinateEnd", Integer.valueOf(imageDTO.getyCoordinateEnd()));
                modelTable.addRow(v);
            }
        } catch (SQLException e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return modelTable;
    }
    
    /**
     * Returns every latest model version of every known process, or null when there are none.
     */
    public static Table getAllModels() throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table modelTable = null;
        try {
            Collection<String> c = _pc.getProcessIds();
            Iterator<String> iter = c.iterator();
            // With no process ids the method returns null rather than an empty table.
            if (iter.hasNext()) {
                String[] cols = new String[] { "modelName", "modelId", "modelVersion",
                    "modelType", "description", "createdBy", "processPath",
                    "deploymentVersion", "executionEnabled", "trackingEnabled", 
                    "deploymentTime" };
                modelTable = new Table(cols);
                while (iter.hasNext()) {
                    String key = (String) iter.next();

                    IProcessVersionContainer con = _pc.getProcessById(key);
                    
                    // A missing container triggers one refresh and a second lookup; ids still
                    // missing after that are skipped silently, unlike getProcessModels, which
                    // throws.
                    if (con == null) {
                        refreshModel();
                        con =_pc.getProcessById(key);
                        if (con == null) {
                            continue;
                        }
                    }
                    Map<String, IProcess> processMap = con.getAllLatestModelVersions();
                    // One row per entry of the latest-versions map, so a model can give several
                    // rows, one per model version.
                    for (String modelVersion : processMap.keySet() ) {
                        IProcess proc = (IProcess) processMap.get(modelVersion);
                        Values v = new Values();
                        v.put("modelName", proc.getName());
                        v.put("modelId", proc.getId());
                        v.put("modelVersion", proc.getModelVersion());
                        v.put("modelType", new Integer(proc.getModelType()
                                .getOrdinalValue()));
                        v.put("description", proc.getDescription()); //TODO: Handle null
                        v.put("createdBy", proc.getCreatedBy());
                        v.put("processPath", proc.getProcessPath()); 
                        v.put("deploymentVersion", new Integer(proc.getVersion()));
                        v.put("executionEnabled", new Boolean(proc.getIsEnabled()));
                        v.put("trackingEnabled", new Boolean(proc.getTrackingEnabled()));
                        v.put("deploymentTime",
                                new Long(proc.getDeploymentTime().getTime())); //TODO: handle null!
                        modelTable.addRow(v);
                    }                    
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910,
                    e.toString()));
        }

        return modelTable;
    }

    

    /**
     * Returns the latest version of each requested model id; the user argument is not used in this
     * method.
     */
    public static Table getProcessModels(String[] modelIds, User user) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table modelTable = null;
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The map is used as a set of requested ids; its values are always null.
            if (modelIds != null && modelIds.length > 0) {
                for (int i = 0; i < modelIds.length; i++) {
                    map.put(modelIds[i], null);
                }
            }
            Collection<String> c = _pc.getProcessIds();
            // A null or empty id collection leaves modelTable null rather than an empty table.
            if (c != null && !c.isEmpty()) {
                String[] cols = new String[] { "modelName", "modelId",
                    "modelType", "description", "createdBy", "processPath",
                    "deploymentVersion", "executionEnabled", "trackingEnabled", 
                    "deploymentTime" };
                modelTable = new Table(cols);
                Iterator<String> iter = c.iterator();
                while (iter.hasNext()) {

                    String key = (String) iter.next();
                    //if modelId is not in list, skip
                    if (!map.containsKey(key)) {
                        continue;
                    }

                    IProcessVersionContainer con = _pc.getProcessById(key);
                    
                    // Reloads all processes once and retries. A requested id that is still missing
                    // aborts the whole call with an error instead of being skipped.
                    if (con == null) {
                        _pc.loadProcess();
                        con =_pc.getProcessById(key);
                        if (con == null) {
                            Debug.logError(136, 119, key);
                            throw new MonitorException(new Exception(),
                                    PkgUtil.msg(16, key));
                        }
                    } 
                    IProcess proc = con.getLatestVersion();
                    Values v = new Values();
                    v.put("modelName", DbUtil.getLabelString(proc.getId(), proc.getName()));
                    v.put("modelId", proc.getId());
                    v.put("modelType", new Integer(proc.getModelType()
                            .getOrdinalValue()));
                    v.put("description", proc.getDescription()); //TODO: Handle null
                    v.put("createdBy", proc.getCreatedBy());
                    v.put("processPath", proc.getProcessPath()); 
                    v.put("deploymentVersion", new Integer(proc.getVersion()));
                    v.put("executionEnabled", new Boolean(proc.getIsEnabled()));
                    v.put("trackingEnabled", new Boolean(proc.getTrackingEnabled()));
                    v.put("deploymentTime",
                            new Long(proc.getDeploymentTime().getTime())); //TODO: handle null!
                    modelTable.addRow(v);
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910,
                    e.toString()));
        }

        return modelTable;
    }    

    

    /**
     * Returns per-version info for a model, limited to the keys the user's modelFilter allows.
     */
    public static Table getProcessModelVersions(String modelId, User user) throws MonitorException {

        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        Table modelTable = null;
        try {


            BasicList modelVersionList = _pa.getLatestProcessModelVersions(modelId,
                    com.wm.app.b2b.server.Service.getLocale());

            // When no versions come back the result is null, and getProcessModelInfo is not
            // called.
            if (modelVersionList != null && modelVersionList.getRowCount() > 0) {

                // filter what we got from the back-end by the model ids the user has access to.
                modelVersionList.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));

                HashMap<String, String> versionInfoMap = new HashMap<String, String>(modelVersionList.getRowCount());
                while (modelVersionList.next()) {
                    Object[] row = modelVersionList.getRow();
                    int rsIndex = modelVersionList.getIndex("MODELVERSION");

                    // The deploy date is read from the column right after MODELVERSION, so the
                    // list must keep those two columns next to each other in that order.
                    String version = (String) row[rsIndex++];
                    String deployDate = (String) row[rsIndex];
                    // Keyed by version, so a later row with the same version replaces the earlier
                    // deploy date.
                    versionInfoMap.put(version ,deployDate);
                }                
                //this should be list of model properties
                String[] versionInfoCols = {"modelName", "modelId", "modelVersion",
                    "deploymentVersion", "description", "createdBy", "executionEnabled",
                    "trackingEnabled", "dateDeployed" };
                
                BasicList modelInfoList = _pa.getProcessModelInfo(modelId, versionInfoMap,
                        com.wm.app.b2b.server.Service.getLocale());
                
                modelTable = new Table(versionInfoCols);
                while (modelInfoList.next()) {
                    Object[] row = modelInfoList.getRow();
                    String key = (String) row[modelInfoList.getIndex("PROCESSKEY")];
                    String version = (String) row[modelInfoList.getIndex("MODELVERSION")];
                    // MODELVERSION is overwritten in place with the label string, after key and
                    // raw version were read from the row.
                    row[modelInfoList.getIndex("MODELVERSION")] = DbUtil.getLabelString(key, version);  
                    modelTable.addRow(row);
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
        return modelTable;
    }    

    

    

    /**
     * Builds the property map of one deployed version. For IPE models the enabled flag comes from
     * the pub.dbo.model.admin list service instead of the process object.
     */
    public static IData getProcessModel(String modelID, String version, Locale locale, User user) throws MonitorException {
        try {
            if(_pc != null) {
            }
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        String message = null;
        IData model = IDataFactory.create();
        try {
            // An empty version is reported as "model not found" before any parse; a non-numeric
            // version fails in parseInt and is rethrown with the load-failure message.
            if (Strings.isEmpty(version)) {
                Debug.logError(136, 119, modelID);
                throw new MonitorException(new Exception(), PkgUtil.msg(
                        16, modelID));
            }
            IProcess proc = _pc.loadProcess(modelID, Integer.parseInt(version));

            Debug.logDebugPlus(4, 117, 119, modelID, proc);
            // A null process returns an IData holding no model fields, not an error.
            if (proc != null) {
                ValuesEmulator.put(model, "modelName", DbUtil.getLabelString(proc.getId(), proc.getName()));
                ValuesEmulator.put(model, "modelId", proc.getId());
                ValuesEmulator.put(model, "modelVersion", proc
                        .getModelVersion()); //TODO: getModelVersion OR getVersion?
                ValuesEmulator.put(model, "modelType",
                        new Integer(proc.getModelType().getOrdinalValue()));
                ValuesEmulator.put(model, "description", proc.getDescription()); //TODO: Handle null
                ValuesEmulator.put(model, "createdBy", proc.getCreatedBy());
                ValuesEmulator.put(model, "processPath", proc.getProcessPath()); 
                ValuesEmulator.put(model, "deploymentVersion", new Integer(proc
                        .getVersion())); //TODO: getVersion OR getModelVersion
                // For IPE model, make additional service call to fetch
                // active status
                if(proc.getModelType().equals(ProcessModelType.IPE)) {
                    IData controlDBO = IDataFactory.create();
                    IData modelListIData = com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin",
                            "list", controlDBO);
                    boolean notfound = true;
                    IDataCursor modelsCursor = modelListIData.getCursor();
                    // If the service result has no "Models" entry, executionEnabled is left unset.
                    if (modelsCursor.first("Models")) {
                        IData[] models = (IData[]) modelsCursor.getValue();
                        // Stops at the first entry whose project/model name and version match the
                        // process. If none matches, executionEnabled is never set for an IPE
                        // model.
                        for (int i = 0; i < models.length && notfound == true; i++) {
                            String projName = ValuesEmulator.getString(models[i],
                                    "ProjectName");
                            String modelName = ValuesEmulator.getString(models[i],
                                    "ModelName");
                            boolean active = ValuesEmulator.getBoolean(models[i],
                                    "Active");
                            String ver = ValuesEmulator.getString(models[i],
                                    "ModelVersion");
                            // The process id is expected in the form "ProjectName/ModelName" for
                            // this match to succeed.
                            if (((projName + "/" + modelName)
                                    .equals(proc.getId()))
                                    && (ver.equals(proc.getModelVersion()))) {
                                notfound = false;
                                ValuesEmulator.put(model, "executionEnabled", Boolean.valueOf(active));
                            }
                        }
                    }
                }
                else {
                    ValuesEmulator.put(model, "executionEnabled",
                            new Boolean(proc.getIsEnabled()));
                }                            
                ValuesEmulator.put(model, "instanceLogging", new Boolean(proc.getIsInstanceLogging())); 
                ValuesEmulator.put(model, "trackingEnabled", new Boolean(proc.getTrackingEnabled()));
                ValuesEmulator.put(model, "thresholdNumber", proc.getThresholdCount());

                // compute model deployment time relative to local time instead of GMT
                long depTime = proc.getDeploymentTime().getTime();
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(depTime);
                // Shifts the instant by the zone and daylight-saving offsets in effect at that
                // moment, so the stored millis read as local wall-clock time when treated as GMT.
                // With a +01:00 zone in summer, 12:00 GMT gives 12:00 + 3,600,000 + 3,600,000 ms,
                // that is 14:00.
                Date localTime = new Date(depTime + cal.get(GregorianCalendar.ZONE_OFFSET) + cal.get(GregorianCalendar.DST_OFFSET));
                ValuesEmulator.put(model, "deploymentTime", new Long(localTime.getTime())); //TODO: handle null!
            } // end if (proc != null)
        } catch (Exception e) {
            // Every failure here, including the not-found MonitorException thrown above, is
            // wrapped again with the load-failure message.
            Debug.logError(20, 119, e.toString());
            message = PkgUtil.msg(7, modelID);
            Debug.logDebugPlus(4, 20,
                    119, Debug.stackTraceToString(e));
            // The message is put into the model only for the log trail; the caller receives the
            // exception, not this IData.
            ValuesEmulator.put(model, "message", message);
            throw new MonitorException(e, message);
        }
        return model;
    }

    

    /**
     * Resolves a deployment version to its model version, loading the process through the
     * container.
     */
    private static String getProcessModelVersion(String modelId, int deploymentVersion)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        String message = null;
        try {
            IProcess proc = _pc.loadProcess(modelId, deploymentVersion);
            return proc.getModelVersion();
        } catch (Exception e) {
            Debug.logError(20, 119, e.toString());
            message = PkgUtil.msg(7, modelId);
            Debug.logDebugPlus(4, 20,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, message);
        }
    }

    

    /**
     * Returns the display name of the process at the given deployment version.
     */
    private static String getProcessModelName(String modelId,
            int deploymentVersion) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        String message = null;
        try {
            IProcess proc = _pc.loadProcess(modelId, deploymentVersion);
            return proc.getName();
        } catch (Exception e) {
            Debug.logError(20, 119, e.toString());
            message = PkgUtil.msg(7, modelId);
            Debug.logDebugPlus(4, 20,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, message);
        }
    }

    

    /**
     * Returns the stage definitions of one model version as a table, or null when there are none.
     */
    public static Table getStages(String modelId, int deploymentVersion,
            String modelVersion) throws MonitorException {
        // initialize is called outside the try here, so its failure is not logged at this point.
        initialize();

        try {
            Table stageTable = null;

            BasicList bl = _pa.getProcessStages(modelId, deploymentVersion, modelVersion);

            // When there are no stages the result is null, not an empty table.
            if (bl != null && bl.getRowCount() != 0) {
                String[] cols = new String[] { "stageName", "stageId",
                    "description", "type", "condition",
                    "duration", "stopTrackingOnBreach",
                    "startMilestoneId", "startMilestoneName",
                    "startMilestoneType", "startMilestoneStepId",
                    "startMilestoneState", "endMilestoneId",
                    "endMilestoneName", "endMilestoneType",
                    "endMilestoneStepId", "endMilestoneState" };
                stageTable = new Table(cols);
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    Values v = new Values();
                    String stageId = (String) row[bl
                            .getIndex("STAGEID")];
                    // Unboxing casts: a null TYPE or CONDITION_ column throws and ends up as a
                    // MonitorException.
                    int type = (Integer) row[bl.getIndex("TYPE")];
                    int condition = (Integer) row[bl
                            .getIndex("CONDITION_")];
                    v.put("stageName", (String) row[bl
                            .getIndex("STAGENAME")]);
                    v.put("stageId", stageId);
                    v.put("description", (String) row[bl
                            .getIndex("DESCRIPTION")]);
                    v.put("type", type);
                    v.put("condition", condition);
                    v.put("duration", (Long) row[bl.getIndex("DURATION")]);
                    v.put("stopTrackingOnBreach", (Integer) row[bl
                            .getIndex("STOPTRACKINGONBREACH")]);
                    v.put("startMilestoneId", (String) row[bl
                            .getIndex("STARTMILESTONEID")]);
                    v.put("startMilestoneName", (String) row[bl
                            .getIndex("STARTMILESTONENAME")]);
                    v.put("startMilestoneType", (Integer) row[bl
                            .getIndex("STARTMILESTONETYPE")]);
                    v.put("startMilestoneStepId", (String) row[bl
                            .getIndex("STARTMILESTONESTEPID")]);
                    v.put("startMilestoneState", (Integer) row[bl
                            .getIndex("STARTMILESTONESTATE")]);
                    v.put("endMilestoneId", (String) row[bl
                            .getIndex("ENDMILESTONEID")]);
                    v.put("endMilestoneName", (String) row[bl
                            .getIndex("ENDMILESTONENAME")]);
                    v.put("endMilestoneType", (Integer) row[bl
                            .getIndex("ENDMILESTONETYPE")]);
                    v.put("endMilestoneStepId", (String) row[bl
                            .getIndex("ENDMILESTONESTEPID")]);
                    v.put("endMilestoneState", (Integer) row[bl
                            .getIndex("ENDMILESTONESTATE")]);
                    stageTable.addRow(v);
                }
            }
            return stageTable;
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            //TODO better exception handling
            throw new MonitorException(e.toString());
        }
    }

    

    public static String getProcessXML(String processModelId,
            int deploymentVersion) throws MonitorException {
        initialize();
        try {
            byte[] processBytes = _pa.getProcessXML(processModelId, deploymentVersion);
            // The stored process bytes are decoded as UTF-8.
            String processFile = new String(processBytes, "UTF8");
            return processFile;
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
    }

    

    /**
     * Lists the steps of the latest deployed version of a model, optionally with each step's icon
     * bytes.
     */
    public static Table getSteps(String modelId, boolean getIcon, User user)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        Table stepTable = null;
        try {
            // Reloads all processes once when the id is unknown, and reports not-found if it is
            // still absent.
            IProcessVersionContainer con = _pc.getProcessById(modelId);
            
            if (con == null) {
                _pc.loadProcess();
                con =_pc.getProcessById(modelId);
                if (con == null) {
                    Debug.logError(136, 119, modelId);
                    throw new MonitorException(new Exception(),
                            PkgUtil.msg(16, modelId));
                }                
            }
            // Steps always come from the latest version only.
            IProcess proc = con.getLatestVersion();
            
            String[] cols = new String[] { "name", "stepId", "description",
                "type", "iconByteArray" };

            stepTable = new Table(cols);
            for (Object step : proc.getProcessSteps().values()) {
                IProcessStep st = (IProcessStep) step;
                byte[] icon = null;
                // Icons are loaded only on request. A step with no view keeps a null icon, while a
                // view with no icon object throws.
                if (getIcon) {
                    IProcessStepView image = ((IProcessStep) step)
                            .getProcessStepView();
                    if (image != null) {
                        icon = image.getProcessStepIcon().getIcon();
                    }
                }
                Values v = new Values();
                v.put("name", st.getName());
                v.put("stepId", st.getId());
                v.put("description", st.getDescription()); //TODO: Handle null
                v.put("type", new Integer(st.getType().getOrdinalValue()));
                v.put("iconByteArray", icon); //TODO: Handle null
                stepTable.addRow(v);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119,
                    Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910,
                    e.toString()));
        }

        return stepTable;
    }
}
