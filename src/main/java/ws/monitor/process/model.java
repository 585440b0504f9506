package ws.monitor.process;

import com.webmethods.bpo.common.service.mon.CustomData;
import com.webmethods.bpo.common.service.mon.IProcessModelService;
import com.webmethods.bpo.common.service.mon.ModelSearchCriteria;
import com.webmethods.bpo.common.service.mon.ProcessModel;
import com.webmethods.bpo.common.service.mon.ProcessVersion;
import com.webmethods.bpo.common.service.mon.StageModel;
import com.webmethods.bpo.common.service.mon.StageModelControl;
import com.webmethods.bpo.common.service.mon.StepModel;
import com.webmethods.bpo.common.service.mon.StreamImageObject;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Model;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.util.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 *         ********************************Service Class-Model *********************
 * 
 *         This class contains a collection of services for dealing with the 
 * process models
 *
 *         NOTES: This java service also implements the WS interface
 * IProcessModelService; those API methods are stubs.
 * 
 */
public final class model implements IProcessModelService {
    static Map<String, Table> modelListCacheByUser = new ConcurrentHashMap<String, Table>();
    static Map<String, Long> cacheTimestampByUser = new ConcurrentHashMap<String, Long>();
    static Map<String, String> cacheCriteriaByUser = new ConcurrentHashMap<String, String>();
    private static final String SAVESTAGESKEY = "stages";
    public static final String PATH = "ws.monitor.process.model";

    /**
     * Returns a listing of enabled process versions.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>inputs</b> (String[]) Process keys.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelList</b> Table object containing the enabled
     *            process versions.
     * @throws ServiceException 
     */
    public static final void getEnabledProcessVersions(IData pipeline)
        throws ServiceException
    {
	try
	{
	    String[] keys = (String[]) ValuesEmulator.get(pipeline,"inputs");
	    Table processVersionsList = Model.getEnabledProcessVersions(keys,Service.getUser());
	    ValuesEmulator.put(pipeline,"modelList",processVersionsList);
	}
	catch(Exception e)
	{
	    Debug.logError(31,119,e.toString());
	    Debug.logDebugPlus(4,31,119,Debug.stackTraceToString(e));
	    MonitorUtil.rethrow(e, PATH, "getEnabledProcessVersions");
	}
    }

    /**
     * Returns a bounded listing of process models.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>inputs</b> [Optional] IData object containing search
     *            filters.
     *            <br><b>inputs/modelNameInput</b> (String) Process Model Name.
     *            <br><b>inputs/modelId</b> (String) Process Model ID.
     *            <br><b>inputs/description</b> (String) Description.
     *            <br><b>inputs/executionEnabled</b> (int) Execution enabled.
     *            <br><b>inputs/trackingEnabled</b> (int) Tracking enabled.
     *            <br><b>inputs/type</b> (int) Model type.
     *            <br><b>inputs/maxRows</b> (int) Maximum rows in result list.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelList</b> Table object containing all the process
     *            models meeting filter criteria.
     * <br>   The model list is cached per user for five seconds.
     *
     * @throws ServiceException
     */
    public static final void getProcessModelsWithFilter(IData pipeline)
	throws ServiceException {
            try {
                IData data = (IData) ValuesEmulator.get(pipeline, "inputs");
                String modelNameInput = null;
                String modelId = null;
                String description = null;

                //---------------------------
		// Search criteria defaults
		//
                // 0 for not included in criteria
                // -1 for included and enabled only
                // 1 for included and disabled only

                int enabled = -1;
                int tracking = -1;
                int type = -1;
                int maxRows = 0;


		//-------------------------------------
		// Pull values from request
		//
                if (data != null) {
                    modelNameInput = ValuesEmulator.getString(data, "modelNameInput");
                    modelId = ValuesEmulator.getString(data, "modelId");
                    description = ValuesEmulator.getString(data, "description");
                    enabled = ValuesEmulator.getInt(data, "executionEnabled");
                    tracking = ValuesEmulator.getInt(data, "trackingEnabled");
                    type = ValuesEmulator.getInt(data, "type");
                    maxRows = ValuesEmulator.getInt(data, "maxRows");
                }
		
		
		Table modelList = null;

                User user = Service.getUser();
                String username = user.getName();
                String criteria = modelNameInput + "|" + modelId + "|" + description + "|" + enabled + "|" + tracking + "|" + type + "|" + maxRows;

                if (modelListCacheByUser.get(username) != null && criteria.equals(cacheCriteriaByUser.get(username))) {
                    // if the cache is still valid, use it instead. otherwise build a new one
                    long currentTimestamp = new Date().getTime();
                    if (currentTimestamp - cacheTimestampByUser.get(username) < 5000) {
                        // cache is still valid, use it instead of building a new one
                        modelList = modelListCacheByUser.get(username);
                    }
                }

                if (modelList == null) {
                    // build the cached data
                    modelList = Model.getAllModels(modelNameInput, modelId, description, enabled, tracking, type, user, maxRows);
                }

                // cache the current model list and user and timestamp into the cache
                if (modelList != null) {
                    modelListCacheByUser.put(user.getName(), modelList);
                    cacheTimestampByUser.put(user.getName(), new Date().getTime());
                    cacheCriteriaByUser.put(user.getName(), criteria);
                }

                ValuesEmulator.put(pipeline, "modelList", modelList);
            } catch (Exception e) {
                Debug.logError(31, 119, e.toString());
                Debug.logDebugPlus(4, 31, 119,
                                Debug.stackTraceToString(e));
                MonitorUtil.rethrow(e, PATH, "getFilteredProcessModels");
            }
    }



