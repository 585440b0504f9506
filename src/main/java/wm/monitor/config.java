/*
 * Exposes services that read and write per-entity permission and preference settings, each taking
 * inputs from and writing results to an IData pipeline. The read services turn model, service or
 * document filter lists into two-column ID/LABEL tables: getFilterPageAll gives the selectable
 * choices, and getFilterPageFilter gives the current selection. The three get*Filter services set
 * filterType and invoke getFilterPageFilter through the server. The update and remove services
 * pass PERM or PREF to a shared worker, which picks the permission or preference attribute store,
 * changes it, saves it and puts a message in the pipeline.
 */
package wm.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Document;
import com.wm.monitor.app.Model;
import com.wm.monitor.app.Service;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.DBMessages;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.permission.AttributeSet;
import com.wm.monitor.permission.EntityAttributes;
import com.wm.util.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

// --------------------------------------
// ************ config ************
// --------------------------------------
public final class config
{
  // --------------------------------------
  // ************ DATA ************
  // --------------------------------------
  static final config _instance = new config();
  /**
   * Selector passed to the shared update and remove workers; each worker tests only for PERM, so
   * any other value takes the preferences branch.
   */
  private static final int PERM = 1;
  private static final int PREF = 2;
  /**
   * Compared case-insensitively against the attrType input, so "PERM" and "Perm" also select
   * permissions mode; any other attrType value, not only "pref", is handled as preferences mode.
   */
  private static final String AT_PERM = "perm";
  private static final String AT_PREF = "pref";
  /**
   * Filter type keys, matched against the filterType input; updateFilterAttribute and
   * removeFilterAttribute also pass filterType straight through as the stored attribute name.
   */
  private static final String MDLFLTR_KEY = "modelFilter";
  private static final String SVCFLTR_KEY = "serviceFilter";
  private static final String DOCFLTR_KEY = "documentFilter";
  /**
   * Sentinel entries inside filter lists: a list containing INCLUDEALL makes getFilterPageAll
   * widen to the full list, and INCLUDENONE is dropped when a filter is saved; both get localized
   * labels in filterListToTable.
   */
  private static final String FLTR_INCLUDE_ALL = "INCLUDEALL";
  private static final String FLTR_INCLUDE_NONE = "INCLUDENONE";
  /**
   * Passed to MonitorUtil.rethrow and used as the interface name in Service.doInvoke, so it must
   * stay equal to this class's package-qualified name for the get*Filter services to find
   * getFilterPageFilter.
   */
  private static final String CLASS = "wm.monitor.config";

  // --------------------------------------
  // ************ factory ************
  // --------------------------------------
  static config _newInstance()
  {
    return new config();
  }

  static config _cast(Object o)
  {
    return (config)o;
  }

  // --------------------------------------
  // ************ putDefaultConfig ************
  // --------------------------------------
  public static final void putDefaultConfig(IData pipeline)
    throws ServiceException
  {
    // Delegates entirely to Permissions.putDefaultConfig; the pipeline is neither read nor
    // written.
    try
    {
      // no input fields

      // Execute service logic
      Permissions.putDefaultConfig();
    }
    catch(Exception e)
    {
      // Failures are logged and then handed to MonitorUtil.rethrow with the class and service
      // name, the same pattern each catch block in this class follows.
      Debug.logError(837, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "putDefaultConfig");
    }
  } // putDefaultConfig


