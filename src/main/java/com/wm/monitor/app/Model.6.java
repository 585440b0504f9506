package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.IProcessStep;
import com.webmethods.bpo.common.process.model.IProcessStepTransition;
import com.webmethods.bpo.common.process.model.ProcessModelType;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.webmethods.bpo.common.service.mon.StageModel;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model implements Constants, TableConstants, IModel {
    public static ProcessAccess _pa = null;
    public static IProcessContainer _pc = null;

    /**
     * Returns the step label for the given stepid, modelid and deployment version
     * @param modelId
     * @param deploymentVersion
     * @param stepId
     * @return the step label, empty if no step matches
     * @throws MonitorException
     */
    public static String getStepLabel(String modelId, int deploymentVersion, String stepId) throws MonitorException {
        String label = "";
        try {
            // Initialization failures are logged as critical and rethrown without the cause, while
            // later failures keep the cause.
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        try {
        IProcess proc = _pc.getProcessById(modelId, deploymentVersion);
        if (proc == null) {
            // maybe it wasn't loaded
            proc = _pc.loadProcess(modelId, deploymentVersion);
        }

        // If several steps share the id, the last one seen wins; no match leaves the label empty.
        // A process that cannot be loaded throws here.
        for (Object step : proc.getProcessSteps().values()) {
            IProcessStep st = (IProcessStep) step;
            if ((st != null) && (stepId.equals(st.getId()))) {
                label = st.getName();
            }
        }

        return label;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Check if the given modelId is being used by any process instance.
     * @param modelId
     * @return true or false
     * @throws MonitorException
     */
    public static boolean isUsedForModelId(String modelId) throws MonitorException {
        boolean used = false;
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {
            BasicList bl = _pa.isUsedForModelId(modelId);
            // A null result or no rows both count as unused.
            if (bl != null && bl.getRowCount() > 0) used = true;
            return used;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    public static Boolean[] isUsedForModelIds(String[] modelId) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        // A null input array yields an empty array, and an empty input yields an empty array of
        // length zero, so callers get no null back.
        Boolean[] used = new Boolean[0];

        try {
            if (modelId != null) {
                used = new Boolean[modelId.length];
                BasicList bl = null;
                HashMap<Object, Object> modelIds = null;
                if (modelId.length > 0) {
                    Object[] row;

                    // ids of the form modelId|modelVersion are matched against both columns
                    if (modelId[0].indexOf("|") > 0) {
                        bl = _pa.getDistinctModelIdModelVersions();
                        if (bl != null && bl.getRowCount() > 0) {
                            modelIds = new HashMap<Object, Object>();
                            while (bl.next()) {
                                row = bl.getRow();
                                // Keys are built as "PROCESSKEY|MODELVERSION", so a row with key
                                // "P1" and version "3" matches the input id "P1|3"; the map values
                                // are unused and only key presence counts.
                                modelIds.put(row[bl.getIndex("PROCESSKEY")] + "|" + row[bl.getIndex("MODELVERSION")], null);
                            }
                            for (int i = 0; i < modelId.length; i++) {
                                if (modelIds.containsKey(modelId[i]))
                                    used[i] = new Boolean(true);
                                else
                                    used[i] = new Boolean(false);
                            }
                        } else {
                            // With no rows in the database, every requested id is reported as
                            // unused rather than left null.
                            for (int i = 0; i < modelId.length; i++)
                                used[i] = new Boolean(false);
                        }
                    } else {
                        bl = _pa.getDistinctModelIds();
                        if (bl != null && bl.getRowCount() > 0) {
                            modelIds = new HashMap<Object, Object>();
                            while (bl.next()) {
                                row = bl.getRow();
                                modelIds.put(row[bl.getIndex("PROCESSKEY")], null);
                            }
                            for (int i = 0; i < modelId.length; i++) {
                                if (modelIds.containsKey(modelId[i]))
                                    used[i] = new Boolean(true);
                                else
                                    used[i] = new Boolean(false);
                            }
                        } else {
                            for (int i = 0; i < modelId.length; i++)
                                used[i] = new Boolean(false);
                        }
                    }
                }
            }
            return used;
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Reloads the process models into the container
     * @throws MonitorException
     */
    public static void refreshModel() throws MonitorException {
        try {
            initialize();
            _pc.loadProcess(); // load process models
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     * Delete the processes matching each modelId and modelVersion
     * @param models
     * @throws MonitorException
     */
    public static void deleteProcessModels(IData[] models) throws MonitorException {
        List<IProcess> processesToBeRemovedFromCache = new ArrayList<IProcess>();
        try {
            initialize();
            // Models are loaded first so the lookup by id and model version sees every deployed
            // process.
            _pc.loadProcess(); // load process models
            for (int i = 0; i < models.length; i++) {
                IData data = models[i];
                String modelId = ValuesEmulator.getString(data, "modelId");
                String modelVersion = ValuesEmulator.getString(data, "modelVersion");
                // One model id and version can match several deployed processes, and each of them
                // is deleted.
                Collection<IProcess> procs = _pc.getProcessByIdAndModelVersion(modelId, modelVersion);
                for (IProcess p : procs) {
                    _pc.deleteProcess(p);
                    processesToBeRemovedFromCache.add(p);
                }
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        } finally {
            // remove the deleted processes from the cache
            _pc.removeProcessesFromCache(processesToBeRemovedFromCache);
            processesToBeRemovedFromCache = null;

        }
    }

    /**
     *
     * @param modelID ID of the process model
     * @param enabled Is the model enabled for execution?
     * @param tracking Is the model enabled for execution tracking?
     * @param version Model version to modify
     * @param update If true, update in-progress instances of model
     * @throws MonitorException
     */
    public static void updateExecutionTracking(String modelID,
                                            boolean enabled,
                                            boolean tracking,
                                            int version,
                                            boolean update,
                                            String user) throws MonitorException {
        // Unlike the other methods, initialization is not wrapped here, so its exceptions reach
        // the caller as thrown.
        initialize();
        IProcess proc = _pc.getProcessById(modelID, version);
        if (proc == null) {
            // maybe it wasn't loaded
            proc = _pc.loadProcess(modelID, version);
        }
        // Throws only when the model is neither cached nor loadable for this version.
        if (proc == null) {
            throw new MonitorException(PkgUtil.msg(136, modelID));
        }
        updateProcExecutionTracking(modelID, enabled, tracking, version, update, proc, user);
    }
    
    public static void updateProcExecutionTracking(String modelID,
            boolean enabled,
            boolean tracking,
            int version,
            boolean update,
            IProcess proc,
            String user) throws MonitorException {
        boolean dataChanged = false;

        Debug.logDebugPlus(4, 117, 119, modelID, proc);
        IData control = IDataFactory.create();
        ValuesEmulator.put(control, "ProcessModelID", modelID);
        ValuesEmulator.put(control, "ProcessModelVersion", proc.getModelVersion());

        try {
            // Enable/disable the model as necessary
            if (proc.getIsEnabled() != enabled || proc.getModelType().equals(ProcessModelType.IPE)) {
                proc.setIsEnabled(enabled);
                dataChanged = true;
            }

            // Enable or disable the model for execution
            if (enabled) {
            	if (proc.getModelType().equals(ProcessModelType.IPE)) {
            		
            		// IPE model ids are expected as "project/process"; an id with no "/" makes
            		// index 1 throw, which is caught below and only logged.
            		String projectName = modelID.split("/")[0];           		
            		String processName = modelID.split("/")[1];
            		
            		IData controlDBO = IDataFactory.create();
                    ValuesEmulator.put(controlDBO,"ProjectName",projectName);
                    ValuesEmulator.put(controlDBO,"ModelName",processName);
                    ValuesEmulator.put(controlDBO, "ModelVersion", proc.getModelVersion());
                    
                	com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin", "activate", controlDBO);
                	
                	if (update) {
                		// The change-version service takes the target version under
                		// ToModelVersion, so the activation key is swapped out before reusing the
                		// same input.
                		ValuesEmulator.remove(controlDBO, "ModelVersion");
                    	ValuesEmulator.put(controlDBO, "ToModelVersion", proc.getModelVersion());
                    	ValuesEmulator.put(controlDBO, "UserName", user);
                    	com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.control", "changeVersion", controlDBO);
                	}
                } else {
                	
                    ValuesEmulator.put(control, "UpdateRunningInstances", Boolean.valueOf(update));
                    com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "enableProcessForExecution", control);

                }
            } else {
            	
                if (proc.getModelType().equals(ProcessModelType.IPE)) {
            		
            		String projectName = modelID.split("/")[0];
            		String processName = modelID.split("/")[1];
            		
            		IData controlDBO = IDataFactory.create();
                    ValuesEmulator.put(controlDBO,"ProjectName",projectName);
                    ValuesEmulator.put(controlDBO,"ModelName",processName);
                    
                	com.wm.app.b2b.server.Service.doInvoke("pub.dbo.model.admin", "deactivate", controlDBO);
                    
            	} else {
            		com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "disableProcessForExecution", control);
            	}
            	
            }

            // Turn on the instance tracking as necessary
            if (proc.getTrackingEnabled() != tracking && !proc.getModelType().equals(ProcessModelType.IPE)) {
                proc.setTrackingEnabled(tracking);
                dataChanged = true;
                if (tracking) {
                    com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "enableProcessForTracking", control);
                } else {
                    com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "disableProcessForTracking", control);
                }
            }

            // Saving happens only when a flag actually changed, so a call with no changes does not
            // write the model.
            if (dataChanged)
                _pc.saveProcess(proc);
        } catch (Exception e) {
            Debug.logError(29, 119, e.toString());
            Debug.logDebugPlus(4, 29, 119, Debug.stackTraceToString(e));
        }

    }
    
    /**
     *
     * @param modelID ID of the process model
     * @param enabled Is the model enabled for execution?
     * @param instanceLogging Is the model enabled for instance logging?
     * @param tracking Is the model enabled for execution tracking?
     * @param version Model version to modify
     * @param update If true, update in-progress instances of model
     * @throws MonitorException
     */
    public static void saveProcessModel(String modelID,
                                            boolean enabled,
                                            boolean instanceLogging,
                                            boolean tracking,
                                            int version,
                                            boolean update,
                                            String user) throws MonitorException {
        try {
            initialize();
            IProcess proc = _pc.getProcessById(modelID, version);
            if (proc == null) {
                // maybe it wasn't loaded
                proc = _pc.loadProcess(modelID, version);
            }
            if (proc == null) {
                throw new MonitorException(PkgUtil.msg(136, modelID));
            }
            Debug.logDebugPlus(4, 117, 119, modelID, proc);
            IData control = IDataFactory.create();
            ValuesEmulator.put(control, "ProcessModelID", modelID);
            ValuesEmulator.put(control, "ProcessModelVersion", proc.getModelVersion());

            // This step may already save the model; the flags are set and saved again below
            // together with instance logging.
            updateProcExecutionTracking(modelID, enabled, tracking, version, update, proc, user);
            
          try {
              // If the enabledInstanceLogging flag changed...
              if (proc.getIsInstanceLogging() != instanceLogging) {
                  if (instanceLogging) {
                      ValuesEmulator.put(control, "UpdateRunningInstances", Boolean.valueOf(update));
                      com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "enableProcessForInstanceLogging", control);
                  } else {
                      com.wm.app.b2b.server.Service.doInvoke("wm.prt.model", "disableProcessForInstanceLogging", control);
                  }
              }

              // All three flags are written after the service calls, so the saved model reflects
              // the requested state even when a call failed and was only logged.
              proc.setIsEnabled(enabled);
              proc.setIsInstanceLogging(instanceLogging);
              proc.setTrackingEnabled(tracking);
              _pc.saveProcess(proc);
          } catch (Exception e) {
              Debug.logError(29, 119, e.toString());
              Debug.logDebugPlus(4, 29, 119, Debug.stackTraceToString(e));
          }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }


    }

    private static enum STAGESOPERATION { ADD, UPDATE, DELETE };
    
    public static void saveStage(StageModel stgModel, String op) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {

            // The operation is matched against the enum names ADD, UPDATE and DELETE exactly; any
            // other string, including lowercase, does nothing and reports no error.
            if (op.equals(STAGESOPERATION.ADD.toString())) {
                _pa.addProcessStage(stgModel);
            } else if (op.equals(STAGESOPERATION.UPDATE.toString())) {
                _pa.updateProcessStage(stgModel);
            } else if (op.equals(STAGESOPERATION.DELETE.toString())) {
                _pa.deleteProcessStage(stgModel);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }
    }

    /**
     *
     * @param modelId
     * @param modelVersion
     * @param deploymentVersion
     * @param enabled
     * @param tracking
     */
    public static void saveProcessModelVersion(String modelId, String modelVersion, int deploymentVersion, int enabled, int tracking) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {

            boolean error = !_pa.updateProcessModelVersion(modelId, modelVersion, deploymentVersion, enabled, tracking);
            if (error) {
                throw new MonitorException("Unable to update modelId:" + modelId + " version:" + modelVersion);
            }
        } catch (Exception e) {
            Debug.logError(910, 119, e.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(910, e.toString()));
        }

		// The database update has already succeeded here; a failure of the service call below is
		// only logged, so the stored flags and the runtime state can differ.
		IData control = IDataFactory.create();

		// Only 1 means enabled; any other value, including 0 or 2, disables the model, and
		// tracking follows the same rule.
		if (enabled == 1) {
			ValuesEmulator.put(control, "EnableModelID", modelId);
			ValuesEmulator.put(control, "EnableModelVersion", modelVersion);
		} else {
			ValuesEmulator.put(control, "DisableModelID", modelId);
			ValuesEmulator.put(control, "DisableModelVersion", modelVersion);
		}

		if (tracking == 1) {
			ValuesEmulator.put(control, "EnableTrackingModelID", modelId);
			ValuesEmulator.put(control, "EnableTrackingModelVersion",
					modelVersion);
		} else {
			ValuesEmulator.put(control, "DisableTrackingModelID", modelId);
			ValuesEmulator.put(control, "DisableTrackingModelVersion",
					modelVersion);
		}

		try {
			com.wm.app.b2b.server.Service.doInvoke("wm.prt.monitor", "setModelEnabled", control);
		} catch (Exception e) {
			Debug.logError(29, 119, e
					.toString());
			Debug.logDebugPlus(4,
					29, 119, Debug
							.stackTraceToString(e));
		}

    }

    /**
     * Get the step transition definitions of a process model from the database.
     * @param modelID The process model ID to get step information from
     * @return HashMap containing StepTransDefContainers with the source step id as the key
     * @throws MonitorException
     */
    public static final Map<String, StepTransDefContainer> getStepTransDefinitions(String modelID) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        HashMap<String, StepTransDefContainer> defMap = new HashMap<String, StepTransDefContainer>();

        try {
            BasicList bl = _pa.getStepTransitionDefinitions(modelID);
            Object[] row;
            String sourceid, targetid;
            int level;
            StepTransDefContainer c;
            StepTransDefinition sd;

            Debug.logDebugPlus(4, 121, 119, modelID, bl);

            while (bl.next()) {
                row = bl.getRow();

                sourceid = (String) row[bl.getIndex("SOURCESTEPID")];
                targetid = (String) row[bl.getIndex("TARGETSTEPID")];
                // LEVELCHANGE must come back as an Integer; a null value throws and is reported as
                // a read failure.
                level = ((Integer) row[bl.getIndex("LEVELCHANGE")]).intValue();

                sd = new StepTransDefinition(sourceid, targetid, level);
                // Transitions are grouped by source step, so two rows from step A to B and from A
                // to C end up in one container keyed by A.
                c = defMap.get(sourceid);
                if (c == null) {
                    c = new StepTransDefContainer(sourceid);
                    c.addTransition(sd);
                } else {
                    c.addTransition(sd);
                }
                defMap.put(sourceid, c);
            }
            return defMap;
        } catch (Exception e) {
            Debug.logError(911, 119, e.toString());
            Debug.logDebugPlus(4, 911, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }
    }

    /**
     * Get the step transition definitions from the process container.
     * @param modelId
     * @param deployVersion
     * @return HashMap containing StepTransDefContainers with the source step id as the key, else an empty HashMap
     * @throws MonitorException if the given model cannot be found
     */
    public static final Map<String, StepTransDefContainer> getStepTransDefinitions(String modelId, int deployVersion) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        Map<String, StepTransDefContainer> defMap = new HashMap<String, StepTransDefContainer>();
        // get the container by getting all step transitions and put
        // it in the STDContainer
        try {
            IProcess proc = _pc.getProcessById(modelId, deployVersion);
            if (proc == null) {
                // maybe it wasn't loaded
                proc = _pc.loadProcess(modelId, deployVersion);
            }
            if (proc == null) {
                Debug.logError(136, 119, modelId);
                throw new MonitorException(new Exception(), PkgUtil.msg(16, modelId));
            }

        // Only outbound transitions are walked, so each transition is recorded once under its
        // source step.
        for (IProcessStep step : proc.getProcessSteps().values()) {
            for (IProcessStepTransition tr : step.getOutboundStepTransitions()) {
                StepTransDefinition sd = new StepTransDefinition(tr.getSourceStep().getId(),
                                                                 tr.getTargetStep().getId(),
                                                                 tr.getLevelChange());

                StepTransDefContainer c = defMap.get(tr.getSourceStep().getId());
                if (c == null) {
                    c = new StepTransDefContainer(tr.getSourceStep().getId());
                    c.addTransition(sd);
                } else {
                    c.addTransition(sd);
                }
                defMap.put(tr.getSourceStep().getId(), c);
            }
        }

        return defMap;
        } catch (Exception e) {
            Debug.logError(911, 119, e.toString());
            Debug.logDebugPlus(4, 911, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }
    }

    /**
     * Get the step definitions of a process model from the database.
     * @param modelID The process model ID to get step information from
     * @return StepDefContainer containing StepDefinitions
     * @throws MonitorException
     */
    public static final StepDefContainer getStepDefinitions(String modelID) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }

        StepDefContainer container = new StepDefContainer();
        try {
        BasicList bl = _pa.getStepsInProcessNoIcon(modelID);
        Object[] row;
        String stepid;
        int type;
        StepDefinition sd;

            Debug.logDebugPlus(4, 122, 119, modelID, bl);

            while (bl.next()) {
                row = bl.getRow();
                stepid = (String) row[bl.getIndex("STEPID")];
                type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
                String inlineStepid = (String) row[bl.getIndex("INLINESTEPID")];
                String refStepid = (String) row[bl.getIndex("REFSTEPID")];

                sd = new StepDefinition(stepid, type, inlineStepid, refStepid);
                container.addDefinition(sd);
            }
        return container;
        } catch (Exception e) {
            Debug.logError(912, 119, e.toString());
            Debug.logDebugPlus(4, 912, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(912, e.toString()));
        }
    }

    /**
     * Get the step definitions from the process container.
     * @param modelId
     * @param deployVersion
     * @return StepDefContainer containing StepDefinitions, else an empty container
     * @throws MonitorException if the model cannot be found
     */
    public static final StepDefContainer getStepDefinitions(String modelId, int deployVersion) throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        StepDefContainer container = new StepDefContainer();

        try {
            IProcess proc = _pc.getProcessById(modelId, deployVersion);
            if (proc == null) {
                // maybe it isn't loaded
                refreshModel();
                proc = _pc.getProcessById(modelId, deployVersion);
                if (proc == null) {
                    Debug.logError(136, 119, modelId);
                    throw new MonitorException(new Exception(), PkgUtil.msg(16, modelId));
                }
            }
            for (IProcessStep st : proc.getProcessSteps().values()) {
                // The step type is taken from its byte ordinal value, matching the integer TYPE
                // column used by the database variant.
                StepDefinition sd = new StepDefinition(st.getId(), (new Byte(st.getType().getOrdinalValue()))
                        .intValue(), st.getInlineStepId(), st.getReferencedStepId());
                container.addDefinition(sd);
            }
            return container;
        } catch (Exception e) {
            Debug.logError(912, 119, e.toString());
            Debug.logDebugPlus(4, 912, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(912, e.toString()));
        }


    }

}
