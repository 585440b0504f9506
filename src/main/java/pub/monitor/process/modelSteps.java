package pub.monitor.process;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.ModelSteps;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.util.Table;

import java.util.List;

public class modelSteps
{
	public static final String PATH = "pub.monitor.process.modelSteps";

	/**
	 * getModelSteps is used to fetch the steps of a deployed process model version.
	 * 
	 * @param pipeline IData object containing:
	 *        modelID   the process model id
	 *        deployVersion the deployment version of the process
	 * 
	 * @returns modelSteps List (Table) of steps in the model
	 */
	public static final void getModelSteps(IData pipeline) throws ServiceException
	{
		String message = null;
		try
		{
			InvokeState.getCurrentSession();
			String key = MonitorUtil.getRequiredParam(pipeline, "modelID");
			int version = ValuesEmulator.getInt(pipeline, "deployVersion");

			List filter = null;

			if (Permissions.dlsEnabled)
			{
				filter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}

			// With data-level security on, access requires a filter list that holds either
			// INCLUDEALL or this exact model id; a null filter denies. With it off, every caller
			// is allowed.
			if (!Permissions.dlsEnabled || ( (filter != null) && ( (filter.contains("INCLUDEALL")) || (filter.contains(key)))))
			{
				Table t = ModelSteps.getModelSteps(key, version);

				// A null or empty table leaves modelSteps unset rather than putting an empty
				// table, so callers must treat an absent key as "no steps".
				if ((t != null) && (t.getRowCount() > 0))
				{
					ValuesEmulator.put(pipeline, "modelSteps", t);
				}
			}
		}
		catch (Exception e)
		{
			message = PkgUtil.msg(19, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logError(4, 119, e.toString());
			MonitorUtil.rethrow(e, "pub.monitor.process.modelSteps", "getModelSteps");
		}
	}
	
	/**
	 * getModelTransitions is used to fetch the transitions of a deployed process model version.
	 * 
	 * @param pipeline IData object containing:
	 *        modelID   the process model id
	 *        deployVersion the deployment version of the process
	 * 
	 * @returns modelTransitions List (Table) of step transitions in the model
	 */
	public static final void getModelTransitions(IData pipeline) throws ServiceException
	{
		String message;
		try
		{
			String key = MonitorUtil.getRequiredParam(pipeline, "modelID");
			int version = ValuesEmulator.getInt(pipeline, "deployVersion");

			List filter = null;

			if (Permissions.dlsEnabled)
			{
				filter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}

			// Same permission rule as getModelSteps: INCLUDEALL or an exact modelID match, and a
			// null filter denies.
			if (!Permissions.dlsEnabled || (filter != null && (filter.contains("INCLUDEALL") || filter.contains(key))))
			{
				Table t = ModelSteps.getModelTransitions(key, version);

				// An empty result leaves modelTransitions absent rather than empty.
				if ((t != null) && (t.getRowCount() > 0))
				{
					ValuesEmulator.put(pipeline, "modelTransitions", t);
				}
			}
		}
		catch (Exception e)
		{
			message = PkgUtil.msg(911, e.toString());
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logError(911, 119, e.toString());
			MonitorUtil.rethrow(e, "pub.monitor.process.modelSteps", "getModelTransitions");
		}
	}

	public static final void getStepIDNames(IData pipeline) throws ServiceException
	{
		// Declared outside the try so the catch block can name the model id in the message; it
		// stays null if the required modelID lookup itself fails.
		String key = null;
		try
		{
			key = MonitorUtil.getRequiredParam(pipeline, "modelID");
			int version = ValuesEmulator.getInt(pipeline, "deployVersion");

			List filter = null;

			if (Permissions.dlsEnabled)
			{
				filter = Permissions.getFilterAllowance("User", Service.getUser().getName(), "modelFilter");
			}

			// Same permission rule as getModelSteps; a denied caller gets no stepNames key and no
			// error.
			if (!Permissions.dlsEnabled || ( filter != null && ( filter.contains("INCLUDEALL") || filter.contains(key))))
			{
				Table t = ModelSteps.getStepIDNames(key, version);

				if ((t != null) && (t.getRowCount() > 0))
				{
					ValuesEmulator.put(pipeline, "stepNames", t);
				}
			}
		}
		catch (Exception e)
		{
			String message = PkgUtil.msg(914, new String[] { key, e.toString() });
			ValuesEmulator.put(pipeline, "message", message);
			Debug.logError(914, 119, key, e.toString());
			MonitorUtil.rethrow(e, "pub.monitor.process.modelSteps", "getStepIDNames");
		}
	}
}
