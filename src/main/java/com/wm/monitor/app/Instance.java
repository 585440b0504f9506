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
import com.wm.util.Table;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static entry points for reading process-instance data. Every list returned here is filtered by
 * the caller's "modelFilter" setting on PROCESSKEY, so a user sees only the models that setting
 * allows.
 */
public class Instance implements Constants, TableConstants {

  public static ProcessAccess _pa = null;
  public static ServiceAccess _sa = null;

  /**
   * Caps each "recent" table built below. Rows past this count are dropped after filtering, so
   * raising it shows more history.
   */
  public static final int RECENT_ACTIVITY_COUNT = 20;

  /**
   * Shared by every caller and fixed to GMT, so time fields read through it do not depend on the
   * server's zone.
   */
  public static final Calendar gmtCalendar =
          Calendar.getInstance(TimeZone.getTimeZone("GMT"));

  /**
   * Lazily creates the shared ProcessAccess. Later calls reuse the same instance.
   */
  public static final void initialize() {
    if (_pa == null) {
      _pa = new ProcessAccess();
    }
  }

  /**
   * Same lazy pattern for the ServiceAccess handle. The methods in this class never call it
   * themselves.
   */
  public static void initializeSA() {
    if (_sa == null) {
      _sa = new ServiceAccess();
    }
  }

  public static final Table getRecentlyFailed(User user, Locale locale)
          throws MonitorException {
    Table recentlyFailed = null;
    try {
      // Setup failure is logged as critical and rethrown without the original exception as cause.
      // Only its text survives.
      initialize();
    } catch (Exception e) {
      Debug.logCritical(1, 119);
      throw new MonitorException(e.toString());
    }
    try {
      BasicList procList =
              _pa.getRecentStatusesInstances(1024, 4, locale);

      // filter
      procList.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      int i = 0;
      if (procList != null && procList.getRowCount() > 0) {
        recentlyFailed = new Table(procList.getFields());
        // next() is evaluated before the counter, so the cursor advances once more than the rows
        // copied. The table holds at most RECENT_ACTIVITY_COUNT rows: with 25 matches, 20 are
        // copied and the rest ignored.
        while (procList.next() && i++ < RECENT_ACTIVITY_COUNT) {
          recentlyFailed.addRow(procList.getRow());
        }

      }
      // Null, not an empty table, when no rows survive the filter. Callers must check for null.
      return recentlyFailed;
    } catch (Exception e) {
      Debug.logError(2, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(2, e.toString()));
    }
  }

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
        // The same 20-row cap applies as for the failed list. The status code passed above selects
        // which instances qualify.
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

  public static final Table getProcessList(User user) throws MonitorException {
    Table t = null;
    // Called outside the try, so a failure here reaches the caller unwrapped rather than as a
    // MonitorException.
    initialize();
    try {
      BasicList bl = _pa.getProcessLabel();

      // filter
      bl.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      // Unlike the recent-activity methods, this always returns a table, empty when the filter
      // removes every row.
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

  public static final IData getModelIDName(String instanceID)
          throws MonitorException {
    initialize();
    IData data = IDataFactory.create();
    try {
      // Uses the server default locale, so the decoded model name may differ from the caller's
      // language.
      BasicList bl = _pa.getProcessInstance(instanceID, Locale.getDefault());
      // No matching instance gives null, not an empty IData.
      if (!bl.next()) {
        return null;
      }
      Object[] instanceRow = bl.getRow();
      // The values are cast straight to String. A non-string column value fails here and is
      // rethrown as MonitorException code 25.
      String pkey =
              (String) instanceRow[bl.getIndex("PROCESSKEY")];
      String modelVersion =
              (String) instanceRow[bl.getIndex("MODELVERSION")];
      String name =
              (String) instanceRow[bl.getIndex("PROCESSKEYDECODE")];

      // The keys modelID, modelVersion and modelName form the contract with callers reading this
      // IData.
      ValuesEmulator.put(data, "modelID", pkey);
      ValuesEmulator.put(data, "modelVersion", modelVersion);
      ValuesEmulator.put(data, "modelName", name);
    } catch (Exception e) {
      Debug.logError(25, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(25, e.toString()));
    }
    return data;
  }

  public static final BasicList getInstanceList(User user, Locale locale,
          IData pipeline, String[] modelIDList, String nameInput,
          int[] statusList, String instanceID, String parentID, String customID,
          String dateCreated, Long fromdate, Long todate, String stepid,
          String userName, String role, int maxRows, boolean isAnd)
          throws MonitorException {
    try {
      BasicList bl = generateListSQL(pipeline, modelIDList, nameInput,
              statusList, instanceID, parentID, customID, dateCreated,
              fromdate, todate, stepid, userName, role, isAnd, maxRows, locale);
      // Filtering runs after the query applied maxRows, so fewer than maxRows rows can come back
      // even when more instances match.
      bl.filter("PROCESSKEY",
              Permissions.getFilterSetting(user, "modelFilter"));
      Debug.logDebugPlus(4, 129, 119, bl);
      return bl;
    } catch (Exception e) {
      Debug.logError(28, 119, e.toString());
      // The full stack trace goes only to the debug log. The thrown exception carries only the
      // message.
      Debug.logDebugPlus(4, 28, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(28, e.toString()));
    }
  }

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
      // The custom table criteria go to the query itself. The permission filter is applied
      // afterwards, as in the other list methods.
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
   * Runs caller-supplied query text as given. The filter user is taken from the current service
   * thread rather than passed in.
   */
  public static final BasicList getInstanceList(String query)
          throws MonitorException {
    BasicList bl = null;
    try {
      bl = _pa.getList(query.toString());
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

}
