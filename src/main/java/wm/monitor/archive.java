package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.ArcDocumentAccess;
import com.wm.monitor.db.ArcProcessAccess;
import com.wm.monitor.db.ArcServerAccess;
import com.wm.monitor.db.ArcService4Access;
import com.wm.monitor.db.ArcServiceAccess;
import com.wm.monitor.db.BasicList;

import java.sql.SQLException;

/**
 * Static-only service holder. Each entry point reassigns the shared static access fields, so those
 * fields hold the objects created by the most recent call.
 */
public class archive
{
  /**
   * Kept together with _newInstance and _cast so callers can obtain or cast an instance; the
   * service methods themselves are all static.
   */
  static final archive _instance = new archive();

	static archive _newInstance()
	{
		return new archive();
	}

	static archive _cast(Object o)
	{
		return (archive)o;
	}

  /**
   *
   * this method archives process data older then the specified date or number of days
   */
  public static final synchronized void processArchive (IData pipeline)
  {
    String timestamp = null;
    String  days = null;
    String action = "ARCHIVE";
    String status = null;
    String errorMessage = null;
    // catch the case when either database is not configured or not available
    //
    BasicList bl = null;
    long t = 0;
    // Both connections are opened before the permission check, so a database failure is reported
    // even to users without canArchive.
    try
    {
      // On this early failure the text goes under "message", while the later failures in this
      // method use "errorMessage".
      initializepa();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectDatabase");
      ValuesEmulator.put(pipeline, "message", errorMessage);
      Debug.logCritical(1, 119);
      return;
    }
    try
    {
      initializesa();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectServiceDatabase");
      ValuesEmulator.put(pipeline, "message", errorMessage);
      Debug.logCritical(58, 119);
      return;
    }

    // Without canArchive no database rows are touched, though both access objects have already
    // been created.
    if (Permissions.getBooleanSetting(Service.getUser().getName(),
        "canArchive"))
    {
      // Retrieve the input string parameters
      timestamp = (String) ValuesEmulator.get(pipeline, "qtodate");
      days = (String) ValuesEmulator.get(pipeline, "days");
      action = (String) ValuesEmulator.get(pipeline, "archiveAction");
      status = (String) ValuesEmulator.get(pipeline, "status");

      // Before we begin we need to decide if any data was entered
      try{
        // Rejects input where both qtodate and days are filled, both are absent, or both are empty
        // strings, so normally exactly one cutoff source is used.
        if (((timestamp!=null)&&(!timestamp.equals(""))&&(days!=null)&&(!days.equals("")))||((timestamp == null)&&(days == null))||((timestamp!=null)&&(timestamp.equals(""))&&(days!=null)&&(days.equals(""))))
        {
          errorMessage = PkgUtil.lbl("119.300");
          ValuesEmulator.put(pipeline,"errorMessage",errorMessage);
          _pa.rollbackAndRemoveConnection();
          _sa.rollbackAndRemoveConnection();
          return;
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300");
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logDebugPlus(4, 300, 119, Debug.stackTraceToString(e));
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();
        return;
      }
      // If the <days> field was entered then we need to
      // convert this days older then date.
      //
      try
      {
        // Days are turned into an absolute cutoff, so t ends up as a date value rather than a
        // count; a non-numeric entry such as "ten" fails parseInt and is reported as 301.
        if ((days != null) && (!days.equals("")))
        {
          t = Integer.parseInt(days);
          t = MonitorUtil.createAgedDate(t);
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();
        return;
      }

      // If the <date> field was entered then we need to convert
      // this date to a Long
      //
      try
      {
        // A supplied date overwrites t. The validation above prevents both fields from being set
        // at once, so the two sources do not compete.
        if ((timestamp != null) && (!timestamp.equals("")))
        {
          Long l = MonitorUtil.parseDate(timestamp);
          t = l.longValue();
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();
        return;
      }

      // Logs the final cutoff before any table is touched, which helps when the wrong rows are
      // archived.
      Debug.logDebugPlus(4, 315, 119, new Long(t)
          .toString());

      try
      {
        // The process driver table selects the processes older than t, optionally filtered by
        // status; every later arc and delete step reads from it.
        _pa.buildProcessDriverTable(t, status);


        // Any action other than ARCHIVE or DELETE changes no data rows, yet the method still
        // clears the driver tables and reports success. A null action throws here and is reported
        // as 302.
        if (action.equals(ACT_ARCDELETE))
        {
          // All copies to the archive run before any delete, so a failure during archiving rolls
          // back while the source rows are still intact.
          _pa.arcProcess();          // Expects that the Driver Table has been built
          _pa.arcProcessstep(); // Expects that the Driver Table has been built
          _pa.arcProcessstepLoop(); // Expects that the Driver Table has been built
          _pa.arcCustomProcessData(); // Expects that the Driver Table has been built
          _pa.arcCustomLoopData();    // Expects that the Driver Table has been built
          _pa.arcProcessAssoc(); // Expects that the Driver Table has been built
          _pa.arcControl();      // Expects that the Driver Table has been built
          _pa.arcProcessTransition (); //Expect Driver Table has been build

          // Build the StepDriver Table from the ProcessDriver Table before deleting
          _pa.buildStepDriverTable();

          _pa.deleteProcess(); // Expects that the ProcessDriver Table has been built
          _pa.deleteProcessstep(); // Expects processDriver table built
          _pa.deleteProcessstepLoop(); // Expects processDriver table built
          _pa.deleteCustomProcessData(); // Expects Driver Table has been built
          _pa.deleteCustomLoopData(); // Expects Driver Table has been built
          _pa.deleteProcessAssoc(); // Expects Driver Table built
          _pa.deleteControl(); // Expects Driver Table built
          _pa.deleteProcessTransition(); //Expects Driver Table Built
        } else if (action.equals(ACT_DELETE))
        {
          _pa.buildStepDriverTable();

          _pa.deleteProcess(); // Expects that the ProcessDriver Table has been built
          _pa.deleteProcessstep(); // Expects that the ProcessDriver Table has been built
          _pa.deleteProcessstepLoop(); // Expects that the ProcessDriver Table has been built
          _pa.deleteCustomProcessData(); // Expects Driver Table has been built
          _pa.deleteCustomLoopData(); // Expects Driver Table has been built
          _pa.deleteProcessAssoc(); // Expects Driver Table built
          _pa.deleteControl(); // Expects Driver Table built
          _pa.deleteProcessTransition (); //Expects Drive Table built
        }
      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _pa.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(302, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(302, 119, e.toString());
        Debug.logDebugPlus(4, 302, 119, Debug
            .stackTraceToString(e));
        return;
      }

      // retrieve the completed ProcessDriver Table
      try
      {
        // The process ids selected on the process database are handed to the service database,
        // since the two are separate connections and cannot join each other's tables.
        bl = _pa.retrieveProcessDriverTable();

        // to stop any null pointer exceptions, check
        // the bl is not null before continuing
        //
        if (bl != null)
          _sa.buildProcessDriverTable(bl);


      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(304, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(304, 119, e.toString());
        Debug.logDebugPlus(4, 304, 119, Debug
            .stackTraceToString(e));
        return;
      }
      try
      {

        // Service-side order follows the process side: archive services, errors and activity log,
        // then delete them.
        if (action.equals(ACT_ARCDELETE))
        {
          _sa.arcProcessServices(); // Expects that the Table has been built
          _sa.arcProcessErrors(); // Expects that the Table has been built
          _sa.arcActLogProcess(); // Expects that the Table has been built
          _sa.deleteProcessServices(); // Expects that the Table has been built
          _sa.deleteProcessErrors(); // Expects that the Table has been built
          _sa.deleteActLogProcess(); // Expects that the Table has been built
        } else if (action.equals(ACT_DELETE))
        {
          _sa.deleteProcessServices(); // Expects that the Table has been built
          _sa.deleteProcessErrors(); // Expects that the Table has been built
          _sa.deleteActLogProcess(); // Expects that the Table has been built
        }


      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(303, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(303, 119, e.toString());
        Debug.logDebugPlus(4, 303, 119, Debug
            .stackTraceToString(e));
        return;
      }

      // The driver tables are emptied inside the same transactions so the cleanup commits together
      // with the archive work.
      try
      {
        // clear Driver Tables
        String delete = "DELETE FROM PROCESS_DRIVER";
        _pa.execUpdate(delete);

        delete = "DELETE FROM SERVICE_DRIVER";
        _sa.execUpdate(delete);

        // The two commits are independent. If the second one fails, the first database stays
        // committed.
        _pa.commit();
        _sa.commit();

        // Release Connection to Database
        _pa.releaseConnection();
        _sa.releaseConnection();
      } catch (Exception e)
      {
        errorMessage = PkgUtil.msg(305, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(305, 119, e.toString());
        Debug.logDebugPlus(4, 305, 119, Debug
            .stackTraceToString(e));
        return;
      }
      String message = PkgUtil.lbl("119.306");
      ValuesEmulator.put(pipeline, "message", message);
    } else {// If user does not have this permission...
      ValuesEmulator.put(pipeline,"message", PkgUtil.msg(323));
      _pa.rollbackAndRemoveConnection();
      _sa.rollbackAndRemoveConnection();
     }
  }

  /**
   *
   * this method archive service level activity log data older then specified number of days
   */
  public static final synchronized void serviceArchive (IData pipeline)
  {
    // catch the case when either database is not configured or not available
    //
    String timestamp = null;
    String  days = null;
    String action = "ARCHIVE";
    String status = null;
    String errorMessage = null;
    BasicList bl = null;
    long t = 0;
    // The service connection is opened first here, the reverse of processArchive, because it owns
    // the driver table built from t.
    try
    {
      initializesa();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectServiceDatabase");
      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      Debug.logCritical(58, 119);
      return;
    }
    try
    {
      initializepa();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectDatabase");
      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      Debug.logCritical(1, 119);
      return;
    }

    if (Permissions.getBooleanSetting(Service.getUser().getName(),
        "canArchive"))
    {
      // Retrieve the input string parameters
      timestamp = (String) ValuesEmulator.get(pipeline, "qtodate");
      days = (String) ValuesEmulator.get(pipeline, "days");
      action = (String) ValuesEmulator.get(pipeline, "archiveAction");
      status = (String) ValuesEmulator.get(pipeline, "status");

      // Before we begin we need to decide if any data was entered
      if (((timestamp != null) && (!timestamp.equals("")) && (days != null) && (!days
          .equals(""))) || ((timestamp == null) && (days == null)) || ((timestamp != null) && (timestamp
          .equals("")) && (days != null) && (days.equals(""))))
      {
        errorMessage = PkgUtil.lbl("119.300");
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        _sa.rollbackAndRemoveConnection();
        _pa.rollbackAndRemoveConnection();
        return;
      }

      // If the <days> field was entered then we need to
      // convert this days older then date.
      //

      try
      {
        if ((days != null) && (!days.equals("")))
        {
          t = Integer.parseInt(days);
          t = MonitorUtil.createAgedDate(t);
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _sa.rollbackAndRemoveConnection();
        _pa.rollbackAndRemoveConnection();
        return;
      }

      // If the <date> field was entered then we need to convert
      // this date to a Long
      //
      try
      {
        if ((timestamp != null) && (!timestamp.equals("")))
        {
          Long l = MonitorUtil.parseDate(timestamp);
          t = l.longValue();
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _sa.rollbackAndRemoveConnection();
        _pa.rollbackAndRemoveConnection();
        return;
      }

      Debug.logDebugPlus(4, 315, 119, new Long(t)
          .toString());

      try
      {
        // status narrows the service rows selected. The resulting driver table drives all
        // service-side archive and delete calls.
        _sa.buildServiceDriverTable(t, status);


        if (action.equals(ACT_ARCDELETE))
        {
          _sa.arcService(); // Expects that the Driver Table has been built
          _sa.arcError(); // Expects that the Driver Table has been built
          _sa.arcActLogService(); // Expects that the Driver Table has been built
          _sa.deleteService(); // Expects that the Driver Table has been built
          _sa.deleteErrors(); // Expects that the Driver Table has been built
          _sa.deleteActLogService(); // Expects that the Driver Table has been built
        } else if (action.equals(ACT_DELETE))
        {
          _sa.deleteService(); // Expects that the Driver Table has been built
          _sa.deleteErrors(); // Expects that the Driver Table has been built
          _sa.deleteActLogService(); // Expects that the Driver Table has been built
        }


      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _sa.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(307, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(307, 119, e.toString());
        Debug.logDebugPlus(4, 307, 119, Debug
            .stackTraceToString(e));
        return;
      }


      try
      {
        // retrieve the completed ServiceDriver Table
        bl = _sa.retrieveServiceDriverTable();


        if (action.equals(ACT_ARCDELETE))
        {
          // The process-side driver table is built from bl in both branches before
          // deleteServiceControl reads it.
          _pa.buildServiceDriverTable(bl);
          _pa.arcServiceControl(); // Expects Driver Table built
          _pa.deleteServiceControl(); // Expects Driver Table built
        } else if (action.equals(ACT_DELETE))
        {
          _pa.buildServiceDriverTable(bl);
          _pa.deleteServiceControl(); // Expects Driver Table built
        }


      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(308, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(308, 119, e.toString());
        Debug.logDebugPlus(4, 308, 119, Debug
            .stackTraceToString(e));
        return;
      }

      try
      {
        // clear Driver Tables
        String delete = "DELETE FROM PROCESS_DRIVER";
        _pa.execUpdate(delete);
        delete = "DELETE FROM SERVICE_DRIVER";
        _sa.execUpdate(delete);

        _pa.commit();
        _sa.commit();

        // Release Connection to Database
        _pa.releaseConnection();
        _sa.releaseConnection();

      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _pa.rollbackAndRemoveConnection();
        _sa.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(305, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(305, 119, e.toString());
        Debug.logDebugPlus(4, 305, 119, Debug
            .stackTraceToString(e));
        return;
      }

      String message = PkgUtil.lbl("119.310");
      ValuesEmulator.put(pipeline, "message", message);
    } else {// If user does not have this permission...
      ValuesEmulator.put(pipeline,"message", PkgUtil.msg(323));
      _sa.rollbackAndRemoveConnection();
      _pa.rollbackAndRemoveConnection();
     }
  }

  /**
   *
   * this method archive service 4x  level activity log data older then specified number of days
   */
  public static final synchronized void service4xArchive (IData pipeline)
  {
    // catch the case when the database is not configured or not available
    //
    String timestamp = null;
    String  days = null;
    String action = "ARCHIVE";
    String status = null;
    String errorMessage = null;
    long t = 0;
    try
    {
      // Only _sa4x is opened; no process database work happens in this method.
      initializesa4x();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectServiceDatabase");
      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      Debug.logCritical(58, 119);
      return;
    }

    if (Permissions.getBooleanSetting(Service.getUser().getName(),
        "canArchive"))
    {
      // Retrieve the input string parameters

      timestamp = (String) ValuesEmulator.get(pipeline, "qtodate");
      days = (String) ValuesEmulator.get(pipeline, "days");
      action = (String) ValuesEmulator.get(pipeline, "archiveAction");
      status = (String) ValuesEmulator.get(pipeline, "status");

      // Before we begin we need to decide if any data was entered

      if (((timestamp != null) && (!timestamp.equals("")) && (days != null) && (!days
          .equals(""))) || ((timestamp == null) && (days == null)) || ((timestamp != null) && (timestamp
          .equals("")) && (days != null) && (days.equals(""))))
      {
        errorMessage = PkgUtil.lbl("119.300");
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        _sa4x.rollbackAndRemoveConnection();
        return;
      }

      // If the <days> field was entered then we need to
      // convert this days older then date.
      //

      try
      {
        if ((days != null) && (!days.equals("")))
        {
          t = Integer.parseInt(days);
          t = MonitorUtil.createAgedDate(t);
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _sa4x.rollbackAndRemoveConnection();
        return;
      }

      // If the <date> field was entered then we need to convert
      // this date to a Long
      //
      try
      {
        if ((timestamp != null) && (!timestamp.equals("")))
        {
          Long l = MonitorUtil.parseDate(timestamp);
          t = l.longValue();
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _sa4x.rollbackAndRemoveConnection();
        return;
      }

      Debug.logDebugPlus(4, 315, 119, new Long(t)
          .toString());

      try
      {
        // The driver table holds the 4x services older than t, filtered by status, for the custom
        // data and association steps that follow.
        _sa4x.buildServiceDriverTable(t, status);


        // Archive copies run before deletes so that a failed copy leaves the source rows in place.
        if (action.equals(ACT_ARCDELETE))
        {
          _sa4x.arcService4x(); // Expects that the Driver Table has been built
          _sa4x.arcCustomData4x(); // Expects that the Driver Table has been built
          _sa4x.arcServiceAssoc(); // Expects that the Driver Table has been built
          _sa4x.deleteService4x(); // Expects that the Driver Table has been built
          _sa4x.deleteCustomData4x(); // Expects that the Driver Table has been built
          _sa4x.deleteServiceAssoc(); // Expects that the Driver Table has been built
        } else if (action.equals(ACT_DELETE))
        {
          _sa4x.deleteService4x(); // Expects that the Driver Table has been built
          _sa4x.deleteCustomData4x(); // Expects that the Driver Table has been built
          _sa4x.deleteServiceAssoc(); // Expects that the Driver Table has been built
        }


      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _sa4x.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(309, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(309, 119, e.toString());
        Debug.logDebugPlus(4, 309, 119, Debug
            .stackTraceToString(e));
        return;
      }

      try
      {
        // clear Service Driver Table
        String delete = "DELETE FROM SERVICE_DRIVER";
        // Only SERVICE_DRIVER is cleared, since this method never fills PROCESS_DRIVER.
        _sa4x.execUpdate(delete);

        _sa4x.commit();

        // Release Connection to Database
        _sa4x.releaseConnection();


      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _sa4x.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(305, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(305, 119, e.toString());
        Debug.logDebugPlus(4, 305, 119, Debug
            .stackTraceToString(e));
        return;
      }
      String message = PkgUtil.lbl("119.311");
      ValuesEmulator.put(pipeline, "message", message);
    } else {// If user does not have this permission...
       ValuesEmulator.put(pipeline,"message", PkgUtil.msg(323));
       _sa4x.rollbackAndRemoveConnection();
     }
  }

  /**
   *
   *this method will archive document history older then the specified date or number of days
   */
  public static final synchronized void documentArchive (IData pipeline)
  {
    // catch the case when either database is not configured or not available
    //
    String timestamp = null;
    String days = null;
    String action = "ARCHIVE";
    // 0 when batchSize is absent, empty or not numeric. The comment below treats this as "no
    // limit" for getDocIDBatch.
    int batchSize = 0;
    String strBatchSize = null;
    String errorMessage = null;

    BasicList bl = null;

    try
    {
      initializeda();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectServiceDatabase");
      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      Debug.logCritical(58, 119);
      return;
    }
    try
    {
      initializepa();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectDatabase");
      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      Debug.logCritical(1, 119);
      return;
    }

    if (Permissions.getBooleanSetting(Service.getUser().getName(),
        "canArchive"))
    {
      // Retrieve the input string parameters

      timestamp = (String) ValuesEmulator.get(pipeline, "qtodate");
      // The date type here is long, matching createAgedDate and parseDate, which yield
      // milliseconds-style values stored in t.
      long t = 0;
      days = (String) ValuesEmulator.get(pipeline, "days");
      action = (String) ValuesEmulator.get(pipeline, "archiveAction");

      // Before we begin we need to decide if any data was entered
      //
      if (((timestamp != null) && (!timestamp.equals("")) && (days != null) && (!days
          .equals(""))) || ((timestamp == null) && (days == null)) || ((timestamp != null) && (timestamp
          .equals("")) && (days != null) && (days.equals(""))))
      {
        errorMessage = PkgUtil.lbl("119.300");
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        _da.rollbackAndRemoveConnection();
        _pa.rollbackAndRemoveConnection();
        return;
      }

      // If the <days> field was entered then we need to
      // convert this days older then date.
      //

      try
      {
        if ((days != null) && (!days.equals("")))
        {
          t = Integer.parseInt(days);
          t = MonitorUtil.createAgedDate(t);
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _da.rollbackAndRemoveConnection();
        _pa.rollbackAndRemoveConnection();
        return;
      }

      // If the <date> field was entered then we need to convert
      // this date to a Long
      //
      try
      {
        if ((timestamp != null) && (!timestamp.equals("")))
        {
          Long l = MonitorUtil.parseDate(timestamp);
          t = l.longValue();
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _da.rollbackAndRemoveConnection();
        _pa.rollbackAndRemoveConnection();
        return;
      }

      Debug.logDebugPlus(4, 315, 119, new Long(t)
          .toString());

      // Determine the Batch Size, assuming this is the maximum number of
      // documents to be returned from the ArcDocument.getDocIDBatch(int)
      // otherwise 0

      try
      {
        // A bad batchSize is not an error; it silently falls back to 0.
        strBatchSize = ValuesEmulator.getString(pipeline, "batchSize");
        if ((strBatchSize != null)&&(!strBatchSize.equals("")))
        {
          batchSize =  Integer.parseInt(strBatchSize);
        }

      } catch (NumberFormatException e)
      {
        // Format Exception so assume no batch size required
        batchSize = 0;
      }

      // Loop for each set of documents through the archeive process
      //
      try
      {
        // The service driver table is built once from t; each getDocIDBatch call then pulls the
        // next set of document ids from it.
        _da.buildServiceDriverTable(t);
        bl = _da.getDocIDBatch(batchSize);

        // Continue until BL is 0 rows
        //
        while (bl.getRowCount() > 0)
        {
          // Build the BatchDriver Table with the DOC_IDs
          //
          _da.buildBatchDriverTable(bl);

          // Per-batch failures return immediately. Batches committed in earlier iterations stay
          // committed.
          try
          {
            if (action.equals(ACT_ARCDELETE))
            {
              _da.arcDocument(); // Expects that the Driver Table has been built
              _da.deleteDocument(); // Expects that the Driver Table has been built
            } else if (action.equals(ACT_DELETE))
            {
              _da.deleteDocument(); // Expects that the Driver Table has been built
            }
          } catch (Exception e)
          {
            // Rollback any changes and close the connection
            _da.rollbackAndRemoveConnection();

            errorMessage = PkgUtil.msg(312, e.toString());
            ValuesEmulator.put(pipeline, "errorMessage", errorMessage);

            Debug.logError(312, 119, e.toString());
            Debug.logDebugPlus(4, 312, 119, Debug
                .stackTraceToString(e));
            return;
          }

          // Archive or Delete the Document control records
          // based on the DocIDs in the BatchDriverTable
          //
          try
          {
            // The batch ids are reread from the document database and copied to the process
            // database, because the document control rows live there.
            bl = _da.retrieveBatchDriverTable();
            _pa.buildDocumentDriverTable(bl);

            if (action.equals(ACT_ARCDELETE))
            {
              _pa.arcDocumentControl();
              _pa.deleteDocumentControl();
            } else if (action.equals(ACT_DELETE))
            {
              _pa.deleteDocumentControl();
            }
          } catch (Exception e)
          {
            // Rollback any changes and close the connection
            _da.rollbackAndRemoveConnection();
            _pa.rollbackAndRemoveConnection();

            errorMessage = PkgUtil.msg(313, e.toString());
            ValuesEmulator.put(pipeline, "errorMessage", errorMessage);

            Debug.logError(313, 119, e.toString());
            Debug.logDebugPlus(4, 313, 119, Debug
                .stackTraceToString(e));
            return;
          }

          // Clear the driver tables for this BatchDriver Table iteration
          //
          _da.deleteServiceDriverTable();
          _pa.deleteProcessDriverTable();
          _da.deleteBatchDriverTable();


          // Retrieve then next set of documents for the next iteration
          //
          bl = _da.getDocIDBatch(batchSize);

          // Commit all the changes for this Batch Driver Table
          //
          _pa.commit();
          _da.commit();
        }

        // Release Connection to Database
        _pa.releaseConnection();
        _da.releaseConnection();
      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _pa.rollbackAndRemoveConnection();
        _da.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(305, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);

        Debug.logError(305, 119, e.toString());
        Debug.logDebugPlus(4, 305, 119, Debug
            .stackTraceToString(e));
        return;
      }
      String message = PkgUtil.lbl("119.314");
      ValuesEmulator.put(pipeline, "message", message);
    } else {// If user does not have this permission...
      ValuesEmulator.put(pipeline,"message", PkgUtil.msg(323));
      _da.rollbackAndRemoveConnection();
      _pa.rollbackAndRemoveConnection();
     }

  }

  /**
   *
   *this method will archive server history older then the specified date or number of days
   */
  public static final synchronized void serverArchive   (IData pipeline)
  {
    // catch the case when the database is not configured or not available
    //
    String timestamp = null;
    String  days = null;
    String action = "ARCHIVE";
    String errorMessage = null;
    long t = 0;
    try
    {
      // Only _svra is used, so one commit covers sessions, errors and both transaction tables.
      initializesvra();
    }
    catch (SQLException e)
    {
      errorMessage = PkgUtil.lbl("pm.cannotConnectServiceDatabase");
      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      Debug.logCritical(58, 119);
      return;
    }

    if (Permissions.getBooleanSetting(Service.getUser().getName(),
        "canArchive"))
    {
      // Retrieve the input string parameters
      timestamp = (String) ValuesEmulator.get(pipeline, "qtodate");
      days = (String) ValuesEmulator.get(pipeline, "days");
      action = (String) ValuesEmulator.get(pipeline, "archiveAction");

      // Before we begin we need to decide if any data was entered

      if (((timestamp != null) && (!timestamp.equals("")) && (days != null) && (!days
          .equals(""))) || ((timestamp == null) && (days == null)) || ((timestamp != null) && (timestamp
          .equals("")) && (days != null) && (days.equals(""))))
      {
        errorMessage = PkgUtil.lbl("119.300");
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        _svra.rollbackAndRemoveConnection();
        return;
      }

      // If the <days> field was entered then we need to
      // convert this days older then date.
      //

      try
      {
        if ((days != null) && (!days.equals("")))
        {
          t = Integer.parseInt(days);
          t = MonitorUtil.createAgedDate(t);
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _svra.rollbackAndRemoveConnection();
        return;
      }

      // If the <date> field was entered then we need to convert
      // this date to a Long
      //
      try
      {
        if ((timestamp != null) && (!timestamp.equals("")))
        {
          Long l = MonitorUtil.parseDate(timestamp);
          t = l.longValue();
        }
      } catch (Exception e)
      {
        errorMessage = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4, 301, 119, Debug
            .stackTraceToString(e));
        _svra.rollbackAndRemoveConnection();
        return;
      }

      Debug.logDebugPlus(4, 315, 119, new Long(t)
          .toString());

      // Each table is archived with the same cutoff t before any delete, so rows added between the
      // calls can differ between the archive and the delete of one table.
      try
      {
        if (action.equals(ACT_ARCDELETE))
        {
          _svra.arcSession(t);
          _svra.arcErrors(t);
          _svra.arcTxIn(t);
          _svra.arcTxOut(t);

          _svra.deleteSession(t);
          _svra.deleteErrors(t);
          _svra.deleteTxIn(t);
          _svra.deleteTxOut(t);
        } else if (action.equals(ACT_DELETE))
        {
          _svra.deleteSession(t);
          _svra.deleteErrors(t);
          _svra.deleteTxIn(t);
          _svra.deleteTxOut(t);
        }
      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _svra.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(316, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(316, 119, e.toString());
        Debug.logDebugPlus(4, 316, 119, Debug
            .stackTraceToString(e));
        return;
      }

      try
      {
        _svra.commit();

        // Release Connection to Database
        _svra.releaseConnection();
      } catch (Exception e)
      {
        // Rollback any changes and close the connection
        _svra.rollbackAndRemoveConnection();

        errorMessage = PkgUtil.msg(305, e.toString());
        ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
        Debug.logError(305, 119, e.toString());
        Debug.logDebugPlus(4, 305, 119, Debug
            .stackTraceToString(e));
        return;
      }

      String message = PkgUtil.lbl("119.317");
      ValuesEmulator.put(pipeline, "message", message);
    } else {// If user does not have this permission...
     ValuesEmulator.put(pipeline,"message", PkgUtil.msg(323));
     _svra.rollbackAndRemoveConnection();
     }

  }

  /**
   * archiveAction values; ARCHIVE copies rows and then deletes them, while DELETE only deletes.
   */
  public static final String ACT_ARCDELETE = "ARCHIVE";

  public static final String ACT_DELETE = "DELETE";

  /**
   *
   * Access to service level information
   */
  public static ArcServiceAccess _sa = null;

  /**
   *
   * Access to Process information including Process (master) table data
   */
  public static ArcProcessAccess _pa = null;

  /**
   *
   * Access to Service audit history including service level trace data
   */
  public static ArcService4Access _sa4x = null;

  /**
   *
   * Access to document history
   */
  public static ArcDocumentAccess _da = null;

  /**
   *
   * Access to server activity including session data and documents processed
   */
  public static ArcServerAccess _svra = null;

  /**
   *
   * initialize the master archive process access used by all process archive services
   *
   * @throws SQLException
   */
  public static void initializepa() throws SQLException
  {
    try
    {
      _pa = new ArcProcessAccess();
    }
    // if we could not create a connection log that fact
    // and rethrow the exception catch by the main service
    catch (SQLException sqle)
    {
      Debug.logCritical(34, 119);
      // Rethrown unchanged so callers can catch SQLException and write their own pipeline message.
      throw sqle; // rethrow the exception here
    }
  }

  /**
   *
   * initialize archive service level access used by all service archive services.
   *
   * @throws SQLException
   */
  public static void initializesa() throws SQLException
  {
    try
    {
      _sa = new ArcServiceAccess();
    } catch (SQLException e)
    {
      Debug.logCritical(208, 119, e.toString());
      // rethrow the exception
      throw e;
    }
  }

  /**
   *
   * initialize 4x archive access service level access used by all service 4x archive services.
   *
   * @throws SQLException
   */
  public static void initializesa4x() throws SQLException
  {
    try
    {
      _sa4x = new ArcService4Access();
    } catch (SQLException e)
    {
      Debug.logCritical(209, 119, e.toString());
      // rethrow the exception
      throw e;
    }
  }

  /**
   *
   * initialize document archive access service level access used by all document archive services.
   *
   * @throws SQLException
   */
  public static void initializeda() throws SQLException
  {
    try
    {
      // Shares log code 209 with initializesa4x and initializesvra, so the log entry alone does
      // not tell which connection failed.
      _da = new ArcDocumentAccess();
    } catch (SQLException e)
    {
      Debug.logCritical(209, 119, e.toString());
      // rethrow the exception
      throw e;
    }
  }

  /**
   *
   * initialize server archive access service level access used by all server archive services.
   *
   * @throws SQLException
   */
  public static void initializesvra() throws SQLException
  {
    try
    {
      _svra = new ArcServerAccess();
    } catch (SQLException e)
    {
      Debug.logCritical(209, 119, e.toString());
      // rethrow the exception
      throw e;
    }
  }

}
