/*
 * Exposes archiving operations as pipeline services: each method reads string inputs from the
 * IData pipeline, picks a locale, checks the archiving privilege unless util.bypassFuncPrivAndDLS
 * allows skipping it, and delegates to Archive. The text that Archive returns is sorted into
 * "message" or "errorMessage" by comparing it with localized labels. The methods share no mutable
 * state and can be called in any order. Most failures are caught and turned into a localized
 * "errorMessage" entry. setArchiveStatusToError compares how long the current archive run has
 * taken with a limit before asking Archive to update its status.
 */
package pub.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Archive;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import wm.monitor.util;

public class archive
{
  /**
   * Created when the class loads; none of the static services in this class read it.
   */
  static final archive _instance = new archive();
  public static final String PATH = "pub.monitor.archive";
  /**
   * The checks below repeat this alias as an inline literal, so changing this constant alone does
   * not change what they test.
   */
  public static final String PRIV_ALIAS = "webm.func.priv.data.management.archiving";

  static archive _newInstance()
  {
    return new archive();
  }

  static archive _cast(Object o)
  {
    return (archive)o;
  }

  /**
   * Passes "todate", "days", "archiveAction", "status", "batchSize" and the "modelId" array to
   * Archive.processArchive as given, without parsing or validating them here.
   */
  public static final void processArchive(IData pipeline)
    throws ServiceException
  {
    Locale locale = null;
    try
    {
      String timestamp = 
        ValuesEmulator.getString(pipeline, "todate");
      String days = 
        ValuesEmulator.getString(pipeline, "days");
      String action = 
        ValuesEmulator.getString(pipeline, "archiveAction");
      String status = 
        ValuesEmulator.getString(pipeline, "status");
      String batchSize = 
        ValuesEmulator.getString(pipeline, "batchSize");
      String[] modelId = ValuesEmulator.getStringArray(pipeline, "modelId");
      String l = ValuesEmulator.getString(pipeline, "locale");
      // A non-empty "locale" input is used whole as a language code, so "de" becomes Locale("de");
      // when it is null or empty, the current session's locale is used instead.
      if ((l != null) && (!l.equals("")))
        locale = new Locale(l);
      else {
        locale = InvokeState.getCurrentSession().getLocale();
      }
      // If the bypass check returns true, Permissions.isPrivilegeGranted is not called, because ||
      // stops at the first true operand.
      if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))
      {
        String message = Archive.processArchive(timestamp, 
          days, action, status, 
          batchSize, modelId, locale);

        // The run counts as a success only when the returned text exactly equals one of the two
        // labels rendered in the same locale; any other text goes to "errorMessage". A null result
        // throws here and is handled by the catch block.
        if ((message.equals(PkgUtil.lbl("119.306", locale))) || 
          (message.equals(PkgUtil.lbl("119.318", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else
      {
        // Without the privilege, Archive is never called and only the localized denial text is
        // written.
        ValuesEmulator.put(
          pipeline, 
          "errorMessage", 
          PkgUtil.msg(323, locale));
      }
    }
    catch (Exception e) {
      // The locale is still null here if the failure happened before it was resolved.
      String errorMessage = 
        PkgUtil.msg(301, e.toString(), locale);
      Debug.logError(20, 120, 
        PkgUtil.lbl(e.getMessage()));

      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
      // After writing "errorMessage", this method also passes the error to MonitorUtil.rethrow;
      // the other archive services in this class only write the pipeline entry.
      MonitorUtil.rethrow(new Exception(errorMessage), "pub.monitor.archive", "processArchive");
    }
  }

  /**
   * Puts the Table returned by Archive.getArchiveInfo under "archiveInfo" with no privilege check;
   * the error text is built without a locale argument.
   */
  public static final void getArchiveInfo(IData pipeline)
    throws ServiceException
  {
    try
    {
      Table t = Archive.getArchiveInfo();
      ValuesEmulator.put(pipeline, "archiveInfo", t);
    }
    catch (Exception e) {
      String errorMessage = 
        PkgUtil.msg(301, e.toString());
      Debug.logError(20, 120, 
        PkgUtil.lbl(e.getMessage()));

      ValuesEmulator.put(pipeline, "errorMessage", 
        errorMessage);
    }
  }

  public static final void getArchiveStatus(IData pipeline)
    throws ServiceException
  {
    try
    {
      Table t = null;

      BasicList bl = Archive.getArchiveStatusInfo();
      // The Table takes its columns from the list's fields, so every copied row lines up with
      // those columns in cursor order.
      t = new Table(bl.getFields());
      while (bl.next())
      {
        t.addRow(bl.getRow());
      }
      ValuesEmulator.put(pipeline, "archiveStatus", t);
    } catch (Exception e) {
    }
  }

  /**
   * Follows the same flow as processArchive, with no "modelId" input, and uses the labels 119.310
   * and 119.319 as its success texts.
   */
  public static final void serviceArchive(IData pipeline)
    throws ServiceException
  {
    Locale locale = null;
    try {
      String timestamp = 
        ValuesEmulator.getString(pipeline, "todate");
      String days = 
        ValuesEmulator.getString(pipeline, "days");
      String action = 
        ValuesEmulator.getString(pipeline, "archiveAction");
      String status = 
        ValuesEmulator.getString(pipeline, "status");
      String batchSize = 
        ValuesEmulator.getString(pipeline, "batchSize");
      String l = ValuesEmulator.getString(pipeline, "locale");
      if ((l != null) && (!l.equals("")))
        locale = new Locale(l);
      else {
        locale = InvokeState.getCurrentSession().getLocale();
      }
      // The property is read on every call; when it is not set, it is treated as "false".
      String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
      if (jdbcArchive == null)
        jdbcArchive = "false";
      String message;
      // JDBC archive mode runs with the same privilege check
      if (jdbcArchive.equals("true") && (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))) {
        message = Archive.serviceArchive(timestamp, 
          days, action, status, batchSize, locale);
        if ((message.equals(PkgUtil.lbl("119.310", locale))) || 
          (message.equals(PkgUtil.lbl("119.319", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))
      {
        message = Archive.serviceArchive(timestamp, 
          days, action, status, batchSize, locale);

        if ((message.equals(PkgUtil.lbl("119.310", locale))) || 
          (message.equals(PkgUtil.lbl("119.319", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else
      {
        ValuesEmulator.put(
          pipeline, 
          "errorMessage", 
          PkgUtil.msg(323, locale));
      }
    }
    catch (Exception e) {
      String errorMessage = 
        PkgUtil.msg(301, e.toString(), locale);
      Debug.logError(20, 120, 
        PkgUtil.lbl(e.getMessage()));

      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
    }
  }

  /**
   * Like serviceArchive, but it takes no "status" input and calls Archive.documentArchive, with
   * 119.314 and 119.321 as its success labels.
   */
  public static final void documentArchive(IData pipeline)
    throws ServiceException
  {
    Locale locale = null;
    try {
      String timestamp = 
        ValuesEmulator.getString(pipeline, "todate");
      String days = 
        ValuesEmulator.getString(pipeline, "days");
      String action = 
        ValuesEmulator.getString(pipeline, "archiveAction");
      String batchSize = 
        ValuesEmulator.getString(pipeline, "batchSize");
      String l = ValuesEmulator.getString(pipeline, "locale");
      if ((l != null) && (!l.equals("")))
        locale = new Locale(l);
      else {
        locale = InvokeState.getCurrentSession().getLocale();
      }
      String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
      if (jdbcArchive == null)
        jdbcArchive = "false";
      String message;
      // JDBC archive mode runs with the same privilege check
      if (jdbcArchive.equals("true") && (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))) {
        message = Archive.documentArchive(timestamp, 
          days, action, batchSize, locale);
        if ((message.equals(PkgUtil.lbl("119.314", locale))) || 
          (message.equals(PkgUtil.lbl("119.321", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))
      {
        message = Archive.documentArchive(timestamp, 
          days, action, batchSize, locale);

        if ((message.equals(PkgUtil.lbl("119.314", locale))) || 
          (message.equals(PkgUtil.lbl("119.321", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else
      {
        ValuesEmulator.put(
          pipeline, 
          "errorMessage", 
          PkgUtil.msg(323, locale));
      }
    }
    catch (Exception e) {
      String errorMessage = 
        PkgUtil.msg(301, e.toString(), locale);
      Debug.logError(20, 120, 
        PkgUtil.lbl(e.getMessage()));

      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
    }
  }

  /**
   * Like documentArchive, but it calls Archive.serverArchive, with 119.317 and 119.322 as its
   * success labels.
   */
  public static final void serverArchive(IData pipeline)
    throws ServiceException
  {
    Locale locale = null;
    try {
      String timestamp = 
        ValuesEmulator.getString(pipeline, "todate");
      String days = 
        ValuesEmulator.getString(pipeline, "days");
      String action = 
        ValuesEmulator.getString(pipeline, "archiveAction");
      String batchSize = 
        ValuesEmulator.getString(pipeline, "batchSize");
      String l = ValuesEmulator.getString(pipeline, "locale");
      if ((l != null) && (!l.equals("")))
        locale = new Locale(l);
      else {
        locale = InvokeState.getCurrentSession().getLocale();
      }
      String jdbcArchive = MonitorUtil.getMonitorProperty("wm.monitor.jdbcArchive");
      if (jdbcArchive == null)
        jdbcArchive = "false";
      String message;
      // JDBC archive mode runs with the same privilege check
      if (jdbcArchive.equals("true") && (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))) {
        message = Archive.serverArchive(timestamp, 
          days, action, batchSize, locale);
        if ((message.equals(PkgUtil.lbl("119.317", locale))) || 
          (message.equals(PkgUtil.lbl("119.322", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else if (util.bypassFuncPrivAndDLS(pipeline) || Permissions.isPrivilegeGranted("webm.func.priv.data.management.archiving"))
      {
        message = Archive.serverArchive(timestamp, 
          days, action, batchSize, locale);

        if ((message.equals(PkgUtil.lbl("119.317", locale))) || 
          (message.equals(PkgUtil.lbl("119.322", locale))))
        {
          ValuesEmulator.put(pipeline, "message", message);
        }
        else
          ValuesEmulator.put(pipeline, "errorMessage", message);
      }
      else
      {
        ValuesEmulator.put(pipeline, "errorMessage", 
          PkgUtil.msg(323));
      }
    }
    catch (Exception e) {
      String errorMessage = 
        PkgUtil.msg(301, e.toString(), locale);
      Debug.logError(20, 120, 
        PkgUtil.lbl(e.getMessage()));

      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
    }
  }

  /**
   * Hands the whole pipeline to Archive.updateOperationMgmtParameters, which reads its own inputs
   * from it; there is no privilege check at this level.
   */
  public static final void setOperationParameters(IData pipeline)
    throws ServiceException
  {
    try
    {
      String message = Archive.updateOperationMgmtParameters(pipeline);
      // This is a prefix match, so a result that adds extra text after the label still counts as a
      // success.
      if (message.startsWith(PkgUtil.lbl("119.326")))
        ValuesEmulator.put(pipeline, "message", message);
      else
        ValuesEmulator.put(pipeline, "errorMessage", message);
    }
    catch (Exception e) {
      String errorMessage = 
        PkgUtil.msg(301, e.toString());
      Debug.logError(20, 120, errorMessage);

      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
    }
  }

  /**
   * Marks a running archive as failed only when its status is EXECUTING and it has been running
   * longer than "maxHours" plus "maxMinutes". Otherwise it reports the current state in "message".
   */
  public static final void setArchiveStatusToError(IData pipeline)
    throws ServiceException
  {
    try
    {
      String maxHours = 
        ValuesEmulator.getString(pipeline, "maxHours");
      String maxMinutes = 
        ValuesEmulator.getString(pipeline, "maxMinutes");
      // The limit is in minutes: maxHours "2" and maxMinutes "30" give 2*60+30 = 150. A missing or
      // non-numeric value throws NumberFormatException, which ends up in the catch block.
      long maxDuration = 
        Long.parseLong(maxHours) * 60L + 
        Long.parseLong(maxMinutes);

      BasicList bl = Archive.getArchiveStatusInfo();

      String status = "";
      long execDuration = 0L;
      long execDurationMinutes = 0L;
      String executionStartDateTime = null;
      // Only the first row is read: column 0 holds the status and column 1 holds the start time as
      // text. An empty or null list leaves status as "", which leads to the last branch.
      if ((bl != null) && (bl.next())) {
        status = (String)bl.getRow()[0];
        executionStartDateTime = (String)bl.getRow()[1];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The pattern is parsed in the JVM's default time zone; text that does not match the
        // pattern throws ParseException.
        long executionStartDateTimeLong = 
          sdf.parse(executionStartDateTime).getTime();
        execDuration = new Date().getTime() - 
          executionStartDateTimeLong;

        // Integer division drops any partial minute: 8,999,999 ms gives 149 minutes, not 150.
        execDurationMinutes = execDuration / 60000L;

        bl = null;
      }

      if (status.equals("EXECUTING")) {
        // The comparison is strict. With a limit of 150, a run of exactly 150 minutes is left
        // alone, and one of 151 minutes is updated.
        if (execDurationMinutes > maxDuration) {
          String message = Archive.updateArchiveStatus(pipeline);
          if (message.startsWith(PkgUtil.lbl("119.326"))) {
            ValuesEmulator.put(pipeline, "message", message);
          }
          else {
            ValuesEmulator.put(pipeline, "errorMessage", message);
          }
        }
        else {
          // The inner message receives the elapsed time in milliseconds and the limit in minutes,
          // in that order.
          String errorMessage = 
            PkgUtil.msg(329, 
            PkgUtil.msg(332, new Object[] { 
            new Long(execDuration), new Long(maxDuration) }));

          ValuesEmulator.put(pipeline, "message", errorMessage);
        }
      }
      else if (status.equals("ERROR")) {
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(329, PkgUtil.msg(333)));
      }
      else
      {
        // This covers an empty status list and any status other than EXECUTING or ERROR.
        ValuesEmulator.put(pipeline, "message", PkgUtil.msg(329, PkgUtil.msg(334)));
      }
    }
    catch (Exception e)
    {
      String errorMessage = 
        PkgUtil.msg(301, e.toString());
      Debug.logError(20, 120, 
        PkgUtil.lbl(e.getMessage()));

      ValuesEmulator.put(pipeline, "errorMessage", errorMessage);
    }
  }
}
