/*
 * Implements Integration Server services that look up monitored service runs. Each service method
 * reads its inputs from the IData pipeline, calls the monitor application or database layer, and
 * puts results into the pipeline or the user session. getList and generateListSQL take the same
 * filter fields. generateListSQL turns them into selectClause and whereClause values, which
 * getList joins into one query when the user may edit SQL. getList keeps its result list in the
 * session under listID and passes the pipeline to another service for paging. getServicesByProcess
 * uses the shared ProcessAccess in _prc, which initializepa creates on first use, and failures in
 * the service methods are logged and passed to MonitorUtil.rethrow.
 */
package wm.monitor;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Service;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ProcessAccess;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.query.StringQuery;
import com.wm.util.Table;
import com.wm.util.Values;

import java.util.Locale;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class service implements Constants, TableConstants

{
	// ---( internal utility methods )---

	final static service _instance = new service();

	static service _newInstance() { return new service(); }

	static service _cast(Object o) { return (service)o; }

	// ---( server methods )---




	public static final void getDetailsSimple (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDetailsSimple)>> ---
		// [i] field:0:required qcid
		// [o] record:1:optional detailresult
		// [o] field:0:optional message
		// [o] field:0:optional msg
		// pipeline
	
		//remove unused message IF
	    
		ValuesEmulator.remove(pipeline, "message");
		// Both output keys are cleared before the lookup, so on failure neither is left in the
		// pipeline, and this method does not set them again.
		ValuesEmulator.remove(pipeline, "msg");
	
	    // qcid is read without a required check, so a missing value reaches getChildDetails as
	    // null.
	    String pcid = ValuesEmulator.getString(pipeline,
	                                            "qcid");
	
	    try {
	        // The child details come back as a Table and are stored under detailresult; any
	        // exception is logged and handed to rethrow with this method's name.
	        com.wm.util.Table t = Service.getChildDetails(pcid);
	        MonitorUtil.storeInPipe("detailresult", t, pipeline);
	    } catch (Exception e) {
	        Debug.logError(211, 119, 
	        		                    e.toString());
	        MonitorUtil.rethrow(e, CLASS, "getDetailsSimple");
	    }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Returns the error rows of one context ID as procErrors. When fil is set, it skips the
	 * database and reuses the table kept in the session under procErrors; otherwise it queries by
	 * qcid and stores the new table under that same key.
	 */
	public static final void getErrorsForProcess (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getErrorsForProcess)>> ---
		// [i] field:0:optional fil
		// [i] field:0:required qcid
		// [o] record:0:required procErrors
		// pipeline
	
	    try
	    {
	        com.wm.util.Table t = null;
	
	    	String filter = ValuesEmulator.getString(pipeline, "fil");
	
	    	// Only the exact lowercase string "true" selects the cached path; "TRUE" or any other
	    	// value falls through to a new query.
	    	if (filter != null && filter.equals("true"))
	    	{
	    		Session session = InvokeState.getCurrentSession();
	
	    		// If nothing was cached under procErrors, t is null and that null is what gets
	    		// stored.
	    		t = (com.wm.util.Table)session.get("procErrors");
	    		MonitorUtil.storeInPipeAndSession("procErrors", t, pipeline);
	    	}
	    	else
	    	{
	    		String cid = MonitorUtil.getRequiredParam(pipeline, 
	                                    "qcid");
	
	    		try {
	        		BasicList bl = com.wm.monitor.app.Error.getByContextID(cid);
	
	        		// The table takes the list's column names, so each copied row lines up with
	        		// them; with zero rows the caller still gets an empty table with those
	        		// columns.
	        		t = new Table(bl.getFields());
	
	        		if (bl.getRowCount() > 0)
	        		{
	    			    while(bl.next())
	        			    t.addRow(bl.getRow());
	        		}
	    		} catch(Exception e) {
	        		Debug.logError(213, 119, 
	        		                    e.toString());
	        		// Wrapping in MonitorException sends the failure to the outer catch, which
	        		// logs it a second time and rethrows under this method's name.
	        		throw new MonitorException(e);
	    		}
	        	MonitorUtil.storeInPipeAndSession("procErrors", t, pipeline);
	    	}
	    }
	    catch (Exception e)
	    {
	        Debug.logError(211, 119, 
	                                    e.toString());
	        MonitorUtil.rethrow(e, CLASS, "getErrorsForProcess");
	    }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Lists the services run by the steps of one process instance. It collects the context IDs of
	 * the instance's steps, fetches the services for that whole set in one call, and stores the
	 * rows as svcByProcess. When processKey is present, it is turned into a label that goes back
	 * into the pipeline as processName.
	 */
	public static final void getServicesByProcess (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getServicesByProcess)>> ---
		// [i] field:0:optional pid
		// [i] field:0:optional processKey
		// [o] field:0:optional processName
		// [o] record:0:required svcByProcess
		// pipeline
		
	    try{
	        Session session = InvokeState.getCurrentSession();
	        // The session locale is passed to getInstanceSteps.
	        Locale locale = session.getLocale();
	       
	        IDataCursor pc = pipeline.getCursor();
	        //lazily create the shared process access object.
	         initializepa();
		
	
	        String pid = null;	        
	        String pKey = null ;
	        String processName = null;	
			
	        // pid and processKey are read through a cursor, and a missing key leaves its value
	        // null.
	        if(pc.first("pid")){
	          pid = (String)pc.getValue();
	        }
			
	        if(pc.first("processKey")){
	          pKey = (String)pc.getValue();
	          try{
	              // A failed label lookup is only logged; processName is then not inserted and the
	              // method carries on.
	              processName  = DbUtil.getProcessLabel(pKey);
				  // insertAfter places processName right after the processKey entry that the
				  // cursor stands on.
				  pc.insertAfter("processName", processName);
	           }
	          catch(Exception e){
	           Debug.logError(26, 119, e.toString());
	           }
	          }
	        		
			// The cursor is released before the database work, since nothing below reads the
			// pipeline through it.
			pc.destroy();
	
	        com.wm.util.Table t = null;
	        BasicList bl = null;
	
	        // Context IDs come from the CONTEXTID column of every step row, looked up by name so
	        // column order does not matter.
	        InList cidList = new InList();
		
	
	        try {
	            BasicList bl2 = _prc.getInstanceSteps(pid, locale);
			
	            while (bl2.next())
	            {
	                Object[] obj  = bl2.getRow();
	                cidList.addField((String)obj[bl2.getIndex("CONTEXTID")]);
	            }
	
	            // With no step context IDs the service query is skipped and t stays null, so
	            // storeInPipe receives null.
	            if (!cidList.isEmpty())
	            {
	                ServiceAccess sa = new ServiceAccess();
	                bl = sa.getServicefromCIDList(cidList);     
	                t = new Table(bl.getFields());
	                while(bl.next())
	                    t.addRow(bl.getRow());
	            }
	        } catch(Exception e) {
	            // Lookup errors are logged and swallowed, and t is still stored, holding either
	            // the rows copied before the failure or null.
	            Debug.logError(224, 119,
	                                                        e.toString());
	        }
	        MonitorUtil.storeInPipe("svcByProcess", t, pipeline);
	    } catch (Exception e) {
	        Debug.logError(211, 119, e.toString());
	        MonitorUtil.rethrow(e, CLASS, "getErrorsForProcess");
	    }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Builds the service list for one search, keeps it in the session under listID, and invokes
	 * handleList with outputRecordName services and requestedPageNum 0.
	 */
	public static final void getList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getList)>> ---
		// [i] field:0:required listID
		// [i] field:0:optional selectClause
		// [i] field:0:optional whereClause
		// [i] field:0:optional serviceName
		// [i] field:0:optional serviceNameExact
		// [i] field:0:optional serverID
		// [i] field:0:optional serverIDExact
		// [i] field:0:optional rootContextID
		// [i] field:0:optional customContextID
		// [i] field:0:optional parentContextID
		// [i] field:0:optional contextID
		// [i] field:0:optional username
		// [i] record:1:optional customData
		// [i] - field:0:optional fieldName
		// [i] - field:0:optional fieldType
		// [i] - field:0:optional fieldOp
		// [i] - field:0:optional value
		// [i] field:1:optional statusList
		// [i] field:0:optional fromDate
		// [i] field:0:optional toDate
		// [i] field:0:optional selectRange
		// [i] field:0:optional maxRows
		// [i] field:0:optional isAnd
		// pipeline
	    try{
	        String listID = MonitorUtil.getRequiredParam(pipeline, 
	                                "listID");
	        BasicList bl = null;
	        String selectClause = ValuesEmulator.getString(pipeline,
	                                "selectClause");
	        String whereClause = ValuesEmulator.getString(pipeline,
	                                "whereClause");
	        
	        // The raw clauses are used only when both are non-empty and the current user's
	        // canEditSQL setting is true; otherwise they are ignored and the query is built from
	        // the separate filter fields. The two strings are joined with no separator, as
	        // generateListSQL splits them.
	        if (selectClause != null && whereClause != null && 
	            !selectClause.equals("") && !whereClause.equals("") &&
	            Permissions.getBooleanSetting(
	                    com.wm.app.b2b.server.Service.getUser().getName(),
	                    "canEditSQL"))
	        {
	            bl = Service.getList(selectClause + whereClause);
	        }
	        else
	        {
	            String serviceName = ValuesEmulator.getString(pipeline, 
	                                "serviceName");
	            String sne = ValuesEmulator.getString(pipeline,
	                                 "serviceNameExact");
	            // Exact matching is on only when the value is "on" in any letter case; null or any
	            // other text means non-exact matching.
	            boolean serviceNameExact =  (sne != null && 
	                            sne.equalsIgnoreCase("on"));
	            String serverID = ValuesEmulator.getString(pipeline,
	                                "serverID");
	            String sie = ValuesEmulator.getString(pipeline,
	                                "serverIDExact");
	            boolean serverIDExact = (sie != null && 
	                            sie.equalsIgnoreCase("on"));
	            String rcid = ValuesEmulator.getString(pipeline,
	                                "rootContextID");
	            String ccid = ValuesEmulator.getString(pipeline,
	                                "customContextID");
	            String pcid = ValuesEmulator.getString(pipeline,
	                                "parentContextID");
	            String cid = ValuesEmulator.getString(pipeline,
	                                "contextID");
	            String username = ValuesEmulator.getString(pipeline,
	                                "username");
	            String[] status = (String[])ValuesEmulator.get(pipeline,
	                        "statusList");
	            // The status names in statusList are converted into the int set that the query
	            // takes.
	            int[] svcStatusSet = MonitorUtil.convertServiceStatus(status);
	            String selectRange = ValuesEmulator.getString(pipeline,
	                                "selectRange");
	            String fd = ValuesEmulator.getString(pipeline,
	                                "fromDate");
	            // An absent or empty date becomes 0; any other text goes through parseDate.
	            Long fromDate = 
	            (fd != null && fd.length() != 0 ? 
	                    MonitorUtil.parseDate(fd): new Long(0));
	            String td = ValuesEmulator.getString(pipeline,
	                                "toDate");
	            Long toDate = (td != null && td.length() != 0 ? 
	                            MonitorUtil.parseDate(td): new Long(0));
	            Object customData = ValuesEmulator.get(pipeline,
	                                "customData");
	            com.wm.util.Table tcd = null;
	            if (customData != null)
	            {
	                IData[] cd = (IData[])customData;
	                tcd = new com.wm.util.Table(new String[] {
	                        "fieldName", "fieldType",
	                        "fieldOp", "value"});
	                for (int i = 0; i < cd.length; i++)
	                {
	                    com.wm.util.Values row = new com.wm.util.Values();
	                    row.put("fieldName", 
	                            ValuesEmulator.getString(cd[i], 
	                                    "fieldName"));
	                    row.put("fieldType",
	                            ValuesEmulator.getString(cd[i],
	                                    "fieldType"));
	                    row.put("fieldOp", 
	                            ValuesEmulator.getString(cd[i], 
	                                    "fieldOp"));
	                    row.put("value", 
	                                    ValuesEmulator.getString(cd[i], 
	                                        "value"));
	                    tcd.addRow(row);
	                }
	            }
	            // maxRows defaults to 0 when the field is absent.
	            int maxRows = ValuesEmulator.getInt(pipeline, 
	                                "maxRows", 0);
	            String ia = ValuesEmulator.getString(pipeline, 
	                    "isAnd");
	            // isAnd is true unless the field equals "on" ignoring case, so a missing field
	            // gives true and "on" or "ON" gives false.
	            boolean isAnd = (ia == null || 
	                    !ia.equalsIgnoreCase("on"));
	            bl  = Service.getList(rcid, pcid, cid, ccid, 
	                    serviceName, serviceNameExact, 
	                    serverID, serverIDExact, username, 
	                    selectRange, fromDate, toDate, svcStatusSet, 
	                    maxRows, isAnd);
	        }
	        Session s = com.wm.app.b2b.server.Service.getSession();
	        // The old entry is removed before putClean stores the new list, so listID holds the
	        // latest search; multiResubmit in serviceControl reads lists from the session by this
	        // same key.
	        s.remove(listID);
	        s.putClean(listID, bl);
	        ValuesEmulator.put(pipeline,
	                        "outputRecordName", "services");
	        ValuesEmulator.put(pipeline,
	                "requestedPageNum", "0");
	        // handleList receives this same pipeline, so it sees listID together with the two
	        // values put just above.
	        com.wm.app.b2b.server.Service.doInvoke("wm.monitor.util",
	                           "handleList", pipeline);
	    } catch (Exception e) {
	        Debug.logError(217, 119, 
	                        e.toString());
	        MonitorUtil.rethrow(e, CLASS, "getList");
	    }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Turns the same filter fields that getList uses into SQL, which StringQuery splits into
	 * selectClause and whereClause in the pipeline. Without the canEditSQL setting nothing is
	 * written and the method returns normally.
	 */
	public static final void generateListSQL (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(generateListSQL)>> ---
		// [i] field:0:optional serviceName
		// [i] field:0:optional serviceNameExact
		// [i] field:0:optional serverID
		// [i] field:0:optional serverIDExact
		// [i] field:0:optional rootContextID
		// [i] field:0:optional parentContextID
		// [i] field:0:optional contextID
		// [i] field:0:optional customContextID
		// [i] field:0:optional username
		// [i] field:1:optional statusList
		// [i] field:0:optional fromDate
		// [i] field:0:optional toDate
		// [i] field:0:optional selectRange
		// [i] field:0:optional maxRows
		// [i] field:0:optional isAnd
		// pipeline
	    try{
	        if (Permissions.getBooleanSetting(
	                    com.wm.app.b2b.server.Service.getUser().getName(),
	                    "canEditSQL"))
	        {
	            String serviceName = ValuesEmulator.getString(pipeline, 
	                                "serviceName");
	            String sne = ValuesEmulator.getString(pipeline,
	                                 "serviceNameExact");
	            boolean serviceNameExact =  (sne != null && 
	                            sne.equalsIgnoreCase("on"));
	            String serverID = ValuesEmulator.getString(pipeline,
	                                "serverID");
	            String sie = ValuesEmulator.getString(pipeline,
	                                "serverIDExact");
	            boolean serverIDExact = (sie != null && 
	                            sie.equalsIgnoreCase("on"));
	            String rcid = ValuesEmulator.getString(pipeline,
	                                "rootContextID");
	            String pcid = ValuesEmulator.getString(pipeline,
	                                "parentContextID");
	            String cid = ValuesEmulator.getString(pipeline,
	                                "contextID");
	            String ccid = ValuesEmulator.getString(pipeline,
	                                "customContextID");
	            String username = ValuesEmulator.getString(pipeline,
	                                "username");
	            String[] status = (String[])ValuesEmulator.get(pipeline,
	                        "statusList");
	            int[] svcStatusSet = MonitorUtil.convertServiceStatus(status);
	            String selectRange = ValuesEmulator.getString(pipeline,
	                                "selectRange");
	            String fd = ValuesEmulator.getString(pipeline,
	                                "fromDate");
	            Long fromDate = 
	            (fd != null && fd.length() != 0 ? 
	                    MonitorUtil.parseDate(fd): new Long(0));
	            String td = ValuesEmulator.getString(pipeline,
	                                "toDate");
	            Long toDate = (td != null && td.length() != 0 ? 
	                            MonitorUtil.parseDate(td): new Long(0));
	            int maxRows = ValuesEmulator.getInt(pipeline, 
	                                "maxRows", 0);
	            String ia = ValuesEmulator.getString(pipeline, 
	                    "isAnd");
	            boolean isAnd = (ia == null || 
	                    !ia.equalsIgnoreCase("on"));
	            // Receives the same values, in the same order, as the filter form of
	            // Service.getList in getList, so the generated clauses describe the same search.
	            String query = Service.generateListSQL(rcid, pcid, cid, 
	                                ccid, serviceName, serviceNameExact, 
	                                serverID, serverIDExact, username, 
	                                selectRange, fromDate, toDate, svcStatusSet, 
	                                maxRows, isAnd);
	            StringQuery sq = new StringQuery(query);
	            ValuesEmulator.put(pipeline, "selectClause",
	                                sq.getSelectClause());
	            ValuesEmulator.put(pipeline, "whereClause",
	                                sq.getWhereClause());
	        }
	    } catch (Exception e) {
	        Debug.logError(217, 119, 
	                        e.toString());
	        MonitorUtil.rethrow(e, CLASS, "getList");
	    }
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static ProcessAccess _prc = null;
	
	/**
	 * Creates the shared ProcessAccess on the first call; later calls keep the existing instance,
	 * so requests reuse one object.
	 */
	public static void initializepa(){
	    if (_prc == null)
	        _prc = new ProcessAccess();
	}
	/**
	 * Class name passed to MonitorUtil.rethrow together with the method name.
	 */
	private static final String CLASS = "wm.monitor.service";
	// --- <<IS-END-SHARED>> ---
}
