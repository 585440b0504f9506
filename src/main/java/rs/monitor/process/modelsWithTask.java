/*
 * Reports which task types belong to which process models. The GET service reads a map from
 * process key to task type IDs from Model and writes one pipeline entry per key. The POST service
 * reads paging, filter and pinned-key inputs and clears the pipeline. It then fetches
 * ProcessTaskModel objects either for the pinned keys or by keyword, and writes them as an array
 * of documents under "ProcessTaskModel".
 */
package rs.monitor.process;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.dao.ProcessTaskModel;
import com.wm.monitor.util.PipelineUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class modelsWithTask {

    public static final void _get(IData pipeline)throws ServiceException

    {
    	try {
    		
    		Map<String, List<String>> processModelTasksByProcess = Model.getProcessModelTasksByProcess();
    		generateOutput(pipeline, processModelTasksByProcess);
    		
    	 } catch(Exception e) {
    		Debug.logError( 31, 119, e.toString());
            Debug.logDebugPlus( 4, 31, 
            					119, Debug.stackTraceToString( e ) ); 
    		// Any keys that generateOutput wrote before the failure stay in the pipeline next to
    		// errorMessage.
    		ValuesEmulator.put( pipeline, "errorMessage", e.getMessage() );
            MonitorUtil.rethrow( e, "rs.monitor.process.modelTasks", "_get" );
    	 }	    	
	    
    }
    
    // one pipeline entry per process key, holding its task type IDs
    private static void generateOutput(IData pipeline, Map<String, List<String>> processModelTasksByProcess) {
    	Iterator<Map.Entry<String, List<String>>> iterator = processModelTasksByProcess.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<String, List<String>> entry = iterator.next();
    		List<String> taskIDs = entry.getValue();
    		String[] array = taskIDs.toArray(new String[taskIDs.size()]);
    		// The process key itself becomes the pipeline key, and IDataUtil.put replaces any
    		// value already stored under that key. For example, a process with two task IDs yields
    		// that key mapped to a String array of length 2.
    		IDataUtil.put(pipeline.getCursor(), entry.getKey(), array);
    	}
    }
    
    /**
     * Builds one document per model in which processKey, processName, modelVersion and taskTypeID
     * are always set. "description" is added only when it is not blank. "referenceProcesses" is
     * added only when the reference key collection is non-null and non-empty, and then as its
     * toString text. The output order follows the HashMap's values, which is unspecified.
     */
    private static void generateOutputForModel(IData pipeline, HashMap<String, ProcessTaskModel> processModelTasksByProcess) {
    	ArrayList<IData> modelList = new ArrayList<IData>();
    	Collection<ProcessTaskModel> procModelList = processModelTasksByProcess.values();
    	
    	Iterator it = procModelList.iterator();
    	
    	while (it.hasNext()) {    	
    		IData modelData = IDataFactory.create();
    		ProcessTaskModel model = (ProcessTaskModel)it.next();    		
    		IDataUtil.put(modelData.getCursor(),"processKey", model.getProcessKey());
    		IDataUtil.put(modelData.getCursor(),"processName", model.getProcessName());
    		IDataUtil.put(modelData.getCursor(),"modelVersion", model.getModelVersion());
    		if (!StringUtils.isBlank(model.getDescription())) {
    			IDataUtil.put(modelData.getCursor(),"description", model.getDescription());
    		}
    		
    		if (model.getReferenceProcessKey() != null && !model.getReferenceProcessKey().isEmpty()) {
    			IDataUtil.put(modelData.getCursor(),"referenceProcesses", model.getReferenceProcessKey().toString());
    		}
    		String[] array = model.getTaskTypeID().toArray(new String[model.getTaskTypeID().size()]);
    		IDataUtil.put(modelData.getCursor(), "taskTypeID", array);
    		modelList.add(modelData);
    	}
    	
    	IDataUtil.put(pipeline.getCursor(), "ProcessTaskModel", modelList.toArray());
    
    }
       
    public static final void _post(IData pipeline)throws ServiceException {
    	
    	String[] processKeys = ValuesEmulator.getStringArray(pipeline, "processKeys");
    	ValuesEmulator.remove(pipeline, "processKeys");
    	
    	boolean include = ValuesEmulator.getBoolean(pipeline, "include");
    	ValuesEmulator.remove(pipeline, "include");

    	int startIndex = ValuesEmulator.getInt(pipeline, "startIndex");
    	ValuesEmulator.remove(pipeline, "startIndex");
    	
    	int endIndex = ValuesEmulator.getInt(pipeline, "endIndex");
    	ValuesEmulator.remove(pipeline, "endIndex");
    	
    	String keyword = ValuesEmulator.getString(pipeline, "keyword");
    	ValuesEmulator.remove(pipeline, "keyword");
    	
    	// Every input is copied into a local and removed before this clear, because the values are
    	// still needed for the lookup below.
    	PipelineUtil.clearPipeline(pipeline);

    	new StringBuilder();
    	
    	HashMap<String, ProcessTaskModel> processModelTasksByProcess = null;

    	// pinned process keys take precedence over the keyword search
    	if (processKeys != null && processKeys.length > 0) {
    		// include, startIndex and endIndex are passed through unchanged, and keyword is not
    		// used on this path.
    		processModelTasksByProcess = Model.getProcessModelTasksByProcessPinned(processKeys, include, startIndex, endIndex);	
    	}
    	else {
    		// This branch runs when processKeys is null or empty; startIndex and endIndex are
    		// passed along with the keyword.
    		processModelTasksByProcess = Model.getProcessModelTasksByProcess(startIndex, endIndex,keyword);
    	}

    	generateOutputForModel(pipeline, processModelTasksByProcess);

	    
    }
    
    
}
