/*
 * Looks up a process model's details by "processKey", removes the key from the pipeline, and puts
 * the DAO result under "modelDetails". The key, the result and the final pipeline are each logged
 * at debug level.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.dao.ModelDetailsDAO;
import com.wm.monitor.daoimpl.ModelDetailsDAOImpl;

public class modelDetails {
    public static final void _get(IData pipeline)throws ServiceException
    {

    	String processKey = ValuesEmulator.getString(pipeline, "processKey");
    	Debug.logDebugPlus(2, 0, 119, "modelDetails.get(): for procKey " + processKey);
    	// The key is removed before the lookup, so the input key does not remain in the output.
    	ValuesEmulator.remove(pipeline, "processKey");
			
    	ModelDetailsDAO   modelDetailsDao = new ModelDetailsDAOImpl();
    	IData modelDetailsIData = modelDetailsDao.getModelDetails(processKey);
    	Debug.logDebugPlus(2, 0, 119, "modelDetails.get(): modelDetailsIData " + modelDetailsIData);
		ValuesEmulator.put(pipeline, "modelDetails", modelDetailsIData);

    	
		Debug.logDebugPlus(2, 0, 119, "modelDetails.get(): pipeline " + pipeline);

	}
}
