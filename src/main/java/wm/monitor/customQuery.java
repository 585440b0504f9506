/*
 * Lists, saves, loads and deletes the current user's named custom queries, which QueryAttributes
 * keeps by user name, integer query type and query name. Save methods store either a KeyValueQuery
 * built from a trimmed copy of the pipeline or a StringQuery built from select and where clauses.
 * The two load methods fetch a query by name and type and write its fields back into the pipeline,
 * turning stored long date values into strings or Date objects. On any exception each method logs
 * it, puts a PkgUtil message into the pipeline under "message", and hands it to
 * MonitorUtil.rethrow with PATH and a label.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.permission.QueryAttributes;
import com.wm.monitor.query.KeyValueQuery;
import com.wm.monitor.query.StringQuery;
import com.wm.util.Table;

import java.text.SimpleDateFormat;
import java.util.Date;

/** customQuery
Perform add, update and delete operation for custom query.
*/
public class customQuery
{
/**
 * Eagerly created instance; every service method here is static and none of them reads it.
 */
static final customQuery _instance = new customQuery();

static customQuery _newInstance() { return new customQuery(); }

static customQuery _cast(Object o) { return (customQuery)o; }

/**
 * Reads the query type from "queryType" and returns the current user's saved queries of that type
 * as a Table under "queryList".
 */
public static final void getQueryList (IData pipeline)
         throws MonitorException
{
    try
    {
	int type = ValuesEmulator.getInt(pipeline, "queryType");

	 /* Get query list */
	Table t = QueryAttributes.getQueryList(Service.getUser().getName(), type, true);

	 /* Place in pipeline */
	ValuesEmulator.put(pipeline, "queryList", t);
    }
    catch (Exception e)
    {
	Debug.logError(130, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(130, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getQuerylist");
    }

}

/**
 * Same as getQueryList, but the query type is fixed at 2 instead of being read from the pipeline.
 */
public static final void getServiceQueryList (IData pipeline)
         throws MonitorException
{
    try
    {
	 /* Get query list */
	Table t = QueryAttributes.getQueryList(Service.getUser().getName(), 2, true);

	 /* Place in pipeline */
	ValuesEmulator.put(pipeline, "queryList", t);
    }
    catch (Exception e)
    {
	Debug.logError(130, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(130, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getServiceQuerylist");
    }

}

/**
 * Same as getQueryList, but the query type is fixed at 4.
 */
public static final void getDocumentQueryList (IData pipeline)
         throws MonitorException
{
    try
    {
	 /* Get query list */
	Table t = QueryAttributes.getQueryList(Service.getUser().getName(), 4, true);

	 /* Place in pipeline */
	ValuesEmulator.put(pipeline, "queryList", t);
    }
    catch (Exception e)
    {
	Debug.logError(130, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(130, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getDocumentQuerylist");
    }

}

/**
 * Same as getQueryList, but the query type is fixed at 3.
 */
public static final void getActivationQueryList (IData pipeline)
         throws MonitorException
{
    
    try
    {
	 /* Get query list */
	Table t = QueryAttributes.getQueryList(Service.getUser().getName(), 3, true);

	 /* Place in pipeline */
	ValuesEmulator.put(pipeline, "queryList", t);
    }
    catch (Exception e)
    {
	Debug.logError(130, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(130, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getActivationQuerylist");
    }

}

/**
 * Same as getQueryList, but the query type is fixed at 1, which is the type that loadQuery and
 * loadQueryByName handle with lowercase date keys.
 */
public static final void getProcessQueryList (IData pipeline)
         throws MonitorException
{

    try
    {
	 /* Get query list */
	Table t = QueryAttributes.getQueryList(Service.getUser().getName(), 1, true);

	 /* Place in pipeline */
	ValuesEmulator.put(pipeline, "queryList", t);
    }
    catch (Exception e)
    {
	Debug.logError(130, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(6, e.toString()));
        MonitorUtil.rethrow(e, PATH, "getProcessQuerylist");
    }

}

/**
 * Saves the search fields currently in the pipeline as a KeyValueQuery under the name in
 * "nameQuery" and the type in "queryType". The pipeline is copied and the control keys are
 * stripped from the copy, so only the search fields are stored.
 */
public static final void saveKeyValueQuery (IData pipeline)
         throws MonitorException
{
    Debug.logDebugPlus(4, 958, 119, pipeline);

    try
    {

	String name = ValuesEmulator.getString(pipeline, "nameQuery");
	int type = ValuesEmulator.getInt(pipeline, "queryType");

	 /* Create new instance of data based off pipeline */
	IData data = IDataFactory.create();
	// Copying first means the removals below act on the copy, and the caller's pipeline keeps its
	// control keys.
	IDataUtil.copy(pipeline, data); 
	
	 /* Remove dups */
	ValuesEmulator.remove(data, "customQueries");
	// Each control key is removed together with its "List" variant, so screen and action values
	// are not stored as search criteria.
	ValuesEmulator.remove(data, "customQueriesList");
	ValuesEmulator.remove(data, "loadQuery");
	ValuesEmulator.remove(data, "loadQueryList");
	ValuesEmulator.remove(data, "nameQuery");
	ValuesEmulator.remove(data, "nameQueryList");
	ValuesEmulator.remove(data, "queryAction");
	ValuesEmulator.remove(data, "queryActionList");
	ValuesEmulator.remove(data, "queryType");
	ValuesEmulator.remove(data, "queryTypeList");
	ValuesEmulator.remove(data, "queryObject");
	ValuesEmulator.remove(data, "queryObjectList");
	ValuesEmulator.remove(data, "listAction");
	ValuesEmulator.remove(data, "listActionList");

          /* Change statusList array and its elements removed from data into string separated by _*/
	String[] statusList = (String[])ValuesEmulator.get(data, "statusList");
	// Only a selection of two or more statuses is joined. With null or a single element, "status"
	// keeps whatever value the pipeline already had, and "statusList" itself is never removed from
	// the copy.
	if(statusList != null && statusList.length>1)
	{
		String status="";
		for(int i=0; i < statusList.length; i++)
		{
			// Joins the elements with "_" between them but not after the last one. For example,
			// {"A","B","C"} becomes "A_B_C".
			status +=statusList[i]; 
			if(i < statusList.length-1)
			{
				status +="_";
			}
		}
		// The old "status" entry is removed first, so the joined string replaces it rather than
		// sitting beside it.
		ValuesEmulator.remove(data, "status");
		ValuesEmulator.put(data, "status", status);
	}

	 /* Create new Keyvalue query with data as argument */
	KeyValueQuery kvq = new KeyValueQuery(data);

	 /* Place in query attributes */
	QueryAttributes.addQuery(Service.getUser().getName(), type, name, kvq);
    }
    catch (Exception e)
    {
	Debug.logError(131, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(131, e.toString()));
        MonitorUtil.rethrow(e, PATH, "saveKeyValueQuery");
    }

} 

/**
 * Saves a StringQuery whose text is the trimmed select clause, a single space, and the trimmed
 * where clause. For example, " SELECT a " and " WHERE b " become "SELECT a WHERE b". A missing
 * clause makes trim() throw, and that exception goes through the catch block.
 */
public static final void saveStringQuery (IData pipeline)
         throws MonitorException
{
    try
    {
	String name = ValuesEmulator.getString(pipeline, "nameQuery");
	int type = ValuesEmulator.getInt(pipeline, "queryType");
	String select = ValuesEmulator.getString(pipeline, "selectClause");
	String where = ValuesEmulator.getString(pipeline, "whereClause");

	Debug.logDebugPlus(4, 959, 119, pipeline);

	 /* Place in query attributes */
	QueryAttributes.addQuery(Service.getUser().getName(), type, name, new StringQuery(select.trim()+" "+where.trim()));
    }
    catch (Exception e) 
    {
	Debug.logError(132, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(132, e.toString()));
        MonitorUtil.rethrow(e, PATH, "loadQuery");
    }

}

/**
 * Loads the query named in "loadQuery" for the type in "queryType" and rebuilds the pipeline from
 * it. The pipeline is emptied first, so afterwards it holds only the loaded query's fields, or
 * nothing if no query has that name.
 */
public static final void loadQuery (IData pipeline)
         throws MonitorException
{
    try
    {
	String name = ValuesEmulator.getString(pipeline, "loadQuery");
	int type = ValuesEmulator.getInt(pipeline, "queryType");
	// The caller's "hasCustom" is read here because the clearing loop below deletes it; the
	// StringQuery branch puts it back.
	String hasCustomInter = ValuesEmulator.getString(pipeline, "hasCustom");

	Debug.logDebugPlus(4, 960, 119, name, new Integer(type));

	 /* Clear out the pipeline */
	String[] keys = ValuesEmulator.getKeys(pipeline);
	// Removes every key, including the inputs read above, which is why they are held in locals
	// before this loop.
	for (int i=0; i<keys.length; i++)
	{
	    ValuesEmulator.remove(pipeline, keys[i]);
	}

	Debug.logDebugPlus(4, 961, 119, pipeline);

	 /* Get query from attributes */
	Object query = QueryAttributes.getQueryByName(Service.getUser().getName(), type, name);

	Debug.logDebugPlus(4, 962, 119, query);

	// When no query matches, nothing is written and the pipeline stays empty.
	if (query != null)
	{
	     /* Check object type */
	    if (query instanceof KeyValueQuery)
	    {
		 /* Get value set, which is inputFields of pipeline */
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The date rewriting below is done on the IData returned by getValueSet, and that same
		// object is placed under "inputFields".
		IData keyValueQuery = ((KeyValueQuery)query).getValueSet();

		 /* convert all long value of date into fromDate and toDate */
		if(type == 1) //process
		{
			// For type 1 the dates are stored under lowercase keys. A positive millisecond value
			// is formatted as "yyyy-MM-dd HH:mm:ss" in the server's default time zone. A value of
			// 0 or less removes the key, so an unset stored date of 0L produces no "fromdate"
			// entry.
			Long fromDate = (Long)ValuesEmulator.get(keyValueQuery, "fromdate");
			if(fromDate.longValue()>0)
			{
				String fd = fmt.format(new Date(fromDate.longValue()));
				ValuesEmulator.remove(keyValueQuery, "fromdate");
				ValuesEmulator.put(keyValueQuery, "fromdate", fd);
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "fromdate");
			}
			Long toDate = (Long)ValuesEmulator.get(keyValueQuery, "todate");
			if(toDate.longValue()>0)
			{
				String fd = fmt.format(new Date(toDate.longValue()));
				ValuesEmulator.remove(keyValueQuery, "todate");
				ValuesEmulator.put(keyValueQuery, "todate", fd);
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "todate");
			}
				
			 //load custom field if enabled
			String hasCustom = ValuesEmulator.getString(keyValueQuery, "hasCustom");
			// Custom fields are loaded only when the stored query has "hasCustom" set to "true".
			if(hasCustom != null && hasCustom.equals("true"))
			{
				IData data = IDataFactory.create();		
				IData inputFields = ((KeyValueQuery)query).getValueSet();
				String modelID = ValuesEmulator.getString(inputFields, "modelID");
				ValuesEmulator.put(data, "modelID", modelID);
				// Both services are invoked with the same IData, so the second one sees "modelID"
				// and anything the first one added. "customFields" and "stepNames" are then read
				// from that shared IData and copied into the pipeline.
				Service.doInvoke(NSName.create("pub.monitor.process.model:getCustomFields"), data);
				Service.doInvoke(NSName.create("pub.monitor.process.modelSteps:getStepIDNames"), data);
				Table customFields = (Table)ValuesEmulator.get(data, "customFields");
				Table stepIDNames = (Table)ValuesEmulator.get(data, "stepNames");
				ValuesEmulator.put(pipeline, "customFields", customFields);
				ValuesEmulator.put(pipeline, "stepNames", stepIDNames);
			}
		}
		else //other query types
		{
			// Query types other than 1 use the camel-case keys "fromDate" and "toDate", with the
			// same rule: a positive value is formatted and 0 or less removes the key.
			Long fromDate = (Long)ValuesEmulator.get(keyValueQuery, "fromDate");
			if(fromDate.longValue()>0)
			{
				String fd = fmt.format(new Date(fromDate.longValue()));
				ValuesEmulator.remove(keyValueQuery, "fromDate");
				ValuesEmulator.put(keyValueQuery, "fromDate", fd);
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "fromDate");
			}
			Long toDate = (Long)ValuesEmulator.get(keyValueQuery, "toDate");
			if(toDate.longValue()>0)
			{
				String fd = fmt.format(new Date(toDate.longValue()));
				ValuesEmulator.remove(keyValueQuery, "toDate");
				ValuesEmulator.put(keyValueQuery, "toDate", fd);
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "toDate");
			}
		}
		 
		Debug.logDebugPlus(4, 963, 119, keyValueQuery);

		 /* Set variables in pipeline */
		 /* Set inputFields */
		ValuesEmulator.put(pipeline, "inputFields", keyValueQuery);

		 /* Set queryObject */
		ValuesEmulator.put(pipeline, "queryObject", "keyValue");

		 /* Set queryType */
		ValuesEmulator.put(pipeline, "queryType", type);

		 /* Set loaded query name */
		ValuesEmulator.put(pipeline, "loadQuery", name);

		Debug.logDebugPlus(4, 964, 119, pipeline);
	    }
	    else if (query instanceof StringQuery)
	    {
		Debug.logDebugPlus(4, 965, 119, query);

		 /* Set variables in pipeline */
		ValuesEmulator.put(pipeline, "selectClause", ((StringQuery)query).getSelectClause());
		ValuesEmulator.put(pipeline, "whereClause", ((StringQuery)query).getWhereClause());
		ValuesEmulator.put(pipeline, "queryObject", "SQL");
		ValuesEmulator.put(pipeline, "queryType", type);
		ValuesEmulator.put(pipeline, "loadQuery", name);
		// The caller's "hasCustom" flag is put back only when it was exactly "true"; any other
		// value stays cleared.
		if(hasCustomInter != null && hasCustomInter.equals("true"))
		{
			ValuesEmulator.put(pipeline, "hasCustom", hasCustomInter);
		}

		Debug.logDebugPlus(4, 964, 119, pipeline);
	    }
	}
    }
    catch (Exception e)
    {
	Debug.logError(132, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(132, e.toString()));
        MonitorUtil.rethrow(e, PATH, "loadQuery");
    }

} 

/**
 * Looks up the same query as loadQuery but leaves the existing pipeline in place. It requires
 * "loadQuery" through getRequiredParam and converts positive stored dates to java.util.Date
 * objects instead of formatted strings. It does not set "queryType", "loadQuery" or the
 * custom-field tables.
 */
public static final void loadQueryByName (IData pipeline)
    throws MonitorException
{
    try
    {
	String name = MonitorUtil.getRequiredParam(pipeline, "loadQuery");
	int type = ValuesEmulator.getInt(pipeline, "queryType");

	Debug.logDebugPlus(4, 960, 119, name, new Integer(type));

	 /* Get query from attributes */
	Object query = QueryAttributes.getQueryByName(Service.getUser().getName(), type, name);

	Debug.logDebugPlus(4, 962, 119, query);

	// If no query matches, the pipeline is left exactly as it was passed in.
	if (query != null)
	{
	     /* Check object type */
	    if (query instanceof KeyValueQuery)
	    {
		 /* Get value set, which is inputFields of pipeline */
		IData keyValueQuery = ((KeyValueQuery)query).getValueSet();

		 /* convert all long value of date into fromDate and toDate */
		if(type == 1) //process
		{
			// Dates are handled as in loadQuery: lowercase keys for type 1, a positive value
			// becomes a Date, and 0 or less removes the key.
			Long fromDate = (Long)ValuesEmulator.get(keyValueQuery, "fromdate");
			if(fromDate.longValue()>0)
			{
				ValuesEmulator.remove(keyValueQuery, "fromdate");
				ValuesEmulator.put(keyValueQuery, "fromdate", new Date(fromDate.longValue()));
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "fromdate");
			}
			Long toDate = (Long)ValuesEmulator.get(keyValueQuery, "todate");
			if(toDate.longValue()>0)
			{
				ValuesEmulator.remove(keyValueQuery, "todate");
				ValuesEmulator.put(keyValueQuery, "todate", new Date(toDate.longValue()));
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "todate");
			}
				
		}
		else //other query types
		{
			Long fromDate = (Long)ValuesEmulator.get(keyValueQuery, "fromDate");
			if(fromDate.longValue()>0)
			{
				ValuesEmulator.remove(keyValueQuery, "fromDate");
				ValuesEmulator.put(keyValueQuery, "fromDate", new Date(fromDate.longValue()));
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "fromDate");
			}
			Long toDate = (Long)ValuesEmulator.get(keyValueQuery, "toDate");
			if(toDate.longValue()>0)
			{
				ValuesEmulator.remove(keyValueQuery, "toDate");
				ValuesEmulator.put(keyValueQuery, "toDate", new Date(toDate.longValue()));
			}
			else
			{
				ValuesEmulator.remove(keyValueQuery, "toDate");
			}
		}
		Debug.logDebugPlus(4, 963, 119, keyValueQuery);

		 /* Set variables in pipeline */
		 /* Set inputFields */
		ValuesEmulator.put(pipeline, "inputFields", keyValueQuery);

		 /* Set queryObject */
		ValuesEmulator.put(pipeline, "queryObject", "keyValue");

		Debug.logDebugPlus(4, 964, 119, pipeline);
	    }
	    else if (query instanceof StringQuery)
	    {
		Debug.logDebugPlus(4, 965, 119, query);

		 /* Set variables in pipeline */
		ValuesEmulator.put(pipeline, "selectClause", ((StringQuery)query).getSelectClause());
		ValuesEmulator.put(pipeline, "whereClause", ((StringQuery)query).getWhereClause());
		ValuesEmulator.put(pipeline, "queryObject", "SQL");

		Debug.logDebugPlus(4, 964, 119, pipeline);
	    }
	}
    }
    catch (Exception e)
    {
	Debug.logError(132, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(132, e.toString()));
        MonitorUtil.rethrow(e, PATH, "loadQuery");
    }
	
}

/**
 * Removes the current user's query identified by "nameQuery" and "queryType".
 */
public static final void deleteQuery (IData pipeline)
         throws MonitorException
{
    try
    {

	String name = ValuesEmulator.getString(pipeline, "nameQuery");
	int type = ValuesEmulator.getInt(pipeline, "queryType");

	 /* Remove the query from attributes */
	QueryAttributes.deleteQuery(Service.getUser().getName(), type, name);
    }
    catch (Exception e)
    {
	Debug.logError(133, 119, e.toString());
	ValuesEmulator.put(pipeline, "message", PkgUtil.msg(133, e.toString()));
        MonitorUtil.rethrow(e, PATH, "deleteQuery");
    }

} 

// --- <<IS-START-SHARED>> ---
public static final String PATH = "wm.monitor.customQuery";
// --- <<IS-END-SHARED>> ---
}
