package rs.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.monitor.common.util.Debug;

public class ping 
{
	
	/**
	 * Liveness check; only writes a debug log entry.
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 */
	public static final void _get(IData pipeline) throws ServiceException
	{ 
	
		// Always returns normally with an unchanged pipeline, so a successful call is the whole
		// liveness signal.
		Debug.logDebugPlus(2, 0, 119, "ping.get(): ");			
		
	}

}
