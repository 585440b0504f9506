package com.wm.monitor.app;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.util.Table;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Gets details about a specific process instance.
 */
public class Instance implements Constants,TableConstants {

	// the process access layer
	public static ProcessAccess _pa = null;

	/**
	 * Same search as the full overload, with onlyTopLevel passed as false.
	 */
	public static final BasicList getWsInstanceList(String modelNode, String[] modelId, 
													String modelName, String customId, 
													String[] modelVersion, String instanceId, 
													String parentInstanceId, int[] status, 
													String timeSince, Long fromDate, Long toDate,
													boolean chkTimeSince, String stepId,
													 String user,String role,String exStatus, Table custom,
														int maxRows, boolean doNodeAndCond,
														int parentLoopIter, int parentStepIter) 
		throws MonitorException {
			
			return getWsInstanceList( modelNode, modelId, modelName, customId, modelVersion,
							 instanceId,  parentInstanceId,  status, timeSince,
							  fromDate,  toDate, chkTimeSince, stepId, user, role, exStatus,
							   custom, maxRows, doNodeAndCond, false, parentLoopIter, parentStepIter);
		}
	/**
	 * Searches process instances through the process access layer. When parentInstanceId is
	 * non-empty, the instances of that parent's nested inline subprocesses are searched as well,
	 * but only if a custom-field table is given. Any exception is wrapped in a MonitorException.
	 */
	public static final BasicList getWsInstanceList(String modelNode, String[] modelId, 
													String modelName, String customId, 
													String[] modelVersion, String instanceId, 
													String parentInstanceId, int[] status, 
													String timeSince, Long fromDate, Long toDate,
													boolean chkTimeSince, String stepId,
													 String user,String role,String exStatus, Table custom,
														int maxRows, boolean doNodeAndCond, 
														boolean onlyTopLevel, int parentLoopIter, int parentStepIter) 
		throws MonitorException {
		
		initialize();

		try {		
			boolean appendTobl = true;
			BasicList bl = null;
			BasicList nestedSubprocessBL = null;
			bl = _pa.getWsInstanceList(modelNode, modelId, modelName, customId,
									modelVersion, instanceId,parentInstanceId, status, 
									timeSince, fromDate,toDate, chkTimeSince, 
									stepId,user,role,exStatus,custom, maxRows, 
									doNodeAndCond, onlyTopLevel, parentLoopIter, parentStepIter);
				
			if(parentInstanceId !=null && !parentInstanceId.equals("")){//get all inlineSubprocess children
                Collection<String> instances = new ArrayList<String>();			
				// The instance collection is filled through the server's current locale, not a
				// locale passed in by the caller.
				instances = getNestedSubprocInstances(parentInstanceId,instances, com.wm.app.b2b.server.Service.getLocale());				
				// A null main list, or one without list info, cannot take appended results. In
				// that case child results are gathered into nestedSubprocessBL instead.
				if(bl==null || bl.getListInfo() == null){
					appendTobl = false;
				}
				
				for(String inlineChildInstanceId:instances)				
				{	
					BasicList blChild = null;
					// Each child search reuses every filter of the outer call and swaps in the
					// child's id as parentInstanceId. So a child is matched by the same criteria
					// as the top-level search.
					if(custom != null){//searching by custom field
						blChild = _pa.getWsInstanceList(modelNode, modelId,modelName, customId,
											modelVersion, instanceId,inlineChildInstanceId,  status, 
											timeSince, fromDate, toDate, chkTimeSince, 
											stepId,user, role, exStatus,custom, maxRows, 
											doNodeAndCond, onlyTopLevel, parentLoopIter, parentStepIter);
					}else{//no custom field search
						// Without a custom table no child query runs. An empty list is used so the
						// append and merge steps below still get a non-null value.
						blChild =  new BasicList();
					}
					if(appendTobl){
						bl.append(blChild);
					}else{
						if(blChild != null){
							// The first non-null child list becomes the merge target. Later ones
							// are appended only if that target has list info; otherwise the newer
							// list replaces it.
							if(nestedSubprocessBL != null && nestedSubprocessBL.getListInfo()!= null){
								nestedSubprocessBL.append(blChild);
							}else{
								nestedSubprocessBL = blChild;
							}
						}
					}
					
				}//-- finished for loop
			}
			// When the main list could be appended to, or no child list was collected, the main
			// list is returned, and it may be null. Otherwise the collected child results replace
			// the main list.
			if(appendTobl || nestedSubprocessBL == null){				
				return bl;
			}else{
				return nestedSubprocessBL;
			}
		}
		catch (SQLException e) {
			// SQL failures are logged and wrapped with message 28. Every other exception gets
			// message 4.
			Debug.logError(28, 119, e.toString());
			Debug.logDebugPlus(4, 28, 119,
				Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		} 
		catch (Exception e) {
			Debug.logError(4, 119, e.toString());
			Debug.logDebugPlus(4, 4, 119,
				Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
		}
	}
	
	/**
	 * Performs a search on Process Instances by delegating to
	 * <code>getInstanceListPublic</code>.
	 * @param user the <code>User</code> invoking this method
	 * @param l a <code>Locale</code> the current locale
	 * @param modelId a <code>String[]</code> containing a list of process model ids
	 * @param modelName a <code>String</code> object containing query for model name
	 * @param status an <code>int[]</code> containing a list of status codes to search
	 * @param instanceID a <code>String</code> containing an instance id
	 * @param parentInstanceId a <code>String</code> containing a parent instance id
	 * @param customID a <code>String</code> containing an external id
	 * @param dateCreated a <code>String</code> designating time to "date created"
	 * @param fromdate a <code>Long</code> designating the date to start searching from
	 * @param todate a <code>Long</code> designating the date to search to
	 * @param stepid a <code>String</code> containing a step Id
	 * @param userName a <code>String</code> containing the document user
	 * @param role a <code>String</code> containing the document role
	 * @param customTable a <code>String[][]</code> containing the custom search parameters
	 * @param recordCount an <code>int</code> containing the maximum number of rows to return
	 * @param isAnd a <code>boolean</code> true if the criteria supplied is to be ANDed together
	 * @return a <code>BasicList</code> object containing the query results
	 * @throws MonitorException
	 */
	public static final BasicList getInstanceListCustom(User user, Locale l, String[] modelId,
			String modelName, int[] status, String instanceID, String parentInstanceId,
			String customID, String dateCreated, Long fromdate, Long todate,
			String stepid, String userName, String role, String[][] customTable, 
			int recordCount, boolean isAnd) throws MonitorException {

			BasicList bl = Instance.getInstanceListPublic(user, l, modelId, 
				modelName, status, instanceID, parentInstanceId, customID,
				dateCreated, fromdate, todate, stepid, userName, role, customTable,
				recordCount, isAnd);
			return bl;
	}
	

	/**
	 * Returns one instance's summary as an IData, with every value as a String. When no row is
	 * found, the document holds only errorMessage and no exception is thrown.
	 */
	public static final IData getInstance(String instanceID, Locale l)
		throws MonitorException {

		initialize();
		Object[] row = null;
		BasicList bl = null;
		IData doc = IDataFactory.create();
		String errorMessage = null;

		String keyInferSets = null;
        String processID = null;
		String qcid = null;

		try {
			bl = _pa.getProcessInstance(instanceID, l);
			if (bl == null || bl.getRowCount() == 0) {
			    // if the row isn't found, set errorMessage and return.
                errorMessage = PkgUtil.msg(82);
                ValuesEmulator.put(doc,"errorMessage", errorMessage);
                Debug.logError(82, 119);
				return doc;
			}

			else if (bl.next()) {
				row = bl.getRow();
				String modelID = (String) row[bl.getIndex("PROCESSKEY")];
				String modelVersion = (String) row[bl.getIndex("MODELVERSION")];
				String parentID = (String) row[bl.getIndex("PARENTINSTANCEID")];
				// Concatenating with "" turns a null column into the text "null" instead of
				// failing, unlike the casts nearby.
				String piiter = "" + row[bl.getIndex("PARENTINSTANCEITERATION")];
				String procItertion = "" + row[bl.getIndex("INSTANCEITERATION")];
				String processName = (String) row[bl.getIndex("PROCESSKEYDECODE")];
				String statusDecode = (String) row[bl.getIndex("STATUSDECODE")];
				// Assumes STATUS is non-null. A null value throws inside the try and is rethrown
				// as a MonitorException.
				String status = ((Integer) row[bl.getIndex("STATUS")]).toString();
				String timestamp = (String) row[bl.getIndex("AUDITTIMESTRING")];
				Long runtime = (Long) row[bl.getIndex("AUDITTIMESTAMP")];
				Long deptime = (Long) row[bl.getIndex("DEPLOYMENTTIME")];
				String customID = (String) row[bl.getIndex(ProcessAccess.COLNM_EXTID)];
				String updatedImageNO = null;

				ValuesEmulator.put(doc,"instanceID", instanceID);
				ValuesEmulator.put(doc,"modelID", modelID);
				ValuesEmulator.put(doc,"modelVersion", modelVersion);
				ValuesEmulator.put(doc,"instanceIteration", procItertion);
				ValuesEmulator.put(doc,"modelName", processName);
				ValuesEmulator.put(doc,"timestamp", timestamp);
				ValuesEmulator.put(doc,"parentInstanceID", parentID);
				ValuesEmulator.put(doc,"customID", customID);
				ValuesEmulator.put(doc,"statusDecode", statusDecode);
				ValuesEmulator.put(doc,"status",status);
				ValuesEmulator.put(doc,"parentInstanceIteration", piiter);
				/* If (deptime > runtime) the process model was deployed again
				* after this instance ran, so the image for this instance
				* is not available anymore.
				*/
				if (deptime > runtime){
					// If the label cannot be loaded, oldImage is left null rather than failing the
					// whole lookup.
					try{
						updatedImageNO = PkgUtil.lbl("pm.processUpdatedAgainNoImage");
					}catch (Exception e) {
							updatedImageNO = null;
					}
				}
				// oldImage is always written. It is null when the image is still current.
				ValuesEmulator.put(doc,"oldImage",updatedImageNO);
				Debug.logDebugPlus(4, 61, 119,
					new String[]{instanceID, procItertion, modelID, statusDecode});
					}
		}
		catch (Exception e) {
			Debug.logError(18, 119, e.toString());
			Debug.logDebugPlus(4, 18, 119,
				Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(18, e.toString()));
		}
			return doc;
	}
	
	/**
	 * Returns modelID, modelVersion and deploymentVersion for an instance. When no row is found,
	 * the document holds only errorMessage.
	 */
	public static final IData getInstanceModelInfo(String instanceID, Locale l) 
		throws MonitorException {

		initialize();
		Object[] row = null;
		BasicList bl = null;
		IData doc = IDataFactory.create();
		String errorMessage = null;

		String modelID = null;
		String modelVersion = null;
		Integer deploymentVersion = null;

		try {
			bl = _pa.getProcessInstanceModelInfo(instanceID, l);
			if (bl == null || bl.getRowCount() == 0) {
				// if the row isn't found, set errorMessage and return.
				errorMessage = PkgUtil.msg(82);
				ValuesEmulator.put(doc,"errorMessage", errorMessage);
				Debug.logError(82, 119);
				return doc;
			}

			// The row count was checked above, so at least one row is present.
			bl.next();
			row = bl.getRow();
			modelID = (String)row[bl.getIndex("PROCESSKEY")];
			modelVersion = (String)row[bl.getIndex("MODELVERSION")];
			deploymentVersion = (Integer)row[bl.getIndex("DEPLOYMENTVERSION")];
			ValuesEmulator.put(doc,"modelID", modelID);
			ValuesEmulator.put(doc,"modelVersion", modelVersion);
			// A null deployment version becomes the text "null" through String.valueOf.
			ValuesEmulator.put(doc,"deploymentVersion", String.valueOf(deploymentVersion));
		}
		catch (Exception e) {
			Debug.logError(18, 119, e.toString());
			Debug.logDebugPlus(4, 18, 119,
				Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(18, e.toString()));
		}
		return doc;
	}
	

	/** 
	 * Loads model information using the Process Container.
	 */
	private final static void loadProcessesUsingProcessContainer() 
		throws MonitorException {
			// Model information is loaded as a side effect of this call, and its return value is
			// unused.
			Model.getCOM();
	}
	
	/**
	 * Provides detailed information about a process instance, read from the
	 * single row returned by the process access layer.
	 * @param instanceID id of the instance to get details about
	 * @param l locale used within the management tier to grab messages
	 * @return IData object including instance information
	 * @exception MonitorException thrown when the instance information cannot be loaded
	 */
	public static final IData getWSInstanceDetails (String instanceID, Locale l)
		throws MonitorException {
		
		// make sure the process access object is ready for data access
		initialize();
		Object[] row = null;
		BasicList bl = null;
		IData doc = IDataFactory.create();

		String qcid = null;

		try {
			// Unlike getInstance, this assumes a non-null list. A null list throws and is reported
			// with message 18, and an empty list returns an empty document.
			bl = _pa.getProcessInstance(instanceID, l);
			
			// grab the row from the basic list object 
			if (bl.next()) {
				row = bl.getRow();
				String modelId = (String) row[bl.getIndex("PROCESSKEY")];
				String parentId = (String) row[bl.getIndex("PARENTINSTANCEID")];
				// Iterations and status stay boxed, so the document carries Integer and Long
				// values rather than Strings.
				Integer piiter = (Integer) row[bl.getIndex("PARENTINSTANCEITERATION")];
				Integer procIteration = (Integer) row[bl.getIndex("INSTANCEITERATION")];
				String processName = (String) row[bl.getIndex("PROCESSKEYDECODE")];
				String processLabel = (String) row[bl.getIndex("PROCESSLABEL")];				
				String modelVersion = (String) row[bl.getIndex("MODELVERSION")];
				Integer modelType = (Integer) row[bl.getIndex("TYPE")];
				Integer analysisInteger = (Integer)row[bl.getIndex("TRACKINGENABLED")];
				Boolean analysisEnabled;
				// TRACKINGENABLED is read as a flag: only 1 enables analysis and any other value
				// disables it. A null value throws.
				if (analysisInteger.intValue() == 1) {
					analysisEnabled = new Boolean(true);
				}
				else {
					analysisEnabled = new Boolean(false);					
				}
				
				String statusDecode = (String) row[bl.getIndex("STATUSDECODE")];
				Integer status = (Integer) row[bl.getIndex("STATUS")];
				qcid = null;
				Long endTime = (Long) row[bl.getIndex("AUDITTIMESTAMP")];
				String endTimeString = (String) row[bl.getIndex("AUDITTIMESTRING")];
				Long startTime = (Long) row[bl.getIndex("FIRSTTIME")];
				Integer firstStatus = (Integer) row[bl.getIndex("FIRSTSTATUS")];
				String customId = (String) row[bl.getIndex(ProcessAccess.COLNM_EXTID)];
				
				ValuesEmulator.put(doc,"instanceId", instanceID);
				ValuesEmulator.put(doc,"modelId", modelId);
				ValuesEmulator.put(doc,"instanceIteration", procIteration);
				ValuesEmulator.put(doc,"modelName", processName);
				ValuesEmulator.put(doc,"modelLabel", processLabel);
				ValuesEmulator.put(doc,"modelVersion", modelVersion);
				ValuesEmulator.put(doc,"modelType", modelType);
				ValuesEmulator.put(doc,"analysisEnabled", analysisEnabled);				
				ValuesEmulator.put(doc,"lastTime", endTime);
				ValuesEmulator.put(doc,"lastTimeString", endTimeString);
				ValuesEmulator.put(doc,"parentInstanceId", parentId);
				ValuesEmulator.put(doc,"customId", customId);
				ValuesEmulator.put(doc,"lastStatusDecode", statusDecode);
				ValuesEmulator.put(doc,"lastStatus", status);
				// contextId is always written as null here.
				ValuesEmulator.put(doc,"contextId", qcid);
				ValuesEmulator.put(doc,"parentInstanceIteration", piiter);
				ValuesEmulator.put(doc,"startTime", startTime);
				ValuesEmulator.put(doc,"firstStatus", firstStatus);
				
				Debug.logDebugPlus(4, 61, 119,
						new String[]{instanceID, procIteration.toString(), modelId, statusDecode});
				
				/* Add the deployment version */
				int deplversion = _pa.getDeployVersion(modelId, modelVersion, startTime);
				ValuesEmulator.put(doc,"deployVersion", new Integer(deplversion));
				// parentCustomId is added only when a parent exists and its custom id is
				// non-empty. Otherwise the key is absent.
				if(parentId != null && !"".equals(parentId)){//get the parent's customId
					String parentCustomId = _pa.getParentCustomId(parentId);
					if(parentCustomId != null && !"".equals(parentCustomId)){
						ValuesEmulator.put(doc,"parentCustomId",parentCustomId);
						Debug.logDebugPlus(4, 61, 119, new String[]{parentCustomId,procIteration.toString(), modelId, statusDecode});
					}
				}		
			}
		}
		catch (Exception e) {
			Debug.logError(18, 119, e.toString());
			Debug.logDebugPlus(4, 18, 119,
				Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(18, e.toString()));
		}
		
		return doc;
		
	}
	


	/**
	 * Delegates a paged search to the access layer. Only SQLException is converted to a
	 * MonitorException, and other runtime failures pass through unchanged.
	 */
	public static final BasicList getPagedInstanceList(String modelNode,
					  String[] modelId, String modelName, String customId,
					  String dateCreated, String instanceId,String parentInstanceId,
					  int[] status, Long fromDate, Long toDate, String nodeId,
					  String userTxt, String roleTxt,int maxRows,
					  boolean doNodeAndCond,	boolean isExactMatch, IData doc)throws MonitorException {

								initialize();

					try{
						BasicList bl = _pa.getPagedInstanceList(modelNode,modelId, modelName, customId,dateCreated, instanceId,parentInstanceId, status, fromDate, toDate,nodeId, userTxt, roleTxt, maxRows,doNodeAndCond, isExactMatch, doc);
						// Assumes a non-null list is returned.
						Debug.logDebugPlus(4, 129, 119, (bl.getRowCount()>0) ? bl : "empty");
						return bl;
					}
					catch (SQLException e) {
					Debug.logError(28, 119, e.toString());
					Debug.logDebugPlus(4, 28, 119,
						Debug.stackTraceToString(e));
					throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
				}

			}
	/**
	 * Counts the ws instances matching the search, including those of nested subprocesses
	 * when searching by custom field.
	 */
	public static final int getWsSearchInstanceCount(String modelNode, String[] modelId,String modelName, 
					  String customId, String[] modelVersion, String instanceId, String parentInstanceId,
					  int[] status, String timeSince, Long fromDate, Long toDate,
					   boolean chkTimeSince, String stepId, String user, String role, String exStatus,
					   Table custom, boolean doNodeAndCond, int parentLoopIter, int parentStepIter)
					  throws MonitorException{

		initialize();
		try {
			// The count follows getWsInstanceList: child subprocess counts are added only for a
			// custom-field search. Without one, only the top-level count is returned.
			int count = _pa.getWsInstanceListCount(modelNode,modelId, modelName, customId, modelVersion,
				 instanceId, parentInstanceId, status, timeSince, fromDate, toDate, chkTimeSince,
				 stepId,user, role, exStatus,custom,doNodeAndCond,parentLoopIter, parentStepIter );
			//check if there are inlineSubprocess children
			if(parentInstanceId !=null && !parentInstanceId.equals("")){//get all inlineSubprocess children
				Collection<String> instances = new ArrayList<String>();			
				instances = getNestedSubprocInstances(parentInstanceId,instances, com.wm.app.b2b.server.Service.getLocale());
				for(String inlineChildInstanceId:instances)				
				{	
					if(custom != null){//searching by custom field
						count += _pa.getWsInstanceListCount(modelNode, modelId,modelName, customId,
											modelVersion, instanceId,inlineChildInstanceId,  status, 
											timeSince, fromDate, toDate, chkTimeSince, 
											stepId, user, role, exStatus,custom, doNodeAndCond, parentLoopIter, parentStepIter);
					}
				}//-- finished for loop
			}
			Debug.logDebugPlus(4, 129, 119, (count>0) ? count : "empty");
			return count;
		}
		catch (SQLException e) {
      		// Unlike the list search, these failures are rethrown without logging.
      		throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		}
		catch (Exception e) {
            throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
		}
	}

}
