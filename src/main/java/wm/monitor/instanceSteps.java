/*
 * Fetches the details of one step iteration of a process instance, plus two per-user flags saying
 * whether the caller may resubmit or edit the pipeline. The identifiers come from the pipeline,
 * and the status and iteration values are parsed to int. InstanceSteps.getStepDetailsInternal then
 * builds the stepData result. Failures are logged, described in message and passed to
 * MonitorUtil.rethrow.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;

import java.util.Locale;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public class instanceSteps

{
	// ---( internal utility methods )---

	final static instanceSteps _instance = new instanceSteps();

	static instanceSteps _newInstance() { return new instanceSteps(); }

	static instanceSteps _cast(Object o) { return (instanceSteps)o; }

	// ---( server methods )---




	public static final void getStepDetails (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getStepDetails)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional instanceID
		// [i] field:0:optional stepID
		// [i] field:0:optional status
		// [i] field:0:optional instanceIteration
		// [i] field:0:optional stepIteration
		// [o] object:0:optional stepData
		// [o] object:0:optional instanceID
		// [o] field:0:optional message
		// [o] field:0:required processResubmit
		// [o] field:0:required pipelineEdit
//IGD<e199c1cdMTEuMQ:>
try
{
   Session session = Service.getSession();
   Locale locale = session.getLocale();


   boolean resubmitted = false;

   String resub = (String) ValuesEmulator.get(pipeline, "resubmitted");

   // Only the exact string "true", as written by instanceControl.resubmitInstanceStep, sets the
   // flag; "TRUE" or a missing value leaves it false.
   if (resub != null && resub.equals("true"))
   {
       resubmitted = true;
   }

   String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
   String stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");
   String stepStatus = MonitorUtil.getRequiredParam(pipeline, "status");
   String iiter = MonitorUtil.getRequiredParam(pipeline, "instanceIteration");
   String stepiter = MonitorUtil.getRequiredParam(pipeline, "stepIteration");
   // Unlike the fields above, fromedit is optional and may reach getStepDetailsInternal as null.
   String fromedit = ValuesEmulator.getString(pipeline, "fromedit");


   Debug.logDebugPlus(4, 70, 119, new String[]{id, iiter, stepid, stepiter});

   // Status and both iterations must be decimal integers; for example "2" parses to 2, while "two"
   // throws and ends in the catch block.
   int iStepStatus = Integer.parseInt(stepStatus);
   int iter = Integer.parseInt(iiter);
   int siter = Integer.parseInt(stepiter);

   IData stepData = InstanceSteps.getStepDetailsInternal(id, iter, stepid, siter, iStepStatus,
                                                 locale, resubmitted, session, fromedit);

   // instanceID is written back as an output so the caller gets the key alongside stepData.
   ValuesEmulator.put(pipeline, "instanceID", id);
   ValuesEmulator.put(pipeline, "stepData", stepData);

   // Get "resubmit"
   ValuesEmulator.put(pipeline, "processResubmit", String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(), "processResubmit")));

   // Get "editpipeline"
   ValuesEmulator.put(pipeline, "pipelineEdit", String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(), "processEdit")));

}catch (Exception e) {
    Debug.logError( 19, 119, e.toString() );
    Debug.logDebugPlus( 4, 19, 119, Debug.stackTraceToString(  e )  );
    ValuesEmulator.put(pipeline, "message", PkgUtil.msg(19, e.toString() ));
    MonitorUtil.rethrow( e, PATH, "getStepDetails" );
}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static final String PATH="wm.monitor.instanceSteps";
	// --- <<IS-END-SHARED>> ---
}
