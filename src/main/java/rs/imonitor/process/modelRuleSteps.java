/*
 * Fetches the rule steps of one process model and puts them into the pipeline as ruleSteps. Empty
 * or missing versions are passed on as -1. The lookup runs only when modelId is present, and any
 * failure is logged with its stack trace and rethrown through MonitorUtil.
 */
package rs.imonitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.imonitor.app.Model;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

public class modelRuleSteps
{
	static final modelRuleSteps _instance = new modelRuleSteps();

	static modelRuleSteps _newInstance() { return new modelRuleSteps(); }

	static modelRuleSteps _cast(Object o) { return (modelRuleSteps)o; }

	static Model model;
	public static final String PATH = "rs.imonitor.process.....";
	
	/**
	 * Creates the shared Model on the first call only; later calls keep the instance already held.
	 */
	protected static void initialize() {
		if ( model == null ) {
			model=new Model();
		}
	}

	/**
	 * _get is used to fetch the rule steps of a process model
	 * 
	 * @returns ruleSteps - the rule steps of the model
	 * @throws ServiceException
	 */
	public static final void _get(IData pipeline) throws ServiceException
	{
		initialize();
		String modelId = ValuesEmulator.getString(pipeline, "modelId");
		String modelVersion = ValuesEmulator.getString(pipeline, "modelVersion");
		String deployVersion = ValuesEmulator.getString(pipeline, "deployVersion");
		
		// A missing or empty version becomes "-1" so the parseInt calls below get a number; for
		// example, a modelVersion of "" is passed on as -1.
		if (modelVersion==null || modelVersion.equals("")) {
			modelVersion="-1";
		}
		if (deployVersion==null || deployVersion.equals("")) {
			deployVersion="-1";
		}
		
		
		IDataCursor pipelineCursor = pipeline.getCursor();

		try
		{
			// With no modelId, nothing is looked up and ruleSteps stays out of the pipeline.
			if (modelId!=null) {
			
				IData[] ruleSteps= Model.getRuleSteps(modelId,Integer.parseInt(modelVersion),Integer.parseInt(deployVersion));
				IDataUtil.put(pipelineCursor, "ruleSteps", ruleSteps);
		}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.logError(31, 119, e.toString());
			Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
			MonitorUtil.rethrow(e,"rs.imonitor.process.modelRuleSteps", "_get");
		}
		pipelineCursor.destroy();
	}
	
	
}