  // --------------------------------------
  // ************ getFilterPageAll ************
  // --------------------------------------
  public static final void getFilterPageAll(IData pipeline)
    throws ServiceException
  {
    // Returns the choices for a filter page as table "all". Example: attrType "perm" with
    // filterType "serviceFilter" returns every service name; attrType "pref" returns the entity's
    // allowance, such as [A, B] giving rows A and B, unless that allowance contains INCLUDEALL.
    try
    {
      // pipeline input
      String entityType = MonitorUtil.getRequiredParam(pipeline, "entityType");
      String entityName = MonitorUtil.getRequiredParam(pipeline, "entityName");
      String attrType = MonitorUtil.getRequiredParam(pipeline, "attrType");
      // filterType must match one of the three keys exactly here, case-sensitively, unlike the
      // case-insensitive check in the update and remove workers.
      String filterType = MonitorUtil.getRequiredParam(pipeline, "filterType");

      // Execute service logic
      // get the All list, based on if the user is in permissions mode or preferences mode
      List v = null;
      // The false, null, null arguments request the list without entity scoping, unlike the
      // preferences branch below.
      if (attrType.equalsIgnoreCase(config.AT_PERM))
      {
        // permissions mode
        if (filterType.equals(config.MDLFLTR_KEY))
          v = Model.getAllModelIDs(false, null, null);
        else if (filterType.equals(config.SVCFLTR_KEY))
          v = Service.getAllServiceNames(false, null, null);
        else if (filterType.equals(config.DOCFLTR_KEY))
          v = Document.getAllDocumentNames(false, null, null);
      }
      else
      {
        // preferences mode
        v = Permissions.getFilterAllowance(entityType, entityName, filterType);

        // check if ALL has been set in the allowed list which means no filtering
        // has been set at the permissions level, so we need to show all results
        // so that the user has the ability to limit it in their preferences
        if (v.contains(config.FLTR_INCLUDE_ALL))
        {
          // The allowance holds INCLUDEALL, so it is replaced by the full list; here the calls
          // pass true with entityType and entityName instead of false, null, null.
          if (filterType.equals(config.MDLFLTR_KEY))
            v = Model.getAllModelIDs(true, entityType, entityName);
          else if (filterType.equals(config.SVCFLTR_KEY))
            v = Service.getAllServiceNames(true, entityType, entityName);
          else if (filterType.equals(config.DOCFLTR_KEY))
            v = Document.getAllDocumentNames(true, entityType, entityName);
        }
      }

      // put the String list into a Table
      Table t = filterListToTable(v, filterType);

      // pipeline output
      ValuesEmulator.put(pipeline, "all", t);
    }
    catch(Exception e)
    {
      Debug.logError(836, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "getFilterPageAll");
    }
  } // getFilterPageAll


  // --------------------------------------
  // ************ getFilterPageFilter ************
  // --------------------------------------
  public static final void getFilterPageFilter(IData pipeline)
    throws ServiceException
  {
    // Service entry point; passes bypassCheck false so preferences mode reads the stored setting.
    getFilterPageFilter(pipeline, false);
  } // getFilterPageFilter
  /**
   * Returns the current selection as table "filter". Permissions mode returns the entity's
   * allowance; preferences mode returns the stored setting for entityName alone; with bypassCheck
   * true in preferences mode, the stored setting is not read and the result is the one-entry list
   * [INCLUDEALL].
   */
  public static final void getFilterPageFilter(IData pipeline, boolean bypassCheck)
    throws ServiceException
  {
    try
    {
      // pipeline input
      String entityType = MonitorUtil.getRequiredParam(pipeline, "entityType");
      String entityName = MonitorUtil.getRequiredParam(pipeline, "entityName");
      String attrType = MonitorUtil.getRequiredParam(pipeline, "attrType");
      // All four inputs are required even on paths that do not use them, such as entityType in
      // preferences mode.
      String filterType = MonitorUtil.getRequiredParam(pipeline, "filterType");

      // Execute service logic
      // get the Filter list, based on if the user is in permissions mode or preferences mode
      List v;
      // Case-insensitive test, so any attrType other than a form of "perm" counts as preferences.
      if (attrType.equalsIgnoreCase(config.AT_PERM))
      {
        // permissions mode
        v = Permissions.getFilterAllowance(entityType, entityName, filterType);
      }
      else if (!bypassCheck)
      {
        // preferences mode
        v = Permissions.getFilterSetting(entityName, filterType);
      }
      else
      {
        // override preferences
        v = new ArrayList();
        // This one entry becomes a single row whose label comes from the resource bundle key
        // INCLUDEALL plus the type suffix.
        v.add(config.FLTR_INCLUDE_ALL);
      }

      // put the String list into a Table
      Table t = filterListToTable(v, filterType);

      // pipeline output
      ValuesEmulator.put(pipeline, "filter", t);
    }
    catch(Throwable t)
    {
      // Catches Throwable rather than Exception, so errors as well as exceptions are logged and
      // passed to rethrow.
      Debug.logError(836, 119, t.toString());
      MonitorUtil.rethrow(t, config.CLASS, "getFilterPageFilter");
    }
  } // getFilterPageFilter


