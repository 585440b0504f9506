/*
 * Resubmits process instance work for the session user: either one step iteration, or every failed
 * instance in the list the session holds under "searchInstances". It only does so when the caller
 * holds the resubmit privilege or the modify privilege. resubmitInstanceStep loads the step's
 * details and copies a step pipeline and optional global data into the service pipeline. It then
 * stamps the user name and hands the whole pipeline to InstanceControl.submitPipeline. Both
 * services report through controlMessage; on failure they log, set an error message and pass the
 * exception to MonitorUtil.rethrow under PATH.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.InstanceControl;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;

import java.util.Locale;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public class instanceControl

{
	// ---( internal utility methods )---

	final static instanceControl _instance = new instanceControl();

	static instanceControl _newInstance() { return new instanceControl(); }

	static instanceControl _cast(Object o) { return (instanceControl)o; }

	// ---( server methods )---




	public static final void resubmitInstanceStep (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(resubmitInstanceStep)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional instanceID
		// [i] field:0:optional instanceIteration
		// [i] field:0:optional stepID
		// [i] field:0:optional stepIteration
		// [o] field:0:optional controlMessage
//IGD<e199c1cdMTEuMQ:>
/**
 *
 * Check the ACL privileges needed to resubmit an individual instance step.
 *
 */
String resubmitPrivAlias="webm.func.priv.biz.processes.resubmit";
// The modify privilege also allows resubmission, and below it decides which pipeline is submitted.
String modifyResubmitPrivAlias="webm.func.priv.biz.processes.modify";

boolean isResubmitPrivGranted=Permissions.isPrivilegeGranted(resubmitPrivAlias);
boolean isModifyResubmitPrivGranted=Permissions.isPrivilegeGranted(modifyResubmitPrivAlias);

// With neither privilege the service returns without writing anything, so the caller gets no
// controlMessage and no error.
if (!(isResubmitPrivGranted || isModifyResubmitPrivGranted)) return;

try
{
	Session session = Service.getSession();
	Locale locale = session.getLocale();
    String message=null;

    if ( isResubmitPrivGranted || isModifyResubmitPrivGranted ) {

        // All four identifiers are required, and both iteration values must also parse as int
        // further down; a value such as "x" throws NumberFormatException, which ends in the catch
        // block.
        String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
        String iiter = MonitorUtil.getRequiredParam(pipeline, "instanceIteration");
        String stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");
        String siter = MonitorUtil.getRequiredParam(pipeline, "stepIteration");

        Debug.logDebugPlus(4, 74, 119, new String[]{id, stepid});

        // Get the initial pipeline, global data and step data
        IData data = InstanceSteps.getStepDetails(id, Integer.parseInt(iiter), stepid, Integer.parseInt(siter), 1, locale, true, session);

        // When both privileges are held this branch wins, so the session's copies are used instead
        // of the step data just loaded.
        if ( isModifyResubmitPrivGranted ) {
            IData stepPipeline = (IData) session.get("pipeline");
            IData globalData = (IData)session.get("globalData");
            ValuesEmulator.put(pipeline, "stepPipeline", stepPipeline);
            // globalData is added only when present, whereas stepPipeline is put even if the
            // session holds none.
            if ( globalData != null ) ValuesEmulator.put(pipeline, "globalData", globalData);
        }
        else {
            IData dataIn = (IData)ValuesEmulator.get(data, "stepPipeline");
            IData globalIn = (IData)ValuesEmulator.get(data, "globalData");
            ValuesEmulator.put(pipeline, "stepPipeline", dataIn);
            if ( globalIn != null ) ValuesEmulator.put(pipeline, "globalData", globalIn);
        }

        // The message is prepared now but put into the pipeline only after the submit succeeds; on
        // failure the catch block sets controlMessage instead.
        message = PkgUtil.lbl("pm.resubmittedPipelineAtStep", stepid);

        // Set the submitting user's name from the user object
        ValuesEmulator.put(pipeline, "UserName", Service.getUser().getName());

        InstanceControl.submitPipeline(pipeline);

        // instanceSteps.getStepDetails reads this flag and, when it is exactly "true", passes true
        // as its resubmitted argument.
        ValuesEmulator.put(pipeline, "resubmitted", "true");

        // The session copies are cleared only after a successful submit; if submitting throws,
        // they stay in the session.
        session.remove("pipeline");
        session.remove("globalData");
        ValuesEmulator.put(pipeline, "controlMessage", message);
    }
}
catch (Exception e)
{
  Debug.logError(905, 119, e.toString());
  Debug.logDebugPlus(4, 905, 119, Debug.stackTraceToString(  e )  );
  ValuesEmulator.put(pipeline, "controlMessage", PkgUtil.msg(905, e.toString()));
  MonitorUtil.rethrow( e, PATH, "resubmitInstanceStep" );
}
		// --- <<IS-END>> ---

                
	}



	public static final void resubmitAllFailed (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(resubmitAllFailed)>> ---
		// @sigtype java 3.5
		// [o] field:0:optional controlMessage
//IGD<e199c1cdMTEuMQ:>
/**
 *
 * checking acl privileges here
 *
 */
//access controls - user must be authenticated with appropriate privileges to resubmit the instance
String resubmitPrivAlias="webm.func.priv.biz.processes.resubmit";
String modifyResubmitPrivAlias="webm.func.priv.biz.processes.modify";

boolean isResubmitPrivGranted=Permissions.isPrivilegeGranted(resubmitPrivAlias);
boolean isModifyResubmitPrivGranted=Permissions.isPrivilegeGranted(modifyResubmitPrivAlias);

if (!(isResubmitPrivGranted || isModifyResubmitPrivGranted)) return;

/**
 *
 * resubmit all failed instances
 *
 */
String message=null;

try
{
   if ( isResubmitPrivGranted || isModifyResubmitPrivGranted ) {
        Session session = Service.getSession();
	    // The list is whatever was last stored under this key in the session, and it is null if
	    // nothing was.
	    BasicList instances = (BasicList)session.get("searchInstances");
	    message = InstanceControl.resubmitAllFailedInternal(instances, Service.getUser());
	    ValuesEmulator.put(pipeline, "controlMessage", message);
    }
} catch (Exception e) {
  // This error text is a fixed label with no exception detail; the exception itself goes only to
  // the log.
  message = PkgUtil.lbl("pm.errorPublishingProcessControlEvent");
  Debug.logError(42, 119, e.toString());
  Debug.logDebugPlus(4, 42, 119, Debug.stackTraceToString(  e )  );
  ValuesEmulator.put(pipeline, "controlMessage", message);
  MonitorUtil.rethrow( e, PATH, "resubmitAllFailed" );
}
		//--- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static final String PATH="wm.monitor.instanceControl";
	// --- <<IS-END-SHARED>> ---
}
