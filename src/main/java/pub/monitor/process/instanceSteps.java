package pub.monitor.process;

import com.wm.app.b2b.server.InvokeState;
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
import com.wm.monitor.db.DbUtil;
import com.wm.util.Table;

import java.util.Locale;

/**
 * Services that read details of one process step; each writes its result into the passed pipeline
 * and, on failure, a "message" entry before rethrowing.
 */
public class instanceSteps
{
	static final instanceSteps _instance = new instanceSteps();

	public static final String PATH = "pub.monitor.process.instanceSteps";

	static instanceSteps _newInstance() {
		return new instanceSteps();
	}
	static instanceSteps _cast(Object o) {
		return (instanceSteps)o;
	}

/**
	* This service will retrieve the Activity logging information for a
	* particular step.
	* 
	* @param pipeline
	* a pipeline containing the instanceID, stepID and the 
	* stepIteration.
	*
	* @return activityLogData a Table of log entries.
	* 
	* @exception ServiceException
*/
	public static final void getStepActivityLogs(IData pipeline)
		throws ServiceException
	{ 
			String iid = null;
			String sid = null;
			int siter, iiter;
			Table t = null;
      	try	
        {					
            // Without the viewActivityLog setting the service returns with neither activityLogData
            // nor a message.
            if ( Permissions.getBooleanSetting(Service.getUser().getName(), "viewActivityLog"))
			{			

				iid = MonitorUtil.getRequiredParam(pipeline, "instanceID"); 
				// Only instanceID goes through getRequiredParam; the step ID and both iterations
				// are read as given.
				sid = ValuesEmulator.getString(pipeline, "stepID");
				siter = ValuesEmulator.getInt(pipeline, "stepIteration");
				iiter = ValuesEmulator.getInt(pipeline, "instanceIteration");

				t = InstanceSteps.getStepActivityLogs(iid, iiter , sid, siter);
				
				// return data
				ValuesEmulator.put(pipeline, "activityLogData", t);
			}
		}
		catch (Exception e)
		{
			String message = PkgUtil.msg(46, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logError(46, 119, e.toString());
			MonitorUtil.rethrow(e, PATH, "getStepActivityLogs");
		}
	}

	/**
	 * This service will retrieve the custom information for a particular step
	 * of a particular pipeline.
	 * 
	 * @param pipeline
	 *            a pipeline containing the instanceID, stepID and the
	 *            stepIteration.
	 * 
	 * @return stepCustomData - a Table of custom values
	 * 
	 * @exception ServiceException
	 * 
	 */
	public static final void getStepCustomData(IData pipeline)
		throws ServiceException
	{
			String id = null;
			String iter = null;
			String stepid = null;
			String siter = null;
			Table t = null;
		try
		{
			
            // Without the viewCustomData setting no stepCustomData and no message are returned.
            if ( Permissions.getBooleanSetting(Service.getUser().getName(), "viewCustomData"))
			{			
				// get the current step
				id = MonitorUtil.getRequiredParam(pipeline,"instanceID");
				iter = MonitorUtil.getRequiredParam(pipeline, "instanceIteration");
				stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");
				siter = MonitorUtil.getRequiredParam(pipeline, "stepIteration");

				// The iterations arrive as strings and must parse as int; a parse failure is
				// reported through the catch below.
				t =
					InstanceSteps.getStepCustomData(
						id,
						Integer.parseInt(iter),
						stepid,
						Integer.parseInt(siter));
				// return a Table
				ValuesEmulator.put(pipeline, "stepCustomData", t);
			}
		}
		catch (Exception e)
		{
			// Unlike the other services here, this message embeds the full stack trace rather than
			// e.toString().
			String message = PkgUtil.msg(906, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logError(906, 119, e.toString());
			MonitorUtil.rethrow(e, PATH, "getStepCustomData");
		}
	}

	/**
	 * This service will retrieve the errors for a particular step of a
	 * particular pipeline.
	 * 
	 * @param pipeline
	 *            a pipeline containing the instanceID, stepID and the
	 *            stepIteration.
	 * 
	 * @return stepErrors - a Table of Errors.
	 * 
	 * @exception ServiceException
	 * 
	 */
	public static final void getStepErrors(IData pipeline)
		throws ServiceException
	{
		String message = null;
		String iid = null;
		String sid = null;
		int siter,iiter;
		Table t = null;
		try
		{

			// get the current step	
			iid = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			sid = ValuesEmulator.getString(pipeline, "stepID");
			siter = ValuesEmulator.getInt(pipeline, "stepIteration");
			iiter = ValuesEmulator.getInt(pipeline, "instanceIteration");

			// put table of errors into return pipeline
			t = InstanceSteps.getStepErrors(iid, iiter, sid, siter);
			ValuesEmulator.put(pipeline, "stepErrors", t);
		}
		catch (Exception e)
		{
			// Failures here are logged at critical level with the full stack trace.
			Debug.logCritical(213, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(
				pipeline,
				"message",
				PkgUtil.msg(213, e.toString()));
			MonitorUtil.rethrow(e, PATH, "getStepErrors");
		}
	}

	/**
	 * This service will retrieve the Control information for a particular step
	 * of a particular pipeline.
	 * 
	 * @param pipeline
	 *            a pipeline containing the instanceID, stepID and the
	 *            stepIteration.
	 * 
	 * @return stepControl a Table of step control information.
	 * 
	 * @exception ServiceException
	 * 
	 */
	public static final void getStepControl(IData pipeline)
		throws ServiceException
	{

      	try
        {
			// get session locale
			Session session = InvokeState.getCurrentSession();
			Locale locale = session.getLocale();

			String iid = null;
			String sid = null;
			int siter,iiter;
			Table t = null;

			iid = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			sid = ValuesEmulator.getString(pipeline, "stepID");
			siter = ValuesEmulator.getInt(pipeline, "stepIteration");
			iiter = ValuesEmulator.getInt(pipeline, "instanceIteration");

			t =
				InstanceSteps.getStepControl(
					iid,
					iiter,
					sid,
					siter,
					locale);
			ValuesEmulator.put(pipeline, "stepControl", t); 
		}
       	catch (Exception e)
		{
			Debug.logError(49, 119, Debug.stackTraceToString(e));
			String message = PkgUtil.msg(49, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			MonitorUtil.rethrow(e, PATH, "getStepControl");
		}
	}

	/**
	 * This service will populate a pipeline document with various attributes
	 * about the indicated step (timed out, wait count, steptype, status, etc.)
	 * and add it to the pipeline.
	 * 
	 * @param pipeline
	 *            a pipeline containing the instanceID, stepID, status,
	 *            instanceIteration and stepIteration.
	 * 
	 * @return stepData an IData containing various param and messages
	 *         about the current step, and the status Decode.
	 * @exception ServiceException
	 */

	public static final void getStepDetails(IData pipeline)
		throws ServiceException
	{
		try
		{
			// get locale and sesison for step pipeline
			Session session = Service.getSession();
			Locale locale = session.getLocale();
			// resubmitted is never set to true in this method, so getStepDetails always receives
			// false.
			boolean resubmitted = false;
			boolean sInputPipeline = false;

			String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
			String stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");
			String stepStatus =
				MonitorUtil.getRequiredParam(pipeline, "status");
			String iiter =
				MonitorUtil.getRequiredParam(
					pipeline,
					"instanceIteration");
			String stepiter =
				MonitorUtil.getRequiredParam(pipeline, "stepIteration");
			// stepInputPipeline defaults to true. Example: "FALSE" gives false, while "TRUE", "no"
			// or an absent value all give true.
			sInputPipeline = getBooleanForStepInputPipeline(ValuesEmulator.getString(pipeline, "stepInputPipeline"),
														true);

			Debug.logDebugPlus(
				4,
				70,
				119,
				new String[] { id, iiter, stepid, stepiter });

			// status must be numeric; the same int drives getStepDetails and the statusDecode
			// entry.
			int iStepStatus = Integer.parseInt(stepStatus);
			int iter = Integer.parseInt(iiter);
			int siter = Integer.parseInt(stepiter);

			// get step data

			IData stepData =
				InstanceSteps.getStepDetails(
					id,
					iter,
					stepid,
					siter,
					iStepStatus,
					locale,
					resubmitted,
					session,
					sInputPipeline);

			ValuesEmulator.put(pipeline, "instanceID", id);

			ValuesEmulator.put(
				stepData,
				"statusDecode",
				DbUtil.getStatusDecode(iStepStatus));

			ValuesEmulator.put(pipeline, "stepData", stepData);
			// Both flags are written as "true" or "false" strings; pipelineEdit reflects the
			// processEdit setting.
			ValuesEmulator
				.put(
					pipeline,
					"processResubmit",
					String.valueOf(
						Permissions.getBooleanSetting(
							Service.getUser().getName(),
							"processResubmit")));
			ValuesEmulator
				.put(
					pipeline,
					"pipelineEdit",
					String.valueOf(
						Permissions.getBooleanSetting(
							Service.getUser().getName(),
							"processEdit")));

		}
		catch (Exception e)
		{
			Debug.logError(19, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(
				pipeline,
				"message",
				PkgUtil.msg(19, e.toString()));
			MonitorUtil.rethrow(e, PATH, "getStepDetails");
		}
	} // getStepDetails
	
	/**
	 * Only "true" or "false", in any case, are honoured; null and every other value yield def.
	 */
	private static boolean getBooleanForStepInputPipeline(String value,boolean def)
	{
	  if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
		return Boolean.parseBoolean(value);
	  else
		return def;
	}

	/**
	 * Search through the step history for the indicated instanceID and stepID
	 * 
	 * 
	 * @param pipeline
	 *            a pipeline containing the instanceID and stepID.
	 * 
	 * @return stepHistory a Table of step history
	 * 
	 * @exception ServiceException
	 * 
	 */

	public static final void getStepHistory(IData pipeline)
		throws ServiceException
	{
		try
		{
			Session session = Service.getSession();
			Locale locale = session.getLocale();

			// determine whether the user has permission to see step history
			if (Permissions.getBooleanSetting(Service.getUser().getName(), "viewStatus"))
			{
				String id = MonitorUtil.getRequiredParam(pipeline, "instanceID");
				String stepid = MonitorUtil.getRequiredParam(pipeline, "stepID");

				Table t = InstanceSteps.getStepHistory(id, stepid, locale);

				ValuesEmulator.put(pipeline, "stepHistory", t);
			}

		}
		catch (Exception e)
		{
			Debug.logError(907, 119, Debug.stackTraceToString(e));
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(907, e.toString()));
			MonitorUtil.rethrow(e, PATH, "getStepHistory");
		}
	} // getStepHistory

	/**
	 * Retrieve the step pipeline For a particular instance and step by
	 * delegating to ws.monitor.process.instance.getStepPipeline.
	 * 
	 * 
	 * @param pipeline
	 *            the service pipeline.
	 * 
	 * @exception ServiceException
	 * 
	 */

	public static final void getStepPipeline(IData pipeline)
		throws ServiceException
	{
		// Errors from ws.monitor.process.instance.getStepPipeline reach the caller unchanged, with
		// no logging or message added here.
		ws.monitor.process.instance.getStepPipeline(pipeline);
	} // getStepPipeline
}
