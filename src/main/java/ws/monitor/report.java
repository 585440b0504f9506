/*
 * Turns monitoring report queries into server services that read and write an IData pipeline. Each
 * static method reads its inputs from the pipeline and, for most of them, takes the Locale of the
 * current session. It then calls the matching com.wm.monitor.app.Report query and reshapes the
 * result into IData documents and Table objects under fixed camelCase keys. The query result is a
 * BasicList, or for the summaries a TreeMap or Vector of BasicLists. Each method wraps the query
 * and the reshaping in a try block that logs any exception through Debug, so a failed call leaves
 * its output key unset instead of throwing. The static services share no state and may be called
 * in any order.
 */
package ws.monitor;

import com.webmethods.bpo.common.service.mon.Report;
import com.webmethods.bpo.common.service.mon.ReportInstance;
import com.webmethods.bpo.common.service.mon.ReportInstanceAggregateContainer;
import com.webmethods.bpo.common.service.mon.ReportInstanceDetail;
import com.webmethods.bpo.common.service.mon.ReportModelDim;
import com.webmethods.bpo.common.service.mon.ReportRoleDim;
import com.webmethods.bpo.common.service.mon.ReportStepAggregateContainer;
import com.webmethods.bpo.common.service.mon.ReportStepDim;
import com.webmethods.bpo.common.service.mon.ReportUserDim;
import com.webmethods.bpo.common.service.mon.ReportUserRoleAggregateContainer;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.ReportModel;
import com.wm.monitor.db.ReportStep;
import com.wm.util.Table;
import com.wm.util.Values;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The class declares no instance fields, so every object of it, shared or new, behaves the same;
 * the data work is done by the static pipeline methods.
 */
public final class report implements Report
{
	// ---( internal utility methods )---

        static final report _instance = new report();

        /**
         * Gives a fresh object on every call; because there are no fields, it is interchangeable
         * with _instance.
         */
        static report _newInstance() { return new report(); }

        /**
         * An unchecked downcast: a non-null argument of any other type throws ClassCastException,
         * and null passes through as null.
         */
        static report _cast(Object o) { return (report)o; }

	// ---( server methods )---