    /**
     * Returns a bounded listing of process models.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>inputs</b> [Optional] IData object containing search
     *            filters.
     *            <br><b>inputs/modelNameInput</b> (String) Process Model Name.
     *            <br><b>inputs/modelId</b> (String) Process Model ID.
     *            <br><b>inputs/description</b> (String) Description.
     *            <br><b>inputs/executionEnabled</b> (int) Execution enabled.
     *            <br><b>inputs/trackingEnabled</b> (int) Tracking enabled.
     *            <br><b>inputs/type</b> (int) Model type.
     *            <br><b>inputs/maxRows</b> (int) Maximum rows in result list.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelList</b> Table object containing all the process
     *            models meeting filter criteria.
     * <br>   The model list is not cached.
     *
     * @throws ServiceException
     */
    public static final void getFilteredProcessModelsTwo(IData pipeline)
	throws ServiceException
    {
	try
        {
            IData data = (IData) ValuesEmulator.get(pipeline, "inputs");
            String modelNameInput = null;
            String modelId = null;
            String description = null;
	    
	    //---------------------------
	    // Search criteria defaults
	    //
            // 0 for not included in criteria
            // -1 for included and enabled only
            // 1 for included and disabled only

            int enabled = -1;
            int tracking = -1;
            int type = -1;
            int maxRows = 0;


	    //-------------------------------------
	    // Pull values from request
	    //
            if (data != null) 
            {
                modelNameInput = ValuesEmulator.getString( data, "modelNameInput" );
                modelId = ValuesEmulator.getString( data, "modelId" );
                description = ValuesEmulator.getString( data, "description" );
                enabled = ValuesEmulator.getInt( data, "executionEnabled" );
                tracking = ValuesEmulator.getInt( data, "trackingEnabled" );
                type = ValuesEmulator.getInt( data, "type" );
                maxRows = ValuesEmulator.getInt( data, "maxRows" );
            }

            Table modelList = Model.getAllModels( modelNameInput, modelId, description, enabled, tracking, type, Service.getUser(), maxRows);
            
            ValuesEmulator.put(pipeline, "modelList", modelList);
        }
        catch(Exception e)
        {
            Debug.logError(31,119,e.toString());
            Debug.logDebugPlus(4,31,119,Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getFilteredProcessModels"); 
        }
        
    }


    /**
     * Returns a bounded listing of process models.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>inputs</b> [Optional] IData object containing search
     *            filters.
     *            <br><b>inputs/modelNameInput</b> (String) Process Model Name.
     *            <br><b>inputs/modelId</b> (String) Process Model ID.
     *            <br><b>inputs/description</b> (String) Description.
     *            <br><b>inputs/executionEnabled</b> (int) Execution enabled.
     *            <br><b>inputs/trackingEnabled</b> (int) Tracking enabled.
     *            <br><b>inputs/type</b> (int) Model type.
     *            <br><b>inputs/maxRows</b> (int) Maximum rows in result list.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelList</b> Table object containing all the process
     *            models meeting filter criteria.
     * <br>   The model list is not cached.
     *
     * @throws ServiceException
     */
    public static final void getFilteredProcessModels(IData pipeline)
	throws ServiceException
    {
	try
        {
            IData data = (IData) ValuesEmulator.get(pipeline, "inputs");
            String modelNameInput = null;
            String modelId = null;
            String description = null;
	    
	    //---------------------------
	    // Search criteria defaults
	    //
            // 0 for not included in criteria
            // -1 for included and enabled only
            // 1 for included and disabled only

            int enabled = -1;
            int tracking = -1;
            int type = -1;
            int maxRows = 0;


	    //-------------------------------------
	    // Pull values from request
	    //
            if (data != null) 
            {
                modelNameInput = ValuesEmulator.getString( data, "modelNameInput" );
                modelId = ValuesEmulator.getString( data, "modelId" );
                description = ValuesEmulator.getString( data, "description" );
                enabled = ValuesEmulator.getInt( data, "executionEnabled" );
                tracking = ValuesEmulator.getInt( data, "trackingEnabled" );
                type = ValuesEmulator.getInt( data, "type" );
                maxRows = ValuesEmulator.getInt( data, "maxRows" );
            }

            Table modelList = Model.getAllModels( modelNameInput, modelId, description, enabled, tracking, type, Service.getUser(), maxRows);
            
            ValuesEmulator.put(pipeline, "modelList", modelList);
        }
        catch(Exception e)
        {
            Debug.logError(31,119,e.toString());
            Debug.logDebugPlus(4,31,119,Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getFilteredProcessModels"); 
        }
        
    }

    /**
     * Returns a listing of all process models.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelList</b> Table object containing all the process
     *            models.
     *
     * @throws ServiceException
     */
    public static final void getAllProcessModels(IData pipeline)
    throws ServiceException {
        try {
            Table modelList = Model.getAllModels();
            ValuesEmulator.put(pipeline, "modelList", modelList);
        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31,
                            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getAllProcessModels");
        }
    }


    
    /*
     * Returns a aggregation listing of all process models.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>processTypes</b> Table object containing the
     *            aggregated process models.
     *
     * @throws ServiceException
     */
    public static final void getAllModelsAggregate(IData pipeline)
    throws ServiceException 
    {
        try 
        {
	    // create new instance of model
	    Model modelFinder = new Model() ;
            Table modelList = modelFinder.getAllModelsAggregateForWs();
            ValuesEmulator.put(pipeline, "processTypes", modelList);
        } 
	catch (Exception e) 
	{
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getAllProcessModels");
        }
    }

   
    
    
    /**
     * Returns a aggregation tree of all process models.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelsInfo</b> Table object containing the
     *            aggregated process models.
     *
     * @throws ServiceException
     */
    public static final void getAllModelsAggregateTree(IData pipeline)
    throws ServiceException 
    {
        try 
        {
	    // create new instance of model
	    Model modelFinder = new Model() ;
            Table modelList = modelFinder.getAllModelsAggregateTreeForWs();
            ValuesEmulator.put(pipeline, "modelsInfo", modelList);
        } 
	catch (Exception e) 
	{
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getAllProcessModels");
        }
    }

   
    
    
    
    /**
     * Returns a aggregation listing of the versions of a process.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>processKey</b> (String) Process key.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>processVersions</b> Table object containing the
     *            aggregated process versions.
     *
     * @throws ServiceException
     */
    public static final void getModelVersionsAggregate(IData pipeline)
    throws ServiceException 
    {
        try 
        {
            // get the process key from input
	    String processKey = ValuesEmulator.getString(pipeline, "processKey");
            Table modelList = Model.getModelVersionsAggregateWs(processKey);
            ValuesEmulator.put(pipeline, "processVersions", modelList);
        } 
	catch (Exception e) 
	{
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getAllProcessModels");
        }
    }

    
    
    /**
     * Returns a listing of Process Models in the Central Repository
     *
     * @param inputs
     *            The input IData object requires no parameters.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelList</b> List object containing Process Models in
     * Central Repository
     * @throws ServiceException 
     */
    public static final void getModelsFromCentralRepository(IData pipeline)
		    throws ServiceException {

	try {
	   
	    // the folder of the package setting wm.monitor.centralRepository, else the fixed one
	    String repository = MonitorUtil.getMonitorProperty("wm.monitor.centralRepository");
	    File folder = new File(repository != null && repository.length() > 0 ? repository : "C:/SoftwareAG_ST_060116_1/profiles/IS_default/workspace/sag-repo");	   

	    List modelList = readFiles(folder);
	    
	    ValuesEmulator.put(pipeline, "modelList", modelList);

	} catch (Exception e) {
	    Debug.logError(31, 119, e.toString());
	    Debug.logDebugPlus(4, 31,
			    119, Debug.stackTraceToString(e));
	    MonitorUtil.rethrow(e, PATH, "getAllProcessModels");
	}
    }

    
    // Reads all the files recursively under all folders and sub-folders of SAG-Repo. It also prints all the file names on console.
    private static List readFiles(File folder){

	File[] fileList = folder.listFiles();    
	List<String> modelList = new ArrayList<String>();

	for(File file: fileList){
	   
	    if(file.isFile()){
		// get all the process file name
		   if(file.getName().endsWith(".process") ){
		       modelList.add(file.getName());
		   }
		    
		System.out.println(file.getName());
	    }
	    else if(file.isDirectory()){
		modelList.addAll(readFiles(file));
	    }
		   
	}
	return modelList;

    }
            
     
    /**
     * Returns a listing of process model tasks, by process.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>processTasks</b> Currently always an empty String.
     * @throws ServiceException 
     */
    public static final void getProcessModelTasksByProcess(IData pipeline)
	throws ServiceException
    {
      try {
	  ValuesEmulator.put(pipeline, "processTasks", "");    

      }
      catch(Exception e){
	  Debug.logError(31, 119, e.toString());
	   Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
	   ValuesEmulator.put(pipeline, "errorMessage", e.getMessage());
	   MonitorUtil.rethrow(e, PATH, "getProcessModelTasksByProcess");
      }
    }

    

    /**
     * Returns a listing of process model details.
     *
     * @param inputs
     *            The input IData object will contain:
     *            <br><b>modelId</b>Process Model ID.
     *            <br><b>deploymentVersion</b> (int) Deployment version.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelDetail</b> IData detailing model.
     * @throws ServiceException 
     */
    public static final void getProcessModel(IData pipeline)
	    throws ServiceException {
	try {
	    
	    //---------------------------------
	    // The input data
	    
	    String modelId = ValuesEmulator.getString(pipeline, "modelId");
	    String deploymentVersion = ValuesEmulator.getString(pipeline,
			    "deploymentVersion");

	    //---------------------------------
	    // Get the process model data
	    IData modelDetail = Model.getProcessModel(modelId,
			    deploymentVersion, Service.getLocale(), Service
					    .getUser());

	    //------------------------------------
	    // If we have a model name conflict, just set a flag in the process model detail
	    //
	    if (Model.nameConflictWithAnalysisExists(modelId, deploymentVersion)) {
		ValuesEmulator.put(modelDetail, "processStatus", 
			"modelNameConflictExists");
	    } else {
		ValuesEmulator.put(modelDetail, "processStatus", "");
	    }

	    
	    //--------------------------------------------------------------------------
	    // Execution and logging
	    //
	    String modelVersion = ValuesEmulator
	    .getString(modelDetail, "modelVersion");
	    
	    
	    IData input = IDataFactory.create();
	    ValuesEmulator.put(input, "ModelID", modelId);
	    ValuesEmulator.put(input, "ModelVersion", modelVersion);
	    int modelType = ValuesEmulator
	    .getInt(modelDetail, "modelType");
	    if (modelType != 6) {
		IData output = Service.doInvoke("wm.prt.monitor",
				"getModelQoS", input);

		ValuesEmulator.put(pipeline, "wm.prt.model:QoSChange",
				output);
		IData qosChange = (IData) ValuesEmulator.get(output,
		"wm.prt.model:QoSChange");

		// update the logging levels
		String loggingLevel = ValuesEmulator.getString(qosChange,
				"LoggingLevel");
		ValuesEmulator.put(modelDetail, "loggingLevel",
				loggingLevel);

		// update the log transitions
		String logTransitions = ValuesEmulator.getString(qosChange,
				"LogTransitions");
		ValuesEmulator.put(modelDetail, "logTransitions",
				logTransitions);

		// update the event log
		String eventLogging = ValuesEmulator.getString(qosChange,
				"EventLoggingLevel");
		ValuesEmulator.put(modelDetail, "eventLoggingLevel",
				eventLogging);

		// update the step resubmission levels
		IData[] enableResubmission = (IData[]) ValuesEmulator.get(
				qosChange, "EnableResubmission");
		if (enableResubmission == null)
		{
		    throw new MonitorException(new ServiceException(PkgUtil.msg(264)), PkgUtil.msg(264));	    	
		}
		else
		{
		IData[] tempStepData = new IData[enableResubmission.length];
		for (int i = 0; i < enableResubmission.length; i++) {
		    IData step = enableResubmission[i];
		    IData newStep = IDataFactory.create();

		    // set the step id. Used to tie the step back to the model
		    String stepId = ValuesEmulator.getString(step, "StepID");
		    ValuesEmulator.put(newStep, "stepId", stepId);

		    // set the step name
		    String stepName = Model.getStepLabel(modelId, Integer.parseInt(deploymentVersion), stepId);
		  
		    
		    ValuesEmulator.put(newStep, "stepName", stepName);

		    // initialize enable resubmission
		    ValuesEmulator.put(newStep, "enableResubmission", ValuesEmulator.getString(step, "EnableResubmissionValue"));

		    // add the variable to the list
		    tempStepData[i] = newStep;
		}

		// update the step variable list
		ValuesEmulator.put(modelDetail, "stepQOS", tempStepData);
		}

	    } else if (modelType == 6) {
		ValuesEmulator.put(modelDetail, "loggingLevel",
		"5");
		ValuesEmulator.put(modelDetail, "logTransitions",
		"true");
		ValuesEmulator.put(modelDetail, "eventLoggingLevel",
		"0");

		// serialize the step data
		IData[] stepDataModelDef = Model.getStepDefFromDB(modelId,
				modelVersion, deploymentVersion);
		IData[] tempStepData = new IData[stepDataModelDef.length];

		for (int i = 0; i < stepDataModelDef.length; i++) {
		    IData step = stepDataModelDef[i];
		    IData newStep = IDataFactory.create();

		    // set the step id
		    String stepId = ValuesEmulator.getString(step, "stepId");
		    ValuesEmulator.put(newStep, "stepId", stepId);

		    // set the step name
		    String stepName = ValuesEmulator.getString(step, "name");
		    ValuesEmulator.put(newStep, "stepName", stepName);

		    // add the variable to the list
		    tempStepData[i] = newStep;
		}

		// update the step variable list
		ValuesEmulator.put(modelDetail, "stepQOS", tempStepData);
	    }

	    //--------------------------------------------------------------------------
	    // Running instances
	    //

	    boolean runningInstancesExist = false;

	    // check whether instances of this deployment are still running
	    runningInstancesExist = Model.getRunningProcessInstances(modelId,
	    Integer.parseInt(deploymentVersion));
	    ValuesEmulator.put(modelDetail, "runningInstancesExist",
	    Boolean.valueOf(runningInstancesExist));

	    ValuesEmulator.put(pipeline, "modelDetail", modelDetail);
	}

	catch (Exception e) {
	    Debug.logError(31, 119, e.toString());
	    Debug.logDebugPlus(4, 31,
			    119, Debug.stackTraceToString(e));
	    MonitorUtil.rethrow(e, PATH, "getProcessModel");
	}
    }

    /**
     * Update Execution Tracking
     *
     * @param inputs
     *            The input IData object will contain:
     *            <br><b>modelId</b>Process Model ID.
     *            <br><b>deploymentVersion</b> (int) Deployment version.
     *            <br><b>executionEnabled</b> (boolean) Enable execution.
     *            <br><b>trackingEnabled</b> (boolean) Enable tracking.
     *            <br><b>update</b> (boolean) Update flag.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>message</b> String containing outcome result.
     * @throws ServiceException 
     */
    public static final void updateExecutionTracking(IData pipeline)
	    throws ServiceException {
        
        // Check to make sure we have permission to do this
        String privAlias = "webm.func.priv.biz.processes.configure";
        if (!Permissions.isPrivilegeGranted(privAlias)) {
            return;
        }

        try {

            //---------------------------
            // Input values
            //    
            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            String deploymentVersion = ValuesEmulator.getString(pipeline,
        	    "deploymentVersion");
            boolean enabled = ValuesEmulator.getBoolean(pipeline,
        	    "executionEnabled");
            boolean tracking = ValuesEmulator.getBoolean(pipeline,
        	    "trackingEnabled");
            boolean update = ValuesEmulator.getBoolean(pipeline, "update");

            // save the model value
            Model.updateExecutionTracking(modelId, enabled, tracking, Integer
        	    .parseInt(deploymentVersion), update, Service.getUser()
        	    .getName());

            ValuesEmulator.put(pipeline, "message",
                    "Process Model Updated Successfully.");

        } catch (Exception e) {
            Debug.logError(0, 119, e.toString());
            Debug.logDebugPlus(4, 0,
        	    119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "updateExecutionTracking");
        }
    }


    /**
     * Save the process model, and invoke service for Tracking QoS
     *
     * @param inputs
     *            The input IData object will contain <b>modelDetail</b> with:
     *            <br><b>modelId</b>Process Model ID.
     *            <br><b>deploymentVersion</b> (int) Deployment version.
     *            <br><b>executionEnabled</b> (boolean) Enable execution.
     *            <br><b>instanceLogging</b> (boolean) Enable instance logging.
     *            <br><b>trackingEnabled</b> (boolean) Enable tracking.
     *            <br><b>update</b> (boolean) not sure what this is used for? TODO
     *            <br><b>thresholdNumber</b> (int) Threshold, 0 to leave unchanged.
     *            <br><b>modelType</b> (int) Model type.
     *            <br><b>modelVersion</b> (String) Model version.
     *            <br><b>loggingLevel</b> (String) Logging level.
     *            <br><b>logTransitions</b> (String) Log Transitions.
     *            <br><b>eventLoggingLevel</b> (String) Event logging level.
     *            <br><b>stepQOS</b> (IData[]) Resubmission setting per step.
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>message</b>String containing outcome result.
     * @throws ServiceException 
     */
    public static final void modelSave(IData pipeline) throws ServiceException {
        //-------------------------------------------------
        // The input data
        //  
        
        // Check to make sure we have permission to do this
        String privAlias = "webm.func.priv.biz.processes.configure";

        Debug.logDebugPlus(4, 0,
                119, "\n\n********************************** modelSave is called: " + pipeline);
        Debug.logDebugPlus(4, 0,
                119,
                "\n\n********************************** permission is granted: " + Permissions.isPrivilegeGranted(privAlias));

        if (!Permissions.isPrivilegeGranted(privAlias)) {
            ValuesEmulator.put(pipeline, "message", PkgUtil.lbl("119.752"));
            return;
        }

        // Setup the variables
        try {
            
            IData data = (IData) ValuesEmulator.get(pipeline, "modelDetail");

            if (data != null) {

                String modelId = ValuesEmulator.getString(data, "modelId");
                String deploymentVersion = ValuesEmulator.getString(data, "deploymentVersion");

                // parse the boolean values
                boolean enabled = ValuesEmulator.getBoolean(data, "executionEnabled");
                boolean instanceLogging = ValuesEmulator.getBoolean(data, "instanceLogging");
                boolean tracking = ValuesEmulator.getBoolean(data, "trackingEnabled");
                boolean update = ValuesEmulator.getBoolean(data, "update");

                // parse the threshold #
                int thresholdNumber = ValuesEmulator.getInt(data, "thresholdNumber", 0);

                //-------------------------------------
                // Validations

                // if the model has a name conflict and tracking is enabled, display an error
                if (tracking && Model.nameConflictWithAnalysisExists(modelId, deploymentVersion)) {
                    ValuesEmulator.put(pipeline, "message","modelNameConflictExists");
                } else {

                    // update the threshold #
                    if (thresholdNumber != 0) {
                        Model.UpdateProcessModelThreshold(modelId,Integer.parseInt(deploymentVersion), thresholdNumber);
                    }

                    // get the model type
                    int modelType = ValuesEmulator.getInt(data, "modelType");

                    // model types 3 and 6 skip the QoS update
                    if (modelType != 3 && modelType != 6) {
                        String modelVersion = ValuesEmulator.getString(data, "modelVersion");

                        String loggingLevel = ValuesEmulator.getString(data, "loggingLevel");
                        String logTransitions = ValuesEmulator.getString(data, "logTransitions");
                        String eventLogging = ValuesEmulator.getString(data, "eventLoggingLevel");

                        // short-circuit: if the logging transitions value is 1, then automatically make "True"
                        if ("1".equals(logTransitions)) {
                            logTransitions = "True";
                        } else {
                            // convert the value to a boolean value
                            Boolean logTransitionsBoolean = Boolean.valueOf(logTransitions);

                            // after the conversion, if the value is true, set to
                            // true
                            if (logTransitionsBoolean) {
                                logTransitions = "True";
                            } else {
                                logTransitions = "False";
                            }
                        }

                        // grab the resubmission list
                        IData[] stepQOS = (IData[]) ValuesEmulator.get(data, "stepQOS");
                        IData[] stData = null;
                        if (stepQOS != null) {
                            // convert the data to a step data list that can be processed in the java api
                            stData = new IData[stepQOS.length];
                            for (int i = 0; i < stepQOS.length; i++) {
                                if (stepQOS[i] != null) {
                                    IData step = IDataFactory.create();

                                    // set the step id
                                    ValuesEmulator.put(step, "StepID", ValuesEmulator.get(stepQOS[i], "stepId"));

                                    // set the resubmission value
                                    ValuesEmulator.put(step, "EnableResubmissionValue",ValuesEmulator.get(stepQOS[i],"enableResubmission"));

                                    stData[i] = step;
                                }
                            }
                        } else {
                            stData = new IData[0];
                        }

                        //-------------------------------------
                        // Start the service call
                        //

                        IData input = IDataFactory.create();
                        IData qosChange = IDataFactory.create();

                        ValuesEmulator.put(qosChange, "ModelID", modelId);
                        ValuesEmulator.put(qosChange, "ModelVersion",modelVersion);
                        ValuesEmulator.put(qosChange, "LoggingLevel",loggingLevel);
                        ValuesEmulator.put(qosChange, "LogTransitions",logTransitions);
                        ValuesEmulator.put(qosChange, "EventLoggingLevel",eventLogging);
                        ValuesEmulator.put(qosChange, "VolatileTracking","false");
                        ValuesEmulator.put(qosChange, "VolatileTransitions","false");
                        ValuesEmulator.put(qosChange, "OptimizeLocally","false");
                        ValuesEmulator.put(qosChange, "EnableResubmission",stData);
                        ValuesEmulator.put(qosChange, "Username", Service.getUser().getName());

                        String timeStamp = String.valueOf(Calendar
                                .getInstance().getTime().getTime());
                        ValuesEmulator.put(qosChange,"Timestamp",timeStamp);
                        ValuesEmulator.put(input, "wm.prt.model:QoSChange",	qosChange);

                        IData output = Service.doInvoke("wm.prt.monitor", "changeModelQoS", input);

                        String message = ValuesEmulator.getString(output, "message");
                        String status = ValuesEmulator.getString(output, "status");

                        if (message != null && message.length() > 0) {
                            ValuesEmulator.put(pipeline, "message", message);
                        } else {
                            ValuesEmulator.put(pipeline, "message", "");
                        }
                        ValuesEmulator.put(pipeline, "status", status);

                    } else {
                        ValuesEmulator.put(pipeline, "message", "");
                    }
                    // save the model value
                    Model.saveProcessModel(modelId, enabled, instanceLogging, tracking, Integer.parseInt(deploymentVersion), update, Service.getUser().getName());
                }
            }
        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31,
                    119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "modelSave");
        }
    }

    
    
    /**
     * Save the process model, and invoke service for Tracking QoS
     *
     * @param inputs
     *            The input IData object will contain <b>modelDetail</b> with:
     *            <br><b>modelId</b>Process Model ID.
     *            <br><b>deploymentVersion</b> (int) Deployment version.
     *            <br><b>executionEnabled</b> (boolean) Enable execution.
     *            <br><b>instanceLogging</b> (boolean) Enable instance logging.
     *            <br><b>trackingEnabled</b> (boolean) Enable tracking.
     *            <br><b>update</b> (boolean) not sure what this is used for? TODO
     *            <br><b>thresholdNumber</b> (int) Threshold, 0 to leave unchanged.
     *            <br><b>modelType</b> (int) Model type.
     *            <br><b>modelVersion</b> (String) Model version.
     *            <br><b>loggingLevel</b> (String) Logging level.
     *            <br><b>logTransitions</b> (String) Log Transitions.
     *            <br><b>eventLoggingLevel</b> (String) Event logging level.
     *            <br><b>stepQOSArray</b> (IData[]) Resubmission setting per step.
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>message</b>String containing outcome result.
     * @throws ServiceException 
     */
    public static final void saveProcessModel(IData pipeline)
		    throws ServiceException {
        
        // Check to make sure we have permission to do this
        String privAlias = "webm.func.priv.biz.processes.configure";
        
        if (!Permissions.isPrivilegeGranted(privAlias)) {
            return;
        }
        
        // Setup the variables
        try {
            
            IData data = (IData) ValuesEmulator.get(pipeline, "modelDetail");
            
            if (data != null) {
                
                String modelId = ValuesEmulator.getString(data, "modelId");
                String deploymentVersion = ValuesEmulator.getString(data,
                "deploymentVersion");
                
                // parse the boolean values
                boolean enabled = ValuesEmulator.getBoolean(data,
                "executionEnabled");
                boolean instanceLogging = ValuesEmulator.getBoolean(data,
                "instanceLogging");
                boolean tracking = ValuesEmulator.getBoolean(data,
                "trackingEnabled");
                boolean update = ValuesEmulator.getBoolean(data, "update");
                
                // parse the threshold #
                int thresholdNumber = ValuesEmulator.getInt(data,
                "thresholdNumber", 0);
                
                //-------------------------------------
                // Validations
                
                // if the model has a name conflict and tracking is enabled, display an error
                if (tracking && Model.nameConflictWithAnalysisExists(modelId, deploymentVersion)) {
                    ValuesEmulator.put(pipeline, "message","modelNameConflictExists");
                } else {
                    
                    
                    // get the model type
                    int modelType = ValuesEmulator.getInt(data, "modelType");
                    
                    // model type 3 skips the QoS update
                    if (modelType != 3) {
                        
                        String modelVersion = ValuesEmulator.getString(data,
                        "modelVersion");
                        
                        String loggingLevel = ValuesEmulator.getString(data,
                        "loggingLevel");
                        String logTransitions = ValuesEmulator.getString(data,
                        "logTransitions");
                        String eventLogging = ValuesEmulator.getString(data,
                        "eventLoggingLevel");
                        
                        // short-circuit: if the logging transitions value is 1,
                        // then automatically make "True"
                        if ("1".equals(logTransitions)) {
                            logTransitions = "True";
                        } else {
                            // convert the value to a boolean value
                            Boolean logTransitionsBoolean = Boolean.valueOf(logTransitions);
                            
                            // after the conversion, if the value is true, set
                            // to
                            // true
                            if (logTransitionsBoolean) {
                                logTransitions = "True";
                            } else {
                                logTransitions = "False";
                            }
                        }
                        
                        // grab the resubmission list
                        IData[] stepQOS = (IData[]) ValuesEmulator.get(data,
                        "stepQOSArray");
                        IData[] stData = null;
                        if (stepQOS != null) {
                            // convert the data to a step data list that can
                            // be
                            // processed in the java api
                            stData = new IData[stepQOS.length];
                            for (int i = 0; i < stepQOS.length; i++) {
                                if (stepQOS[i] != null) {
                                    IData step = IDataFactory.create();
                                    
                                    // set the step id
                                    ValuesEmulator.put(step, "StepID",
                                    ValuesEmulator.get(stepQOS[i], "stepId"));
                                    // set the resubmission value
                                    ValuesEmulator.put(step,
                                    "EnableResubmissionValue", ValuesEmulator
                                    .get(stepQOS[i], "enableResubmission"));
                                    
                                    stData[i] = step;
                                }
                            }
                        } else {
                            stData = new IData[0];
                        }
                        
                        //-------------------------------------
                        // Start the service call
                        //
                        
                        IData input = IDataFactory.create();
                        IData qosChange = IDataFactory.create();
                        
                        ValuesEmulator.put(qosChange, "ModelID", modelId);
                        ValuesEmulator.put(qosChange, "ModelVersion", modelVersion);
                        ValuesEmulator.put(qosChange, "LoggingLevel", loggingLevel);
                        ValuesEmulator.put(qosChange, "LogTransitions", logTransitions);
                        ValuesEmulator.put(qosChange, "EventLoggingLevel", eventLogging);
                        ValuesEmulator.put(qosChange, "VolatileTracking", "false");
                        ValuesEmulator.put(qosChange, "VolatileTransitions", "false");
                        ValuesEmulator.put(qosChange, "OptimizeLocally", "false");
                        ValuesEmulator.put(qosChange, "EnableResubmission", stData);
                        ValuesEmulator.put(qosChange, "Username", Service.getUser().getName());
                        String timeStamp = String.valueOf(Calendar.getInstance().getTime().getTime());
                        ValuesEmulator.put(qosChange, "Timestamp", timeStamp);
                        ValuesEmulator.put(input, "wm.prt.model:QoSChange", qosChange);
                        IData output = Service.doInvoke("wm.prt.monitor", "changeModelQoS", input);
                        String message = ValuesEmulator.getString( output, "message" );
                        String status = ValuesEmulator.getString( output, "status" );
                        if (message != null && message.length() > 0) {
                            ValuesEmulator.put(pipeline, "message", message);
                        } else {
                            ValuesEmulator.put(pipeline, "message", "");
                        }
                        
                        ValuesEmulator.put(pipeline, "status", status);
                        
                        
                    } else {
                        ValuesEmulator.put(pipeline, "message", "");
                    }
                    // save the model value
                    Model.saveProcessModel(modelId, enabled, instanceLogging,
                    tracking, Integer.parseInt(deploymentVersion),
                    update, Service.getUser().getName());
                    
                    // update the threshold #
                    if (thresholdNumber != 0) {
                        Model.UpdateProcessModelThreshold(modelId,
                        Integer.parseInt(deploymentVersion), thresholdNumber);
                    }
                }
                
                
            }
        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "saveProcessModel");
        }
    }
    
    
    /**
     * Returns the XML of a process model.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>modelId</b>Process Model ID.
     *            <br><b>deploymentVersion</b> (int) deployment version.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>processXML</b> String containing XML Doc for Process Model XML.
     * @throws ServiceException 
     */
    public static final void getProcessModelXML(IData pipeline)
    throws ServiceException {
        String processModelId = ValuesEmulator.getString(pipeline, "modelId");
        int deploymentVersion = ValuesEmulator.getInt(pipeline,
        "deploymentVersion");
        try {
            String xml = Model.getProcessXML(processModelId, deploymentVersion);
            if (xml != null && !"".equals(xml.trim()))
            ValuesEmulator.put(pipeline, "processXML", xml);
        } catch (Exception e) {
            Debug.logError(16, 119, e
            .toString());
            Debug.logDebugPlus(4, 16,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getProcessModelXML");
        }
    }
    
 
    
    /**     
     * Returns a listing of process steps.
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>modelId</b> (String) ProcessModel Id.
     *            <br><b>getIcon</b> (Boolean) Whether to include step icons.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>stepList</b> Table containing step data.
     * @throws ServiceException 
     *
     */
    public static final void getSteps(IData pipeline)
            throws ServiceException {
        try {
            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            boolean getIcon = ValuesEmulator.getBoolean(pipeline, "getIcon");
            
            Table table = Model.getSteps(modelId, getIcon, Service.getUser());
            ValuesEmulator.put(pipeline, "stepList", table);
        }
        catch (Exception e) {
            Debug.logError( 31, 119, e.toString() );
            Debug.logDebugPlus( 4,31,119, Debug.stackTraceToString( e ) );
            MonitorUtil.rethrow(e, PATH, "getSteps");
        }
    }
    
    
    /**
     * Checks if a ProcessModel ID is used for Analytics. Returns a boolean.
     *
     * @param pipeline
     *            The input IData object will contain <br><b>modelId</b>
     *            ProcessModelid PG_NAME:PG_VERSION.
     *
     * @param pipeline
     *            The outpipeline IData object will contain
     *            <br><b>used</b> Boolean true if used by analytics.
     * @throws ServiceException 
     *
     */
    public static final void isUsedForModelId(IData pipeline)
    throws ServiceException {
        try {
            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            boolean used = Model.isUsedForModelId(modelId);
            ValuesEmulator.put(pipeline, "used", new Boolean(used));
        } catch (Exception e) {
            Debug.logError(31, 119, e
            .toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "isUsedForModelId");
        }
    }
    
    
    /**
     * Checks if a array of ProcessModel IDs are used for Analytics. Returns a
     * boolean array.
     *
     * @param pipeline
     *            The input IData object will contain <br><b>modelId</b>
     *            (String[]) ProcessModelids PG_NAME:PG_VERSION.
     *
     * @param pipeline
     *            The outpipeline IData object will contain
     *            <br><b>used</b> Boolean array, true if used by analytics.
     * @throws ServiceException 
     *
     */
    public static final void isUsedForModelIds(IData pipeline)
    throws ServiceException {
        try {
            String[] modelIds = (String[]) ValuesEmulator
            .get(pipeline, "modelId");
            Boolean[] used = Model.isUsedForModelIds(modelIds);
            ValuesEmulator.put(pipeline, "used", used);
        } catch (Exception e) {
            Debug.logError(31, 119, e
            .toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "isUsedForModelIds");
        }
    }
    
    
    /**
     * Refreshes the process model metadata.
     *
     * @param pipeline
     *            The input IData object is not used.
     * @throws ServiceException 
     *
     */
    public static final void refreshModel(IData pipeline)
    throws ServiceException {
        try {
            Model.refreshModel();
        } catch (Exception e) {
            Debug.logError(31, 119, e
            .toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "refreshModel");
        }
    }
    
    
    /**
     * Deletes one or more ProcessModel objects.
     *
     * @param pipeline
     *            The input IData object will contain<br><b>inputs</b> Array of
     *            ProcessModel objects to be deleted.
     * @throws ServiceException 
     *
     */
    public static final void deleteProcessModels(IData pipeline)
    throws ServiceException {
        
        // Check to make sure we have permission to do this
        String privAlias = "webm.func.priv.biz.processes";
        if (!Permissions.isPrivilegeGranted(privAlias)) {
            return;
        }
        
        try {
            IData[] data = (IData[]) ValuesEmulator.get(pipeline, "inputs");
            
            if (data != null) {
                Model.deleteProcessModels(data);
            }
        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "deleteProcessModels");
        }
    }

    
           
