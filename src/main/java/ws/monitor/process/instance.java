/*
 * Exposes process-instance monitoring as pipeline services. Each static method reads named inputs
 * from an IData pipeline, calls com.wm.monitor.app.Instance (or InstanceSteps for stored step
 * pipelines) to run the query, and writes the result back under a fixed output key. Most inputs
 * are optional: ValuesEmulator getters supply defaults, such as 200 for maxRows and -1 for dates.
 * On failure, most services log through Debug.logError and all of them rethrow through
 * MonitorUtil.rethrow, tagged with PATH and a service name. Several also put a localized message
 * into the pipeline before rethrowing. The class also implements the typed Instance interface,
 * whose methods return fixed values without calling any of the pipeline services.
 */
package ws.monitor.process;

import com.webmethods.bpo.common.service.mon.ActionInstance;
import com.webmethods.bpo.common.service.mon.ActivityLogInstance;
import com.webmethods.bpo.common.service.mon.CustomDataInstance;
import com.webmethods.bpo.common.service.mon.CustomDataSearchFilter;
import com.webmethods.bpo.common.service.mon.Instance;
import com.webmethods.bpo.common.service.mon.ProcessErrorInstance;
import com.webmethods.bpo.common.service.mon.ProcessInstance;
import com.webmethods.bpo.common.service.mon.SearchProcessInstanceResult;
import com.webmethods.bpo.common.service.mon.StageInstance;
import com.webmethods.bpo.common.service.mon.StepInstance;
import com.webmethods.bpo.common.service.mon.StreamImageObject;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;

public class instance implements Instance {
    /**
     * Created eagerly when the class loads; _newInstance hands out a separate object on each call
     * instead of this shared one.
     */
    static final instance _instance = new instance();

    /**
     * Passed as the namespace argument to every MonitorUtil.rethrow call here, so rethrown errors
     * name this class as their source.
     */
    public static final String PATH = "ws.monitor.process.instance";

    static instance _newInstance() { return new instance(); }

