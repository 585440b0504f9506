package com.wm.monitor.app;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.ImageUtil;
import com.wm.util.Table;
import com.wm.util.Values;

/**
 * Static facade that reads a model's steps, transitions and step names through one shared, lazily
 * created ProcessAccess.
 */
public class ModelSteps
        implements Constants, TableConstants {

    /**
     * Database access for process data.
     */
    public static ProcessAccess _pa = null;

    /**
     * Creates a database connection instance on demand.
     */
    public static void initialize() {
        if (_pa == null) {
            _pa = new ProcessAccess();
        }
    }

    /**
     * Returns all known steps of a model as table.
     *
     * @param modelID     key of this model
     * @param modelVersion versionnumber of the model searched
     * @return The table with the result set
     * @throws MonitorException which wraps an Exception
     * @throws MonitorException which wraps a NullPointerException
     */
    public static final Table getModelSteps(String modelID, int modelVersion)
            throws MonitorException {

        try {
            initialize();

        } catch (Exception ex) {
            Debug.logCritical(1, 119);
            throw new MonitorException(ex.toString());
        }
        Table nodeTable = null;
        try {
            BasicList steps = null;
            // A version of 0 or less selects the overload without a version, so 0 cannot be used
            // to request a specific version.
            if (modelVersion > 0) {
                steps = _pa.getStepsInProcess(modelID, modelVersion);
            } else {
                steps = _pa.getStepsInProcess(modelID);
            }
            Debug.logDebugPlus(4, 123, 119,
                    modelID, steps);
            // No steps yields null, not an empty table, so callers must check for null.
            if (steps == null || steps.getRowCount() <= 0) {
                return nodeTable;
            }
            nodeTable = new Table(steps.getFields());
            while (steps.next()) {
                nodeTable.addRow(steps.getRow());
            }
            // Each row is rewritten in place: the numeric TYPE becomes a localized label and ICON
            // becomes an image URL or null.
            for (int i = 0; i < nodeTable.getRowCount(); i++) {
                Values valueRow = nodeTable.getRow(i);
                String type = valueRow.getString("TYPE");
                // TYPE must hold an integer string; a null or non-numeric value throws and is
                // rethrown below as MonitorException with message 4.
                int intType = Integer.parseInt(type);
                // This default covers type 1 and any code the switch does not list, so an unknown
                // code such as 99 is also shown as a task.
                String realType = PkgUtil.lbl("pm.task");
                switch (intType) {
                    case 2: // process
                        realType = PkgUtil.lbl("pm.process");
                        break;
                    case 3: // subprocess
                        realType = PkgUtil.lbl("pm.subprocess");
                        break;
                    case 4: // group
                        realType = PkgUtil.lbl("pm.group");
                        break;
                    case 5: // text
                        realType = PkgUtil.lbl("pm.text");
                        break;
                    case 6: // note
                        realType = PkgUtil.lbl("pm.note");
                        break;
                    case 7: // workflow

                        realType = PkgUtil.lbl("pm.workflow");
                        break;

                    case 8: // external task

                        realType = PkgUtil.lbl("pm.externalTask");
                        break;
                    case 9: // Start inline

                        realType = PkgUtil.lbl("pm.startInline");
                        break;
                    case 10: // Stop inline

                        realType = PkgUtil.lbl("pm.stopInline");
                        break;
                    case 11: // Note Node

                        realType = PkgUtil.lbl("pm.noteNode");
                        break;
                    case 40: // Gateway

                        realType = PkgUtil.lbl("pm.gateway");
                        break;
                    case 12: // Boundary Timer Event
                        realType = PkgUtil.lbl("pm.boundaryTimerEvent");
                        break;
                    case 13: // Container
                        realType = PkgUtil.lbl("pm.container");
                        break;
                    case 14: // Call Activity
                        realType = PkgUtil.lbl("pm.callActivity");
                        break;
                    case 33: // Rule Task
                        realType = PkgUtil.lbl("pm.ruleTask");
                        break;
                    case 30: // Service Task
                        realType = PkgUtil.lbl("pm.serviceTask");
                        break;
                    case 31: // User Task
                        realType = PkgUtil.lbl("pm.userTask");
                        break;
                    case 32: // Manual Task
                        realType = PkgUtil.lbl("pm.manualTask");
                        break;
                    case 35: // Receive Task
                        realType = PkgUtil.lbl("pm.receiveTask");
                        break;
                    case 34: // Send Task
                        realType = PkgUtil.lbl("pm.sendTask");
                        break;
                    case 50: // Start Event
                        realType = PkgUtil.lbl("pm.startEvent");
                        break;
                    case 80: // Intermediate Event
                        realType = PkgUtil.lbl("pm.intEvent");
                        break;
                    case 110: // End Event
                        realType = PkgUtil.lbl("pm.endEvent");
                        break;
                }
                // From here on TYPE holds a label, not a code, so the icon check below relies on
                // intType.
                valueRow.put("TYPE", realType);

                // ICON must be a byte array or null here; any other type makes the cast fail.
                byte[] nodeBytes = (byte[]) valueRow.get("ICON");
                if (nodeBytes != null && (intType == 1 || intType == 7 || intType == 8)) {
                    // icons are only saved for task, workflow and external task nodes
                    String url = ImageUtil.saveNodeImage(nodeBytes, "gif");
                    valueRow.put("ICON", url);
                } else {
                    // All other cases, including task nodes with no stored bytes, get null, so
                    // ICON never keeps raw bytes.
                    valueRow.put("ICON", null);
                }
                // Writes the changed row back at the same index it was read from.
                nodeTable.updateRow(i, valueRow);
            } // for
        }
        catch (Exception e) {
            Debug.logError(4, 119, e.toString());
            Debug.logDebugPlus(4, 4,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(4, e.toString()));
        }
        return nodeTable;
    }

    /**
     * Returns all known transitions of a model as Table.
     *
     * @param modelID      key of this model
     * @param modelVersion versionnumber of the model searched
     * @return The table with the result set
     * @throws MonitorException which wraps an Exception
     * @throws MonitorException which wraps a NullPointerException
     */

    public static final Table getModelTransitions(String modelID, int modelVersion)
            throws MonitorException {
        try {
            initialize();
        } catch (Exception ex) {
            Debug.logCritical(1, 119);
            throw new MonitorException(ex.toString());
        }
        try {
            BasicList bl = null;
            if (modelVersion > 0) {
                bl = _pa.getStepTransitionDefinitions(modelID, modelVersion);
            } else {
                bl = _pa.getStepTransitionDefinitions(modelID);
            }
            Debug.logDebugPlus(4, 121, 119, modelID,
                    bl);
            // A query with no rows still gives a table with the list's columns, unlike
            // getModelSteps, which returns null.
            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
            return t;
        } catch (Exception e) {
            Debug.logError(911,
                    119, e.toString());
            Debug.logDebugPlus(4, 911,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(911, e.toString()));
        }
    }

    /**
     * Returns the step IDs and names of a model as table.
     *
     * @param modelID     key of this model
     * @param modelVersion versionnumber of the model searched
     * @return The table with the result set
     * @throws MonitorException which wraps an Exception
     * @throws MonitorException which wraps a NullPointerException
     */
    public static final Table getStepIDNames(String modelID, int modelVersion)
            throws MonitorException {
        try {
            initialize();

        } catch (Exception ex) {
            Debug.logCritical(1, 119);
            throw new MonitorException(ex.toString());
        }
        try {
            BasicList bl = null;
            if (modelVersion > 0) {
                bl = _pa.getStepIDName(modelID, modelVersion);
            } else {
                bl = _pa.getStepIDName(modelID);
            }
            Debug.logDebugPlus(4, 124, 119, bl,
                    modelID);

            Table t = new Table(bl.getFields());
            while (bl.next()) {
                t.addRow(bl.getRow());
            }
            return t;
        } catch (Exception e) {
            // The model ID is logged with the error so the failing lookup can be identified.
            Debug.logError(914, 119, modelID,
                    e.toString());

            Debug.logDebugPlus(4, 914,
                    119, Debug.stackTraceToString(e));
            throw new MonitorException(e, PkgUtil.msg(914, e.toString()));
        }
    }

}
