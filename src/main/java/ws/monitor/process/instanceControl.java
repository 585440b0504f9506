/*
 * Provides Integration Server services that control monitored process instances. They change an
 * instance's priority or status, resubmit failed instances or a single step, and read a step's
 * saved pipeline and global data. Each static service reads its inputs from the caller's pipeline
 * IData, renames or enriches them, and calls a monitor service through Service.doInvoke or the
 * com.wm.monitor.app helpers. Results are written back into that same pipeline. The resubmit and
 * status services check privilege aliases through Permissions, and an instance with status 8 is
 * resumed through changeInstanceStatus before or instead of being resubmitted. The InstanceControl
 * interface methods at the end do no work.
 */
package ws.monitor.process;

import com.webmethods.bpo.common.service.mon.InstanceControl;
import com.webmethods.bpo.common.service.mon.ProcessConstants;
import com.webmethods.bpo.common.service.mon.ProcessInstance;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.app.Instance;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.TableConstants;

import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The services are all static and share no state. Implementing TableConstants and ProcessConstants
 * puts their constants in scope without qualification.
 */
public class instanceControl implements InstanceControl, TableConstants, ProcessConstants
{


/**
 * Single shared instance. The class has no instance fields, so this instance and those from
 * _newInstance behave identically.
 */
static final instanceControl _instanceControl = new instanceControl();
static instanceControl _newInstance() { return new instanceControl(); }

/**
 * Cast the specified object to type instanceControl.
 * Used only internally to the Service invocation mechanism.
 */
static instanceControl _cast(Object o) { return (instanceControl)o; }

/**
 * Passed with the method name to MonitorUtil.rethrow in the catch blocks of six of the services,
 * so a rethrown error names this class and the failing method.
 */
public final static String PATH = "ws.monitor.process.instanceControl";

/**
 * Changes an instance's priority. It renames the inputs instanceID and priority to the
 * ProcessInstanceID and Priority keys that wm.prt.monitor:changeProcessPriority reads, then
 * invokes that service on the same pipeline. Any escalated task IDs it returns are reported as one
 * comma-separated string.
 */
public static final void setPriority(IData    pipeline)
        throws ServiceException
{
    try {
        String id = ValuesEmulator.getString(pipeline,"instanceID");
        String priority = ValuesEmulator.getString(pipeline,"priority");
        ValuesEmulator.put(pipeline, "ProcessInstanceID", id);
        ValuesEmulator.put(pipeline, "Priority", priority);
        // Removing the original keys leaves only the new names in the pipeline that is passed to
        // the service and returned to the caller.
        ValuesEmulator.remove(pipeline, "instanceID");
        ValuesEmulator.remove(pipeline, "priority");
        // Invoked on the caller's pipeline itself, so outputs such as EscalatedTasks and Priority
        // are read back from the same IData below.
        Service.doInvoke(NSName.create("wm.prt.monitor:changeProcessPriority"),pipeline);
        String[] taskIds = ValuesEmulator.getStringArray
                                          (pipeline,"EscalatedTasks");
        // Defaults escalatedTasks to an empty string, so the key is present even when the returned
        // array is null or empty.
        ValuesEmulator.put(pipeline, "escalatedTasks", "");
        if ( taskIds != null && taskIds.length > 0 )
        {
            StringBuffer sb = new StringBuffer();
            // Joins the IDs with a comma and a space between entries, so {"t1","t2","t3"} becomes
            // "t1, t2, t3".
            for (int i=0; i < taskIds.length; i++)
            {
                if (i > 0)
                    sb.append(", ");
                sb.append(taskIds[i]);
            }
            ValuesEmulator.put(pipeline,"escalatedTasks",sb.toString());
        }
        // success carries whatever Priority value is in the pipeline after the call, not a boolean
        // flag.
        ValuesEmulator.put(pipeline,"success",
                     ValuesEmulator.getString(pipeline,"Priority"));
        String msg = ValuesEmulator.getString(pipeline,"message");
        // Ensures message is present in the output, at least as an empty string.
        if (msg == null ||
            msg.equals(""))
            ValuesEmulator.put(pipeline,"message","");

    } catch (Exception e) {
        Debug.logError(22,119,
                       e.toString());
        Debug.logDebugPlus(4,22,
                           119,
                           Debug.stackTraceToString(e));
        // success is set to failed before the rethrow, so a caller inspecting the pipeline still
        // sees the failure.
        ValuesEmulator.put(pipeline,"success","failed");
        MonitorUtil.rethrow(e,PATH,"setPriority");
    }
}

//  this method will allow the web client to change the status of an instance
//  this does not apply for individual steps, only for the entire instance
public static final void setStatus(IData    pipeline)
        throws ServiceException
{
    // This privilege is checked only after changeInstanceStatus has run. It decides which success
    // value is written, not whether the call is made.
    String privAlias = "webm.func.priv.biz.processes.stop";
    try
    {
        String id = ValuesEmulator.getString(pipeline,"instanceID");
        
        // Looks up the instance's model ID, model version and iteration, which
        // changeInstanceStatus needs. Note that modelId is read from the instance but written to
        // the pipeline as modelID.
        IData instance = Instance.getWSInstanceDetails(id, Service.getLocale());
        
        String modelId = ValuesEmulator.getString(instance, "modelId");
        ValuesEmulator.put(pipeline, "modelID", modelId);
        
        String modelVersion = ValuesEmulator.getString(instance, "modelVersion");
        ValuesEmulator.put(pipeline, "modelVersion", modelVersion);
        
        String iter = ValuesEmulator.getString(instance, "instanceIteration");
        ValuesEmulator.put(pipeline, "instanceIteration", iter);
        // hideError exists only for the duration of the call; the finally block removes it
        // together with the status the service returns.
        ValuesEmulator.put(pipeline, "hideError", "true");
        
        Service.doInvoke(NSName.create("pub.monitor.process.instanceControl:changeInstanceStatus"), pipeline);
        if (!Permissions.isPrivilegeGranted(privAlias))
        {
            ValuesEmulator.put(pipeline, "success", "User does not have permission to perform this operation");
        }
        else
        {
            // A status of ERROR in any case maps to success=failed. Any other value, including
            // null, maps to success=success.
            String status = ValuesEmulator.getString(pipeline, "status");
            if(("ERROR").equalsIgnoreCase(status))
            {
                ValuesEmulator.put(pipeline, "success", "failed");
            }
            else
            {
                ValuesEmulator.put(pipeline, "success", "success");
            }
        }
    } catch (Exception e) {
        Debug.logError(905,119,
                       e.toString());
        Debug.logDebugPlus(4,905,
                           119,
                           Debug.stackTraceToString(e));
        ValuesEmulator.put(pipeline,"success","failed");
        MonitorUtil.rethrow(e,PATH,"setStatus");
    } finally {
        // Runs on both success and failure, so neither hideError nor status is passed back to the
        // caller.
        ValuesEmulator.remove(pipeline, "hideError");
        ValuesEmulator.remove(pipeline, "status");
    }

}

/**
 * For each ID in instanceId, resumes the instance if its status is 8; otherwise it resubmits the
 * instance through resubmitFailedInstance with the given resubmitType. If the user holds neither
 * the resubmit nor the modify privilege, the method returns without writing any output.
 */
public static final void resubmitAllFailedEarliestAndClosest(IData pipeline) throws ServiceException
{
    String resubmitPrivAlias = "webm.func.priv.biz.processes.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.biz.processes.modify";
    if (!Permissions.isPrivilegeGranted(resubmitPrivAlias) &&
                !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
    {
        return;
    }
    try
    {
        String[] instanceSet = ValuesEmulator.getStringArray(pipeline, "instanceId");
        int resubmitType = ValuesEmulator.getInt(pipeline, "resubmitType");
        // A null instanceId array means no resubmitted key is written at all.
        if (instanceSet != null)
        {
            String[] resubmitted = new String[instanceSet.length];
            for (int i = 0; i < instanceSet.length; i++)
            {
                IData pipelineResume = IDataFactory.create();
                IData pipelineInstance = IDataFactory.create();
                pipelineInstance = Instance.getInstance(instanceSet[i], Locale.getDefault());
                // status is parsed as a decimal integer. A non-numeric value throws
                // NumberFormatException, which the catch block wraps in a MonitorException.
                String status = (String) ValuesEmulator.get(pipelineInstance, "status");
                String instanceIter = (String) ValuesEmulator.get(pipelineInstance,
                    "instanceIteration");
                String modelID = (String) ValuesEmulator.get(pipelineInstance, "modelID");
                String modelVersion = (String) ValuesEmulator.get(pipelineInstance, "modelVersion");
                if (status != null && !status.equals(""))
                {
                    // a suspended instance is resumed instead of resubmitted
                    if (Integer.valueOf(status).intValue() == 8)
                    {
                        Debug.logDebugPlus(4, 149, 119,
                            instanceSet[i]);
                        ValuesEmulator.put(pipelineResume, "controlAction", "RESUME");
                        ValuesEmulator.put(pipelineResume, "instanceID", instanceSet[i]);
                        ValuesEmulator.put(pipelineResume, "instanceIteration", instanceIter);
                        ValuesEmulator.put(pipelineResume, "modelID", modelID);
                        ValuesEmulator.put(pipelineResume, "modelVersion", modelVersion);
                        Service.doInvoke(NSName.create("pub.monitor.process.instanceControl:changeInstanceStatus"), pipelineResume);
                        // A resumed instance records its own ID, whereas a resubmit records the ID
                        // returned by resubmitFailedInstance.
                        resubmitted[i] = instanceSet[i];
                    }
                    else
                    {
                        String instanceId = com.wm.monitor.app.InstanceControl.resubmitFailedInstance(instanceSet[i], resubmitType, Integer.parseInt(status));
                        resubmitted[i] = instanceId;
                    }
                }
                else
                {
                    // An instance with no status is logged and its slot in resubmitted stays null,
                    // so the filter below removes it.
                    Debug.logWarning(151, 119, instanceSet[i]);
                }
            }
            // Nulls are dropped before output. For example, inputs {A,B,C} where B has no status
            // produce a two-element array, so positions no longer line up with instanceId.
            ValuesEmulator.put(pipeline, "resubmitted", Stream.of(resubmitted).filter(Objects::nonNull).toArray(String[]::new));
        }
    }
    catch (Exception e)
    {
        Debug.logError(42, 119, e.toString());
        Debug.logDebugPlus(4, 42, 119, Debug
            .stackTraceToString(e));
        // Unlike most services here, this one wraps errors in a new MonitorException carrying the
        // stack trace, rather than passing them to MonitorUtil.rethrow.
        throw new MonitorException(e, PkgUtil.msg(42, Debug
            .stackTraceToString(e)));
    }
}

/**
 * Resubmits all failed steps of each instance when resubmitType is 3. Any other type is handed to
 * resubmitAllFailedEarliestAndClosest, which repeats the privilege check and reads the same inputs
 * again.
 */
public static final void resubmitAllFailed(IData    pipeline)
        throws ServiceException
{
    String resubmitPrivAlias = "webm.func.priv.biz.processes.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.biz.processes.modify";
    if (!Permissions.isPrivilegeGranted(resubmitPrivAlias) &&
                !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
    {
        return;
    }
    try
    {
        String[] instanceSet = ValuesEmulator.getStringArray(pipeline, "instanceId");
        int resubmitType = ValuesEmulator.getInt(pipeline, "resubmitType");

        // resubmitType only selects the branch here; it is passed unchanged to
        // resubmitAllFailedSteps.
        if (resubmitType != 3)
        {
            resubmitAllFailedEarliestAndClosest(pipeline);
            return;
        }

        /* Resume the process using changeInstanceStatus */
        /* Resubmit all failed steps based on resubmitAllFailedSteps */

        if (instanceSet != null)
        {
            String[] resubmitted = new String[instanceSet.length];
            for (int i = 0; i < instanceSet.length; i++)
            {
                IData pipelineResume = IDataFactory.create();
                IData pipelineInstance = IDataFactory.create();
                pipelineInstance = Instance.getInstance(instanceSet[i], Locale.getDefault());
                String status = (String) ValuesEmulator.get(pipelineInstance, "status");
                String instanceIter = (String) ValuesEmulator.get(pipelineInstance, "instanceIteration");
                String modelID = (String) ValuesEmulator.get(pipelineInstance, "modelID");
                String modelVersion = (String) ValuesEmulator.get(pipelineInstance, "modelVersion");
                if (status != null && !status.equals(""))
                {
                    // An instance with status 8 is first resumed via changeInstanceStatus and then
                    // has its failed steps resubmitted. Statuses 4, 1 and 2048 are resubmitted
                    // directly, and any other status is skipped with its slot left null.
                    if (Integer.valueOf(status).intValue() == 8)
                    {
                        Debug.logDebugPlus(4, 149, 119, instanceSet[i]);
                        ValuesEmulator.put(pipelineResume, "controlAction", "RESUME");
                        ValuesEmulator.put(pipelineResume, "instanceID", instanceSet[i]);
                        ValuesEmulator.put(pipelineResume, "instanceIteration",
                                instanceIter);
                        ValuesEmulator.put(pipelineResume, "modelID",
                                modelID);
                        ValuesEmulator.put(pipelineResume, "modelVersion",
                                modelVersion);
 
                        Service.doInvoke(NSName.create("pub.monitor.process.instanceControl:changeInstanceStatus"), pipelineResume);

                        String instanceId = com.wm.monitor.app.InstanceControl.resubmitAllFailedSteps(instanceSet[i], resubmitType, Integer.parseInt(status));
                        resubmitted[i] = instanceId;
                        // resubmitted is written back after each handled instance and is not
                        // filtered, so skipped instances stay as null entries. If no instance is
                        // handled, the key is never written.
                        ValuesEmulator.put(pipeline, "resubmitted", resubmitted);
                    }

                    else if (Integer.valueOf(status).intValue() == 4
                            || Integer.valueOf(status).intValue() == 1
                            || Integer.valueOf(status).intValue() == 2048)
                    {
                        String instanceId = com.wm.monitor.app.InstanceControl.resubmitAllFailedSteps(instanceSet[i], resubmitType, Integer.parseInt(status));
                        resubmitted[i] = instanceId;
                        ValuesEmulator.put(pipeline, "resubmitted", resubmitted);
                    }
                }
                else
                {
                    Debug.logWarning(151, 119, instanceSet[i]);
                }
            }
        }
    }
    catch (Exception e)
    {
        Debug.logError(42, 119, e.toString());
        Debug.logDebugPlus(4, 42, 119, Debug.stackTraceToString(e));
        throw new MonitorException(e, PkgUtil.msg(42, Debug.stackTraceToString(e)));
    }
}

// this is responsible for modifying the pipeline and resubmitting a single step
// input - the pipeline should consist of:
//  1) instanceID - unique id of the instance we are dealing with
//  2) instanceIteration - how many times the instance has been run
//  3) stepID - step we will be restarting
//  4) stepIteration - how many times this step has been run
//  5) edits - edits to the step pipeline
//  6) GDedits - edits to the globalData
public static final void resubmitStep(IData pipeline)
        throws ServiceException
{
    Service.getUser().getName();
    String resubmitPrivAlias = "webm.func.priv.biz.processes.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.biz.processes.modify";
    // Either privilege allows a resubmit, but only the modify privilege lets the edits below be
    // applied. Without either privilege the method returns with no output.
    if (!Permissions.isPrivilegeGranted(resubmitPrivAlias) &&
                !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
    {
        return;
    }
    String message = null;

    try {
        Debug.logDebugPlus(4,126, 119, pipeline);
        String id = ValuesEmulator.getString(pipeline,"instanceID");
        int iiter = ValuesEmulator.getInt(pipeline,"instanceIteration");
        String stepid =ValuesEmulator.getString(pipeline,"stepID");
        int siter =ValuesEmulator.getInt(pipeline,"stepIteration");
        String edits = ValuesEmulator.getString(pipeline,"edits");

        String gdedits = ValuesEmulator.getString(pipeline, "GDedits");
        //get the pipeline (which is the pipeline in, pipeline out for the step).
        Debug.logDebugPlus(4,74, 119,
           new String[]{id,stepid});
        // Fetches the saved record for this instance iteration, step and step iteration. That
        // record supplies serverID, stepPipeline and globalData.
        IData data = InstanceSteps.getPipeline(id,iiter,stepid,siter);

        String serverID = ValuesEmulator.getString(data,"serverID");
        ValuesEmulator.put(pipeline, "serverID",serverID);

        // Built before the work starts. On failure, the catch block writes a different
        // controlMessage instead.
        message = PkgUtil.lbl("pm.resubmittedPipelineAtStep",stepid);
        IData stepPipeline;
        IData globalData;

        stepPipeline = (IData)ValuesEmulator.get(data,"stepPipeline");
        globalData = (IData)ValuesEmulator.get(data,"globalData");

        // The edits and GDedits strings are applied in place to the fetched step pipeline and
        // global data. A user with only the resubmit privilege therefore resubmits the step
        // unchanged.
        if(Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
        {
            MonitorUtil.applyEdits(stepPipeline, edits);
            MonitorUtil.applyEdits(globalData,gdedits);
        }

        //now add the stepPipeline to the original pipeline.
        ValuesEmulator.put(pipeline,"stepPipeline",stepPipeline);
        // globalData is added only when the stored record has one. stepPipeline is put even when
        // it is null.
        if (globalData != null)
            ValuesEmulator.put(pipeline,"globalData",globalData);
        
        IData instance = Instance.getInstance(id, Service.getLocale());
        // The instance's current status decides whether a resume is needed and is passed on to
        // submitPipeline as instanceStatus. A non-numeric status fails the parse below.
        String instanceStatus = ValuesEmulator.getString(instance,"status");
        
        ValuesEmulator.put(pipeline, "instanceStatus", instanceStatus);
        
        // a suspended instance is resumed before the step is resubmitted
        if ( Integer.valueOf(instanceStatus).intValue() == 8 )
        {
            IData pipelineResume = IDataFactory.create();
            String modelID = (String) ValuesEmulator.get(instance, "modelID");
            String modelVersion = (String) ValuesEmulator.get(instance, "modelVersion");
            ValuesEmulator.put(pipelineResume, "controlAction", "RESUME");
            ValuesEmulator.put(pipelineResume, "instanceID", id);
            ValuesEmulator.put(pipelineResume, "instanceIteration", iiter);
            ValuesEmulator.put(pipelineResume, "modelID", modelID);
            ValuesEmulator.put(pipelineResume, "modelVersion", modelVersion);
            Service.doInvoke(NSName.create("pub.monitor.process.instanceControl:changeInstanceStatus"),pipelineResume);
            // After the resume, instanceStatus is set to 2048 directly rather than being read
            // again from the instance.
            instanceStatus = "2048";
            ValuesEmulator.put(pipeline, "instanceStatus", instanceStatus);
        }

        ValuesEmulator.put(pipeline,"UserName", Service.getUser().getName());
        // Receives the whole caller pipeline, which now carries the identifying keys, serverID,
        // stepPipeline, globalData, instanceStatus and UserName.
        com.wm.monitor.app.InstanceControl.submitPipeline(pipeline);
        ValuesEmulator.put(pipeline,"success",new Boolean(true));
        ValuesEmulator.put(pipeline,"controlMessage", message);

    } catch (Exception e) {
        Debug.logError(905,119,
                       e.toString());
        Debug.logDebugPlus(4,905,
                           119,
                           Debug.stackTraceToString(e));
        // On failure, success is false and controlMessage holds message 905 with the exception
        // text. The rethrow names the method resubmitInstanceStep.
        ValuesEmulator.put(pipeline,"success",new Boolean(false));
        ValuesEmulator.put(pipeline,"controlMessage",
                     PkgUtil.msg(905,e.toString()));
        MonitorUtil.rethrow(e,PATH,"resubmitInstanceStep");
    }
}
//this returns the pipeline from the server at the time the step
// was running, so it is current at the step.
public static final void getPipeline(IData  pipeline) throws ServiceException
{
    try {
        // Reads the four identifying keys and returns the stored stepPipeline under the key
        // pipeline.
        String id = ValuesEmulator.getString(pipeline,"instanceID");
        int iiter = ValuesEmulator.getInt(pipeline,"instanceIteration");
        String stepid =ValuesEmulator.getString(pipeline,"stepID");
        int siter =ValuesEmulator.getInt(pipeline,"stepIteration");

        IData data = InstanceSteps.getPipeline(id,iiter,stepid,siter);
        IData pipe = (IData)ValuesEmulator.get(data,"stepPipeline" );
        ValuesEmulator.put(pipeline,"pipeline",pipe);
    } catch (Exception e) {
        // Errors here are printed to standard output instead of going through Debug, then
        // rethrown.
        System.out.println("error in retrieving pipeline: " + e);
        e.printStackTrace(System.out);

        MonitorUtil.rethrow(e,PATH,"getPipeline");
    }
}

public static final void getGlobalData(IData pipeline) throws ServiceException
{
    try {
        // Performs the same lookup as getPipeline but returns the record's globalData entry.
        String id = ValuesEmulator.getString(pipeline,"instanceID");
        int iiter = ValuesEmulator.getInt(pipeline,"instanceIteration");
        String stepid =ValuesEmulator.getString(pipeline,"stepID");
        int siter =ValuesEmulator.getInt(pipeline,"stepIteration");

        IData data = InstanceSteps.getPipeline(id,iiter,stepid,siter);
        IData pipe = (IData)ValuesEmulator.get(data,"globalData");
        ValuesEmulator.put(pipeline,"globalData",pipe);
    } catch (Exception e) {
        System.out.println("error in retrieving globalData: " + e);
        e.printStackTrace(System.out);
        MonitorUtil.rethrow(e,PATH,"getGlobalData");
    }
}

public static final void getPipelineSet(IData pipeline) throws ServiceException
{
    try {
        // Returns both pipeline and globalData from a single lookup. Its error text and rethrow
        // name are the ones getGlobalData uses.
        String id = ValuesEmulator.getString(pipeline,"instanceID");
        int iiter = ValuesEmulator.getInt(pipeline,"instanceIteration");
        String stepid =ValuesEmulator.getString(pipeline,"stepID");
        int siter =ValuesEmulator.getInt(pipeline,"stepIteration");

        IData data = InstanceSteps.getPipeline(id,iiter,stepid,siter);
        IData pipe = (IData)ValuesEmulator.get(data,"stepPipeline");
        ValuesEmulator.put(pipeline,"pipeline",pipe);
        IData globalData = (IData)ValuesEmulator.get(data,"globalData");
        ValuesEmulator.put(pipeline,"globalData",globalData);
    } catch (Exception e) {
        System.out.println("error in retrieving globalData: " + e);
        e.printStackTrace(System.out);
        MonitorUtil.rethrow(e,PATH,"getGlobalData");
    }
}

/**
 * These InstanceControl interface methods do no work and return null, an empty array or false.
 * Results are available only through the static pipeline services above.
 */
public String setStatus(String instanceId, String controlAction)  {return null;}
public String[] resubmitAllFailed(ProcessInstance[] instance, int resubmitType) {return new String[0];}
public boolean resubmitStep(String instanceId, int instanceIteration, String stepId, int stepIteration, Object pipeline, Object globalData) {return false;}
public Object getPipeline(String instanceId, int instanceIteration, String stepId, int stepIteration) {return null;}
public Object getGlobalData(String instanceId, int instanceIteration, String stepId, int stepIteration) {return null;}
public Object getPipelineSet(String instanceId, int instanceIteration, String stepId, int stepIteration) {return null;}
public boolean pingService() {return false;}


}