    /**
     * Plain cast: null passes through as null, and an object of any other type throws
     * ClassCastException.
     */
    static instance _cast(Object o) { return (instance)o; }

/**
 * Builds the search criteria from the pipeline, runs getWsInstanceList, and copies every returned
 * row into a 13-column table put under "thumbnails".
 */
public static final void	getList(
	IData	pipeline)
	throws ServiceException
{
	try
	{
		// get input variables
		String keyword = ValuesEmulator.getString(pipeline, "keyword");

		String [] modelids = (String [])ValuesEmulator.get(pipeline, "modelId");
		String modelName = ValuesEmulator.getString(pipeline, "modelName");
		String customid = ValuesEmulator.getString(pipeline, "customId");
		String [] modelVersion = (String [])ValuesEmulator.get(pipeline, "modelVersion");
		String iid = ValuesEmulator.getString(pipeline, "instanceId");
		String parentid = ValuesEmulator.getString(pipeline, "parentInstanceId");
		Integer[] statuses = (Integer[])ValuesEmulator.get(pipeline, "status");
		int[] statusSet = null;
		// Only the first entry decides whether a status filter is built. [-1] leaves statusSet
		// null, while [3, -1] is copied whole as {3, -1}.
		if(statuses != null && statuses[0].intValue() >= 0){
			statusSet = new int[statuses.length];
			for(int i=0; i<statuses.length; i++){
				statusSet[i] = statuses[i].intValue();
			}
		}
		String range = ValuesEmulator.getString(pipeline, "range");
		// A missing fromDate or toDate is passed on as the -1 default rather than null.
		Long fromDate =  new Long( MonitorUtil.getLong(pipeline, "fromDate", -1L));
		Long toDate =  new Long( MonitorUtil.getLong(pipeline, "toDate", -1L));
		boolean filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterOnLast");
		String stepid = ValuesEmulator.getString(pipeline, "stepId");
		String user = ValuesEmulator.getString(pipeline, "user");
		String role = ValuesEmulator.getString(pipeline, "role");
		Object customData = ValuesEmulator.get(pipeline, "customData");
		Table tcd = null;
		// customData must be an IData[]. Each entry becomes one row with fieldName, fieldType,
		// fieldOp and value, in input order, so three filter documents give a three-row tcd.
		if(customData != null){
			IData[] cd = (IData[])customData;
			tcd = new Table(new String[] {"fieldName", "fieldType", "fieldOp", "value" });
			for(int i=0; i<cd.length; i++){
				Values row = new Values();
				row.put("fieldName", ValuesEmulator.getString(cd[i], "fieldName") );
				row.put("fieldType", ValuesEmulator.getString(cd[i], "fieldType") );
				row.put("fieldOp", ValuesEmulator.getString(cd[i], "fieldOp") );
				row.put("value", ValuesEmulator.getString(cd[i], "value") );
				tcd.addRow(row);
			}
		}
		String error = ValuesEmulator.getString(pipeline, "error");

		// Defaults to 200 rows when the caller gives no maxRows.
		int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 200);

		boolean isAnd = ValuesEmulator.getBoolean(pipeline, "isAnd");


		// This overload takes two trailing int arguments, both passed as 0 here; searchInstances
		// uses a different overload with isTopOnly and the two parent iterations.
		BasicList bl = com.wm.monitor.app.Instance.getWsInstanceList(keyword,
                            modelids, modelName, customid, modelVersion, iid, parentid,
                            statusSet, range, fromDate, toDate, filterOnLast,
                            stepid, user, role, error, tcd, maxRows, isAnd,0,0);

		Table t = null;


		// When the query returns no rows, t stays null and "thumbnails" is put as null rather than
		// as an empty table.
		if(bl.getRowCount()>0){
			t = new Table(new String[] {"instanceId", "customId", "modelId", "modelName", "modelType", "modelLabel",
						    "modelVersion", "firstStatus", "firstTime", "lastStatus",
						    "lastTime", "analysisEnabled", "deploymentVersion" });
			// Rows are added by position, so the column order from getWsInstanceList must match
			// the 13 names above.
			while(bl.next())
				t.addRow(bl.getRow());
		}
		ValuesEmulator.put(pipeline, "thumbnails", t);
	}
	catch(Exception e)
	{
		// Any failure, including a wrong input type in one of the casts above, is logged and then
		// rethrown with the service name.
		Debug.logError(28, 119, e.toString());
		MonitorUtil.rethrow(e, PATH, "getInstanceList");
	}

}
/**
 * Looks up only instance IDs for one model between fromDate and toDate, fixing every other
 * criterion, and returns them as a one-column "instanceIDs" table.
 */
