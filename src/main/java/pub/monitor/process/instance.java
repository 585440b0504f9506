/*
 * Static webMethods pipeline services for monitoring process instances. Each service reads its
 * inputs from the IData pipeline, calls the matching static method on Instance, and writes the
 * result back under a fixed key, usually as a com.wm.util.Table. The list searches share one input
 * pattern: a lone modelID becomes a one-element model set, a blank date becomes 0, status names
 * become int codes, and the returned BasicList is optionally sorted and then copied row by row
 * into a Table. Most failures are logged, many also set a localized "message", and all are
 * rethrown through MonitorUtil.rethrow. Several detail services first check a per-user permission
 * and write nothing when it is denied.
 */
package pub.monitor.process;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Instance;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Values;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;

import javax.sql.DataSource;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

public class instance
{
    static final instance _instance = new instance();
    static DataSource     _srcDs    = null;
    static Connection _conn = null;
    static Statement _stmt = null;

    static Thread cacheRefreshThread;

    /**
     * Each call builds a separate new object, apart from the shared _instance.
     */
    static instance _newInstance()
    {
        return new instance();
    }

    /**
     * Plain unchecked cast: null comes back as null, and any object of another class raises
     * ClassCastException.
     */
    static instance _cast(Object o)
    {
        return (instance)o;
    }

    /**
     * Namespace string handed to MonitorUtil.rethrow together with a method name, so a rethrown
     * error names the service it came from.
     */
    public static final String PATH = "pub.monitor.process.instance";

    /**
     * Five matches the column count of the custom-criteria rows built in getInstanceListCustomData
     * (document name, field name, field type, comparator, value) and the width that
     * getInstanceListCustomDataSet requires of customTable.
     */
    public static final int CUSTOM_TABLE_WIDTH = 5;

