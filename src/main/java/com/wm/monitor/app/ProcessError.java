package com.wm.monitor.app;

import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessErrorAccess;

import java.sql.SQLException;

/**
 * Static wrapper that turns SQLException from ProcessErrorAccess into MonitorException.
 */
public class ProcessError implements Constants {

    /**
     * Chosen once when the class loads; changing the property later has no effect on this
     * instance.
     */
    private static ProcessErrorAccess _ea = null;

    static {
        boolean useNewAuditSchema = false;
        String useNewSchema = MonitorUtil.getMonitorProperty("wm.monitor.useNewProcessAuditSchema");
        // An unset or empty property, or one starting with "true", selects "ProcessAudit";
        // startsWith is case-sensitive, so "TRUE" or "false" use the default constructor.
        if ((useNewSchema == null) || (useNewSchema.equals("")) || (useNewSchema.startsWith("true"))) {
            useNewAuditSchema = true;
        }

        if (!useNewAuditSchema) {
            _ea = new ProcessErrorAccess();
        } else {
            _ea = new ProcessErrorAccess("ProcessAudit");
        }
    }

    /**
     * Get a list of process errors for the process instance given by instanceId.
     *
     * @param instanceId The full ID for the instance.
     * @return BasicList   The list of process errors.
     * @throws MonitorException wraps any SQLException.
     */
    public static BasicList getByInstanceID(String instanceId)
            throws MonitorException {
        try {
            return _ea.getByInstanceID(instanceId);
        } catch (SQLException e) {
            throw new MonitorException(e);
        }
    }

    // Return process step errors for the step with the given step id
    public static BasicList getStepErrors(String instanceId, int instanceIter,
                                          String stepId, int stepIter)
            throws MonitorException {
        try {
            return _ea.getStepErrors(instanceId, instanceIter, stepId, stepIter);
        } catch (SQLException e) {
            throw new MonitorException(e);
        }
    }
}