public static final void getInstanceIDList(
	IData	pipeline)
	throws ServiceException
{

       String modelId = ValuesEmulator.getString(pipeline, "modelId");
       String[] modelIds = new String[1];
       // modelId is required. An empty string is treated the same as a missing one and is reported
       // through a ServiceException.
       if(modelId==null || modelId.length()<=0)
       {
           ServiceException se =  new ServiceException("The required parameter, 'modelId', was not provided to getInstanceIDList");
           Debug.logError(28, 119, se.toString());
           MonitorUtil.rethrow(se, PATH, "getInstanceIDList");
       }
       else
            modelIds[0] = modelId;

       String modelVersion = ValuesEmulator.getString(pipeline, "modelVersion");
       String[] modelVersions = null;
       // Without a version, null is passed instead of an array, so no version value reaches the
       // query.
       if(modelVersion!=null && modelVersion.length()>0)
       {
	   modelVersions = new String[1];
           modelVersions[0] = modelVersion;
       }

       String status = ValuesEmulator.getString(pipeline, "status");
       int[] statusSet = new int[1];
      

       // A numeric status is parsed, for example "5" becomes 5. A negative value, an empty string
       // or a missing status all fall back to 2. A non-numeric string throws NumberFormatException
       // here, before the try block, so it is not logged by the catch below.
       if(status != null && status.length()>0)
       {
           int intStatus = new Integer(status).intValue();
           if(intStatus>=0)
           {
               statusSet[0] = intStatus;
           }
           else
           {
               statusSet[0] = 2;
           }
       }
       else
       {
           statusSet[0] = 2;
       }

       // -1 is the sentinel that MonitorUtil.getLong returns when the key is absent or not a Long,
       // and both dates are required.
       Long fromDate=  new Long( MonitorUtil.getLong(pipeline, "fromDate", -1L));
       if(fromDate.longValue() == -1L)
       {
           ServiceException se =  new ServiceException("The required parameter, 'fromDate', was either not provided " +
                               "to getInstanceIDList, or it was not of type Long. fromDate:"+ fromDate);
           Debug.logError(28, 119, se.toString());
           MonitorUtil.rethrow(se, PATH, "getInstanceIDList");
       }
       Long toDate =  new Long( MonitorUtil.getLong(pipeline, "toDate", -1L));
       if(toDate.longValue() == -1L)
       {
           ServiceException se =  new ServiceException("The required parameter, 'toDate', was either not provided " +
                               "to getInstanceIDList, or it was not of type Long. toDate:"+ toDate);
           Debug.logError(28, 119, se.toString());
           MonitorUtil.rethrow(se, PATH, "getInstanceIDList");
       }
       int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 200);

       // The remaining criteria are fixed: filterOnLast and isAnd are true, user and role are
       // empty strings, top-only is off, parentLoopIter is 0 and parentStepIter is 1.
       String keyword = null;

       String modelName = null;
       String customid = null;
       String iid = null;
       String parentid = null;
       String stepid = null;
       String user = "";
       String role = "";
       boolean isAnd = true;
       boolean filterOnLast = true;
       boolean isTopOnly = false;
       int parentLoopIter = 0;
       int parentStepIter = 1;
       String range = null;
       String error = null;

       Table tcd = null;

	try
	{

		BasicList bl = com.wm.monitor.app.Instance.getWsInstanceList(keyword,
                            modelIds, modelName, customid, modelVersions, iid, parentid,
                            statusSet, range, fromDate, toDate, filterOnLast,
                            stepid, user, role, error, tcd, maxRows, isAnd,isTopOnly,parentLoopIter,parentStepIter);

		Table t = null;
                Table t2 = null;

		if(bl != null && bl.getRowCount()>0){
		    // Columns are taken from bl.getFields() rather than a fixed list, which is why the ID
		    // is read below under the query's upper-case field name "INSTANCEID".
		    t = new Table( bl.getFields() );
		    while(bl.next())
			t.addRow(bl.getRow());
                    IDataCursor cur = null;
                    IData[] rows = t.getItems();
                    int size = t.getSize();
                    t2 = new Table(new String[] { "instanceId" } );

                    // Rows without an INSTANCEID are skipped. If the query returned no rows, t2
                    // stays null and "instanceIDs" is put as null.
                    for(int i = 0; i < size; i++)
                    {
                        cur = rows[i].getCursor();
                        String id = IDataUtil.getString(cur, "INSTANCEID");
                        if (id != null)
                            t2.addRow(new String[] { id });
                    }
                    if(cur != null)
                        cur.destroy();
                }

		ValuesEmulator.put(pipeline, "instanceIDs", t2);
	}
	catch(Exception e)
	{
		Debug.logError(28, 119, e.toString());
		MonitorUtil.rethrow(e, PATH, "getInstanceIDList");
    }

}

/**
 * Works like getList, with three additions: a "#TOP10#" keyword switch, parent loop and step
 * iteration filters, and a total match count. The output is wrapped in a
 * "searchProcessInstanceResult" document.
 */
