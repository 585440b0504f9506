/*
 * Runs a batch pipeline for a reporting data mart in three steps, one per method. extract creates
 * batches and stages runtime data for each one. transform makes three passes over the same batch
 * list. aggregateByDay rolls the processed data up into day-level aggregates. Progress is tracked
 * by per-batch flag columns; a batch moves on to a step only when the previous flag is 1 and its
 * own flag is not yet 1. Each method builds its own access object and commits per batch or per
 * run. On failure it rolls back, drops or releases the connection, and wraps the error in
 * MonitorException.
 */
package com.wm.monitor.app;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.db.AggregateAccess;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ExtractAccess;
import com.wm.monitor.db.ReportingConstants;
import com.wm.monitor.db.TransformAccess;

import java.sql.SQLException;

/**
 * This class serves as the entry point in the Java API for the
 * Process Data Mart. It provides for access to the public functions of the
 * Process Data Mart. The functions are purposed at the entire data mart
 * at once rather than individual process models.
 */
public class ProcessDataMart
  implements Constants, ReportingConstants
{

  /**
   * Runs the process data mart extraction routine(s).
   * @return true if the function was successful.
   * @throws MonitorException wraps any exceptions that occur.
   */
  public static boolean extract()
     throws MonitorException
  {
    boolean success = false;
    ExtractAccess ea = null;
    try {
      ea = new ExtractAccess();
      // The new batch rows are committed before any staging starts, so a failure later in the loop
      // rolls back only the batch being worked on.
      ea.makeBatches();
      ea.commit();
      BasicList batchlist = ea.getBatches();
      Debug.logDebugPlus(5, 0,
        120, "extract batchlist: " + batchlist);
      while (batchlist.next()) {
        Integer crd = (Integer) batchlist.getRow()[
          batchlist.getIndex("COPY_RUNTIME_DATA")];
        // A null flag counts as not done. A rerun after a failure therefore skips batches that
        // were already committed and resumes at the first one that was not.
        if (crd != null && crd.intValue() == 1)
          continue; // already done
        Long begin = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_BEGIN")];
        Long end = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_END")];
        Debug.logDebugPlus(4, 0, 120, "extract batch begin and end: " + begin + ", " + end);
        // Staging, setting the flag and committing happen together for each batch, so a batch is
        // either both staged and flagged or neither.
        ea.stageAllTables(begin, end);
        ea.updateCopyRuntimeTables(begin, end);
        ea.commit();
      }
      success = true;
      // On success the connection is released. After an SQLException it is removed instead of
      // released, while any other exception still releases it.
      ea.releaseConnection();
    }
    catch (SQLException s) {
      Debug.logDebug(0, 120, Debug.stackTraceToString(s));
      if (ea != null) {
        try {
          ea.rollback();
          ea.removeConnection();
        }
        catch (SQLException ss) {
          Debug.logDebug(0, 120, Debug.stackTraceToString(ss));
        }
      }
      throw new MonitorException(s);
    }
    catch (Exception e) {
      Debug.logDebug(0, 120, Debug.stackTraceToString(e));
      if (ea != null) {
        try {
          ea.rollback();
          ea.releaseConnection();
        }
        catch (SQLException ss) {
          Debug.logDebug(0, 120, Debug.stackTraceToString(ss));
        }
      }
      throw new MonitorException(e);
    }

    return success;
  }

  /**
   * Runs the process data mart transformation routines
   * @return true if the function was successful.
   * @throws MonitorException wraps any exceptions that occur.
   */
  public static boolean transform()
     throws MonitorException
  {
    boolean success = false;
    TransformAccess ta = null;
    try {
      ta = new TransformAccess();

      BasicList batchlist = ta.getBatches();
      Debug.logDebugPlus(5, 0,
        120, "transform batchlist - stage metadata: " + batchlist);
      while (batchlist.next()) {
        Integer crd = (Integer) batchlist.getRow()[
          batchlist.getIndex("COPY_RUNTIME_DATA")];
        Integer sm = (Integer) batchlist.getRow()[
          batchlist.getIndex("STAGE_METADATA")];
        // A batch qualifies when COPY_RUNTIME_DATA is 1 and STAGE_METADATA is null or not 1. For
        // example, flags (1, null) run, (1, 1) are skipped and (0, null) are skipped.
        if (crd.intValue() != 1 || (sm != null && sm.intValue() == 1))
          continue; // prereq not done or already done this step
        Long begin = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_BEGIN")];
        Long end = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_END")];
        Debug.logDebugPlus(4, 0, 120, "transform stage metadata batch begin and end: " + begin + ", " + end);
        ta.transformModelMetadata(begin, end);
        ta.updateDriverTable("STAGE_METADATA", begin, end);
        ta.commit();
      }

      // The list is read again so that flags committed in the previous pass are visible. A batch
      // staged above can then move through the next step in the same call.
      batchlist = ta.getBatches();
      Debug.logDebugPlus(5, 0,
        120, "transform batchlist - update step accum: " + batchlist);
      while (batchlist.next()) {
        Integer sm = (Integer) batchlist.getRow()[
          batchlist.getIndex("STAGE_METADATA")];
        Integer usa = (Integer) batchlist.getRow()[
          batchlist.getIndex("UPDATE_STEP_ACCUM")];
        if (sm.intValue() != 1 || (usa != null && usa.intValue() == 1))
          continue; // prereq not done or already done this step
        Long begin = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_BEGIN")];
        Long end = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_END")];
        Debug.logDebugPlus(4, 0, 120, "transform step accum batch begin and end: " + begin + ", " + end);
        // Step data and transition data are both written before the flag is set and the commit
        // runs, so neither is counted without the other.
        ta.transformProcessStepData(begin, end);
        ta.transformTransitionData(begin, end);
        ta.updateDriverTable("UPDATE_STEP_ACCUM", begin, end);
        ta.commit();
      }

      batchlist = ta.getBatches();
      Debug.logDebugPlus(5, 0,
        120, "transform batchlist - update inst accum: " + batchlist);
      while (batchlist.next()) {
        Integer usa = (Integer) batchlist.getRow()[
          batchlist.getIndex("UPDATE_STEP_ACCUM")];
        Integer uia = (Integer) batchlist.getRow()[
          batchlist.getIndex("UPDATE_INST_ACCUM")];
        if (usa.intValue() != 1 || (uia != null && uia.intValue() == 1))
          continue; // prereq not done or already done this step
        Long begin = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_BEGIN")];
        Long end = (Long) batchlist.getRow()[
          batchlist.getIndex("BATCH_END")];
        Debug.logDebugPlus(4, 0, 120, "transform inst accum batch begin and end: " + begin + ", " + end);
        // This last pass requires UPDATE_STEP_ACCUM to be 1, so the instance totals are built only
        // from batches whose step totals are already committed.
        ta.transformProcessData(begin, end);
        ta.updateDriverTable("UPDATE_INST_ACCUM", begin, end);
        ta.commit();
      }

      success = true;
      // Batch rows are deleted only after all three passes finish without an exception.
      ta.deleteBatches();
      ta.commit();
      ta.releaseConnection();
    }

    catch (SQLException s) {
      Debug.logDebug(0, 120, Debug.stackTraceToString(s));
      if (ta != null) {
        try {
          ta.rollback();
          ta.removeConnection();
        }
        catch (SQLException e) {
          Debug.logDebug(0, 120, Debug.stackTraceToString(e));
        }
      }
      // success is already true before deleteBatches runs. A failure in deleteBatches, its commit
      // or releaseConnection is therefore logged and rolled back but not thrown, and the method
      // returns true.
      if (!success) {
        throw new MonitorException(s);
      }
    }

    catch (Exception e) {
      Debug.logDebug(0, 120, Debug.stackTraceToString(e));
      if (ta != null) {
        try {
          ta.rollback();
          ta.releaseConnection();
        }
        catch (SQLException se) {
          Debug.logDebug(0, 120, Debug.stackTraceToString(se));
        }
      }
      if (!success) {
        throw new MonitorException(e);
      }
    }
    finally {
      if (ta != null) {
        // transitionListRow is cleared on every exit path, including after a failure or a
        // swallowed error.
        ta.transitionListRow.clear();
      }
    }

    return success;
  }

  /**
   * Runs the process data mart aggregation routines.
   * @return true if the function was successful.
   * @throws MonitorException wraps any exceptions that occur.
   */
  public static boolean aggregateByDay()
     throws MonitorException
  {
    boolean success = false;
    AggregateAccess aa = null;
    try {
      aa = new AggregateAccess();

      BasicList lastruninfo = aa.getLastRunInfo();
      // A missing last-run row goes to the general catch below, which rolls back and rethrows.
      if (!lastruninfo.next()) {
        throw new Exception("no last run info!");
      }
      Object[] row = lastruninfo.getRow();
      Integer begin = (Integer) row[lastruninfo.getIndex("LAST_DAYAGG_DATE_RID")];
      // With no earlier day aggregation recorded, the range begins at date id 0.
      if (begin == null) {
        begin = new Integer(0);
      }
      Long endepoch = aa.getFirstIncompleteBatch();
      // When no incomplete batch remains, the end falls back to the last extract epoch. Otherwise
      // aggregation stops at the epoch of the first unfinished batch.
      if (endepoch.longValue() == 0) { // no more batches
        endepoch = (Long) row[lastruninfo.getIndex("LAST_EXTRACT_EPOCH")];
      }
      // The chosen epoch is turned into a date id, so begin and end are both date ids.
      Integer end = aa.getEndDateId(endepoch);

      aa.aggregateInstancesByDay(begin, end);
      aa.aggregateStepsByDay(begin, end);
      aa.updateLastRunTable(end);

      // One commit covers both aggregations and the last-run update, so the next run's start point
      // moves only if the aggregates were written.
      aa.commit();
      success = true;
      aa.releaseConnection();
    }
    catch (SQLException s) {
      Debug.logDebug(0, 120, Debug.stackTraceToString(s));
      if (aa != null) {
        try {
          aa.rollback();
          aa.removeConnection();
        }
        catch (SQLException e) {
          Debug.logDebug(0, 120, Debug.stackTraceToString(e));
        }
      }
      throw new MonitorException(s);
    }
    catch (Exception e) {
      Debug.logDebug(0, 120, Debug.stackTraceToString(e));
      if (aa != null) {
        try {
          aa.rollback();
          aa.releaseConnection();
        }
        catch (SQLException x) {
          Debug.logDebug(0, 120, Debug.stackTraceToString(x));
        }
      }
      throw new MonitorException(e);
    }

    return success;
  }
}
