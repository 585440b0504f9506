package com.wm.monitor.app;

import com.wm.app.b2b.server.User;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.util.Table;

import java.sql.SQLException;

/**
 * Static facade over one shared ProcessAccess for reading model enabled states and logical servers
 * and for setting the enabled flag.
 */
public class ModelControl implements Constants, TableConstants {

    /**
     * Database access for process data.
     */
    public static ProcessAccess _pa = null;

    /**
     * Creates a database connection instance on demand.
     */
    public static void initialize() {
        // Created only on the first call; every later call in any method of this class reuses the
        // same instance.
        if (_pa == null) {
            _pa = new ProcessAccess();
        }
    }

    /**
     * Retrieves the process related information from the Process/Audit database
     * on enabled status.
     *
     * @param user related information
     * @return information which indicates whether a model is enabled or not
     * @throws MonitorException which wraps a Exception
     */
    public static Table isModelEnabled(User user)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception ex) {
            Debug.logCritical(1, 119);
            // Only the text of the construction failure is kept in the MonitorException.
            throw new MonitorException(ex.toString());
        }

        // The column order is fixed here, so rows from getEnabledStatuses are added positionally
        // and must supply these four values in this order.
        Table t = new Table(new String[]{"processLabel", "modelID",
                "enabled", "modelVersion"});

        try {
            BasicList bl = _pa.getEnabledStatuses();
            // Rows whose PROCESSKEY falls outside the user's "modelFilter" setting are dropped
            // before any row is copied.
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
        } catch (Exception e) {
            Debug.logError(916, 119, e.toString());
            Debug.logDebugPlus(4, 916,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(916, e.toString()));
        }
        return t;
    }

    /**
     * Refreshes the model names via DbUtil.refreshProcessLabels().
     */
    public static void refreshModelNames() {
        DbUtil.refreshProcessLabels();
    }

    /**
     * Creates the Table with the logical servers of a given model.
     *
     * @param modelID of the Servers to be delivered
     * @return t/null, The Table with the data.
     * @throws MonitorException if the database access cannot be initialized
     */
    public static Table getProcessLogicalServers(String modelID)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception ex) {
            Debug.logCritical(1, 119);
            throw new MonitorException(ex.toString());
        }
        try {
            BasicList bl = _pa.getLogicalServers(modelID);
            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
            return t;
        } catch (Exception e) {
            // Unlike the other methods, a query failure here is only logged, and the caller
            // receives null rather than an exception.
            Debug.logError(0, 119, Debug.stackTraceToString(e));
        }
        return null;
    }

    /**
     * Updates the ENABLED-Status of the given model.
     *
     * @param modelID The ID of the Model to update.
     * @param status  The state to set.
     * @throws MonitorException which wraps an SQLException or an initialization error.
     */
    public static void updateEnabledStatus(String modelID, int status)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception ex) {
            Debug.logCritical(1, 119);
            throw new MonitorException(ex.toString());
        }
        // single quotes are doubled so the ID stays inside the SQL literal
        String sql = "UPDATE WMPROCESSDEFINITION SET ENABLED=" +
                status +
                " WHERE PROCESSKEY='" +
                (modelID == null ? null : modelID.replace("'", "''")) +
                "'";
        try {
            // Only SQLException is logged and wrapped with message 9; other runtime exceptions
            // from the update pass through unwrapped.
            _pa.execUpdate(sql);
        } catch (SQLException e) {
            Debug.logCritical(9, 119,
                    e.toString());
            Debug.logDebugPlus(4, 9,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(9, e.toString()));
        }
    }
}