public static final void	searchInstances(
	IData	pipeline)
	throws ServiceException
{
	try
	{
		// get input variables
		String keyword = ValuesEmulator.getString(pipeline, "keyword");
                boolean isTopOnly = false;
                // The "#TOP10#" keyword, in any letter case, is a switch rather than search text.
                // It turns on top-only mode, clears the keyword so it is not matched, and skips
                // the count query below.
                if(keyword != null && keyword.equalsIgnoreCase("#TOP10#"))
                {
                    isTopOnly = true;
                    keyword = null;
                }

		String [] modelids = (String [])ValuesEmulator.get(pipeline, "modelId");
		String modelName = ValuesEmulator.getString(pipeline, "modelName");
		String customid = ValuesEmulator.getString(pipeline, "customId");
		String [] modelVersion = (String [])ValuesEmulator.get(pipeline, "modelVersion");
		String iid = ValuesEmulator.getString(pipeline, "instanceId");
		String parentid = ValuesEmulator.getString(pipeline, "parentInstanceId");
		Integer[] statuses = (Integer[])ValuesEmulator.get(pipeline, "status");
		int[] statusSet = null;
		if(statuses != null && statuses[0].intValue() >= 0){
			statusSet = new int[statuses.length];
			for(int i=0; i<statuses.length; i++){
				statusSet[i] = statuses[i].intValue();
			}
		}
		String range = ValuesEmulator.getString(pipeline, "range");
		Long fromDate =  new Long( MonitorUtil.getLong(pipeline, "fromDate", -1L));
		Long toDate =  new Long( MonitorUtil.getLong(pipeline, "toDate", -1L));
		boolean filterOnLast = ValuesEmulator.getBoolean(pipeline, "filterOnLast");
		String stepid = ValuesEmulator.getString(pipeline, "stepId");
		String user = ValuesEmulator.getString(pipeline, "user");
		String role = ValuesEmulator.getString(pipeline, "role");
		Object customData = ValuesEmulator.get(pipeline, "customData");
		Table tcd = null;
		if(customData != null){
			IData[] cd = (IData[])customData;
			tcd = new Table(new String[] {"fieldName", "fieldType", "fieldOp", "value" });
			for(int i=0; i<cd.length; i++){
				Values row = new Values();
				row.put("fieldName", ValuesEmulator.getString(cd[i], "fieldName") );
				row.put("fieldType", ValuesEmulator.getString(cd[i], "fieldType") );
				row.put("fieldOp", ValuesEmulator.getString(cd[i], "fieldOp") );
				row.put("value", ValuesEmulator.getString(cd[i], "value") );
				tcd.addRow(row);
			}
		}
		String error = ValuesEmulator.getString(pipeline, "error");

		int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 200);

		boolean isAnd = ValuesEmulator.getBoolean(pipeline, "isAnd");

		// Both iterations are read with getInt and no explicit default, and are passed unchanged
		// to the list query and the count query.
		int parentLoopIter = ValuesEmulator.getInt(pipeline, "parentLoopIter");
		int parentStepIter = ValuesEmulator.getInt(pipeline, "parentStepIter");

		BasicList bl = com.wm.monitor.app.Instance.getWsInstanceList(keyword,
                            modelids, modelName, customid, modelVersion, iid, parentid,
                            statusSet, range, fromDate, toDate, filterOnLast,
                            stepid, user, role, error, tcd, maxRows, isAnd,isTopOnly, parentLoopIter, parentStepIter);

		// The table is created before the query, so t is never null and "processInstances" is
		// always put, even when no rows match.
		Table t = new Table( new String [] {"instanceId", "customId", "modelId", "modelName", "modelType", "modelLabel",
						    "modelVersion", "firstStatus", "firstTime", "lastStatus",
						    "lastTime", "analysisEnabled", "deploymentVersion" });

		if(bl.getRowCount()>0)
		{
		    while (bl.next()) {
			Object [] row = bl.getRow();
			// Index 11 is analysisEnabled in the 13-name column list (0-based). An Integer above 0
			// becomes Boolean.TRUE, and 0, a negative value, null or any non-Integer becomes
			// Boolean.FALSE; for example, 1 turns into TRUE.
			Object analysisEnabledObj = row[11];
			Boolean analysisEnabled = Boolean.FALSE;
			if(analysisEnabledObj != null && analysisEnabledObj instanceof Integer) {
			    int analysisEnabledInt = ((Integer) analysisEnabledObj).intValue();
			    if(analysisEnabledInt > 0) analysisEnabled = Boolean.TRUE;
			}
			row[11] = analysisEnabled;
			t.addRow( bl.getRow());
		    }
		}

                IData result = IDataFactory.create();

		if(t != null)
                    ValuesEmulator.put(result, "processInstances", t.getItems());

                if(!isTopOnly)
                {
                    // Uses the same criteria as the list query but without maxRows or top-only.
                    // With 500 matches and the default maxRows of 200, processInstances holds 200
                    // rows and totalBPMSearchItems is 500.
                    int totalBPMSearchItems = com.wm.monitor.app.Instance.getWsSearchInstanceCount(keyword,
                                modelids, modelName, customid, modelVersion, iid, parentid,
                                statusSet, range, fromDate, toDate, filterOnLast,
                                stepid, user, role, error, tcd, isAnd, parentLoopIter, parentStepIter);
                    ValuesEmulator.put(result, "totalBPMSearchItems", new Integer(totalBPMSearchItems));
                }
		// The result document always holds processInstances, and holds totalBPMSearchItems only
		// when top-only mode is off.
		ValuesEmulator.put(pipeline, "searchProcessInstanceResult", result);

	}
	catch(Exception e)
	{
		Debug.logError(28, 119, e.toString());
		MonitorUtil.rethrow(e, PATH, "getInstanceList");
	}

}