    /**
     * Returns the recently failed instances for the current user.
     *
     * @param pipeline - Output: com.wm.util.Table recentlyFailed -- the table contains a row
     *                   for each instance.
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getRecentlyFailed(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Both the session locale and the invoking user from Service.getUser() go to Instance.
            // Any failure here, including a missing session, falls through to the catch below.
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            com.wm.util.Table t;

            // The table is put into the pipeline exactly as returned, with no check for null or
            // for zero rows.
            t = Instance.getRecentlyFailed(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,
                    "recentlyFailed",
                    t);


        }
        catch(Exception e)
        {
            // Only rethrows: unlike the list searches, this service neither logs nor sets a
            // "message" key.
            MonitorUtil.rethrow(e, PATH, "getRecentlyFailed");
        }
    }

    /**
     * Returns the recently completed instances for the current user.
     *
     * @param pipeline - Output: com.wm.util.Table recentlyCompleted -- the table contains a row for
     *                   each instance
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getRecentlyCompleted(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Same pattern as getRecentlyFailed, using the session locale and the current user.
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            com.wm.util.Table t;

            // The result goes under "recentlyCompleted" whether or not it has rows.
            t = Instance.getRecentlyCompleted(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,
                    "recentlyCompleted",
                    t);

        }
        catch(Exception e)
        {
            // Any exception is rethrown tagged with PATH and this method's name, and nothing else
            // is added to the pipeline.
            MonitorUtil.rethrow(e, PATH, "getRecentlyCompleted");
        }
    }

    /**
     * Returns the recently created instances for the current user.
     *
     * @param pipeline - Output: com.wm.util.Table recentlyCreated -- the table contains a row for each instance
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getRecentlyCreated(IData pipeline)
            throws ServiceException
    {
        try
        {
            // The caller's session supplies the locale, and Service.getUser() supplies the user
            // for the query.
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            com.wm.util.Table t;

            // The table is written unchanged, so callers see null or an empty table as Instance
            // returns it.
            t = Instance.getRecentlyCreated(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,
                    "recentlyCreated",
                    t);


        }
        catch(Exception e)
        {
            MonitorUtil.rethrow(e, PATH, "getRecentlyCreated");
        }
    }

    /**
     * Returns the recently suspended instances for the current user.
     *
     * @param pipeline - Output: com.wm.util.Table recentlySuspended -- the table contains a row per instance.
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getRecentlySuspended(IData pipeline)
            throws ServiceException
    {
        try
        {
            // The locale comes from the current session, and the user from the invoking service
            // context.
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            com.wm.util.Table t;

            // The result goes under "recentlySuspended" with no row-count check.
            t = Instance.getRecentlySuspended(Service.getUser(), locale);
            ValuesEmulator.put(pipeline,
                    "recentlySuspended",
                    t);

        }
        catch(Exception e)
        {
            MonitorUtil.rethrow(e, PATH, "getRecentlySuspended");
        }
    }

    /**
     * Returns the list of processes/models for the current user.
     *
     * @param pipeline - Output: com.wm.util.Table processNames, or String message
     *                   if there are no processes
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getProcessList(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Only the user is passed here; no locale is read.
            com.wm.util.Table t = Instance.getProcessList(Service.getUser());

            // A null table and a table with zero rows are treated the same, so exactly one of
            // "processNames" or "message" is set and callers must check both keys.
            if (t != null && t.getRowCount() > 0)
            {
                ValuesEmulator.put(pipeline,
                        "processNames",
                        t);
            }
            else
            {
                // Localized text is looked up by its numeric message code in the package bundle.
                String message = PkgUtil.msg(901);
                ValuesEmulator.put(pipeline,
                        "message",
                        message);
            }
        }
        catch(Exception e)
        {
            MonitorUtil.rethrow(e, PATH, "getProcessList");
        }
    }

    /**
     * Get instances.
     *
     *
     * @param pipeline - Input:  String modelID, String modelNameInput,
     *                  String instanceID, String status, String dateCreated,
     *                  String fromdate, String todate, String stepID,
     *                  String parentInstanceID, String user, String role,
     *                  String maxRows
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceList(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Get the parameters for getInstances
            Session session = InvokeState.getCurrentSession();

            // Parameters -- Cache
            String cacheManagerName = ValuesEmulator.getString(pipeline,
                    "cacheManagerName");
            // cacheName and cacheManagerName matter only to the cache decision further down:
            // leaving both absent turns the cache path off.
            String cacheName = ValuesEmulator.getString(pipeline,
                    "cacheName");

            // Parameters
            String modelID = ValuesEmulator.getString(pipeline,
                    "modelID");
            // Read as a raw object and cast, so a value of another type in the pipeline raises
            // ClassCastException, which the catch reports.
            String modelIDSet[] = (String[]) ValuesEmulator.get(pipeline,
                    "modelIDSet");

            // modelID is used only when modelIDSet is missing or empty. For example,
            // modelIDSet=null with modelID="M1" gives {"M1"}, and modelID="" leaves the set null.
            // A non-empty modelIDSet always wins and modelID is then ignored.
            if((modelIDSet == null ||
                    (modelIDSet != null && modelIDSet.length == 0)) && (modelID != null && !modelID.equals("")))
            {
                modelIDSet = new String[1];
                modelIDSet[0] = modelID;
            }

            String nameInput = ValuesEmulator.getString(pipeline,
                    "modelNameInput");
            String id = ValuesEmulator.getString(pipeline,
                    "instanceID");
            String parentid = ValuesEmulator.getString(pipeline,
                    "parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,
                    "customID");
            String dateCreated = ValuesEmulator.getString(pipeline,
                    "dateCreated");

            // A missing or empty fromdate becomes 0L, which is what Instance receives for no date.
            // Any other text goes through MonitorUtil.parseDate, and a parse failure ends in the
            // catch.
            String fd = ValuesEmulator.getString(pipeline,
                    "fromdate");
            Long fromDate;

            if(fd == null || fd.length() == 0)
            {
                fromDate = new Long(0);
            }
            else
            {
                fromDate = MonitorUtil.parseDate(fd);
            }

            // fd is reused for the upper bound, with the same blank-to-0 rule.
            fd = ValuesEmulator.getString(pipeline,
                    "todate");
            Long toDate;

            if(fd == null || fd.length() == 0)
            {
                toDate = new Long(0);
            }
            else
            {
                toDate = MonitorUtil.parseDate(fd);
            }

            String stepid = ValuesEmulator.getString(pipeline,
                    "stepID");
            String user = ValuesEmulator.getString(pipeline,
                    "user");
            String role = ValuesEmulator.getString(pipeline,
                    "role");
            // maxRows defaults to 0 when the key is absent.
            int maxRows = ValuesEmulator.getInt(pipeline,
                    "maxRows",
                    0);

            // statusSet is used if given; otherwise the single status
            String status[] = ValuesEmulator.getStringArray(pipeline,
                    "statusSet");

            // statusSet stays null when neither a status array nor a non-empty single status is
            // given. Here, unlike in the other list searches, convertProcessStatus is then not
            // called at all.
            int statusSet[] = null;
            if(status == null ||
                    (status != null && status.length == 0))
            {
                String statusInput = ValuesEmulator.getString(pipeline,
                        "status");

                if(statusInput != null && !statusInput.equals(""))
                {
                    // A single status string is wrapped in a one-element array so the same
                    // converter handles both input forms.
                    statusSet = MonitorUtil.convertProcessStatus(new String[]
                            {
                                statusInput
                            });
                }
            }
            else
            {
                statusSet = MonitorUtil.convertProcessStatus(status);
            }

            // isAnd is read as text: a missing value or "true" in any letter case gives AND. Any
            // other text, including "" or "yes", gives false. For example, "TRUE" gives true and
            // "False" gives false.
            String ia = ValuesEmulator.getString(pipeline,
                    "isAnd");
            boolean isAnd = true;

            if(ia == null ||
                    (ia != null && ia.equalsIgnoreCase("true")))
            {
                isAnd = true;
            }
            else
            {
                isAnd = false;
            }

            // Information needed
            com.wm.util.Table t = null;
            boolean cacheConfigured = false;
            BasicList bl = null;

            // Boolean.getBoolean treats its argument as the name of a JVM system property and
            // returns true only if that property equals "true" (ignoring case). So this reads the
            // system property whose name is the value returned by getMonitorProperty.
            cacheConfigured = Boolean.getBoolean(MonitorUtil.getMonitorProperty("wm.monitor.useCache"));

            // When the request names no cache manager and no cache, the cache setting is
            // overridden to false.
            if(cacheManagerName == null &&
                    cacheName == null)
            {
                cacheConfigured = false;
            }

            // The database-backed list is fetched only when cacheConfigured is false. null is
            // passed in the custom-criteria table position, as in the no-table case of
            // getInstanceListCustomDataSet.
            if(!cacheConfigured)
            {
                bl = Instance.getInstanceListPublic(Service.getUser(),
                        session.getLocale(),
                        modelIDSet,
                        nameInput,
                        statusSet,
                        id,
                        parentid,
                        customid,
                        dateCreated,
                        fromDate,
                        toDate,
                        stepid,
                        user,
                        role,
                        null,
                        maxRows,
                        isAnd);
            }

            // Sort
            String sortBy = (String) ValuesEmulator.get(pipeline,
                    "sortColumn");

            // Sorting needs both keys non-empty; if either is missing, the list keeps the order
            // Instance returned.
            String sortOrder = (String) ValuesEmulator.get(pipeline,
                    "sortAscending");

            if(sortBy != null && !sortBy.equals("") &&
                    sortOrder != null && !sortOrder.equals(""))
            {
                // The match is exact and case-sensitive, so only "true" sorts ascending. "TRUE",
                // "false" or any other non-empty text sorts descending, unlike the
                // case-insensitive isAnd check above.
                if(sortOrder.equals("true"))
                {
                    bl.sort(sortBy,
                            true);
                }
                else
                {
                    bl.sort(sortBy,
                            false);
                }
            }

            // A Table is built only when there are rows. With zero rows t stays null, and
            // "instances" is still put, as null.
            if(bl.getRowCount() > 0)
            {
                // Columns come from the list's own field names, so the output shape follows
                // whatever Instance returned.
                t = new com.wm.util.Table(bl.getFields());

                // next() advances the list's cursor and getRow() returns the current row, so each
                // row is copied once, in the (possibly sorted) list order.
                while(bl.next())
                {
                    t.addRow(bl.getRow());
                }
            }

            ValuesEmulator.put(pipeline,
                    "instances",
                    t);
        }
        catch(Exception e)
        {
            // The error is logged with numbered codes, and the matching localized text is placed
            // under "message" before the rethrow, so the pipeline carries the message even though
            // the exception still propagates.
            Debug.logError(28,
                    119,
                    e.toString());
            String message = PkgUtil.msg(28,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    message);

            MonitorUtil.rethrow(e, PATH, "getInstanceList");
        }
    }

    /**
     * Get a page of instances.
     *
     *
     * @param pipeline - Input:  String keyword, String modelID, String [] modelIDSet,
     * modelNameInput, String customID, String instanceID,
     * String parentInstanceID, String[] statusSet, String user,
     * String role, String dateCreated,
     * String fromdate, String todate, int maxRows, boolean isAnd,
     * boolean isExactMatch
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getPagedInstanceList(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Get the parameters for getInstances
            // Parameter
            String keyword = ValuesEmulator.getString(pipeline,
                    "keyword");

            String modelID = ValuesEmulator.getString(pipeline,
                    "modelID");
            // Cast from a raw pipeline value, as in getInstanceList. A lone modelID is folded in
            // below only when this set is absent or empty.
            String modelIDSet[] = (String[]) ValuesEmulator.get(pipeline,
                    "modelIDSet");

            // Same precedence as in getInstanceList: a non-empty modelIDSet overrides modelID, and
            // an empty modelID is ignored.
            if((modelIDSet == null || (modelIDSet != null && modelIDSet.length == 0)) &&
                    (modelID != null && !modelID.equals("")))
            {
                modelIDSet = new String[1];
                modelIDSet[0] = modelID;
            }

            String modelName = ValuesEmulator.getString(pipeline,
                    "modelNameInput");
            String customid = ValuesEmulator.getString(pipeline,
                    "customID");
            String iid = ValuesEmulator.getString(pipeline,
                    "instanceID");
            String parentid = ValuesEmulator.getString(pipeline,
                    "parentInstanceID");

            // statusSet is used if given; otherwise the single status
            String status[] = (String[]) ValuesEmulator.get(pipeline,
                    "statusSet");

            // Unlike getInstanceList, the fallback below always calls convertProcessStatus, even
            // when "status" is absent, in which case it receives a one-element array holding null.
            int statusSet[] = null;
            if(status == null ||
                    (status != null && status.length == 0))
            {
                String statusInput = ValuesEmulator.getString(pipeline,
                        "status");

                statusSet = MonitorUtil.convertProcessStatus(new String[]
                        {
                            statusInput
                        });
            }
            else
            {
                statusSet = MonitorUtil.convertProcessStatus(status);
            }

            String dateCreated = ValuesEmulator.getString(pipeline,
                    "dateCreated");

            // A blank or missing date again becomes 0L; otherwise MonitorUtil.parseDate converts
            // it.
            String fd = ValuesEmulator.getString(pipeline,
                    "fromdate");
            Long fromDate;

            if(fd == null || fd.length() == 0)
            {
                fromDate = new Long(0);
            }
            else
            {
                fromDate = MonitorUtil.parseDate(fd);
            }

            // The same variable is reused for todate, with the same rules.
            fd = ValuesEmulator.getString(pipeline,
                    "todate");
            Long toDate;

            if(fd == null || fd.length() == 0)
            {
                toDate = new Long(0);
            }
            else
            {
                toDate = MonitorUtil.parseDate(fd);
            }

            String stepid = ValuesEmulator.getString(pipeline,
                    "stepID");
            String user = ValuesEmulator.getString(pipeline,
                    "user");
            String role = ValuesEmulator.getString(pipeline,
                    "role");
            ValuesEmulator.get(pipeline,
                    "customData");
            // This service defaults maxRows to 200, while the other list searches default to 0.
            int maxRows = ValuesEmulator.getInt(pipeline,
                    "maxRows",
                    200);

            // isAnd and isExactMatch are read with ValuesEmulator.getBoolean rather than parsed
            // from text as in getInstanceList.
            boolean isAnd = ValuesEmulator.getBoolean(pipeline,
                    "isAnd");

            boolean isExactMatch = ValuesEmulator.getBoolean(pipeline,
                    "isExactMatch");

            // Information needed
            BasicList bl = Instance.getPagedInstanceList(keyword,
                    modelIDSet,
                    modelName,
                    customid,
                    dateCreated,
                    iid,
                    parentid,
                    statusSet,
                    fromDate,
                    toDate,
                    stepid,
                    user,
                    role,
                    maxRows,
                    isAnd,
                    isExactMatch,
                    pipeline);

            com.wm.util.Table t = null;

            // With zero rows, t stays null and "instances" is put as null.
            if(bl.getRowCount() > 0)
            {
                // The output Table is declared with these eleven column names, in this order,
                // instead of the list's own getFields(), so this service's column set is fixed.
                String fields[] =
                    {
                        "instanceId",
                        "parentInstanceId",
                        "instanceIteration",
                        "customId",
                        "modelId",
                        "modelName",
                        "modelVersion",
                        "firstStatus",
                        "firstTime",
                        "lastStatus",
                        "lastTime"
                    };

                t = new com.wm.util.Table(fields);

                // Rows are copied in cursor order via next() and getRow().
                while(bl.next())
                {
                    t.addRow(bl.getRow());
                }
            }

            ValuesEmulator.put(pipeline,
                    "instances",
                    t);
        }
        catch(Exception e)
        {
            // Only logs and rethrows; no "message" key is set here.
            Debug.logError(28,
                    119,
                    e.toString());

            // Errors from this service are tagged with the name "getInstanceList" when rethrown.
            MonitorUtil.rethrow(e, PATH, "getInstanceList");
        }
    }

    /**
     * Get instances.
     * Take criteria info and the custom criteria filter as input.
     *
     * @param pipeline - Input:  String modelID, String modelNameInput,
     * String instanceID, String status, String dateCreated,
     * String fromdate, String todate, String stepID,
     * String parentInstanceID, String user, String role,
     * String maxRows, String criteriaFilter
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceListWithFilter(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Get the parameters for getInstances
            Session session = InvokeState.getCurrentSession();

            // Parameters
            String modelID = ValuesEmulator.getString(pipeline,
                    "modelID");
            // Read with getStringArray here, rather than with a raw cast as in getInstanceList.
            String modelIDSet[] = ValuesEmulator.getStringArray(pipeline,
                    "modelIDSet");

            // Precedence rule: a lone non-empty modelID becomes a one-element set only when
            // modelIDSet is null or has zero entries.
            if((modelIDSet == null ||
                    (modelIDSet != null && modelIDSet.length == 0)) && (modelID != null && !modelID.equals("")))
            {
                modelIDSet = new String[1];
                modelIDSet[0] = modelID;
            }

            String nameInput = ValuesEmulator.getString(pipeline,
                    "modelNameInput");
            String id = ValuesEmulator.getString(pipeline,
                    "instanceID");
            String parentid = ValuesEmulator.getString(pipeline,
                    "parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,
                    "customID");
            String dateCreated = ValuesEmulator.getString(pipeline,
                    "dateCreated");

            // Blank dates become 0L; other text goes through MonitorUtil.parseDate.
            String fd = ValuesEmulator.getString(pipeline,
                    "fromdate");
            Long fromDate;

            if(fd == null || fd.length() == 0)
            {
                fromDate = new Long(0);
            }
            else
            {
                fromDate = MonitorUtil.parseDate(fd);
            }

            fd = ValuesEmulator.getString(pipeline,
                    "todate");
            Long toDate;

            if(fd == null || fd.length() == 0)
            {
                toDate = new Long(0);
            }
            else
            {
                toDate = MonitorUtil.parseDate(fd);
            }

            String stepid = ValuesEmulator.getString(pipeline,
                    "stepID");
            String user = ValuesEmulator.getString(pipeline,
                    "user");
            String role = ValuesEmulator.getString(pipeline,
                    "role");

            // maxRows defaults to 0 when absent.
            int maxRows = ValuesEmulator.getInt(pipeline,
                    "maxRows",
                    0);

            // statusSet is used if given; otherwise the single status
            String status[] = ValuesEmulator.getStringArray(pipeline,
                    "statusSet");

            // When statusSet is empty, the single "status" value is always converted, even when it
            // is null.
            int statusSet[] = null;
            if(status == null ||
                    (status != null && status.length == 0))
            {
                String statusInput = ValuesEmulator.getString(pipeline,
                        "status");

                statusSet = MonitorUtil.convertProcessStatus(new String[]
                        {
                            statusInput
                        });
            }
            else
            {
                statusSet = MonitorUtil.convertProcessStatus(status);
            }

            // Missing or "true" (any case) means AND; every other string means OR-style matching
            // (isAnd false).
            String ia = ValuesEmulator.getString(pipeline,
                    "isAnd");
            boolean isAnd = true;

            if(ia == null ||
                    (ia != null && ia.equalsIgnoreCase("true")))
            {
                isAnd = true;
            }
            else
            {
                isAnd = false;
            }

            // Criteria Filter
            String criteriaFilter = ValuesEmulator.getString(pipeline,
                    "criteriaFilter");
            // Both filter strings are passed through to Instance untouched; this class does not
            // parse or validate them.
            String modelCriteriaFilter = ValuesEmulator.getString(pipeline,
                    "modelCriteriaFilter");

            // Typed boolean read, forwarded as the last argument.
            boolean isCustomIDExact = ValuesEmulator.getBoolean(pipeline,
                    "isCustomIDExact");

            // Information needed
            BasicList bl = Instance.getInstanceListWithFilter(Service.getUser(),
                    session.getLocale(),
                    pipeline,
                    modelIDSet,
                    nameInput,
                    statusSet,
                    id,
                    parentid,
                    customid,
                    dateCreated,
                    fromDate,
                    toDate,
                    stepid,
                    user,
                    role,
                    maxRows,
                    isAnd,
                    criteriaFilter,
                    modelCriteriaFilter,
                    isCustomIDExact);

            // Sort
            String sortBy = (String) ValuesEmulator.get(pipeline,
                    "sortColumn");

            String sortOrder = (String) ValuesEmulator.get(pipeline,
                    "sortAscending");

            // Sorting runs only when both sortColumn and sortAscending are non-empty. Exactly
            // "true" means ascending, and anything else means descending.
            if(sortBy != null && !sortBy.equals("") &&
                    sortOrder != null && !sortOrder.equals(""))
            {
                if(sortOrder.equals("true"))
                {
                    bl.sort(sortBy,
                            true);
                }
                else
                {
                    bl.sort(sortBy,
                            false);
                }
            }

            com.wm.util.Table t = null;

            // An empty result leaves "instances" null instead of holding a zero-row table.
            if(bl.getRowCount() > 0)
            {
                // Columns follow the returned list's field names.
                t = new com.wm.util.Table(bl.getFields());

                while(bl.next())
                {
                    t.addRow(bl.getRow());
                }
            }

            ValuesEmulator.put(pipeline,
                    "instances",
                    t);
        }
        catch(Exception e)
        {
            // Logged with the same codes as getInstanceList, and the localized text is placed
            // under "message" before rethrowing under this method's name.
            Debug.logError(28,
                    119,
                    e.toString());
            String message = PkgUtil.msg(28,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    message);

            MonitorUtil.rethrow(e, PATH, "getInstanceListWithFilter");
        }
    }

    /**
     * Get instances based on the Custom Datastore data given as customTable.
     *
     *
     * @param pipeline - Input:  String modelID, String modelNameInput,
     *                  String instanceID, String status, String dateCreated,
     *                  String fromdate, String todate, String stepID,
     *                  String parentInstanceID, String user, String role,
     *                  String maxRows, String[][] customTable
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceListCustomDataSet(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Get the parameters for getInstances
            Session session = InvokeState.getCurrentSession();

            // Information needed
            BasicList bl = null;

            // Parameters
            String modelID = ValuesEmulator.getString(pipeline,
                    "modelID");
            // The same model-set parsing as the other list searches, read with getStringArray.
            String modelIDSet[] = ValuesEmulator.getStringArray(pipeline,
                    "modelIDSet");

            if((modelIDSet == null ||
                    (modelIDSet != null && modelIDSet.length == 0)) && (modelID != null && !modelID.equals("")))
            {
                modelIDSet = new String[1];
                modelIDSet[0] = modelID;
            }

            String nameInput = ValuesEmulator.getString(pipeline,
                    "modelNameInput");
            String id = ValuesEmulator.getString(pipeline,
                    "instanceID");
            String parentid = ValuesEmulator.getString(pipeline,
                    "parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,
                    "customID");
            String dateCreated = ValuesEmulator.getString(pipeline,
                    "dateCreated");

            // 0L stands for an absent date bound; other text is parsed by MonitorUtil.parseDate.
            String fd = ValuesEmulator.getString(pipeline,
                    "fromdate");
            Long fromDate;

            if(fd == null || fd.length() == 0)
            {
                fromDate = new Long(0);
            }
            else
            {
                fromDate = MonitorUtil.parseDate(fd);
            }

            fd = ValuesEmulator.getString(pipeline,
                    "todate");
            Long toDate;

            if(fd == null || fd.length() == 0)
            {
                toDate = new Long(0);
            }
            else
            {
                toDate = MonitorUtil.parseDate(fd);
            }

            String stepid = ValuesEmulator.getString(pipeline,
                    "stepID");
            String user = ValuesEmulator.getString(pipeline,
                    "user");
            String role = ValuesEmulator.getString(pipeline,
                    "role");

            // Defaults to 0 when the key is absent.
            int maxRows = ValuesEmulator.getInt(pipeline,
                    "maxRows",
                    0);

            // statusSet is used if given; otherwise the single status
            String status[] = ValuesEmulator.getStringArray(pipeline,
                    "statusSet");

            int statusSet[] = null;

            // Falls back to the single "status" value, converting it even when it is null.
            if(status == null ||
                    (status != null && status.length == 0))
            {
                String statusInput = ValuesEmulator.getString(pipeline,
                        "status");

                statusSet = MonitorUtil.convertProcessStatus(new String[]
                        {
                            statusInput
                        });
            }
            else
            {
                statusSet = MonitorUtil.convertProcessStatus(status);
            }

            // isAnd is true for a missing value or case-insensitive "true", and false for anything
            // else.
            String ia = ValuesEmulator.getString(pipeline,
                    "isAnd");
            boolean isAnd = true;

            if(ia == null ||
                    (ia != null && ia.equalsIgnoreCase("true")))
            {
                isAnd = true;
            }
            else
            {
                isAnd = false;
            }

            // Custom Datastore information
            String customTable[][] = (String[][]) ValuesEmulator.get(pipeline,
                    "customTable");

            // customTable is used only when it has at least one row and its first row has exactly
            // five columns; only the first row's width is checked. For example, a 2x5 table is
            // passed on, while a 1x4 table or an empty array falls back to null.
            if(customTable == null || customTable.length <= 0 ||
                    customTable[0].length != 5)
            {
                bl = Instance.getInstanceListPublic(Service.getUser(),
                        session.getLocale(),
                        modelIDSet,
                        nameInput,
                        statusSet,
                        id,
                        parentid,
                        customid,
                        dateCreated,
                        fromDate,
                        toDate,
                        stepid,
                        user,
                        role,
                        null,
                        maxRows,
                        isAnd);
            }
            else
                bl = Instance.getInstanceListPublic(Service.getUser(),
                        session.getLocale(),
                        modelIDSet,
                        nameInput,
                        statusSet,
                        id,
                        parentid,
                        customid,
                        dateCreated,
                        fromDate,
                        toDate,
                        stepid,
                        user,
                        role,
                        customTable,
                        maxRows,
                        isAnd);

            // Sort
            String sortBy = (String) ValuesEmulator.get(pipeline,
                    "sortColumn");

            // Sorting needs both keys non-empty; only the exact value "true" sorts ascending.
            String sortOrder = (String) ValuesEmulator.get(pipeline,
                    "sortAscending");

            if(sortBy != null && !sortBy.equals("") &&
                    sortOrder != null && !sortOrder.equals(""))
            {
                if(sortOrder.equals("true"))
                {
                    bl.sort(sortBy,
                            true);
                }
                else
                {
                    bl.sort(sortBy,
                            false);
                }
            }

            com.wm.util.Table t = null;

            // With no rows, "instances" is set to null.
            if(bl.getRowCount() > 0)
            {
                t = new com.wm.util.Table(bl.getFields());

                while(bl.next())
                {
                    t.addRow(bl.getRow());
                }
            }

            ValuesEmulator.put(pipeline,
                    "instances",
                    t);
        }
        catch(Exception e)
        {
            // The failure is logged with numbered codes, and a localized message is set before
            // rethrowing.
            Debug.logError(28,
                    119,
                    e.toString());
            String message = PkgUtil.msg(28,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    message);

            // The rethrow is tagged with the name "getInstanceList", not this method's own name.
            MonitorUtil.rethrow(e, PATH, "getInstanceList");
        }
    }

    /**
     * Get instances based on one Custom Datastore criterion.
     *
     *
     * @param pipeline - Input:  String modelID, String modelNameInput,
     *                  String instanceID, String status, String dateCreated,
     *                  String fromdate, String todate, String stepID,
     *                  String parentInstanceID, String user, String role,
     *                  String maxRows, String documentName, String fieldName,
     *                  String fieldType, String comparator, String value
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceListCustomData(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Get the parameters for getInstances
            Session session = InvokeState.getCurrentSession();

            // Information needed
            BasicList bl = null;

            // Parameters
            String modelID = ValuesEmulator.getString(pipeline,
                    "modelID");
            // A lone modelID is folded into the set only when modelIDSet is missing or empty.
            String modelIDSet[] = ValuesEmulator.getStringArray(pipeline,
                    "modelIDSet");

            if((modelIDSet == null ||
                    (modelIDSet != null && modelIDSet.length == 0)) && (modelID != null && !modelID.equals("")))
            {
                modelIDSet = new String[1];
                modelIDSet[0] = modelID;
            }

            String nameInput = ValuesEmulator.getString(pipeline,
                    "modelNameInput");
            String id = ValuesEmulator.getString(pipeline,
                    "instanceID");
            String parentid = ValuesEmulator.getString(pipeline,
                    "parentInstanceID");
            String customid = ValuesEmulator.getString(pipeline,
                    "customID");
            String dateCreated = ValuesEmulator.getString(pipeline,
                    "dateCreated");

            // Blank dates become 0L; others go through MonitorUtil.parseDate, whose failures are
            // caught below.
            String fd = ValuesEmulator.getString(pipeline,
                    "fromdate");
            Long fromDate;

            if(fd == null || fd.length() == 0)
            {
                fromDate = new Long(0);
            }
            else
            {
                fromDate = MonitorUtil.parseDate(fd);
            }

            fd = ValuesEmulator.getString(pipeline,
                    "todate");
            Long toDate;

            if(fd == null || fd.length() == 0)
            {
                toDate = new Long(0);
            }
            else
            {
                toDate = MonitorUtil.parseDate(fd);
            }

            String stepid = ValuesEmulator.getString(pipeline,
                    "stepID");
            String user = ValuesEmulator.getString(pipeline,
                    "user");
            String role = ValuesEmulator.getString(pipeline,
                    "role");

            // maxRows defaults to 0 when absent.
            int maxRows = ValuesEmulator.getInt(pipeline,
                    "maxRows",
                    0);

            // statusSet is used if given; otherwise the single status
            String status[] = ValuesEmulator.getStringArray(pipeline,
                    "statusSet");

            int statusSet[] = null;
            // With no statusSet, the single status value is wrapped and converted, even when it is
            // null.
            if(status == null ||
                    (status != null && status.length == 0))
            {
                String statusInput = ValuesEmulator.getString(pipeline,
                        "status");

                statusSet = MonitorUtil.convertProcessStatus(new String[]
                        {
                            statusInput
                        });
            }
            else
            {
                statusSet = MonitorUtil.convertProcessStatus(status);
            }

            // A missing value or "true" (any case) gives AND; any other text gives false.
            String ia = ValuesEmulator.getString(pipeline,
                    "isAnd");
            boolean isAnd = true;

            if(ia == null ||
                    (ia != null && ia.equalsIgnoreCase("true")))
            {
                isAnd = true;
            }
            else
            {
                isAnd = false;
            }

            // Custom Datastore information
            String documentName = ValuesEmulator.getString(pipeline,
                    "documentName");
            String fieldName = ValuesEmulator.getString(pipeline,
                    "fieldName");
            String fieldType = ValuesEmulator.getString(pipeline,
                    "fieldType");
            String comparator = ValuesEmulator.getString(pipeline,
                    "comparator");
            String value = ValuesEmulator.getString(pipeline,
                    "value");

            // All five fields must be non-null to apply the criterion. Empty strings count as
            // present, so "" values still build the table below. If any field is null, the search
            // runs with no custom table.
            if((documentName == null) ||
                    (fieldName == null) ||
                    (fieldType == null) ||
                    (comparator == null) ||
                    (value == null))
            {
                bl = Instance.getInstanceListPublic(Service.getUser(),
                        session.getLocale(),
                        modelIDSet,
                        nameInput,
                        statusSet,
                        id,
                        parentid,
                        customid,
                        dateCreated,
                        fromDate,
                        toDate,
                        stepid,
                        user,
                        role,
                        null,
                        maxRows,
                        isAnd);
            }
            else
            {
                // Builds a one-row, five-column table in the order document name, field name,
                // field type, comparator, value. That is the shape getInstanceListCustomDataSet
                // accepts as customTable, so both services hand Instance the same format.
                String customTable[][] = new String[1][5];
                customTable[0][0] = documentName;
                customTable[0][1] = fieldName;
                customTable[0][2] = fieldType;
                customTable[0][3] = comparator;
                customTable[0][4] = value;

                bl = Instance.getInstanceListPublic(Service.getUser(),
                        session.getLocale(),
                        modelIDSet,
                        nameInput,
                        statusSet,
                        id,
                        parentid,
                        customid,
                        dateCreated,
                        fromDate,
                        toDate,
                        stepid,
                        user,
                        role,
                        customTable,
                        maxRows,
                        isAnd);
            }

            // Sort
            String sortBy = (String) ValuesEmulator.get(pipeline,
                    "sortColumn");

            String sortOrder = (String) ValuesEmulator.get(pipeline,
                    "sortAscending");

            // Both sorting and table building here also check bl for null before use.
            if(bl != null && sortBy != null && !sortBy.equals("") &&
                    sortOrder != null && !sortOrder.equals(""))
            {
                // Case-sensitive: only "true" sorts ascending.
                if(sortOrder.equals("true"))
                {
                    bl.sort(sortBy,
                            true);
                }
                else
                {
                    bl.sort(sortBy,
                            false);
                }
            }

            com.wm.util.Table t = null;

            // With a null or empty list, "instances" is put as null.
            if(bl != null && bl.getRowCount() > 0)
            {
                t = new com.wm.util.Table(bl.getFields());

                while(bl.next())
                {
                    t.addRow(bl.getRow());
                }
            }

            ValuesEmulator.put(pipeline,
                    "instances",
                    t);
        }
        catch(Exception e)
        {
            // Logged and turned into a localized "message" before the rethrow.
            Debug.logError(28,
                    119,
                    e.toString());
            String message = PkgUtil.msg(28,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    message);

            // Tagged with the name "getInstanceList" in the rethrow.
            MonitorUtil.rethrow(e, PATH, "getInstanceList");
        }
    }

    /**
     * Returns the data of one instance.
     *
     *
     * @param pipeline - Input: instanceID (must be specified)
     *                   Output: IData data, contextID, String processControl
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstance(IData pipeline)
            throws ServiceException
    {
        try
        {
            // Taken through MonitorUtil.getRequiredParam; any failure there lands in the catch and
            // is rethrown.
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");

            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            IData data = null;

            // The instance data is built with the caller's session locale.
            data = Instance.getInstance(id,
                    locale);
            ValuesEmulator.put(pipeline,
                    "data",
                    data);
            // contextID is copied from the returned data to the top level of the pipeline, so
            // callers can read it without opening "data".
            ValuesEmulator.put(pipeline,
                    "contextID",
                    ValuesEmulator.get(data,
                            "contextID"));
            // String.valueOf on a boolean always yields "true" or "false", so processControl is a
            // text flag for the current user's processSuspend setting.
            ValuesEmulator.put(pipeline,
                    "processControl",
                    String.valueOf(Permissions.getBooleanSetting(Service.getUser().getName(),
                            "processSuspend")));
        }
        catch(Exception e)
        {
            // Only rethrows; no log entry and no "message" key are written.
            MonitorUtil.rethrow(e, PATH, "getInstance");
        }
    }

    /**
     * Returns the model information for a specified instanceID
     *
     *
     * @param pipeline - Input: String instanceID (must be specified as input)
     *                   Output: IData data
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceModelInfo(IData pipeline)
            throws ServiceException
    {
        try
        {
            // instanceID is read through MonitorUtil.getRequiredParam, as in getInstance.
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");

            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            IData data = null;

            // Model details are looked up with the session locale and written under "data"
            // unchanged.
            data = Instance.getInstanceModelInfo(id,
                    locale);
            ValuesEmulator.put(pipeline,
                    "data",
                    data);
        }
        catch(Exception e)
        {
            MonitorUtil.rethrow(e, PATH, "getInstanceModelInfo");
        }
    }

    /**
     * Generate the instance image.
     *
     *
     * @param pipeline - Input: String instanceID, String nodeID, String imageType
     *                   Output: IData imageData, or String imageError on failure
     *
     * @throws ServiceException - if the image cannot be created
     */
    public static final void generateInstanceImage(IData pipeline)
            throws ServiceException
    {
        try
        {
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");
            // nodeID and imageType are optional: missing keys reach Instance as null.
            String nodeID = ValuesEmulator.getString(pipeline,
                    "nodeID");
            String imageType = ValuesEmulator.getString(pipeline,
                    "imageType");

            // The invoking user is passed in alongside the instance and node identifiers.
            IData data = Instance.generateInstanceImage(id,
                    nodeID,
                    Service.getUser(),
                    imageType);

            ValuesEmulator.put(pipeline,
                    "imageData",
                    data);
        }
        catch(Exception e)
        {
            // The localized label is put under "imageError" before the rethrow, so it is present
            // in the pipeline even though the exception still propagates.
            ValuesEmulator.put(pipeline,
                    "imageError",
                    PkgUtil.lbl("pm.couldNotCreateImage"));
            MonitorUtil.rethrow(e, PATH, "generateInstanceImage");
        }
    }