  // --------------------------------------
  // ************ getModelFilter ************
  // --------------------------------------
  public static final void getModelFilter(IData pipeline)
    throws ServiceException
  {
    // Sets filterType to modelFilter, then runs getFilterPageFilter as a server invocation rather
    // than a direct call; entityType, entityName and attrType must already be in the pipeline or
    // the required-parameter checks there fail.
    try
    {
      // pipeline input
      ValuesEmulator.put(pipeline, "filterType", config.MDLFLTR_KEY);

      // Execute service logic
      // use the getFilterPageFilter service
      com.wm.app.b2b.server.Service.doInvoke(config.CLASS, "getFilterPageFilter", pipeline);
    }
    catch(Throwable t)
    {
      Debug.logError(836, 119, t.toString());
      MonitorUtil.rethrow(t, config.CLASS, "getModelFilter");
    }
  } // getModelFilter


  // --------------------------------------
  // ************ getServiceFilter ************
  // --------------------------------------
  public static final void getServiceFilter(IData pipeline)
    throws ServiceException
  {
    // Same flow as getModelFilter, with filterType set to serviceFilter.
    try
    {
      // pipeline input
      ValuesEmulator.put(pipeline, "filterType", config.SVCFLTR_KEY);

      // Execute service logic
      // use the getFilterPageFilter service
      com.wm.app.b2b.server.Service.doInvoke(config.CLASS, "getFilterPageFilter", pipeline);
    }
    catch(Throwable t)
    {
      Debug.logError(836, 119, t.toString());
      MonitorUtil.rethrow(t, config.CLASS, "getServiceFilter");
    }
  } // getServiceFilter


  // --------------------------------------
  // ************ getDocumentFilter ************
  // --------------------------------------
  public static final void getDocumentFilter(IData pipeline)
    throws ServiceException
  {
    // Same flow as getModelFilter, with filterType set to documentFilter.
    try
    {
      // pipeline input
      ValuesEmulator.put(pipeline, "filterType", config.DOCFLTR_KEY);

      // Execute service logic
      // use the getFilterPageFilter service
      com.wm.app.b2b.server.Service.doInvoke(config.CLASS, "getFilterPageFilter", pipeline);
    }
    catch(Throwable t)
    {
      Debug.logError(836, 119, t.toString());
      MonitorUtil.rethrow(t, config.CLASS, "getDocumentFilter");
    }
  } // getDocumentFilter


  // --------------------------------------
  // ************ filterListToTable ************
  // --------------------------------------
  //
  // private utility method used to convert a List into a Table
  //
  private static Table filterListToTable(List v, String filterType)
  {
    // initialize a new Table
    String[] cols =
    {
      "ID",
      "LABEL"
    };
    // Each list entry becomes one ID/LABEL row in list order; an empty list gives a table with
    // columns and no rows.
    Table t = new Table(cols);

    // convert the List into a Table
    if (filterType.equals(config.MDLFLTR_KEY))
    {
      // models need to look up the label
      for (Iterator e = v.iterator(); e.hasNext();)
      {
        // Entries are cast to String, so the list must hold only Strings.
        String key = (String) e.next();
        String label = null;
        try
        {
          // Model IDs are looked up for a display label; an SQLException leaves label null and the
          // fallback below applies instead of failing the page.
          label = DbUtil.getProcessLabel(key);
        }
        catch(SQLException e1) { /* fail silently*/ }

        // A null or empty label is replaced: a sentinel gets localized text, any other ID is shown
        // as itself. Example: key INCLUDENONE with no stored label reads bundle key
        // INCLUDENONE_MODELS.
        if ((label == null) || (label.length() == 0))
        {
          if (key.equals(config.FLTR_INCLUDE_ALL) || key.equals(config.FLTR_INCLUDE_NONE))
          {
            // get the user's locale
            Session session = InvokeState.getCurrentSession();
            // The bundle is resolved for every sentinel row from the current session's locale, so
            // this path runs inside an invoking session.
            Locale locale = session.getLocale();

            // load the resource bundle
            ResourceBundle rb = ResourceBundle.getBundle(DBMessages.class.getName(), locale);

            // set the label by grabbing the string from the resource bundle and
            // parameterizing the key with _MODELS
            label = rb.getString(key + "_MODELS");
          }
          else
          {
            // no label found, so use the key as the label
            label = key;
          }
        }

        String[] row =
        {
          key,
          label
        };
        t.addRow(row);
      }
    }
    else
    {
      for (Iterator e = v.iterator(); e.hasNext();)
      {
        String key = (String) e.next();
        // Services and documents have no label lookup; the name is its own label unless it is a
        // sentinel.
        String label = key;
        // Example: INCLUDEALL under serviceFilter reads bundle key INCLUDEALL_SERVICES and under
        // documentFilter INCLUDEALL_DOCUMENTS; for any other filterType the raw key stays as the
        // label.
        if (key.equals(config.FLTR_INCLUDE_ALL) || key.equals(config.FLTR_INCLUDE_NONE))
        {
          // get the user's locale
          Session session = InvokeState.getCurrentSession();
          Locale locale = session.getLocale();

          // load the resource bundle
          ResourceBundle rb = ResourceBundle.getBundle(DBMessages.class.getName(), locale);

          // set the label by grabbing the string from the resource bundle and
          // parameterizing the key with _SERVICES or _DOCUMENTS
          if (filterType.equals(config.SVCFLTR_KEY))
            label = rb.getString(key + "_SERVICES");
          else if (filterType.equals(config.DOCFLTR_KEY))
            label = rb.getString(key + "_DOCUMENTS");
        }

        String[] row =
        {
          key,
          label
        };
        t.addRow(row);
      }
    }

    return t;
  } // filterListToTable