/**
 * Passes the locale of the current service invocation, so the returned details are localized for
 * the caller. On failure it rethrows without logging.
 */
public static final void	getDetails(
	IData	pipeline)
	throws ServiceException
{
	try
	{
		// get input variables
		String id = ValuesEmulator.getString(pipeline, "instanceId");
		IData data = com.wm.monitor.app.Instance.getWSInstanceDetails(id, Service.getLocale());
		ValuesEmulator.put(pipeline, "details", data);

	}
	catch(Exception e)
	{
		MonitorUtil.rethrow(e, PATH, "getDetails");
	}
}

public static final void	getStepDetails(
	IData	pipeline)
	throws ServiceException
{
	try
	{
		// get input variables
		String id = ValuesEmulator.getString(pipeline, "instanceId");
                // if cache is enabled, clear cached instance steps to get latest data
                if(MonitorUtil.useCache()) {
		    com.wm.monitor.app.Instance.getCachedWSInstanceSteps().remove(id);
                }
		// Iterations are read with getInt, and processInstanceId is passed through as the last
		// argument of getWSStepDetails.
		int iter = ValuesEmulator.getInt(pipeline, "instanceIteration");
		String stepid = ValuesEmulator.getString(pipeline, "stepId");
		int stepiter = ValuesEmulator.getInt(pipeline, "stepIteration");
                String modelId = ValuesEmulator.getString(pipeline, "modelId");
                int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");
		String processInstanceId = ValuesEmulator.getString(pipeline, "processInstanceId");

		IData data = com.wm.monitor.app.Instance.getWSStepDetails(id, iter, stepid, stepiter,
                                                                          modelId, deployVersion, Service.getLocale(), processInstanceId);
		ValuesEmulator.put(pipeline, "details", data);

	}
	catch(Exception e)
	{
		MonitorUtil.rethrow(e, PATH, "getDetails");
	}
}

/**
 * Returns a step's stored pipeline as UTF-8 XML in "pipeXML". If no stored pipeline has a
 * "stepPipeline" entry, the fixed warning text is returned instead.
 */
public static final void	getStepPipeline(
	IData	pipeline)
	throws ServiceException
{
	try
	{
		// get input variables
		String instanceId = ValuesEmulator.getString(pipeline, "instanceId");
		int instanceIteration = ValuesEmulator.getInt(pipeline, "instanceIteration");
		String stepId = ValuesEmulator.getString(pipeline, "stepId");
		int stepIteration = ValuesEmulator.getInt(pipeline, "stepIteration");

		IData pipe = null;
		IDataCursor idc = null;
                String pipeXML = "<warning>No data returned.</warning>";

                pipe = InstanceSteps.getPipeline(instanceId, instanceIteration, stepId, stepIteration);

                if(pipe != null)
                    idc = pipe.getCursor(); // remove process data and service stack fields from the step pipeline

                // The stored document wraps the step's data under "stepPipeline". The inner
                // document replaces pipe, and the cursor is reopened on it before anything is
                // removed.
                if(idc != null && idc.next("stepPipeline")){
                    pipe = (IData)idc.getValue();
                    idc = pipe == null ? null : pipe.getCursor();
                    if(idc != null) {
                        if(idc.next("ProcessData")) {
                              idc.delete();
                        }
                        // IDataCursor.next(key) searches forward from the current position, so the
                        // cursor is reset to the start before looking for "__stack". Otherwise an
                        // "__stack" placed before "ProcessData" would be missed.
                        idc.first();
                        if(idc.next("__stack")) idc.delete();
                    }
                    IDataXMLCoder idxc = new IDataXMLCoder();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Encodes the pruned inner document, so the XML contains neither "ProcessData"
                    // nor "__stack".
                    idxc.encode(os, pipe);
                    pipeXML = os.toString("UTF-8");
                }
		if(idc != null)
                    idc.destroy();
		ValuesEmulator.put(pipeline, "pipeXML", pipeXML);
	}
	catch(Exception e)
	{
		Debug.logError(211, 119, e.toString());
		MonitorUtil.rethrow(e, PATH, "getStepPipeline");
	}
}


