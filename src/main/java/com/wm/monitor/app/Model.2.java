package com.wm.monitor.app;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.IModel;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.util.Table;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Model
    implements Constants, TableConstants, IModel
{
    /**
     * Shared by every call of this class and used by all the static lookups below.
     */
    public static ProcessAccess _pa = null;

    /**
     * Method getModelList.  Gets a list of models based on the search criteria passed in by 
     * the caller.
     *
     * @param    modelID  the processKey, to limit the list to matching that ID
     * @param    name  the label of the model
     * @param    enabled enabledStatus (-1=nofilter, 0=disabled, 1=enabled
     * @param    sortBy   the column to sort on
     * @param    sortOrder   ascending or descending
     * @param    locale   the user's locale.
     * 
     * @return  an IData object 
     *
     */
    public static IData getModelList(        
        String modelID, 
        String name,
        String enabled,
        String sortBy,
        String sortOrder,
        Locale locale,
        User user, 
        Session session)
        throws com.wm.monitor.common.util.MonitorException
    {
        try {  
            // Sets up the shared ProcessAccess in _pa; any failure here is logged as critical and
            // rethrown before any query runs.
            initialize();
        } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }
        
        String[] colnames = new String[13];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime"; 
        colnames[11]="enabled";
        colnames[12]="deployVersion"; 
        Table statTable = new Table(colnames);

        colnames = new String[11];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime";                           
        Table statTableWF = new Table(colnames);

        IData data = (IData) IDataFactory.create();
        
        // A null or empty sort column falls back to sorting by model name.
        if ((sortBy == null) || sortBy.equals(""))   
            sortBy = "modelName";

        boolean sortAsc = true;

        // Only the exact string "1" selects descending order; null, empty or any other value sorts
        // ascending.
        if ((sortOrder != null) && sortOrder.equals("1"))
            sortAsc = false;

        class Row {
            public String key;
            public String label;
            public long startedCount;
            public long completedCount;
            public long errorCount;
            public long suspendedCount;
            public long resumedCount;
            public long canceledCount;
            public long resubmittedCount;
            public String deploymentDate;
            public long deploymentTime;
            public int enabledStatus;
            public int deployVersion;
            public Row(String key, String label) {
                this.key = key;
                this.label = label;
            }
        }

        // Keyed by PROCESSKEY; HashMap order is not meaningful, so the output order comes only
        // from the sort that follows.
        Map<String, Row> tempMap = new HashMap<String, Row>();
        Map<String, Row> tempMapWF = new HashMap<String, Row>();

        BasicList bl = null;

        try {
            // An empty or null enabled string means no filter; any other text must parse as an
            // int, or NumberFormatException is thrown and reported through the outer catch as
            // error 910.
            int enabledFilter = -1;     // default to no filter
            if (enabled!=null && !enabled.equals("")) {
                enabledFilter = Integer.parseInt(enabled);
            }
            bl = _pa.getStatistics(modelID, name, enabledFilter, locale);
            // Drops rows whose PROCESSKEY the user's "modelFilter" setting excludes, before any
            // counting, so hidden models add to no totals.
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
            Debug.logDebugPlus(4, 119, 119, bl);
            while (bl.next()) {
                Object[] row = bl.getRow();
                String key = (String)row[bl.getIndex("PROCESSKEY")];
                // Each column is looked up by name and cast to a fixed boxed type; a null value or
                // a different type in any of these columns throws and aborts the whole list.
                int count = ((Integer)row[bl.getIndex("COUNT_COLUMN")]).intValue();
                String label = (String)row[bl.getIndex("PROCESSKEYDECODE")];
                int stat = ((Integer)row[bl.getIndex("STATUS")]).intValue();
                long deployTime = ((Long)row[bl.getIndex("DEPLOYMENTTIME")]).longValue();
                // DEPLOYMENTTIMESTAMP is read as epoch milliseconds and turned into text with
                // Date.toString, so the date string follows the server's default time zone and
                // format, not the caller's locale.
                String deployDate = (new Date(((Long)row[bl.getIndex("DEPLOYMENTTIMESTAMP")]).longValue())).toString();            
                int enabledStatus = ((Integer)row[bl.getIndex("ENABLED")]).intValue();
                int type = ((Integer)row[bl.getIndex("TYPE")]).intValue();
                int version = ((Integer)row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();

                Row r = null;
                // Rows of type 1 go into the models map and every other type goes into the
                // workflow map, so the same key can appear in both tables if it has rows of both
                // types.
                if (type == 1) {
                    r = new Row(key, label);

                    // The new Row is thrown away when the key is already present; counts for one
                    // key accumulate across rows into the first Row stored.
                    Row oldRow = tempMap.get(r.key);
                    if (oldRow != null) {
                        r = oldRow;
                    }
                    else {
                        tempMap.put(r.key, r);
                    }
                    // Several rows arrive per key, one per status, and each overwrites these
                    // fields, so the values kept are those of the last row read for that key.
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;
                    r.deployVersion = version;

                    // Status codes are compared as exact values, not as bit flags, so a row whose
                    // status matches none of these branches adds nothing to any counter, although
                    // its deployment fields are still copied.
                    if (stat == 1)
                        r.startedCount += count;
                    else if (stat == 2)
                        r.completedCount += count;
                    else if ((stat == 4) ||
                        (stat == 33030)) {
                        r.errorCount += count;
                    }
                    else if (stat == 8)
                        r.suspendedCount += count;
                    else if (stat == 1024)
                        r.canceledCount += count;
                    else if (stat == 2048)
                        r.resumedCount += count;
                    else if (stat == 32768)
                        r.resubmittedCount += count;
                }
                else {
                    // Workflow rows keep no deployVersion, and the workflow table has no enabled
                    // or deployVersion column, so enabledStatus stored here is never copied out.
                    r = new Row(key, label);

                    Row oldRow = tempMapWF.get(r.key);
                    if (oldRow != null) {
                        r = oldRow;
                    }
                    else {
                        tempMapWF.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;
                    if (stat == 1)
                        r.startedCount += count;
                    else if (stat == 2)
                        r.completedCount += count;
                    else if (stat == 4) {
                        r.errorCount += count;
                    }
                    else if (stat == 8)
                        r.suspendedCount += count;
                    else if (stat == 1024)
                        r.canceledCount += count;
                    else if (stat == 2048)
                        r.resumedCount += count;
                    else if (stat == 32768)
                        r.resubmittedCount += count;
                }
            }

            // got all rows; copy out to statTable
            for (Row r : tempMap.values()) {
                // The array order must match colnames of statTable exactly, since addRow places
                // values by position; counters are written as strings while deployTime stays a
                // Long.
                Object[] newRow = new Object[13];
                newRow[0] = r.key;

                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                newRow[11] = Integer.toString(r.enabledStatus);
                newRow[12] = Integer.toString(r.deployVersion);
                statTable.addRow(newRow);
            }
           
            // When there are no model rows, "models" is left out of the result entirely and the
            // session entry "StatTable" keeps whatever an earlier call stored.
            if ((statTable != null) && (statTable.getRowCount()>0)) {
                // The table is converted to a BasicList for its sort; sortBy must name one of the
                // colnames above, defaulting to "modelName".
                bl = MonitorUtil.getBasicList( statTable, locale ); 
                bl.sort(sortBy, sortAsc);
                // The sorted list is kept in the session before it is read below, so the session
                // copy is the one this iteration walks.
                session.putClean("StatTable",bl);
                
                // repopulate statTable with the sorted rows
                statTable = new Table( bl.getFields() );
                while(bl.next()) {
                    statTable.addRow( bl.getRow() );
                }
                ValuesEmulator.put(data,"models",statTable);
            }

            // got all rows; copy out to statTableWF
            for (Row r : tempMapWF.values()) {
                Object[] newRow = new Object[11];
                newRow[0] = r.key;
                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                statTableWF.addRow(newRow);
            }
            
            // Same handling as the models table, stored under "StatTableWF" and returned as "wfs";
            // an empty workflow set leaves both out.
            if ((statTableWF != null) && (statTableWF.getRowCount()>0)) {
                bl = MonitorUtil.getBasicList(statTableWF, locale);
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTableWF", bl);
                
                statTableWF = new Table(bl.getFields());
                while (bl.next())
                    statTableWF.addRow(bl.getRow());
                ValuesEmulator.put(data, "wfs", statTableWF);
            }
                            
            return data;                
        } catch (Exception exception) {
            // Every failure after initialization, including the parse of enabled and the casts of
            // row values, is logged with its stack trace and rethrown as one MonitorException.
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,PkgUtil.msg(910, exception.toString() ));
        }
    }


     /**
     * Method getModelListWithFilter.  Gets a list of models based on the search criteria passed in by
     * the caller.
     *
     * @param    modelID  the processKey, to limit the list to matching that ID
     * @param    name  the label of the model
     * @param    enabled enabledStatus (-1=nofilter, 0=disabled, 1=enabled
     * @param    sortBy   the column to sort on
     * @param    sortOrder   ascending or descending
     * @param    locale   the user's locale.
     * @param    criteriaFilter - the serialized filter criteria
     * @return  an IData object
     *
     */
    public static IData getModelListWithFilter(
        String modelID,
        String name,
        String enabled,
        String sortBy,
        String sortOrder,
        Locale locale,
        User user,
        Session session,
        String criteriaFilter)
        throws com.wm.monitor.common.util.MonitorException
    {
        try {
            initialize();
        } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }

        String[] colnames = new String[13];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime";
        colnames[11]="enabled";
        colnames[12]="deployVersion";
        Table statTable = new Table(colnames);

        colnames = new String[11];
        colnames[0]="modelID";
        colnames[1]="modelName";
        colnames[2]="started";
        colnames[3]="completed";
        colnames[4]="failed";
        colnames[5]="suspended";
        colnames[6]="canceled";
        colnames[7]="resumed";
        colnames[8]="resubmitted";
        colnames[9]="deployDate";
        colnames[10]="deployTime";
        Table statTableWF = new Table(colnames);

        IData data = (IData) IDataFactory.create();

        if ((sortBy == null) || sortBy.equals(""))
            sortBy = "modelName";

        boolean sortAsc = true;

        if ((sortOrder != null) && sortOrder.equals("1"))
            sortAsc = false;

        class Row {
            public String key;
            public String label;
            public long startedCount;
            public long completedCount;
            public long errorCount;
            public long suspendedCount;
            public long resumedCount;
            public long canceledCount;
            public long resubmittedCount;
            public String deploymentDate;
            public long deploymentTime;
            public int enabledStatus;
            public int deployVersion;
            public Row(String key, String label) {
                this.key = key;
                this.label = label;
            }
        }

        Map<String, Row> tempMap = new HashMap<String, Row>();
        Map<String, Row> tempMapWF = new HashMap<String, Row>();

        BasicList bl = null;

        try {
            int enabledFilter = -1;     // default to no filter
            if (enabled!=null && !enabled.equals("")) {
                enabledFilter = Integer.parseInt(enabled);
            }
            // user must be non-null here, since its name is passed into the query.
            bl = _pa.getStatisticsWithFilter(modelID, name, enabledFilter, locale, user.getName(), criteriaFilter);
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
            Debug.logDebugPlus(4, 119, 119, bl);
            while (bl.next()) {
                Object[] row = bl.getRow();
                String key = (String)row[bl.getIndex("PROCESSKEY")];
                int count = ((Integer)row[bl.getIndex("COUNT_COLUMN")]).intValue();
                String label = (String)row[bl.getIndex("PROCESSKEYDECODE")];
                int stat = ((Integer)row[bl.getIndex("STATUS")]).intValue();
                long deployTime = ((Long)row[bl.getIndex("DEPLOYMENTTIME")]).longValue();
                String deployDate = (new Date(((Long)row[bl.getIndex("DEPLOYMENTTIMESTAMP")]).longValue())).toString();
                int enabledStatus = ((Integer)row[bl.getIndex("ENABLED")]).intValue();
                int type = ((Integer)row[bl.getIndex("TYPE")]).intValue();
                int version = ((Integer)row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();

                Row r = null;
                if (type == 1) {
                    r = new Row(key, label);

                    Row oldRow = tempMap.get(r.key);
                    if (oldRow != null) {
                        r = oldRow;
                    }
                    else {
                        tempMap.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;
                    r.deployVersion = version;

                    if (stat == 1)
                    {
                        r.startedCount += count;
                    }
                    else if (stat == 2)
                    {
                        r.completedCount += count;
                    }
                    else if (stat == 4) {
                        r.errorCount += count;
                    }
                    else if (stat == 8) {
                        r.suspendedCount += count;
                    }
                    else if (stat == 1024) {
                        r.canceledCount += count;
                    }
                    else if (stat == 2048) {
                        r.resumedCount += count;
                    }
                    else if (stat == 32768) {
                        r.resubmittedCount += count;
                    }
                }
                else
                {
                    r = new Row(key, label);

                    Row oldRow = tempMapWF.get(r.key);
                    if (oldRow != null)
                    {
                        r = oldRow;
                    }
                    else
                    {
                        tempMapWF.put(r.key, r);
                    }
                    r.deploymentDate = deployDate;
                    r.deploymentTime = deployTime;
                    r.enabledStatus = enabledStatus;

                    if (stat == 1)
                        r.startedCount += count;
                    else if (stat == 2)
                        r.completedCount += count;
                    else if (stat == 4) {
                        r.errorCount += count;
                    }
                    else if (stat == 8) {
                        r.suspendedCount += count;
                    }
                    else if (stat == 1024) {
                        r.canceledCount += count;
                    }
                    else if (stat == 2048) {
                        r.resumedCount += count;
                    }
                    else if (stat == 32768) {
                        r.resubmittedCount += count;
                    }
                }
            }

            // got all rows; copy out to statTable
            for (Iterator<Row> iter = tempMap.values().iterator(); iter.hasNext();) {
                Row r = iter.next();
                Object[] newRow = new Object[13];
                newRow[0] = r.key;

                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                newRow[11] = Integer.toString(r.enabledStatus);
                newRow[12] = Integer.toString(r.deployVersion);
                statTable.addRow(newRow);
            }

            if ((statTable != null) && (statTable.getRowCount()>0)) {
                bl = MonitorUtil.getBasicList( statTable, locale );
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTable",bl);

                // repopulate statTable with the sorted rows
                statTable = new Table( bl.getFields() );
                while(bl.next()) {
                    statTable.addRow( bl.getRow() );
                }
                ValuesEmulator.put(data,"models",statTable);
            }

            // got all rows; copy out to statTableWF
            for (Iterator<Row> iter = tempMapWF.values().iterator(); iter.hasNext();) {
                Row r = iter.next();
                Object[] newRow = new Object[11];
                newRow[0] = r.key;
                newRow[1] = r.label;
                newRow[2] = Long.toString(r.startedCount);
                newRow[3] = Long.toString(r.completedCount);
                newRow[4] = Long.toString(r.errorCount);
                newRow[5] = Long.toString(r.suspendedCount);
                newRow[6] = Long.toString(r.canceledCount);
                newRow[7] = Long.toString(r.resumedCount);
                newRow[8] = Long.toString(r.resubmittedCount);
                newRow[9] = r.deploymentDate;
                newRow[10] = new Long(r.deploymentTime);
                statTableWF.addRow(newRow);
            }

            if ((statTableWF != null) && (statTableWF.getRowCount()>0)) {
                bl = MonitorUtil.getBasicList(statTableWF, locale);
                bl.sort(sortBy, sortAsc);
                session.putClean("StatTableWF", bl);

                statTableWF = new Table(bl.getFields());
                while (bl.next())
                    statTableWF.addRow(bl.getRow());
                ValuesEmulator.put(data, "wfs", statTableWF);
            }

            return data;
        } catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,PkgUtil.msg(910, exception.toString() ));
        }
    }


    /**
     * Splits the user's visible unused entries into "unusedModels" (type 1) and "unusedWFs" (all
     * other types); both keys are absent when no rows remain.
     */
    public static IData getUnusedModels(String modelID, String name, String enabled, String sortBy, String sortOrder, Locale locale, User user, Session session)
    throws com.wm.monitor.common.util.MonitorException
    {
        try {
            initialize();
         } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }

        BasicList bl = null;
        IData data = (IData) IDataFactory.create();
        try {
            // The list is always ordered on PROCESSLABEL; the caller's sortBy is not used.
            int iSortOrder = 0;
            String sortField = "PROCESSLABEL";

            try
            {
            	// A null or non-numeric sortOrder parses to 0 instead of failing.
            	iSortOrder = Integer.parseInt(sortOrder);
            }
            catch (NumberFormatException e)
            {
            	iSortOrder = 0;
            }


            bl = _pa.getUnusedModels(modelID, name,enabled,sortField,iSortOrder, locale);
            bl.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));

            Debug.logDebugPlus(4, 120, 119, bl);
            if ((bl != null) && (bl.getRowCount() > 0)) {

                // Both tables share the full field list of the query result, so each row is copied
                // whole rather than remapped.
                Table unusedModels = new Table(bl.getFields());
                Table unusedWFs = new Table(bl.getFields());

                // put all data into 2 separately typed models

                while (bl.next()) {
                    Object[] row = bl.getRow();
                    int type = ((Integer)row[bl.getIndex("TYPE")]).intValue();

                    if (type == 1) {
                       unusedModels.addRow(bl.getRow());
                    }
                    else {
                       unusedWFs.addRow(bl.getRow());
                    }
                }

                ValuesEmulator.put(data,"unusedModels", unusedModels);
                ValuesEmulator.put(data, "unusedWFs", unusedWFs);
            }

            return data;
        }
        catch (Exception exception) {
            Debug.logError(32,119,exception.toString());
            Debug.logDebugPlus(4, 32, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,PkgUtil.msg(32, exception.toString() ));
        }
    }

    /**
     * Returns null, not an empty table, when the query gives no rows; callers must check for null.
     */
    public static Table getProcessHeaders(String keywords, String modelName, 
        String description, int maxRowsReturned, User user)
        throws com.wm.monitor.common.util.MonitorException
    {       
        Table modelHeaderTable = null;
        try {
            initialize();
         } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }
        
        try {
            BasicList headerList = _pa.getLatestProcessHeaderData(
                keywords, modelName, description, maxRowsReturned, com.wm.app.b2b.server.Service.getLocale());
            // The row count is checked before the permission filter, so a table with no rows can
            // still be returned when the filter removes every row.
            if (headerList != null && headerList.getRowCount() > 0) {
                headerList.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
                // The row is added by position, so these four names must line up with the order of
                // the fields returned by getLatestProcessHeaderData.
                String[] cols = new String[4];
                cols[0] = "name";
                cols[1] = "key";
                cols[2] = "type";
                cols[3] = "deploymentTime";
                modelHeaderTable = new Table(cols);
                while (headerList.next()) {
                    Object[] row = headerList.getRow();
                    String key = (String) (row[headerList.getIndex("PROCESSKEY")]);
                    String name = (String) (row[headerList.getIndex("PROCESSLABEL")]);
                    // PROCESSLABEL is replaced in place with the label string built from key and
                    // name before the row is copied.
                    row[headerList.getIndex("PROCESSLABEL")] =
                        DbUtil.getLabelString(key, name);
                    modelHeaderTable.addRow(row);
                }
            }
            return modelHeaderTable;
        }
        catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,
                PkgUtil.msg(910, exception.toString() ));
        }
    }


    /**
     * Returns null when no enabled versions are found; as above, the filter runs after the
     * emptiness check.
     */
    public static Table getEnabledProcessVersions(String[] keys, User user)
        throws com.wm.monitor.common.util.MonitorException
    {
        Table versionTable = null;

        try {
            initialize();
        } catch (Exception exception) {
            Debug.logCritical(1, 119);
            throw new MonitorException(exception.toString());
        }

        try {
            BasicList versionList = 
                _pa.getEnabledProcessVersions(keys, com.wm.app.b2b.server.Service.getLocale());
            if (versionList != null && versionList.getRowCount() > 0) {
                versionList.filter("PROCESSKEY", Permissions.getFilterSetting(user,"modelFilter"));
                String[] cols = new String[2];
                cols[0] = "key";
                cols[1] = "modelversion";
                versionTable = new Table(cols);
                while (versionList.next()) {
                    Object[] row = versionList.getRow();
                    String key = (String) (row[versionList.getIndex("PROCESSKEY")]);
                    // PROCESSKEY itself is overwritten with its label string, so the "key" column
                    // holds that label rather than the raw key.
                    row[versionList.getIndex("PROCESSKEY")] = DbUtil.getLabelString(key, key);
                    versionTable.addRow(row);
                }
            }
            return versionTable;
        }
        catch (Exception exception) {
            Debug.logError(910,119,exception.toString());
            Debug.logDebugPlus(4, 910, 119, Debug.stackTraceToString(exception));
            throw new MonitorException(exception,
                PkgUtil.msg(910, exception.toString() ));
        }
    }

}
