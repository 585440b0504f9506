/*
 * Reads process-instance monitoring data (searches, instance and step details, custom data,
 * errors, activity logs, step statuses and process images) and reshapes the lists from the
 * data-access layer into Table or IData results for callers. Every method here is static and
 * shares two lazily created access objects: _pa for process tables and _sa for service records.
 * Methods call initialize(), and initializeSA() where service data is read, before touching them.
 * Search methods build a Query from CriteriaSet objects while recording each placeholder's JDBC
 * position in maps, then bind all values in a second pass. Two static maps cache per-instance step
 * tables and subprocess tables, and generateImageInfoWS clears those entries before rebuilding.
 * Several methods collect nested subprocess instances recursively and merge their results with the
 * parent's.
 */
package com.wm.monitor.app;

import com.webmethods.bpo.common.process.model.IMonProcess;
import com.webmethods.bpo.common.process.model.IProcess;
import com.webmethods.bpo.common.process.model.IProcessStep;
import com.webmethods.bpo.common.process.model.container.IProcessContainer;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.bpm.rules.ProcessActionConstants;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ListInfo;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.PSParameter;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.QueryGenerationException;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.monitor.util.ImageUtil;
import com.wm.monitor.util.MonitorDbUtil;
import com.wm.util.Table;
import com.wm.util.Values;
import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import javax.sql.DataSource;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * Implements Constants and TableConstants so that column and table constants such as
 * PROCDEF_COL_PROCLABEL, STEPDEF_COL_STEPID and TBL_STEPDEF can be used here unqualified.
 */
public class Instance implements Constants, TableConstants {

    /**
     * Process data access shared by every method in this class. It stays null until initialize()
     * creates it, so each method that uses it must run initialize() first or rely on an earlier
     * caller having done so.
     */
    public static ProcessAccess _pa = null;
  /**
   * Service data access used for service names, service lists and activity logs. It is created
   * only by initializeSA(), which the step-detail, services and activity-log methods call before
   * reading it.
   */
  public static ServiceAccess _sa = null;

  /**
   * Maximum number of rows the four getRecently* methods copy. With 50 matching rows they return
   * 20; with 5 they return all 5.
   */
  public static final int RECENT_ACTIVITY_COUNT = 20;

  /**
   * Calendar fixed to GMT. generateListSQLWithFilter passes it to setTimestamp so the driver reads
   * the date bounds as GMT instead of the JVM's default zone. It is one static instance shared by
   * all calls.
   */
  public static final Calendar gmtCalendar =
          Calendar.getInstance(TimeZone.getTimeZone("GMT"));

  /**
   * Lazily creates the shared ProcessAccess. The first call builds it and later calls return at
   * once, so the method can be called at the top of every entry point.
   */
  public static final void initialize() {
    if (_pa == null) {
      _pa = new ProcessAccess();
    }
  }

  /**
   * Same lazy pattern for ServiceAccess. Only methods that need service data call it, so _sa can
   * still be null after many other calls have run.
   */
  public static void initializeSA() {
    if (_sa == null) {
      _sa = new ServiceAccess();
    }
  }

  /**
   * Lists recent instances from getRecentStatusesInstances with the two codes 1024 and 4, keeps
   * only rows whose PROCESSKEY passes the user's modelFilter setting, and copies at most
   * RECENT_ACTIVITY_COUNT of them. Returns null, not an empty Table, when no rows are left.
   */
  public static final Table getRecentlyFailed(User user, Locale locale)
          throws MonitorException {
    Table recentlyFailed = null;
    try {
      initialize();
    } catch (Exception e) {
      // A failure to initialize is logged as critical and rethrown with only the exception text.
      // The PkgUtil message wrapping used for query failures below is not applied here.
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }
    try {
      BasicList procList =
              _pa.getRecentStatusesInstances(1024, 4, locale);

      // filter
      procList.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      // Counter for the copy loop. next() is evaluated before the limit test, so after 20 copied
      // rows the cursor still advances once, but that 21st row is not copied.
      int i = 0;
      // An empty list after filtering leaves recentlyFailed null, so callers must treat null as
      // "no recent failures".
      if (procList != null && procList.getRowCount() > 0) {
        // The result table takes its column names from the list's own fields, so it has the same
        // columns as the query, in the same order.
        recentlyFailed = new Table(procList.getFields());
        while (procList.next() && i++ < RECENT_ACTIVITY_COUNT) {
          recentlyFailed.addRow(procList.getRow());
        }

      }
      return recentlyFailed;
    } catch (Exception e) {
      Debug.logError(2, 119, e.toString());
      // Any query or filter failure is logged under message 2 and rethrown with the original
      // exception kept as the cause.
      throw new MonitorException(e, PkgUtil.msg(2, e.toString()));
    }
  }

  /**
   * Same flow as getRecentlyFailed, but the rows come from getRecentStatusInstances with the
   * single status code 2. Returns null when nothing passes the model filter.
   */
  public static final Table getRecentlyCompleted(User user, Locale locale)
          throws MonitorException {
    Table recentlyCompleted = null;
    try {
      initialize();
    } catch (Exception e) {
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }
    try {
      BasicList procList = _pa.getRecentStatusInstances(2, locale);

      // filter
      procList.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      int i = 0;
      if (procList != null && procList.getRowCount() > 0) {
        recentlyCompleted = new Table(procList.getFields());
        while (procList.next() && i++ < RECENT_ACTIVITY_COUNT) {
          recentlyCompleted.addRow(procList.getRow());
        }

      }
      return recentlyCompleted;
    } catch (Exception e) {
      Debug.logError(2, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(2, e.toString()));
    }
  }

  /**
   * Same flow as getRecentlyFailed, but the rows come from getRecentStatusesInstances with codes 1
   * and 2048. Returns null when nothing passes the model filter.
   */
  public static final Table getRecentlyCreated(User user, Locale locale)
          throws MonitorException {
    Table recentlyCreated = null;
    try {
      initialize();
    } catch (Exception e) {
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }
    try {
      BasicList procList =
              _pa.getRecentStatusesInstances(1, 2048, locale);

      // filter
      procList.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      int i = 0;
      if (procList != null && procList.getRowCount() > 0) {
        recentlyCreated = new Table(procList.getFields());
        while (procList.next() && i++ < RECENT_ACTIVITY_COUNT) {
          recentlyCreated.addRow(procList.getRow());
        }

      }
      return recentlyCreated;
    } catch (Exception e) {
      Debug.logError(2, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(2, e.toString()));
    }
  }

  /**
   * Same flow as getRecentlyFailed, but the rows come from getRecentStatusInstances with the
   * single status code 8.
   */
  public static final Table getRecentlySuspended(User user, Locale locale)
          throws MonitorException {
    Table recentlySuspended = null;
    try {
      initialize();
    } catch (Exception e) {
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }
    try {
      BasicList procList = _pa.getRecentStatusInstances(8, locale);

      // filter
      procList.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      int i = 0;
      if (procList != null && procList.getRowCount() > 0) {
        recentlySuspended = new Table(procList.getFields());
        while (procList.next() && i++ < RECENT_ACTIVITY_COUNT) {
          recentlySuspended.addRow(procList.getRow());
        }
      }
      return recentlySuspended;
    } catch (Exception e) {
      Debug.logError(2, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(2, e.toString()));
    }
  }

  /**
   * Copies every process-label row that passes the user's modelFilter into a Table. Unlike the
   * getRecently* methods it returns an empty Table, not null, when nothing matches. initialize()
   * is called outside the try, so an error there is not wrapped.
   */
  public static final Table getProcessList(User user) throws MonitorException {
    Table t = null;
    initialize();
    try {
      BasicList bl = _pa.getProcessLabel();

      // filter
      bl.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      t = new Table(bl.getFields());
      while (bl.next()) {
        t.addRow(bl.getRow());
      }
      return t;
    } catch (Exception e) {
      Debug.logError(6, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(6, e.toString()));
    }
  }

  /**
   * Thin wrapper over _pa.getMaxProcIteration. Any failure is logged under message 23 and rethrown
   * wrapped, keeping the cause.
   */
  public static final int getMaxProcIteration(String instanceID)
          throws MonitorException {
    initialize();
    try {
      return _pa.getMaxProcIteration(instanceID);
    } catch (Exception e) {
      Debug.logError(23, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(23, e.toString()));
    }
  }

  /**
   * Looks up the instance row using the JVM default locale and returns its PROCESSKEY,
   * MODELVERSION and PROCESSKEYDECODE as modelID, modelVersion and modelName. Only the first row
   * is read.
   */
  public static final IData getModelIDName(String instanceID)
          throws MonitorException {
    initialize();
    IData data = IDataFactory.create();
    try {
      BasicList bl = _pa.getProcessInstance(instanceID, Locale.getDefault());
      // No row exists for this id, so the method returns null rather than an empty IData. Callers
      // must check for null before reading keys.
      if (!bl.next()) {
        return null;
      }
      Object[] instanceRow = bl.getRow();
      String pkey =
              (String) instanceRow[bl.getIndex("PROCESSKEY")];
      String modelVersion =
              (String) instanceRow[bl.getIndex("MODELVERSION")];
      String name =
              (String) instanceRow[bl.getIndex("PROCESSKEYDECODE")];

      ValuesEmulator.put(data, "modelID", pkey);
      ValuesEmulator.put(data, "modelVersion", modelVersion);
      ValuesEmulator.put(data, "modelName", name);
    } catch (Exception e) {
      Debug.logError(25, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(25, e.toString()));
    }
    return data;
  }

  /**
   * Runs the parameterised search built by generateListSQL, then keeps only rows whose PROCESSKEY
   * passes the user's modelFilter. Because this filter runs after the query returns, it can only
   * shrink the list the query produced.
   */
  public static final BasicList getInstanceList(User user, Locale locale,
          IData pipeline, String[] modelIDList, String nameInput,
          int[] statusList, String instanceID, String parentID, String customID,
          String dateCreated, Long fromdate, Long todate, String stepid,
          String userName, String role, int maxRows, boolean isAnd)
          throws MonitorException {
    try {
      // generateListSQL expects isAnd before maxRows, which is the reverse of this method's own
      // parameter order, so the two are swapped here on purpose.
      BasicList bl = generateListSQL(pipeline, modelIDList, nameInput,
              statusList, instanceID, parentID, customID, dateCreated,
              fromdate, todate, stepid, userName, role, isAnd, maxRows, locale);
      bl.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      Debug.logDebugPlus(4, 129, 119, bl);
      return bl;
    } catch (Exception e) {
      Debug.logError(28, 119, e.toString());
      Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
    }
  }

  /**
   * Same contract as getInstanceList, except that the whole search, including the customTable
   * conditions, is built inside _pa.getInstanceListPublic. This class only adds the model filter
   * afterwards.
   */
  public final static BasicList getInstanceListPublic(User user, Locale locale,
          String[] modelIDList, String nameInput, int[] statusList,
          String instanceID, String parentID, String customID,
          String dateCreated, Long fromdate, Long todate, String stepid,
          String userName, String role, String[][] customTable, int maxRows,
          boolean isAnd) throws MonitorException {
    try {
      initialize();
      BasicList bl = _pa.getInstanceListPublic(modelIDList, nameInput,
              statusList, instanceID, parentID, customID, dateCreated, fromdate,
              todate, stepid, userName, role, isAnd, locale, maxRows,
              customTable);
      bl.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      Debug.logDebugPlus(4, 129, 119, bl);
      return bl;
    } catch (Exception e) {
      Debug.logError(28, 119, e.toString());
      Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
    }
  }

  /**
   * Search that also accepts the free-text criteriaFilter and modelCriteriaFilter strings and an
   * exact-match switch for customID. The SQL comes from generateListSQLWithFilter, and the model
   * filter is applied afterwards.
   */
  public final static BasicList getInstanceListWithFilter(User user,
          Locale locale, IData pipeline, String[] modelIDList,
          String nameInput, int[] statusList, String instanceID,
          String parentID, String customID, String dateCreated, Long fromdate,
          Long todate, String stepid, String userName, String role, int maxRows,
          boolean isAnd, String criteriaFilter, String modelCriteriaFilter,
          boolean isCustomIDExact) throws MonitorException {
    try {
      BasicList bl = generateListSQLWithFilter(pipeline, modelIDList, nameInput,
              statusList, instanceID, parentID, customID, dateCreated, fromdate,
              todate, stepid, userName, role, isAnd, criteriaFilter,
              modelCriteriaFilter, isCustomIDExact, maxRows, locale);
      bl.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      Debug.logDebugPlus(4, 129, 119, bl);
      return bl;
    } catch (Exception e) {
      Debug.logError(28, 119, e.toString());
      Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
    }
  }

  /**
   * Runs a caller-supplied SQL string as it stands and filters the result by the modelFilter of
   * the user running the current service invocation. Only SQLException is wrapped; other
   * exceptions propagate unchanged.
   */
  public static final BasicList getInstanceList(String query)
          throws MonitorException {
    BasicList bl = null;
    initialize();
    try {
      bl = _pa.getList(query.toString());
      // The user comes from the current invocation rather than from a parameter, so this overload
      // only works inside an Integration Server service call.
      bl.filter("PROCESSKEY", Permissions.getFilterSetting(
              com.wm.app.b2b.server.Service.getUser(),
              "modelFilter"));
      Debug.logDebugPlus(4, 129, 119, bl);
    } catch (SQLException e) {
      Debug.logError(28, 119, e.toString());
      Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
    }
    return bl;
  }