  // --------------------------------------
  // ************ updateEntityPermissions ************
  // --------------------------------------
  public static final void updateEntityPermissions(IData pipeline)
    throws ServiceException
  {
    try
    {
      // Permissions and preferences share one worker; only the attribute store it picks differs.
      config.updateEntityAttributes(pipeline, config.PERM);
    }
    catch(Exception e)
    {
      Debug.logError(837, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "updateEntityPermissions");
    }
  } // updateEntityPermissions


  // --------------------------------------
  // ************ updateUserPreferences ************
  // --------------------------------------
  public static final void updateUserPreferences(IData pipeline)
    throws ServiceException
  {
    try
    {
      // Same worker as updateEntityPermissions, with PREF choosing the preference store.
      config.updateEntityAttributes(pipeline, config.PREF);
    }
    catch(Exception e)
    {
      Debug.logError(837, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "updateUserPreferences");
    }
  } // updateUserPreferences


  // --------------------------------------
  // ************ updateEntityAttributes ************
  // --------------------------------------
  public static final void updateEntityAttributes(IData pipeline, int attrType)
    throws Exception
  {
    // data
    final String UPD = "update";
    // Both cursors start null so the finally block can release whichever was created, even when
    // the input checks throw.
    IDataCursor cPipe = null;
    IDataCursor cEntityUpds = null;

    try
    {
      // initialize so we can use this with preferences too
      AttributeSet as = null;
      // PERM picks the permission store; any other attrType picks the preference store.
      if (attrType == config.PERM)
      {
        as = EntityAttributes.getPerms();
      }
      else
      {
        as = EntityAttributes.getPrefs();
      }

      // object to iterate over pipeline
      cPipe = pipeline.getCursor();

      // pipeline input
      String entityName = MonitorUtil.getRequiredParam(pipeline, "entityName");
      // An empty name is rejected here, on top of the required-parameter check.
      if (entityName.length() == 0)
        throw new ServiceException(PkgUtil.msg(802, "entityName"));

      // iterate through the pipeline and apply every "update" prefixed field
      // as an attribute of the entity
      String key = null;
      String attrName = null;
      Object attrValue = null;
      boolean dirty = false;
      // Walks every pipeline entry once; the do/while reads the first entry before calling next().
      cPipe.first();
      do
      {
        key = cPipe.getKey();
        // Only keys starting with "update" are treated as attributes, and the rest of the key is
        // the attribute name. Example: "updateRefresh" sets attribute "Refresh", while
        // "updateModelList" is skipped because it ends with "List".
        if (key.startsWith(UPD))
        {
          // we want to ignore attribute list objects since they
          // are multi-part selects
          Debug.logDebugPlus(5, 806, 119, key);
          if (!key.endsWith("List"))
          {
            attrName = key.substring(UPD.length());
            attrValue = cPipe.getValue();
            Debug.logDebugPlus(5, 807, 119, attrName, String.valueOf(attrValue));
            // Null values are skipped entirely and do not mark the set as changed.
            if (attrValue != null)
            {
              // check for String, check for boolean ('true' or 'false'),
              // otherwise its an Object
              if (attrValue instanceof String)
              {
                String strValue = (String)attrValue;
                // Only the exact strings "true" and "false" become Boolean; "TRUE" does not match
                // and is stored as a String.
                if (strValue.equals("true") || strValue.equals("false"))
                {
                  // Boolean
                  Debug.logDebugPlus(5, 808, 119);
                  as.setAttribute(entityName, attrName, new Boolean(strValue));
                }
                else
                {
                  // String
                  if (strValue.length() > 0)
                  {
                    // An empty string makes no setAttribute call, although dirty is still set
                    // below.
                    Debug.logDebugPlus(5, 809, 119);
                    as.setAttribute(entityName, attrName, strValue);
                  }
                }
              }
              else
              {
                // Object
                Debug.logDebugPlus(5, 810, 119);
                as.setAttribute(entityName, attrName, attrValue);
              }
              // Set for each non-null update field, so save runs only when at least one was seen.
              dirty = true;
            }
          }
        }
      }
      while(cPipe.next());

      if (dirty)
        as.save(); // save changes if there are any

      // pipeline output
      cPipe.insertAfter("message", PkgUtil.msg(823, entityName));
    }
    finally
    {
      if (cEntityUpds != null)
        cEntityUpds.destroy();
      // The pipeline cursor is released whether the update succeeded or threw; the message insert
      // above uses it, so it must come before this.
      if (cPipe != null)
        cPipe.destroy();
    }
  } // updateEntityAttributes


