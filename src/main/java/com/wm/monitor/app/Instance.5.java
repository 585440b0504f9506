package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.ImageUtil;
import com.wm.util.Table;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Instance implements Constants, TableConstants {
    public static ProcessAccess _pa = null;
    public static ServiceAccess _sa = null;

    /** get details of a specific process step.
     *  @param instanceID (String) process instance in question
     *  @param iiter (int) instance iteration
     *  @param stepid (String) process step in question
     *  @param stepiter (int) step iteration
     *  @return data (IData) with step details.
     */
    public static final IData getWSStepDetails(String instanceID,
                                               int iiter,
                                               String stepid,
                                               int stepiter,
                                               String modelId,
                                               int deployVersion,
                                               Locale locale,
                                               String processInstanceID) throws MonitorException {
        initialize();
        initializeSA();

        Object[] stepRow = null;
        BasicList bl = null;
        String cid = null;
        IData data = null;
        Integer system = new Integer(0);
        String externalId = null;
        String modelVersion = null;

        data = IDataFactory.create();
        // An empty or null processInstanceID falls back to instanceID. The value is not read again
        // below.
        if ((processInstanceID == null) || (processInstanceID.equals(""))) {
            processInstanceID = instanceID;
        }

        try {
            bl = _pa.getWSStepDetail(instanceID, iiter, stepid, stepiter,
                    modelId, deployVersion, locale);

            // get first timestamp
            BasicList starttime = _pa.getWSStepFirstTime(instanceID, iiter, stepid, stepiter,locale);

            Long startTime = new Long(0);
            // Only the first row of the first-time query is used; with no rows, startTime and
            // startTimeString are left out of the result.
            if(starttime.next()) {
            	 Object[] row = starttime.getRow();
	        	 startTime = (Long) row[starttime.getIndex("AUDITTIMESTAMP")];
               	ValuesEmulator.put(data, "startTime", startTime);
               	ValuesEmulator.put(data, "startTimeString",
               			row[starttime.getIndex("AUDITTIMESTRING")]);
            }

            boolean firstRow = true;
            while (bl.next()) {
                // get status details
                stepRow = bl.getRow();
                // Identity, timing and server fields come from the first detail row only. Later
                // rows can only update status, as below.
                if(firstRow) {
                   String stepId = (String) stepRow[bl.getIndex("STEPID")];
                   String stepName = (String) stepRow[bl.getIndex("STEPLABEL")];
                   Integer stepIter = (Integer) stepRow[bl.getIndex("STEPITERATION")];
                   String statusDecode = (String) stepRow[bl.getIndex("STATUSDECODE")];
                   Integer status = (Integer) stepRow[bl.getIndex("STATUS")];
                   Long endTime = (Long) stepRow[bl.getIndex("AUDITTIMESTAMP")];
                   String endTimeString = (String) stepRow[bl.getIndex("AUDITTIMESTRING")];
                   String serverId = (String) stepRow[bl.getIndex("SERVERID")];
                   system = (Integer) stepRow[bl.getIndex("SYSTEM_")];
                   String component = (String) stepRow[bl.getIndex("COMPONENT")];
                   externalId = (String) stepRow[bl.getIndex("EXTERNALID")];
                   modelVersion = (String) stepRow[bl.getIndex("MODELVERSION")];

                   ValuesEmulator.put(data, "instanceId", instanceID);
                   ValuesEmulator.put(data, "stepId", stepId);
                   ValuesEmulator.put(data, "stepIteration", stepIter);
                   ValuesEmulator.put(data, "instanceIteration", iiter);
                   ValuesEmulator.put(data, "stepName", stepName);
                   ValuesEmulator.put(data, "endTime", endTime);
                   ValuesEmulator.put(data, "endTimeString", endTimeString);
                   ValuesEmulator.put(data, "serverId", serverId);
                   ValuesEmulator.put(data, "system", system);
                   ValuesEmulator.put(data, "statusDecode", statusDecode);
                   ValuesEmulator.put(data, "status", status);
                   // cid is never assigned in this method, so contextId is stored as null and the
                   // parent-CID service lookup below never runs.
                   ValuesEmulator.put(data, "contextId", cid);
                   ValuesEmulator.put(data, "component", component);
                   firstRow = false;
                } else {
                   String statusDecode = (String) stepRow[bl.getIndex("STATUSDECODE")];
                   Integer status = (Integer) stepRow[bl.getIndex("STATUS")];

                   // ValuesEmulator.put returns the value the key held before, so status2 is the
                   // status kept so far, not this row's. Only while that earlier status is 1 or
                   // 4096 does a later row replace status and statusDecode; once any other status
                   // is stored, later rows leave it unchanged.
                   Integer status2 = (Integer) ValuesEmulator.put(data, "status", status);
                   // Neither 1 nor 4096 is explained here; the rule is only that these two values
                   // let a later row's status win over the one already stored.
                   if ((status2.intValue() == 1) || (status2.intValue() == 4096)){
                      ValuesEmulator.put(data, "statusDecode", statusDecode);
                      ValuesEmulator.put(data, "status", status);
                   }
                }
            }
            // Only the first flag is exposed; a null result leaves pipelineFlag out.
            Integer[] flags = _pa.pipelineIsNull(instanceID, iiter, stepid, stepiter);
            if (flags != null){
               ValuesEmulator.put(data, "pipelineFlag", flags[0]);
            }
            // if cid exists, the service of this step has a "parent" cid
            if (cid != null && !cid.equals("")) {
                BasicList svcs = _sa.getDetailsByParentCID(cid);
                if (svcs != null && svcs.getRowCount() > 0) {
                    svcs.first();
                    Object[] row = svcs.getRow();
                    String serviceName = (String) row[svcs.getIndex("SERVICENAME")];
                    ValuesEmulator.put(data, "serviceName", serviceName);
                    Object o1 = null;
                }
            }

            // For a case step without an external id, look it up separately
            if (system.intValue() == 3 && externalId == null) {
            	BasicList caseStepList = _pa.getWSCaseStepExternalId(instanceID, iiter, stepid, stepiter, locale);
            	if(caseStepList.next()) {
            		Object[] row = caseStepList.getRow();
            		externalId = (String) row[caseStepList.getIndex("EXTERNALID")];
            	}
            }
        } catch (Exception e) {
            // low-level exception
            Debug.logError(18, 119, e.toString());
            Debug.logDebugPlus(4, 18, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(18, e.toString()));
        }

        // Add URL for caseStep
        if(system.intValue() == 3 && externalId != null) {
        	IData output = IDataFactory.create();
	        try {
	            IData input = IDataFactory.create();

	            ValuesEmulator.put(input, "ProcessModelId", modelId);
	            ValuesEmulator.put(input, "ProcessModelVersion", modelVersion);
	            ValuesEmulator.put(input, "ProcessStepId", stepid);

	            output = com.wm.app.b2b.server.Service.doInvoke("wm.prt.monitor", "getCaseTypeInfo", input);

	            if (output != null) {
	                String caseTypeId = ValuesEmulator.getString(output, "CaseTypeId");
	                String caseTypeName = ValuesEmulator.getString(output, "CaseTypeName");
	                String caseURL = null;

	                if(caseTypeId != null && !caseTypeId.equals("")) {
	                	// The case URL is built only when a non-empty CaseTypeId comes back.
	                	// externalId and caseTypeName are joined in without encoding, so they must
	                	// already be URL-safe.
	                	caseURL = "/business.console#/details/case/" + externalId + "/?tab=2&caseTypeId="
	                						+ caseTypeId + "&caseTypeName=" + caseTypeName;
	                	ValuesEmulator.put(data, "taskURL", caseURL);
	                	ValuesEmulator.put(data, "taskID", caseTypeId);
	                }
	            }
	        } catch (Exception e) {
	        	Debug.logError(144, 119, e.toString());
	            Debug.logDebugPlus(4, 144, 119, Debug.stackTraceToString(e));
	       	}
        }

        // Add URL and TaskID for UserTaskStep
        if(system.intValue() == 2) {
        	IData output = IDataFactory.create();

	        try {
	            IData input = IDataFactory.create();
	            IData tasksearchquery = IDataFactory.create();
	            IData terms[] = new IData[3];
	            terms[0] = IDataFactory.create();
	            terms[1] = IDataFactory.create();
	            terms[2] = IDataFactory.create();

	            String[] processInstanceIDFieldName = {"processInstanceID"};
	            String[] stepIDFieldName = {"stepID"};
	            String[] stepIterationFieldName = {"stepIteration"};

	            ValuesEmulator.put(terms[0], "Fields", processInstanceIDFieldName);
	            ValuesEmulator.put(terms[0], "Operator", "=");
	            ValuesEmulator.put(terms[0], "Value", instanceID);
	            ValuesEmulator.put(terms[1], "Fields", stepIDFieldName);
	            ValuesEmulator.put(terms[1], "Operator", "=");
	            ValuesEmulator.put(terms[1], "Value", stepid);

            ValuesEmulator.put(terms[2], "Fields", stepIterationFieldName);
            ValuesEmulator.put(terms[2], "Operator", "=");
            // The task search compares values as strings, so the step iteration is passed as text.
            // For example, iteration 3 becomes "3".
            ValuesEmulator.put(terms[2], "Value", Integer.toString(stepiter));

            ValuesEmulator.put(tasksearchquery, "Terms", terms);

            ValuesEmulator.put(input, "includeTaskData", "false");
            ValuesEmulator.put(input, "TaskSearchQuery", tasksearchquery);

            Debug.logDebugPlus(5, 146, 119, "taskSearch input parameters: " + instanceID + ":" + stepid);

            output = com.wm.app.b2b.server.Service.doInvoke("pub.task.taskclient", "searchTasks", input);

             IData[] tasks = (IData[]) ValuesEmulator.get(output, "Tasks");
            // A result counts as empty when Tasks is missing, has length zero or has a null first
            // entry. In that case the search is repeated with the same values but with the process
            // and step terms renamed to the collaboration fields. terms[2] keeps stepIteration.
            if (tasks == null || tasks.length == 0 || (tasks != null && tasks.length > 0 && tasks[0] == null)) {
                String[] collaborationProcessIDFieldName = {"collaborationProcessID"};
                String[] collaborationStepIDFieldName = {"collaborationStepID"};

                // The terms array is reused, so only the field names change; Operator and Value
                // stay as set above.
                ValuesEmulator.put(terms[0], "Fields", collaborationProcessIDFieldName);
                ValuesEmulator.put(terms[1], "Fields", collaborationStepIDFieldName);
                output = com.wm.app.b2b.server.Service.doInvoke("pub.task.taskclient", "searchTasks", input);
            }
	        } catch (Exception e) {
	            Debug.logError(144, 119, e.toString());
	            Debug.logDebugPlus(4, 144, 119, Debug.stackTraceToString(e));
	       	}

	        // After both searches, either taskID and taskURL come from the first task found, or
	        // both are set to "" so callers always see the keys for a system 2 step.
	        if (output != null) {
                IData[] tasks = (IData[]) ValuesEmulator.get(output, "Tasks");
                if (tasks != null && tasks.length > 0 && tasks[0] != null) {
                	String taskID = ValuesEmulator.getString(tasks[0], "TaskID");
                    ValuesEmulator.put(data, "taskID", taskID);

                    IData taskinfo = (IData)ValuesEmulator.get(tasks[0], "TaskInfo");
                    if(taskinfo != null){
	                    String taskURL = ValuesEmulator.getString(taskinfo, "taskUrl");
	                    ValuesEmulator.put(data, "taskURL", taskURL);
	                }
                    else {
                    	Debug.logDebugPlus(5, 146, 119, "taskSearch no taskinfo");
                        // A task without TaskInfo still reports its TaskID; only the URL is
                        // blanked.
                        ValuesEmulator.put(data, "taskURL", "");
                    }
                }
                else {
                	Debug.logDebugPlus(5, 146, 119, "taskSearch no tasks found");
                    ValuesEmulator.put(data, "taskURL", "");
                    ValuesEmulator.put(data, "taskID", "");
                }
            }
            else {
            	Debug.logDebugPlus(5, 146, 119, "taskSearch no output");
                ValuesEmulator.put(data, "taskURL", "");
                ValuesEmulator.put(data, "taskID", "");
            }
        }

        return (data);
    }

    /** get process step history
     *  @param id (String) process instance in question
     *  @param iter (int) instance iteration
     *  @param stepid (String) process step in question
     *  @param stepiter (int) step iteration
     *  @return table (Table) representing the step history
     */
    public static Table getWSStepHistory(final String id, final int iter,
                                         final String stepid,
                                         final int stepiter,
                                         Locale locale)
        throws MonitorException {
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException (e.toString());
        }
        Table t = null;
        try {
            BasicList bl = _pa.getWSStepHistory(id, iter, stepid, stepiter, locale);
            Debug.logDebugPlus(4, 116, 119, bl);
            // An empty history returns null rather than an empty table, so callers must check for
            // null.
            if (bl.getRowCount() > 0) {
                // The row columns from getWSStepHistory are taken to match these six names, in
                // this order.
                String[] cols = {"startTime", "startTimeString", "status", "statusDecode", "user", "role"};
                t = new Table(cols);
                while (bl.next()) {
                    t.addRow(bl.getRow());
                }
            }
        } catch (Exception e) {
            Debug.logError(907, 119, e.toString());
            Debug.logDebugPlus(4, 907, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        }
        return t;
    }

    /** generate an instance image.
     *  @param id (String) the id of the process instance
     *  @param nodeID (String) the node id of the process instance
    */
    public static final IData generateInstanceImage(String id, String nodeID, User user, String imageType)
            throws MonitorException {
        initialize();
        IData imageData = IDataFactory.create();
        String svgURL = null;
        String jpgURL = null;
        Table imageMap = null;
        Debug.logDebugPlus(4, 83, 119, id, nodeID);
        List<String> filter = null;
    	// With DLS enabled, user must be non-null, or getName throws. The filter decides below
    	// whether the image is built at all.
    	if(Permissions.dlsEnabled) {
    		filter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
    	}

        try {
            String[] modelIDVersion = _pa.getModelIDForInstance(id);

            if (modelIDVersion == null) {
                throw new MonitorException(PkgUtil.lbl("pm.noProcessID"));
            }

            String modelID = modelIDVersion[0];
            // When the user's filter allows neither INCLUDEALL nor this model, nothing is
            // generated and an empty IData is returned without an error.
            if((!Permissions.dlsEnabled) || (filter != null && filter.contains("INCLUDEALL")) || 
            		(filter != null && filter.contains(modelID))) {
            // modelIDVersion[1] must parse as an int, or a NumberFormatException is rethrown as a
            // MonitorException.
            int version = Integer.parseInt(modelIDVersion[1]);

            Collection<String> instances = new ArrayList<String>(); //Nested process instances
            // The top instance is added first so the nested-instance lookup starts from it. A null
            // or empty id leaves the collection empty and no statuses are collected.
            if ((id != null) && !id.equals("")) {
	        	instances.add(id);
	        	instances = getNestedSubprocInstances(id, instances, com.wm.app.b2b.server.Service.getLocale());
			}
            // get an updated set of step bounds
            HashMap<String, Rectangle> boundsMap = (HashMap<String, Rectangle>) Model.getStepBoundsMapForSpecificVersion(modelID, new Integer(version).toString());
            HashMap<String, String> stepIdtoInlineStepId = (HashMap<String, String>) Model.getStepIdtoInlineStepId(modelID, new Integer(version).toString());

            // get the statuses for each step
            HashMap<String, Integer> statusMap = new HashMap<String, Integer>();
            
	        for (String id1 : instances) {
	        	HashMap<String, Integer> stepStatusMap = (HashMap<String, Integer>) getStepStatuses(id1,nodeID);
		    	// Later instances overwrite earlier ones for the same step key, so a nested
		    	// instance's status wins over its parent's.
		    	statusMap.putAll(stepStatusMap);
			}
            
            imageMap = createImageMap(boundsMap, modelID, version, nodeID, id, user);

            // get all step transitions for the execution path
            Vector<StepTransition> transitionSet = getStepTransitionHighlightsForSpecificVersion(id, modelID, version);

            HashMap<String, Rectangle> inlineBoundsMap = (HashMap<String, Rectangle>) getStepBoundsMapForSpecificVersion(modelID,nodeID, version);
            Debug.logDebugPlus(4, 84, 119, inlineBoundsMap);
            // generate chunk of svg with annotated steps
            StringBuffer annotations = ImageUtil.generateAnnotationsForSVG(statusMap, inlineBoundsMap, transitionSet, nodeID, false		, stepIdtoInlineStepId);
            Debug.logDebugPlus(4, 85, 119, annotations);

            // generate chunk of svg with arrows and labels
            StringBuffer transitions = ImageUtil.generateTransitions(transitionSet);
            Debug.logDebugPlus(4, 86, 119, transitions);
            Debug.logDebugPlus(4, 87, 119, imageMap);
            // A nodeID of null or "0" selects the full model image; any other value selects the
            // inline image for that node. The numbers 1 and 2 passed to the image queries follow
            // the same split as the type values set in imageData below.
            if (nodeID != null && !nodeID.equals("0")) {
	            Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
	            BasicList bl = null;
	            	if(imageType.equals("JPEG")) {
	            		bl = _pa.getInlineImageStream(modelID, nodeID, version, 1);
	            	}
	            	else {
	            		bl = _pa.getInlineImageStream(modelID, nodeID, version, 2);
	            	}
	            if (bl != null && (bl.next())) {
	            	Object[] row= bl.getRow();
	                byte[] imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
	                int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
	                int width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
	                int height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
	
	                // stitch together the various pieces
	                if (type == 2) {
	                    svgURL = ImageUtil.saveSVGInstanceImage(imageStream, transitions, annotations, imageMap);
	                    ValuesEmulator.put(imageData, "imageURL", svgURL);
	                    ValuesEmulator.put(imageData, "type", 2);
	                    Debug.logDebugPlus(4, 66, 119, svgURL);
	                }
	                else {
	                	// A JPEG request for a non-type-2 image returns a plain annotated JPEG
	                	// with a separate imageMap. Any other request wraps the saved JPEG in SVG
	                	// with the annotations.
	                	if(imageType.equals("JPEG")){
	                		imageStream = ImageUtil.getAnnotatedProcessImage(imageStream, statusMap, boundsMap);
	                    	jpgURL = ImageUtil.saveJPGImage(imageStream);
	                    	ValuesEmulator.put(imageData, "imageURL", jpgURL);
		                    ValuesEmulator.put(imageData, "type", 1);
		                    ValuesEmulator.put(imageData, "imageMap", imageMap);
		                    Debug.logDebugPlus(4, 66, 119, jpgURL);
	                	}else {
		                    jpgURL = ImageUtil.saveJPGImage(imageStream);
		                    svgURL = ImageUtil.saveJPGInstanceImage(jpgURL, annotations, imageMap);
		                    ValuesEmulator.put(imageData, "imageURL", svgURL);
		                    ValuesEmulator.put(imageData, "type", 2);
		                    Debug.logDebugPlus(4, 66, 119, svgURL);
	                	}
	                }
	    			ValuesEmulator.put(imageData, "width", width);
	    			ValuesEmulator.put(imageData, "height", height);
	            } 
            }
            else {
            	Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
                BasicList bl = null;
            	if(imageType.equals("JPEG")) {
            		bl = _pa.getImageStream(modelID, version, 1);
            	}
            	else {
            		bl = _pa.getImageStream(modelID, version, 2);
            	}
	                // If no image row exists, only an empty imageData is returned, with no URL,
	                // width or height.
	                if (bl != null && (bl.next())) {
	                	Object[] row= bl.getRow();
	                    byte[] imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
	                    int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
	                    int width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
	                    int height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
	
	                    // stitch together the various pieces
	                    if (type == 2) {
	                        svgURL = ImageUtil.saveSVGInstanceImage(imageStream, transitions, annotations, imageMap);
	                        ValuesEmulator.put(imageData, "imageURL", svgURL);
	                        ValuesEmulator.put(imageData, "type", 2);
	                        Debug.logDebugPlus(4, 66, 119, svgURL);
	                    }
	                    else {
	                    	if(imageType.equals("JPEG")) {
	                    		// Unlike the inline path, the full model image also passes
	                    		// stepIdtoInlineStepId so inline step statuses can be drawn.
	                    		imageStream = ImageUtil.getAnnotatedProcessImageForJpg(imageStream, statusMap, boundsMap, stepIdtoInlineStepId);
		                    	jpgURL = ImageUtil.saveJPGImage(imageStream);
		                    	ValuesEmulator.put(imageData, "imageURL", jpgURL);
			                    ValuesEmulator.put(imageData, "type", 1);
			                    ValuesEmulator.put(imageData, "imageMap", imageMap);
			                    Debug.logDebugPlus(4, 66, 119, jpgURL);
		                	}else {
			                    jpgURL = ImageUtil.saveJPGImage(imageStream);
			                    svgURL = ImageUtil.saveJPGInstanceImage(jpgURL, annotations, imageMap);
			                    ValuesEmulator.put(imageData, "imageURL", svgURL);
			                    ValuesEmulator.put(imageData, "type", 2);
			                    Debug.logDebugPlus(4, 66, 119, svgURL);
		                	}
	                    }
	        			ValuesEmulator.put(imageData, "width", width);
	        			ValuesEmulator.put(imageData, "height", height);
	                }
            }
            }
        } catch (Exception e) {
            Debug.logError(16, 119, e.toString());
            Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
        }
        return imageData;
    }

    /** get the steps of a process instance.
     *  @param instanceID (String) the id of the process instance
     *  @return data (IData) with the steps of the instance
     */
    public static final IData getInstanceSteps(String instanceID, Locale locale)
        throws MonitorException {
        // Delegates with the third argument false.
        return getInstanceSteps(instanceID, locale, false);
    }
}