    /////////////////////////////////////////////////////////////////////////////////
    // generate search SQL.
    public static final BasicList generateListSQL(
            IData pipeline,
            String[] modelIDList,
            String nameInput,
            int[] statusList,
            String instanceID,
            String parentID,
            String customID,
            String dateCreated,
            Long fromdate, //TODO Use java sql Timestamp
            Long todate, //TODO Use java sql Timestamp
            String stepid,
            String userName,
            String role,
            boolean isAnd,//criteria set op in sql
            int maxRows,
            Locale locale

            )
                    throws MonitorException
    {
        // params maps a fixed filter name such as "instanceID" to its JDBC bind position. index
        // below always holds the next free position. Each criterion that adds a PSParameter
        // records index and then increments it. The numbering assumes placeholders appear in the
        // generated SQL in the same order the criteria are added here.
        Map<String,Integer> params = new HashMap<String,Integer>();
        // Maps each status code to the bind position of its slot in the status IN list. The keys
        // are the codes themselves; the values are positions.
        Map<Integer,Integer> statusInList = new HashMap<Integer,Integer>();
        // Maps each model id to the bind position of its slot in the model IN list. These
        // positions are handed out last, after every other filter.
        Map<String,Integer> modelInList = new HashMap<String,Integer>();
        // Custom-field string values keyed directly by bind position, because several custom
        // fields can each need their own placeholder.
        Map<Integer,String> customStringParams = new HashMap<Integer,String>();
        // Custom-field numeric values keyed by bind position. They are bound with setFloat, so the
        // Number type compares as float.
        Map<Integer,Float> customNumberParams = new HashMap<Integer,Float>();
        // JDBC positions are 1-based. If the first used filter is the name, it gets position 1 and
        // the next placeholder gets 2.
        int index=1;
        initialize();
        CriteriaSet cs = new CriteriaSet();
        // When isAnd is false the top-level set uses operator 2 instead of its default. Nested
        // sets added later keep their own operator.
        if(!isAnd)
            cs.setOperator(2);
        // Builds a DISTINCT select of the recent-status columns plus audit string, status decode,
        // key decode, both iteration columns and the process label. It joins the recent row to the
        // process row on instance id and audit time, and to the model definition on process key.
        Query q = new Query(ProcessAccess.PROCR_SELECT_COLS);
        q.addSelectColumn(ProcessAccess.PROCRECENT_COL_AUDSTRING);
        q.addSelectColumn(ProcessAccess.PROC_COL_STATDECD);
        q.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEYDECD);
        q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
        q.addSelectColumn(ProcessAccess.PROC_COL_IITER);
        q.addSelectColumn(PROCDEF_COL_PROCLABEL);
        q.setQueryDistinct();
        q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_IID, "=", ProcessAccess.PROC_COL_IID);
        q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "=", ProcessAccess.PROC_COL_AUDTIME);
        q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=", PROCDEF_COL_PROCKEY);
        // Results are ordered by the recent row's audit time, with 1 passed as the ordering flag.
        q.addOrderByColumn(ProcessAccess.PROCRECENT_COL_AUDTIME, 1);
        //END creating FROM tables and common WHERE clause

        PreparedStatement ps = null;
        try
        {
            ////////////////////////////////////////////////////////////////////////////////////
            // Apply search filters
            ////////////////////////////////////////////////////////////////////////////////////
            if(nameInput != null && !(nameInput.equals("")))
            {
                // Case-insensitive substring match on the model label. SQL upper-cases the column
                // and the input is upper-cased and wrapped in % below, so " order " is bound as
                // "%ORDER%".
                cs.addCriterion(new Function("UPPER", PROCDEF_COL_PROCLABEL), "LIKE", new PSParameter());
                // nameInput is overwritten with the pattern so the binding pass later sets exactly
                // this value.
                nameInput = "%"+nameInput.trim().toUpperCase()+"%";
                params.put("nameInput", index);
                index++;
            }
            if(statusList != null && statusList.length > 0)
            {
                // One placeholder per status code. The loop gives them consecutive positions, so
                // statuses {1, 8} starting at index 2 bind at positions 2 and 3, and index ends at
                // 4.
                InList il = MonitorUtil.createInListAsParams(statusList);
                cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "IN", il);
                for (int i = 0; i < statusList.length; i++) {
                    statusInList.put(statusList[i], index);
                    index++;
                }
            }

            // Instance, parent and custom ids use the same upper-case substring LIKE as the name,
            // and each takes one bind position in turn.
            if(instanceID != null && !(instanceID.equals("")))
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_IID), "LIKE", new PSParameter());
                instanceID = "%"+instanceID.trim().toUpperCase()+"%";
                params.put("instanceID", index);
                index++;
            }
            if(parentID != null && !(parentID.equals("")))
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROC_COL_PIID), "LIKE", new PSParameter());
                parentID = "%"+parentID.trim().toUpperCase()+"%";
                params.put("parentID", index);
                index++;
            }
            if(customID != null && !(customID.equals("")))
            {
                cs.addCriterion(new Function("UPPER", ProcessAccess.PROCRECENT_COL_EID), "LIKE", new PSParameter());
                customID = "%"+customID.trim().toUpperCase()+"%";
                params.put("customID", index);
                index++;
            }
            // A non-empty dateCreated replaces both fromdate and todate with the begin and end of
            // the range MonitorUtil builds from it, so explicit bounds are ignored in that case.
            if(dateCreated != null && !(dateCreated.equals("")))
            {
            	 Range rangedt = MonitorUtil.createDateRangeString(dateCreated);
            	 fromdate = (Long)rangedt.getBegin().getValue();
                 todate = (Long)rangedt.getEnd().getValue();
            }
            // The two date bounds go into their own set so they stay grouped as one unit inside
            // cs, even when cs combines with operator 2.
            CriteriaSet dateCS = new CriteriaSet();

             // fromdate and todate are unboxed here, so both must be non-null. Zero or a negative
             // value means "no bound", and the criterion and its bind position are skipped.
             if(fromdate > 0) {
             // The bound is converted with MonitorUtil.getLocalTime before binding. It is later
             // bound as a Timestamp without a Calendar, unlike generateListSQLWithFilter, which
             // passes gmtCalendar.
             fromdate = MonitorUtil.getLocalTime(fromdate);
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, ">=", new PSParameter());
                params.put("fromDate", index);
                index++;
            }

            if(todate > 0) {
             todate = MonitorUtil.getLocalTime(todate);
                dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "<=", new PSParameter());
                params.put("toDate", index);
                index++;
            }
            // The date group is added only if at least one bound was set, so an empty nested set
            // never reaches the SQL.
            if(dateCS.getCriteriaSize() > 0) {
                cs.addCriteria(dateCS);
            }

            // Custom data, step, user and role filters apply only when exactly one model is given
            boolean custTableAdded = false;
            // With exactly one model id, loads that model's custom field definitions and reads the
            // search choices from pipeline keys of the form "doc.fieldSelect" and
            // "doc.fieldInput".
            if((modelIDList != null) && (modelIDList.length == 1))
            {
                String modelID = modelIDList[0];
                String[] cols = {"docName","fldName","fldType"};
                // Holds one row per custom field of the model, giving document name, field name
                // and field type (String, Date or Number) as read from getCustomData.
                Table customTable = new Table(cols);
                try {
                    // A failure while loading the field definitions is only logged. The search
                    // then continues with an empty customTable and applies no custom criteria.
                    BasicList bl2 = _pa.getCustomData(modelID);
                    if((bl2 != null) && (bl2.getRowCount() > 0)) {
                        while(bl2.next()) {
                            Object[] custom = bl2.getRow();
                            String docName = (String) custom[bl2.getIndex("DOCUMENTNAME")];
                            String fieldName = (String) custom[bl2.getIndex("FIELDNAME")];
                            String fieldType = (String) custom[bl2.getIndex("FIELDTYPE")];
                            String[] row = new String[3];
                            row[0] = docName;
                            row[1] = fieldName;
                            row[2] = fieldType;
                            customTable.addRow(row);
                        }
                    }
                } catch (QueryGenerationException qge) {
                    Debug.logError(27, 119, qge.toString());
                } catch (Exception sqle) {
                    Debug.logError(27, 119, sqle.toString());
                }

                //first loop get field name and get its value
                IDataCursor pc = pipeline.getCursor();
                com.wm.monitor.db.querygeneration.Table custDataTable=null;
                ProcessAccess access = _pa;
                // If ProcessAccess reports no custom data tables, the list is seeded with
                // TBL_PROCDATA. It is then padded with new PRA_STEP_LOGGED_FIELD tables until
                // there is one per custom field: 3 fields and 1 table adds 2.
                List<com.wm.monitor.db.querygeneration.Table> customDataTables = ProcessAccess.getCustomDataTables();
                if(customDataTables.size()==0)
                	customDataTables.add(ProcessAccess.TBL_PROCDATA);
                if(customDataTables.size() < customTable.getRowCount()){
                	int n=customTable.getRowCount()-customDataTables.size();
                	for (int m=0;m<n ;m++){
                		 com.wm.monitor.db.querygeneration.Table custTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
                		customDataTables.add(custTable);
                	}
                }
                // j counts the custom criteria actually applied. It decides when a new copy of the
                // logged-field table is joined and where the instance-id join is placed.
                int j=0;//with AND, each custom criterion gets its own joined table
                for(int i=0; i < customTable.getRowCount(); i++) {
                    CriteriaSet cs2 = new CriteriaSet();
                    Values row = customTable.getRow(i);
                    String docName = (String) row.getValue("docName");
                    String fieldName = (String) row.getValue("fldName");
                    // A field becomes a criterion only if its "Select" key is present and
                    // non-empty. That value names the comparison: Contains, =, NotContains, != or
                    // another comparison operator.
                    if(pc.first(docName+"."+fieldName+"Select"))
                    {
                    	String searchType = (String) pc.getValue();
                     if (searchType!=null && !(searchType.equals("")))
                   {	
                       // In an AND search every criterion after the first joins its own copy of
                       // the logged-field table, so different fields can match different rows of
                       // the same instance. In an OR search all criteria share the first copy.
                       if (j > 0 && isAnd )
                       {           
                           custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
                           q.addFromTable(custDataTable);
                       }    
                       // The first applied criterion always joins a fresh logged-field table,
                       // whether the search is AND or OR.
                       if (j == 0)
                       {
                    	 custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
                         q.addFromTable(custDataTable);
                       }
                    	// The "Input" key holds the comparison value. val is trimmed in every
                    	// branch below, so a missing or null value ends in an exception, which the
                    	// outer handler wraps as message 28.
                    	pc.first(docName+"."+fieldName+"Input");
                    	String val = (String) pc.getValue();
                    	// Records that a custom table was joined. This later moves the model IN
                    	// list out of cs so an OR search cannot drop the model restriction.
                    	custTableAdded = true;
                    	String fieldType = (String) row.getValue("fldType");
                    	Column colFldName = new Column(custDataTable, "FIELDNAME");
                    	Column colDocName = new Column(custDataTable, "DOCUMENTNAME");
                    	Column colInstanceID = new Column(custDataTable, "INSTANCEID");
                    	// OR search: the single shared table copy is joined to the instance once,
                    	// at the top level of q, outside the OR set. AND search: each copy's
                    	// instance join goes inside its own cs2 group.
                    	if (!isAnd && j == 0) {
                            q.addWhereCriterion(colInstanceID,
                                    "=",
                                    ProcessAccess.PROCRECENT_COL_IID);
                        } else if (isAnd) {
                            cs2.addCriterion(
                                    colInstanceID,
                                    "=",
                                    ProcessAccess.PROCRECENT_COL_IID);
                        }
                    	
                        j++;
                    	// Field and document names are passed as plain values rather than
                    	// PSParameter, so they take no entry in the bind maps and index does not
                    	// move.
                    	cs2.addCriterion(colFldName, "=", fieldName);
                    	cs2.addCriterion(colDocName, "=", docName);
                    	Column colFldType = null;
                    	// String fields compare STRINGVALUE. Contains and NotContains use the
                    	// upper-cased %...% pattern; = binds the trimmed value with its case kept.
                    	if(fieldType.equals("String")) {
                    		colFldType = (new Column(custDataTable, "STRINGVALUE"));
                    		  if(searchType.equals("Contains")) {
                    		  cs2.addCriterion(new Function("UPPER", colFldType), "LIKE",
                        	  new PSParameter());
                    		  // For Contains, a value of " abc " is bound at this position as
                    		  // "%ABC%".
                    		  customStringParams.put(index, "%"+val.trim().toUpperCase()+"%");
                    		  index++;
                    		  }
                    		  if(searchType.equals("=")){
                    		  cs2.addCriterion(colFldType, "=", new PSParameter());
                    		  customStringParams.put(index, val.trim());
                    		  index++;
                    		  }
                    		  if(searchType.equals("NotContains")) {
                    		  cs2.addCriterion(new Function("UPPER", colFldType), "NOT LIKE",
                               	  new PSParameter());
                    		  customStringParams.put(index, "%"+val.trim().toUpperCase()+"%");
                    		  index++;
                    		  }
                    	}
                    	    else if (fieldType.equals("Date")){
                    		    
                    		    // Date fields compare DATEVALUE. The date is embedded in a Range
                    		    // or DateTime object rather than a PSParameter, so it reserves no
                    		    // bind position.
                    		    colFldType = (new Column(custDataTable, "DATEVALUE"));
                    		    val=val.trim();
                    		    // only date values without a time part are used
                    		    if(val.indexOf(' ') == -1){
                    			    // "=" matches DATEVALUE BETWEEN a Range built from the date
                    			    // text and "!=" uses NOT BETWEEN. Any other accepted
                    			    // comparison operator compares against a single DateTime.
                    			    // Other search types add no value criterion.
                    			    if(searchType.equals("="))
                    			    cs2.addCriterion(colFldType,"BETWEEN",new Range(val.trim()));
                    			    else if(searchType.equals("!="))
                    				cs2.addCriterion(colFldType,"NOT BETWEEN",new Range(val.trim()));
                    			    else if(isComparisonOperator(searchType))
                    			    cs2.addCriterion(colFldType,searchType,new DateTime(val.trim()));
                    		    }
                    	}
                    	else if(fieldType.equals("Number")) {
                    		// Number fields compare NUMBERVALUE. The value is parsed with new
                    		// Float, so non-numeric input throws NumberFormatException, which the
                    		// outer handler wraps as message 28.
                    		colFldType = (new Column(custDataTable, "NUMBERVALUE"));
                    		    Float numberValue = new Float(val.trim());
                    		    // Only the seven comparison operators add a criterion. Any other
                    		    // search type for a number parses the value but filters on nothing
                    		    // more than field and document name.
                    		    if(isComparisonOperator(searchType)) {
                    		        cs2.addCriterion(colFldType,searchType,new PSParameter());
                    		        customNumberParams.put(index, numberValue);
                    		        index++;
                    		    }
                    	}
                    	// The field and document name criteria were always added, so cs2 is never
                    	// empty here. For example, a Date value containing a space still adds a
                    	// group that only checks the field is present.
                    	if(cs2.getCriteriaSize() > 0) {
                            cs.addCriteria(cs2);
                        }
                        }
                    }
                }
                // Step, user and role filters all need the step table. addTable records whether
                // any of them was used so the table is joined once.
                boolean addTable = false;
                if(stepid != null  && !(stepid.equals("")) )
                {
                    // The step id is an exact match on the trimmed value. User name and role below
                    // use the upper-case substring LIKE.
                    cs.addCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=", new PSParameter());
                    stepid = stepid.trim();
                    params.put("stepId", index);
                    index++;
                    addTable = true;
                }
                if(userName != null && !(userName.equals("")))
                {
                    cs.addCriterion(new Function("UPPER", ProcessAccess.PROCSTEP_COL_USERNM), "LIKE", new PSParameter());
                    userName = "%"+userName.trim().toUpperCase()+"%";
                    params.put("userName", index);
                    index++;
                    addTable = true;
                }
                if(role != null && !(role.equals("")))
                {
                    cs.addCriterion(new Function("UPPER", ProcessAccess.PROCSTEP_COL_ROLENM), "LIKE", new PSParameter());
                    role = "%"+role.trim().toUpperCase()+"%";
                    params.put("role", index);
                    index++;
                    addTable = true;
                }
                // Joins the step table to the recent row on instance id only when a step, user or
                // role filter was given, so plain searches avoid that join.
                if(addTable) {
                    q.addFromTable(ProcessAccess.TBL_PROCSTEP);
                    q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
                        ProcessAccess.PROCRECENT_COL_IID);
                }
            }
            // Model restriction for any number of ids. Their bind positions are handed out after
            // every other filter because the IN list ends up last in the WHERE clause.
            if(modelIDList != null && modelIDList.length > 0)
            {
                InList il = MonitorUtil.createInListAsParams(modelIDList);
                // If custom tables were joined, the model IN list is ANDed after the whole filter
                // set, so an OR search cannot bypass the model restriction.
                if(!il.isEmpty()) {
                	if(!(custTableAdded)){
                		cs.addCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "IN", il);
                		}
                    else{
                    	// csModel wraps the whole filter set and adds the model IN list next to it
                    	// at the top level of q. cs is then replaced by an empty set so the final
                    	// add below puts in nothing twice.
                    	CriteriaSet csModel = new CriteriaSet();
                    	if(cs.getCriteriaSize() > 0)
                    		csModel.addCriteria(cs);
                    	csModel.addCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "IN", il);
                    	q.addWhereCriteria(csModel);
                    	cs = new CriteriaSet();
                    }

		        // Each model id gets the next position, so two ids after eight earlier
		        // placeholders bind at 9 and 10.
		        for (int i = 0; i < modelIDList.length; i++) {
                    modelInList.put(modelIDList[i], index);
                    index++;
        	}
                }

            }

            // Adds the collected filter set as one group, keeping its own operator, so the fixed
            // join criteria stay ANDed around it.
            if(cs.getCriteriaSize() > 0)
            {
                q.addWhereCriteria(cs);
            }
            // The generated SQL is logged at debug level before the statement is prepared, which
            // helps match bind positions to placeholders.
            Debug.logDebugPlus(4, 43, 119, q.toString());
            DataSource ds = _pa.getDataSource();
            // The statement is prepared from _pa's data source using the final SQL text. It is
            // closed in the finally block below.
            ps = new ISPreparedStatement(ds,q.toString());
            
            ps.clearParameters();
           // Binding pass. A missing entry means that filter was not used. Every recorded position
           // is at least 1 because index starts at 1.
           Integer num = params.get("nameInput");
           if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), nameInput);
            // Status codes are bound as ints at the positions recorded when the IN list was built.
            Set<Integer> skeys = statusInList.keySet();
        	for(Integer k : skeys) {
        		ps.setInt(statusInList.get(k), k);
            }
            num = params.get("instanceID");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), instanceID);
            num = params.get("parentID");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), parentID);
            num = params.get("customID");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), customID);
            num = params.get("fromDate");
            // fromdate was already converted by getLocalTime above. Here it is bound as a
            // Timestamp with no Calendar argument.
            if((num != null) && (num.intValue() > 0))
            	ps.setTimestamp(num.intValue(), new Timestamp(fromdate));
            num = params.get("toDate");
            if((num != null) && (num.intValue() > 0))
              	ps.setTimestamp(num.intValue(), new Timestamp(todate));
            num = params.get("stepId");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), stepid);
            num = params.get("userName");
            if((num != null) && (num.intValue() > 0))
              	ps.setString(num.intValue(), userName);
            num = params.get("role");
            if((num != null) && (num.intValue() > 0))
            	ps.setString(num.intValue(), role);
        // Each model id is bound as a string at its recorded IN-list position.
        Set<String> mkeys = modelInList.keySet();
        	for(String k : mkeys) {
        		ps.setString(modelInList.get(k),k);
            }
        	// Custom string values are already pattern-formatted and are bound at their own
        	// positions, which sit between the date and step positions.
        	for(Map.Entry<Integer,String> e : customStringParams.entrySet()) {
        		ps.setString(e.getKey().intValue(), e.getValue());
        	}
        	// Custom numeric values are bound as floats at their recorded positions.
        	for(Map.Entry<Integer,Float> e : customNumberParams.entrySet()) {
        		ps.setFloat(e.getKey().intValue(), e.getValue().floatValue());
        	}
        	
        	// A null ListInfo is passed, so _pa.getList works out the list's columns itself;
        	// maxRows and locale go through unchanged.
        	ListInfo li = null;
           BasicList bl = _pa.getList(ps, li, maxRows,locale);
                return bl;
        }
        catch(Exception e)
        {
            // Any failure while building or running the query is logged under message 28 along
            // with its stack trace, then rethrown wrapped.
            Debug.logError(28, 119, e.toString());
            Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
        }
        finally
        {
            // The statement is closed on every path. A failure to close is printed and does not
            // replace the result or the original exception.
            if(ps != null) try{ps.close();}catch(SQLException se){se.printStackTrace();}
        }
    }

    /**
     * True for the seven SQL comparison operators =, !=, <>, <, >, <= and >=. Contains returns
     * false, and a null op throws NullPointerException.
     */
    private static boolean isComparisonOperator(String op)
    {
        return op.equals("=") || op.equals("!=") || op.equals("<>")
                || op.equals("<") || op.equals(">")
                || op.equals("<=") || op.equals(">=");
    }

    /**
     * Builds and runs the same instance search as generateListSQL with position-map binding.
     * Differences: customID can be exact, step filters need a single non-null model id,
     * custom-field pipeline search is absent, and two "Field=Value" text filters become IN
     * subqueries. Date bounds are bound with gmtCalendar.
     */
    public final static BasicList generateListSQLWithFilter(IData pipeline, String [] procModelIDArray, 
		String procLabel, int [] procStates, String instanceID, String parentID, String customID, 
		String dateCreated, Long fromDate, Long toDate, String stepid,String userName,
		String role,boolean isAnd, String criteriaFilter, String modelCriteriaFilter,boolean isCustomIDExact, int maxRowsPerPage,Locale locale)
		throws MonitorException {

		// this map is used to store the parameter indexes of each field
		Map<String, Integer> params = new HashMap<String, Integer>();
		// The maps below store bind positions by key: the status code, model id or field name;
		// values and mvalues map each bind position to its value. They are read back after the SQL is generated.
		Map<Integer, Integer> statusInList = new HashMap<Integer, Integer>();
		// Unlike generateListSQL, the model IN list here always stays inside cs, because no
		// logged-field table is joined.
		Map<String, Integer> modelInList = new HashMap<String, Integer>();
		// fields maps each instance-data field alias from criteriaFilter to the bind position of
		// its alias match. values maps positions to the compared string values.
		Map<String, Integer> fields = new HashMap<String, Integer>();
		Map<Integer, String> values = new HashMap<Integer, String>();
		// mfields and mvalues do the same for modelCriteriaFilter, matching against the model
		// filter table instead of instance data.
		Map<String, Integer> mfields = new HashMap<String, Integer>();
		Map<Integer, String> mvalues = new HashMap<Integer, String>();
		// Next free bind position. The code below uses index++ so each put records the current
		// value and advances it in one step.
		int index = 1;
		
		initialize();

        // helper object that contains where clause info
        final CriteriaSet cs = new CriteriaSet();
		// Same operator switch as generateListSQL. With isAnd false, the top-level filters combine
		// with operator 2.
		if (!isAnd)
        	cs.setOperator(2);

        // query object to run Proc Summary
        final Query q = new Query(_pa.PROCR_SELECT_COLS);
		// Same select list as generateListSQL, except that PARENTINSTANCEITERATION and
		// PROCESSLABEL are selected by table and column name.
		q.addSelectColumn(_pa.PROCRECENT_COL_AUDSTRING);
		q.addSelectColumn(_pa.PROCRECENT_COL_STATDECD);
		q.addSelectColumn(_pa.PROCRECENT_COL_PROCKEYDECD);
        q.addSelectColumn(_pa.TBL_PROC, "PARENTINSTANCEITERATION");
		q.addSelectColumn(_pa.TBL_PROCDEF, "PROCESSLABEL");

        q.setQueryDistinct(); // select distinct

		// join ProcRecent with Proc and ProcDef
		q.addWhereCriterion(_pa.PROCRECENT_COL_IID, "=", _pa.PROC_COL_IID);
		// The recent row is joined to its process row at the same audit time and to the model
		// definition by process key. Results are ordered by audit time.
		q.addWhereCriterion(_pa.PROCRECENT_COL_AUDTIME, "=", _pa.PROC_COL_AUDTIME);
		q.addWhereCriterion(_pa.PROCRECENT_COL_PROCKEY, "=", PROCDEF_COL_PROCKEY);
        q.addOrderByColumn(_pa.PROCRECENT_COL_AUDTIME, 1);
         
		// define where clause to check for procName if specified
		PreparedStatement ps = null;
        try {
			// Same upper-case %...% match on the model label as generateListSQL. It takes the
			// first bind position when present.
			if (procLabel != null && !procLabel.equals("")) {

				cs.addCriterion(new Function("UPPER", PROCDEF_COL_PROCLABEL), "LIKE", new PSParameter());
				procLabel = "%" + procLabel.trim().toUpperCase() + "%";
				params.put("procLabel", index++);
	        }
			// Status codes get consecutive positions in array order, one for each placeholder of
			// the IN list.
			if (procStates != null && procStates.length > 0) {
				final InList il = MonitorUtil.createInListAsParams(procStates);
				cs.addCriterion(_pa.PROCRECENT_COL_STATUS, "IN", il);
				for(int i = 0; i < procStates.length; i++) 
					statusInList.put(procStates[i], index++);
			}
			if (instanceID != null && !instanceID.equals("")) {
	            cs.addCriterion(new Function("UPPER", _pa.PROCRECENT_COL_IID), "LIKE", new PSParameter());
				instanceID = "%" + instanceID.trim().toUpperCase() + "%";
				params.put("instanceID", index++);
			}
			if (parentID != null && !parentID.equals("")) {
	            cs.addCriterion(new Function("UPPER", _pa.PROC_COL_PIID), "LIKE", new PSParameter());
				parentID = "%" + parentID.trim().toUpperCase() + "%";
				params.put("parentID", index++);
			}
			if (customID != null && !customID.equals("")) {
				// Exact mode binds customID untouched: no trim and no upper-casing, so " ABC "
				// only matches a stored value with those spaces.
				if (isCustomIDExact) {
	                cs.addCriterion(_pa.PROCRECENT_COL_EID, "=", new PSParameter());
					params.put("customID", index++);
				}
				else {
	                // Substring mode upper-cases the column and the trimmed input, like the
	                // instance and parent id filters.
	                cs.addCriterion(new Function("UPPER", _pa.PROCRECENT_COL_EID), "LIKE", new PSParameter());
					customID = "%" + customID.trim().toUpperCase() + "%";
					params.put("customID", index++);
				}
			}
			// As in generateListSQL, a non-empty dateCreated replaces both bounds with its range's
			// begin and end.
			if (dateCreated != null && !dateCreated.equals("")) {
				final Range rangedt = MonitorUtil.createDateRangeString(dateCreated);
				fromDate = (Long)rangedt.getBegin().getValue();
				toDate = (Long)rangedt.getEnd().getValue();
			}
			// initializing the criteria set for dates
			final CriteriaSet dateCS = new CriteriaSet();
			// fromDate must be non-null; 0 or less disables the bound. The criterion is added
			// before the time conversion, which does not matter because values are bound only
			// later.
			if(fromDate.longValue() > 0) {
				dateCS.addCriterion(_pa.PROCRECENT_COL_AUDTIME, ">=", new PSParameter());
				fromDate = MonitorUtil.getLocalTime(fromDate);
				params.put("fromDate", index++);
			}

			// The upper bound is handled the same way and bound later with gmtCalendar.
			if(toDate.longValue() > 0) {
				dateCS.addCriterion(_pa.PROCRECENT_COL_AUDTIME, "<=", new PSParameter());
				toDate = MonitorUtil.getLocalTime(toDate);
				params.put("toDate", index++);
			}
			
			// adding the date criteria set into the main criteria set
			if(dateCS.getCriteriaSize() > 0)
				cs.addCriteria(dateCS);
			// get the step info
			boolean custTableAdded = false;
			// addTable tracks whether any step-table filter was used, so the step table is joined
			// at most once.
			boolean addTable = false;
			// step criteria are only applied when exactly one model id is supplied
			if(procModelIDArray != null && procModelIDArray.length == 1 
				&& procModelIDArray[0] != null) {
				if (stepid != null && !stepid.equals("")) {
					cs.addCriterion(_pa.PROCSTEP_COL_STEPID, "=", new PSParameter());
					stepid = stepid.trim();
					params.put("stepID", index++);
					addTable = true;
				}
				if (userName != null && !userName.equals("")) {
					cs.addCriterion(new Function("UPPER", _pa.PROCSTEP_COL_USERNM), "LIKE", new PSParameter());
					userName = "%" +  userName.trim().toUpperCase() + "%";
					params.put("userName", index++);
					addTable = true;
				}
				if (role != null && !role.equals("")) {
					cs.addCriterion(new Function("UPPER", _pa.PROCSTEP_COL_ROLENM), "LIKE", new PSParameter());
					role = "%" + role.trim().toUpperCase() + "%";
					params.put("role", index++);
					addTable = true;
				}
				// Joins the step table to the recent row on instance id only when one of the three
				// step filters added a criterion.
				if(addTable) {
						q.addFromTable(_pa.TBL_PROCSTEP);
                        q.addWhereCriterion(_pa.PROCSTEP_COL_IID,
                                            "=",
                                            _pa.PROCRECENT_COL_IID);
				}
					
			}
			// Model IN list, always placed in cs. Its positions come before any criteriaFilter or
			// modelCriteriaFilter placeholders.
			if (procModelIDArray != null && procModelIDArray.length > 0) {
				final InList il = MonitorUtil.createInListAsParams(procModelIDArray);
		        if(!il.isEmpty()) {
					cs.addCriterion(_pa.PROCRECENT_COL_PROCKEY, "IN", il);
					for(int i = 0; i < procModelIDArray.length; i++)
						modelInList.put(procModelIDArray[i], index++);
		        }
			}
			// adding the operational data criterias (ProcData)
			if(criteriaFilter != null && criteriaFilter.length() > 0) {

					// Joins instance data to the recent row on instance id and parses
					// criteriaFilter of the form Field=Value[,Value...], with pairs separated by "
					// AND ".
					q.addFromTable(_pa.TBL_PROCDATA);
        	        q.addWhereCriterion(_pa.PROCDATA_COL_IID, "=", _pa.PROCRECENT_COL_IID);
					final CriteriaSet csReturn = new CriteriaSet();
					String fieldName = null;
					String stringValue = null;
	
					// the client sent criteriaFilter as Field=Value. The below lines
					// pick each such pair and create crieterias

					criteriaFilter = criteriaFilter.replace(" and "," AND ");
					// Only lower-case " and " is first normalised to " AND "; other spellings such
					// as " And " do not split. "region=east AND tier=gold" becomes two pairs; text
					// without a separator is one pair.
					if(criteriaFilter.indexOf(" AND ") > 0) 
					{
						// Each token the scanner returns is one Field=Value pair. Every pair gets
						// its own csKeyValue and its own subquery.
						Scanner scannerAnd = new Scanner(criteriaFilter);
						scannerAnd.useDelimiter(" AND ");
	
						while(scannerAnd.hasNext()) {
							final CriteriaSet csKeyValue = new CriteriaSet();
							// A pair is split on "=": the first token is the name and the second
							// the value. A pair with no "=" makes the second next() throw, and a
							// value containing "=" is cut there.
							Scanner scannerEquals = new Scanner(scannerAnd.next());
							scannerEquals.useDelimiter("=");
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							// Quotes were replaced by spaces, so trimming removes them at the
							// ends: "'region'" becomes region. Quotes in the middle become inner
							// spaces.
							fieldName = fieldName.trim();
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCDATA_COL_FLDALIAS, "=", new PSParameter());
							// The alias placeholder was added just before, so its position is
							// recorded now and precedes those of its values.
							fields.put(fieldName, index++);
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							// The value is cleaned the same way as the name: quotes become spaces,
							// then the ends are trimmed.
							stringValue = stringValue.trim();
							// A comma after the first character makes a value list. "east, west"
							// adds two STRVAL placeholders bound to east and west, combined with
							// operator 2 as one group. A leading comma leaves the whole text as a
							// single value.
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
									values.put(index++, stringListValue);
								}
								csKeyValue.addCriteria(csValueList);
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
							 	values.put(index++, stringValue);
							}
							// get all the instance ids of all the processes with paremeters matching
							// the key values
							final Query critQuery = new Query();
							// Subquery selecting instance ids from instance data where the alias
							// and value criteria of this pair hold. The outer query keeps
							// instances whose id is IN this set.
							critQuery.addFromTable(_pa.TBL_PROCDATA);
							critQuery.addSelectColumn(_pa.PROCDATA_COL_IID);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							// csReturn collects one IN subquery per pair with its default
							// operator. Each pair is tested separately, so two pairs may be
							// satisfied by different data rows of the same instance.
							csReturn.addCriterion(PROCRECENT_COL_IID, "IN", critQuery);
						}
					}
					else { // a single Field=Value pair

							// Single-pair path, also taken when " AND " sits at position 0.
							// Parsing and placeholder order match the multi-pair path: alias
							// first, then its values.
							Scanner scannerEquals = new Scanner(criteriaFilter);
							scannerEquals.useDelimiter("=");
							final CriteriaSet csKeyValue = new CriteriaSet();
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							fields.put(fieldName, index++);
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCDATA_COL_FLDALIAS, "=", new PSParameter());
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
									values.put(index++, stringListValue);
								}
								csKeyValue.addCriteria(csValueList);
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCDATA_COL_STRVAL, "=", new PSParameter());
							 	values.put(index++, stringValue);
							}
							// get all the instance ids of all the processes with paremeters matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCDATA);
							critQuery.addSelectColumn(_pa.PROCDATA_COL_IID);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							csReturn.addCriterion(_pa.PROCRECENT_COL_IID, "IN", critQuery);
					}
					// The whole instance-data group joins cs, so it combines with the other
					// filters using the operator chosen by isAnd.
					cs.addCriteria(csReturn);

			}

			// adding the business data criterias (ProcFilter)
			if(modelCriteriaFilter != null && modelCriteriaFilter.length() > 0) {

					// Joins the model filter table on process key and parses modelCriteriaFilter
					// the same way as criteriaFilter, but these criteria restrict models, not
					// instances.
					q.addFromTable(_pa.TBL_PROCFILTER);
        	        q.addWhereCriterion(_pa.PROCFILTER_COL_PROCKEY, "=", _pa.PROCDEF_COL_PROCKEY);
					final CriteriaSet csReturn = new CriteriaSet();
					String fieldName = null;
					String stringValue = null;
	
					// the client sent modelCriteriaFilter as Field=Value. The below lines
					// pick each such pair and create crieterias

					modelCriteriaFilter = modelCriteriaFilter.replace(" and "," AND ");
					// Same " AND " splitting as above. Each pair adds its name and value positions
					// to mfields and mvalues.
					if(modelCriteriaFilter.indexOf(" AND ") > 0) 
					{
						Scanner scannerAnd = new Scanner(modelCriteriaFilter);
						scannerAnd.useDelimiter(" AND ");
	
						while(scannerAnd.hasNext()) {
							final CriteriaSet csKeyValue = new CriteriaSet();
							Scanner scannerEquals = new Scanner(scannerAnd.next());
							scannerEquals.useDelimiter("=");
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCFILTER_COL_FLDNM, "=", new PSParameter());
							// Each model filter name gets its position right after its FLDNM
							// placeholder, mirroring the instance-data branch.
							mfields.put(fieldName, index++);
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
									// List items are bound as separate string values, combined
									// with operator 2 as in the instance-data branch.
									mvalues.put(index++, stringListValue);
								}
								csKeyValue.addCriteria(csValueList);
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
							 	mvalues.put(index++, stringValue);
							}
							// get the process keys of all the models with filter values matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCFILTER);
							critQuery.addSelectColumn(_pa.PROCFILTER_COL_PROCKEY);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							// An instance qualifies when its model key appears among the keys
							// whose filter fields match this pair, so every instance of a matching
							// model passes.
							csReturn.addCriterion(_pa.PROCRECENT_COL_PROCKEY, "IN", critQuery);
						}
					}
					else { // a single Field=Value pair

							Scanner scannerEquals = new Scanner(modelCriteriaFilter);
							scannerEquals.useDelimiter("=");
							final CriteriaSet csKeyValue = new CriteriaSet();
							// extract the field name and strip its quotes
							fieldName = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							fieldName = fieldName.trim();
							mfields.put(fieldName, index++);
							// add the field name criterion to the criteria set
							csKeyValue.addCriterion(_pa.PROCFILTER_COL_FLDNM, "=", new PSParameter());
							// handling multiple values to the same field name. For handling this the we pick
							// each value and add an or criteria for each
							stringValue = scannerEquals.next().replace('\"', ' ').replace('\'', ' ');
							stringValue = stringValue.trim();
							if(stringValue.indexOf(",") > 0) {
								CriteriaSet csValueList = new CriteriaSet();
								csValueList.setOperator(2);
								Scanner scannerComma = new Scanner(stringValue);
								scannerComma.useDelimiter(",");
								while(scannerComma.hasNext()) {
									String stringListValue = scannerComma.next().replace('\"', ' ').replace('\'', ' ');
									stringListValue = stringListValue.trim();
									csValueList.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
									mvalues.put(index++, stringListValue);
								}
								csKeyValue.addCriteria(csValueList);
							}
							else { // single value
							 	csKeyValue.addCriterion(_pa.PROCFILTER_COL_STRVAL, "=", new PSParameter());
							 	mvalues.put(index++, stringValue);
							}
							// get the process keys of all the models with filter values matching
							// the key values
							final Query critQuery = new Query();
							critQuery.addFromTable(_pa.TBL_PROCFILTER);
							critQuery.addSelectColumn(_pa.PROCFILTER_COL_PROCKEY);
							// giving the where criteria to our inner query
							critQuery.addWhereCriteria(csKeyValue);
							csReturn.addCriterion(_pa.PROCRECENT_COL_PROCKEY, "IN", critQuery);
					}
					// The model-filter group joins cs last, so its placeholders come after every
					// other filter's in the final SQL.
					cs.addCriteria(csReturn);

			}


			// finally adding the main criteria set into the query
			if(cs.getCriteriaSize() > 0)
			q.addWhereCriteria(cs);
		
			// The final SQL is logged before binding. Each bind position below must line up with a
			// placeholder in this text.
			Debug.logDebugPlus(4, 43, 119, q.toString());

			final DataSource ds = _pa.getDataSource();
			ps = new ISPreparedStatement(ds, q.toString());
			ps.clearParameters();
			// Binding pass. Names not present in params were not used. Note that stepId is keyed
			// "stepID" here, not "stepId" as in generateListSQL.
			Integer num = params.get("procLabel");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), procLabel);
			Set<Integer> skeys = statusInList.keySet();
			for (Integer k: skeys) {
				ps.setInt(statusInList.get(k), k.intValue());
			}
			num = params.get("instanceID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), instanceID);
			num = params.get("parentID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), parentID);
			num = params.get("customID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), customID);
			num = params.get("fromDate");
			// Both bounds are bound with gmtCalendar, so the driver reads the Timestamp as GMT
			// rather than the JVM zone.
			if(num != null && num.intValue() > 0)	ps.setTimestamp(num.intValue(), new Timestamp(fromDate.longValue()), gmtCalendar);
			num = params.get("toDate");
			if(num != null && num.intValue() > 0)	ps.setTimestamp(num.intValue(), new Timestamp(toDate.longValue()), gmtCalendar);
			num = params.get("stepID");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), stepid);
			num = params.get("userName");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), userName);
			num = params.get("role");
			if(num != null && num.intValue() > 0)	ps.setString(num.intValue(), role);
			// Model ids are bound after the step filters, at the positions handed out when the IN
			// list was built.
			Set<String> mkeys = modelInList.keySet();
			for (String k: mkeys) {
				ps.setString(modelInList.get(k), k);
			}
			// Field aliases are bound by looking up their recorded position: alias "region" at
			// position 12 sets parameter 12 to "region".
			Set<String> keys = fields.keySet();
			for (String k: keys) {
				ps.setString(fields.get(k), k);
			}
			// Instance-data values are already keyed by position, so they are bound straight from
			// the map entries.
			for (Map.Entry<Integer, String> e : values.entrySet()) {
				ps.setString(e.getKey().intValue(), e.getValue());
			}
			// Model filter names and values are bound the same way as the instance-data aliases
			// and values above.
			keys = mfields.keySet();
			for (String k: keys) {
				ps.setString(mfields.get(k), k);
			}
			for (Map.Entry<Integer, String> e : mvalues.entrySet()) {
				ps.setString(e.getKey().intValue(), e.getValue());
			}

			ListInfo li = null;
			// Runs the bound statement with a null ListInfo, capping the rows at maxRowsPerPage.
			BasicList bl = _pa.getList(ps, li, maxRowsPerPage, locale);
			return(bl);
		}
		catch (final Exception e){
			Debug.logError(28, 119, e.toString());
			Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		}
		finally {
			if (ps != null) {
				// Closing is attempted on every path, and a close failure is ignored.
				try { ps.close(); } catch (final SQLException ignore) {}
			}
		}
	}

	/**
	 * Convenience overload that passes onlyTopLevel as false and forwards every other argument
	 * unchanged.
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
	 * Runs the ws search through _pa. When a parent instance id is given, it also collects every
	 * nested subprocess instance under that parent. For custom-field searches only, it repeats the
	 * query with each descendant as the parent and merges the rows.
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
			// appendTobl decides whether descendant rows can be appended to the main result or
			// must be gathered in nestedSubprocessBL.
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
				// Descendants are gathered depth-first using the locale of the current service
				// invocation, not a parameter.
				instances = getNestedSubprocInstances(parentInstanceId,instances, com.wm.app.b2b.server.Service.getLocale());				
				// A null main result, or one without ListInfo, cannot take appended rows, so
				// descendant lists are gathered in nestedSubprocessBL instead.
				if(bl==null || bl.getListInfo() == null){
					appendTobl = false;
				}
				
				for(String inlineChildInstanceId:instances)				
				{	
					BasicList blChild = null;
					// Only custom-field searches query each descendant. Without one, each
					// descendant contributes an empty BasicList, so the merged result is the main
					// list.
					if(custom != null){//searching by custom field
						blChild = _pa.getWsInstanceList(modelNode, modelId,modelName, customId,
											modelVersion, instanceId,inlineChildInstanceId,  status, 
											timeSince, fromDate, toDate, chkTimeSince, 
											stepId,user, role, exStatus,custom, maxRows, 
											doNodeAndCond, onlyTopLevel, parentLoopIter, parentStepIter);
					}else{//no custom field search
						blChild =  new BasicList();
					}
					if(appendTobl){
						// Appends each descendant's rows in the depth-first order returned by
						// getNestedSubprocInstances.
						bl.append(blChild);
					}else{
						if(blChild != null){
							// The first usable descendant list becomes the accumulator. A later
							// list replaces it instead of being appended if the accumulator has no
							// ListInfo.
							if(nestedSubprocessBL != null && nestedSubprocessBL.getListInfo()!= null){
								nestedSubprocessBL.append(blChild);
							}else{
								nestedSubprocessBL = blChild;
							}
						}
					}
					
				}//-- finished for loop
			}
			// Returns the main list when appending was possible or no descendant list was
			// gathered. Otherwise the gathered descendant lists replace a main result that was
			// null or had no ListInfo.
			if(appendTobl || nestedSubprocessBL == null){				
				return bl;
			}else{
				return nestedSubprocessBL;
			}
		}
		catch (SQLException e) {
			// SQL failures use message 28 and any other failure uses message 4. Both are logged
			// with a stack trace and rethrown wrapped.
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

			// Pass-through with no extra logic. recordCount becomes maxRows and customTable is
			// forwarded unchanged to getInstanceListPublic.
			BasicList bl = Instance.getInstanceListPublic(user, l, modelId, 
				modelName, status, instanceID, parentInstanceId, customID,
				dateCreated, fromdate, todate, stepid, userName, role, customTable,
				recordCount, isAnd);
			return bl;
	}
	

	/**
	 * Returns the instance's summary fields as strings in an IData. If no row exists it returns an
	 * IData holding only errorMessage (message 82) instead of throwing.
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
                // The not-found case is logged and returned as data, so callers must check
                // errorMessage before reading other keys.
                ValuesEmulator.put(doc,"errorMessage", errorMessage);
                Debug.logError(82, 119);
				return doc;
			}

			else if (bl.next()) {
				// Only the first row is read. Iterations are made strings by concatenating with
				// "", so a null column becomes the text "null".
				row = bl.getRow();
				String modelID = (String) row[bl.getIndex("PROCESSKEY")];
				String modelVersion = (String) row[bl.getIndex("MODELVERSION")];
				String parentID = (String) row[bl.getIndex("PARENTINSTANCEID")];
				String piiter = "" + row[bl.getIndex("PARENTINSTANCEITERATION")];
				String procItertion = "" + row[bl.getIndex("INSTANCEITERATION")];
				String processName = (String) row[bl.getIndex("PROCESSKEYDECODE")];
				String statusDecode = (String) row[bl.getIndex("STATUSDECODE")];
				// STATUS is cast and then dereferenced, so it must be non-null; otherwise the
				// NullPointerException is wrapped as message 18.
				String status = ((Integer) row[bl.getIndex("STATUS")]).toString();
				String timestamp = (String) row[bl.getIndex("AUDITTIMESTRING")];
				Long runtime = (Long) row[bl.getIndex("AUDITTIMESTAMP")];
				// Both audit and deployment times are unboxed for the comparison below, so both
				// must be non-null.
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
					// The label lookup may fail; oldImage then stays null just as when no
					// redeployment happened. oldImage is put into the result in both cases.
					try{
						updatedImageNO = PkgUtil.lbl("pm.processUpdatedAgainNoImage");
					}catch (Exception e) {
							updatedImageNO = null;
					}
				}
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
	 * Returns the model id, model version and deployment version of an instance, or an IData
	 * holding only errorMessage when no row exists.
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

			// The row-count check above guarantees a row exists, so the result of next() is not
			// checked. String.valueOf turns a null deployment version into "null".
			bl.next();
			row = bl.getRow();
			modelID = (String)row[bl.getIndex("PROCESSKEY")];
			modelVersion = (String)row[bl.getIndex("MODELVERSION")];
			deploymentVersion = (Integer)row[bl.getIndex("DEPLOYMENTVERSION")];
			ValuesEmulator.put(doc,"modelID", modelID);
			ValuesEmulator.put(doc,"modelVersion", modelVersion);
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
			// Only calls Model.getCOM(); its result is not kept here.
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
		// Returns the instance's detail fields as their database types (Integer, Long, Boolean)
		// rather than strings, plus deployVersion and, when available, parentCustomId.
		Object[] row = null;
		BasicList bl = null;
		IData doc = IDataFactory.create();

		String qcid = null;

		try {
			// If no row exists, the IData is returned empty with no error message, unlike
			// getInstance.
			bl = _pa.getProcessInstance(instanceID, l);
			
			// grab the row from the basic list object 
			if (bl.next()) {
				// Unlike getInstance, iterations stay Integer objects here, and a null column
				// stays null instead of becoming "null".
				row = bl.getRow();
				String modelId = (String) row[bl.getIndex("PROCESSKEY")];
				String parentId = (String) row[bl.getIndex("PARENTINSTANCEID")];
				Integer piiter = (Integer) row[bl.getIndex("PARENTINSTANCEITERATION")];
				Integer procIteration = (Integer) row[bl.getIndex("INSTANCEITERATION")];
				String processName = (String) row[bl.getIndex("PROCESSKEYDECODE")];
				String processLabel = (String) row[bl.getIndex("PROCESSLABEL")];				
				String modelVersion = (String) row[bl.getIndex("MODELVERSION")];
				Integer modelType = (Integer) row[bl.getIndex("TYPE")];
				Integer analysisInteger = (Integer)row[bl.getIndex("TRACKINGENABLED")];
				Boolean analysisEnabled;
				// TRACKINGENABLED equal to 1 gives true and any other value gives false. A null
				// column throws and is wrapped as message 18.
				if (analysisInteger.intValue() == 1) {
					analysisEnabled = new Boolean(true);
				}
				else {
					analysisEnabled = new Boolean(false);					
				}
				
				String statusDecode = (String) row[bl.getIndex("STATUSDECODE")];
				Integer status = (Integer) row[bl.getIndex("STATUS")];
				// contextId is always stored as null in this method.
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
				ValuesEmulator.put(doc,"contextId", qcid);
				ValuesEmulator.put(doc,"parentInstanceIteration", piiter);
				ValuesEmulator.put(doc,"startTime", startTime);
				ValuesEmulator.put(doc,"firstStatus", firstStatus);
				
				// procIteration.toString() runs in the log call, so a null INSTANCEITERATION fails
				// here.
				Debug.logDebugPlus(4, 61, 119,
						new String[]{instanceID, procIteration.toString(), modelId, statusDecode});
				
				/* Add the deployment version */
				int deplversion = _pa.getDeployVersion(modelId, modelVersion, startTime);
				// The deployment version is derived from model id, model version and the
				// instance's first timestamp, so instances started at different times can map to
				// different deployments.
				ValuesEmulator.put(doc,"deployVersion", new Integer(deplversion));
				// The parent's custom id is added only when the instance has a parent and that
				// parent's id is non-empty.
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
	 * Delegates the paged search entirely to _pa, passing doc through. Only SQLException is
	 * wrapped as message 28; other exceptions propagate unchanged.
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
						// Logs the list itself, or the word "empty" when the list has no rows.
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

		// Returns the match count. Descendants of parentInstanceId add their own counts only for
		// custom-field searches: a base count of 3 plus two descendants with 1 each gives 5.
		// Failures are rethrown without logging.
		initialize();
		try {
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
      		throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		}
		catch (Exception e) {
            throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
		}
	}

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
        // Builds one step's detail record: start time from a separate query, status merged across
        // status rows, pipeline flag, service name via the step's context id, and a URL from an
        // external service for case steps (system 3) or user-task steps (system 2).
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
        // An empty or null processInstanceID falls back to instanceID.
        if ((processInstanceID == null) || (processInstanceID.equals(""))) {
            processInstanceID = instanceID;
        }

        try {
            bl = _pa.getWSStepDetail(instanceID, iiter, stepid, stepiter,
                    modelId, deployVersion, locale);

            // get first timestamp
            BasicList starttime = _pa.getWSStepFirstTime(instanceID, iiter, stepid, stepiter,locale);

            // startTime defaults to 0, but startTime and startTimeString are only put into data
            // when the first-time query returns a row.
            Long startTime = new Long(0);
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
                // Identity fields, context id, server, system and external id are taken from the
                // first row only. Later rows can only update status.
                if(firstRow) {
                   String stepId = (String) stepRow[bl.getIndex("STEPID")];
                   String stepName = (String) stepRow[bl.getIndex("STEPLABEL")];
                   Integer stepIter = (Integer) stepRow[bl.getIndex("STEPITERATION")];
                   String statusDecode = (String) stepRow[bl.getIndex("STATUSDECODE")];
                   Integer status = (Integer) stepRow[bl.getIndex("STATUS")];
                   Long endTime = (Long) stepRow[bl.getIndex("AUDITTIMESTAMP")];
                   String endTimeString = (String) stepRow[bl.getIndex("AUDITTIMESTRING")];
                   String serverId = (String) stepRow[bl.getIndex("SERVERID")];
                   // system is replaced by the column value. It is later dereferenced, so a null
                   // SYSTEM_ column fails inside the try and is wrapped.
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
                   // the step's context: the parent context of the service it ran (looked up below)
                   cid = (String) stepRow[bl.getIndex("CONTEXTID")];
                   // The context id is stored as-is, even if null. Only a non-empty value triggers
                   // the service lookup below.
                   ValuesEmulator.put(data, "contextId", cid);
                   ValuesEmulator.put(data, "component", component);
                   firstRow = false;
                } else {
                   String statusDecode = (String) stepRow[bl.getIndex("STATUSDECODE")];
                   Integer status = (Integer) stepRow[bl.getIndex("STATUS")];

                   // ValuesEmulator.get returns the value the key holds now, so status2 is the
                   // status kept so far, not this row's. Only while that earlier status is 1 or
                   // 4096 does a later row replace status and statusDecode; once any other status
                   // is stored, later rows leave it unchanged.
                   Integer status2 = (Integer) ValuesEmulator.get(data, "status");
                   // Statuses 1, 2, 4 in row order: the stored 1 is replaced by 2, and 2 then
                   // stays even though 4 follows.
                   if ((status2.intValue() == 1) || (status2.intValue() == 4096)){
                      ValuesEmulator.put(data, "statusDecode", statusDecode);
                      ValuesEmulator.put(data, "status", status);
                   }
                }
            }
            // Only the first element of the returned flags array is published as pipelineFlag, and
            // only when the array is non-null.
            Integer[] flags = _pa.pipelineIsNull(instanceID, iiter, stepid, stepiter);
            if (flags != null){
               ValuesEmulator.put(data, "pipelineFlag", flags[0]);
            }
            // if cid exists, the service of this step has a "parent" cid
            if (cid != null && !cid.equals("")) {
                // The service name comes from the first service row whose parent context id is
                // this step's context id. Later rows are ignored.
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
            	// Case step (system 3) whose status rows carried no external id: a separate query
            	// supplies it from its first row, if any.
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
        	// The case-type lookup runs only for case steps that now have an external id. Its
        	// failures are logged and not rethrown.
        	IData output = IDataFactory.create();
	        try {
	            IData input = IDataFactory.create();

	            ValuesEmulator.put(input, "ProcessModelId", modelId);
	            ValuesEmulator.put(input, "ProcessModelVersion", modelVersion);
	            ValuesEmulator.put(input, "ProcessStepId", stepid);

	            // Asks the wm.prt.monitor service getCaseTypeInfo for the case type of this model
	            // version and step.
	            output = com.wm.app.b2b.server.Service.doInvoke("wm.prt.monitor", "getCaseTypeInfo", input);

	            if (output != null) {
	                String caseTypeId = ValuesEmulator.getString(output, "CaseTypeId");
	                String caseTypeName = ValuesEmulator.getString(output, "CaseTypeName");
	                String caseURL = null;

	                // taskURL and taskID are set only when a non-empty CaseTypeId comes back. The
	                // URL is built by concatenating externalId, caseTypeId and caseTypeName.
	                if(caseTypeId != null && !caseTypeId.equals("")) {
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
        	// User-task step (system 2): finds the task by instance id, step id and step iteration
        	// through the task client.
        	IData output = IDataFactory.create();

	        try {
	            IData input = IDataFactory.create();
	            IData tasksearchquery = IDataFactory.create();
	            // Three equality terms on processInstanceID, stepID and stepIteration. The
	            // iteration is sent as text, e.g. 2 becomes "2".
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
            ValuesEmulator.put(terms[2], "Value", Integer.toString(stepiter));

            ValuesEmulator.put(tasksearchquery, "Terms", terms);

            // Task data is not requested, so only the task id and task info come back.
            ValuesEmulator.put(input, "includeTaskData", "false");
            ValuesEmulator.put(input, "TaskSearchQuery", tasksearchquery);

            Debug.logDebugPlus(5, 146, 119, "taskSearch input parameters: " + instanceID + ":" + stepid);

            // First search uses the process-instance field names.
            output = com.wm.app.b2b.server.Service.doInvoke("pub.task.taskclient", "searchTasks", input);

             IData[] tasks = (IData[]) ValuesEmulator.get(output, "Tasks");
            // If there are no tasks, or the first entry is null, the first two term field names
            // are switched to collaborationProcessID and collaborationStepID and the search is
            // repeated. The stepIteration term is unchanged.
            if (tasks == null || tasks.length == 0 || (tasks != null && tasks.length > 0 && tasks[0] == null)) {
                String[] collaborationProcessIDFieldName = {"collaborationProcessID"};
                String[] collaborationStepIDFieldName = {"collaborationStepID"};

                ValuesEmulator.put(terms[0], "Fields", collaborationProcessIDFieldName);
                ValuesEmulator.put(terms[1], "Fields", collaborationStepIDFieldName);
                output = com.wm.app.b2b.server.Service.doInvoke("pub.task.taskclient", "searchTasks", input);
            }
	        } catch (Exception e) {
	            // A task-search failure is logged and not thrown. output then keeps whatever the
	            // last successful call, or the initial empty IData, left in it.
	            Debug.logError(144, 119, e.toString());
	            Debug.logDebugPlus(4, 144, 119, Debug.stackTraceToString(e));
	       	}

	        // Non-null output with no usable tasks, or null output, sets taskURL and taskID to
	        // empty strings, so user-task steps always carry both keys.
	        if (output != null) {
                IData[] tasks = (IData[]) ValuesEmulator.get(output, "Tasks");
                if (tasks != null && tasks.length > 0 && tasks[0] != null) {
                	// Only the first task is used. Its taskUrl comes from TaskInfo, and an empty
                	// string is stored when TaskInfo is absent.
                	String taskID = ValuesEmulator.getString(tasks[0], "TaskID");
                    ValuesEmulator.put(data, "taskID", taskID);

                    IData taskinfo = (IData)ValuesEmulator.get(tasks[0], "TaskInfo");
                    if(taskinfo != null){
	                    String taskURL = ValuesEmulator.getString(taskinfo, "taskUrl");
	                    ValuesEmulator.put(data, "taskURL", taskURL);
	                }
                    else {
                    	Debug.logDebugPlus(5, 146, 119, "taskSearch no taskinfo");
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
            // Initialization failure is logged as critical and rethrown with only the exception
            // text.
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException (e.toString());
        }
        Table t = null;
        try {
            // Returns null when the step has no history rows. Otherwise rows are copied by
            // position under six fixed column names, so the query must return exactly those
            // columns in that order.
            BasicList bl = _pa.getWSStepHistory(id, iter, stepid, stepiter, locale);
            Debug.logDebugPlus(4, 116, 119, bl);
            if (bl.getRowCount() > 0) {
                String[] cols = {"startTime", "startTimeString", "status", "statusDecode", "user", "role"};
                t = new Table(cols);
                while (bl.next()) {
                    t.addRow(bl.getRow());
                }
            }
        } catch (Exception e) {
            Debug.logError(907, 119, e.toString());
            Debug.logDebugPlus(4, 907, 119, Debug.stackTraceToString(e));
            // Wrapped with the original exception only and no PkgUtil message, unlike most methods
            // here.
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
        // Builds an annotated process image: checks the user's model permission, merges step
        // statuses from the instance and its nested instances, builds the image map, transitions
        // and bounds, then saves an SVG or JPEG for the whole model or for one inline node.
        initialize();
        IData imageData = IDataFactory.create();
        String svgURL = null;
        String jpgURL = null;
        Table imageMap = null;
        Debug.logDebugPlus(4, 83, 119, id, nodeID);
        List<String> filter = null;
    	// The model filter is read only when DLS is enabled. Otherwise filter stays null and the
    	// permission test below passes through its first condition.
    	if(Permissions.dlsEnabled) {
    		filter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
    	}

        try {
            String[] modelIDVersion = _pa.getModelIDForInstance(id);

            // No model for this instance: the MonitorException thrown here is caught below and
            // rewrapped as message 16.
            if (modelIDVersion == null) {
                throw new MonitorException(PkgUtil.lbl("pm.noProcessID"));
            }

            String modelID = modelIDVersion[0];
            // Allowed when DLS is off, or when the filter contains INCLUDEALL or this model id.
            // Otherwise the method returns an empty IData without an error.
            if((!Permissions.dlsEnabled) || (filter != null && filter.contains("INCLUDEALL")) || 
            		(filter != null && filter.contains(modelID))) {
            // The version string from getModelIDForInstance must parse as an int; otherwise the
            // failure is wrapped as message 16.
            int version = Integer.parseInt(modelIDVersion[1]);

            // The root instance is added first, then every descendant depth-first, so statuses are
            // gathered across all nested instances.
            Collection<String> instances = new ArrayList<String>(); //Nested process instances
            if ((id != null) && !id.equals("")) {
	        	instances.add(id);
	        	instances = getNestedSubprocInstances(id, instances, com.wm.app.b2b.server.Service.getLocale());
			}
            // get an updated set of step bounds
            HashMap<String, Rectangle> boundsMap = (HashMap<String, Rectangle>) Model.getStepBoundsMapForSpecificVersion(modelID, new Integer(version).toString());
            // Maps step ids to their inline step ids for this model version. It is used by the
            // annotation step and the main-model JPEG path.
            HashMap<String, String> stepIdtoInlineStepId = (HashMap<String, String>) Model.getStepIdtoInlineStepId(modelID, new Integer(version).toString());

            // get the statuses for each step
            HashMap<String, Integer> statusMap = new HashMap<String, Integer>();
            
	        // Statuses are merged with putAll in instance order, so a step id present in both the
	        // root and a descendant ends with the descendant's status.
	        for (String id1 : instances) {
	        	HashMap<String, Integer> stepStatusMap = (HashMap<String, Integer>) getStepStatuses(id1,nodeID);
		    	statusMap.putAll(stepStatusMap);
			}
            
            imageMap = createImageMap(boundsMap, modelID, version, nodeID, id, user);

            // get all step transitions for the execution path
            Vector<StepTransition> transitionSet = getStepTransitionHighlightsForSpecificVersion(id, modelID, version);

            // Bounds limited to the given node. These, not the model-wide boundsMap, place the SVG
            // annotations.
            HashMap<String, Rectangle> inlineBoundsMap = (HashMap<String, Rectangle>) getStepBoundsMapForSpecificVersion(modelID,nodeID, version);
            Debug.logDebugPlus(4, 84, 119, inlineBoundsMap);
            // generate chunk of svg with annotated steps
            StringBuffer annotations = ImageUtil.generateAnnotationsForSVG(statusMap, inlineBoundsMap, transitionSet, nodeID, false		, stepIdtoInlineStepId);
            Debug.logDebugPlus(4, 85, 119, annotations);

            // generate chunk of svg with arrows and labels
            StringBuffer transitions = ImageUtil.generateTransitions(transitionSet);
            Debug.logDebugPlus(4, 86, 119, transitions);
            Debug.logDebugPlus(4, 87, 119, imageMap);
            // nodeID null or "0" selects the whole-model image. Any other value selects the inline
            // image of that node.
            if (nodeID != null && !nodeID.equals("0")) {
	            Debug.logDebugPlus(4, 65, 119, modelID, nodeID);
	            BasicList bl = null;
	            	// imageType "JPEG" requests stored image kind 1 and any other value kind 2. A
	            	// null imageType throws.
	            	if(imageType.equals("JPEG")) {
	            		bl = _pa.getInlineImageStream(modelID, nodeID, version, 1);
	            	}
	            	else {
	            		bl = _pa.getInlineImageStream(modelID, nodeID, version, 2);
	            	}
	            // If no stored image exists, imageData gets no imageURL, width or height, but the
	            // method still returns normally.
	            if (bl != null && (bl.next())) {
	            	Object[] row= bl.getRow();
	                byte[] imageStream = (byte[]) row[bl.getIndex("PROCESSIMAGE")];
	                int type = ((Integer) row[bl.getIndex("TYPE")]).intValue();
	                int width = ((Integer) row[bl.getIndex("WIDTH")]).intValue();
	                int height = ((Integer) row[bl.getIndex("HEIGHT")]).intValue();
	
	                // stitch together the various pieces
	                if (type == 2) {
	                    // A stored type 2 image is combined with the transition and annotation
	                    // chunks and the image map into one saved SVG.
	                    svgURL = ImageUtil.saveSVGInstanceImage(imageStream, transitions, annotations, imageMap);
	                    ValuesEmulator.put(imageData, "imageURL", svgURL);
	                    ValuesEmulator.put(imageData, "type", 2);
	                    Debug.logDebugPlus(4, 66, 119, svgURL);
	                }
	                else {
	                	// A JPEG request paints the statuses into the bitmap and returns the image
	                	// map separately. Otherwise the plain JPEG is saved and wrapped in an SVG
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
	    			// Width and height come from the stored image row, whichever format was
	    			// produced.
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
	                    		// The whole-model JPEG path also passes the inline-step mapping,
	                    		// which the node path does not.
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
        // Overload with multi-deployment-version support turned off.
        return getInstanceSteps(instanceID, locale, false);
    }
    
    /**
     * Returns the steps data for the given instance id.
     *
     * @param instanceID String Instance id
     * @param locale Locale Local name
     * @param multiDeploymentVersion boolean Whether multi deployment feature is enabled or not
     * @return IData holding the steps table, the step cid list, the step names and the cid list
     */
    public static final IData getInstanceSteps(String instanceID,
                                               Locale locale,
                                               boolean multiDeploymentVersion)
        throws MonitorException
    {
        initialize();
        
        try
        {
            BasicList bl = null;
            // Step rows are first pruned by filterInstanceSteps, which removes superseded status
            // rows and rewinds the list before the copy below.
            bl = _pa.getInstanceSteps(instanceID, locale, multiDeploymentVersion);

            bl = filterInstanceSteps(bl);
            // With no steps all four keys are present but null, so callers can read them without
            // checking the keys exist.
            if (bl == null || bl.getRowCount() == 0)
            {
                IData data = IDataFactory.create();
                ValuesEmulator.put(data, "steps", null);
                ValuesEmulator.put(data, "stepCidList", null);
                ValuesEmulator.put(data, "stepNames", null);
                ValuesEmulator.put(data, "cidList", null);
                return data;
            }

            // Copies every remaining row, keeping the list's own columns.
            Table stepStatus = new Table(bl.getFields());
            while (bl.next())
            {
                stepStatus.addRow(bl.getRow());
                Debug.logDebugPlus(4,63,119);
            }

            // Rewinds the list so createActLogList reads it again from the first row.
            bl.beforeFirst();
            Object[] inNames = new Object[3];
            inNames = createActLogList(bl);
            // createActLogList returns an untyped array: the cid-to-step map, the step-name map
            // and the id set, in that order. The casts depend on that order.
            @SuppressWarnings("unchecked")
            HashMap<String,String> cidStepID = (HashMap<String,String>)inNames[0];
            @SuppressWarnings("unchecked")
            HashMap<String,String> names = (HashMap<String,String>)inNames[1];
            @SuppressWarnings("unchecked")
            HashSet<String> cidList = (HashSet<String>)inNames[2];

            IData data = IDataFactory.create();
            ValuesEmulator.put(data, "steps", stepStatus);
            Debug.logDebugPlus(4,89,119, stepStatus);
            ValuesEmulator.put(data, "stepCidList", cidStepID);
            Debug.logDebugPlus(4,90,119, cidStepID);
            ValuesEmulator.put(data, "stepNames", names);
            Debug.logDebugPlus(4,91,119, names);
            ValuesEmulator.put(data, "cidList", cidList);
            Debug.logDebugPlus(4,92,119, cidList);
            return data;
        }
        catch (Exception e)
        {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4,4,119,Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
        }
    }
    
    /**
     * Step tables from getWSInstanceSteps, keyed by root instance id. Entries are stored only
     * while MonitorUtil.useCache() is true, may be null, and are removed by generateImageInfoWS.
     */
    private static Map<String, Table> cachedWSInstanceSteps = new HashMap<String, Table>();
    
    /**
     * Returns the cache map itself, not a copy, so callers see and can change its entries.
     */
    public static Map<String, Table> getCachedWSInstanceSteps()
    {
    	return cachedWSInstanceSteps;
    }
    
    // Recursively adds the ids of all subprocess instances below ppid to inputList
    private static Collection<String> getNestedSubprocInstances(String ppid, Collection<String> inputList, Locale locale) throws Exception
    {
    	// Depth-first walk. With A having children B and C, and B having child D, an input of [A]
    	// becomes [A, B, D, C]. Each child id is added before its own children are searched.
    	BasicList subprocInst = null;
    	subprocInst = _pa.getSubprocInstanceId(ppid, locale);
    	
    	// No subprocess rows: the list comes back unchanged, which also ends the recursion.
    	if (subprocInst == null || subprocInst.getRowCount() == 0)
    		return inputList;
    	
    	while( subprocInst.next() )
    	{
    		Object[] row = subprocInst.getRow();
    		String instId = (String)row[subprocInst.getIndex("INSTANCEID")];
    		inputList.add(instId);
    		inputList = getNestedSubprocInstances(instId, inputList, locale);
    	}
    	return inputList;
    }

    /**
     * Returns a table which contains Webservice steps data for the given instance id
     * and all of its nested subprocess instances.
     *
     * @param instanceId String Instance id
     * @param modelId String Model Id
     * @param deployVersion int Deployment Version
     * @param locale Locale Local name
     * @return table containing webservice steps data
     */
    public static final Table getWSInstanceSteps(String instanceId,
                                                 String modelId,
                                                 int deployVersion,
                                                 Locale locale)
        throws MonitorException
    {
        // Builds the step table for an instance and all nested instances: merges their step,
        // first-time, subprocess, loop and loop-first-time lists, prunes superseded rows, adds
        // rows for subprocess and loop detail, fills in start times, and caches the result when
        // caching is on.
        initialize();
        
        try
        {
            // A cached entry is returned as-is, even if it holds null.
            if(MonitorUtil.useCache() && cachedWSInstanceSteps.containsKey(instanceId))
    		{
            	//return cached WS
            	return cachedWSInstanceSteps.get(instanceId);
    		}
            
            boolean analenabled = false;
            // analysisEnabled is read once from the deployed model. It is false when the container
            // has no process for this id and version.
            IProcessContainer pc = Model.getCOM();
            IProcess proc = pc.getProcessById(modelId, deployVersion);
            if (proc != null)
                analenabled = proc.getTrackingEnabled();
            
            //Collect data from all inner processes
        	BasicList firstTimes = null;
        	// Each list starts as the first instance's list, and later instances' rows are
        	// appended to it in the depth-first order of getNestedSubprocInstances.
        	BasicList firstTimesLoop = null;
        	Table stepStatus = null;
        	Table subProcTable = null;
        	Table stepInfo = null;
        	BasicList bl = null;
        	BasicList loopIt = null;
        	Collection<String> instances = new ArrayList<String>();
        	instances.add(instanceId);
        	instances = getNestedSubprocInstances(instanceId, instances, locale);
        	for (String instId : instances)
        	{
	            BasicList firstTimes_temp = _pa.getWSStepsFirstTime(instId, locale);
	            BasicList bl_temp = _pa.getWSInstanceSteps(instId, modelId, deployVersion, locale);
	            Table subProcTable_temp = getSubprocessInstanceInfo(deployVersion, instId, com.wm.app.b2b.server.Service.getUser());
	            BasicList loopIt_temp = _pa.getWSInstanceLoopDetails(instId, locale);
	            BasicList firstTimesLoop_temp = _pa.getWSStepLoopsFirstTime(instId, locale);
	            
	            //Append all data to get the result
	            if (firstTimes == null)
	            	firstTimes = firstTimes_temp;
	            else
	            	firstTimes.append(firstTimes_temp);
	            
	            // The step lists of all instances are appended into bl so one filtering pass
	            // covers the whole tree.
	            if (bl == null)
	            	bl = bl_temp;
	            else
	            	bl.append(bl_temp);
	            
	            if (subProcTable == null)
	            	subProcTable = subProcTable_temp;
	            else
	            	subProcTable.appendRows(subProcTable_temp.getValues());
	            
	            if (firstTimesLoop == null)
	            	firstTimesLoop = firstTimesLoop_temp;
	            else
	            	firstTimesLoop.append(firstTimesLoop_temp);
	            
	            if (loopIt == null)
	            	loopIt = loopIt_temp;
	            else
	            	loopIt.append(loopIt_temp);
        	}
            
            // Removes superseded status rows for the same step run before the table is built.
            bl = filterSteps(bl);
            // stepInfo is still null here, so null is cached and returned when no step rows are
            // left.
            if (bl == null || bl.getRowCount() == 0)
            {
                if (MonitorUtil.useCache())
                {
                	cachedWSInstanceSteps.put(instanceId, stepInfo);
                }
                return stepInfo;
            }

            String cols[] = {"stepName","stepId","stepIteration","instanceId","instanceIteration","startTime","startTimeString","endTime","endTimeString",
                "status","statusDecode","pipelineFlag","stepModelId","modelId","analysisEnabled","subprocessModelId",
                "subprocessInstanceId", "subprocessDeployVersion", "subprocessStepId",
                "subprocessModelName","loopIteration", "inlineStepId", "type", "parentInstanceId", "parentInstanceIteration",
                "parentStepId", "parentStepIteration", "parentLoopIteration", "subprocessKey"};

            // stepStatus only detects status rows to merge. stepInfo is the returned table and
            // gets every row, plus extra subprocess and loop rows.
            stepStatus = new Table(cols);
            stepInfo = new Table(cols);
            // Index of the last row added to stepInfo. The container-step update below overwrites
            // exactly that row.
            int stepInfoRowNum = -1;
            
            while (bl.next())
            {
                Object[] row = bl.getRow();
                Values v = new Values();
                String stepId = (String)row[bl.getIndex("STEPID")];
                // Unboxed immediately, so STEPITERATION and TYPE must be non-null in every row.
                int stepIteration = (Integer)row[bl.getIndex("STEPITERATION")];
                int type = (Integer)row[bl.getIndex("TYPE")];
                String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];

                v.put("stepName", (String)row[bl.getIndex("STEPLABEL")]);
                v.put("stepId", stepId);
                v.put("stepIteration", (Integer)row[bl.getIndex("STEPITERATION")]);
                v.put("instanceId", (String)row[bl.getIndex("INSTANCEID")]);
                v.put("instanceIteration", (Integer)row[bl.getIndex("INSTANCEITERATION")]);
                v.put("startTime", (Long)row[bl.getIndex("FIRSTTIME")]);
                v.put("startTimeString", (String)row[bl.getIndex("FIRSTTIMESTRING")]);
                v.put("endTime", (Long)row[bl.getIndex("LASTTIME")]);
                v.put("endTimeString", (String)row[bl.getIndex("LASTTIMESTRING")]);
                v.put("status", (Integer)row[bl.getIndex("STATUS")]);
                v.put("statusDecode", (String)row[bl.getIndex("STATUSDECODE")]);
                v.put("pipelineFlag", (Integer)row[bl.getIndex("PIPELINEFLAG")]);
                v.put("stepModelId", (String)row[bl.getIndex("STEPID")]);
                v.put("modelId", modelId);
                v.put("analysisEnabled", new Boolean(analenabled));
                v.put("inlineStepId", (String)row[bl.getIndex("INLINESTEPID")]);
                v.put("type", (Integer)row[bl.getIndex("TYPE")]);
                v.put("parentInstanceId", (String)row[bl.getIndex("PARENTINSTANCEID")]);
                v.put("parentInstanceIteration", (Integer)row[bl.getIndex("PARENTINSTANCEITERATION")]);
                v.put("parentStepId", (String)row[bl.getIndex("PARENTSTEPID")]);
                v.put("parentStepIteration", (String)row[bl.getIndex("PARENTSTEPITERATION")]);
                v.put("parentLoopIteration", (String)row[bl.getIndex("PARENTLOOPITERATION")]);
                // Base rows carry loop iteration 0. Loop rows added further down carry their own
                // iteration and end time.
                v.put("loopIteration", new Integer(0));

                Long endTime =(Long)v.get("endTime");
                stepId = (String)v.get("stepId");
                Integer stepIter = (Integer)v.get("stepIteration");
                Integer iiter = (Integer)v.get("instanceIteration");
                Integer status = (Integer) v.get("status");
                String statusDecode =(String) v.get("statusDecode");
                int startIndex = 0;
                boolean update = false;
                // Looks for an earlier row with the same end time, step, step iteration and
                // instance iteration whose status is 4096 or 1. That row takes the new status, and
                // the new row is not added to stepStatus. Every row still goes into stepInfo.
                for (int i = startIndex; i<stepStatus.getRowCount(); i++ )
                {
                    Values stepRow = stepStatus.getRow(i);
                    Long endTime2 = (Long) stepRow.get("endTime");
                    // endTime is dereferenced here, so LASTTIME must be non-null once stepStatus
                    // has rows.
                    if (endTime.equals(endTime2))
                    {
                        String stepId2 = (String)stepRow.get("stepId");
                        Integer stepIter2 = (Integer) stepRow.get("stepIteration");
                        Integer iiter2 = (Integer) stepRow.get("instanceIteration");
                        if (stepId.equals(stepId2) && stepIter.equals(stepIter2) && iiter.equals(iiter2))
                        {
                            Integer status2 = (Integer)stepRow.get("status");
                            if (status2.intValue() == 4096 ||
                                status2.intValue() == 1)
                            {
                                stepRow.put("status", status);
                                stepRow.put("statusDecode", statusDecode);
                                stepStatus.updateRow(i, stepRow);
                                update = true;
                                startIndex = i;
                                break;
                            }
                        }
                    }                    
                }
                if (!update)
                {
                    stepStatus.addRow(v);
                }

                // Every step row is added to stepInfo regardless of the merge above.
                stepInfo.addRow(v);
                stepInfoRowNum++;

                // Attaches subprocess details to the step that started it. A subprocess row
                // matches on step id, step iteration, parent instance iteration and parent
                // instance id.
                if (subProcTable != null)
                {
                    for (Values spVal : subProcTable.getValues())
                    {
                        boolean childInfoAdded = false;
                        Values v_sb = new Values();
                        // v_sb refers to the same Values object as v, so the puts below also change
                        // v; stepInfo keeps a copy of each row, which updateRow below replaces.
                        v_sb = v;
                        // The subprocess row supplies its step id, iteration, parent iteration,
                        // parent instance and key. Matching rows then copy model, instance,
                        // version and name onto the step row.
                        String sbStepId = spVal.getString("stepId");
                        int sbStepIter = spVal.getInt("stepIteration");
                        int sbParentIIter = spVal.getInt("parentInstanceIteration");
                        String sbParentInstId = spVal.getString("parentInstanceId");
                        String sbSubprocessKey = spVal.getString("subprocessKey");
                        if (stepId == null || !stepId.equals(sbStepId) || sbStepIter != stepIteration ||
                        	iiter.intValue() != sbParentIIter || !stepInstanceId.equals(sbParentInstId))
                        {
                        	continue; // there is no matching step in the parent instance
                        }
                        //else we had a hit
                        int sbLoopIter = spVal.getInt("loopIteration");
                        // Model, instance, model name and deploy version of the child instance go
                        // into the subprocess* columns of the step row.
                        String sbModelId = spVal.getString("modelId");
                        String sbInstId = spVal.getString("instanceId");
                        String sbModelName = spVal.getString("modelName");
                        int sbDeployVersion = spVal.getInt("deployVersion");
                        v_sb.put("subprocessModelId", sbModelId);
                        v_sb.put("subprocessInstanceId", sbInstId);
                        v_sb.put("subprocessDeployVersion", new Integer(sbDeployVersion));
                        v_sb.put("subprocessStepId", sbStepId);
                        v_sb.put("subprocessModelName", sbModelName);
                        v_sb.put("subprocessKey", sbSubprocessKey);
                        // When the subprocess was started from a loop pass, the loop row with the
                        // same step, iteration, loop iteration and instance adds a separate
                        // stepInfo row with that pass's end time.
                        if (loopIt != null && loopIt.getRowCount() != 0)
                        {
                            loopIt.beforeFirst();
                            while( loopIt.next() )
                            {
                                Object[] lRow = loopIt.getRow();
                                String lStepId = (String)lRow[loopIt.getIndex("STEPID")];
                                String lInstanceId = (String)lRow[loopIt.getIndex("INSTANCEID")];
                                int lStepIteration = (Integer)lRow[loopIt.getIndex("STEPITERATION")];
                                int stepLoopIter = new Integer((String)lRow[loopIt.getIndex("LOOPITERATION")]);
                                int lIIter = (Integer)lRow[loopIt.getIndex("INSTANCEITERATION")];
                                if (lStepId.equals(sbStepId) && sbStepIter == lStepIteration &&
                                	sbLoopIter ==  stepLoopIter && lInstanceId.equals(stepInstanceId) && 
                                	iiter.intValue() == lIIter)
                                {
                                    v_sb.put("loopIteration", new Integer(stepLoopIter));
                                    v_sb.put("endTime", (Long)lRow[loopIt.getIndex("LASTTIME")]);
                                    v_sb.put("endTimeString", (String)lRow[loopIt.getIndex("LASTTIMESTRING")]);
                                    stepInfo.addRow(v_sb);
                                    stepInfoRowNum++;
                                    childInfoAdded = true;
                                    break;
                                }
                            }
                        }
                        // No loop match. A key of "_MULTIPLE_" adds another row per subprocess;
                        // any other key writes the subprocess columns over the step's last
                        // stepInfo row.
                        if (!childInfoAdded)
                        {
                            //setting subprocess information on container step
                        	if (sbSubprocessKey != null && sbSubprocessKey.equals("_MULTIPLE_"))
                        	{
                        		stepInfo.addRow(v_sb);
                                stepInfoRowNum++;
                                childInfoAdded = true;
                        	}
                        	else
                        		stepInfo.updateRow(stepInfoRowNum, v_sb);
                        }
                    }
                }
                // set loopIteration
                if (loopIt != null && loopIt.getRowCount() != 0 && type != 3)
                {
                    // For steps other than type 3, every loop pass greater than 0 adds one more
                    // stepInfo row. Passes 1 to 3 add three rows besides the base row with loop
                    // iteration 0.
                    loopIt.beforeFirst();
                    while( loopIt.next() )
                    {
                        Object[] lRow = loopIt.getRow();
                        String lStepId = (String)lRow[loopIt.getIndex("STEPID")];
                        String lInstanceId = (String)lRow[loopIt.getIndex("INSTANCEID")];
                        int lStepIteration = (Integer)lRow[loopIt.getIndex("STEPITERATION")];
                        // LOOPITERATION arrives as text and is parsed. A non-numeric value throws
                        // and is wrapped as message 4.
                        int stepLoopIter = new Integer((String)lRow[loopIt.getIndex("LOOPITERATION")]);
                        int lIIter = (Integer)lRow[loopIt.getIndex("INSTANCEITERATION")];
                        if (lStepId.equals(stepId) && stepIter.intValue() == lStepIteration &&
                        	lInstanceId.equals(stepInstanceId) && stepLoopIter > 0 && iiter.intValue() == lIIter)
                        {
                            Values v1 = new Values();
                            // v1 is the same object as v; stepInfo keeps a copy of each row added,
                            // so each loop row keeps its own loopIteration and endTime.
                            v1 = v;
                            v1.put("loopIteration", new Integer(stepLoopIter));
                            v1.put("endTime", (Long)lRow[loopIt.getIndex("LASTTIME")]);
                            v1.put("endTimeString", (String)lRow[loopIt.getIndex("LASTTIMESTRING")]);
                            stepInfo.addRow(v1);
                            stepInfoRowNum++;
                        }
                    }
                }

                Debug.logDebugPlus(4,63,119);
            }
            // Start times come from the first-time rows and are applied to every stepInfo row with
            // the same instance, step, step iteration and instance iteration, loop rows included.
            if( firstTimes != null && firstTimes.getRowCount() > 0)
            {
                while(firstTimes.next())
                {
                    Object[] row = firstTimes.getRow();
                    String instId = (String)row[firstTimes.getIndex("INSTANCEID")];
                    String stepId = (String)row[firstTimes.getIndex("STEPID")];
                    Integer stepIter = (Integer)row[firstTimes.getIndex("STEPITERATION")];
                    Integer iiter = (Integer)row[firstTimes.getIndex("INSTANCEITERATION")];
                    for (int i = 0; i < stepInfo.getRowCount(); i++)
                    {
                        Values stepRow = stepInfo.getRow(i);
                        String instId2 = (String)stepRow.get("instanceId");
                        String stepId2 = (String)stepRow.get("stepId");
                        Integer stepIter2 = (Integer)stepRow.get("stepIteration");
                        Integer iiter2 = (Integer)stepRow.get("instanceIteration");
                        if (instId.equals(instId2) && stepId.equals(stepId2) && stepIter.equals(stepIter2) && iiter.equals(iiter2))
                        {
                            stepRow.put("startTime", (Long)row[firstTimes.getIndex("AUDITTIMESTAMP")]);
                            stepRow.put("startTimeString", (String)row[firstTimes.getIndex("AUDITTIMESTRING")]);
                            stepInfo.updateRow(i, stepRow);
                        }
                    }
                }
            }
            //update loop start times
            if (firstTimesLoop != null && firstTimesLoop.getRowCount() > 0)
            {
                // Loop-specific start times run after the general pass. Only rows whose loop
                // iteration matches and is above 0 get them, so loop rows end with their own
                // start.
                while(firstTimesLoop.next())
                {
                    Object[] row = firstTimesLoop.getRow();
                    String instId = (String)row[firstTimesLoop.getIndex("INSTANCEID")];
                    String stepId = (String)row[firstTimesLoop.getIndex("STEPID")];
                    Integer stepIter = (Integer)row[firstTimesLoop.getIndex("STEPITERATION")];
                    Integer iiter = (Integer)row[firstTimesLoop.getIndex("INSTANCEITERATION")];
                    Integer loopIter = new Integer((String) row[firstTimesLoop.getIndex("LOOPITERATION")]);
                    for (int i = 0; i < stepInfo.getRowCount(); i++)
                    {
                        Values stepRow = stepInfo.getRow(i);
                        String instId2 = (String)stepRow.get("instanceId");
                        String stepId2 = (String)stepRow.get("stepId");
                        Integer stepIter2 = (Integer)stepRow.get("stepIteration");
                        Integer iiter2 = (Integer)stepRow.get("instanceIteration");
                        Integer loopIter2 = (Integer)stepRow.get("loopIteration");
                        if (instId.equals(instId2) && stepId.equals(stepId2) && stepIter.equals(stepIter2) &&
                        	iiter.equals(iiter2) && loopIter.equals(loopIter2) && loopIter.intValue() > 0)
                        {
                            stepRow.put("startTime", (Long)row[firstTimesLoop.getIndex("AUDITTIMESTAMP")]);
                            stepRow.put("startTimeString", (String)row[firstTimesLoop.getIndex("AUDITTIMESTRING")]);
                            stepInfo.updateRow(i, stepRow);
                        }
                    }
                }
            }
            // Only the final table is cached. An entry stays until generateImageInfoWS removes it.
            if (MonitorUtil.useCache())
            {
            	cachedWSInstanceSteps.put(instanceId, stepInfo); // cache the current WS info
            }
            return stepInfo;
        }
        catch (Exception e)
        {
            Debug.logError(4,119, e.toString());
            Debug.logDebugPlus(4,4,119,Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4,e.toString()));
        }
    }

    /**
     * Two-pass pruning keyed by a StepInfo built from label, step id, step iteration, instance,
     * instance iteration and FIRSTTIME. Pass one records the first status per key. A repeat after
     * first status 2 records the repeat's status; any other repeat records the first status. Pass
     * two removes rows carrying the recorded status.
     */
    private static BasicList filterSteps(BasicList bl)
    {
        HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepSuccessDiscardMap = new HashMap<StepInfo, Integer>();

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("FIRSTTIME")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            if (stepStatusMap.containsKey(stepInfoObject))
            {
                // Statuses 1 then 2 for one key: 1 is recorded for removal, so the 1 row goes and
                // the 2 row stays. Statuses 2 then 4: 4 is recorded, so the 4 row goes.
                Integer status = (Integer)stepStatusMap.get(stepInfoObject);

                if (status.intValue() == 2) // earlier status of this step was success
                {
                    stepSuccessDiscardMap.put(stepInfoObject, statusValue);
                    continue;	
                }				    
                else
                {
                    discardMap.put(stepInfoObject, status);
                    continue;
                }
            }
            else
            {
                stepStatusMap.put(stepInfoObject, statusValue);
            } // Else		    
        } // while        

        // Rewinds so the second pass sees every row again.
        bl.beforeFirst();  

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("FIRSTTIME")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            if (discardMap.containsKey(stepInfoObject) && (statusValue.equals(discardMap.get(stepInfoObject)))) 
            {
                // The first-seen status decides which map holds a key, so a key is never in both
                // maps and at most one remove runs for a given row.
                bl.remove();    
            }

            if (stepSuccessDiscardMap.containsKey(stepInfoObject) && (statusValue.equals(stepSuccessDiscardMap.get(stepInfoObject)))) 
            {
                bl.remove();    
            }

        }

        Debug.logDebugPlus(4, 98, 119, bl);
        // Rewinds before returning so callers can iterate from the first row.
        bl.beforeFirst();
        return bl;
    }

    /**
     * Same pruning keyed on AUDITTIMESTAMP instead of FIRSTTIME. Repeats of a step first seen with
     * status 2 are removed during the first pass, and other repeats mark the first status for
     * removal in the second.
     */
    private static BasicList filterSteps2(BasicList bl)
    {
        HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
        Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            if (stepStatusMap.containsKey(stepInfoObject))
            {
                Integer status = (Integer)stepStatusMap.get(stepInfoObject);

                if (status.intValue() == 2) // earlier status of this step was success
                {
                    bl.remove();
                    continue;	
                }				    
                else
                {
                    discardMap.put(stepInfoObject, status);
                    continue;
                }
            }
            else
            {
                stepStatusMap.put(stepInfoObject, statusValue);
            } // Else		    
        } // while        

        bl.beforeFirst();  

        while (bl.next())
        {
            Object[] row = bl.getRow();
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            if (discardMap.containsKey(stepInfoObject) && (statusValue.equals(discardMap.get(stepInfoObject)))) 
            {
                bl.remove();    
            }
        }

        Debug.logDebugPlus(4, 98, 119, bl);
        bl.beforeFirst();
        return bl;
    }

    static final public Table getInstanceTransitions(String instanceID) 
    throws MonitorException
    {
        initialize();

        try
        {
            // Returns the instance's transition rows unchanged in a Table with the list's own
            // columns. An empty list gives an empty Table.
            BasicList bl = _pa.getProcessTransitions(instanceID);

            Debug.logDebugPlus(4, 88, 119, bl);
            Table t = new Table(bl.getFields());
            while (bl.next())
                t.addRow(bl.getRow());

            return t;
        }
        catch (SQLException e)
        {
            // Message 904 carries both the instance id and the error text.
            Debug.logError(904, 119, instanceID, e.toString());            
            throw new MonitorException(e, PkgUtil.msg(904, new String[] {instanceID, e.toString()}));
        }
    }

    static final public Table getInstanceActivityLogs(HashSet<String> cidList, HashMap<String,String> names, 
            HashMap<String, String> cidStepID) throws MonitorException
            {
        // Gathers activity logs for each id in cidList, merges them, sorts them by AUDITTIMESTAMP
        // with flag false, and replaces each row's STEPLABEL with the name mapped from its STEPID.
        initialize();

        Debug.logDebugPlus(4, 90, 119, cidStepID);
        Debug.logDebugPlus(4, 91, 119, names);
        Debug.logDebugPlus(4, 92, 119, cidList);

        try
        {
            BasicList bl = null;
            // Null cidList returns null. An empty set also returns null because bl stays null.
            if (cidList == null)
                return null;

            for (String cid: cidList)
            {
                if (bl == null)
                {
                    // Each id is queried with iteration 0 and no step id, and its rows are
                    // appended to the first list.
                    bl = _pa.getStepActLog(cid, 0, null, 0);
                }
                else
                {
                    BasicList bl2 = _pa.getStepActLog(cid, 0, null, 0);
                    bl.append(bl2);
                }

                Debug.logDebugPlus(4, 93, 119, cid, bl);
            }

            if (bl == null)
                return null;

            bl.sort("AUDITTIMESTAMP", false);   
            Table t = new Table(bl.getFields());
            while (bl.next())
            {
                // Labels are replaced only when both maps are given. A step id missing from names
                // gets a null label.
                if (names != null && cidStepID != null)
                {
                    Object[] row = bl.getRow();
                    row[bl.getIndex("STEPLABEL")] = names.get((String)row[bl.getIndex("STEPID")]);
                    t.addRow(row);
                    Debug.logDebugPlus(4, 80, 119); 

                }
                else
                {
                    t.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 80, 119);                    
                }
                Debug.logDebugPlus(4, 80, 119);
            }

            return t;
        }
        catch (Exception e)
        {
            Debug.logError(226, 119, e.toString()); 
            Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));      
            throw new MonitorException(e, PkgUtil.msg(226, e.toString()));
        }
            } // getInstActLogs





    /**
     * Variant that queries one activity log per step id of names for a single instance. names must
     * be non-null, because its key set is read before the try.
     */
    static final public Table getInstanceActivityLogs(String iid, HashMap<String,String> names)
    throws MonitorException
    {   
        initialize();

        List<String> stepList = new ArrayList<String>(names.keySet());      
        Debug.logDebugPlus(4, 90, 119, iid);
        Debug.logDebugPlus(4, 91, 119, names);
        Debug.logDebugPlus(4, 92, 119, stepList);

        try
        {
            BasicList bl = null;
            if (stepList == null)
                return null;

            for (String sid: stepList)
            {
                if (bl == null)
                {
                    // Instance iteration and step iteration are both passed as 0, so the query is
                    // per step id within iid.
                    bl = _pa.getStepActLog(iid, 0, sid, 0);
                }
                else
                {
                    BasicList bl2 = _pa.getStepActLog(iid, 0, sid, 0);
                    bl.append(bl2);
                }

                Debug.logDebugPlus(4, 93, 119, iid, bl); 
            }

            if (bl == null)
                return null;

            bl.sort("AUDITTIMESTAMP", false);   
            Table t = new Table(bl.getFields());
            while (bl.next())
            {
                if (names != null)
                {
                    Object[] row = bl.getRow();
                    // Rows of steps missing from names get a null label.
                    row[bl.getIndex("STEPLABEL")] = names.get((String)row[bl.getIndex("STEPID")]);
                    t.addRow(row);
                    Debug.logDebugPlus(4, 80, 119); 
                }
                else
                {
                    t.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 80, 119);
                }
                Debug.logDebugPlus(4, 80, 119);
            }   
            return t;
        }
        catch (Exception e)
        {
            Debug.logError(226, 119, e.toString()); 
            Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));      
            throw new MonitorException(e, PkgUtil.msg(226, e.toString()));
        }
    } // getInstActLogs



    static final public Table getInstanceCustomData(String instanceID, String recent, 
            String docName, String fieldName, 
            String sortBy, String sort, Locale locale)
            throws MonitorException
            {
        // Formats custom process data into ten string columns. Stored strings are HTML-encoded,
        // and a row's display value prefers date, then string, then number.
        initialize();

        try
        {
            BasicList bl = _pa.getCustomProcessData(instanceID, recent, docName, fieldName, sortBy, sort, locale);
            String cols[] = new String[]{"STEPID", "STEPLABEL", "INSTANCEITERATION", "STEPITERATION", 
                    "DOCUMENTNAME", "FIELDNAME", "STRINGVALUE", "NUMBERVALUE", "DATEVALUE", "INPUTFIELD"}; 

            Debug.logDebugPlus(4, 94, 119, bl);
            Table t = new Table(cols);
            if (bl != null)
            {
                while (bl.next())
                {
                    Object[] row = bl.getRow();
                    String stepId = (String)row[bl.getIndex("STEPID")];
                    String stepName = (String)row[bl.getIndex("STEPLABEL")];
                    String iiter = "" + row[bl.getIndex("INSTANCEITERATION")];
                    String siter = "" + row[bl.getIndex("STEPITERATION")];
                    String docname = (String)row[bl.getIndex("DOCUMENTNAME")];
                    String fldname = (String)row[bl.getIndex("FIELDNAME")];
                    String strgval = (String)row[bl.getIndex("STRINGVALUE")];
                    // Only the string value is HTML-encoded. Number and date text are shown as
                    // stored.
                    if (strgval != null)
                    {
                        Encoder encoder = ESAPI.encoder();
                        strgval = encoder.encodeForHTML(strgval);
                    }
                    // NUMBERVALUE must be a Float when present. Null stays null rather than
                    // becoming the text "null".
                    String numval = row[bl.getIndex("NUMBERVALUE")] == null ? null : ((Float)row[bl.getIndex("NUMBERVALUE")]).toString();
                    String dateval = (String)row[bl.getIndex("DATEVALUE")];

                    // Display value: a date wins; otherwise the encoded string; otherwise the
                    // number. A row holding only 3.5 shows "3.5".
                    if (dateval != null)
                        strgval = dateval;
                    else if (strgval == null)
                        strgval = numval;

                    // INPUTFIELD is dereferenced, so it must be non-null. Value "1" becomes Input
                    // and any other value Output.
                    String inputValue = ((Integer)row[bl.getIndex("INPUTFIELD")]).toString();
                    String[] tr = new String[cols.length];

                    tr[0] = stepId; tr[1] = stepName; tr[2] = iiter; tr[3] = siter;
                    tr[4] = docname; tr[5] = fldname; tr[6] = strgval; tr[7] = numval;
                    tr[8] = dateval; 

                    if (inputValue.equals("1"))
                        tr[9] = "Input";
                    else
                        tr[9] = "Output";

                    t.addRow(tr);
                }

            } // if


            return t;
        }
        catch (Exception e)
        {
            Debug.logError(8, 119, e.toString());
            Debug.logDebugPlus(4, 8, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(8, e.toString()));
        }
            }


    static final public Table getInstanceErrors(String instanceID) throws MonitorException
    {
        try
        {
            BasicList bl = null;
            // Errors come from ProcessError rather than _pa, so this method does not call
            // initialize().
            bl = ProcessError.getByInstanceID(instanceID);

            Debug.logDebugPlus(4, 95, 119, bl);
            Table t = new Table(bl.getFields());
            while (bl.next())
                t.addRow(bl.getRow());

            return t;
        }
        catch (Exception e)
        {
            Debug.logCritical(213, 119, e.toString()); 
            Debug.logDebugPlus(4, 213, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(213, e.toString()));
        }
    }


    static final public Table getInstanceControl(String instanceID, Locale locale, HashMap<String,String> names) throws MonitorException
    {
        initialize();

        try
        {
            // Returns null when the instance has no control rows. Otherwise each non-empty STEPID
            // is replaced by its name from names.
            BasicList bl = _pa.getProcessControl(instanceID, locale);
            Debug.logDebugPlus(4,96, 119, instanceID, bl);

            if (bl == null || bl.getRowCount() == 0)
                return null;

            Table processControl = new Table(bl.getFields());
            while (bl.next()) 
            {          
                Object[] row = bl.getRow();
                String stepid = (String) row[bl.getIndex( "STEPID" )];
                if( stepid == null || stepid.equals("")){}
                else{
                    // A step id missing from names becomes null in the row, not the original id.
                    String name = (String) names.get( stepid );
                    row[bl.getIndex( "STEPID" )] = name;
                }
                processControl.addRow(row);
            } // while
            return processControl;
        }
        catch (Exception e)
        {
            Debug.logError(47, 119, e.toString()); 
            Debug.logDebugPlus(4,47, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
        }
    }

    static final public Table getWSInstanceControl(String instanceID, String modelId, int deployVersion, Locale locale) throws MonitorException
    {
        initialize();

        try
        {
            // Returns null when there are no control rows. The STEPLABEL column holds a step id
            // that is replaced by the step's name when one is known.
            BasicList bl = _pa.getWSProcessControl(instanceID, locale);
            Debug.logDebugPlus(4,96, 119, instanceID, bl);

        IProcessContainer pc = Model.getCOM();
        Map<String, String> map = new HashMap<String, String>();
        // Step names come from the running process container. When the model is not active there,
        // they are read from the step definition table.
        IMonProcess proc = pc.getProcessById(modelId, deployVersion);
        if(proc == null) {  // In the event that the model is not active
            map = getStepLabels(modelId, deployVersion);
        }
        else {
            HashMap<String, IProcessStep> steps = proc.getProcessSteps();
            if(steps != null) {
                for(IProcessStep step : steps.values()) {
                    // Steps with the same id would overwrite each other; here each id maps to its
                    // step name.
                    map.put(step.getId(), step.getName());
                }
            }
        }
            Table processControl = null;
            if (bl == null || bl.getRowCount() == 0)
                return null;

            // Eleven fixed column names. Rows are copied by position, so the query must return its
            // columns in this order.
            String cols[] = new String[]{"INSTANCEID", "INSTANCEITERATION", "STEPLABEL", "STEPID", "STEPITERATION", 
                        "ACTION", "ACTIONDECODE", "USERNAME", "SERVERID", "AUDITTIMESTAMP",     
                        "AUDITTIMESTRING"};

            processControl = new Table(cols); 
            while (bl.next()) 
            {          
                   Object[] row = bl.getRow();
                    String stepid = (String) row[bl.getIndex( "STEPLABEL" )];
                   // Ids without a known name keep the raw id in STEPLABEL.
                   if( map.containsKey(stepid)){
                        row[bl.getIndex( "STEPLABEL" )] = (String) map.get( stepid );
                   } 
                   processControl.addRow(row);
            } // while
            return processControl;
        }
        catch (Exception e)
        {
            Debug.logError(47, 119, e.toString()); 
            Debug.logDebugPlus(4,47, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
        }
    }

            // Reads the step labels of a deployed model version from the step definition table
            static public Map getStepLabels(String modelId, int deployVersion) {
                    // Reads step id to label pairs for one model key and deployment version,
                    // binding both values as parameters.
                    String query = "SELECT STEPID, STEPLABEL FROM WMSTEPDEFINITION WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=?";
                    ISPreparedStatement ps = null;
                    Map<String, String> names = new HashMap<String, String>();
                    try {
                            ps = new ISPreparedStatement(MonitorDbUtil.getISDataSource(), query );
                            ps.setString(1, modelId);
                            ps.setInt(2, deployVersion);
                            // The result set is wrapped in a BasicList, and columns are located
                            // through its ListInfo.
                            ResultSet rs = ps.executeQuery();
                            Debug.logDebugPlus(4,0,120,"Results = " + rs);
                            BasicList bl = new BasicList(rs);
                            List al = new ArrayList();
                            if(bl != null && bl.getRowCount() != 0) {
                                while(bl.next()) {
                                    IData row = IDataFactory.create();
                                    row.getCursor();
                                    Object[] result = bl.getRow();
                                    ListInfo li = bl.getListInfo();
                                    String stepid = (String)result[li.getIndex("STEPID")];
                                    String name = (String)result[li.getIndex("STEPLABEL")];
                                    names.put(stepid, name);
                                }
                            }
                    }
                    catch (SQLException e) {
                      // SQL errors are printed, and the map returned may be empty or partly
                      // filled.
                      e.printStackTrace();
                  }
                  finally {
                    try {
                       if (ps != null && !ps.isClosed())
                            ps.close(); 
                    }
                    catch (SQLException e) {
                       e.printStackTrace();
                    }
                    // Returning from finally means the method always hands back names. Any runtime
                    // exception from the try is discarded.
                    return names;
                  }                        
            } /* StepLabels */


    static final public Table getWSStepControl(String instanceId,int iter, String stepid, int stepiter, Locale locale) throws MonitorException
    {
        initialize();

        try
        {
            // Returns null when the step has no control rows. Otherwise rows are copied by
            // position into six fixed columns.
            BasicList bl = _pa.getWSStepControl(instanceId, iter,stepid,stepiter,locale);
            Debug.logDebugPlus(4,96, 119, instanceId, bl);

            Table stepControl = null;
            if (bl == null || bl.getRowCount() == 0)
                return null;

            String cols[] = new String[]{"ACTION", "ACTIONDECODE", "USERNAME", "SERVERID", "AUDITTIMESTRING",     
                        "AUDITTIMESTAMP"};

            stepControl = new Table(cols); 
            while (bl.next()) 
            {          
                   stepControl.addRow(bl.getRow()); 
            } // while
            return stepControl;
        }
        catch (Exception e)
        {
            Debug.logError(47, 119, e.toString()); 
            Debug.logDebugPlus(4,47, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
        }
    }

  public static final Table getWSInstanceErrors(String iid, String iiter)
    throws MonitorException
  {
    Table t = null;
    // Builds one row per error of the instance across all steps, with the first line of each
    // message and the caller's instance iteration string.
    String[] colsOld = { "stepName", "stepId", "stepIteration", "instanceId", "instanceIteration", "contextId", "serverId", "serviceName", "errorMessage", "errorType", "errorStackTrace", "time", "timeString", "msgId" };

    String[] cols = { "stepName", "stepId", "stepIteration", "instanceId", "instanceIteration", "serverId", "serviceName", "errorMessage", "errorType", "errorStackTrace", "time", "timeString" };

    initialize();
    try {
      // -1 and null ask ProcessError for every iteration and step of the instance.
      BasicList bl2 = ProcessError.getStepErrors(iid, -1, null, -1);
      t = new Table(cols);
      Debug.logDebugPlus(4, 95, 119, bl2);
      while (bl2.next()) {
        Object[] row = bl2.getRow();
        Values v = new Values();
        v.put("stepName", row[bl2.getIndex("STEPLABEL")]);

        v.put("stepId", row[bl2.getIndex("STEPID")]);
        v.put("instanceId", iid);
        v.put("stepIteration", row[bl2.getIndex("STEPITERATION")]);

        // instanceIteration is the caller's string, not the error row's value, so every row shows
        // the same text.
        v.put("instanceIteration", iiter);
        v.put("serverId", row[bl2.getIndex("SERVERID")]);
        v.put("serviceName", row[bl2.getIndex("SERVICENAME")]);

        String tmpErrMsg = "";
        if (row[bl2.getIndex("ERRORMESSAGE")] != null) {
          tmpErrMsg = row[bl2.getIndex("ERRORMESSAGE")].toString();
          // Only the first line is kept: "Timeout\nat ..." becomes "Timeout". A null message
          // becomes the empty string.
          if (tmpErrMsg.indexOf("\n") != -1) {
            tmpErrMsg = tmpErrMsg.substring(0, tmpErrMsg.indexOf("\n"));
          }
        }
        v.put("errorMessage", tmpErrMsg);
        v.put("errorStackTrace", row[bl2.getIndex(ProcessAccess.COLNM_ERRSTACK)]);
        v.put("errorType", null);

        v.put("time", row[bl2.getIndex("AUDITTIMESTAMP")]);

        v.put("timeString", row[bl2.getIndex("AUDITTIMESTRING")]);

        t.addRow(v);
      }
      return t;
    } catch (Exception e) {
      Debug.logCritical(213, 119, e.toString());
      Debug.logDebugPlus(4, 213, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(213, e.toString()));
    }
  }

  /**
   * Returns the deployment version of the first latest-version row whose MODELVERSION equals
   * modelVersion, or -1 when none matches, the version is null, or a number or SQL error occurs.
   * It relies on _pa having been created by an earlier initialize() call.
   */
  public static int getLatestDeploymentVersion(String modelId, String modelVersion)
  {
    int deployVersion = -1;
    BasicList modelVersionList = null;
    try
    {
      modelVersionList = _pa.getLatestProcessModelVersions(modelId, com.wm.app.b2b.server.Service.getLocale());

      while (modelVersionList.next()) {
        Object[] row = modelVersionList.getRow();
        String tempModelVersion = (String)row[modelVersionList.getIndex("MODELVERSION")];

        // modelVersion is dereferenced, so it must be non-null. The first match ends the loop.
        if (modelVersion.equals(tempModelVersion))
        {
          Integer intDeployVersion = (Integer)row[modelVersionList.getIndex("DEPLOYMENTVERSION")];

          if (intDeployVersion != null)
            deployVersion = intDeployVersion.intValue();
          break;
        }
      }
    }
    catch (NumberFormatException nfex)
    {
      return deployVersion;
    }
    catch (SQLException sqlex)
    {
      return deployVersion;
    }
    return deployVersion;
  }
  public static final Table getAllCustomData(String id, String modelId, Integer deployVersion, Locale locale)
    throws MonitorException {
    try {
      // Reads the step table of the whole instance tree, from cache when enabled, to find which
      // instances have steps.
      Table t = getWSInstanceSteps(id, modelId, deployVersion, com.wm.app.b2b.server.Service.getLocale());
      if (t == null)
        return null;
      // The root id is added before the loop, so only descendant instances are queried, each once.
      // Rows for A, B, B and C with id A query B, then C.
      HashSet<String> procIdList = new HashSet();
      procIdList.add(id);

      Table customData = null;
      for (int i = 0; i < t.getRowCount(); i++) {
        Values v = t.getRow(i);
        Integer type = (Integer)v.get("type");

        String instanceId = (String)v.get("instanceId");

        if ((!instanceId.equals(id)) && (!procIdList.contains(instanceId))) {
          procIdList.add(instanceId);
          // The root instance's own custom data is not collected here. Only descendants' tables
          // are appended.
          Table tempData = getWSInstanceCustomData(instanceId, modelId, deployVersion, locale);

          if (tempData != null) {
            if (customData == null)
              customData = tempData;
            else {
              customData.appendRows(tempData.getValues());
            }
          }
        }
      }
      return customData;
    } catch (Exception e) {
      // Logged under message 55 but rethrown with message 47.
      Debug.logError(55, 119, e);
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  public static final Table getWSInstanceCustomData(String instanceID, String modelId, int deployVersion, Locale locale)
    throws MonitorException {
    initialize();
    try {
      // Returns null when there are no rows. Otherwise one row per data field, or one per loop
      // pass when loop rows exist.
      BasicList bl = _pa.getWSCustomData(instanceID, modelId, deployVersion, locale);
      Debug.logDebugPlus(4, 96, 119, instanceID, bl);
      Table customData = null;
      if ((bl == null) || (bl.getRowCount() == 0))
      {
        return null;
      }
      String[] cols = { "instanceId", "instanceIteration", "stepName", "stepId", "stepIteration", "loopIteration", "documentName", "fieldName", "fieldValue", "time", "timeString", "inputField" };

      customData = new Table(cols);
      while (bl.next()) {
        Object[] row = bl.getRow();
        Values v = new Values();

        String instanceId = (String)row[bl.getIndex("INSTANCEID")];
        Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];

        String stepId = (String)row[bl.getIndex("STEPID")];
        Integer stepIteration = (Integer)row[bl.getIndex("STEPITERATION")];

        String fieldName = (String)row[bl.getIndex("FIELDALIAS")];

        v.put("instanceId", (String)row[bl.getIndex("INSTANCEID")]);
        v.put("instanceIteration", (Integer)row[bl.getIndex("INSTANCEITERATION")]);

        v.put("stepName", (String)row[bl.getIndex("STEPLABEL")]);
        v.put("stepId", (String)row[bl.getIndex("STEPID")]);

        v.put("stepIteration", (Integer)row[bl.getIndex("STEPITERATION")]);
        v.put("documentName", (String)row[bl.getIndex("DOCUMENTNAME")]);

        v.put("fieldName", (String)row[bl.getIndex("FIELDALIAS")]);
        // Value resolution in order: an empty row is looked up in the step's pipeline, then a
        // stored string (HTML-encoded), then the date, then the number.
        String strval = (String)row[bl.getIndex("STRINGVALUE")];
        Float numval = (Float)row[bl.getIndex("NUMBERVALUE")];
        String dateval = (String)row[bl.getIndex("DATEVALUE")];
        // A row counts as having no stored value only when the string and date are null and the
        // number is null or exactly 0.0; a stored numeric 0 is also treated as empty and resolved
        // from the pipeline.
        if ((strval == null) && (numval == null || numval.floatValue() == 0.0F) && (dateval == null))
        {
          // no stored value: look the field up in the step's pipeline
          String fieldValue = getFieldValueFromPipeline(fieldName, instanceId, instanceIteration.intValue(), stepId, stepIteration.intValue());

          // A value missing from the pipeline becomes the text "null". Found values are
          // HTML-encoded before storing.
          if (fieldValue == null)
            fieldValue = "null";
          else
          {
            Encoder encoder = ESAPI.encoder();
            fieldValue = encoder.encodeForHTML(fieldValue);
          }
          v.put("fieldValue", fieldValue);
        } else if (strval != null) {
          Encoder encoder = ESAPI.encoder();
          strval = encoder.encodeForHTML(strval);
          v.put("fieldValue", strval);
        } else if (dateval != null) {
          v.put("fieldValue", dateval.toString());
        } else {
          v.put("fieldValue", numval.toString());
        }
        v.put("time", (Long)row[bl.getIndex("AUDITTIMESTAMP")]);
        v.put("timeString", (String)row[bl.getIndex("AUDITTIMESTRING")]);

        v.put("inputField", (Integer)row[bl.getIndex("INPUTFIELD")]);

        // One extra query per data row finds that field's values in each loop pass of the step.
        BasicList loopIt = _pa.getWSCustomDataLoopIteration((String)v.get("instanceId"), ((Integer)v.get("instanceIteration")).intValue(), (String)v.get("stepId"), ((Integer)v.get("stepIteration")).intValue(), (String)v.get("documentName"), (String)v.get("fieldName"), ((Integer)v.get("inputField")).intValue(), locale);

        if ((loopIt != null) && (loopIt.getRowCount() != 0)) {
          while (loopIt.next()) {
            Object[] row1 = loopIt.getRow();
            // LOOPITERATION may arrive as an Integer or as text. Text is parsed, so non-numeric
            // text throws and is wrapped as message 47.
            if (row1[loopIt.getIndex("LOOPITERATION")] instanceof Integer)
            {
              v.put("loopIteration", (Integer)row1[loopIt.getIndex("LOOPITERATION")]); } else {
              Integer tempInt = Integer.valueOf((String)row1[loopIt.getIndex("LOOPITERATION")]);

              v.put("loopIteration", tempInt);
            }

            String loopStrval = (String)row1[loopIt.getIndex("STRINGVALUE")];
            Float loopNumval = (Float)row1[loopIt.getIndex("NUMBERVALUE")];
            // DATEVALUE is a Long in the loop rows, unlike the outer rows. It is turned into text
            // through MonitorUtil's DateTime.
            Long loopDateValue = (Long)row1[loopIt.getIndex("DATEVALUE")];
            String loopDateval = null;
            if (loopDateValue != null) {
              DateTime loopDateTime = MonitorUtil.getDateTimeFromLong(loopDateValue.longValue());
              loopDateval = loopDateTime.toString();
            }
            // A non-empty string wins, then the date, then the number. The number branch needs
            // NUMBERVALUE to be non-null.
            if ((loopStrval != null) && (!loopStrval.equals(""))) {
              Encoder encoder = ESAPI.encoder();
              loopStrval = encoder.encodeForHTML(loopStrval);
              v.put("fieldValue", loopStrval);
            } else if (loopDateval != null) {
              v.put("fieldValue", loopDateval.toString());
            } else {
              v.put("fieldValue", loopNumval.toString());
            }
            customData.addRow(v);
          }
        }
        else {
          // Without loop rows the field appears once, with loop iteration 0.
          v.put("loopIteration", new Integer(0));
          customData.addRow(v);
        }
      }

      return customData;
    } catch (Exception e) {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  public static final Table getWSStepErrors(String instanceId, int instanceIteration, String stepId, int stepIteration)
    throws MonitorException
  {
    String[] cols = { "stepId", "stepIteration", "instanceId", "instanceIteration", "serverId", "serviceName", "errorMessage", "errorType", "errorStackTrace", "time", "timeString" };

    initialize();
    try {
      BasicList bl2 = null;

      // Errors of one step iteration. The caller's ids and iterations fill the row rather than the
      // error row's values.
      bl2 = ProcessError.getStepErrors(instanceId, instanceIteration, stepId, stepIteration);

      Debug.logDebugPlus(4, 95, 119, bl2);
      Table t = new Table(cols);
      while (bl2.next()) {
        Object[] row = bl2.getRow();
        Values v = new Values();

        v.put("stepName", null);
        v.put("stepId", stepId);
        v.put("instanceId", instanceId);
        v.put("stepIteration", new Integer(stepIteration));

        v.put("instanceIteration", new Integer(instanceIteration));
        v.put("serverId", row[bl2.getIndex("SERVERID")]);

        v.put("serviceName", row[bl2.getIndex("SERVICENAME")]);
        String errmsg = (String)row[bl2.getIndex("ERRORMESSAGE")];
        String errstack = (String)row[bl2.getIndex(ProcessAccess.COLNM_ERRSTACK)];

        // A non-empty message keeps only its first line. An empty or null message falls back to
        // the stack text.
        if ((errmsg != null) && (errmsg.length() > 0)) {
          if (errmsg.indexOf("\n") != -1) {
            errmsg = errmsg.substring(0, errmsg.indexOf("\n"));
          }
          v.put("errorMessage", errmsg);
        } else {
          v.put("errorMessage", errstack);
        }
        v.put("errorStackTrace", errstack);
        v.put("errorType", null);

        v.put("time", row[bl2.getIndex("AUDITTIMESTAMP")]);

        v.put("timeString", row[bl2.getIndex("AUDITTIMESTRING")]);

        t.addRow(v);
      }
      return t;
    } catch (Exception e) {
      Debug.logCritical(213, 119, e.toString());
      Debug.logDebugPlus(4, 213, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(213, e.toString()));
    }
  }

  private static final String getFieldValueFromPipeline(String fieldName, String ID, int instanceIteration, String stepID, int stepIteration)
    throws MonitorException {
    IData pipe = null; IDataCursor cursor = null;
    String fieldValue = null;
    try {
      // Reads the step's recorded pipeline and looks up the field inside its stepPipeline
      // document. Returns null when the document or the field is absent.
      IData stepsPipe = InstanceSteps.getPipeline(ID, instanceIteration, stepID, stepIteration);
      cursor = stepsPipe.getCursor();
      pipe = IDataUtil.getIData(cursor, "stepPipeline");

      if (pipe != null) {
        // These deletes act on the outer document's cursor, removing ProcessData and __stack from
        // stepsPipe, not from pipe.
        if (cursor.first("ProcessData"))
          cursor.delete();
        if (cursor.first("__stack"))
          cursor.delete();
        fieldValue = MonitorUtil.getFieldValuefromIData(pipe, fieldName);

        // retry with the last path segment of the field name
        if (fieldValue == null) {
          // Retries with the last path segment: "order/header/id" is looked up again as "id". A
          // backslash is tried only when there is no forward slash.
          int slashIndex = fieldName.lastIndexOf("/");
          if (slashIndex == -1) {
            slashIndex = fieldName.lastIndexOf("\\");
          }
          if (slashIndex != -1) {
            fieldName = fieldName.substring(slashIndex + 1);
          }
          fieldValue = MonitorUtil.getFieldValuefromIData(pipe, fieldName);
        }
      }
      // The cursor is destroyed on success and, in the handler below, on failure.
      cursor.destroy();
      return fieldValue;
    } catch (Exception e) {
      if (cursor != null)
        cursor.destroy();
      // Logged under message 252 and rethrown with message 47.
      Debug.logError(252, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  public static final Table getWSStepCustomData(String id, int iter, String stepid, int stepiter, Locale locale)
    throws MonitorException
  {
    initialize();
    try {
      // Same value resolution as getWSInstanceCustomData for one step iteration, without the
      // per-loop rows and without filling stepName.
      BasicList bl = _pa.getWSStepCustomData(id, iter, stepid, stepiter, locale);
      Debug.logDebugPlus(4, 96, 119, id, bl);
      Table customData = null;
      if ((bl == null) || (bl.getRowCount() == 0))
      {
        return null;
      }
      String[] cols = { "instanceId", "instanceIteration", "stepName", "stepId", "stepIteration", "documentName", "fieldName", "fieldValue", "time", "timeString", "inputField" };

      customData = new Table(cols);
      while (bl.next()) {
        Object[] row = bl.getRow();
        Values v = new Values();

        String instanceId = (String)row[bl.getIndex("INSTANCEID")];
        Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];

        String stepId = (String)row[bl.getIndex("STEPID")];
        Integer stepIteration = (Integer)row[bl.getIndex("STEPITERATION")];

        String fieldName = (String)row[bl.getIndex("FIELDALIAS")];

        v.put("instanceId", (String)row[bl.getIndex("INSTANCEID")]);
        v.put("instanceIteration", (Integer)row[bl.getIndex("INSTANCEITERATION")]);

        v.put("stepId", (String)row[bl.getIndex("STEPID")]);
        v.put("stepIteration", (Integer)row[bl.getIndex("STEPITERATION")]);

        v.put("documentName", (String)row[bl.getIndex("DOCUMENTNAME")]);
        v.put("fieldName", (String)row[bl.getIndex("FIELDALIAS")]);
        String strval = (String)row[bl.getIndex("STRINGVALUE")];
        Float numval = (Float)row[bl.getIndex("NUMBERVALUE")];
        String dateval = (String)row[bl.getIndex("DATEVALUE")];
        // A stored numeric 0 with no string or date is treated as empty and looked up in the
        // pipeline, like a null.
        if ((strval == null) && (numval == null || numval.floatValue() == 0.0F) && (dateval == null))
        {
          String fieldValue = getFieldValueFromPipeline(fieldName, instanceId, instanceIteration.intValue(), stepId, stepIteration.intValue());

          if (fieldValue == null)
            fieldValue = "null";
          else
          {
            Encoder encoder = ESAPI.encoder();
            fieldValue = encoder.encodeForHTML(fieldValue);
          }
          v.put("fieldValue", fieldValue);
        } else if (strval != null) {
          Encoder encoder = ESAPI.encoder();
          strval = encoder.encodeForHTML(strval);
          v.put("fieldValue", strval);
        } else if (dateval != null) {
          v.put("fieldValue", dateval.toString());
        } else {
          v.put("fieldValue", numval.toString());
        }
        v.put("time", (Long)row[bl.getIndex("AUDITTIMESTAMP")]);
        v.put("timeString", (String)row[bl.getIndex("AUDITTIMESTRING")]);

        v.put("inputField", (Integer)row[bl.getIndex("INPUTFIELD")]);

        customData.addRow(v);
      }

      return customData;
    } catch (Exception e) {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  public static final Table getWSInstanceActivityLogs(String instanceID, String modelId, int deployVersion, Locale locale) throws MonitorException
  {
    initialize();
    initializeSA();
    try {
      // Merges step names of the instance and its subprocesses, reads one activity log per step
      // id, and relabels each row from the merged step names.
      BasicList steps = _pa.getStepNamesCID(instanceID, modelId, deployVersion);

      BasicList stepsInSubprocess = _pa.getStepNamesoFSubprocess(instanceID, modelId, deployVersion);

      // steps is dereferenced here, so the null check below cannot prevent a failure when _pa
      // returns null.
      steps.append(stepsInSubprocess);
      HashMap<Object, String> map = new HashMap();
      BasicList al = null;
      if (steps != null) {
        while (steps.next()) {
          Object[] steprow = steps.getRow();
          // Each step is queried with instance and step iterations 0 and appended to the first
          // step's log.
          if (al == null)
            al = _pa.getStepActLog(instanceID, 0, (String)steprow[steps.getIndex("STEPID")], 0);
          else
          {
            BasicList bl2 = _pa.getStepActLog(instanceID, 0, (String)steprow[steps.getIndex("STEPID")], 0);

            al.append(bl2);
          }
          map.put((String)steprow[steps.getIndex("STEPID")], (String)steprow[steps.getIndex("STEPLABEL")]);
        }
      }

      Debug.logDebugPlus(4, 96, 119, instanceID, al);
      Table activityLogs = null;

      // Returns null when no step produced log rows.
      if ((al == null) || (al.getRowCount() == 0))
      {
        return null;
      }
      activityLogs = new Table(al.getFields());
      while (al.next()) {
        Object[] row = al.getRow();
        // A step id missing from the map gets a null label.
        row[al.getIndex("STEPLABEL")] = ((String)map.get((String)row[al.getIndex("STEPID")]));

        activityLogs.addRow(row);
      }

      return activityLogs;
    } catch (Exception e) {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

	// Use this map to contain subprocess information for an instance. If the key
	// exists then there are subprocess information exists for this instance,
	// otherwise there are no subprocess involved with this instance.
	private static Map<String, Table> cachedSubProcessInfo = new HashMap<String, Table>();

  /**
   * Returns the step activity logs for the web services step
   * 
   * @param id the id of the instance
   * @param iter the iteration of the instance
   * @param stepid the id of the web services step
   * @param stepiter the iteration of the step
   * @param locale the locale
   *
   * @return a table with the activity log rows, or null if there are none
   */
  public static final Table getWSStepActivityLogs(String id, int iter, String stepid, int stepiter, Locale locale)
      throws MonitorException
  {      
    // Returns the activity log of one step iteration. When the instance sits under parents, it may
    // instead return the logs of matching subprocess steps found in the topmost instance.
    BasicList al = null;  
    BasicList parentInstanceID = null;
    BasicList stepIDList = null;  
    initialize();
    initializeSA();
    
    try
    {
      // context ids of the step; without them there is nothing to show
      BasicList stepcids = _pa.getWSContextIdForStepId(id, iter, stepid, stepiter);

      // Without context ids for the step, al stays null and the method returns null.
      if ((stepcids != null) && stepcids.getRowCount() > 0)
      {
        stepcids.first();
        
        // walk up the parent instances and look for sub process steps with activity logs
        parentInstanceID=_pa.getParentInstanceID(id);
        // Walks the parent rows. A non-null parent replaces id. A row with a null parent searches
        // the current id for subprocess steps linked to stepid.
        if (parentInstanceID != null && parentInstanceID.getRowCount() > 0)
        {
          while (parentInstanceID.next())
          {
            Object[] parentInstanceIDRow =  parentInstanceID.getRow();
            // while a parent instance id is set, continue with the parent instance
            if((String)parentInstanceIDRow[parentInstanceID.getIndex("PARENTINSTANCEID")] != null){
             
              // id now refers to the parent, so the plain log lookup below also runs against the
              // parent.
              id = (String)parentInstanceIDRow[parentInstanceID.getIndex("PARENTINSTANCEID")];//pass parent instance id instead of original one.

              
            }
            else{
              // if the instance has steps of the sub process, their activity logs are returned
              stepIDList = _pa.getStepIdListInSubprocess(id,stepid);
              // Matching subprocess steps short-circuit the rest of the method and return their
              // relabelled logs.
              if (stepIDList != null && stepIDList.getRowCount() > 0)
              {
                return subProcessActivityLogs(id, stepid, stepIDList);
              }
            }
          
          }
        }
        // Log of this step iteration in id, which may by now be a parent instance.
        al = _pa.getStepActLog(id, iter, stepid, stepiter);
      }
      Table activityLogs = null;   

      if (al == null || al.getRowCount() == 0)
      {
        return null;
      }
      
      activityLogs = new Table(al.getFields());
      while (al.next())
      {
        activityLogs.addRow(al.getRow());
      }
      return activityLogs;
    } catch (Exception e)
    {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }

  }     

  /**
   * Reads one activity log per step id in stepIDList (iterations 0) and relabels each row with
   * that list's STEPLABEL. Returns null when no rows came back.
   */
  public static final Table subProcessActivityLogs(String id, String stepid, BasicList stepIDList)
  throws MonitorException
  {      
    HashMap map = new HashMap();
    BasicList al = null;    
    BasicList bl2=null;
    try
    {   
       while(stepIDList.next()) {
         Object[] steprow = stepIDList.getRow();
         if(al == null) {
           al = _pa.getStepActLog(id, 0, (String)steprow[stepIDList.getIndex("STEPID")], 0);
         }else{
           
           bl2 = _pa.getStepActLog(id, 0, (String)steprow[stepIDList.getIndex("STEPID")], 0);
           al.append(bl2);
         }
         map.put((String)steprow[stepIDList.getIndex("STEPID")], (String)steprow[stepIDList.getIndex("STEPLABEL")]);
       }
       Debug.logDebugPlus(4, 96, 119, id,al);
      Table activityLogs = null;   
      if (al == null  || al.getRowCount() == 0)
      {
        return null;
      }
         
      activityLogs = new Table(al.getFields());
      while (al.next())
      {      
          Object[] row = al.getRow();
          // replace the step label with the label from the sub process step list
          row[al.getIndex("STEPLABEL")] = map.get((String)row[al.getIndex("STEPID")]);
          activityLogs.addRow(row);        
      }
      return activityLogs;
    }
    catch (Exception e)
    {
      Debug.logError(47, 119, e.toString());
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  /**
   * Returns an IData with the step statuses, transitions and image map
   * of the instance and its nested sub process instances.
   * 
   * @param instanceId the id of the instance
   * @param modelId the id of the model
   * @param deployVersion the deploy version of the model
   * @param user the user whose model filter is applied
   * 
   */
  public static final IData generateImageInfoWS(String instanceId,
                                                   String modelId,
                                                   int deployVersion,
                                                   User user)
    throws MonitorException
  {
    // Builds image data for the web view: merged step statuses, transitions and the subprocess
    // image map for the instance tree, plus one status entry per step row. Returns an empty IData
    // when the user may not see the model.
    initialize();
    Table t = null;

    if (MonitorUtil.useCache())
    {
      // Drops the cached step table so the getWSInstanceSteps call below rebuilds it with current
      // data.
      cachedWSInstanceSteps.remove(instanceId);
    }
    IData imageData = IDataFactory.create();
    
    Debug.logDebugPlus(4, 83, 119, instanceId);
    
    // user and the returned filter are both dereferenced, so neither may be null.
    final List<String> filter = Permissions.getFilterAllowance("User", user.getName(), "modelFilter");
    Debug.logDebugPlus(4, 0, 119, "id: " + instanceId + " modelId " + modelId + " deployVersion: " + deployVersion);

    try
    {
      // fetch model id and deployment version from database if no model id is given
      if (modelId == null || modelId.equals("null") || "".equals(modelId.trim()))
      {
        // A missing model id, or the literal text "null", is resolved from the instance,
        // overriding the given deployVersion.
        String[] modelIDVersion = _pa.getModelIDForInstance(instanceId);
        modelId = modelIDVersion[0];
        deployVersion = Integer.parseInt(modelIDVersion[1]);
      } 

      // Visible only when the filter contains INCLUDEALL or this model id. Otherwise imageData is
      // returned empty.
      if (filter.contains("INCLUDEALL")||filter.contains(modelId))
      {

        // Fetching all nested process ids for the instance
        // and using them together with the instance ID
        Collection<String> instances = new ArrayList<String>();

        // The tree always starts with the root instance, so its statuses and transitions come
        // first.
        if (instanceId != null && !instanceId.equals(""))
        {
          instances.add(instanceId);
          instances = getNestedSubprocInstances(instanceId, instances, Service.getLocale());
        }
        
        Map<String, Integer> stepStatusMap = new HashMap<String, Integer>();
        Table transitionInfo = new Table();
        Table imageInfo = new Table();
        for (String instId : instances)
        {
          // Clears this instance's cached subprocess table so getSubprocessInstanceInfo reads it
          // fresh below.
          cachedSubProcessInfo.remove(instId);
          // get curent status of step
          Map<String, Integer> stepStatusMap_tmp = getStepStatuses(instId, deployVersion);
          // Later instances in the tree override statuses of step ids already present.
          stepStatusMap.putAll(stepStatusMap_tmp);
  
          // get actual steps that were executed
          Table tmptransitionInfo = getInstanceTransitionData(instId);    

          // The first non-empty transition table replaces the empty start table, and later ones
          // are appended. Tables of 3 and 2 rows give 5 rows.
          if ( transitionInfo == null || transitionInfo.getRowCount() == 0 ) 
          {
            transitionInfo = tmptransitionInfo;
          }
          else if ( tmptransitionInfo != null && tmptransitionInfo.getRowCount() > 0 )
          {
            transitionInfo.appendRows(tmptransitionInfo.getValues());
          }
          
          // image map info of the instance
          Table tmpimageInfo = getSubprocessInstanceInfo(deployVersion, instId, user);
          // Image map tables merge the same way. A null table from a failed lookup is handled by
          // the null check on the next pass.
          if ( imageInfo == null || imageInfo.getRowCount() == 0 )
          {
            imageInfo = tmpimageInfo;
          }
          else if ( tmpimageInfo != null && tmpimageInfo.getRowCount() > 0 )
          {
            imageInfo.appendRows(tmpimageInfo.getValues());
          }
          
        }

        if (instanceId != null && !instanceId.equals(""))
        {
           // Step rows for the whole tree. One status entry is built per row, so loop and
           // subprocess rows repeat step ids.
           t = getWSInstanceSteps(instanceId, modelId, deployVersion, Service.getLocale());
        }      
        // A null step table gives null statusData, which is stored as is.
        IData[] statusData = buildStatusData(stepStatusMap, t);
        ValuesEmulator.put(imageData, "stepStatusArray", statusData);
        ValuesEmulator.put(imageData, "transitionArray", transitionInfo);
        Debug.logDebugPlus(4, 87, 119, imageInfo);
        ValuesEmulator.put(imageData, "imageMap", imageInfo);
      }
      return imageData;
    } catch (Exception e)
    {
      Debug.logError(16, 119, e.toString());
      Debug.logDebugPlus(4, 16, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(16, e.toString()));
    }
  }


  /**
   * Returns the conversation ID for the instance.
   * 
   * @param instanceID Instance identifier
   * 
   * @return Conversation identifier
   * @throws MonitorException on error
   */
  public static final String getInstanceConversationID(String instanceID)
      throws MonitorException
  {
    String conversationID;

    try
    {
      // Initialization failure is logged as critical and rethrown with only the exception text.
      initialize();
    } catch (Exception e)
    {
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }

    try
    {
      conversationID = _pa.getConversationId(instanceID);
      return conversationID;
    } catch (Exception e)
    {
      Debug.logError(44, 119, e.toString());
      Debug.logDebugPlus(4, 44, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(44, e.toString()));
    }        
  }

  /**
   * Returns the statuses of the steps of the instance instanceID,
   * keyed by step id, limited to the given sub node unless it is null or "0".
   */ 
  public static final Map<String, Integer> getStepStatuses(String instanceID, String subNodeId)
  {
    // Returns step id to status for one instance. Statuses of earlier instance iterations are
    // remapped. Failures are logged, and the empty or partly filled map is returned instead of
    // throwing.
    Map<String, Integer> statusMap = new HashMap<String, Integer>();
    try
    {
      initialize();
    } catch (Exception e)
    {
      Debug.logCritical(1, 119);
      // Don't throw exception back to calling method to avoid failing
      // getInstance
      return statusMap;
    }

    try
    {
      // -------------------------------------------------------------------------
      // Retrieve LIST of ALL steps of the instance with their status
      // and instance iteration
      // -------------------------------------------------------------------------
      
      Query q = new Query();
      
      // Distinct step id, status and instance iteration from the step table joined to the recent
      // row and to the step definitions by step id and process key.
      q.setQueryDistinct();
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STATUS);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
      q.addFromTable(ProcessAccess.TBL_PROCSTEP);
      q.addFromTable(ProcessAccess.TBL_PROCRECENT);
      q.addFromTable(ProcessAccess.TBL_STEPDEF);                                                  
      q.addWhereCriterion(ProcessAccess.STEP_STATUS);
      // The instance id is passed as a plain value rather than a PSParameter.
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", instanceID);  
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
                                           ProcessAccess.PROCRECENT_COL_IID);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=",
                                           STEPDEF_COL_STEPID);
      q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=",
                                           STEPDEF_COL_PROCKEY);
      
      // Any node other than null or "0" limits the steps to those whose definition belongs to that
      // inline step.
      if(subNodeId != null && !subNodeId.equals("0")){
        q.addWhereCriterion(
            STEPDEF_COL_INLNSTEPID, "=", 
            subNodeId);
      }          
      
      // Default instance iter is 1
      int iiter = 1;
      
      BasicList bl = _pa.getList(q.toString(), true);  
      
      // The highest iteration of the instance decides which rows are from earlier runs.
      int maxIter = _pa.getMaxProcIteration(instanceID);
                         
      while (bl.next())
      {
        Object[] steps = bl.getRow();
        String stepKey = (String)steps[bl.getIndex("STEPID")];
        int stepStatus = ((Integer)steps[bl.getIndex("STATUS")]);         
        // The iteration is read as text through "" concatenation, so a null column becomes "null"
        // and parseInt throws, leaving the map partly filled.
        String iter = steps[bl.getIndex("INSTANCEITERATION")]+"";
        
        if (iter != null && !iter.equals(""))
        {
          // Determine instance iteration of representative step
          iiter = Integer.parseInt(iter);
        }
        
        // steps of earlier iterations get the statuses for past iterations
        if (iiter < maxIter)
        {
          // Rows from an earlier iteration are remapped: with max iteration 3, a status 2 row of
          // iteration 2 becomes 20, and 4, 64 or 512 becomes 21.
          if (stepStatus == 2)
          {
            stepStatus = 20;
          }
          
          if ((stepStatus == 4) || (stepStatus == 64) || (stepStatus == 512))
          {
            stepStatus = 21;
          }
        }
        
        // Only step ids containing an underscore are merged here. A stored 2 is kept over a later
        // 4096 or 1; every other later status replaces the stored one.
        if (stepKey.indexOf('_') != -1 && statusMap.containsKey(stepKey))
        {
            // same step from different flows can have different statuses;
            // an already recorded status 2 is kept over 4096 or 1
            int oldStatus = ((Integer)statusMap.get(stepKey)).intValue();
            if ( (oldStatus == 2) && ( (stepStatus == 4096) || (stepStatus == 1) ) )
            {
              stepStatus = oldStatus;
            }
        }
        
        // Without the merge rule the last row for a step id decides its status.
        statusMap.put(stepKey, new Integer(stepStatus));
      }  
    } catch (Exception e)
    {
      Debug.logError(35, 119, e.toString());
      Debug.logDebugPlus(4, 35, 119, Debug.stackTraceToString(e));

      // Don't throw exception to calling method to avoid failing getInstance

    } 
    
    Debug.logDebugPlus(4, 78, 119, statusMap.toString());
    return statusMap;  
  }
  
  /**
   * Returns the statuses of the steps of the instance instanceID
   * for the given deploy version
   * @param instanceID
   * @param deployVersion
   * @return Map<String, Integer> of the step statuses
   */
  public static final Map<String, Integer> getStepStatuses(String instanceID, int deployVersion)
  {
    // Same as the node variant but limited to one deployment version. The keep-2 merge applies to
    // every step id, not only ids with an underscore.
    Map<String, Integer> statusMap = new HashMap<String, Integer>();
    try
    {
      initialize();
    } catch (Exception e)
    {
      Debug.logCritical(1, 119);
      // Don't throw exception back to calling method to avoid failing
      // getInstance
      return statusMap;
    }

    try
    {
      // -------------------------------------------------------------------------
      // Retrieve LIST of ALL steps of the instance with their status
      // and instance iteration
      // -------------------------------------------------------------------------
      
      Query q = new Query();
      
      q.setQueryDistinct();
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STEPID);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_STATUS);
      q.addSelectColumn(ProcessAccess.PROCSTEP_COL_IITER);
      q.addFromTable(ProcessAccess.TBL_PROCSTEP);
      q.addFromTable(ProcessAccess.TBL_PROCRECENT);
      q.addFromTable(TBL_STEPDEF);                          
      q.addWhereCriterion(ProcessAccess.STEP_STATUS);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", instanceID);  
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=",
                                           ProcessAccess.PROCRECENT_COL_IID);
      q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=",
                                           STEPDEF_COL_STEPID);
      q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=",
                                           STEPDEF_COL_PROCKEY);
      // The deployment version is embedded as a plain value, so step definitions of other versions
      // drop out.
      q.addWhereCriterion(STEPDEF_COL_DEPLVERSION, "=", new Integer(deployVersion));
      
      // Default instance iter is 1
      int iiter = 1;
      
      // Unlike the node variant, getList is called without the extra boolean.
      BasicList bl = _pa.getList(q.toString());  
      
      int maxIter = _pa.getMaxProcIteration(instanceID);
                         
      while (bl.next())
      {
        Object[] steps = bl.getRow();
        String stepKey = (String)steps[bl.getIndex("STEPID")];
        int stepStatus = ((Integer)steps[bl.getIndex("STATUS")]);         
        String iter = steps[bl.getIndex("INSTANCEITERATION")]+"";
        
        if (iter != null && !iter.equals(""))
        {
          // Determine instance iteration of representative step
          iiter = Integer.parseInt(iter);
        }
        
        // steps of earlier iterations get the statuses for past iterations
        if (iiter < maxIter)
        {
          // Same remapping for earlier iterations: 2 becomes 20, and 4, 64 or 512 becomes 21.
          if (stepStatus == 2)
          {
            stepStatus = 20;
          }
          
          if ((stepStatus == 4) || (stepStatus == 64) || (stepStatus == 512))
          {
            stepStatus = 21;
          }
        }
        
        // A stored 2 survives a later 4096 or 1 for any step id.
        if (statusMap.containsKey(stepKey))
        {
            // same step from different flows can have different statuses;
            // an already recorded status 2 is kept over 4096 or 1
            int oldStatus = ((Integer)statusMap.get(stepKey)).intValue();
            if ( (oldStatus == 2) && ( (stepStatus == 4096) || (stepStatus == 1) ) )
            {
              stepStatus = oldStatus;
            }
        }
        
        statusMap.put(stepKey, new Integer(stepStatus));
      }  
    } catch (Exception e)
    {
      Debug.logError(35, 119, e.toString());
      Debug.logDebugPlus(4, 35, 119, Debug.stackTraceToString(e));

      // Don't throw exception to calling method to avoid failing getInstance

    } 
    
    Debug.logDebugPlus(4, 78, 119, statusMap.toString());
    return statusMap;  
  }
  
  /**
   * Generate Map of bounds of the steps corresponding to modelID and nodeID
   *
   * @param modelID model ID
   * @param nodeID node ID
   *
   * @return <code>Map<String, Rectangle></code>
   */    
  public static Map<String, Rectangle> getStepBoundsMap(String modelID, String nodeID)
  {                
    // Maps each step id to its icon rectangle for the model and node. Failures are logged, and the
    // empty or partly filled map is returned.
    Debug.logDebugPlus(4, 97, 119, modelID, nodeID);
    
    Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
      
    initialize();
      
    try
    {
      BasicList bl = _pa.getStepsWithInline(modelID, nodeID);
      
      if(bl != null && bl.getRowCount() != 0)
      {
        while(bl.next())
        {
          Object[] stepDef = bl.getRow();
          
          String stepKey = (String)stepDef[bl.getIndex("STEPID")];
          
          // Icon coordinates arrive as Long and are narrowed to int. X 10, Y 20, width 100 and
          // height 40 give Rectangle(10, 20, 100, 40).
          int stepX = ((Long)stepDef[bl.getIndex("ICON_X")]).intValue();
          int stepY = ((Long)stepDef[bl.getIndex("ICON_Y")]).intValue();
          int stepWidth = ((Long)stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
          int stepHeight = ((Long)stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();
          boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
        }
      }        
    }catch (QueryGenerationException e)
    {
      Debug.logError(38, 119, e.toString());
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }    
    catch (Exception e)
    {
      // The generic failure path logs message 38 without the error text, unlike the
      // query-generation path above.
      Debug.logError(38, 119);
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }  
    
    Debug.logDebugPlus(4, 77, 119, boundsMap.toString());     
    return boundsMap;                
  }
  
  /**
   * Generate Map of bounds of the steps corresponding to modelId
   *
   * @param modelId model ID
   * @param deployVersion deploy version
   *
   * @return <code>Map<String, Rectangle></code>
   */    
  public static Map<String, Rectangle> getStepBoundsMap(String modelId, int deployVersion)
  {                
    // Same bounds map, selected by deployment version instead of node.
    Debug.logDebugPlus(4, 97, 119, modelId);
    
    Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
      
    initialize();
      
    try
    {
      BasicList bl = _pa.getStepsWithInline(modelId, deployVersion);
      
      if(bl != null && bl.getRowCount() != 0)
      {
        while(bl.next())
        {
          Object[] stepDef = bl.getRow();
          
          String stepKey = (String)stepDef[bl.getIndex("STEPID")];
          
          int stepX = ((Long)stepDef[bl.getIndex("ICON_X")]).intValue();
          int stepY = ((Long)stepDef[bl.getIndex("ICON_Y")]).intValue();
          int stepWidth = ((Long)stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
          int stepHeight = ((Long)stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();
          boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
        }
      }        
    }catch (QueryGenerationException e)
    {
      Debug.logError(38, 119, e.toString());
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }    
    catch (Exception e)
    {
      Debug.logError(38, 119);
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }  
    
    Debug.logDebugPlus(4, 77, 119, boundsMap.toString());     
    return boundsMap;                
  }
  
  /**
   * Generate Map of bounds of the steps corresponding to modelID and nodeID
   * for the given version
   *
   * @param modelID model ID
   * @param nodeID node ID
   * @param version deploy version
   *
   * @return <code>Map<String, Rectangle></code>
   */    
  public static Map<String, Rectangle> getStepBoundsMapForSpecificVersion(
      String modelID, String nodeID, int version)
  {                
    // Same bounds map for a given node and explicit version. generateInstanceImage uses it to
    // place SVG annotations.
    Debug.logDebugPlus(4, 97, 119, modelID, nodeID);
    
    Map<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();
      
    initialize();
      
    try
    {
      BasicList bl = _pa.getStepsWithInlineForSpecificVersion(
          modelID, nodeID, version);
      
      if(bl != null && bl.getRowCount() != 0)
      {
        while(bl.next())
        {
          Object[] stepDef = bl.getRow();
          
          String stepKey = (String)stepDef[bl.getIndex("STEPID")];
          
          int stepX = ((Long)stepDef[bl.getIndex("ICON_X")]).intValue();
          int stepY = ((Long)stepDef[bl.getIndex("ICON_Y")]).intValue();
          int stepWidth = ((Long)stepDef[bl.getIndex("ICON_WIDTH")]).intValue();
          int stepHeight = ((Long)stepDef[bl.getIndex("ICON_HEIGHT")]).intValue();
          boundsMap.put(stepKey, new Rectangle(stepX, stepY, stepWidth, stepHeight));
        }
      }        
    }catch (QueryGenerationException e)
    {
      Debug.logError(38, 119, e.toString());
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }    
    catch (Exception e)
    {
      Debug.logError(38, 119);
      Debug.logDebugPlus(4, 38, 119, Debug.stackTraceToString(e));
    }  
    
    Debug.logDebugPlus(4, 77, 119, boundsMap.toString());     
    return boundsMap;                
  }
    
    /**
     *
     * Parses through the step rows returned from the query and removes the ones
     * that duplicate a step with a superseded status.
     *
     * @param bl the step rows
     * @return the filtered step rows, positioned before the first row
     */
    public static BasicList filterInstanceSteps(BasicList bl) throws MonitorException {
    
        // Use a hashmap discardMap to store entries that must be discarded.
        HashMap<StepInfo, Integer> discardMap = new HashMap<StepInfo, Integer>();
        // Same two-pass pruning as filterSteps, but keyed on AUDITTIMESTAMP. Statuses 4096 then 2
        // for one key remove the 4096 row; statuses 2 then 4 remove the 4 row.
        Map<StepInfo, Integer> stepStatusMap = new HashMap<StepInfo, Integer>();
        
        // Special case: steps first seen with status 2.
        Map<StepInfo, Integer> stepSuccessDiscardMap = new HashMap<StepInfo, Integer>();
        
        // First pass only records statuses; nothing is removed yet.
        while (bl.next()) {
            Object[] row = bl.getRow();
        
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);
            
            // If the step was already seen, remember which status has to be discarded.
            // If not, add it to the HashMap indicating a first "seen"
            if (stepStatusMap.containsKey(stepInfoObject)) {
            
                Integer status = stepStatusMap.get(stepInfoObject);
                
                // Special case: the step was first seen with status 2, so the later status is discarded
                if (status.intValue() == 2) {
                
                    // Records the later status, so every row of this key with that status is
                    // removed in the second pass.
                    stepSuccessDiscardMap.put(stepInfoObject, statusValue);
                } else {
                
                    // Regular case, the status seen first is discarded later.
                    discardMap.put(stepInfoObject, status);
                }
            }
            else {
                stepStatusMap.put(stepInfoObject, statusValue);
            }
        }
        
        // Rewinds so the removal pass sees every row.
        bl.beforeFirst();
        // Now that the hashmaps have been created, use them to pare out the incoming rows.
        while (bl.next()) {
        
            // Get a step
            Object[] row = bl.getRow();
        
            String stepId = (String)row[bl.getIndex("STEPID")];
            Integer stepItr = (Integer)row[bl.getIndex("STEPITERATION")];
            String stepInstanceId = (String)row[bl.getIndex("INSTANCEID")];
            String stepName = (String)row[bl.getIndex("STEPLABEL")];
            Integer instanceIteration = (Integer)row[bl.getIndex("INSTANCEITERATION")];
            Long startTime = (Long)row[bl.getIndex("AUDITTIMESTAMP")];
            Integer statusValue = (Integer)row[bl.getIndex("STATUS")];
            
            StepInfo stepInfoObject = new StepInfo(stepName, stepId, stepItr, stepInstanceId, instanceIteration, startTime);

            // Check to see if that step is marked for deletion.
            if (discardMap.containsKey(stepInfoObject)) {

                // If it is, then check the status of the incoming step.
                // If it matches the status for deletion, then delete it.
                // Otherwise, it should be kept ...
                if (statusValue.equals(discardMap.get(stepInfoObject)))  {
                    // Removes the current row, which carries the superseded status.
                    bl.remove();
                }   
            }
            
            // Special case, sweep out the later statuses of a step first seen with status 2.
            if (stepSuccessDiscardMap.containsKey(stepInfoObject)) {
                // As in filterSteps, a key sits in at most one of the two maps, so one row is
                // never removed twice.
                if (statusValue.equals(stepSuccessDiscardMap.get(stepInfoObject)))
                    bl.remove();
            }
        }
        Debug.logDebugPlus(4, 98, 119, bl);
        
        // Rewinds before returning so callers start from the first remaining row.
        bl.beforeFirst();
        return bl;
    }

    /**
     * Get the data to fill up the field names tab in the left side menu.
     *
     * @param instanceID 	The instance id.
     * @return Table 		field names for an instance.
     * @throws MonitorException
     * @see com.wm.monitor.db.ProcessAccess
     */
    public static final Table getFieldNames(String instanceID) throws MonitorException {
        initialize();
        try {
            // A null or empty id returns null without querying.
            if ((instanceID == null) || instanceID.equals("")) {
                return null;
            }
            BasicList bl = _pa.getFieldNames(instanceID);
            Debug.logDebugPlus(4, 99, 119, instanceID, bl);
            
            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }

            return t;
        } catch (Exception e) {
            Debug.logError(56, 119, e);
            Debug.logDebugPlus(4, 56, 119, Debug.stackTraceToString(e));
            // Wrapped with the original exception only, without a PkgUtil message.
            throw new MonitorException(e);
        }
    }

    /**
     * Get the data to fill up the document names tab in the left side menu.
     *
     * @param instanceID 	The instance id.
     * @return Table 		document names for an instance.
     * @throws MonitorException
     * @see com.wm.monitor.db.ProcessAccess
     */
    public static final Table getDocumentNames(String instanceID)
        throws MonitorException {

        initialize();
        try {
            // A null or empty id returns null without querying.
            if ((instanceID == null) || instanceID.equals("")) {
                return null;
            }
            BasicList bl = _pa.getDocumentNames(instanceID);
            Debug.logDebugPlus(4, 100, 119, instanceID, bl);
        
            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
        
            return t;
        } catch (Exception e) {
            Debug.logError(57, 119, e);
            Debug.logDebugPlus(4, 57, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        }
    }

    /**
     * @param instanceID the instance id.
     * @param docName the document name.
     * @param fieldName the field name.
     * @param sortBy the col name to sort by.
     * @param sort ascending or descending sort.
     * @return Table containing custom process data for the given instance
     * @throws MonitorException
     */
    public static final Table formatCustomProcessData(String instanceID, String recent, String docName,
            String fieldName,String sortBy, String sort, Locale locale)
            throws MonitorException {
            
        BasicList bl = null;
        initialize();
        // A query failure is only logged. The method then returns an empty table with the eight
        // columns.
        try {
            bl = _pa.getCustomProcessData(instanceID, recent, docName, fieldName, sortBy, sort, locale);
            Debug.logDebugPlus(4, 94, 119, bl);           
        } 
        catch (Exception e) {
            Debug.logError(8, 119, Debug.stackTraceToString(e));   
        }
            
        String[] cols = {"STEPLABEL","INSTANCEITERATION","STEPITERATION","DOCUMENTNAME","FIELDNAME","STRINGVALUE","NUMBERVALUE","DATEVALUE"};
        Table t = new Table(cols);
        String oldStepName = null;
        String oldDocName = null;
        String olditer = null;
        String oldsiter = null;
        try {
            if (bl != null) {
            while (bl.next()) {
                Object[] row = bl.getRow();

                // Rows are shown grouped. Step name, iterations and document are filled only when
                // they change from the previous row; otherwise those cells stay null.
                String stepName = (String)row[bl.getIndex("STEPLABEL")];
                String iiter = "" + row[bl.getIndex("INSTANCEITERATION")];
                String siter = "" + row[bl.getIndex("STEPITERATION")];
                String docname = (String)row[bl.getIndex("DOCUMENTNAME")];
                String fldname = (String)row[bl.getIndex("FIELDNAME")];
                String strgval = (String)row[bl.getIndex("STRINGVALUE")];
                
                // Throws ClassCastException when NUMBERVALUE is not a Float or null; that is caught
                // below and rethrown as MonitorException.
                String numval = row[bl.getIndex("NUMBERVALUE")] == null ? null : ((Float)row[bl.getIndex("NUMBERVALUE")]).toString();
                
                // DATEVALUE is cast to String here, so a non-string value throws and is wrapped as
                // message 53.
                String dateval = (String)row[bl.getIndex("DATEVALUE")];
                
                String[] tr = new String[cols.length];
                tr[4] = fldname;
                tr[5] = strgval;
                tr[6] = numval;
                tr[7] = dateval;
                
            
                // A new step label starts a new group and resets the remembered iterations, but
                // not the remembered document name.
                if (oldStepName == null || (!oldStepName.equals(stepName))) {
                    tr[0] = stepName;
                    oldStepName = stepName;
                    olditer = null;
                    oldsiter = null;
                }
                // Rows (S,1,1,D,f1), (S,1,1,D,f2) and (S,1,2,D,f3): the first row fills every
                // group cell, the second fills none, and the third fills step, both iterations and
                // document because the step iteration changed.
                if (olditer == null || (!olditer.equals(iiter))) {
                    tr[1] = iiter;
                    //fill in the step name
                    tr[0] = stepName;
                    tr[3] = docname;
                    olditer = iiter;
                    
                    oldsiter = null;
                }
                if (oldsiter == null || (!oldsiter.equals(siter))) {
                    tr[2] = siter;
                    //fill in the step name and instance iteration
                    tr[0] = stepName;
                    tr[1] = iiter;
                    tr[3] = docname;
                    oldsiter = siter;
                    
                }
                // A document change alone fills only the document cell.
                if (oldDocName == null || (!oldDocName.equals(docname))) {
                    tr[3] = docname;
                    oldDocName = docname; 
                }               
                t.addRow(tr);
                
            }
            }
        } 
        catch (Exception e) {
            Debug.logError(53, 119, e);
            Debug.logDebugPlus(4, 53, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(53, e.toString()));
        }
        return t;
    }
    /**
     * Column position constants 0 and 1, named for document name and field name.
     */
    public static final int DOCNM_COL = 0;
    public static final int FLDNM_COL = 1;

    /**
     * Builds the activity log lists from the given step rows.
     *
     * @param bl the step rows
     * @return an array holding the cid to step id map, the step id to step label map and the cid set
     * @throws MonitorException
     */
    public static Object[] createActLogList(BasicList bl) throws MonitorException {
        // Builds the three collections getInstanceSteps publishes: context id to step id, step id
        // to label, and the set of instance ids.
        HashMap<String, String> cidStepID = new HashMap<String, String>();
        HashMap<String, String> names = new HashMap<String, String>();
        HashSet<String> cidList = new HashSet<String>();
        try {
            // A null or empty list gives three empty collections rather than nulls.
            if (bl != null && bl.getRowCount() > 0) {
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    String stepid = (String)row[bl.getIndex("STEPID")];
                    String stepName = (String)row[bl.getIndex("STEPLABEL")];
                    // A later row with the same step id replaces the earlier label.
                    names.put(stepid, stepName);
                    // the step's context id to its step id; the set holds the ids the activity logs are
                    // looked up by (getStepActLog: the instance, and those below it)
                    if (row[bl.getIndex("CONTEXTID")] != null)
                        cidStepID.put((String)row[bl.getIndex("CONTEXTID")], stepid);
                    // Every row adds its instance id. The set removes repeats, so one instance
                    // gives one entry.
                    cidList.add((String)row[bl.getIndex("INSTANCEID")]);
                }
            }
        }
        catch (Exception e) {
            Debug.logError(50, 119, e.toString());
            Debug.logDebugPlus(4, 50, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(50, e.toString()));
        }
        return new Object[] {cidStepID, names, cidList};
    }

    /**
     * This method creates the list of invoked services for an individual instance
     *
     * @param instanceID The id of the running process instance.
     */
    public static final IData getInstanceServices(String instanceID, Locale locale) throws MonitorException {

        // Lists services invoked by the instance's steps, found through the steps' context ids,
        // together with the model's label.
        initialize();
        initializeSA();
        
        String processName = null;
        try {
            //process name
            String[] keyVersion = _pa.getModelIDForInstance(instanceID);
            // A failure to read the model label is only logged, and modelName is then stored as
            // null.
            String modelID = keyVersion[0];
            processName = DbUtil.getProcessLabel(modelID);
        }
        catch (Exception te) {
            Debug.logError(26, 119, te.toString());            
        }     
        Table t = null;
        BasicList bl = null;
        InList rcidList = new InList();
        IData data = IDataFactory.create();

        try {
            // the context ids of the steps are the root contexts of the services they invoked
            bl = _pa.getInstanceStepsAll(instanceID, locale);
            // Collects every non-null context id of the instance's steps into the IN list used to
            // look up services.
            while (bl.next())
                if (bl.getRow()[bl.getIndex("CONTEXTID")] != null)
                    rcidList.addField((String)bl.getRow()[bl.getIndex("CONTEXTID")]);
            // Without step context ids "services" is stored as null.
            if (!rcidList.isEmpty()) {
                // Services are looked up by root context id. An empty result leaves "services"
                // null.
                bl = _sa.getServicefromRCIDList(rcidList);
                Debug.logDebugPlus(4, 101, 119, instanceID, bl);
                if (bl.getRowCount() > 0) {
                    t = new Table(bl.getFields());
                    while (bl.next()) {
                        t.addRow(bl.getRow());
                    }
                }        
            }             
        }
        catch (Exception e) {
            // Service lookup failures are logged as critical and rethrown as message 224.
            Debug.logCritical(224, 119, e.toString());       
            Debug.logDebugPlus(4, 224, 119, Debug.stackTraceToString(e));       
            throw new MonitorException(e, PkgUtil.msg(224, e.toString()));
        }     
        
        ValuesEmulator.put(data, "modelName", processName);
        ValuesEmulator.put(data, "services", t);
            
        return data;
    }

    /**
     * This method returns a Vector of com.wm.monitor.app.StepTransition objects
     * which enumerates the paths from steps to subsequent steps taken by an instance.
     * The modelID is used to look up the step and transition definitions of the model.
     *
     * @param id the id of a given instance.
     * @param modelID the model ID for that instance.
     * @return Vector of com.wm.monitor.app.StepTransition objects
     * @throws MonitorException
     */
    public static final Vector<StepTransition> getStepTransitionHighlights(String id,
        String modelID)
        throws MonitorException {

        // Returns the transitions taken by the instance, expanded for inline steps. The vector
        // stays empty when there are no transition rows.
        initialize();
        
        Vector<StepTransition> transSet = new Vector<StepTransition>();
        
        try {
            // Model definitions are read only when at least one transition row exists.
            BasicList bl = _pa.getProcessTransitions(id);
            Debug.logDebugPlus(4, 102, 119, id, bl);
            
            if (bl.getRowCount() > 0) {
                // Get the whole set of step transition definitions
                Map<String, StepTransDefContainer> transDefs = com.wm.monitor.app.Model.getStepTransDefinitions(modelID);
                StepDefContainer container = com.wm.monitor.app.Model.getStepDefinitions(modelID);
                transSet = createTransitionSet(bl, transDefs, container);

            }
            return transSet;
        } catch (Exception e) {
            Debug.logError(904, 119, id, e.toString());
            Debug.logDebugPlus(4, 904, 119, id, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(904, new String[] {id, e.toString()}));
        }
    } //ends getStepTransitionHighlights
    
    
    /**
     * This method returns a Vector of com.wm.monitor.app.StepTransition objects
     * which enumerates the paths from steps to subsequent steps taken by an instance.
     * The modelID and deployVersion are used to look up the step and transition
     * definitions of the model.
     *
     * @param id the id of a given instance.
     * @param modelID the model ID for that instance.
     * @param deployVersion deployed version of the model.
     * @return Vector of com.wm.monitor.app.StepTransition objects
     * @throws MonitorException
     */
    public static final Vector<StepTransition> getStepTransitionHighlights(String id,
       String modelID, int deployVersion)
       throws MonitorException {

       // Same as the two-argument version, but definitions are read for the given deployment
       // version.
       initialize();

       Vector<StepTransition> transSet = new Vector<StepTransition>();
        
       try {
            BasicList bl = _pa.getProcessTransitions(id);
            Debug.logDebugPlus(4, 102, 119, id, bl);
           
           if (bl.getRowCount() > 0) {
               // Get the whole set of step transition definitions
               Map<String, StepTransDefContainer> transDefs = Model.getStepTransDefinitions(modelID, deployVersion);
               StepDefContainer container = Model.getStepDefinitions(modelID, deployVersion);
               transSet = createTransitionSet(bl, transDefs, container);
            
           }
           return transSet;
       } catch (Exception e) {
            Debug.logError(904, 119, id, e.toString());
            Debug.logDebugPlus(4, 904, 119, id, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(904, new String[] {id, e.toString()}));
       }
    } //ends getStepTransitionHighlights with version info
    
 
    public static final Vector<StepTransition> getStepTransitionHighlightsForSpecificVersion(String id,
      String modelID, int version)
      throws MonitorException 
    {
      // Same again, with definitions read for an explicit version. The step definitions take the
      // version as a string.
      initialize();
      
      Vector<StepTransition> transSet = new Vector<StepTransition>();
      
       try {
            BasicList bl = _pa.getProcessTransitions(id);
            Debug.logDebugPlus(4, 102, 119, id, bl);
            
            if (bl.getRowCount() > 0) {
               // Get the whole set of step transition definitions
               Map<String, StepTransDefContainer> transDefs = Model.getStepTransDefinitionsForSpecificVersion(modelID, version);
               StepDefContainer container = Model.getStepDefinitionsForSpecificVersion(modelID, new Integer(version).toString());
               transSet = createTransitionSet(bl, transDefs, container);
            
           }
           return transSet;
       } catch (Exception e) {
            Debug.logError(904, 119, id, e.toString());
            Debug.logDebugPlus(4, 904, 119, id, Debug.stackTraceToString(e));
           throw new MonitorException(e, PkgUtil.msg(904, new String[] {id, e.toString()}));
        }
    } 
    
    
    /**
     * Turns audit transitions into drawable paths. For each transition whose source has
     * definitions, every definition adds paths by level: 0 adds source to target; 1 routes the
     * target through its inline step; other levels route the source through its inline step.
     */
    public static final Vector<StepTransition> createTransitionSet(BasicList transitions, Map<String, StepTransDefContainer> transDefs, StepDefContainer container)
        throws MonitorException {
    
        // Create vector to hold transition entries
        Vector<StepTransition> transSet = new Vector<StepTransition>();
        
        // Get hashmap of inline step defs --- the keys are the inline stepids,
        // and the values are the vectors of inline step defs.
        HashMap<String, Vector<StepDefinition>> inlineHash = container.getInlineDefs();
        // inlineHash maps an inline step id to the definitions of the steps inside it.
        // getInlineSource searches those lists.
        Debug.logDebugPlus(4, 103, 119, inlineHash);
        
        // Get a hashmap of the stepids and stepdefs. 
        HashMap<String, StepDefinition> stepidHash = container.getStepIDDefs();
        Debug.logDebugPlus(4, 104, 119, stepidHash);

        try {
            // Iterate through the rows of the audit table
            while(transitions.next()) {
                // Rows with a null source or target are skipped.
                Object[] row = transitions.getRow();
                    
                String source = (String)row[transitions.getIndex("SOURCESTEPID")];
                String target = (String)row[transitions.getIndex("TARGETSTEPID")];
                Debug.logDebugPlus(4, 105, 119, source, target);
                                        
                if (source != null && target != null) {
                    
                    // Find the inline stepid of both the source and the target
                    String srcInlineID = stepidHash.get(source).getInlineStepID();
                    // Both ids must exist in the step definitions. A missing one throws, and the
                    // exception is wrapped as message 904.
                    String tgtInlineID = stepidHash.get(target).getInlineStepID();

                        if (transDefs.get(source) != null) {    
                        // Get the container of transition definitions for the source step.                      
                        StepTransDefContainer c = transDefs.get(source);
                         // Transitions are expanded only when the source step has definitions.
                         // Sources without any add nothing.
                         Vector<StepTransDefinition> v = c.getTransitions();
                        
                        for (int i = 0; i < v.size(); i++) {    
                            // For every definition, check the level and act accordingly.
                            StepTransDefinition std = v.get(i);
                            Debug.logDebugPlus(4, 106, 119, std);
                                                    
                            // Level 0: a direct path from source to target.
                            if (std.getLevel() == 0) {
                                // If no level, add path.
                                transSet.add(new StepTransition(source, target, 
                                    srcInlineID, tgtInlineID));
                                
                            }
                            else if (std.getLevel() == 1) {
                                // The target lies in an inline: add the path from the source
                                // to the inline step of the target.
                                StepDefinition sd = stepidHash.get(target);
                                
                                String inlineid = sd.getInlineStepID();
                                // Level 1 adds two paths: source to the target's inline step, and,
                                // inside that inline, the step referring to the source to the
                                // target. If no inline entry refers to the source, that step id is
                                // null.
                                transSet.add(new StepTransition(source, inlineid,
                                    srcInlineID, tgtInlineID));
                                
                                // Find the inline step whose refstepid is the source
                                // and add the path from it to the target.
                                Vector<StepDefinition> inlineList = inlineHash.get(inlineid);
                                String stepid = getInlineSource(inlineList, source);
                                transSet.add(new StepTransition(stepid, target,
                                    srcInlineID, tgtInlineID));
                            }
                            else {
                                // The source lies in an inline: add the path from the
                                // inline step of the source to the target.
                                StepDefinition sd = stepidHash.get(source);
                                String inlineid = sd.getInlineStepID();
                                // Other levels mirror level 1: the source's inline step to target,
                                // then source to the inline entry that refers to the target.
                                transSet.add(new StepTransition(inlineid, target, srcInlineID, tgtInlineID));
                                
                                // Find the inline step whose refstepid is the target
                                // and add the path from the source to it.
                                Vector<StepDefinition> inlineList = inlineHash.get(inlineid);
                                String stepid = getInlineSource(inlineList, target);                            
                                transSet.add(new StepTransition(source, stepid, srcInlineID, tgtInlineID));
                                
                            }
                        }
                        }
                }
            }
        } catch (Exception e) {
            Debug.logError(904, 119, e.toString());
            Debug.logDebugPlus(4, 904, 119, Debug.stackTraceToString(e));
           throw new MonitorException(e, PkgUtil.msg(904, e.toString()));
        }
        
        return transSet;
    }

    /*
     * This method searches through an inline definition vector and returns the stepid
     * of the entry whose refstepid matches the given source.
     */
    public static final String getInlineSource(Vector<StepDefinition> inlineList, String source) {
        // Returns the step id of the first inline entry whose referenced step equals source, or
        // null when none matches or source is null. A null list throws.
        for (int i = 0; i < inlineList.size(); i++) {
            StepDefinition sd2 = inlineList.get(i);
            if (source != null && sd2 != null && source.equals(sd2.getRefStepID())) {
                return sd2.getStepID();
            }
        }
        return null;
    }
    
    /**
     * This method creates a Table representation of an image map for a model, including any callable flows and inlines.
     *
     * @param boundsMap hashmap of stepID,Rectangle pairs
     * @param modelID the modelID of the model that is originally graphed.
     * @param version the main model deployVersion
     * @param subNodeID the stepid of the node just clicked.
     * @return a table keyed by SUBPROCESS,CID holding an image map (main step id,start x,start y,end x, end y)
     */
    
    @SuppressWarnings("unchecked")
    public static final Table createImageMap(HashMap<String, Rectangle> boundsMap, 
        String modelID, int version, String subNodeID, String id, User user) {
                 
        // Builds the clickable map for one model view. For each visible step with bounds it writes
        // target model, instance, rectangle corners, model type, deployment version and step id.
        // Errors are logged and whatever was built is returned.
        Table subprocTable = null;
        Table t2 = null;
        BasicList bl = null;
                      
        try{
            
            // Get all of the steps, subprocesskeys for a model.
            String[] cols = {"modelId", "id", "x", "y", "x2", "y2", "modelType", "deploymentVersion","stepid"};   
            // Rows are arrays of strings in column order: modelId, id, x, y, x2, y2, modelType,
            // deploymentVersion, stepid.
            subprocTable = new Table(cols);
             
            //note that SUBPROCESSKEY is a modelID *or* CID of the subprocess that has been invoked.        
            bl = _pa.getImageMap(modelID,version);
            // SUBPROCESSKEY holds either a model id or a context id of the invoked subprocess. The
            // model filter below is applied to it.
            Debug.logDebugPlus(4, 107, 119, bl);
            
            if (bl != null && bl.getRowCount() > 0) {
                
                //check that user has permission to see the processes defined in the graph 
                bl.filter("SUBPROCESSKEY",Permissions.getFilterSetting(user, "modelFilter"));
                
                // The rows are copied into a Table so the loops below can delete rows by index.
                t2 = new Table(bl.getFields());
                while (bl.next()) {
                    t2.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 68, 119);
                }
                
                // Filter out the rows that don't belong to the current view
                for (int i=0; i < t2.getRowCount(); i++) {
                    // A null subNodeID drops every inline step. A node other than "0" drops rows
                    // with no subprocess key unless they belong to that inline step. After each
                    // delete, i steps back so the row that moved into place i is checked too.
                    Values v = t2.getRow(i);
                    String subkey = (String)v.get("SUBPROCESSKEY");
                    String inlineId = (String)v.get("INLINESTEPID");
                    
                    if (subNodeID == null) {
                        // filter out inlines from first view
                        if(inlineId != null){
                            //inline step from main model, do not show
                            t2.deleteRow(i);
                            //need to go back a row after the row is deleted
                            i--;
                        }
                    }
                    else if (!subNodeID.equals("0") && !subNodeID.equals(inlineId) && subkey == null) {
                        //if not inline step and not subkey (flows)
                        //only show subkeys for a particular flow
                        t2.deleteRow(i);
                        // Without stepping back, the row that slides into position i would be
                        // skipped.
                        i--;
                    }
                }                                               
                                                        
                for (int i = 0; i < t2.getRowCount(); i++) {
                    Values v = t2.getRow(i);
                    Debug.logDebugPlus(6, 69, 119, v.toString());
                    
                    // Get stepID, subprocesskey and step type
                    String stepId = (String)v.get("STEPID");
                    // subId is overwritten below with the child instance id, so the original key
                    // is also kept in subProcKey.
                    String subId = (String)v.get("SUBPROCESSKEY");
                    String subProcKey = (String)v.get("SUBPROCESSKEY");
                    int type = ((Integer)v.get("TYPE")).intValue();
                    String[] childIdIter = null;
                    String childId = null;
                                      
                    // Steps of type 7 look up their child instance with a LIKE match.
                    if (type == 7) {    
                        // Type 7 steps find their child instance with a LIKE lookup. For version
                        // 1, a miss retries without the step id.
                        childIdIter = _pa.getChildInstanceIdLike((String)subId, id, (String)stepId);
                        //If nothing found and version is 1:
                        String childID = childIdIter[0];
                        // The retry without step id runs only for version 1. Other versions keep
                        // the null child id.
                        if ((childID == null) && (version == 1)) {
                            //An entry might have been made under any step name and iteration or
                            //subprocess_step_id.
                            childIdIter = _pa.getChildInstanceIdLike((String)subId, id);
                        }
                        subId = childIdIter[0];
                        childId = subId;
                    }
                    else {
                        // Other step types use the exact child lookup, with the same version 1
                        // fallback.
                        childIdIter = _pa.getChildInstanceId((String)subId, id, (String)stepId);
                        //If nothing found and version is 1:
                        String childID = childIdIter[0];
                        if ((childID == null) && (version == 1)) {
                            //An entry might have been made under any step name and iteration or
                            //subprocess_step_id.
                            childIdIter = _pa.getChildInstanceId((String)subId, id);
                        }
                        subId = childIdIter[0];
                        childId = subId;
                    }
                    
                    

                    //get coordinates for that step name
                    if (boundsMap.containsKey(stepId)) {
                        // x2 and y2 are the far corner: Rectangle(10, 20, 100, 40) gives x2 110
                        // and y2 60.
                        Rectangle r = (Rectangle)boundsMap.get(stepId); 
                        String x = Integer.toString(r.x);
                        String y = Integer.toString(r.y);
                        String x2 = Integer.toString(r.x + r.width);
                        String y2 = Integer.toString(r.y + r.height);
                    
                        // subNodeID keeps this step id for later rows as well, so the deployment
                        // version lookup for a later step uses the most recent step that had a
                        // child.
                        if (childId != null) {
                            //a child instance exists for this step
                            subNodeID = stepId;
                        }
                        
                        // modelType stays 0 when no deployment version is found. Otherwise the
                        // model type is read for the subprocess key at that version.
                        String deploymentVersion = _pa.getSubProcessDeploymentVersion(id,subNodeID);
                        int modelType = 0;
                        if (deploymentVersion != null) {
                            modelType = _pa.getModelType(subProcKey, Integer.parseInt(deploymentVersion));
                        }
                        // No child instance: the area links to the main model and instance at the
                        // main version. With a child it links to the subprocess key, the child
                        // instance and its deployment version.
                        if (childId == null) {
                            //Fill corresponding model id, instance id and model deployment version in table (to be given as value to imagemap name) 
                            String[] row = {modelID, id, x,y,x2,y2,String.valueOf(modelType),String.valueOf(version),stepId};
                            subprocTable.addRow(row);
                        }
                        else {
                            //childID will hold the instance id for the subprocess therefore we are now interested in the
                            //subprocesskey, for the url to show the inprogress view, instead of the modelID
                            String[] row = {subProcKey, childId, x,y,x2,y2,String.valueOf(modelType),deploymentVersion,stepId};
                            subprocTable.addRow(row);
                        }
                    }
                }
            }                          
        }
        catch (Exception e) {
            Debug.logError(17, 119, e.toString());
            Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
        }

        return subprocTable;
    }
	
	/**
	 * A map of all subprocesses per instance
	 * @return the cached subprocess tables keyed by instance id
	 */
	public static Map<String, Table> getCachedSubProcessInfo() {
		return cachedSubProcessInfo;
	}
		
	/**
	 * Obtains the subprocess information of an instance and caches it per instance id.
	 */
	public final static Table getSubprocessInstanceInfo(int version, String instanceId, User user)
	{
		Table subprocTable = null;
		try {
			// Return the cached table if this instance was already looked up
			if (cachedSubProcessInfo.containsKey(instanceId))
			{	
				// Cached tables are returned as-is until generateImageInfoWS or another caller
				// removes the entry.
				return cachedSubProcessInfo.get(instanceId);
			} else {
				// One row per subprocess instance started from this instance, giving its model,
				// name, deployment version and the parent step, iteration and loop pass.
				BasicList bl = _pa.getSubprocessInstanceInfo(instanceId);
								
			    String[] cols = { "modelId", "modelName", "instanceId", "parentInstanceIteration",
			    					"deployVersion", "stepId", "stepIteration", "subprocessKey", "loopIteration", "parentInstanceId" };
			    subprocTable = new Table(cols);
					
				// Build one row per subprocess instance.
				while (bl.next()) 		
				{
					Object[] dataRow = 	bl.getRow();
			
					String subprocModelId 	= (String) dataRow[bl.getIndex("PROCESSKEY")];
					String subprocModelName = (String) dataRow[bl.getIndex("PROCESSLABEL")];
					String subprocInstanceId = (String) dataRow[bl.getIndex("INSTANCEID")];
					// Integer columns are turned into strings and so must be non-null.
					// PARENTLOOPITERATION already arrives as a string.
					String subprocDeploymentVersion = ((Integer) dataRow[bl.getIndex("DEPLOYMENTVERSION")]).toString();
					String parentStepId = (String) dataRow[bl.getIndex("STEPID")];
					String parentStepIteration = ((Integer) dataRow[bl.getIndex("STEPITERATION")]).toString();
					String subprocessKey = (String) dataRow[bl.getIndex("SUBPROCESSKEY")];
					String parentStepLoopIteration = (String) dataRow[bl.getIndex("PARENTLOOPITERATION")];
					String parentInstanceIteration = ((Integer) dataRow[bl.getIndex("PARENTINSTANCEITERATION")]).toString();
					// The parent is always the instance being queried, not a column value.
					String parentInstanceId = instanceId; 
					
					// Build the row to add to the subprocess instance table
					String[] newRow = {subprocModelId, subprocModelName, subprocInstanceId, 
										parentInstanceIteration, subprocDeploymentVersion, parentStepId, 
										parentStepIteration, subprocessKey, parentStepLoopIteration, parentInstanceId};
					
					// Add the info.
					subprocTable.addRow(newRow);
				}
				
				// Add the subprocess table to the hashtable
				cachedSubProcessInfo.put(instanceId, subprocTable);	
			}
		} catch (Exception e) {
			// On failure nothing is cached, and the partly built table, or null, is returned
			// without an exception.
			Debug.logError(17, 119, e.toString());
			Debug.logDebugPlus(4, 17, 119, Debug.stackTraceToString(e));
		}
		
		return subprocTable;
	}

	/**
	 * Obtains and constructs a Table of the process transition steps for a specific process instance
	 * 
	 * @param instanceId
	 * @return a table of source and target steps for a specific process instance
	 */
	private static Table getInstanceTransitionData(String instanceId)
	{
		Table transitionTable = null;
		try
		{
			// Returns null when there are no transition rows or the query throws SQLException.
			// Other exceptions propagate.
			BasicList bl = _pa.getInstanceTransitionData(instanceId) ;
			if (bl != null && bl.getRowCount() > 0) {
		    	String [] cols = {"sourceStepId", "targetStepId"};
		    	transitionTable = new Table(cols);
		    	while (bl.next())
		    		transitionTable.addRow(bl.getRow());
			}
		} catch (SQLException sqle) {
			// Don't do anything - will return null
		}
		return transitionTable;
	}
	
	/**
	 * A helper method that builds the status of each step.
	 * @param statusMap
	 * @param allSteps
	 * @return one IData per step holding its id and status, or null if there are no steps
	 */
	private static IData[] buildStatusData(Map<String, Integer> statusMap, Table allSteps)
	{
		// Check for no steps - rare case.
		if (allSteps  == null) return null;
		
		// iterate over all steps and lookup status.
		IData[] statusData = new IData[allSteps.getSize()];
		// One entry per step row in order. Steps missing from statusMap get a null status, and
		// repeated step rows give repeated entries.
		int index = 0;
		// iterate over all the steps performed in instance
		for (Values step : allSteps.getValues()) {
			IData data = IDataFactory.create();
			String stepId = step.getString("stepId");
			Integer status = statusMap.get(stepId);
			ValuesEmulator.put(data, "stepId", stepId);
			ValuesEmulator.put(data, "status", status);

			statusData[index] = data;
			index++;
		}
		
		return statusData;
	}

	/**
	 * This method gets all "children" of a parent process instance id.
	 * 
	 * @param instanceid - parent instance id
	 * @param iiter - parent instance iteration
	 */
	public static BasicList getAllChildren(String instanceid, int iiter)
	throws MonitorException
	{
		// Init
		initialize();
		
		// Returns the children list, or null when _pa returns null. SQL errors are rethrown as
		// message 134 with the instance id.
		BasicList bl = null;
		
		try{
			bl = _pa.getAllChildren(instanceid, iiter);			
			if (bl != null)		{
				return bl;
			}
		} catch (SQLException e) {
			Debug.logError(134, 119, instanceid, e);
			Debug.logDebugPlus(4, 134, 119, instanceid, Debug.stackTraceToString(e));
			throw new MonitorException(e,PkgUtil.msg(134, instanceid));
		}

		return null;
	}
	
	
	/**
	 * Obtains the instances of a process model that match the given action and custom data filters.
	 * 
	 * @param modelID - a process model ID
	 * @param customData - an array of custom data filter entries
	 * @param act - the action key selecting the instance statuses
	 * @return IData - an IData array containing instance IDs.
	 * @throws MonitorException
	 */	
	public static IData [] getInstancesForCustomDataFilter(String modelID, IData [] customData, String act) throws MonitorException {		
		// initialize
		initialize();
		
		// Builds a DISTINCT instance-id query restricted to one model, adds status criteria chosen
		// by act, and appends the custom data filters as raw SQL text. Each match becomes an IData
		// holding instanceID.
		Query q = new Query();
		BasicList bl = null;
		IData [] result = null;
		
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_IID);
		q.setQueryDistinct();
		q.addFromTable(ProcessAccess.TBL_PROCDATA);
		//Construct regular where Criterion and criteria.
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=", modelID);
		// cs uses operator 2, the same setting the searches use when isAnd is false. The status
		// groups below rely on it.
		CriteriaSet cs = new CriteriaSet();
		cs.setOperator(2);
		
		// KEY_ACTIONS[2] allows statuses 1 or 2048; [3] only 8; [4] and [5] allow 1, 2048, 32768
		// or 8. Any other action adds no status restriction, and a null act throws before the try.
		if (act.equals(ProcessActionConstants.KEY_ACTIONS[2])) {
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 1);			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 2048);
			q.addWhereCriteria(cs);
		}
		else if (act.equals(ProcessActionConstants.KEY_ACTIONS[3]))
		{					
			q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", Integer.valueOf(8));
		}
		else if (act.equals(ProcessActionConstants.KEY_ACTIONS[4]) ) 
		{			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 1);			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 2048);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 32768);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 8);
			q.addWhereCriteria(cs);			
		}
		else if (act.equals(ProcessActionConstants.KEY_ACTIONS[5]) ) 
		{			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "=", 1);			
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 2048);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 32768);
			cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS,"=", 8);
			q.addWhereCriteria(cs);
		}
		
		try {
			if (modelID != null)
			{
				// Build the custom data where clause				
				String myWhere = "";

				if (customData != null)	{

					for (int j = 0; j < customData.length; j++) {

						// Each filter entry supplies field name, value, type, comparator, an
						// optional separator and an optional join word, read through its own
						// cursor.
						IDataCursor customCursor = customData[j].getCursor();
						String fieldSeparator = IDataUtil.getString(customCursor, "fieldSeparator");
						// A missing separator or join defaults to a single space, so consecutive
						// criteria are joined by whatever the entries supply.
						if (fieldSeparator == null) fieldSeparator = " ";
						String fieldName = IDataUtil
								.getString(customCursor, "fieldName");
						String fieldValue = IDataUtil.getString(customCursor,
								"fieldValue");
						String fieldType = IDataUtil
								.getString(customCursor, "fieldType");
						String op = IDataUtil.getString(customCursor,
								"fieldComparator");
						String and_or_op = IDataUtil.getString(customCursor, "joinOperator");
						if (and_or_op == null) and_or_op = " ";
						// separator and join are SQL text: only parentheses, AND and OR are taken
						if (!(fieldSeparator + " " + and_or_op).matches("(?i)(\\s|\\(|\\)|AND|OR)*"))
							throw new MonitorException(PkgUtil.msg(2002));

						// MonitorUtil turns "name,value" with the comparator and type into a
						// criteria set tied to the instance id column. A null result contributes
						// no text.
						CriteriaSet cstemp =
							MonitorUtil.parseCriteriaFilter(fieldName+","+fieldValue, 
									op, fieldType, ProcessAccess.PROCRECENT_COL_IID);
						// Each entry adds " separator criteria join". Separator "(" and join "AND"
						// give " ( <criteria> AND".
						if (cstemp != null)	myWhere = myWhere.concat(" ").concat(fieldSeparator).concat(" ").concat(cstemp.toString()).concat(" ").concat(and_or_op);
					}	
				}	

				// When no entry produced text, bl stays null, reading its row count below throws,
				// and the handler turns that into message 2002.
				if (myWhere != null && myWhere.length() > 0) {

					// The custom text is appended after "AND" to the query's own SQL, so it
					// extends the WHERE clause built above.
					String sql = q.toString().concat("AND").concat(myWhere);

					Debug.logDebugPlus(4, 43, 119, sql);
					bl = _pa.getList(sql);	
					Debug.logDebugPlus(4, 129, 119, bl);	
				}				
			
				int index = 0;	
				// The result array is sized from the row count, giving one IData per returned
				// instance id. A null modelID skips everything and returns null.
				result = new IData[bl.getRowCount()];
		
				while (bl.next())
				{
					Object[] instanceRow = 	bl.getRow();							
					IData data = IDataFactory.create();
					String pid = (String)instanceRow[bl.getIndex("INSTANCEID")];
					ValuesEmulator.put(data, "instanceID", pid);
					result[index] = data;
					index++;		
				}
			}
		} catch (Exception sqle) {
			// Every failure, including the rejected separator check, is logged with the action and
			// rethrown as message 2002.
			Debug.logError(2001, 120, act, sqle.toString());
			throw new com.wm.monitor.common.util.MonitorException(
				sqle, 
				PkgUtil.msg(
					2002));
		}
		return result;	

	}
	
	
	
	/**
	 * Column position constants 2, 3 and 4, named for field type, comparator and value.
	 */
	public static final int	FLDTP_COL	= 2;
	public static final int COMP_COL = 3;
	public static final int VAL_COL = 4;
		
	/**
	 * Method generateListSQLString creates an SQL query string for selecting the requested process
	 * instances from the database
	 * @param pipeline pipeline holding the custom data search inputs
	 * @param modelIDList String[] of process model ids to create the list for one ore more process
	 * @param isAnd boolean true if the filter criterion are "anded"
	 * @return String SQL query string
	 */
	public static final String generateListSQLString(
		IData pipeline,
		String[] modelIDList,
		String nameInput,
		int[] statusList,
		String instanceID,
		String parentID,
		String customID,
		String dateCreated,
		Long fromdate,
		Long todate,
		String stepid,
		String userName,
		String role,
		boolean isAnd)
		throws MonitorException
	{
		// initialize
		initialize();

		// Builds the same search as generateListSQL but writes every value into the SQL text and
		// returns that text instead of running it. No bind positions are tracked.
		CriteriaSet cs = new CriteriaSet();

		if (!isAnd)	{
			cs.setOperator(2);
		}
		
		Query q = new Query(ProcessAccess.PROCR_SELECT_COLS);
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_AUDSTRING);
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_STATDECD);
		q.addSelectColumn(ProcessAccess.PROCRECENT_COL_PROCKEYDECD);
		q.addSelectColumn(ProcessAccess.PROC_COL_PIITER);
		q.addSelectColumn(ProcessAccess.PROC_COL_IITER);
		q.addSelectColumn(PROCDEF_COL_PROCLABEL);

		q.setQueryDistinct();
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_IID, "=",ProcessAccess.PROC_COL_IID);
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "=",ProcessAccess.PROC_COL_AUDTIME);
		q.addWhereCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "=",PROCDEF_COL_PROCKEY);
		q.addOrderByColumn(ProcessAccess.PROCRECENT_COL_AUDTIME, 1);

		try {
			
			if (nameInput != null && (!nameInput.equals("")))
			{
				// The label pattern is embedded as a literal: " order " becomes '%ORDER%' in the
				// text.
				cs.addCriterion(
					new Function(
						"UPPER",
						PROCDEF_COL_PROCLABEL),
					"LIKE",
					"%".concat(nameInput.trim().toUpperCase()).concat("%"));
			}

			if (statusList != null && statusList.length > 0) {

				// createInList embeds the status codes as values, unlike createInListAsParams in
				// the parameterised searches.
				InList il = MonitorUtil.createInList(statusList);
				cs.addCriterion(ProcessAccess.PROCRECENT_COL_STATUS, "IN", il);
			}

			if (instanceID != null && (!instanceID.equals("")))	{

				cs.addCriterion(
					new Function(
						"UPPER",
						ProcessAccess.PROCRECENT_COL_IID),
					"LIKE",
					"%".concat(instanceID.trim().toUpperCase()).concat("%"));
			}

			if (parentID != null && (!parentID.equals("")))	{

				cs.addCriterion(
					new Function("UPPER", ProcessAccess.PROC_COL_PIID),
					"LIKE",
					"%".concat(parentID.trim().toUpperCase()).concat("%"));
			}

			if (customID != null && (!customID.equals("")))	{

				cs.addCriterion(
					new Function("UPPER", ProcessAccess.PROCRECENT_COL_EID),
					"LIKE",
					"%".concat(customID.trim().toUpperCase()).concat("%"));
			}	

			// Unlike generateListSQL, dateCreated does not replace fromdate and todate, so the
			// BETWEEN range and any explicit bounds all apply together.
			if (dateCreated != null && (!dateCreated.equals(""))) {
			
				Range range = MonitorUtil.createDateRangeString(dateCreated);
				cs.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "BETWEEN", MonitorUtil.getTimestamp(range));
			}

			CriteriaSet dateCS = new CriteriaSet();

			// fromdate and todate are unboxed and must be non-null; 0 or less skips the bound.
			if (fromdate > 0) {

				fromdate = MonitorUtil.getLocalTime(fromdate);
				dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, ">=", MonitorUtil.getTimestampFromDate(fromdate));
			}

			if (todate > 0) {

				todate = MonitorUtil.getLocalTime(todate);
				dateCS.addCriterion(ProcessAccess.PROCRECENT_COL_AUDTIME, "<=", MonitorUtil.getTimestampFromDate(todate));
			}

			if (dateCS.getCriteriaSize() > 0) {

				cs.addCriteria(dateCS);
			}

			boolean custTableAdded = false;
			
			if (modelIDList != null && modelIDList.length == 1) {
				
				String modelID = modelIDList[0];
				
				// Create the custom table
				String[] cols = { "docName", "fldName", "fldType" };
				// Same custom field definitions as generateListSQL. A load failure is only logged
				// and leaves the table empty.
				Table customTable = new Table(cols);
				
				try {
					// Get all the custom fields of interest.
					BasicList bl2 = _pa.getCustomData(modelID);
										
					if (bl2 != null && bl2.getRowCount() > 0)
					{
						while (bl2.next()) {
							
							Object[] custom = 	bl2.getRow();			
							String docName	= (String)custom[bl2.getIndex("DOCUMENTNAME")];
							String fieldName = (String)custom[bl2.getIndex("FIELDNAME")];
							String fieldType = (String)custom[bl2.getIndex("FIELDTYPE")];
							String [] row = {docName, fieldName, fieldType};
							customTable.addRow(row);
						}
					}
				} catch (QueryGenerationException qge) {
					Debug.logError(27, 119, qge.toString());
				} catch (Exception sqle) {
					Debug.logError(27, 119, sqle.toString());
				}

				// Get the custom search data from the pipeline and add them to
				// the query
				IDataCursor pc = pipeline.getCursor();

                // No shared custom data table list is padded here. Tables are created only as
                // criteria need them.
                com.wm.monitor.db.querygeneration.Table custDataTable = null;			
                                
                // As in generateListSQL, AND searches join a new logged-field table for each
                // criterion after the first, and OR searches share one.
                int j = 0;

                for (int i = 0; i < customTable.getRowCount(); i++) {

					CriteriaSet cs2 = new CriteriaSet();
					Values row = customTable.getRow(i);
					String docName = (String) row.getValue("docName");
					String fieldName = (String) row.getValue("fldName");

					// Pipeline keys follow the same "doc.fieldSelect" and "doc.fieldInput" form,
					// and an empty Select value skips the field.
					if (pc.first(docName + "." + fieldName + "Select")) {
					  
						String searchType = (String) pc.getValue();
						String val;

						if (!(searchType == null || searchType.equals(""))) {

							if (j > 0 && isAnd) {

								custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
								q.addFromTable(custDataTable);
							}
							
							if (j == 0) {

								custDataTable = new com.wm.monitor.db.querygeneration.Table("PRA_STEP_LOGGED_FIELD");
								q.addFromTable(custDataTable);								
							}
							
							pc.first(docName + "." + fieldName + "Input");
							val = (String) pc.getValue();													
							custTableAdded = true;

							String fieldType = (String) row.getValue("fldType");

							Column colFldName = new Column(custDataTable, "FIELDNAME");
							Column colDocName = new Column(custDataTable, "DOCUMENTNAME");		
							Column colInstanceID = new Column(custDataTable, "INSTANCEID");
																			
							// OR: the shared table joins the instance once at the top level. AND:
							// each cs2 carries its own instance join.
							if (!isAnd && j == 0) { 

								q.addWhereCriterion(colInstanceID, "=", ProcessAccess.PROCRECENT_COL_IID);
							}	
							else {if (isAnd) cs2.addCriterion(colInstanceID, "=", ProcessAccess.PROCRECENT_COL_IID);}

							j++;

							// Field and document names are written into the SQL as values.
							cs2.addCriterion(colFldName, "=", fieldName);
							cs2.addCriterion(colDocName, "=", docName);									
							
							Column colFldType = null;		
							
							// this should be according to the value type of the custom field.								
							if (fieldType.equals("String")) {

								// String comparisons embed the value: Contains gives '%VAL%', =
								// keeps the trimmed case, and NotContains uses NOT LIKE.
								colFldType = new Column(custDataTable, "STRINGVALUE");

								if (searchType.equals("Contains")) {  

									cs2.addCriterion(
										new Function("UPPER", colFldType),
										"LIKE",
										"%".concat(val.trim().toUpperCase()).concat("%"));
								}

								if (searchType.equals("=")) {

									cs2.addCriterion(colFldType, "=", val.trim());

                                }

								if (searchType.equals("NotContains"))
								{
									cs2.addCriterion(
										new Function("UPPER", colFldType),
										"NOT LIKE",
										"%".concat(val.trim().toUpperCase()).concat("%"));
								}							
							}
							else if (fieldType.equals("Date"))
							{
								colFldType = new Column(custDataTable, "DATEVALUE");

								val = val.trim();

								// Only single dates without a space are filtered
								if (val.indexOf(' ') == -1) {

									// Dates without a space are compared: = uses BETWEEN a Range,
									// != uses NOT BETWEEN, and other comparison operators use a
									// DateTime.
									if (searchType.equals("=")) {

										cs2.addCriterion(colFldType, "BETWEEN", new Range(val.trim()));

                                    } else if (searchType.equals("!=")) {																		

											cs2.addCriterion(colFldType, "NOT BETWEEN", new Range(val.trim()));
                                         
									} else
									{
										if (isComparisonOperator(searchType))
										cs2.addCriterion(colFldType, searchType, new DateTime(val.trim()));
									}
								}
							}
							else if (fieldType.equals("Number"))
							{
								colFldType = new Column(custDataTable, "NUMBERVALUE");
								// Numbers embed a Float parsed from the trimmed value, so
								// non-numeric text throws and is wrapped as message 28.
								if (isComparisonOperator(searchType))
								cs2.addCriterion(colFldType, searchType, new Float(val.trim()));
							}					

							if (cs2.getCriteriaSize() > 0)
							{
								cs.addCriteria(cs2);										
							}	
						}
					}
				}
						
				boolean addTable = false;
				
				// Step, user and role filters need the step table

				if (stepid != null && (!stepid.equals(""))) {			
					
					// Step id is an exact literal. User name and role use upper-cased substring
					// LIKE.
					cs.addCriterion(ProcessAccess.PROCSTEP_COL_STEPID, "=", stepid.trim());
					addTable = true;
				}

				if (userName != null && (!userName.equals(""))) {

					cs.addCriterion(
						new Function(
							"UPPER",
							ProcessAccess.PROCSTEP_COL_USERNM),
						"LIKE",
						"%".concat(userName.trim().toUpperCase()).concat("%"));

					addTable = true;
				}

				if (role != null && (!role.equals(""))) {
					
					cs.addCriterion(
						new Function(
							"UPPER",
							ProcessAccess.PROCSTEP_COL_ROLENM),
						"LIKE",
						"%".concat(role.trim().toUpperCase()).concat("%"));
					
					addTable = true;
				}

				// The step table is joined on instance id once, whenever any step, user or role
				// filter was given.
				if (addTable) {

					q.addFromTable(ProcessAccess.TBL_PROCSTEP);
					q.addWhereCriterion(ProcessAccess.PROCSTEP_COL_IID, "=", ProcessAccess.PROCRECENT_COL_IID);
				}
			}
			
			if (modelIDList != null && modelIDList.length > 0)
			{
 				// Model ids are embedded with createInList.
 				InList il = MonitorUtil.createInList(modelIDList);

	            // With a custom table joined, the model IN list goes straight onto q, outside cs,
	            // so an OR of custom criteria cannot bypass it. Without one it joins cs like the
	            // other filters.
	            if (!il.isEmpty())
                    if (custTableAdded)
						q.addWhereCriterion(
							ProcessAccess.PROCRECENT_COL_PROCKEY,
							"IN",
							il);
                    else
                        cs.addCriterion(ProcessAccess.PROCRECENT_COL_PROCKEY, "IN", il);
			}

			// The filter set is added last as one group, keeping its own operator.
			if (cs.getCriteriaSize() > 0) {

				q.addWhereCriteria(cs);
			}

			Debug.logDebugPlus(4, 43, 119, q.toString());

			// Only the SQL text is returned. Callers run it themselves, for example through
			// getInstanceList(String).
			return q.toString();		

		} catch (Exception e) {

			// Any failure while building the text is logged under message 28 and rethrown wrapped.
			Debug.logError(28, 119, e.toString());
			Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
			throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
		}
	}

}