  // --------------------------------------
  // ************ updateFilterPerm ************
  // --------------------------------------
  public static final void updateFilterPerm(IData pipeline)
    throws ServiceException
  {
    try
    {
      // Filter lists share one worker for both stores; PERM selects the permission side.
      config.updateFilterAttribute(pipeline, config.PERM);
    }
    catch(Exception e)
    {
      Debug.logError(837, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "updateFilterPerm");
    }
  } // updateFilterPerm


  // --------------------------------------
  // ************ updateFilterPref ************
  // --------------------------------------
  public static final void updateFilterPref(IData pipeline)
    throws ServiceException
  {
    try
    {
      // Same worker as updateFilterPerm, with PREF selecting the preference side.
      config.updateFilterAttribute(pipeline, config.PREF);
    }
    catch(Exception e)
    {
      Debug.logError(837, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "updateFilterPref");
    }
  } // updateFilterPref


  // --------------------------------------
  // ************ updateFilterAttribute ************
  // --------------------------------------
  public static final void updateFilterAttribute(IData pipeline, int attrType)
    throws Exception
  {
    // data
    Vector filter = new Vector();

    // pipeline input
    String entityName = MonitorUtil.getRequiredParam(pipeline, "entityName");
    // Input checks run before any store change: an empty entityName, or a filterType matching none
    // of the three keys case-insensitively, raises ServiceException.
    if (entityName.length() == 0)
      throw new ServiceException(PkgUtil.msg(802, "entityName"));
    String filterType = MonitorUtil.getRequiredParam(pipeline, "filterType");
    if (!filterType.equalsIgnoreCase(config.MDLFLTR_KEY) && !filterType.equalsIgnoreCase(config.SVCFLTR_KEY) &&
        !filterType.equalsIgnoreCase(config.DOCFLTR_KEY))
      throw new ServiceException("invalid filterType (" + filterType + ")");
    // The selection arrives as one ';'-delimited string of IDs.
    String strFilter = MonitorUtil.getRequiredParam(pipeline, "filter");

    // populate the filter Vector if results were allowed
    if (strFilter != null && strFilter.length() != 0)
    {
      // the filter is in a ';' delimited String list
      // so populate the filter Vector
      StringTokenizer st = new StringTokenizer(strFilter, ";");
      // Example: "A;INCLUDENONE;B" yields [A, B]; "INCLUDENONE" alone yields an empty list;
      // StringTokenizer skips the empty token in "A;;B".
      while(st.hasMoreTokens())
      {
        String key = st.nextToken();
        if (!key.equals(config.FLTR_INCLUDE_NONE))
          filter.add(key);
      }
    }
    Debug.logDebugPlus(4, 610, 119, filter.toString());

    // update the attribute
    if (attrType == config.PERM)
    {
      // The list replaces the stored value under filterType and the store is saved at once, even
      // when the list is empty, unlike updateEntityAttributes, which saves only when dirty.
      EntityAttributes.setPerm(entityName, filterType, filter);
      EntityAttributes.savePerms();
    }
    else
    {
      EntityAttributes.setPref(entityName, filterType, filter);
      EntityAttributes.savePrefs();
    }

    // pipeline output
    ValuesEmulator.put(pipeline, "message", PkgUtil.msg(823, entityName));
  } // updateFilterAttribute