	public static final void getModelDetail (IData pipeline)
        {

		// @operation getModelDetail
		// [i] field:0:required modelRID


                // --- <<IS-START(getModelDetail)>> ---
                // [i] field:0:required modelRID
                int rid = ValuesEmulator.getInt(pipeline, "modelRID");
                // The session locale is passed unchanged into the query; a model RID that is
                // absent from the pipeline is not checked here and goes to the query as whatever
                // getInt returns.
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // A null or empty result still produces an output, because detail is created
                    // before the check and is always put into the pipeline; callers then see an
                    // empty modelDetail document rather than a missing key.
                    BasicList bl = com.wm.monitor.app.Report.getModelDetail(rid, locale);
                    IData detail = IDataFactory.create();
                    if ((bl != null) && (bl.getRowCount() > 0)) {
                        // Only the first row is read and any further rows are ignored; first()
                        // positions the cursor so that getRow returns that row.
                        bl.first();
                        Object[] row = bl.getRow();
                        // Columns are found by name through getIndex, so the query's column order
                        // does not matter; note the renames PROCESS_KEY to modelId, MODEL_USER_RID
                        // to userRID, DEPL_* to deploy*, STEP_QTY to totalStepQty and
                        // LOGC_SRVR_QTY to logicalServerQty.
                        ValuesEmulator.put(detail, "modelRID", row[bl.getIndex("MODEL_RID")]);
                        ValuesEmulator.put(detail, "modelName", row[bl.getIndex("MODEL_NAME")]);
                        ValuesEmulator.put(detail, "modelId", row[bl.getIndex("PROCESS_KEY")]);
                        ValuesEmulator.put(detail, "modelDesc", row[bl.getIndex("MODEL_DESC")]);
                        ValuesEmulator.put(detail, "modelType", row[bl.getIndex("MODEL_TYPE")]);
                        ValuesEmulator.put(detail, "modelTypeDesc", row[bl.getIndex("MODEL_TYPE_DESC")]);
                        ValuesEmulator.put(detail, "userRID", row[bl.getIndex("MODEL_USER_RID")]);
                        ValuesEmulator.put(detail, "deployDateRID", row[bl.getIndex("DEPL_DATE_RID")]);
                        ValuesEmulator.put(detail, "deployTimeRID", row[bl.getIndex("DEPL_TIME_RID")]);
                        ValuesEmulator.put(detail, "deployEpoch", row[bl.getIndex("DEPL_EPOCH")]);
                        ValuesEmulator.put(detail, "autoStepQty", row[bl.getIndex("AUTO_STEP_QTY")]);
                        ValuesEmulator.put(detail, "wfStepQty", row[bl.getIndex("WF_STEP_QTY")]);
                        ValuesEmulator.put(detail, "totalStepQty", row[bl.getIndex("STEP_QTY")]);
                        ValuesEmulator.put(detail, "logicalServerQty", row[bl.getIndex("LOGC_SRVR_QTY")]);
                    }
                    
                    // Placed after the if, so this key is set both for a found model and for an
                    // empty result.
                    ValuesEmulator.put(pipeline, "modelDetail", detail);
                    
                }
                catch (Exception e) {
                    // The short message goes to the error log and the full stack trace only to the
                    // detailed debug log; no output key is written on this path.
                    Debug.logError(0, 119, "exception in getModelDetail e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Returns every step row of one model as a Table under stepDetail, using the session locale
	 * for the query.
	 */
	public static final void getStepDetail (IData pipeline)
        {

		// @operation getStepDetail
		// [i] field:0:required modelRID


                // --- <<IS-START(getStepDetail)>> ---
                // [i] field:0:required modelRID
                int rid = ValuesEmulator.getInt(pipeline, "modelRID");
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // Unlike getModelDetail, there is no null or empty check here: the query
                    // result goes straight to the conversion helper, and that helper alone decides
                    // what a missing or empty result becomes.
                    BasicList bl = com.wm.monitor.app.Report.getStepDetail(rid, locale);
                    // These eleven output names are handed to the conversion helper together with
                    // the query result; changing their number or order changes the Table that
                    // callers read.
                    String[] cols = new String[] {"stepRID", "modelRID", "modelId", "modelName",
                                                    "stepId", "stepName", "stepDesc", "stepType", 
                                                    "stepTypeDesc", "logicalServer", "component"};
                    Table t = MonitorUtil.convertBasicListToTable(bl, cols);
                    ValuesEmulator.put(pipeline, "stepDetail", t);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getStepDetail e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Takes a list of model RIDs and produces one Table row per model returned by the query.
	 */
	public static final void getModelSummary (IData pipeline)
        {

		// @operation getModelSummary
		// [i] field:1:required modelRID


                // --- <<IS-START(getModelSummary)>> ---
                // [i] field:1:required modelRID
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // The list input arrives as an Object and must really be an Integer[]; any
                    // other type throws ClassCastException here, inside the try, so it is logged
                    // and modelList is not set.
                    Integer[] models = (Integer[])ValuesEmulator.get(pipeline, "modelRID");
                    BasicList bl = com.wm.monitor.app.Report.getModelSummary(models, locale);
                    // t stays null when the query returns null or no rows, and that null is what
                    // the method puts under modelList.
                    Table t = null;
                    if ((bl != null) && (bl.getRowCount() > 0)) {
                        String[] cols = new String[] {"modelRID", "modelId", "modelName", 
                                                        "modelDesc", "deployEpoch", "deployEpochString",
                                                        "autoStepQty", "wfStepQty", "totalStepQty"};
                        // Each row is built by column name, so the output order is set by cols;
                        // deployEpochString comes from DEPL_EPOCH_STRING alongside the raw
                        // DEPL_EPOCH value.
                        t = new Table(cols);
                        // Each pass of next() advances to the following row until none remain,
                        // adding one Values per row; two models in the result give a two-row
                        // Table.
                        while (bl.next()) {
                            Object[] row = bl.getRow();
                            Values v = new Values();
                            v.put("modelRID", row[bl.getIndex("MODEL_RID")]);
                            v.put("modelId", row[bl.getIndex("PROCESS_KEY")]);
                            v.put("modelName", row[bl.getIndex("MODEL_NAME")]);
                            v.put("modelDesc", row[bl.getIndex("MODEL_DESC")]);
                            v.put("deployEpoch", row[bl.getIndex("DEPL_EPOCH")]);
                            v.put("deployEpochString", row[bl.getIndex("DEPL_EPOCH_STRING")]);
                            v.put("autoStepQty", row[bl.getIndex("AUTO_STEP_QTY")]);
                            v.put("wfStepQty", row[bl.getIndex("WF_STEP_QTY")]);
                            v.put("totalStepQty", row[bl.getIndex("STEP_QTY")]);
                            t.addRow(v);
                        }
                    }
                    ValuesEmulator.put(pipeline, "modelList", t);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getModelSummary e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Needs no inputs and no locale; lists every model the query returns as RID and name pairs.
	 */
	public static final void getModelList (IData pipeline)
        {

		// @operation getModelList


                // --- <<IS-START(getModelList)>> ---
                
                try 
                {
                    // No arguments are passed, so the query alone decides which models are
                    // included.
                    BasicList bl = com.wm.monitor.app.Report.getModelList();
                    String[] cols = new String[] {"modelRID", "modelName"};
                    Table t = MonitorUtil.convertBasicListToTable(bl, cols);
                    ValuesEmulator.put(pipeline, "modelList", t);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getModelList e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	public static final void getStepList (IData pipeline)
        {

		// @operation getStepList
		// [i] field:0:required modelRID


                // --- <<IS-START(getStepList)>> ---
                // [i] field:0:required modelRID
                
                try 
                {
                    // The model RID is read as a String here, while the other services read it
                    // with getInt, and it is passed to the query in that form.
                    String modelRID = ValuesEmulator.getString(pipeline, "modelRID");
                    BasicList bl = com.wm.monitor.app.Report.getStepList(modelRID);
                    // Two output columns: step RID and step name, for use as a picking list.
                    String[] cols = new String[] {"stepRID", "stepName"};
                    Table t = MonitorUtil.convertBasicListToTable(bl, cols);
                    ValuesEmulator.put(pipeline, "stepList", t); 
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getStepList e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Needs no inputs; lists users as RID and name pairs under userList.
	 */
	public static final void getUserList (IData pipeline)
        {

		// @operation getUserList


                // --- <<IS-START(getUserList)>> ---
                
                try {
                    // Same shape as getModelList: the query result is converted directly, with no
                    // null or row-count check of its own.
                    BasicList bl = com.wm.monitor.app.Report.getUserList();
                    String[] cols = new String[] {"userRID", "userName"};
                    Table t = MonitorUtil.convertBasicListToTable(bl, cols);
                    ValuesEmulator.put(pipeline, "userList", t);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getUserList e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Needs no inputs; lists roles as RID and name pairs under roleList.
	 */
	public static final void getRoleList (IData pipeline)
        {

		// @operation getRoleList


                // --- <<IS-START(getRoleList)>> ---
                
                try {
                    // The query takes no arguments and no locale, like getUserList.
                    BasicList bl = com.wm.monitor.app.Report.getRoleList();
                    String[] cols = new String[] {"roleRID", "roleName"};
                    Table t = MonitorUtil.convertBasicListToTable(bl, cols);
                    ValuesEmulator.put(pipeline, "roleList", t);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getRoleList e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Builds one instance document from a single query whose rows each repeat the instance columns
	 * and add one step each.
	 */
	public static final void getInstanceStepDetail (IData pipeline)
        {

		// @operation getInstanceStepDetail
		// [i] field:0:required instanceId
		// [i] field:0:required instanceIteration


                // --- <<IS-START(getInstanceStepDetail)>> ---
                // [i] field:0:required instanceId
                // [i] field:0:required instanceIteration
                String id = ValuesEmulator.getString(pipeline, "instanceId");
                // The iteration number, together with instanceId, picks one run of the instance.
                int iter = ValuesEmulator.getInt(pipeline, "instanceIteration");
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    IData instanceDetail = IDataFactory.create();
                    // The instance document is created before the query, so an empty result still
                    // yields an empty instance document in the pipeline.
                    BasicList bl = com.wm.monitor.app.Report.getInstanceStepDetail(id, iter, locale);
                    if ((bl != null) && (bl.getRowCount() > 0)) {
                        // The header fields are taken from the first row only; because each row
                        // repeats them, any row would give the same values.
                        bl.first();
                        Object[] row = bl.getRow();
                        ValuesEmulator.put(instanceDetail, "modelName", row[bl.getIndex("MODEL_NAME")]);
                        ValuesEmulator.put(instanceDetail, "modelRID", row[bl.getIndex("MODEL_RID")]);
                        ValuesEmulator.put(instanceDetail, "instanceId", row[bl.getIndex("INST_ID")]);
                        ValuesEmulator.put(instanceDetail, "instanceIteration", row[bl.getIndex("INST_ITER")]);
                        ValuesEmulator.put(instanceDetail, "customId", row[bl.getIndex("CUSTOM_ID")]);
                        // The step counts come from INST_*_QTY columns of the instance row, not
                        // from counting the rows below; autoSteps plus humanSteps is expected to
                        // equal totalSteps as supplied by the query.
                        ValuesEmulator.put(instanceDetail, "autoSteps", row[bl.getIndex("INST_AUTO_STEP_INST_QTY")]);
                        ValuesEmulator.put(instanceDetail, "humanSteps", row[bl.getIndex("INST_WF_STEP_INST_QTY")]);
                        ValuesEmulator.put(instanceDetail, "totalSteps", row[bl.getIndex("INST_STEP_INST_QTY")]);
                        
                        // Rewinds the cursor, which first() left on row one; without it the loop's
                        // first next() would land on row two and drop the first step from the
                        // table. For three rows: header from row one, then a steps table of three
                        // rows.
                        bl.beforeFirst();
                        String[] cols = new String[] {"stepName", "stepIteration", "stepType",
                                                        "stepTypeDesc", "physicalServer", "completedDuration", "failedDuration"};
                        // The seven columns cover step identity, type, the physical server it ran
                        // on and its completed and failed durations.
                        Table t = new Table(cols);
                        while (bl.next()) {
                            Object[] stepRow = bl.getRow();
                            Values v = new Values();
                            v.put("stepName", stepRow[bl.getIndex("STEP_NAME")]);
                            v.put("stepIteration", stepRow[bl.getIndex("STEP_ITER")]);
                            v.put("stepType", stepRow[bl.getIndex("STEP_TYPE")]);
                            v.put("stepTypeDesc", stepRow[bl.getIndex("STEP_TYPE_DESC")]);
                            v.put("physicalServer", stepRow[bl.getIndex("STEP_PHYS_SRVR")]);
                            v.put("completedDuration", stepRow[bl.getIndex("STEP_COMP_DUR")]);
                            v.put("failedDuration", stepRow[bl.getIndex("STEP_FAIL_DUR")]);
                            t.addRow(v);
                        }
                        // steps is only set when rows exist; with no rows the instance document
                        // carries neither header fields nor steps.
                        ValuesEmulator.put(instanceDetail, "steps", t);
                        
                    }
                    
                    ValuesEmulator.put(pipeline, "instance", instanceDetail);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getIntanceStepDetail e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Lists instances of one model filtered by status and a time window given either as from/to
	 * epochs or as a range string.
	 */
	public static final void getInstanceList (IData pipeline)
        {

		// @operation getInstanceList
		// [i] field:0:required modelRID
		// [i] field:0:required status
		// [i] field:0:required aggregation
		// [i] field:0:optional fromDate
		// [i] field:0:optional toDate
		// [i] field:0:optional range
		// [i] field:0:required aggId


                // --- <<IS-START(getInstanceList)>> ---
                // [i] field:0:required modelRID
                // [i] field:0:required status
                // [i] field:0:required aggregation
                // [i] field:0:optional fromDate
                // [i] field:0:optional toDate
                // [i] field:0:optional range
                // [i] field:0:required aggId
                int id = ValuesEmulator.getInt(pipeline, "modelRID");
                int status = ValuesEmulator.getInt(pipeline, "status");
                int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
                // MonitorUtil.getLong supplies -1 when the field is absent, so -1 is the value
                // meaning no bound; the value is then boxed.
                Long fromDate = new Long(MonitorUtil.getLong(pipeline, "fromDate", -1L));
                Long toDate = new Long(MonitorUtil.getLong(pipeline, "toDate", -1L));
                String range = ValuesEmulator.getString(pipeline, "range");
                int aggId = ValuesEmulator.getInt(pipeline, "aggId");
                
                // The unboxed bounds default to -1, the same value used for an absent date, so
                // both paths hand the query the same marker.
                long fromdate = -1;
                long todate = -1;
                
                try {
                    // fromDate was just built with new Long, so here it is not null and the stored
                    // value is copied out.
                    if (fromDate != null) fromdate = fromDate.longValue();
                }
                catch (Exception e) {
                    fromdate = -1;
                }
                try {
                    // Same unboxing for the upper bound, with -1 kept as its fallback.
                    if (toDate != null) todate = toDate.longValue();
                }
                catch (Exception e) {
                    todate = -1;
                }
                
                
                // The session locale is read after the dates, still outside the try block that
                // covers the query.
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // Argument order differs from the pipeline order: aggId comes before the two
                    // epochs, and range comes after them; -1 in either epoch stands for no bound.
                    BasicList bl = com.wm.monitor.app.Report.getWSInstanceList(id, status, aggregation, aggId, fromdate, todate, range, locale);
                    // Each instance row carries its parent instance ID and iteration, plus
                    // separate started, completed and failed epochs and durations.
                    String[] cols = new String[] {"modelRID", "instanceId", "instanceIteration",
                                                    "parentInstanceId", "parentInstanceIteration",
                                                    "customId", "completedDuration", "failedDuration",
                                                    "startedEpoch", "completedEpoch", "failedEpoch"};
                    Table t = MonitorUtil.convertBasicListToTable(bl, cols);
                    ValuesEmulator.put(pipeline, "instanceList", t);
                    
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getIntanceList e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Summarizes instances per model over time periods, producing one document per model under
	 * instanceSummary.
	 */
	public static final void getInstanceSummary (IData pipeline)
        {

		// @operation getInstanceSummary
		// [i] field:1:required modelRID
		// [i] field:0:required fromDate
		// [i] field:0:required toDate
		// [i] field:0:required range
		// [i] field:0:required aggregation


                // --- <<IS-START(getInstanceSummary)>> ---
                // [i] field:1:required modelRID
                // [i] field:0:required fromDate
                // [i] field:0:required toDate
                // [i] field:0:required range
                // [i] field:0:required aggregation
                Integer[] models = (Integer[])ValuesEmulator.get(pipeline, "modelRID");
                String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
                String todate = ValuesEmulator.getString(pipeline, "toDate");
                String range = ValuesEmulator.getString(pipeline, "range");
                int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // The TreeMap is keyed by ReportModel objects with a BasicList of period rows
                    // as each value; iterating keySet yields models in the map's sorted key order.
                    TreeMap map = com.wm.monitor.app.Report.getInstanceSummary(models, aggregation, fromdate, todate, range, locale);
                    if (map != null) {
                        Set keys = map.keySet();
                        Iterator iter = keys.iterator();
                        // The array is sized to the key count, and i fills it in iteration order,
                        // so every slot is set when the loop ends; two models give an array of
                        // length two.
                        IData[] instances = new IData[keys.size()];
                        int i = 0;
                        while (iter.hasNext()) {
                            ReportModel model = (ReportModel)iter.next();
                            IData data = IDataFactory.create();
                            // The model id and step count come back as ints and are boxed before
                            // being stored in the document.
                            ValuesEmulator.put(data, "modelRID", new Integer(model.getId()));
                            ValuesEmulator.put(data, "modelName", model.getName());
                            ValuesEmulator.put(data, "totalStepQty", new Integer(model.getStepCount()));
                            BasicList bl = (BasicList)map.get(model);
                            // Rewinds each list before reading so that every period row is copied,
                            // whatever position the cursor was left at.
                            bl.beforeFirst();
                            // Rows are added as raw arrays with no lookup by name, so these
                            // thirteen names line up with the query's columns only by position;
                            // the query must return them in this order.
                            Table t = new Table(new String[] {"timeRID", "timePeriod",      
                                                                "started", "completed", "failed", "canceled", "suspended",
                                                                "resumed", "resubmitted", "successRate", "minDur", "maxDur", "avgDur"});
                            while (bl.next()) {
                                t.addRow(bl.getRow());
                            }
                            ValuesEmulator.put(data, "instances", t);
                            instances[i] = data;
                            i++;
                        }
                        // Only set when the map is non-null; a null map leaves instanceSummary
                        // absent, with no error logged.
                        ValuesEmulator.put(pipeline, "instanceSummary", instances);
                    }
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getInstanceSummary e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Like getInstanceSummary, but for the steps of a single model, with one document per step
	 * under stepSummary.
	 */
	public static final void getStepSummary (IData pipeline)
        {

		// @operation getStepSummary
		// [i] field:0:required modelRID
		// [i] field:0:required fromDate
		// [i] field:0:required toDate
		// [i] field:0:required range
		// [i] field:0:required aggregation


                // --- <<IS-START(getStepSummary)>> ---
                // [i] field:0:required modelRID
                // [i] field:0:required fromDate
                // [i] field:0:required toDate
                // [i] field:0:required range
                // [i] field:0:required aggregation
                int id = ValuesEmulator.getInt(pipeline, "modelRID");
                String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
                String todate = ValuesEmulator.getString(pipeline, "toDate");
                String range = ValuesEmulator.getString(pipeline, "range");
                int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // Keys are ReportStep objects and values are BasicLists of period rows, taken
                    // in the TreeMap's key order.
                    TreeMap map = com.wm.monitor.app.Report.getStepSummary(id, aggregation, fromdate, todate, range, locale);
                    if (map != null) {
                        Set keys = map.keySet();
                        Iterator iter = keys.iterator();
                        IData[] steps = new IData[keys.size()];
                        int i = 0;
                        while (iter.hasNext()) {
                            ReportStep step = (ReportStep)iter.next();
                            IData data = IDataFactory.create();
                            ValuesEmulator.put(data, "stepName", step.getName());
                            // The step's getters are stored as returned, with no boxing here,
                            // unlike the int values wrapped in getInstanceSummary.
                            ValuesEmulator.put(data, "stepRID", step.getId());
                            ValuesEmulator.put(data, "modelName", step.getModelName());
                            ValuesEmulator.put(data, "modelRID", step.getModelId());
                            ValuesEmulator.put(data, "stepType", step.getType());
                            ValuesEmulator.put(data, "stepTypeDesc", step.getTypeDesc());
                            BasicList bl = (BasicList)map.get(step);
                            bl.beforeFirst();
                            // Nine positional columns, fewer than the instance summary's thirteen;
                            // the query's column order must match them, because rows are copied as
                            // raw arrays.
                            Table t = new Table(new String[] {"timeRID", "timePeriod",      
                                                                "started", "completed", "failed", 
                                                                "successRate", "minDur", "maxDur", "avgDur"});
                            while (bl.next()) {
                                t.addRow(bl.getRow());
                            }
                            ValuesEmulator.put(data, "steps", t);
                            steps[i] = data;
                            i++;
                        }
                        // As in the instance summary, a null map means the stepSummary key is not
                        // written.
                        ValuesEmulator.put(pipeline, "stepSummary", steps);
                    }
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getStepSummary e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Summarizes workflow activity per user, filtered by lists of models, steps, users and roles,
	 * with one document per non-empty group under userSummary.
	 */
	public static final void getUserSummary (IData pipeline)
        {

		// @operation getUserSummary
		// [i] field:1:required modelRID
		// [i] field:0:required fromDate
		// [i] field:0:required toDate
		// [i] field:0:required range
		// [i] field:0:required aggregation
		// [i] field:1:required stepRID
		// [i] field:1:required userRID
		// [i] field:1:required roleRID


                // --- <<IS-START(getUserSummary)>> ---
                // [i] field:1:required modelRID
                // [i] field:0:required fromDate
                // [i] field:0:required toDate
                // [i] field:0:required range
                // [i] field:0:required aggregation
                // [i] field:1:required stepRID
                // [i] field:1:required userRID
                // [i] field:1:required roleRID
                Integer[] id = (Integer[])ValuesEmulator.get(pipeline, "modelRID");
                String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
                String todate = ValuesEmulator.getString(pipeline, "toDate");
                String range = ValuesEmulator.getString(pipeline, "range");
                int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
                // Each filter list must be an Integer[] in the pipeline; these casts run before
                // the try block.
                Integer[] stepid = (Integer[])ValuesEmulator.get(pipeline, "stepRID");
                Integer[] user = (Integer[])ValuesEmulator.get(pipeline, "userRID");
                Integer[] role = (Integer[])ValuesEmulator.get(pipeline, "roleRID");

                System.out.println("in user summary: ");
                
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // The Vector holds one BasicList per group, and each group's rows share the
                    // same user, role, step and model columns, with one row per time period.
                    Vector userSet = com.wm.monitor.app.Report.getUserSummary(id, aggregation, fromdate, todate, range, stepid, user, role, locale);
                    System.out.println("userSet is: " + userSet);
                    if ((userSet != null) && (userSet.size() > 0)) {
                        System.out.println("userSet is: " + userSet + " size: " + userSet.size());
                        // The array matches the Vector's size, but a slot stays null when its list
                        // is null or empty, so indexes still match positions in userSet; three
                        // groups with the middle one empty give {doc, null, doc}.
                        IData[] users = new IData[userSet.size()];
                        for (int j = 0; j < userSet.size(); j++) {
                            BasicList bl = (BasicList)userSet.get(j);
                            System.out.println("bl is: " + bl);
                            if ((bl != null) && (bl.getRowCount() > 0)) {
                                IData userInstance = IDataFactory.create();
                                // The first row supplies the group's identity fields, which repeat
                                // on every row of the group.
                                bl.first();
                                Object[] row = bl.getRow();
                                ValuesEmulator.put(userInstance, "userRID", row[bl.getIndex("USER_RID")]);
                                ValuesEmulator.put(userInstance, "userName", row[bl.getIndex("USER_NAME")]);
                                ValuesEmulator.put(userInstance, "roleRID", row[bl.getIndex("ROLE_RID")]);
                                ValuesEmulator.put(userInstance, "roleName", row[bl.getIndex("ROLE_NAME")]);
                                ValuesEmulator.put(userInstance, "stepRID", row[bl.getIndex("STEP_RID")]);
                                ValuesEmulator.put(userInstance, "stepName", row[bl.getIndex("STEP_NAME")]);
                                ValuesEmulator.put(userInstance, "modelRID", row[bl.getIndex("MODEL_RID")]);
                                ValuesEmulator.put(userInstance, "modelName", row[bl.getIndex("MODEL_NAME")]);
                                
                                System.out.println("&&&&&& userInstance: " + userInstance);
                                
                                // Rewinds past the first() above so that the period loop includes
                                // row one; otherwise that period would be missing from the table.
                                bl.beforeFirst();    
                                Table t = new Table(new String[] {"timeRID", "timePeriod",      
                                                                    "started", "completed", "failed", 
                                                                    "successRate", "minDur", "maxDur", "avgDur"});
                                // Unlike the instance and step summaries, period rows are mapped
                                // by column name here, so the query's column order does not
                                // matter; TIMEID becomes timeRID and MINDURATION becomes minDur.
                                while (bl.next()) {
                                    Values v = new Values();
                                    row = bl.getRow();
                                    v.put("timeRID", row[bl.getIndex("TIMEID")]);
                                    v.put("timePeriod", row[bl.getIndex("TIMEPERIOD")]);
                                    v.put("started", row[bl.getIndex("STARTED")]);
                                    v.put("completed", row[bl.getIndex("COMPLETED")]);
                                    v.put("failed", row[bl.getIndex("FAILED")]);
                                    v.put("successRate", row[bl.getIndex("SUCCESSRATE")]);
                                    v.put("minDur", row[bl.getIndex("MINDURATION")]);
                                    v.put("maxDur", row[bl.getIndex("MAXDURATION")]);
                                    v.put("avgDur", row[bl.getIndex("AVGDURATION")]);
                                    t.addRow(v);
                                }
                                System.out.println("t is: " + t);
                                ValuesEmulator.put(userInstance, "users", t);
                                System.out.println("################# userInstance is: " + userInstance);
                                System.out.println("j is: " + j);
                                // j indexes both userSet and users, which keeps each document in
                                // the same position as its source list.
                                users[j] = userInstance;
                            }
                        }
                        // Written only when userSet is non-null and non-empty; otherwise
                        // userSummary is not set.
                        ValuesEmulator.put(pipeline, "userSummary", users);
                        System.out.println("pipeline is: " + pipeline);
                    }
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getUserSummary e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}



	/**
	 * Same inputs and row mapping as getUserSummary, but the groups come from the role query and
	 * the output goes under roleSummary, with each document's table under roles.
	 */
	public static final void getRoleSummary (IData pipeline)
        {

		// @operation getRoleSummary
		// [i] field:1:required modelRID
		// [i] field:0:required fromDate
		// [i] field:0:required toDate
		// [i] field:0:required range
		// [i] field:0:required aggregation
		// [i] field:1:required stepRID
		// [i] field:1:required userRID
		// [i] field:1:required roleRID


                // --- <<IS-START(getRoleSummary)>> ---
                // [i] field:1:required modelRID
                // [i] field:0:required fromDate
                // [i] field:0:required toDate
                // [i] field:0:required range
                // [i] field:0:required aggregation
                // [i] field:1:required stepRID
                // [i] field:1:required userRID
                // [i] field:1:required roleRID
                Integer[] id = (Integer[])ValuesEmulator.get(pipeline, "modelRID");
                String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
                String todate = ValuesEmulator.getString(pipeline, "toDate");
                String range = ValuesEmulator.getString(pipeline, "range");
                int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
                Integer[] stepid = (Integer[])ValuesEmulator.get(pipeline, "stepRID");
                Integer[] user = (Integer[])ValuesEmulator.get(pipeline, "userRID");
                Integer[] role = (Integer[])ValuesEmulator.get(pipeline, "roleRID");
                
                Session session = Service.getSession();
                Locale locale = session.getLocale();
                
                try {
                    // Each BasicList in the Vector is one group whose rows repeat the identity
                    // columns and differ by time period.
                    Vector roleSet = com.wm.monitor.app.Report.getRoleSummary(id, aggregation, fromdate, todate, range, stepid, user, role, locale);
                    if ((roleSet != null) && (roleSet.size() > 0)) {
                        // Sized to the Vector; slots for null or empty lists remain null, keeping
                        // each index aligned with roleSet.
                        IData[] roles = new IData[roleSet.size()];
                        for (int j = 0; j < roleSet.size(); j++) {
                            BasicList bl = (BasicList)roleSet.get(j);
                            if ((bl != null) && (bl.getRowCount() > 0)) {
                                IData roleInstance = IDataFactory.create();
                                bl.first();
                                Object[] row = bl.getRow();
                                ValuesEmulator.put(roleInstance, "userRID", row[bl.getIndex("USER_RID")]);
                                ValuesEmulator.put(roleInstance, "userName", row[bl.getIndex("USER_NAME")]);
                                ValuesEmulator.put(roleInstance, "roleRID", row[bl.getIndex("ROLE_RID")]);
                                ValuesEmulator.put(roleInstance, "roleName", row[bl.getIndex("ROLE_NAME")]);
                                ValuesEmulator.put(roleInstance, "stepRID", row[bl.getIndex("STEP_RID")]);
                                ValuesEmulator.put(roleInstance, "stepName", row[bl.getIndex("STEP_NAME")]);
                                ValuesEmulator.put(roleInstance, "modelRID", row[bl.getIndex("MODEL_RID")]);
                                ValuesEmulator.put(roleInstance, "modelName", row[bl.getIndex("MODEL_NAME")]);
                                // Needed because first() left the cursor on row one; the next()
                                // loop would otherwise begin at row two.
                                bl.beforeFirst();
                                Table t = new Table(new String[] {"timeRID", "timePeriod",      
                                                                    "started", "completed", "failed", 
                                                                    "successRate", "minDur", "maxDur", "avgDur"});
                                // Period columns are looked up by name, the same mapping as in
                                // getUserSummary.
                                while (bl.next()) {
                                    Values v = new Values();
                                    row = bl.getRow();
                                    v.put("timeRID", row[bl.getIndex("TIMEID")]);
                                    v.put("timePeriod", row[bl.getIndex("TIMEPERIOD")]);
                                    v.put("started", row[bl.getIndex("STARTED")]);
                                    v.put("completed", row[bl.getIndex("COMPLETED")]);
                                    v.put("failed", row[bl.getIndex("FAILED")]);
                                    v.put("successRate", row[bl.getIndex("SUCCESSRATE")]);
                                    v.put("minDur", row[bl.getIndex("MINDURATION")]);
                                    v.put("maxDur", row[bl.getIndex("MAXDURATION")]);
                                    v.put("avgDur", row[bl.getIndex("AVGDURATION")]);
                                    t.addRow(v);
                                }
                                ValuesEmulator.put(roleInstance, "roles", t);
                                roles[j] = roleInstance;
                            }
                        }
                        // Not written when roleSet is null or empty.
                        ValuesEmulator.put(pipeline, "roleSummary", roles);
                    }
                }
                catch (Exception e) {
                    Debug.logError(0, 119, "exception in getRoleSummary e: " + e);
                    Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
                }
                // --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
    public static final String PATH = "ws.monitor.report";
	
	/**
	 * These Report interface methods do not call the query layer that the static services use;
	 * whatever arguments are passed, the single-object ones give null and the array ones give a
	 * zero-length array.
	 */
	public ReportModelDim getModelDetail(int modelRID) {
		return null;
	}
	
	public ReportStepDim[] getStepDetail(int modelRID) {
		return new ReportStepDim[0];
	}
	
	public ReportUserDim[] getUserList() {
		return new ReportUserDim[0];
	}
	
	public ReportRoleDim[] getRoleList() {
		return new ReportRoleDim[0];
	}
	
	public ReportStepDim[] getStepList(int modelRID) {
		return new ReportStepDim[0];
	}
	
	public ReportModelDim[] getModelList() {
		return new ReportModelDim[0];
	}
	
	/**
	 * Here the range parameter comes before the start and end dates, and the dates are Strings,
	 * while the static getInstanceList takes epochs.
	 */
	public ReportInstance[] getInstanceList(int modelRID, int status, int aggregation, String range, String startDate, String endDate, int aggId) {
		return new ReportInstance[0];
	}
	
	public ReportModelDim[] getModelSummary(int[] modelRID) {
		return new ReportModelDim[0];
	}
	
	public ReportInstanceDetail getInstanceStepDetail(String instanceId, int iteration) {
		return null;
	}
	
	/**
	 * Takes an int[] of model RIDs, where the static service reads an Integer[] from the pipeline.
	 */
	public ReportInstanceAggregateContainer[] getInstanceSummary(int[] modelRID, int aggregation, String range, String fromDate, String toDate) {
		return new ReportInstanceAggregateContainer[0];
	}
	
	public ReportStepAggregateContainer[] getStepSummary (int modelRID, int aggregation, String range, String fromDate, String toDate) {
		return new ReportStepAggregateContainer[0];
	}
	
	/**
	 * The four filter lists are primitive int arrays here, matching the Report interface, while
	 * the static getUserSummary casts pipeline values to Integer[].
	 */
	public ReportUserRoleAggregateContainer[] getUserSummary(int[] modelRID, int aggregation, String range,
    String fromDate, String toDate, int[] stepRID,
		    int[] userRID, int[] roleRID) {
		return new ReportUserRoleAggregateContainer[0];
	}
	
	/**
	 * Same parameter list as getUserSummary, matching the role variant of the interface.
	 */
	public ReportUserRoleAggregateContainer[] getRoleSummary(int[] modelRID, int aggregation, String range,
    															String fromDate, String toDate, int[] stepRID,
																int[] userRID, int[] roleRID) {
		return new ReportUserRoleAggregateContainer[0];
	}
	// --- <<IS-END-SHARED>> ---
}
