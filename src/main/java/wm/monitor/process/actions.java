/*
 * Dispatches a process action named by the "action" pipeline entry to ProcessAction.performAction,
 * which reads its inputs from the same IData. On any failure it logs the error, writes a formatted
 * "outputMessage" into that pipeline and then rethrows through MonitorUtil.rethrow.
 */
package wm.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.bpm.rules.ProcessAction;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.util.ServiceUtils;

/**
 * Process actions.
 */
public class actions
{
	/**
	 * Invokes a Process Action. Assumes pipeline has "action"
	 */	
	public static final void invokeProcessActions( IData actionInputs )
		throws ServiceException
	{	
		try
		{			
			//get the action
			String action = ServiceUtils.getRequiredParam( actionInputs, "action" );
			
			//call the appropriate action
			ProcessAction.performAction( action, actionInputs );
		}
		catch ( Exception e )
		{
			Debug.logError( 2000, 119, e.toString() );
			// The message goes on the pipeline before the rethrow, so a caller that inspects the
			// pipeline still sees the error text.
			ValuesEmulator.put( actionInputs, "outputMessage", PkgUtil.msg( 2000, e.toString() ) );
			MonitorUtil.rethrow(e, "wm.monitor.process.actions", "invokeProcessActions");
		}
	}
}
