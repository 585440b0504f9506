package ws.monitor.process;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Services giving access to the steps of process instances.
 */
public class instanceSteps
{

static final instanceSteps _instance = new instanceSteps();
static instanceSteps _newInstance() { return new instanceSteps(); }

/**
 * Cast the specified object to type instanceSteps.
 *
 * Used only internally to the Service invocation mechanism.
 */
static instanceSteps _cast(Object o) { return (instanceSteps)o; }
public final static String PATH = "ws.monitor.instanceSteps";



/**
 * Returns executing or previously executed step details for an instance.
 * Does not return the step pipeline.
 *
 * <p><TABLE WIDTH="100%%">
 *   <TR>
 *     <TD VALIGN="TOP" WIDTH="25%%"><B>Input Parameters:</B></TD>
 *     <TD VALIGN="TOP" WIDTH="75%%">
 *       <PARAM NAME="instanceID"     TYPE="String" DIM="0">
 *            ID of the instance to query. Required.
 *       </PARAM>
 *       <PARAM NAME="stepID"         TYPE="String" DIM="0">
 *            ID of the step to query. Required.
 *       </PARAM>
 *       <PARAM NAME="status"         TYPE="String" DIM="0">
 *            Current status of this step. Required.
 *       </PARAM>
 *       <PARAM NAME="instanceIteration"   TYPE="String" DIM="0">
 *            Instance iteration for this step. Required.
 *       </PARAM>
 *       <PARAM NAME="stepIteration"   TYPE="String" DIM="0">
 *            Step iteration for this step. Required.
 *       </PARAM>
 *       <PARAM NAME="resubmitted"   TYPE="String" DIM="0">
 *            True or false for whether this step has been resubmitted by a resubmit
 *            rather than normal processing. Optional.
 *       </PARAM>
 *       <PARAM NAME="fromedit"      TYPE="String" DIM="0">
 *           Whether this call came from an edit panel.  Optional
 *       </PARAM>
 *
 *     </TD>
 *   </TR>
 *
 *   <TR>
 *     <TD VALIGN="TOP" WIDTH="25%%"><B>Output Parameters:</B></TD>
 *     <TD VALIGN="TOP" WIDTH="75%%">
 *       <PARAM NAME="message"        TYPE="String" DIM="0">
 *            A message concerning some error in execution, if any.
 *       </PARAM>
 *       <PARAM NAME="stepData"       TYPE="com.wm.data.IData" DIM="0">
 *            Details of the step.
 *       </PARAM>
 *       <PARAM NAME="processResubmit"   TYPE="String" DIM="0">
 *            Whether the user (client) has access allowing for resubmit.  Optional.
 *       </PARAM>
 *       <PARAM NAME="pipelineEdit"   TYPE="String" DIM="0">
 *            Whether the user (client) has access allowing for pipeline edit.  Optional.
 *       </PARAM>
 *     </TD>
 *   </TR>
 * </TABLE>
 *
 * @param pipeline
 * @throws ServiceException (generated)
 */
public static final void getStepDetails(IData    pipeline)
        throws ServiceException
{
    try {
        Session session = Service.getSession();
        // Step details are localised with the session locale rather than the JVM default.
        Locale  locale  = session.getLocale();
        boolean resubmitted = false;
        // Only the exact lowercase string "true" sets resubmitted; "TRUE" or any other value
        // leaves it false.
        String resub  = (String)ValuesEmulator.get(pipeline,"resubmitted");
        if ( resub != null ) {
            if (resub.equals("true")) resubmitted = true;
        }
        String id     = MonitorUtil.getRequiredParam(pipeline,"instanceID");
        String stepid = MonitorUtil.getRequiredParam(pipeline,"stepID");
        String stepStatus     = MonitorUtil.getRequiredParam(pipeline,"status");
        String iiter  = MonitorUtil.getRequiredParam(pipeline,"instanceIteration");
        String stepiter  = MonitorUtil.getRequiredParam(pipeline,"stepIteration");

        String fromedit = ValuesEmulator.getString(pipeline,"fromedit");
        Debug.logDebugPlus(4,70,
           119, new String[]{id,iiter,stepid,stepiter});

        // A non-numeric status or iteration throws here; the catch then fills message before
        // rethrowing.
        int iStepStatus    = Integer.parseInt(stepStatus);
        int iter = Integer.parseInt(iiter);
        int siter = Integer.parseInt(stepiter);

        IData stepData =
        	InstanceSteps.getStepDetailsInternal(id, iter, stepid, siter,
                iStepStatus, locale, resubmitted, session, fromedit);
        ValuesEmulator.put(pipeline, "instanceID", id);
        ValuesEmulator.put(pipeline, "stepData", stepData);
        // Both flags are returned as the strings "true" or "false", read from the current user's
        // settings.
        ValuesEmulator.put(pipeline, "processResubmit", String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(), "processResubmit")));
        ValuesEmulator.put(pipeline, "pipelineEdit", String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(), "processEdit")));
    }

    catch (Exception e) {
        Debug.logError(19,119,e.toString());
        Debug.logDebugPlus(4,19,119,
        Debug.stackTraceToString(e));
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(19,e.toString()));
        MonitorUtil.rethrow(e,PATH,"getStepDetails");
    }
}

/**
 * Returns a step's stored pipeline as XML in pipeXML. The input keys are instanceId and stepId,
 * unlike the instanceID and stepID used by the other services.
 */
public static final void getStepPipeline(IData    pipeline) 
  throws ServiceException
{
  try
  {
    String instanceId     = ValuesEmulator.getString(pipeline, "instanceId");
    int instanceIteration = ValuesEmulator.getInt(pipeline, "instanceIteration");
    String stepId      = ValuesEmulator.getString(pipeline, "stepId");
    int stepIteration  = ValuesEmulator.getInt(pipeline, "stepIteration");
  
    IData pipe = null;
    IDataCursor idc = null;
    // This placeholder is returned when there is no stored record or it has no stepPipeline entry.
    String pipeXML = "<warning>No data returned.</warning>";

    pipe = InstanceSteps.getPipeline(instanceId, instanceIteration, stepId, stepIteration);

    if (pipe != null)
      idc = pipe.getCursor();
    if (idc != null && idc.next("stepPipeline"))
    {
      pipe = (IData)idc.getValue();
      idc = pipe == null ? null : pipe.getCursor();
      if (idc != null)
      {
        // internal entries are left out of the XML
        if (idc.next("ProcessData"))  
          idc.delete();
        // Rewinds the cursor so the search for __stack does not start from where ProcessData was
        // found.
        idc.first();
        if (idc.next("__stack"))
          idc.delete();
      }
      IDataXMLCoder idxc = new IDataXMLCoder();
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      idxc.encode(os, pipe);
      pipeXML = os.toString("UTF-8");
    }
    if (idc != null)
      idc.destroy();

    ValuesEmulator.put(pipeline, "pipeXML", pipeXML);
  }
  catch (Exception e)
  {
      // Only the error is logged here, and no message is placed in the pipeline before the
      // rethrow.
      Debug.logError(211,119,e.toString());
      MonitorUtil.rethrow(e,PATH,"getStepPipeline");
  }
}
}
