/*
 * Reads step custom data and step activity logs for an instance through a shared ProcessAccess
 * that is created on first use, and copies the rows into Table results. Each public query calls
 * initialize, then queries _pa, logs through Debug, and wraps any failure in a MonitorException.
 * The Locale overload also walks the instances returned by InstanceUtil.getNestedSubProcInstances
 * and flattens every row into fixed string columns. The activity-log query sorts rows by
 * AUDITTIMESTAMP and refills STEPLABEL from Instance.getStepNames.
 */
package com.wm.imonitor.app;

import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.util.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class InstanceSteps implements Constants, TableConstants {

    /**
     * Created by initialize and reused by every query in this class; because it is public and
     * static, other code can replace it for all callers.
     */
    public static ProcessAccess _pa = null;
    public static ServiceAccess _sa = null;

    /**
     * Creates _pa only when it is null, so repeated calls keep the same instance.
     */
    public static void initialize() {
        if (_pa == null) {
            _pa = new ProcessAccess();
        }
    }

    /**
     * Creates the shared ServiceAccess once; later calls keep the existing one.
     */
    public static void initializeSA() {
        if (_sa == null) {
            _sa = new ServiceAccess();
        }
    }

    /**
     * Returns a table of step custom data.
     * 
     * @param instanceID
     *            the instance id
     * @param iteration
     *            the instance iteration
     * @param stepID
     *            the step id
     * @param stepIteration
     *            the step iteration
     * @return the table containing the custom data
     */
    static public Table getStepCustomData(String instanceID, int iteration, String stepID, int stepIteration) throws MonitorException {
        // step 1: initialize
        try {
            // A failure here is logged as critical and rethrown as a MonitorException that carries
            // only the exception's text, not its cause.
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {

            BasicList bl = _pa.getStepCustomData(instanceID, iteration, stepID, stepIteration);
            Debug.logDebugPlus(4, 111, 119, new String[]{instanceID, stepID});
            Debug.logDebugPlus(4, 112, 119, bl);
            // t stays null when the query returns no rows, so callers must handle a null Table
            // rather than an empty one.
            Table t = null;
            if (bl.getRowCount() > 0) {
                // Columns mirror the BasicList fields as returned, and rows are copied unchanged.
                t = new Table(bl.getFields());
                while (bl.next()) {
                    t.addRow(bl.getRow());
                }
            }
            return t;

        } catch (Exception e) {
            Debug.logError(906, 119, e.toString());
            Debug.logDebugPlus(4, 906, 119, Debug.stackTraceToString(e));
            // Any failure in the query or the copy, including a null bl, is logged and rethrown
            // wrapping the original exception.
            throw new MonitorException(e);
        }
    }

    /**
     * Returns a table of step custom data.
     * 
     * @param instanceID
     *            the instance id
     * @param iteration
     *            the instance iteration
     * @param stepID
     *            the step id
     * @param stepIteration
     *            the step iteration
     * @param stepLoopIteraion
     *            the step's loop iteration
     * @param locale
     *            the user's locale
     * @return the table containing the custom data
     */
    static public Table getStepCustomData(String instanceID, int iteration, String stepID, int stepIteration, int stepLoopIteraion, Locale locale) throws MonitorException {
        // step 1: initialize
        try {
            initialize();
        } catch (Exception e) {
            Debug.logCritical(1, 119);
            throw new MonitorException(e.toString());
        }
        try {
            // Fixed output schema: every row is built as twelve strings in this order, so the tr
            // indexes below must stay in step with it.
            String[] cols = {"STEPID", "STEPLABEL", "INSTANCEITERATION", "STEPITERATION", "LOOPITERATION", "DOCUMENTNAME", "FIELDNAME", "STRINGVALUE", "NUMBERVALUE", "DATEVALUE", "INPUTFIELD", "INSTANCEID"};
            // Unlike the four-argument overload, this always returns a Table, which is empty if no
            // instance yields rows.
            Table t = new Table(cols);

            Collection<String> instances = new ArrayList<String>();
            instances.add(instanceID);
            // The list is seeded with the requested instance and passed to the helper, and its
            // returned collection is iterated; each id is queried with the same iteration, step
            // and loop values.
            instances = InstanceUtil.getNestedSubProcInstances(instanceID, instances);

            for (String iid : instances) {
                BasicList bl = _pa.getStepCustomData(iid, iteration, stepID, stepIteration, stepLoopIteraion);
                Debug.logDebugPlus(4, 111, 119, new String[]{iid, stepID});
                Debug.logDebugPlus(4, 112, 119, bl);

                if (bl.getRowCount() > 0) {
                    while (bl.next()) {
                        Object[] row = bl.getRow();
                        String stepId = (String) row[bl.getIndex("STEPID")];
                        String stepName = (String) row[bl.getIndex("STEPLABEL")];
                        // Concatenating with an empty string turns the numeric columns into text,
                        // and a null value becomes the string "null".
                        String iiter = "" + row[bl.getIndex("INSTANCEITERATION")];
                        String siter = "" + row[bl.getIndex("STEPITERATION")];
                        String loopiter = "" + row[bl.getIndex("LOOPITERATION")];
                        String docname = (String) row[bl.getIndex("DOCUMENTNAME")];
                        String fldname = (String) row[bl.getIndex("FIELDNAME")];
                        String strgval = (String) row[bl.getIndex("STRINGVALUE")];
                        // Assumes NUMBERVALUE is a Float or null; another type throws and
                        // the whole call fails with MonitorException.
                        String numval = row[bl.getIndex("NUMBERVALUE")] == null ? null : ((Float) row[bl.getIndex("NUMBERVALUE")]).toString();
                        String dateval = (String) row[bl.getIndex("DATEVALUE")];

                        // Display precedence is DATEVALUE first, then STRINGVALUE, then the
                        // numeric text; for example, a string of null, a number of 2.5 and a date
                        // of null puts 2.5 in the STRINGVALUE column while NUMBERVALUE also shows
                        // 2.5.
                        if (dateval != null)
                            strgval = dateval;
                        else if (strgval == null)
                            strgval = numval;

                        // INPUTFIELD is cast to Integer, so a null or non-Integer value throws and
                        // fails the whole call; 1 maps to Input and any other value to Output.
                        String inputValue = ((Integer) row[bl.getIndex("INPUTFIELD")]).toString();
                        String[] tr = new String[cols.length];
                        tr[0] = stepId;
                        tr[1] = stepName;
                        tr[2] = iiter;
                        tr[3] = siter;
                        tr[4] = loopiter;
                        tr[5] = docname;
                        tr[6] = fldname;
                        tr[7] = strgval;
                        tr[8] = numval;
                        tr[9] = dateval;
                        if (inputValue.equals("1"))
                            tr[10] = "Input";
                        else
                            tr[10] = "Output";
                        // Tagging each row with its own instance id lets callers tell rows from
                        // nested sub-process instances apart.
                        tr[11] = iid;
                        t.addRow(tr);
                    }
                }
            }

            return t;

        } catch (Exception e) {
            Debug.logError(906, 119, e.toString());
            Debug.logDebugPlus(4, 906, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        }
    }

    /**
     * Returns a list of step activity logs, sorted by audit timestamp.
     * 
     * @return Table containing activity logs for the specified step, or null if
     *         none were found.
     */
    static public Table getStepActivityLogs(String instanceID, int instanceIteration, String stepID, int stepIteration) throws MonitorException {
        // Stays null when the log query returns null or no rows.
        Table t = null;
        try {
            // Unlike the other methods, an initialize failure is not logged as critical here; it
            // falls into the same catch as query errors.
            initialize();
            // Step names are fetched once per call; a step id missing from the map leaves
            // STEPLABEL null, and a map that is not a HashMap fails the cast.
            HashMap<String, String> names = (HashMap<String, String>) Instance.getStepNames(instanceID);
            BasicList bl = _pa.getStepActLog(instanceID, instanceIteration, stepID, stepIteration);
            Debug.logDebugPlus(4, 110, 119, bl);
            if (bl != null && bl.getRowCount() > 0) {
                // Rows are added to the Table in the order produced by this sort on
                // AUDITTIMESTAMP.
                bl.sort("AUDITTIMESTAMP", false);
                t = new Table(bl.getFields());
                while (bl.next()) {
                    Object[] row = bl.getRow();
                    row[bl.getIndex("STEPLABEL")] = names.get(row[bl.getIndex("STEPID")]);
                    // Passing bl.getRow() again relies on it returning the same array that was
                    // just edited; otherwise the refilled label would be lost.
                    t.addRow(bl.getRow());
                    Debug.logDebugPlus(4, 80, 119);
                }
            }
            return t;
        } catch (Exception e) {
            Debug.logError(226, 119, e.toString());
            Debug.logDebugPlus(4, 226, 119, Debug.stackTraceToString(e));
            throw new MonitorException(e);
        }
    }
}
