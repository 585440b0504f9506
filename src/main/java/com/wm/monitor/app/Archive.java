package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.ArcDocumentAccess;
import com.wm.monitor.db.ArcProcessAccess;
import com.wm.monitor.db.ArcServerAccess;
import com.wm.monitor.db.ArcService4Access;
import com.wm.monitor.db.ArcServiceAccess;
import com.wm.monitor.db.ArchiveAccess;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISPreparedStatement;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.QueryGenerationException;
import com.wm.util.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Static entry points for the archive jobs. Every call rebuilds the shared static access objects
 * below, so one call replaces the instance another call may still be using.
 */
public class Archive implements TableConstants
{
    // Parameter codes that updateOperationMgmtParameters is allowed to change
    enum validOperations
    {
        /**
         * Only keys spelled exactly as one of these constants are written by
         * updateOperationMgmtParameters. valueOf is case-sensitive, so any other key is skipped
         * without a message.
         */
        COMMIT_SIZE,PROCESSAUDIT_DBLINK,ISCOREAUDIT_DBLINK,PROCESS_SCHEMA, ISCORE_SCHEMA,PROCESS_DAYS_TO_RETAIN,PROCESS_ARCHIVE_ACTION, PROCESS_STATUS_CRITERIA,SERVICE_DAYS_TO_RETAIN,SERVICE_ARCHIVE_ACTION,SERVICE_STATUS_CRITERIA, ACTIVATION_DAYS_TO_RETAIN,ACTIVATION_ARCHIVE_ACTION,ACTIVATION_STATUS_CRITERIA,DOCUMENT_DAYS_TO_RETAIN, DOCUMENT_ARCHIVE_ACTION,SERVERDATA_DAYS_TO_RETAIN,SERVERDATA_ARCHIVE_ACTION,DBO_PROCESS_STATUS_CRITERIA,DBO_PROCESSES,USE_BATCH_ARCHIVE
    }