    /**
     * Given an instance ID, returns the steps in this instance.
     *
     *
     * @param pipeline - Input: String instanceID; Output: com.wm.util.Table instanceSteps,
     *                   HashMap stepNames
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceSteps(IData pipeline)
            throws ServiceException
    {
        // Declared before the try so the catch can include the id in its log entry and message. It
        // is still null if getRequiredParam itself failed.
        String id = null;
        try
        {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");

            // Without the viewStatus permission the method returns quietly, adding nothing to the
            // pipeline and raising no error.
            if(Permissions.getBooleanSetting(Service.getUser().getName(),
                    "viewStatus"))
            {
                BasicList bl = null;

                // One call returns both the step table under "steps" and a step-name map under
                // "stepNames".
                com.wm.data.IData data = Instance.getInstanceSteps(id,
                        locale);
                com.wm.util.Table steps = (com.wm.util.Table) com.wm.data.ValuesEmulator.get(data,
                        "steps");
                // The steps table is republished under the different key "instanceSteps".
                ValuesEmulator.put(pipeline,
                        "instanceSteps",
                        steps);

                // The stepNames map is what getInstanceActivityLogs reads back after calling this
                // method on the same pipeline.
                HashMap names = (HashMap) com.wm.data.ValuesEmulator.get(data,
                        "stepNames");
                ValuesEmulator.put(pipeline,
                        "stepNames",
                        names);
            }
        }
        catch(Exception e)
        {
            // Logs code 903 with both the id and the exception text, and the same two values fill
            // the localized "message" before rethrowing.
            Debug.logError(903,
                    119,
                    id,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(903,
                            new String[]
            {
                id, e.toString()
            }));
            MonitorUtil.rethrow(e, PATH, "getInstanceSteps");
        }
    }

    /**
     * Returns the transitions that occured in this instance.  This method calls
     * the method "getInstanceTransitions" in the class Instance.
     *
     *
     * @param pipeline - Input: String instanceID; Output: com.wm.util.Table transitions,
     *                   set only if there are any
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceTransitions(IData pipeline)
            throws ServiceException
    {
        String id = null;
        try
        {
            // The instanceID is required, and the id is kept outside the try for the log call in
            // the catch.
            id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");

            com.wm.util.Table t = Instance.getInstanceTransitions(id);

            // "transitions" is set only when the table is non-null and has rows, so callers must
            // treat a missing key as no transitions.
            if(t != null && t.getRowCount() > 0)
            {
                ValuesEmulator.put(pipeline,
                        "transitions",
                        t);
            }
        }
        catch(Exception e)
        {
            // Unlike most services here, this passes the exception object itself to the log and
            // sets no "message".
            Debug.logError(904,
                    119,
                    id,
                    e);

            MonitorUtil.rethrow(e, PATH, "getInstanceTransitions");
        }
    }

    /**
     * Returns the activity log table for this instance. This method calls the method
     * "getInstanceActivityLogs" in the class Instance.
     *
     *
     * @param pipeline - Input: String instanceID, HashMap stepNames (optional)
     *                   Output: com.wm.util.Table activityLog
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceActivityLogs(IData pipeline)
            throws ServiceException
    {

        try
        {
            // Without the viewActivityLog permission nothing is written and no error is raised.
            if(Permissions.getBooleanSetting(Service.getUser().getName(),
                    "viewActivityLog"))
            {
                boolean inputStepNames = false;

                // A caller may supply step names; a null or empty map is treated as not supplied.
                HashMap names = (HashMap) com.wm.data.ValuesEmulator.get(pipeline,
                        "stepNames");

                // When names are missing, getInstanceSteps runs on this same pipeline to fill
                // "stepNames". That call needs instanceID and the viewStatus permission; without
                // that permission it adds nothing, and names stays null. If it throws, its own
                // message is replaced by this method's catch before a second rethrow.
                if(names == null || names.size() < 1)
                {
                    getInstanceSteps(pipeline);
                    names = (HashMap) com.wm.data.ValuesEmulator.get(pipeline,
                            "stepNames");
                }
                else
                    inputStepNames = true;

                // Read directly rather than through getRequiredParam, so when the caller supplied
                // stepNames a missing instanceID reaches Instance as null.
                String instanceID = (String) com.wm.data.ValuesEmulator.get(pipeline,
                        "instanceID");
                com.wm.util.Table t = Instance.getInstanceActivityLogs(instanceID,
                        names);

                // The result is stored before the cleanup below. The "instanceSteps" key is
                // removed in every case, even if the caller put it there.
                com.wm.data.ValuesEmulator.put(pipeline,
                        "activityLog",
                        t);
                // Remove the step data that getInstanceSteps put into the
                // pipeline; stepNames given as input are kept.
                com.wm.data.ValuesEmulator.remove(pipeline,
                        "instanceSteps");
                // The inputStepNames flag records which of the two paths supplied the map.
                if(!inputStepNames)
                    com.wm.data.ValuesEmulator.remove(pipeline,
                            "stepNames");
            }
        }
        catch(Exception e)
        {
            // Logs code 46 and sets the matching localized message before rethrowing.
            Debug.logError(46,
                    119,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(46,
                            e.toString()));

            MonitorUtil.rethrow(e, PATH, "getInstanceActivityLogs");
        }
    }

    /**
     * Return custom data for an instance.  This method calls the method
     * "getInstanceCustomData" in the class Instance.
     *
     * @param pipeline - Input: instanceID, recent, documentName, fieldName, sortBy, sortOrder
     *                   Output: com.wm.util.Table customData
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceCustomData(IData pipeline)
            throws ServiceException
    {
        try
        {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();
            // instanceID is required; the remaining filter and sort inputs are optional raw casts,
            // passed on as null when absent.
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");
            String recent = (String) ValuesEmulator.get(pipeline,
                    "recent");
            String docName = (String) ValuesEmulator.get(pipeline,
                    "documentName");
            String fieldName = (String) ValuesEmulator.get(pipeline,
                    "fieldName");
            String sort = (String) ValuesEmulator.get(pipeline,
                    "sortBy");
            String sortOrder = (String) ValuesEmulator.get(pipeline,
                    "sortOrder");

            // get the custom table for this instance

            if(Permissions.getBooleanSetting(Service.getUser().getName(),
                    "viewCustomData"))
            {
                // Only reached with the viewCustomData permission; without it no "customData" key
                // is written.
                com.wm.util.Table table = Instance.getInstanceCustomData(id,
                        recent,
                        docName,
                        fieldName,
                        sort,
                        sortOrder,
                        locale);

                // Walks every row once by index and rewrites only the STRINGVALUE column.
                int rowCount = table.getRowCount();
                for(int rowId = 0;rowId < rowCount;rowId++ )
                {
                    Values row = table.getRow(rowId);
                    // Rows whose STRINGVALUE is null are left as they are.
                    String stringValue = row.getString("STRINGVALUE");
                    if(stringValue != null)
                    {
                        Encoder encoder = ESAPI.encoder();
                        // ESAPI's decodeForHTML turns HTML entities back into characters. For
                        // example, "&lt;b&gt;" becomes "<b>", so the stored value is published in
                        // decoded form.
                        String decodedString = encoder.decodeForHTML(stringValue);
                        row.put("STRINGVALUE",decodedString);
                        // The modified row is written back at the same index so the table holds
                        // the decoded value.
                        table.updateRow(rowId, row);
                    }
                }
                ValuesEmulator.put(pipeline,
                        "customData",
                        table);
            }
        }
        catch(Exception e)
        {
            // The exception object is logged, and its text fills the localized "message".
            Debug.logError(55,
                    119,
                    e);
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(55,
                            e.toString()));
            MonitorUtil.rethrow(e, PATH, "getInstanceCustomData");
        }
    }

    /**
     * Return the conversation ID for an instance.  This method calls the method
     * "getInstanceConversationID" in the class Instance.
     *
     * @param pipeline - Input: String instanceID, Output: conversationID
     *                   String conversationID
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceConversationID(IData pipeline)
            throws ServiceException
    {
        try
        {
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");
            // Looked up by instance id alone, with no user or locale.
            String convid = Instance.getInstanceConversationID(id);

            ValuesEmulator.put(pipeline,
                    "conversationID",
                    convid);
        }
        catch(Exception e)
        {
            // Logs code 44 and sets the matching message before rethrowing.
            Debug.logError(44,
                    119,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(44,
                            e.toString()));

            MonitorUtil.rethrow(e, PATH, "getInstanceConversationID");
        }
    }

    /**
     * Returns the instance errors
     *
     * @param pipeline - Input: String instanceID
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceErrors(IData pipeline)
            throws ServiceException
    {
        try
        {
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");

            // The table goes under "instanceErrors" as returned, with no row-count check.
            com.wm.util.Table t = Instance.getInstanceErrors(id);
            ValuesEmulator.put(pipeline,
                    "instanceErrors",
                    t);
        }
        catch(Exception e)
        {
            // This failure is logged at critical level, unlike the error-level logging used
            // elsewhere.
            Debug.logCritical(213,
                    119,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(213,
                            e.toString()));

            MonitorUtil.rethrow(e, PATH, "getInstanceErrors");
        }
    }

    /**
     * Get the control information of an instance (needs the processSuspend
     * or processResubmit permission)
     *
     * @param pipeline - Input: String instanceID
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getInstanceControl(IData pipeline)
            throws ServiceException
    {
        try
        {
            Session session = InvokeState.getCurrentSession();
            Locale locale = session.getLocale();

            // Either permission is enough; with neither, the method returns without writing
            // anything.
            if(Permissions.getBooleanSetting(Service.getUser().getName(),
                    "processSuspend") ||
                    Permissions.getBooleanSetting(Service.getUser().getName(),
                            "processResubmit"))
            {
                String id = MonitorUtil.getRequiredParam(pipeline,
                        "instanceID");
                // The instance steps are fetched only to obtain the step-name map that
                // getInstanceControl takes.
                com.wm.data.IData data = Instance.getInstanceSteps(id,
                        locale);
                HashMap names = (HashMap) com.wm.data.ValuesEmulator.get(data,
                        "stepNames");

                // When the map is missing, the identical lookup is repeated once and its stepNames
                // used. If that is also null, null is passed on.
                if(names == null)
                {
                    IData d = Instance.getInstanceSteps(id,
                            locale);
                    names = (HashMap) com.wm.data.ValuesEmulator.get(d,
                            "stepNames");
                }

                // The control table is built from the instance id, the locale and the step names.
                com.wm.util.Table t = Instance.getInstanceControl(id,
                        locale,
                        names);

                // The result is stored under "instanceControl" through
                // MonitorUtil.storeInPipeAndSession rather than a plain pipeline put.
                MonitorUtil.storeInPipeAndSession("instanceControl",
                        t,
                        pipeline);
            }
        }
        catch(Exception e)
        {
            // Logs code 47 and sets the localized "message" before rethrowing.
            Debug.logError(47,
                    119,
                    e.toString());
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(47,
                            e.toString()));

            MonitorUtil.rethrow(e, PATH, "getInstanceControl");
        }
    }

    /**
     * Get the field names from custom data store
     *
     * @param pipeline - Input: String instanceID
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getFieldNames(IData pipeline)
            throws ServiceException
    {
        try
        {
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");
            // Field names are looked up by instance id and stored under "fieldNames" via
            // MonitorUtil.storeInPipeAndSession.
            com.wm.util.Table t = Instance.getFieldNames(id);
            MonitorUtil.storeInPipeAndSession("fieldNames",
                    t,
                    pipeline);
        }
        catch(Exception e)
        {
            // Here the message is set before logging, the reverse of most services. The order does
            // not change the result, since both happen before the rethrow.
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(56,
                            e.toString()));
            Debug.logError(56,
                    119,
                    e);
            MonitorUtil.rethrow(e, PATH, "getFieldNames");
        }

    }

    /**
     * Get the document names from custom data store
     *
     * @param pipeline - Input: String instanceID
     *
     * @throws ServiceException - if the lookup fails
     */
    public static final void getDocumentNames(IData pipeline)
            throws ServiceException
    {
        try
        {
            String id = MonitorUtil.getRequiredParam(pipeline,
                    "instanceID");
            // Document names for the instance are stored under "documentNames" via
            // MonitorUtil.storeInPipeAndSession.
            com.wm.util.Table t = Instance.getDocumentNames(id);
            MonitorUtil.storeInPipeAndSession("documentNames",
                    t,
                    pipeline);
        }
        catch(Exception e)
        {
            // The localized message for code 57 is set first, then the exception object is logged,
            // then it is rethrown.
            ValuesEmulator.put(pipeline,
                    "message",
                    PkgUtil.msg(57,
                            e.toString()));

            Debug.logError(57,
                    119,
                    e);
            MonitorUtil.rethrow(e, PATH, "getDocumentNames");
        }

    }
}