  // --------------------------------------
  // ************ removeEntityPermissions ************
  // --------------------------------------
  public static final void removeEntityPermissions(IData pipeline)
    throws ServiceException
  {
    try
    {
      // Shares the removal worker; PERM selects the permission store.
      config.removeEntityAttributes(pipeline, config.PERM);
    }
    catch(Exception e)
    {
      Debug.logError(838, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "removeEntityPermissions");
    }
  } // removeEntityPermissions


  // --------------------------------------
  // ************ removeUserPreferences ************
  // --------------------------------------
  public static final void removeUserPreferences(IData pipeline)
    throws ServiceException
  {
    try
    {
      // Same worker as removeEntityPermissions, with PREF selecting the preference store.
      config.removeEntityAttributes(pipeline, config.PREF);
    }
    catch(Exception e)
    {
      Debug.logError(838, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "removeUserPreferences");
    }
  } // removeUserPreferences


  // --------------------------------------
  // ************ removeEntityAttributes ************
  // --------------------------------------
  public static final void removeEntityAttributes(IData pipeline, int attrType)
    throws Exception
  {
    // initialize so we can use this with preferences too
    AttributeSet as = null;
    // PERM picks the permission store; any other attrType picks preferences.
    if (attrType == config.PERM)
    {
      as = EntityAttributes.getPerms();
    }
    else
    {
      as = EntityAttributes.getPrefs();
    }

    // pipeline input
    String entityName = MonitorUtil.getRequiredParam(pipeline, "entityName");
    // Rejects an empty name before anything is removed.
    if (entityName.length() == 0)
      throw new ServiceException(PkgUtil.msg(802, "entityName"));

    // Execute service logic
    as.removeContainer(entityName);
    // Removes the entity's whole container, not a single attribute, and saves without checking
    // whether anything existed.
    as.save();

    // pipeline output
    ValuesEmulator.put(pipeline, "message", PkgUtil.msg(823, entityName));
  } // removeEntityAttributes


  // --------------------------------------
  // ************ removeFilterPerm ************
  // --------------------------------------
  public static final void removeFilterPerm(IData pipeline)
    throws ServiceException
  {
    try
    {
      config.removeFilterAttribute(pipeline, config.PERM);
    }
    catch(Exception e)
    {
      Debug.logError(838, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "removeFilterPerm");
    }
  } // removeFilterPerm


  // --------------------------------------
  // ************ removeFilterPref ************
  // --------------------------------------
  public static final void removeFilterPref(IData pipeline)
    throws ServiceException
  {
    try
    {
      config.removeFilterAttribute(pipeline, config.PREF);
    }
    catch(Exception e)
    {
      Debug.logError(838, 119, e.toString());
      MonitorUtil.rethrow(e, config.CLASS, "removeFilterPref");
    }
  } // removeFilterPref


  // --------------------------------------
  // ************ removeFilterAttribute ************
  // --------------------------------------
  public static final void removeFilterAttribute(IData pipeline, int attrType)
    throws Exception
  {
    // pipeline input
    String entityName = MonitorUtil.getRequiredParam(pipeline, "entityName");
    // Same validation as updateFilterAttribute, so a bad entityName or filterType fails before the
    // store changes.
    if (entityName.length() == 0)
      throw new ServiceException(PkgUtil.msg(802, "entityName"));
    String filterType = MonitorUtil.getRequiredParam(pipeline, "filterType");
    if (!filterType.equalsIgnoreCase(config.MDLFLTR_KEY) && !filterType.equalsIgnoreCase(config.SVCFLTR_KEY) &&
        !filterType.equalsIgnoreCase(config.DOCFLTR_KEY))
      throw new ServiceException("invalid filterType (" + filterType + ")");

    // update the attribute
    if (attrType == config.PERM)
    {
      Debug.logDebugPlus(4, 811, 119, filterType, entityName);
      // Only the named filter attribute is removed, leaving the entity's other settings; the
      // matching store is saved straight after.
      EntityAttributes.removePerm(entityName, filterType);
      EntityAttributes.savePerms();
    }
    else
    {
      Debug.logDebugPlus(4, 812, 119, filterType, entityName);
      // Preference counterpart: removes only this filter attribute and saves the preference store.
      EntityAttributes.removePref(entityName, filterType);
      EntityAttributes.savePrefs();
    }

    // pipeline output
    ValuesEmulator.put(pipeline, "message", PkgUtil.msg(823, entityName));
  } // removeFilterAttribute
} // config