/**
 * Builds image data for an instance from modelId, deployVersion and the current user. If that
 * fails, a localized "imageError" label is put into the pipeline before the rethrow.
 */
public static final void getImageInfo(IData pipeline) throws ServiceException
{
    try {
        // get input variables
        String id = ValuesEmulator.getString(pipeline, "instanceId");
        String step = ValuesEmulator.getString(pipeline, "stepId");
        String modelId = ValuesEmulator.getString(pipeline, "modelId");
        int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");

        IData data = com.wm.monitor.app.Instance.generateImageInfoWS(id, modelId, deployVersion, Service.getUser());
        ValuesEmulator.put(pipeline, "imageData", data);

    } catch (Exception e) {
        ValuesEmulator.put(pipeline, "imageError", PkgUtil.lbl("pm.couldNotCreateImage"));
        MonitorUtil.rethrow(e, PATH, "getImage");
    }
}

public static final void getSteps(IData pipeline) throws ServiceException
{
    // Declared outside the try so the error log and the message can include the instance ID. It is
    // still null if reading the input itself failed.
    String id = null;
    try {
        Table t = null;
        // get input variables
        id = ValuesEmulator.getString(pipeline, "instanceId");
        String modelId = ValuesEmulator.getString(pipeline, "modelId");
        int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");

        // The step table is built from the instance, its model and deployment version, and the
        // caller's locale.
        t =  com.wm.monitor.app.Instance.getWSInstanceSteps(id, modelId, deployVersion, Service.getLocale());
        ValuesEmulator.put(pipeline, "stepList", t);
    } catch (Exception e) {
        Debug.logError(903, 119, id, e.toString());
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(903, new String[] {id, e.toString()}));
        MonitorUtil.rethrow(e, PATH, "getSteps");
    }
}

/**
 * A non-empty stepId selects the control actions of that step and its iterations. Otherwise the
 * instance-level actions for modelId and deployVersion are returned. Both branches write
 * "actionList".
 */