    /**
    * Archive job execution for processes based on parameters.  Returns a
    * String describing success or the error that occurred. If a
    * com.wm.monitor.common.util.MonitorException occurs, it is thrown.
    * <br>
    *
    * @param archiveDate    - A timestamp representing the date to use for
    *                             archiving of processes or a null value
    * @param days - The number of days to back off to create the cutoff date.
    * @param action - Archive deletion action - either ARCHIVE or DELETE
    * @param status - Criteria for status of aged data
    * @param batchStr - String repesenting the number of records to batch per
    *             iteration.
    * @param nbobject - model ids passed on to the archive access
    * @param locale
    * @return String message describing success or failure.
    */
    public static final synchronized String processArchive(String archiveDate, String days,
            String action, String status, String batchStr, String[] nbobject,Locale locale)
    throws MonitorException
    {
        String message = null;
        String errorMsg = null;
        long cutoffDate =0;
        // Holds the database type for the "Archiving" alias. It selects between the one-parameter
        // rule for type 4 and the running-job check for type 1.
        int RuntimeAAdtbaseType = 0;


        // resolve the archive database type; -1 means no connection
        RuntimeAAdtbaseType = DbUtil.getDBTypeForAlias("Archiving");
        // -1 means no connection can be made for the alias. This throws instead of returning a
        // message, unlike the later failures.
        if (RuntimeAAdtbaseType == -1)
            {
            throw new com.wm.monitor.common.util.MonitorException("pm.cannotConnectArchiveDatabase");
            }

        //try to get the get the action
        if (action == null || action.equals(""))
            {
            // An empty action falls back to the stored PROCESS_ARCHIVE_ACTION value. If that is
            // also empty, the job stops before any database work.
            action = getOperationParameter("PROCESS_ARCHIVE_ACTION");
            // if still nothing then error out
            if (action == null || action.equals("")){

                errorMsg = PkgUtil.lbl("119.300", action);
                return errorMsg;
            }
        }
        // Type 4 needs exactly one of days or archiveDate. Other types reject only the case where
        // both are given, so with neither set cutoffDate stays 0 and days goes on as given.
        if (RuntimeAAdtbaseType == 4)
            {
            // only allow one parameter either days or archivedate.
            if (( (archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals(""))) ||
                            //both emtpy not allowed
                            (
                            //both days and archiveDate are null
                            (archiveDate == null && days == null) ||
                            //both days and archiveDate are empty
                            ((archiveDate != null && archiveDate.equals("")) && (days != null && days.equals(""))) )
               )

                {
                errorMsg = PkgUtil.lbl("119.300", locale);
                return errorMsg;
            }
        }else
            {
            if ((archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals("")))
                {
                errorMsg = PkgUtil.lbl("119.300", locale);
                return errorMsg;
            }
        }

        try //try validating days or timestamp
            {
            // A non-numeric days makes parseInt throw. The catch below turns that into the 119.300
            // label plus message 301.
            if (days != null && !days.equals("")){
                cutoffDate = Integer.parseInt(days);
                // Days is turned into an absolute cutoff. For example, "30" becomes the time 30
                // days before now, as MonitorUtil computes it.
                cutoffDate = MonitorUtil.createAgedDate(cutoffDate);
            }if (archiveDate != null && !archiveDate.equals("")) {

                Long longDate = MonitorUtil.parseDate(archiveDate);
                cutoffDate = longDate.longValue();
            }
        }
        catch (Exception e)
            {
            errorMsg = PkgUtil.lbl("119.300", locale) + "\n" + PkgUtil.msg(301, e.toString(), locale);
            Debug.logError(301, 119, e.toString());
            Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
        try
        {
          // A QueryGenerationException inside initializeaa is only logged. In that case _aa keeps
          // its earlier value, which may be null.
          initializeaa();
        }
        catch (java.sql.SQLException e)
        {
            errorMsg = PkgUtil.lbl("pm.cannotConnectArchiveDatabase", locale);
            Debug.logCritical(328,119);

            return errorMsg;
        }
        try
        {
                //check if archive job is still running
                if(RuntimeAAdtbaseType == 1)
                {
                    errorMsg = checkIfArchiveJobIsRunning(locale);
                    if (errorMsg != null)
                    {
                        // archive job from a previous execution is still running so don't execute. return the error.
                        return errorMsg;
                    }
                }
                // Both the raw days string and the computed cutoff go to the access layer. Which
                // one it uses is decided there.
                _aa.processArchive(days,cutoffDate,action,status,batchStr,nbobject);
        }
        catch (Exception e)
        {
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
        //Just in case the above method to check if the archive job is still running  failed to detect the running job
        //retrieve the results to see if there was any failure in starting the archive job. If there is any
        // return the error to the caller.
        try{
            // This returns null unless the stored operation status is ERROR. In that case it
            // returns the newest logged error text.
            errorMsg = getArchiveError();
        }
        catch (Exception e){
            // A failure reading the status is only printed. The job already ran, so the result
            // message is still returned.
            System.err.println("Could not retrieve archive status: " + e.getMessage());
            e.printStackTrace();
            //do nothing except just continue.
        }
        if(errorMsg != null)
        {
            return errorMsg;
        }
        // Any action other than "ARCHIVE" gets the delete-style success message. Action cannot be
        // empty here because of the check above.
        if (action != null && !(action.equals("ARCHIVE")) )
            message = PkgUtil.lbl("119.318", locale);
        else
            message = PkgUtil.lbl("119.306", locale);
        return message;
    }

    /**
     *
     * This api checks if there is any archive job which is still running from a previous execution
     *
     * @param locale
     * @return an error message if the job is still running, otherwise null
     */
        private static String checkIfArchiveJobIsRunning(Locale locale) throws java.sql.SQLException,
            MonitorException,
            InterruptedException
        {
            String errorMsg = null;


                // The operation status and the job status are read separately. A change between
                // the two reads is not seen.
                String op_status = _aa.getOperationStatusValue();
                     int job_status = _aa.getArchiveJobStatus();

                     // if op_status is EXECUTING and job_status is 1 (running)
                 if(op_status.equals("EXECUTING"))
                 {
                    if( job_status == 1)
                    {
                        // sleeptime is never passed to sleep. The wait below uses the two
                        // MonitorUtil timeouts added together.
                        int sleeptime = 10 * 1000; //10 seconds;
                    // wait for the idle and connection timeouts and then check the job status again
                        Debug.logDebugPlus(4, 0, 119, "Waiting for the archive job to complete for " +
                        (MonitorUtil.IDLE_TIMEOUT_ARCHIVE + MonitorUtil.MAX_CONNECTION_TIMEOUT_MONITOR) +  "ms.");

                        // This blocks the calling thread for the whole wait. An interrupt
                        // propagates as InterruptedException, which callers treat as a job
                        // failure.
                        Thread.sleep(MonitorUtil.IDLE_TIMEOUT_ARCHIVE + MonitorUtil.MAX_CONNECTION_TIMEOUT_MONITOR);
                        Debug.logDebugPlus(4, 0, 119, "--- Wait completed ---");

                    // check the job status once more and if it still shows running, return an error
                    if(_aa.getArchiveJobStatus()== 1)
                    {
                        errorMsg = PkgUtil.lbl("119.301","Archive job is already running", locale);
                        Debug.logError(301, 119, "Archive job is already running");
                        return errorMsg;
                    }else
                    {
                        // The job is no longer running but the status still says EXECUTING. That
                        // stale status is updated before the new job starts.
                        _aa.updateExecutingArchiveJob();
                    }
                    } // if job_status is 1 running
                    else if(job_status == 0)
                    {
                        _aa.updateExecutingArchiveJob();
                    }
                 }

            // Null means the archive may start. A non-null value is the localized "already
            // running" message.
            return errorMsg;
        }

    /**
 * Archive job execution for services based on parameters.  Returns a String
 * describing success or the error that occurred.
 * If a com.wm.monitor.common.util.MonitorException occurs, it is thrown.
 * <br>
 * @param archiveDate    - A timestamp representing the date to use for
 *                             archiving or a null value
 * @param days - The number of days to back off to create the cutoff date.
 * @param action - Archive deletion action - either ARCHIVE or DELETE
 * @param status - Criteria for status of aged data - either
 *                               COMPLETED or COMPLETED-FAILED
 * @param batchStr - String repesenting the number of records to batch per
 *             iteration.
 * @param locale
 * @return String message describing success or failure.
 * @throws MonitorException
 */
public static final synchronized String serviceArchive(String archiveDate, String days,
            String action, String status, String batchStr, Locale locale)
    throws com.wm.monitor.common.util.MonitorException
{
    String message = null;
    String errorMsg = null;
    long cutoffDate=0;
    // resolve the archive database type; -1 means no connection
    int RuntimeAAdtbaseTyp = DbUtil.getDBTypeForAlias("Archiving");
    if (RuntimeAAdtbaseTyp == -1)
    {
        throw new com.wm.monitor.common.util.MonitorException("pm.cannotConnectArchiveDatabase");
    }
    //try to get the get the action
    if (action == null || action.equals(""))
    {
        // An empty action falls back to the stored SERVICE_ARCHIVE_ACTION value.
        action = getOperationParameter("SERVICE_ARCHIVE_ACTION");
        // if still nothing then error out
        if (action == null || action.equals(""))
        {
            errorMsg = PkgUtil.lbl("119.300", action);
            return errorMsg;
        }
    }
    // Type 4 needs exactly one of days or archiveDate. Other types reject only the case where both
    // are given.
    if (RuntimeAAdtbaseTyp == 4)
    {
        // only allow one parameter either days or archivedate.
        if (( (archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals(""))) ||
              //both emtpy not allowed
              (
          //both days and archiveDate are null
          (archiveDate == null && days == null) ||
          //both days and archiveDate are empty
          ((archiveDate != null && archiveDate.equals("")) && (days != null && days.equals(""))) )
        )
        {
            errorMsg = PkgUtil.lbl("119.300", locale);
            return errorMsg;
        }
    }else
    {
        if ((archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals("")))
        {
            errorMsg = PkgUtil.lbl("119.300", locale);
            return errorMsg;
        }
    }
    try
    {
        // Days and archiveDate are parsed in separate try blocks. Their errors use the same
        // message code, 301.
        if (days != null && !days.equals("")){
            cutoffDate = Integer.parseInt(days);
            cutoffDate = MonitorUtil.createAgedDate(cutoffDate);
        }
    }
    catch (Exception e)
    {
        errorMsg = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString(), locale);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
        return errorMsg;
    }
    try
    {
        // archiveDate, if present, replaces the cutoff computed from days.
        if (archiveDate != null && !archiveDate.equals("")) {
            Long longDate = MonitorUtil.parseDate(archiveDate);
            cutoffDate = longDate.longValue();
        }
    }
    catch (Exception e){
        errorMsg = PkgUtil.lbl("119.300", locale) + "\n" + PkgUtil.msg(301, e.toString(), locale);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
        return errorMsg;
    }
    // The database type is read a second time here. The branch below uses this newer value.
    RuntimeAAdtbaseTyp = DbUtil.getDBTypeForAlias("Archiving");
    if (RuntimeAAdtbaseTyp == -1)
    {
        throw new com.wm.monitor.common.util.MonitorException("pm.cannotConnectArchiveDatabase");
    }
    // useBatchArchive is always "false". The path is therefore chosen only by type: type 4 runs
    // the batch loop, and every other type runs the job through _aa.
    String useBatchArchive = "false";
    if(RuntimeAAdtbaseTyp != 4 && !useBatchArchive.equals("true") )
    {
        try
        {
            initializeaa();

        }
        catch (java.sql.SQLException e)
        {
            errorMsg = PkgUtil.lbl("pm.cannotConnectArchiveDatabase");
            Debug.logCritical(328,119);
            return errorMsg;
        }

        try
        {
            // translate the status criteria into status codes
            if (status != null && status.toUpperCase().equals("COMPLETED")) {
                // A COMPLETED status and a COMPLETED-FAILED status are turned into these literal
                // code lists. Any other value, including null, is replaced by the stored
                // SERVICE_STATUS_CRITERIA.
                status = "2,32776";
            } else if (status != null && status.toUpperCase().equals("COMPLETED-FAILED")) {
                status = "2,32776,4,32768";
            } else {
                status = getOperationParameter("SERVICE_STATUS_CRITERIA");
            }
            //check if archive job is still running
            if(RuntimeAAdtbaseTyp == 1){
                errorMsg = checkIfArchiveJobIsRunning(locale);
                if (errorMsg != null)
                {
                    // archive job from a previous execution is still running so don't execute. return the error.
                    return errorMsg;
                }
            }

            // Only this path translates the status. The batch path below passes status to
            // buildServiceDriverTable as given.
            _aa.serviceArchive(days,cutoffDate,action,status,batchStr);

        }
        catch (Exception e){
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
    }
    else
    {
        try
        {
            initializesa();

        }
        catch (java.sql.SQLException e)
        {
            // Unlike the _aa path, a failed connection here throws instead of returning the
            // message.
            errorMsg = PkgUtil.lbl("pm.cannotConnectServiceDatabase", locale);
            Debug.logCritical(58,119);
            throw new com.wm.monitor.common.util.MonitorException(e.toString());
        }
        BasicList cid_batch = null;
        int batch = 0;
           //empty the driver table in case any CID was left behind from a previous run
        try
        {
            // Both driver tables are emptied and committed first. Ids left behind by an
            // interrupted earlier run would otherwise join this run's batches.
            String stmt = "DELETE FROM WMSERVICE_DRIVER";
            _sa.execUpdate(1, stmt);
            stmt = "DELETE FROM WMBATCH_DRIVER";
            _sa.execUpdate(1, stmt);
            _sa.commit();
        }catch (Exception e){
            // The connection is dropped on failure, so later calls build a new one through
            // initializesa.
            _sa.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            e.printStackTrace(System.out);
            return errorMsg;
        }

        //turn the batchStr into an integer
        try{
            // An empty or non-numeric batch size leaves batch at 0. What 0 means is up to
            // getCIDBatch.
            if (batchStr != null && !batchStr.equals("")) {
                batch = Integer.parseInt(batchStr);
            }
        } catch (java.lang.NumberFormatException e){
            batch = 0;
        }

        //get list of CIDs to archive
        try
        {
            // The driver table is filled once with every id older than the cutoff that matches the
            // status. The loop then takes it in batches.
            _sa.buildServiceDriverTable(cutoffDate,status);
            cid_batch = _sa.getCIDBatch(batch);

            // Each pass commits one batch. A failure rolls back only the batch in progress, and
            // batches already committed stay archived or deleted.
            while(cid_batch.getRowCount() > 0)
            {
                _sa.buildBatchDriverTable(cid_batch);
                // Rows are copied to the archive before the matching deletes, so ARCHIVE never
                // deletes a row it has not copied in this batch.
                if(action.equals("ARCHIVE"))
                {
                    _sa.arcService();
                                        _sa.arcError();
                                        _sa.arcErrorPCID();
                                        _sa.arcActLogService();
                                        _sa.deleteService();
                                        _sa.deleteErrors();
                                        _sa.deleteErrorsPCID();
                                        _sa.deleteActLogService();
                }else if(action.equals("DELETE"))
                {
                    _sa.deleteService();
                                        _sa.deleteErrors();
                                        _sa.deleteErrorsPCID();
                                        _sa.deleteActLogService();
                }

                    // The control rows are handled after the detail rows of the same batch. For
                    // both actions the service driver table is rebuilt from the batch first.
                    if(action.equals("ARCHIVE"))
                {
                    _sa.buildServiceDriverTable(cid_batch);
                    _sa.arcServiceControl();
                    _sa.deleteServiceControl();
                }
                else if(action.equals("DELETE"))
                {
                    _sa.buildServiceDriverTable(cid_batch);
                    _sa.deleteServiceControl();
                }
                                // The driver rows for this batch are cleared before the next batch
                                // is fetched. This stops getCIDBatch from returning the same ids
                                // again.
                                _sa.deleteServiceDriverTable();
                                String stmt = "DELETE FROM WMPROCESS_DRIVER";
                _sa.execUpdate(1, stmt);
                                _sa.deleteBatchDriverTable();

                                // The next batch is fetched before the commit, in the same
                                // transaction as the cleanup.
                                cid_batch = _sa.getCIDBatch(batch);
                _sa.commit();
            }

        }
        catch (Exception e){
            _sa.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(308, e.toString(), locale);
            Debug.logError(308, 119, e.toString());
            Debug.logDebugPlus(4,308, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
        try
        {
            // This final cleanup empties the driver tables even after an empty loop, and only then
            // releases the connection.
            String stmt = "DELETE FROM WMPROCESS_DRIVER";
            _sa.execUpdate(1, stmt);
            stmt = "DELETE FROM WMSERVICE_DRIVER";
            _sa.execUpdate(1, stmt);
            _sa.deleteBatchDriverTable();
            _sa.commit();
            _sa.releaseConnection();

        }catch (Exception e)
        {
            _sa.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
    }
    //report any error recorded by the archive job
    if(RuntimeAAdtbaseTyp != 4 || useBatchArchive.equals("false"))
    {
            errorMsg = getArchiveError();
            if(errorMsg != null){
                    return errorMsg;
            }
    }
        // Any action other than "ARCHIVE" gets the delete-style success message.
        if (action != null && !(action.equals("ARCHIVE")) )
            message = PkgUtil.lbl("119.319", locale);
        else
            message = PkgUtil.lbl("119.310", locale);
    return message;
}

    /**
 * Archive job execution for Documents based on parameters.  Returns a String
 * describing success or the error that occurred.
 * If a com.wm.monitor.common.util.MonitorException occurs, it is thrown.
 * <br>
 * @param archiveDate    - A timestamp representing the date to use for
 *                             archiving or a null value
 * @param days - The number of days to back off to create the cutoff date.
 * @param action - Archive deletion action - either ARCHIVE or DELETE
 * @param batchStr - String repesenting the number of records to batch per
 *             iteration.
 * @param locale
 * @return String message describing success or failure.
 * @throws MonitorException
 */
public static final synchronized String documentArchive(String archiveDate, String days,
            String action, String batchStr, Locale locale)
    throws com.wm.monitor.common.util.MonitorException
{
    String message = null;
    String errorMsg = null;
    long cutoffDate=0;
    // resolve the archive database type; -1 means no connection
    int RuntimeAAdtbaseTyp = DbUtil.getDBTypeForAlias("Archiving");
    if (RuntimeAAdtbaseTyp == -1)
    {
        throw new com.wm.monitor.common.util.MonitorException("pm.cannotConnectArchiveDatabase");
    }
    //try to get the get the action
    if (action == null || action.equals(""))
    {
        // An empty action falls back to the stored DOCUMENT_ARCHIVE_ACTION value.
        action = getOperationParameter("DOCUMENT_ARCHIVE_ACTION");
        // if still nothing then error out
        if (action == null || action.equals(""))
        {
            errorMsg = PkgUtil.lbl("119.300", action);
            return errorMsg;
        }
    }
    // Type 4 needs exactly one of days or archiveDate. Other types reject only the case where both
    // are given.
    if (RuntimeAAdtbaseTyp == 4)
    {
        // only allow one parameter either days or archivedate.
        if (( (archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals(""))) ||
              //both emtpy not allowed
              (
          //both days and archiveDate are null
          (archiveDate == null && days == null) ||
          //both days and archiveDate are empty
          ((archiveDate != null && archiveDate.equals("")) && (days != null && days.equals(""))) )
        )
        {
            errorMsg = PkgUtil.lbl("119.300", locale);
            return errorMsg;
        }
    }else
    {
        if ((archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals("")))
        {
            errorMsg = PkgUtil.lbl("119.300", locale);
            return errorMsg;
        }
    }
    try
    {
        if (days != null && !days.equals("")){
            cutoffDate = Integer.parseInt(days);
            cutoffDate = MonitorUtil.createAgedDate(cutoffDate);
        }
    }
    catch (Exception e) {
        errorMsg = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString(), locale);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
        return errorMsg;
    }
    try
    {
        // archiveDate, if present, replaces the cutoff computed from days.
        if (archiveDate != null && !archiveDate.equals("")) {

            Long longDate = MonitorUtil.parseDate(archiveDate);
            cutoffDate = longDate.longValue();
        }
    }
    catch (Exception e)
    {
        errorMsg = PkgUtil.lbl("119.300") + "\n" + PkgUtil.msg(301, e.toString(), locale);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
        return errorMsg;
    }
    // useBatchArchive is always "false", so only type 4 reaches the batch path.
    String useBatchArchive = "false";
    if(RuntimeAAdtbaseTyp != 4 && !useBatchArchive.equals("true") )
    {
        try
        {
            initializeaa();
        }
        catch (java.sql.SQLException e)
        {
            errorMsg = PkgUtil.lbl("pm.cannotConnectArchiveDatabase", locale);
            Debug.logCritical(328,119);
            return errorMsg;
        }
        // The cutoff is logged as epoch milliseconds.
        Debug.logDebugPlus(4,315,119, new Long(cutoffDate).toString());
        try
        {
            //archive process docs

            if(RuntimeAAdtbaseTyp == 1)
            {
                // check if archive job is still running
                errorMsg = checkIfArchiveJobIsRunning(locale);
                if (errorMsg != null)
                {
                    // archive job from a previous execution is still running so don't execute. return the error.
                    return errorMsg;
                }
            }
            _aa.documentArchive(days,cutoffDate,action,batchStr);
        }
        catch (Exception e)
        {
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
    }
    else
    {
        BasicList cid_batch = null;
        int batch = 0;
        try
        {
            // An empty or non-numeric batch size leaves batch at 0.
            if (batchStr != null && !batchStr.equals("")) {
                batch = Integer.parseInt(batchStr);
            }
        } catch (java.lang.NumberFormatException e){
            batch = 0;
        }

        try
        {
            // The batch path uses two connections. _da holds the document rows and driver tables,
            // and _pa holds the control rows.
            initializeda();
        }
        catch (java.sql.SQLException e)
        {
            errorMsg = PkgUtil.lbl("pm.cannotConnectServiceDatabase", locale);
            Debug.logCritical(58,119);
            throw new com.wm.monitor.common.util.MonitorException(e.toString());
        }
        try
        {
            initializepa();
        }
        catch (java.sql.SQLException e)
        {
            // The _da connection is already open, so it is dropped before the failure is reported.
            _da.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.lbl("pm.cannotConnectDatabase", locale);
            Debug.logCritical(1,119);
            throw new com.wm.monitor.common.util.MonitorException(e.toString());
        }
        try
        {
            // WMPROCESS_DRIVER is cleared on the _pa connection and the other two driver tables on
            // _da. Each connection commits its own deletes.
            String stmt = "DELETE FROM WMPROCESS_DRIVER";
            _pa.execUpdate(1, stmt);
            stmt = "DELETE FROM WMSERVICE_DRIVER";
            _da.execUpdate(1, stmt);
            stmt = "DELETE FROM WMBATCH_DRIVER";
            _da.execUpdate(1, stmt);
            _pa.commit();
            _da.commit();
        }catch (Exception e){
            _pa.rollbackAndRemoveConnection();
            _da.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            e.printStackTrace(System.out);
            return errorMsg;
        }
        try
        {
            // Unlike the service path, no status filter is applied. Only the cutoff decides which
            // documents are taken.
            _da.buildServiceDriverTable(cutoffDate);
            cid_batch = _da.getDocIDBatch(batch);
            while(cid_batch.getRowCount() > 0)
            {
                _da.buildBatchDriverTable(cid_batch);
                // A failure in the document step rolls back both connections. Batches committed
                // earlier stay done.
                try
                {
                    if(action.equals("ARCHIVE")){
                        _da.arcDocument();
                        _da.deleteDocument();
                    } else if(action.equals("DELETE")){
                        _da.deleteDocument();
                    }
                }
                catch (Exception e){
                    _pa.rollbackAndRemoveConnection();
                    _da.rollbackAndRemoveConnection();
                    errorMsg = PkgUtil.msg(312, e.toString(), locale);
                    Debug.logError(312, 119, e.toString());
                    Debug.logDebugPlus(4,312, 119,Debug.stackTraceToString(e));
                    return errorMsg;
                }
                try
                {
                    // The batch is read back from the batch driver table. That list is what the
                    // process-side driver table is built from.
                    cid_batch = _da.retrieveBatchDriverTable();
                    _pa.buildDocumentDriverTable(cid_batch);
                    if(action.equals("ARCHIVE"))
                    {
                        _pa.arcDocumentControl();
                        _pa.deleteDocumentControl();
                    }
                    else if(action.equals("DELETE"))
                    {
                        _pa.deleteDocumentControl();
                    }
                }
                catch (Exception e)
                {
                    _da.rollbackAndRemoveConnection();
                    _pa.rollbackAndRemoveConnection();
                    errorMsg = PkgUtil.msg(313, e.toString(), locale);
                    Debug.logError(313, 119, e.toString());
                    Debug.logDebugPlus(4,313, 119,Debug.stackTraceToString(e));
                    return errorMsg;
                }
                    // The driver cleanup and the next fetch run before the commits. _pa commits
                    // before _da, so a failure between the two commits leaves only the control-row
                    // changes committed.
                    _da.deleteServiceDriverTable();
                    _pa.deleteProcessDriverTable();
                    _da.deleteBatchDriverTable();
                    cid_batch = _da.getDocIDBatch(batch);
                    _pa.commit();
                    _da.commit();
            }

            // The connections are released only after a normal end. Every failure path drops them
            // instead.
            _pa.releaseConnection();
            _da.releaseConnection();

        }
        catch (Exception e){
            // A failure here can come from the driver cleanup or from the commits inside the loop.
            _pa.rollbackAndRemoveConnection();
            _da.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
    }

    //Just in case the above method to check if the archive job is still running  failed to detect the running job
    //retrieve the results to see if there was any failure in starting the archive job. If there is any
    // return the error to the caller.
    if(RuntimeAAdtbaseTyp != 4 || useBatchArchive.equals("false") ){
        errorMsg = getArchiveError();
        if(errorMsg != null){
            return errorMsg;
        }
    }
    // Any action other than "ARCHIVE" gets the delete-style success message.
    if (action != null && !(action.equals("ARCHIVE")) )
        message = PkgUtil.lbl("119.321", locale);
    else
        message = PkgUtil.lbl("119.314",locale);
    return message;
}

     /**
 * Archive job execution for server data based on parameters
 * <br>
 * @param archiveDate    - A timestamp representing the date to use for
 *                             archiving
 * @param days   - Number of days to back off to use in creating date param.
 * @param action - Archive deletion action either ARCHIVE or DELETE
 * @param batchStr - String repesenting the number of records to batch per
 *             iteration.
 * @param locale
 * @return String message describing success or failure.
 * @throws MonitorException
 */

public static final synchronized String serverArchive(String archiveDate, String days,
            String action, String batchStr,Locale locale)
    throws com.wm.monitor.common.util.MonitorException
{
    String message = null;
    String errorMsg = null;
    long cutoffDate=0;
    // resolve the archive database type; -1 means no connection
    int RuntimeAAdtbaseType = DbUtil.getDBTypeForAlias("Archiving");
    if (RuntimeAAdtbaseType == -1)
    {
        throw new com.wm.monitor.common.util.MonitorException("pm.cannotConnectArchiveDatabase");
    }
    //try to get the get the action
    if (action == null || action.equals(""))
    {
        // An empty action falls back to the stored SERVERDATA_ARCHIVE_ACTION value.
        action = getOperationParameter("SERVERDATA_ARCHIVE_ACTION");
        // if still nothing then error out
        if (action == null || action.equals(""))
        {
            errorMsg = PkgUtil.lbl("119.300", action);
            return errorMsg;
        }
    }
    // Type 4 needs exactly one of days or archiveDate. Other types reject only the case where both
    // are given.
    if (RuntimeAAdtbaseType == 4)
    {
        // only allow one parameter either days or archivedate.
        if (( (archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals(""))) ||
              //both emtpy not allowed
              (
          //both days and archiveDate are null
          (archiveDate == null && days == null) ||
          //both days and archiveDate are empty
          ((archiveDate != null && archiveDate.equals("")) && (days != null && days.equals(""))) )
        )
        {
            errorMsg = PkgUtil.lbl("119.300", locale);
            return errorMsg;
        }
    }else
    {
        if ((archiveDate != null && !archiveDate.equals("")) && (days != null && !days.equals("")))
        {
            errorMsg = PkgUtil.lbl("119.300", locale);
            return errorMsg;
        }
    }
    try
    {
        if (days != null && !days.equals("")){
            cutoffDate = Integer.parseInt(days);
            cutoffDate = MonitorUtil.createAgedDate(cutoffDate);
        }
    }
    catch (Exception e){
        errorMsg = PkgUtil.lbl("119.300", locale) + "\n" + PkgUtil.msg(301, e.toString(), locale);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
        return errorMsg;
    }
    try
    {
        // archiveDate, if present, replaces the cutoff computed from days.
        if (archiveDate != null && !archiveDate.equals("")) {

            Long longDate = MonitorUtil.parseDate(archiveDate);
            cutoffDate = longDate.longValue();
        }
    }
    catch (Exception e){
        errorMsg = PkgUtil.lbl("119.300", locale) + "\n" + PkgUtil.msg(301, e.toString(), locale);
        Debug.logError(301, 119, e.toString());
        Debug.logDebugPlus(4,301, 119,Debug.stackTraceToString(e));
        return errorMsg;
    }
    // useBatchArchive is always "false", so only type 4 reaches the batch path.
    String useBatchArchive = "false";
    if(RuntimeAAdtbaseType != 4 && !useBatchArchive.equals("true") )
    {
        try
        {
            initializeaa();
        }
        catch (java.sql.SQLException e)
        {
            errorMsg = PkgUtil.lbl("pm.cannotConnectArchiveDatabase", locale);
            Debug.logCritical(328,119);
            return errorMsg;
        }
        try
        {
            if(RuntimeAAdtbaseType == 1)
            {
                // check the archive status table to check if an archive job from a previous run is still running
                errorMsg = checkIfArchiveJobIsRunning(locale);

                if (errorMsg != null)
                {
                    // archive job from a previous execution is still running so don't execute. return the error.
                    return errorMsg;
                }
            }
            _aa.serverArchive(days,cutoffDate,action,batchStr);
        }
        catch (Exception e){
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
    }
    else
    {
        try
        {
            initializesrva();

        }catch (java.sql.SQLException e)
        {
            errorMsg = PkgUtil.lbl("pm.cannotConnectArchiveDatabase", locale);
            Debug.logCritical(328,119);
            return errorMsg;
        }
        try
        {
            //empty the driver table in case any CID was left behind from a previous run
            String stmt = "DELETE FROM WMSERVICE_DRIVER";
            _svra.execUpdate(1, stmt);
            stmt = "DELETE FROM WMBATCH_DRIVER";
            _svra.execUpdate(1, stmt);
            _svra.commit();
        }catch (Exception e)
        {
            _svra.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            e.printStackTrace(System.out);
            return errorMsg;
        }
        Debug.logDebugPlus(4,315,119,new Long(cutoffDate).toString());

        BasicList cid_batch = null;
        int batch = 0;
        try
        {
            try{
                // This also covers a null batchStr, because parseInt(null) throws
                // NumberFormatException. Batch then falls back to 0.
                batch = Integer.parseInt(batchStr);
            } catch (java.lang.NumberFormatException e){
                batch = 0;
            }
            // On this path nothing is committed between batches. All server-data work is committed
            // once at the end, or rolled back as a whole.
            if(action.equals("ARCHIVE"))
            {
                // Sessions and errors are archived before the batch loop. They are deleted only
                // after every batch and the remaining tables have been archived.
                _svra.arcSession(cutoffDate);
                _svra.arcErrors(cutoffDate);
                _svra.buildServerDriverTableWmService();
                cid_batch = _svra.getIDBatch(batch);
                while(cid_batch.getRowCount() > 0)
                {

                    // Each batch copies trigger errors and top-level activity before deleting
                    // them. The ids are then removed from the driver table so the next getIDBatch
                    // moves on.
                    _svra.arcErrorsTriggers(cutoffDate,cid_batch);

                    _svra.arcActivityLogTopLevel(cutoffDate,cid_batch);
                    _svra.deleteErrorsTriggers(cutoffDate,cid_batch);

                    _svra.deleteActivityLogTopLevel(cutoffDate,cid_batch);
                    _svra.deleteBatchFromServiceDriverTable(cid_batch);
                    cid_batch = _svra.getIDBatch(batch);
                }

                // These tables are archived by cutoff alone, without batches, before any of the
                // matching deletes.
                _svra.arcTxIn(cutoffDate);
                _svra.arcTxOut(cutoffDate);
                _svra.arcSecurity(cutoffDate);
                _svra.deleteSession(cutoffDate);
                _svra.deleteErrors(cutoffDate);
                _svra.deleteTxIn(cutoffDate);
                _svra.deleteTxOut(cutoffDate);
                _svra.deleteSecurity(cutoffDate);
            }else if(action.equals("DELETE"))
            {
                // DELETE removes sessions and errors first. There is no copy step on this path, so
                // the order does not matter for archiving.
                _svra.deleteSession(cutoffDate);
                _svra.deleteErrors(cutoffDate);
                _svra.buildServerDriverTableWmService();
                cid_batch = _svra.getIDBatch(batch);
                while(cid_batch.getRowCount() > 0)
                {
                    _svra.deleteErrorsTriggers(cutoffDate,cid_batch);
                    _svra.deleteActivityLogTopLevel(cutoffDate,cid_batch);
                    _svra.deleteBatchFromServiceDriverTable();
                    cid_batch = _svra.getIDBatch(batch);
                }
                _svra.deleteTxIn(cutoffDate);
                _svra.deleteTxOut(cutoffDate);
                _svra.deleteSecurity(cutoffDate);
            }
        }catch (Exception e)
        {
            _svra.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(316, e.toString(), locale);
            Debug.logError(316, 119, e.toString());
            Debug.logDebugPlus(4,316, 119,Debug.stackTraceToString(e));
            return errorMsg;
        }
        try
        {
            // Only WMSERVICE_DRIVER is emptied here. The commit covers all the archive and delete
            // work above.
            String stmt = "DELETE FROM WMSERVICE_DRIVER";
            _svra.execUpdate(1, stmt);
            _svra.commit();
            _svra.releaseConnection();

        }catch (Exception e)
        {
            _svra.rollbackAndRemoveConnection();
            errorMsg = PkgUtil.msg(305, e.toString(), locale);
            Debug.logError(305, 119, e.toString());
            Debug.logDebugPlus(4,305, 119,Debug.stackTraceToString(e));

            return errorMsg;
        }
    }
    // report any error recorded by the archive job
    if(RuntimeAAdtbaseType != 4 || useBatchArchive.equals("false") )
    {
        errorMsg = getArchiveError();
        if(errorMsg != null)
        {
            return errorMsg;
        }
    }
    // Any action other than "ARCHIVE" gets the delete-style success message.
    if (action != null && !(action.equals("ARCHIVE")) )
        message = PkgUtil.lbl("119.322", locale);
    else
        message = PkgUtil.lbl("119.317",locale);
    return message;
}

    /**
     * Returns one row per archive table with its row count and oldest and newest audit time.
     * Returns null when neither audit connection could be set up.
     */
    public static final Table getArchiveInfo()
    throws com.wm.monitor.common.util.MonitorException{
        try
        {
            try{
                // Connection failures are swallowed here. A null access object just skips its part
                // of the report.
                initializePA(); //init process connection
            }catch (Exception e) {}
            try{
                initializeSA(); //init service connection
            }catch (Exception e) {}
        } catch (Exception e) {
            Debug.logCritical(328, 119);
            throw new com.wm.monitor.common.util.MonitorException(e.toString());
        }

        try {
            BasicList b = null;
            BasicList x = null;
            Table t = null;
            String stmt = null;
            int iscoreTyp = DbUtil.getDBTypeForAlias("ISCoreAudit");
            int processTyp = DbUtil.getDBTypeForAlias("ProcessAudit");
            //Get service archive
            if(_SA!=null){
                stmt = "SELECT 'SERVICE ARCHIVE' AS COMPONENT, 'WMSERVICE' AS TABLENAME, "
                       + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                       + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                       + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMSERVICE";
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'SERVICE ARCHIVE' AS COMPONENT, 'WMERROR' AS TABLENAME, "
                                   + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                   + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                   + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMERROR");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'SERVICE ARCHIVE' AS COMPONENT, 'WMSERVICEACTIVITYLOG' AS TABLENAME, "
                                   + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                   + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                   + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMSERVICEACTIVITYLOG");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'DOCUMENT ARCHIVE' AS COMPONENT, 'WMDOCUMENT' AS TABLENAME, "
                                   + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                   + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                   + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMDOCUMENT");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'SERVER ARCHIVE' AS COMPONENT, 'WMTXIN' AS TABLENAME, "
                                    + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                    + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                    + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMTXIN");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'SERVER ARCHIVE' AS COMPONENT, 'WMTXOUT' AS TABLENAME, "
                                    + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                    + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                    + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMTXOUT");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'SERVER ARCHIVE' AS COMPONENT, 'WMSESSION' AS TABLENAME, "
                                    + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                    + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                    + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMSESSION");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'SERVER ARCHIVE' AS COMPONENT, 'WMSECURITY' AS TABLENAME, "
                                    + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                    + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                    + "MAX(AUDITTIMESTAMP) AS LATEST FROM WMSECURITY");
                // GROUP BY is added for every ISCoreAudit type except 2. Each SELECT returns one
                // row anyway.
                if (iscoreTyp != 2){
                    stmt = stmt.concat(" GROUP BY 1, 2");
                }
                // UNION removes identical rows. Every row carries its own TABLENAME, so no two
                // rows are equal.
                x = _SA.getList(stmt, 0);
                t = new Table(x.getFields());
                while(x.next()) {
                    Object [] row = x.getRow();
                    t.addRow(row);
                }
            }

            // Process tables are read only when the ProcessAudit alias has a positive database
            // type.
            if(_PA!=null && processTyp > 0){ //process audit database is configured
                //Process Archive
                stmt = "SELECT 'PROCESS ARCHIVE' AS COMPONENT, 'PRA_PROCESS' AS TABLENAME, "
                       + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                       + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                       + "MAX(AUDITTIMESTAMP) AS LATEST FROM PRA_PROCESS";
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'PROCESS ARCHIVE' AS COMPONENT, 'PRA_PROCESS_STEP' AS TABLENAME, "
                                   + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                   + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                   + "MAX(AUDITTIMESTAMP) AS LATEST FROM PRA_PROCESS_STEP");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'PROCESS ARCHIVE' AS COMPONENT, 'PRA_PROCESS_CUSTOM' AS TABLENAME, "
                                   + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                   + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                   + "MAX(AUDITTIMESTAMP) AS LATEST FROM PRA_PROCESS_CUSTOM");
                stmt = stmt.concat(" UNION ");
                stmt = stmt.concat("SELECT 'PROCESS ARCHIVE' AS COMPONENT, 'PRA_STEP_TRANSITION' AS TABLENAME, "
                                   + "COUNT(AUDITTIMESTAMP) AS COUNTROWS, "
                                   + "MIN(AUDITTIMESTAMP) AS EARLIEST, "
                                   + "MAX(AUDITTIMESTAMP) AS LATEST FROM PRA_STEP_TRANSITION");

                if (processTyp != 2){
                    stmt = stmt.concat(" GROUP BY 1, 2");
                }
                b = _PA.getList(stmt, 0);
                // The result columns come from whichever query runs first. Both queries have the
                // same five columns.
                if (t==null) t = new Table(b.getFields());
                while(b.next()) {
                    Object [] row = b.getRow();
                    t.addRow(row);
                }
            }
            return t;
        }catch (Exception e){
            throw new com.wm.monitor.common.util.MonitorException(e);
        }
    }
    /**
* Retrieves the archive results for the given date and returns a BasicList
* object.
* <br>
* @return a BasicList object containing the data retrieved
* @exception MonitorException
*/
public static final
BasicList getArchiveResults(long cutoffDate)
    throws com.wm.monitor.common.util.MonitorException
{
    try
    {
      initializeaa();
    }
    catch (java.sql.SQLException e)
    {
        Debug.logCritical(328,119);
        throw new com.wm.monitor.common.util.MonitorException(e.toString());
    }

    try{
        // The rows for the given cutoff are read on the archive connection.
        BasicList b =  _aa.getArchiveResults(cutoffDate);
        return b;
    }catch (Exception e){
        throw new com.wm.monitor.common.util.MonitorException(e);
    }
}


/**
 * Returns the first stored value for the code under operation 'MONITOR_ARCHIVE'. Returns null when
 * no row exists.
 */
public static final
String getOperationParameter(String parameterCode)
    throws com.wm.monitor.common.util.MonitorException
{
    BasicList b = null;
    String result = null;
    try
    {
      initializeaa();
    }
    catch (java.sql.SQLException e)
    {
        Debug.logCritical(328,119);
        throw new com.wm.monitor.common.util.MonitorException(e.toString());
    }

    try{
    String stmt = "select parameter_value from OPERATION_PARAMETER "
                      +" where parameter_cd = '" + parameterCode
                      + "' and operation_cd = 'MONITOR_ARCHIVE'";
    b = _aa.getList(stmt, 0);
    if(b != null && b.next())
    {
        Object [] row = b.getRow();
        result = (String) row[0];
        b = null;
    }
    return result;
    }catch (Exception e){
        throw new com.wm.monitor.common.util.MonitorException(e);
    }
}


/**
     * Update settings choice info.
     *
     * @param values the new values.
     */
    public static final String
    updateOperationMgmtParameters(IData values)
        throws com.wm.monitor.common.util.MonitorException
    {
        // The message starts with the 119.326 label, and one line is added for each parameter that
        // is written.
        String message = PkgUtil.lbl("119.326");
        StringBuffer m = new StringBuffer(message);
        try{
            initializeaa();
        } catch (java.sql.SQLException e) {
            message = PkgUtil.lbl("pm.cannotConnectArchiveDatabase");
            Debug.logCritical(328,119);
            return message;
        }
        try{
        String[] keys = ValuesEmulator.getKeys(values);

        if (keys != null) {
            for(int i=0; i < keys.length; i++){
                try{
                // Keys that are not validOperations names are skipped. Because of this, only enum
                // names are ever placed into the SQL text below.
                validOperations.valueOf(keys[i]);
                }
                catch (java.lang.IllegalArgumentException exe){
                    continue;
                }
                String v = ValuesEmulator.getString(values, keys[i]);


                // An empty value, "-" or any case of "null" is not written as a value. "null" is
                // handled by the NULL update below.
                if (v == null || "".equals(v) || "-".equals(v) ||v.equalsIgnoreCase("null")) {
                }
                else {
                    String stmt = "UPDATE OPERATION_PARAMETER SET "
                                      + "PARAMETER_VALUE = ? "
                                      + "WHERE " + "PARAMETER_CD='"
                                      + keys[i] + "'";
                    m.append("\n");
                    m.append(PkgUtil.msg(327, new String[] { keys[i], v }));

                    // bind the value so it cannot alter the statement
                    PreparedStatement pstmt = new ISPreparedStatement(_aa.getDataSource(), stmt);
                    try {
                        pstmt.setString(1, v);
                        _aa.execUpdate(pstmt);
                    } finally {
                        pstmt.close();
                    }
                    Debug.logDebugPlus(4,
                                       768, 120,
                                       stmt);
                }
                // Any case of "null" stores SQL NULL instead of the text.
                if ((v!=null) && (v.equalsIgnoreCase("null"))) {
                    
                    String stmt = "UPDATE OPERATION_PARAMETER SET "
                                      + "PARAMETER_VALUE=NULL "
                                      + " WHERE " + "PARAMETER_CD='"
                                      + keys[i] + "'";
                    m.append("\n");
                    m.append(PkgUtil.msg(327, new String[] { keys[i], v }));

                    _aa.execUpdate(stmt);
                    Debug.logDebugPlus(4,
                                       768, 120,
                                       stmt);
                }
            }
        }
        message = m.toString();
        return message;
        } catch (Exception e)
        {
            throw new com.wm.monitor.common.util.MonitorException(e);
        }
    }

    /**
     * Shared static access objects. Each is replaced by its initialize method and keeps its last
     * value when construction fails with a QueryGenerationException.
     */
    public static ArchiveAccess _aa = null;
    public static ArcProcessAccess _pa = null;
    public static ArcServiceAccess _sa = null;
    public static ArcServerAccess _svra = null;
    public static ArcDocumentAccess _da = null;
    public static ArcService4Access _sa4x = null;
    public static ProcessAccess _PA = null;
    public static ServiceAccess _SA = null;
    public static final String ACT_ARCDELETE = "ARCHIVE";
    public static final String ACT_DELETE = "DELETE";

    /**
     * A SQLException is logged and rethrown. A QueryGenerationException is only logged, so callers
     * go on with the previous _aa.
     */
    public static void initializeaa() throws java.sql.SQLException
    {
        try
        {
            _aa = new ArchiveAccess();
        }
        catch (QueryGenerationException e)
        {
            Debug.logCritical(328,119);
        }
        catch (java.sql.SQLException e)
        {
            Debug.logCritical(328,119,e.toString());
            throw e;
        }
    }
    /**
     * Assigns _PA, which getArchiveInfo uses for the process audit tables.
     */
    public static void initializePA() throws java.sql.SQLException {
        try {
            _PA = new ProcessAccess();
        } catch (QueryGenerationException e) {
            Debug.logCritical(771, 120);
        } catch (Exception e) {
            Debug.logCritical(771, 120, e.toString());
            throw e;
        }
    }
    public static void initializeSA() throws java.sql.SQLException {
        try {
            _SA = new ServiceAccess();
        } catch (QueryGenerationException e) {
            Debug.logCritical(772, 120);
        } catch (Exception e) {
            Debug.logCritical(772, 120, e.toString());
            throw e;
        }
    }
    public static void initializepa() throws java.sql.SQLException
    {
        try
        {
            _pa = new ArcProcessAccess();
        }
        catch (QueryGenerationException e)
        {
            Debug.logCritical(771,120);
        }
        catch (java.sql.SQLException e)
        {
            Debug.logCritical(771,120,e.toString());
            throw e;
        }
    }
    public static void initializesa() throws java.sql.SQLException
    {
        try
        {
            _sa = new ArcServiceAccess();
        }
        catch (QueryGenerationException e)
        {
            Debug.logCritical(772,120);
        }
        catch (java.sql.SQLException e)
        {
            Debug.logCritical(772,120,e.toString());
            throw e;
        }

    }
    /**
     * Assigns _svra for the server-data batch path.
     */
    public static void initializesrva() throws java.sql.SQLException
    {
        try
        {
            _svra = new ArcServerAccess();
        }
        catch (QueryGenerationException e)
        {
            Debug.logCritical(773,120);
        }
        catch (java.sql.SQLException e)
        {
          Debug.logCritical(773,120,e.toString());
          throw e;
    }
    }
    /**
     * Assigns _da for the document batch path.
     */
    public static void initializeda() throws java.sql.SQLException
    {
        try
        {
            _da = new ArcDocumentAccess();
        }
        catch (QueryGenerationException e)
        {
            Debug.logCritical(774,120);
        }
        catch (java.sql.SQLException e)
        {
            Debug.logCritical(774,120,e.toString());
            throw e;
        }
    }
    public static void initializeacta() throws java.sql.SQLException
    {
        try
        {
            _sa4x = new ArcService4Access();
        }
        catch (QueryGenerationException e)
        {
            Debug.logCritical(775,120);
        }
        catch (java.sql.SQLException e)
        {
            Debug.logCritical(775,120,e.toString());
            throw e;
        }
    }

/***
 * get Archive status information from database
 * return BasicList
 *
 */
public static final
BasicList getArchiveStatus()
throws com.wm.monitor.common.util.MonitorException
{
    // A connection failure here is not logged, only turned into a MonitorException.
    try
    {
      initializeaa();
    }
    catch (java.sql.SQLException e)
    {
        throw new com.wm.monitor.common.util.MonitorException(e.toString());
    }

    try{
        BasicList b =  _aa.getArchiveStatus();
        return b;
    }catch (Exception e){
        throw new com.wm.monitor.common.util.MonitorException(e);
    }
}

/***
 * get Archive status information from database
 * This would kick in if status is ERROR
 * return ErrorString
 *
 */
public static final
String getArchiveError()
throws com.wm.monitor.common.util.MonitorException
{
    //get the archive status
    BasicList b = null;
    try
    {
        // Any failure reading the status is printed and treated as "no error".
        b = getArchiveStatus();
    }
    catch (Exception e){
        System.err.println("Could not retrieve archive status: " + e.getMessage());
        e.printStackTrace();
        //do nothing except just continue.
        return null;
    }
    //first archive_status field value
    String result = "";
    // Column 0 of the first status row is the operation status. With no rows, result stays empty,
    // which counts as no error.
    if(b != null && b.next())
    {
        Object [] row = b.getRow();
        result = (String) row[0];
        b = null;
    }
    //if status is not Error, just exit. otherwise look up the error message
    if (!result.equals("ERROR")){
        return null;
    }
    //status shows error, lets get the log data
    try{
        b = _aa.getArchiveError();
        // Column 4 of the first error row is returned as the message text.
        if (b == null || !b.next()) { return null; }
        //if we got here, we have some errors, return them.
        Object [] logrow = b.getRow();
        String message = (String) logrow[4];
        return message;
    }catch (Exception e){
        throw new com.wm.monitor.common.util.MonitorException(e);
    }
}

/***
 * Set the archive operation status to ERROR
 * return a message describing the update
 *
 */
public static final
String updateArchiveStatus(IData values) throws com.wm.monitor.common.util.MonitorException
{
    String message = PkgUtil.lbl("119.326");
    StringBuffer m = new StringBuffer(message);
    try
        {
        initializeaa();
    } catch (java.sql.SQLException e) {
        message = PkgUtil.lbl("pm.cannotConnectArchiveDatabase");
        Debug.logCritical(328,119);
        return message;
    }
    PreparedStatement pstmt = null;
    try{
        java.util.Date t = new java.util.Date();
        java.sql.Timestamp  cur_date = new java.sql.Timestamp(t.getTime());
        // Marks the single MONITOR_ARCHIVE control row as ERROR and stamps it with the current
        // time. getArchiveErrorLog then lists only entries from that time on.
        String stmt = "UPDATE OPERATION_CONTROL  "
                          + "SET " + "operation_status ='ERROR', " + "update_date = ? "
                          + "WHERE operation_cd = 'MONITOR_ARCHIVE' AND operation_name = 'MONITOR_ARCHIVE'";

        pstmt = new ISPreparedStatement(_aa.getDataSource(), stmt);
        pstmt.setTimestamp(1,cur_date);
        _aa.execUpdate(pstmt);
        m.append("\n");
        m.append(PkgUtil.msg(327, new String[] { "OPERATION_STATUS", "ERROR"}));
        Debug.logDebugPlus(4, 768, 120, stmt);
        message = m.toString();
    } catch (Exception e) {
       throw new com.wm.monitor.common.util.MonitorException(e);
    }finally
    {
        if (pstmt != null)
        {
            try
            {
                pstmt.close();
            }
            catch (SQLException se)
            {
               se.printStackTrace();
            }
        }
    }
    return message;
}

/***
 * get Archive information about current activity
 * return a basic list containing information
 */

public static final
BasicList getArchiveStatusInfo()
throws com.wm.monitor.common.util.MonitorException
{
    BasicList b = null;
    try
    {
      initializeaa();
    }
    catch (java.sql.SQLException e)
    {
        Debug.logCritical(328,119);
        throw new com.wm.monitor.common.util.MonitorException(e.toString());
    }

    try{
    // Returns the status and the last update time of the MONITOR_ARCHIVE control row.
    String stmt = "select c.operation_status, c.update_date"
                      +" from operation_control c "
                      + "where  c.operation_name = 'MONITOR_ARCHIVE' and c.operation_cd = 'MONITOR_ARCHIVE'";
     b =  _aa.getList(stmt, 0);
        return b;
    }catch (Exception e){
        throw new com.wm.monitor.common.util.MonitorException(e);
    }
}

/***
 * get the archive error log entries recorded since the last status update
 * return a basic list containing information
 */

public static final
BasicList getArchiveErrorLog()
throws com.wm.monitor.common.util.MonitorException
{
    BasicList b = null;
    try
    {
      initializeaa();
    }
    catch (java.sql.SQLException e)
    {
        Debug.logCritical(328,119);
        throw new com.wm.monitor.common.util.MonitorException(e.toString());
    }

    try{
    // Lists only entries logged at or after the control row's update_date that have a return
    // status above 0. They are sorted newest id first.
    String stmt = "select l.log_id, l.procedure_name, l.event_text,l.ctrl_insert_dt"
                      +" from operation_log l, operation_control c "
                      + "where l.ctrl_insert_dt >= c.update_date and "
                      + "c.operation_name = 'MONITOR_ARCHIVE' and "
                      + "c.operation_cd = 'MONITOR_ARCHIVE' and l.rtn_status_cd > 0 "
                      + "ORDER BY l.LOG_ID DESC, l.CTRL_INSERT_DT DESC";
    b = _aa.getList(stmt, 0);
        return b;
    }catch (Exception e){
        throw new com.wm.monitor.common.util.MonitorException(e);
    }

}
}
