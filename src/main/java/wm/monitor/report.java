/*
 * Exposes reporting services that read filter inputs from the pipeline, call the matching static
 * query on Report, and write the result back under a fixed output key. Row results arrive as a
 * BasicList and are turned into a Table before storage, while the instance and step summaries are
 * stored as a TreeMap and the user and role summaries as a Vector. Locale-aware queries take the
 * locale from the caller's session. Query failures are logged and swallowed, so the caller sees a
 * missing output key rather than an exception.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Report;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;

import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reporting services.
 */
public class report
{
  /**
   * Shared instance and factory helpers of this service folder.
   */
  static final report _instance = new report();

  /**
   * Returns a new report on every call, separate from the shared _instance.
   */
  static report _newInstance()
  {
    return new report();
  }

  /**
   * A null argument passes the cast unchanged; an object of any other type throws
   * ClassCastException.
   */
  static report _cast(Object o)
  {
    return (report) o;
  }

  public static final void getModelDetail(
    com.wm.data.IData pipeline)
  {
  }
  public static final void getStepDetail(
    com.wm.data.IData pipeline)
  {
  }
  
  /**
   * Reads modelRID as a String and the locale from the session. The session lookup sits outside
   * the try, so a failure there reaches the caller instead of being logged.
   */
  public static final void getModelSummary(
    com.wm.data.IData pipeline)
  { 
    String rid = ValuesEmulator.getString(pipeline, "modelRID");
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      // Any exception from the query or the conversion skips the put, leaving modelSummary absent.
      BasicList bl = Report.getModelSummary(rid, locale);
      Table t = MonitorUtil.convertBasicListToTable(bl);
      ValuesEmulator.put(pipeline, "modelSummary", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getModelSummary e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }  
  
  /**
   * Takes no inputs and lists every model that Report.getModelList returns, as the Table
   * modelList.
   */
  public static final void getModelList(
    com.wm.data.IData pipeline)
  {
    try {
      BasicList bl = Report.getModelList();
      Table t = MonitorUtil.convertBasicListToTable(bl);
      ValuesEmulator.put(pipeline, "modelList", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getModelList e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }
  
  public static final void getStepList(
    com.wm.data.IData pipeline)
  {
    try {
    // Unlike getInstanceList, this reads modelRID as a String.
    String modelRID = ValuesEmulator.getString(pipeline, "modelRID");
    BasicList bl = Report.getStepList(modelRID);
    Table t = MonitorUtil.convertBasicListToTable(bl);
    ValuesEmulator.put(pipeline, "stepList", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getUserList e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }  
  }
  
  public static final void getUserList(
    com.wm.data.IData pipeline)
  {
    try {
    // Takes no inputs; the user rows are converted to a Table under userList.
    BasicList bl = Report.getUserList();
    Table t = MonitorUtil.convertBasicListToTable(bl);
    ValuesEmulator.put(pipeline, "userList", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getUserList e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }  
  }
  
  public static final void getRoleList(
    com.wm.data.IData pipeline)
  {
    try {
    // Takes no inputs; the role rows are stored as the Table roleList.
    BasicList bl = Report.getRoleList();
    Table t = MonitorUtil.convertBasicListToTable(bl);
    ValuesEmulator.put(pipeline, "roleList", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getRoleList e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }   
  }
  
  public static final void getInstanceStepDetail(
    com.wm.data.IData pipeline)
  {
    // The instance is identified by a string ID plus an int iteration, passed to the query
    // together with the session locale.
    String id = ValuesEmulator.getString(pipeline, "instanceID");
    int iter = ValuesEmulator.getInt(pipeline, "iter");
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      BasicList bl = Report.getInstanceStepDetail(id, iter, locale);
      Table t = MonitorUtil.convertBasicListToTable(bl);
      ValuesEmulator.put(pipeline, "instanceStepDetail", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getIntanceStepDetail e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }

  public static final void getInstanceList(
    com.wm.data.IData pipeline)
  {
    // modelRID is read as an int here, so the same key is typed differently from getModelSummary.
    int id = ValuesEmulator.getInt(pipeline, "modelRID");
    int status = ValuesEmulator.getInt(pipeline, "status");
    int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
    String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
    String todate = ValuesEmulator.getString(pipeline, "toDate");
    String range = ValuesEmulator.getString(pipeline, "range");
    
    int aggId = ValuesEmulator.getInt(pipeline, "aggId");
    
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      // aggId is read last but passed between aggregation and the dates, so the argument order
      // must follow Report.getInstanceList, not the read order.
      BasicList bl = Report.getInstanceList(id, status, aggregation, aggId, fromdate, todate, range, locale);
      Table t = MonitorUtil.convertBasicListToTable(bl);
      ValuesEmulator.put(pipeline, "instanceList", t);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getIntanceList e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }  
 
  public static final void getInstanceSummary(
    com.wm.data.IData pipeline)
  {
    // Takes a set of model IDs in a single string, modelRIDSet, rather than one modelRID.
    String id = ValuesEmulator.getString(pipeline, "modelRIDSet");
    String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
    String todate = ValuesEmulator.getString(pipeline, "toDate");
    String range = ValuesEmulator.getString(pipeline, "range");
    int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      // The summary is stored as a TreeMap without Table conversion, so consumers get a map under
      // instanceSummary.
      TreeMap map = Report.getInstanceSummary(id, aggregation, fromdate, todate, range, locale);
      ValuesEmulator.put(pipeline, "instanceSummary", map);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getInstanceSummary e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }
  
  public static final void getStepSummary(
    com.wm.data.IData pipeline)
  {
    // Covers one model given as an int modelRID, with the same date range and aggregation inputs
    // as the instance summary.
    int id = ValuesEmulator.getInt(pipeline, "modelRID");
    String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
    String todate = ValuesEmulator.getString(pipeline, "toDate");
    String range = ValuesEmulator.getString(pipeline, "range");
    int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      // Stored directly as the TreeMap stepSummary.
      TreeMap map = Report.getStepSummary(id, aggregation, fromdate, todate, range, locale);
      ValuesEmulator.put(pipeline, "stepSummary", map);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getStepSummary e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }
  
  public static final void getUserSummary(
    com.wm.data.IData pipeline)
  {
    String id = ValuesEmulator.getString(pipeline, "modelRIDSet");
    String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
    String todate = ValuesEmulator.getString(pipeline, "toDate");
    String range = ValuesEmulator.getString(pipeline, "range");
    int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
    // Besides the model set and date filters, the query can narrow by step, user and role.
    String stepid = ValuesEmulator.getString(pipeline, "stepID");
    String user = ValuesEmulator.getString(pipeline, "user");
    String role = ValuesEmulator.getString(pipeline, "role");
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      // The query returns a Vector, which is stored as-is under userSummary.
      Vector map = Report.getUserSummary(id, aggregation, fromdate, todate, range, stepid, user, role, locale);
      ValuesEmulator.put(pipeline, "userSummary", map);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getUserSummary e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }
  
  public static final void getRoleSummary(
  com.wm.data.IData pipeline)
  {
    // Takes the same inputs as getUserSummary but calls the role query and writes roleSummary.
    String id = ValuesEmulator.getString(pipeline, "modelRIDSet");
    String fromdate = ValuesEmulator.getString(pipeline, "fromDate");
    String todate = ValuesEmulator.getString(pipeline, "toDate");
    String range = ValuesEmulator.getString(pipeline, "range");
    int aggregation = ValuesEmulator.getInt(pipeline, "aggregation");
    String stepid = ValuesEmulator.getString(pipeline, "stepID");
    String user = ValuesEmulator.getString(pipeline, "user");
    String role = ValuesEmulator.getString(pipeline, "role");
    Session session = Service.getSession();
    Locale locale = session.getLocale();
    try {
      // Failures are logged at error level with the full stack trace at debug level 4, and nothing
      // is put under roleSummary.
      Vector v = Report.getRoleSummary(id, aggregation, fromdate, todate, range, stepid, user, role, locale);
      ValuesEmulator.put(pipeline, "roleSummary", v);
    }
    catch(Exception e) {
      Debug.logError(0, 119, "exception in getRoleSummary e: " + e);
      Debug.logDebugPlus(4, 0, 119, Debug.stackTraceToString(e));
    }
  }
}