public static final void getActions(IData pipeline) throws ServiceException
{
    try {
        // get input variables
        String id = ValuesEmulator.getString(pipeline, "instanceId");
        int iter = ValuesEmulator.getInt(pipeline, "instanceIteration");
        String stepId = ValuesEmulator.getString(pipeline, "stepId");
        int stepiter = ValuesEmulator.getInt(pipeline, "stepIteration");
        String modelId = ValuesEmulator.getString(pipeline, "modelId");
        int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");

        if (stepId != null && !stepId.equals("")) {
            Table t = com.wm.monitor.app.Instance.getWSStepControl(id, iter, stepId, stepiter, Service.getLocale());
            ValuesEmulator.put(pipeline, "actionList", t);
        } else {
            Table t =  com.wm.monitor.app.Instance.getWSInstanceControl(id, modelId, deployVersion, Service.getLocale());
            ValuesEmulator.put(pipeline, "actionList", t);
        }
    } catch (Exception e) {
        Debug.logError(47, 119, e.toString());
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(47, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getActions");
    }
}

/**
 * A non-empty stepId returns only that step's custom data. Otherwise the instance's custom data is
 * combined with the rows from getAllCustomData.
 */
public static final void getCustomData(IData pipeline) throws ServiceException
{
    try {
        // get input variables
        String id = ValuesEmulator.getString(pipeline, "instanceId");
        int iter = ValuesEmulator.getInt(pipeline, "instanceIteration");
        String stepId = ValuesEmulator.getString(pipeline, "stepId");
        int stepiter = ValuesEmulator.getInt(pipeline, "stepIteration");
        String modelId = ValuesEmulator.getString(pipeline, "modelId");
        int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");

        if (stepId != null && !stepId.equals("")) {
            Table t = com.wm.monitor.app.Instance.getWSStepCustomData(id, iter, stepId, stepiter, Service.getLocale());
            ValuesEmulator.put(pipeline, "customFieldList", t);
        } else {
            Table t =  com.wm.monitor.app.Instance.getWSInstanceCustomData(id, modelId, deployVersion, Service.getLocale());

	    // Append the custom data from getAllCustomData too.
            Table t_child =  com.wm.monitor.app.Instance.getAllCustomData(id, modelId, deployVersion, Service.getLocale());
	    // If the instance table has 3 rows and getAllCustomData returns 2, the result has 5 rows.
	    // If the instance table is null, getAllCustomData is called a second time and its table is
	    // used alone. If only the child table is null, the instance table is returned as is.
	    if (t != null && t_child != null) {
		t.appendRows(t_child.getValues());
	    } else if (t == null) {
		t = com.wm.monitor.app.Instance.getAllCustomData(id, modelId, deployVersion, Service.getLocale());
	    }

            ValuesEmulator.put(pipeline, "customFieldList", t);
        }
    } catch (Exception e) {
        Debug.logError(55, 119, e);
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(55, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getCustomData");
    }
}

/**
 * Chooses step-level or instance-level errors, using the same non-empty stepId test as getActions.
 * Either way the table goes to "errorList".
 */
public static final void getErrors(IData pipeline) throws ServiceException
{
    String instanceId = null;

    try {
        // get input variables
        instanceId = ValuesEmulator.getString(pipeline, "instanceId");
        int instanceIteration = ValuesEmulator.getInt(pipeline, "instanceIteration");
        String stepId = ValuesEmulator.getString(pipeline, "stepId");
        int stepIteration = ValuesEmulator.getInt(pipeline, "stepIteration");

        if (stepId != null && !stepId.equals(""))
        {
            Table t = com.wm.monitor.app.Instance.getWSStepErrors(instanceId, instanceIteration, 
                                                                  stepId, stepIteration);
            ValuesEmulator.put(pipeline, "errorList", t);
        } 
        else 
        {
            // The instance-level lookup takes the iteration as a string, so instanceIteration 2 is
            // passed as "2".
            Table t =  com.wm.monitor.app.Instance.getWSInstanceErrors(instanceId, 
                                                                       new Integer(instanceIteration).toString());
            ValuesEmulator.put(pipeline, "errorList", t);
        }
    } catch (Exception e) {
        Debug.logError(903, 119, instanceId, e.toString());
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(903, new String[] {instanceId, e.toString()}));
        MonitorUtil.rethrow(e, PATH, "getInstanceSteps");
    }
}


public static final void getStepHistory(
	IData	pipeline)
	throws ServiceException
{
	try
	{
		// get input variables
		String id = ValuesEmulator.getString(pipeline, "instanceId");
		String stepid = ValuesEmulator.getString(pipeline, "stepId");
		int iter = ValuesEmulator.getInt(pipeline, "instanceIteration");
		int stepiter = ValuesEmulator.getInt(pipeline, "stepIteration");

		Table t =  com.wm.monitor.app.Instance.getWSStepHistory(id, iter, stepid, stepiter, Service.getLocale());
		ValuesEmulator.put(pipeline, "stepList", t);

	}
	catch(Exception e)
	{
		// Logs the full stack trace rather than just e.toString(), unlike most services here.
		Debug.logError(907, 119, Debug.stackTraceToString(e));
		ValuesEmulator.put(pipeline, "message", PkgUtil.msg(907, e.toString()));
		MonitorUtil.rethrow(e, PATH, "getStepHistory");
	}
}

/**
 * Reads its ID from the key "instanceID", not the "instanceId" that the other services use, and
 * requires it through MonitorUtil.getRequiredParam.
 */
public static final void getInstanceTransitions(IData pipeline) throws ServiceException{
    String id = null;
    try{
        id = MonitorUtil.getRequiredParam(pipeline,"instanceID");
        
        Table t = com.wm.monitor.app.Instance.getInstanceTransitions(id);

        // "transitions" is put only when at least one row exists. On an empty or null result, the
        // key is left untouched instead of being set to null.
        if(t!=null && t.getRowCount()>0)
            ValuesEmulator.put(pipeline, "transitions", t);

    }
    catch(Exception e){
        Debug.logError(904, 119, id, e);
        MonitorUtil.rethrow(e,PATH, "getInstanceTransitions");
    }
}

/**
 * Returns activity logs for one step iteration when stepId is non-empty, and otherwise for the
 * whole instance using modelId and deployVersion. Both branches write "activityLogList".
 */
public static final void getActivityLogs(IData pipeline) throws ServiceException
{
    try {
        // get input variables
        String id = ValuesEmulator.getString(pipeline, "instanceId");
        int iter = ValuesEmulator.getInt(pipeline, "instanceIteration");
        String stepId = ValuesEmulator.getString(pipeline, "stepId");
        int stepiter = ValuesEmulator.getInt(pipeline, "stepIteration");
        String modelId = ValuesEmulator.getString(pipeline, "modelId");
        int deployVersion = ValuesEmulator.getInt(pipeline, "deployVersion");

        if (stepId != null && !stepId.equals("")) {
            Table t =  com.wm.monitor.app.Instance.getWSStepActivityLogs(id, iter, stepId, stepiter, Service.getLocale());
            System.out.println("activitylog table is: " + t);
            ValuesEmulator.put(pipeline, "activityLogList", t);
            System.out.println("pipeline is: " + pipeline);
        } else {
            Table t =  com.wm.monitor.app.Instance.getWSInstanceActivityLogs(id, modelId, deployVersion, Service.getLocale());
            ValuesEmulator.put(pipeline, "activityLogList", t);
        }
    } catch (Exception e) {
        Debug.logError(46, 119, e.toString());
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(46, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getInstanceActivityLogs");
    }
}

/**
 * The typed Instance methods from here on return fixed values without calling the pipeline
 * services above: an empty array, a new empty object, null, false or "", depending on the return
 * type.
 */
public ProcessInstance[] getList(java.lang.String keyword, java.lang.String[] modelId, java.lang.String modelName, java.lang.String customId, java.lang.String[] modelVersion, java.lang.String instanceId, java.lang.String parentInstanceId, int[] status, java.lang.String range, long toDate, long fromDate, boolean filterOnLast, java.lang.String stepId, java.lang.String user, java.lang.String role, java.lang.String error, CustomDataSearchFilter[] data, int maxRows, boolean isAnd){
  return new ProcessInstance[] {};
}

public SearchProcessInstanceResult searchInstances(String keyword, String[] modelId, String modelName, String customId, String[] modelVersion, String instanceId, String parentInstanceId, int[] status, String range, long toDate, long fromDate, boolean filterOnLast, String stepId, String user, String role, String error, CustomDataSearchFilter[] data, int maxRows, boolean isAnd, int parentLoopIter, int parentStepIter){
  return new SearchProcessInstanceResult();
}

public java.lang.String testString(java.lang.String foo, java.lang.String bar){
  return null;
}

public ProcessInstance getDetails(java.lang.String instanceId, int instanceIteration){
  return null;
}

public StreamImageObject getImageInfo(java.lang.String instanceId, java.lang.String modelId, int deploymentVersion){
  return null;
}

public ProcessErrorInstance[] getErrors(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration){
  return new ProcessErrorInstance[] {};
}

public StepInstance getStepDetails(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration, java.lang.String modelId, int deployVersion, java.lang.String processInstanceId){
  return new StepInstance();
}

public StepInstance getStepDetails(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration, java.lang.String modelId, int deployVersion){
  return new StepInstance();
} 

public StepInstance[] getStepHistory(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration){
  return new StepInstance[] {};
}

public boolean pingService(){
  return false;
}

public StepInstance[] getSteps(java.lang.String instanceId, java.lang.String modelId, int deployVersion){
  return new StepInstance[] {};
}

public ActivityLogInstance[] getActivityLogs(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration, java.lang.String modelId, int deployVersion){
  return new ActivityLogInstance[] {};
}

public CustomDataInstance[] getCustomData(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration, java.lang.String modelId, int deployVersion){
  return new CustomDataInstance[] {};
}

public ActionInstance[] getActions(java.lang.String instanceId, int instanceIteration, java.lang.String stepId, int stepIteration, java.lang.String modelId, int deployVersion){
  return new ActionInstance[] {};
}

public String[] getFieldsForProcess(String processName)
{
    return new String[] {};
}

public String getInstanceCustomId(String externalId)
{
    return null;
}

public java.lang.String getCounts(){
  return "";
}

public StageInstance[] getStages(java.lang.String instanceId, java.lang.String modelId, int deployVersion)
{
    return null;
}


}
