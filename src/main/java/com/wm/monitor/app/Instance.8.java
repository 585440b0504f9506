package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.DateTime;
import com.wm.util.Table;
import com.wm.util.Values;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

public class Instance implements Constants, TableConstants {
  public static ProcessAccess _pa = null;

  public static final Table getWSInstanceErrors(String iid, String iiter)
    throws MonitorException
  {
    Table t = null;
    // colsOld is never read; the table is built from cols.
    String[] colsOld = { "stepName", "stepId", "stepIteration", "instanceId", "instanceIteration", "contextId", "serverId", "serviceName", "errorMessage", "errorType", "errorStackTrace", "time", "timeString", "msgId" };

    String[] cols = { "stepName", "stepId", "stepIteration", "instanceId", "instanceIteration", "serverId", "serviceName", "errorMessage", "errorType", "errorStackTrace", "time", "timeString" };

    // Ensures the shared ProcessAccess in _pa is set up before any query.
    initialize();
    try {
      // -1 and null ask for errors across all iterations and steps of the instance; iiter is
      // copied into each row unchanged rather than used as a filter.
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

        v.put("instanceIteration", iiter);
        v.put("serverId", row[bl2.getIndex("SERVERID")]);
        v.put("serviceName", row[bl2.getIndex("SERVICENAME")]);

        String tmpErrMsg = "";
        if (row[bl2.getIndex("ERRORMESSAGE")] != null) {
          tmpErrMsg = row[bl2.getIndex("ERRORMESSAGE")].toString();
          // Only the first line of a multi-line message is kept; the full text stays in
          // errorStackTrace.
          if (tmpErrMsg.indexOf("\n") != -1) {
            tmpErrMsg = tmpErrMsg.substring(0, tmpErrMsg.indexOf("\n"));
          }
        }
        v.put("errorMessage", tmpErrMsg);
        v.put("errorStackTrace", row[bl2.getIndex(ProcessAccess.COLNM_ERRSTACK)]);
        // errorType is always null because the query yields no such column.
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

  public static int getLatestDeploymentVersion(String modelId, String modelVersion)
  {
    int deployVersion = -1;
    BasicList modelVersionList = null;
    try
    {
      // Only the row whose model version matches exactly is used; -1 is returned when none
      // matches, the match has no deployment version, or the query fails with a SQL or number
      // error.
      modelVersionList = _pa.getLatestProcessModelVersions(modelId, com.wm.app.b2b.server.Service.getLocale());

      while (modelVersionList.next()) {
        Object[] row = modelVersionList.getRow();
        String tempModelVersion = (String)row[modelVersionList.getIndex("MODELVERSION")];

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
      Table t = getWSInstanceSteps(id, modelId, deployVersion, com.wm.app.b2b.server.Service.getLocale());
      if (t == null)
        return null;
      // The top-level id is seeded so only child instances seen in the step list are queried, and
      // each child only once even if it appears on many steps.
      HashSet<String> procIdList = new HashSet();
      procIdList.add(id);

      Table customData = null;
      for (int i = 0; i < t.getRowCount(); i++) {
        Values v = t.getRow(i);
        Integer type = (Integer)v.get("type");

        String instanceId = (String)v.get("instanceId");

        // Rows for the top-level instance itself add no custom data; the result holds only
        // child-instance data, and is null when no child has any.
        if ((!instanceId.equals(id)) && (!procIdList.contains(instanceId))) {
          procIdList.add(instanceId);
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
      Debug.logError(55, 119, e);
      Debug.logDebugPlus(4, 47, 119, Debug.stackTraceToString(e));
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  public static final Table getWSInstanceCustomData(String instanceID, String modelId, int deployVersion, Locale locale)
    throws MonitorException {
    initialize();
    try {
      BasicList bl = _pa.getWSCustomData(instanceID, modelId, deployVersion, locale);
      Debug.logDebugPlus(4, 96, 119, instanceID, bl);
      // null rather than an empty table is returned when there is no custom data.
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
        String strval = (String)row[bl.getIndex("STRINGVALUE")];
        Float numval = (Float)row[bl.getIndex("NUMBERVALUE")];
        String dateval = (String)row[bl.getIndex("DATEVALUE")];
        // A row counts as having no stored value only when the string and date are null and the
        // number is exactly 0.0; a stored numeric 0 is also treated as empty and resolved from the
        // pipeline. A null NUMBERVALUE throws here and surfaces as a MonitorException.
        if ((strval == null) && (numval.floatValue() == 0.0F) && (dateval == null))
        {
          // no stored value: look the field up in the step's pipeline
          String fieldValue = getFieldValueFromPipeline(fieldName, instanceId, instanceIteration.intValue(), stepId, stepIteration.intValue());

          // The literal text "null" is shown when the pipeline lacks the field, so callers always
          // get a non-null fieldValue on this path.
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

        // Each custom data row is re-read per loop iteration; the same Values object is mutated
        // and added once per iteration row, so whether rows stay distinct depends on Table.addRow
        // copying it.
        BasicList loopIt = _pa.getWSCustomDataLoopIteration((String)v.get("instanceId"), ((Integer)v.get("instanceIteration")).intValue(), (String)v.get("stepId"), ((Integer)v.get("stepIteration")).intValue(), (String)v.get("documentName"), (String)v.get("fieldName"), ((Integer)v.get("inputField")).intValue(), locale);

        if ((loopIt != null) && (loopIt.getRowCount() != 0)) {
          while (loopIt.next()) {
            Object[] row1 = loopIt.getRow();
            // LOOPITERATION may arrive as an Integer or as a numeric string; a non-numeric string
            // throws NumberFormatException, which aborts the whole table.
            if (row1[loopIt.getIndex("LOOPITERATION")] instanceof Integer)
            {
              v.put("loopIteration", (Integer)row1[loopIt.getIndex("LOOPITERATION")]); } else {
              Integer tempInt = Integer.valueOf((String)row1[loopIt.getIndex("LOOPITERATION")]);

              v.put("loopIteration", tempInt);
            }

            String loopStrval = (String)row1[loopIt.getIndex("STRINGVALUE")];
            Float loopNumval = (Float)row1[loopIt.getIndex("NUMBERVALUE")];
            Long loopDateValue = (Long)row1[loopIt.getIndex("DATEVALUE")];
            String loopDateval = null;
            if (loopDateValue != null) {
              DateTime loopDateTime = MonitorUtil.getDateTimeFromLong(loopDateValue.longValue());
              loopDateval = loopDateTime.toString();
            }
            // An empty string counts as absent here, unlike the outer row check, and falls through
            // to the date and then the number; a row with all three empty throws on the null
            // number.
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
          // Rows without loop data are reported as loop iteration 0 so the loopIteration column is
          // always filled.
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

      bl2 = ProcessError.getStepErrors(instanceId, instanceIteration, stepId, stepIteration);

      Debug.logDebugPlus(4, 95, 119, bl2);
      Table t = new Table(cols);
      while (bl2.next()) {
        Object[] row = bl2.getRow();
        Values v = new Values();

        v.put("stepName", null);
        v.put("stepId", stepId);
        v.put("instanceId", instanceId);
        // The identifiers passed in are echoed into each row, and stepName is always null here.
        v.put("stepIteration", new Integer(stepIteration));

        v.put("instanceIteration", new Integer(instanceIteration));
        v.put("serverId", row[bl2.getIndex("SERVERID")]);

        v.put("serviceName", row[bl2.getIndex("SERVICENAME")]);
        String errmsg = (String)row[bl2.getIndex("ERRORMESSAGE")];
        String errstack = (String)row[bl2.getIndex(ProcessAccess.COLNM_ERRSTACK)];

        // An empty or null message falls back to the whole stack trace so the row still shows some
        // error text.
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

  /**
   * Reads the step pipeline and looks up the field by its full path, then by its last segment.
   * Returns null when the pipeline has no stepPipeline entry or the field is missing in both
   * forms.
   */
  private static final String getFieldValueFromPipeline(String fieldName, String ID, int instanceIteration, String stepID, int stepIteration)
    throws MonitorException {
    IData pipe = null; IDataCursor cursor = null;
    String fieldValue = null;
    try {
      IData stepsPipe = InstanceSteps.getPipeline(ID, instanceIteration, stepID, stepIteration);
      cursor = stepsPipe.getCursor();
      pipe = IDataUtil.getIData(cursor, "stepPipeline");

      if (pipe != null) {
        // These entries are removed through the outer cursor, before the field lookup in the
        // nested pipeline.
        if (cursor.first("ProcessData"))
          cursor.delete();
        if (cursor.first("__stack"))
          cursor.delete();
        fieldValue = MonitorUtil.getFieldValuefromIData(pipe, fieldName);

        // retry with the last path segment of the field name
        if (fieldValue == null) {
          // Forward slash is preferred; a backslash is tried only when no forward slash occurs.
          // For "order/lines/qty" the retry looks up "qty".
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
      // The cursor is destroyed on both the success and the error path.
      cursor.destroy();
      return fieldValue;
    } catch (Exception e) {
      if (cursor != null)
        cursor.destroy();
      Debug.logError(252, 119, e.toString());
      throw new MonitorException(e, PkgUtil.msg(47, e.toString()));
    }
  }

  public static final Table getWSStepCustomData(String id, int iter, String stepid, int stepiter, Locale locale)
    throws MonitorException
  {
    initialize();
    try {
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
        // Same empty-value rule as the instance variant: all three absent, with the number exactly
        // 0.0, means resolve from the pipeline.
        if ((strval == null) && (numval.floatValue() == 0.0F) && (dateval == null))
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
      BasicList steps = _pa.getStepNamesCID(instanceID, modelId, deployVersion);

      BasicList stepsInSubprocess = _pa.getStepNamesoFSubprocess(instanceID, modelId, deployVersion);

      // Subprocess steps are appended so their activity logs and labels are included; this runs
      // before the null check below, so a null step list throws first.
      steps.append(stepsInSubprocess);
      HashMap<Object, String> map = new HashMap();
      BasicList al = null;
      if (steps != null) {
        while (steps.next()) {
          Object[] steprow = steps.getRow();
          // The first step's log becomes the accumulator and later ones are appended, giving logs
          // in step order.
          if (al == null)
            al = _pa.getStepActLog(instanceID, 0, (String)steprow[steps.getIndex("STEPID")], 0);
          else
          {
            BasicList bl2 = _pa.getStepActLog(instanceID, 0, (String)steprow[steps.getIndex("STEPID")], 0);

            al.append(bl2);
          }
          // Maps step id to label; a duplicate step id keeps the label seen last.
          map.put((String)steprow[steps.getIndex("STEPID")], (String)steprow[steps.getIndex("STEPLABEL")]);
        }
      }

      Debug.logDebugPlus(4, 96, 119, instanceID, al);
      Table activityLogs = null;

      if ((al == null) || (al.getRowCount() == 0))
      {
        return null;
      }
      // The output keeps the columns of the activity-log query itself, unlike the fixed column
      // lists used elsewhere.
      activityLogs = new Table(al.getFields());
      while (al.next()) {
        Object[] row = al.getRow();
        // Each log row's label is overwritten from the step map and is null when its step id is
        // not in the map.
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


}