    /**
     * Ping method for generator to use when first creating static proxy service
     * objects
     *
     * @param pipeline
     *            The input IData object will contain no information.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain: <br><b>true</b>
     *            (Boolean).
     * @throws ServiceException 
     */
    public static final void pingService(IData pipeline)
    throws ServiceException {
        try {
            ValuesEmulator.put(pipeline, "true", new Boolean(true));
        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "ping");
        }
    }
    
    
    /**     
     * Returns a list of custom field definitions.
     *
     * @param pipeline
     *            The input IData object will contain <br><b>modelId</b>
     *            (String) ProcessModelid PG_NAME:PG_VERSION.
     *
     * @param pipeline
     *            The outpipeline IData object will contain
     *            <br><b>customFields</b> Table containing custom field definitions.
     * @throws ServiceException 
     *
     */
    public static final void getCustomFieldDefinitions(IData pipeline)
    throws ServiceException {
        try {
            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            Table t = Model.getWSCustomFieldDefinitions(modelId);
            ValuesEmulator.put(pipeline, "customFields", t);
        } catch (Exception e) {
            Debug.logError(31, 119, e
            .toString());
            Debug.logDebugPlus(4, 31,
            119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getCustomFieldDefinitions");
        }
    }
    
    
    /**
     * Returns a listing of process model names.
     *
     * @param inputs
     *            none.
     *
     * @param pipeline
     *            The IData object in the pipeline will contain:
     *            <br><b>modelNames</b> Map array containing the process
     *            model names.
     * @throws ServiceException 
     */
 
 
    public static final void getModelNames(IData pipeline)
    throws ServiceException 
    {
	IDataCursor cPipe = null;
	IDataCursor cSvc = null;
	try 
	{	    
	    IData svcpipe = IDataFactory.create();
	    Service.doInvoke("pub.monitor.process.model", "getModelNames", svcpipe);

	    cSvc = svcpipe.getCursor();
	    Table mn = (Table) IDataUtil.get(cSvc, "modelNames");
	    Map[] data1 = MonitorUtil.convertTableToMapArray(mn);
	    
	    cSvc.destroy();

	    cPipe = pipeline.getCursor();
	    cPipe.insertAfter("modelNames", data1);
	    
	    cPipe.destroy();
	}
	catch(Exception e)
        {
            Debug.logDebug(0, 120, Debug.stackTraceToString(e));
	    return;
        }
	finally
	{
	    if (cPipe != null)
		cPipe.destroy();
	    if (cSvc != null)
		cSvc.destroy();
	}
    }
    
    
    
    private static enum STAGESOPERATION {
        ADD, DELETE, UPDATE
    }

    /**
     * Add, update or delete a Stage
     *
     * @param pipeline
     *            The stage IData object will contain:
     *            <br><b>modelId</b> String, model id guid
     *            <br><b>modelVersion</b> String, model version
     *            <br><b>deploymentVersion</b> int, deployment version
     *            <br><b>stageId</b> String, stage id guid
     *            <br><b>stageName</b> String, stage name
     *            <br><b>description</b> String, stage description
     *            <br><b>type</b> int, stage type
     *            <br><b>condition</b> int, stage condition
     *            <br><b>duration</b> Long, stage maximum duration
     *            <br><b>stopTrackingOnBreach</b> int, timeout option
     *            <br><b>startMilestoneId/Name/Type/StepId/State</b> start milestone
     *            <br><b>endMilestoneId/Name/Type/StepId/State</b> end milestone
     * @param op
     *            The stage operation.
     * @throws ServiceException 
     */
    private static final void saveStage(IData pipeline, String op) 
        throws ServiceException  
    {
        try {

            StageModel stgModel = new StageModel();

            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            String modelVersion = ValuesEmulator.getString(pipeline,"modelVersion");
            int deploymentVersion = ValuesEmulator.getInt(pipeline, "deploymentVersion");
            String stageId = ValuesEmulator.getString(pipeline,"stageId");
            String stageName = ValuesEmulator.getString(pipeline,"stageName");
            String descr = ValuesEmulator.getString(pipeline,"description");
            int type = ValuesEmulator.getInt(pipeline, "type");
            int condition = ValuesEmulator.getInt(pipeline,"condition");
            long duration = (Long) ValuesEmulator.get(pipeline, "duration");
            int stopTracking = ValuesEmulator.getInt(pipeline,"stopTrackingOnBreach");
            String startMId = ValuesEmulator.getString(pipeline,"startMilestoneId");
            String startMName = ValuesEmulator.getString(pipeline,"startMilestoneName");
            int startMType = ValuesEmulator.getInt(pipeline, "startMilestoneType");
            String startMStepId = ValuesEmulator.getString(pipeline,"startMilestoneStepId");
            int startMState = ValuesEmulator.getInt(pipeline,"startMilestoneState");
            String endMId = ValuesEmulator.getString(pipeline,"endMilestoneId");
            String endMName = ValuesEmulator.getString(pipeline,"endMilestoneName");
            int endMType = ValuesEmulator.getInt(pipeline, "endMilestoneType");
            String endMStepId = ValuesEmulator.getString(pipeline,"endMilestoneStepId");
            int endMState = ValuesEmulator.getInt(pipeline,"endMilestoneState");   
        
            stgModel.setModelId(modelId);
            stgModel.setModelVersion(modelVersion);
            stgModel.setDeploymentVersion(deploymentVersion);
            stgModel.setCondition(condition);
            stgModel.setDescription(descr);
            stgModel.setDuration(duration);
            stgModel.setEndMilestoneId(endMId);
            stgModel.setEndMilestoneName(endMName);
            stgModel.setEndMilestoneState(endMState);
            stgModel.setEndMilestoneStepId(endMStepId);
            stgModel.setEndMilestoneType(endMType);
            stgModel.setStageId(stageId);
            stgModel.setStageName(stageName);
            stgModel.setStopTracking(stopTracking);
            stgModel.setStartMilestoneId(startMId);
            stgModel.setStartMilestoneName(startMName);
            stgModel.setStartMilestoneState(startMState);
            stgModel.setStartMilestoneStepId(startMStepId);
            stgModel.setStartMilestoneType(startMType);
            stgModel.setType(type);
            
            Model.saveStage(stgModel, op);
        } catch (Exception e) {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31,
                    119, Debug.stackTraceToString(e));            
            MonitorUtil.rethrow(e, PATH, "saveStage");
        }
    }

    /**
     * Save a list of Stages
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>stages</b> IData array of stages; each entry carries
     *            a <b>stageOp</b> (ADD, UPDATE, otherwise DELETE) and the
     *            stage fields.
     * @throws ServiceException 
     *
     */
    public static final void saveStages(IData pipeline) 
    throws ServiceException 
    {
	try 
	{
            IData[] stagesList = (IData[]) ValuesEmulator.get(pipeline, SAVESTAGESKEY);
                
            for (int i = 0; stagesList != null && i < stagesList.length; i++) 
            {
                IData stagePipe = stagesList[i];

                String stageOp = ValuesEmulator.getString(stagePipe, "stageOp");                

                if (stageOp != null && stageOp.equals(STAGESOPERATION.ADD.toString())) 
                {
                    saveStage(stagePipe,STAGESOPERATION.ADD.toString());
                } 
                else if (stageOp != null && stageOp.equals(STAGESOPERATION.UPDATE.toString())) 
                {
                    saveStage(stagePipe, STAGESOPERATION.UPDATE.toString());
                } else if (stageOp != null) {
                    saveStage(stagePipe, STAGESOPERATION.DELETE.toString());
                }

            }//end of for
            
            //TODO Following will have to be revisited whether publishChange event for stage should be thrown event if there is only condition change
	    if (stagesList != null && stagesList.length > 0) 
	    {
	        //send publish stage change just once because all the stages should be same model
	        //send the publish event if there is any stage being modified 
	        //we do not want to send this event when there is no stage configured
	        
	        IData stagePipe = stagesList[0];
	        Model.publishStageDefinitionChangeEvent(stagePipe);

	    }
        } 
        catch (Exception e) 
        {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "saveStages");

        }
    }

    
    public static final void publishStageDefinitionChangeEvent(IData pipeline) 
	    throws ServiceException
		    
    {
	try 
	{
            //send the publish event 
            IData[] stagesList = (IData[]) ValuesEmulator.get(pipeline, SAVESTAGESKEY);
	    if (stagesList.length > 0) 
	    {
	        //send publish stage change just once because all the stages should be same model
	        
	        IData stagePipe = stagesList[0];

	    	String modelId = ValuesEmulator.getString(stagePipe, "modelId");
	    	String modelName = ValuesEmulator.getString(stagePipe, "modelName");
	    	String modelVersion = ValuesEmulator.getString(stagePipe, "modelVersion");
	        Model.publishStageDefinitionChangeEvent(modelId,modelName,modelVersion);
	    }
        } 
        catch (Exception e) 
        {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "saveStages");

        }
    }
    
    
    
    
    /**
     * Return a list of Stages
     *
     * @param pipeline
     *            The input IData object will contain:
     *            <br><b>modelId</b> String, model id guid
     *            <br><b>modelVersion</b> String, model version
     *            <br><b>deploymentVersion</b> int, deployment version
     *
     * @param pipeline
     *            The IData object in the pipeline will contain: <br>
     *            stageList, stage parameters
     * @throws ServiceException 
     *
     */
    public static final void getStages(IData pipeline)
    throws ServiceException 
    {
        try 
        {
            String modelId = ValuesEmulator.getString(pipeline, "modelId");
            String modelVersion = ValuesEmulator.getString(pipeline, "modelVersion");
            int deploymentVersion = ValuesEmulator.getInt(pipeline, "deploymentVersion");
            Table table = Model.getStages(modelId, deploymentVersion, modelVersion);

            if (table != null){
                ValuesEmulator.put(pipeline, "stageList", table);
            }
        } 
        catch (Exception e) 
        {
            Debug.logError(31, 119, e.toString());
            Debug.logDebugPlus(4, 31, 119, Debug.stackTraceToString(e));
            MonitorUtil.rethrow(e, PATH, "getStages");

        }
    }
        
    /**
     * Return a list of Milestones. Currently does nothing.
     *
     * @param pipeline
     *            Not used.
     * @throws ServiceException 
     *
     */
    public static final void getMilestones(IData pipeline)
    throws ServiceException 
    {
    }


    
    /* API wrapper functionality, for use by API */

    public boolean pingService() {
	return true;
    }

  
    public ProcessVersion[] getEnabledProcessVersions(String[] processKeys) {
        
        return new ProcessVersion[0];
    }

    public ProcessModel[] getFilteredProcessModels(ModelSearchCriteria criteria) {
        
        return new ProcessModel[0];
    }
    

    public String saveProcessModel(ProcessModel processModel) {
        
        return "";
    }

    
    public String getProcessModelXML(String processModelId, int deploymentVersion) {
        
        return "";
    }       


    public StepModel[] getSteps(String processModelId, String deploymentVersion, boolean getIcon) {
        
        return new StepModel[0];
    }
  
    public StepModel[] getSteps(String processModelId, boolean getIcon) {
        
        return new StepModel[0];
    }
  
    public StreamImageObject getModelImage(String processModelId, int imageType) 
    {
	
	return null;
    }
	
    
    
    public StreamImageObject getModelImage(String processModelId,
    int imageType, int deploymentVersion) 
    {
	
	return null;
    }
	
    
    public ProcessModel getProcessModel(String processModelId) {
	
	return null;
    }

    public ProcessModel getModelsFromCentralRepository() {
	
	return null;
    }

    public ProcessModel getProcessModel(String processModelId, String deploymentVersion) {
        
        return null;
    }
       
    public ProcessModel[] getAllProcessModels() {
        
        return new ProcessModel[0];
    }

    public ProcessModel[] getProcessModels(String[] processModelIds) {
        
        return new ProcessModel[0];
    }

    public boolean isUsedForModelId(String processModelId, String deploymentVersion) {
        
        return false;
    }

    public boolean isUsedForModelId(String processModelId) {
        
        return false;
    }
    
    public boolean[] isUsedForModelIds(String[] processModelIds) {
        
        return new boolean[0];
    }
    
    public void refreshModel() {
    }

    public void deleteProcessModels(ProcessModel[] models) 
    {        
    }
	
    public CustomData[] getCustomFieldDefinitions(String modelId) {
        
        return new CustomData[0];
    }

    public ProcessModel[] getAllProcessModelsWithoutDLS() {
	
	return this.getAllProcessModels();
    }

    public StageModel[] getStages(String processModelId, String deploymentVersion) {
	return new StageModel[0];
    }

    public void saveStages(StageModelControl[] stageControls) {
	
    }
	    
    public String[] getMilestones(String processID, String processVersion, String deploymentVersion) {
	
	return new String[0];
    }
}
