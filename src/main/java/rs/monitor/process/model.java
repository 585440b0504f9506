/*
 * Lists process models through a shared Model instance that is created on first use. With
 * "processKey" in the pipeline it returns that process's versions under "processVersions" and
 * removes the key. Otherwise it returns all process types under "processTypes". Both branches log
 * failures and pass them to MonitorUtil.rethrow.
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

public class model {
	
	/**
	 * The field is static, so one Model is shared by every call to this service.
	 */
	static IModel model;
	/**
	 * Creates the Model only on the first call; later calls reuse it.
	 */
	protected static void initialize() {
		if (model == null) {
			model = new Model();
		}
	}


    public static final void _get(IData pipeline) throws ServiceException {
		initialize();
    	String processKey = ValuesEmulator.getString(pipeline, "processKey");

    	IDataCursor pipelineCursor = pipeline.getCursor();
    	// with a process key: its versions; without: all process types
    	if( processKey != null ) {
    		try {
    			
    			// The key is removed before the lookup, so it is gone from the pipeline even if
    			// the lookup fails.
    			ValuesEmulator.remove(pipeline, "processKey");
    			IData[] modelVersionsAggregateRS = model.getModelVersionsAggregateRS(processKey);
    			IDataUtil.put(pipelineCursor, "processVersions", modelVersionsAggregateRS);
    		
    		} catch(Exception e) {
    			
    			e.printStackTrace();
    			Debug.logError(31, 119, e.toString());
	            Debug.logDebugPlus(4, 31, 
	            					119, Debug.stackTraceToString(e) ); 
	            MonitorUtil.rethrow(e, "rs.monitor.process.model", "_get");
    		} 
    	} else {
    		try{
    			IData[] modelList = model.getAllModelsAggregateForRS();
    			IDataUtil.put(pipelineCursor, "processTypes", modelList);
    			
    		}catch(Exception e){
    			e.printStackTrace();
    			Debug.logError(31, 119, e.toString());
	            Debug.logDebugPlus(4, 31, 
	            					119, Debug.stackTraceToString(e) ); 
	            MonitorUtil.rethrow(e, "rs.monitor.process.model", "_get");
	        }
    	}
    	
    	pipelineCursor.destroy();
	    
	}

}
