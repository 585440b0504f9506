/*
 * Exposes monitor operations as static server methods that read their inputs from an IData
 * pipeline, delegate to com.wm.monitor.app.Service, and write the results back into the same
 * pipeline. Failures are logged through Debug and handed to MonitorUtil.rethrow with this class
 * and the method name. getList does the most work, turning optional string inputs into typed
 * search criteria with defaults. Its row cap comes from MAX_SEARCH_RESULTS, which also decides
 * whether a separate total count is fetched. The instance methods satisfy the Service interface
 * with empty arrays or null.
 */
package ws.monitor;

import com.webmethods.bpo.common.service.mon.ActionInstance;
import com.webmethods.bpo.common.service.mon.ActivityLogInstance;
import com.webmethods.bpo.common.service.mon.ErrorInstance;
import com.webmethods.bpo.common.service.mon.Service;
import com.webmethods.bpo.common.service.mon.ServiceInstance;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.util.Table;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import wm.monitor.util;

// --- <<IS-END-IMPORTS>> ---

public final class service implements Service {

	// ---( internal utility methods )---

	final static service _instance = new service();

	/**
	 * Returns a new instance, separate from the shared _instance.
	 */
	static service _newInstance() { return new service(); }

	static service _cast(Object o) { return (service)o; }

	// ---( server methods )---




	public static final void getPipeline (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getPipeline)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required contextID
		// [o] object:0:required pipeXML
		try{
				String cid = MonitorUtil.getRequiredParam(pipeline,"contextID");
				IData pipe = null;
				IDataCursor idc = null;
				IDataXMLCoder idxc = null;
				ByteArrayOutputStream os;
				// Stays the reply when no saved pipeline is found, because a null pipe leaves idc
				// null and the encoding block is skipped.
				String pipeXML = "<warning>No data returned.</warning>";
					
				pipe = com.wm.monitor.app.Service.getPipeline(cid);
				if(pipe != null)
					idc = pipe.getCursor();
					
				if(idc != null)
				{
					// strip internal entries before encoding
					if(idc.next("ProcessData"))
						idc.delete();
					
					// The search for ProcessData moves the cursor forward, so it is rewound first;
					// otherwise a __stack entry placed before ProcessData would not be found.
					idc.first();
					if(idc.next("__stack"))
						idc.delete();
					
					// The cursor is released before encoding because the coder reads pipe directly
					// and the edits are already applied to it.
					idc.destroy();
					
					idxc = new IDataXMLCoder();
					os = new ByteArrayOutputStream();
					idxc.encode(os,pipe);
					// The encoded bytes are decoded as UTF-8 into the string placed in the
					// caller's pipeline.
					pipeXML = os.toString("UTF-8");
				}
				ValuesEmulator.put(pipeline, "pipeXML",pipeXML);
			}
			catch(Exception e){
				Debug.logError(211, 119, e.toString());
				MonitorUtil.rethrow(e,"ws.monitor.service","getPipeline");
			}		
		// --- <<IS-END>> ---

                
	}
	public static final void getServiceNames (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getServiceNames)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [o] field:1:required serviceNames
		IDataCursor cPipe = null;
		// The names are fetched before any cursor is opened, so a failure here leaves nothing to
		// destroy.
		String[] s = com.wm.monitor.app.Service.getServiceNames();
		try
		{	cPipe = pipeline.getCursor();
			IDataUtil.put(cPipe, "serviceNames", s);
			cPipe.destroy(); 
		}
		finally
		{	if (cPipe != null) cPipe.destroy(); 
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getDetails (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDetails)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required contextId
		// [o] record:0:required details
		IDataCursor cPipe = null;
		String cid = null;
		try
		{	cPipe = pipeline.getCursor();
			// When contextId is absent, no details key is written and the pipeline is left
			// unchanged.
			if(cPipe.first("contextId"))
			{
				cid = (String)cPipe.getValue();	// child context id
				IData d = com.wm.monitor.app.Service.getWsDetails(cid);
				IDataUtil.put(cPipe, "details", d);
			}
			cPipe.destroy(); 
		}
		finally
		{	if (cPipe != null) cPipe.destroy(); 
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getList)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:optional keyword
		// [i] field:0:optional serviceName
		// [i] field:0:optional serverID
		// [i] field:1:optional statusSet
		// [i] field:0:optional range
		// [i] field:0:optional fromDate
		// [i] field:0:optional toDate
		// [i] field:0:optional username
		// [i] field:0:optional rootContextID
		// [i] field:0:optional parentContextID
		// [i] field:0:optional contextID
		// [i] field:0:optional filterOnLast
		// [i] field:1:optional customData
		// [i] field:0:optional customContextID
		// [i] field:0:optional maxRows
		// [i] field:0:optional topLevelOnly
		// [i] field:0:optional isAnd
		// [i] field:0:optional fullmessage
		// [o] object:0:required ServiceOutputResult
		try{	
				String keyword     = ValuesEmulator.getString(pipeline, "keyword");
				String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
				String serverId    = ValuesEmulator.getString(pipeline, "serverID");
				String rcid        = ValuesEmulator.getString(pipeline, "rootContextID");
				String pcid        = ValuesEmulator.getString(pipeline, "parentContextID");
				String cid         = ValuesEmulator.getString(pipeline, "contextID");
				String ccid        = ValuesEmulator.getString(pipeline, "customContextID");
				String username    = ValuesEmulator.getString(pipeline, "username");
				String fol         = ValuesEmulator.getString(pipeline, "filterOnLast");
				
				// Only the exact text "false", in any case, turns this off; a missing value or
				// "no" both give true.
				boolean filterOnLast = (fol == null || !fol.equalsIgnoreCase("false")) ; //set to true by default
					
				String[] svcStatusList = (String[])ValuesEmulator.get(pipeline, "statusSet");
				// The status names become numeric codes; a null result counts as no status filter
				// in the empty-criteria check below.
				int[] svcStatusSet = MonitorUtil.convertServiceStatus(svcStatusList);
					
				String selectRange = ValuesEmulator.getString(pipeline, "range");
				
				String fd = ValuesEmulator.getString(pipeline, "fromDate");
				Date fromDate = null;
				// A fromDate is set only for a positive millisecond value, so "0" means no lower
				// bound; non-numeric text throws NumberFormatException, which the catch block logs
				// and rethrows.
				if(fd != null && fd.length() > 0 && Long.parseLong(fd)>0L)
					 fromDate = new Date(Long.parseLong(fd));
					
				String td = ValuesEmulator.getString(pipeline, "toDate");
				Date toDate = null;
				// Values at or above the fixed cutoff leave toDate null, so they act as no upper
				// bound.
				if(td != null && td.length() > 0 && Long.parseLong(td)<Long.parseLong("32532623247000"))
					toDate = new Date(Long.parseLong(td));
					
				Object customData = (Object)ValuesEmulator.get(pipeline, "customData");
				Table tcd = null;
				if(customData != null){
					IData[] cd = (IData[])customData;
					// Each customData record becomes one row of four string columns that the list
					// query takes as extra criteria.
					tcd = new Table(new String[]{"fieldName","fieldType","fieldOp","value"});		
					for(int i=0;i<cd.length;i++){
						Values row = new Values();
						 row.put("fieldName", ValuesEmulator.getString(cd[i], "fieldName"));
						 row.put("fieldType", ValuesEmulator.getString(cd[i], "fieldType"));
						 row.put("fieldOp",   ValuesEmulator.getString(cd[i], "fieldOp"));
						 row.put("value",     ValuesEmulator.getString(cd[i], "value"));
						 tcd.addRow(row);
					} 		    
				}
					
				// Defaults to 200 rows. Both -1 and anything above MAX_SEARCH_RESULTS become
				// 10000, e.g. 50000 gives 10000; zero and other negatives pass through unchanged.
				int maxRows = ValuesEmulator.getInt(pipeline, "maxRows", 200);
				// if -1 specified use the max allowed search results
				if( maxRows==-1 || maxRows > MAX_SEARCH_RESULTS)
					maxRows = MAX_SEARCH_RESULTS;
					
				String tlo = ValuesEmulator.getString(pipeline, "topLevelOnly");
				// Unlike filterOnLast and isAnd, this is false unless the text is "true".
				boolean topLevelOnly = (tlo != null && tlo.equalsIgnoreCase("true")) ;
					
				String ia = ValuesEmulator.getString(pipeline, "isAnd");
				boolean isAnd = (ia == null || !ia.equalsIgnoreCase("false")) ; //set to true by default
					
				String fullmessage = ValuesEmulator.getString(pipeline,"fullmessage");
					
				Table t = null;
				// filterOnLast, topLevelOnly, isAnd and maxRows are not counted as criteria, so a
				// request setting only those still gets the "Today" range instead of an unbounded
				// search.
				if(	(keyword==null||keyword.length()==0    ) &&
					(serviceName==null||serviceName.length()==0) &&
					(serverId==null||serverId.length()==0) &&
					(svcStatusSet == null) &&
					(selectRange==null||selectRange.length()==0) &&
					(fromDate==null) &&
					(toDate==null) &&
					(username==null||username.length()==0) &&
					(rcid==null || rcid.length()==0) &&
					(pcid==null || pcid.length()==0) &&
					(cid==null || cid.length()==0) &&
						(ccid==null || ccid.length()==0) &&
					(tcd==null) &&
					(fullmessage == null || fullmessage.length() == 0)	)
				{
					//if no search parameters set a time range here
					selectRange = "Today";
				}
					
				boolean bypassCheck = wm.monitor.util.bypassFuncPrivAndDLS(pipeline);
					
				// A missing date is passed as a Long of 0; the list and count calls get the same
				// criteria apart from maxRows.
				BasicList bl = com.wm.monitor.app.Service.getWsList(keyword,serviceName,serverId,svcStatusSet,selectRange,fromDate==null?new Long(0l):new Long(fromDate.getTime()),toDate==null?new Long(0l):new Long(toDate.getTime()),filterOnLast,username,rcid,pcid,cid,ccid,tcd,topLevelOnly,maxRows,isAnd,fullmessage,bypassCheck);
				// With no rows, t stays null and the thumbnails entry is null rather than an empty
				// table.
				if(bl.getRowCount()>0){
					t = new Table(bl.getFields());	
					while(bl.next()){
						t.addRow( bl.getRow());
					}
				}

				int totalServiceResults = 0;
				// The count query runs only when the list returned exactly the cap. With 150 rows
				// totalCount stays 0, and with the default maxRows of 200, a full page of 200 does
				// not trigger it either.
				if (bl.getRowCount() == MAX_SEARCH_RESULTS)
				{
					totalServiceResults = com.wm.monitor.app.Service.getWsListCount(keyword,serviceName,serverId,svcStatusSet,selectRange,fromDate==null?new Long(0l):new Long(fromDate.getTime()),toDate==null?new Long(0l):new Long(toDate.getTime()),filterOnLast,username,rcid,pcid,cid,ccid,tcd,topLevelOnly,isAnd,fullmessage);	
				}	
					
				// Thumbnails and totalCount are bundled into one record under ServiceOutputResult.
				IData result = IDataFactory.create();
				ValuesEmulator.put(result, "thumbnails", t);
				ValuesEmulator.put(result, "totalCount", new Integer(totalServiceResults));
					
				ValuesEmulator.put(pipeline, "ServiceOutputResult", result);
			}
			catch(Exception e){
				Debug.logError(217, 119, e.toString());
				MonitorUtil.rethrow(e,"ws.monitor.service","getList");
			}
		// --- <<IS-END>> ---

                
	}



	public static final void getCustomData (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getCustomData)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required contextId
		// [o] object:0:required customFieldList
		// [o] field:0:required message
		try{
				String cid = ValuesEmulator.getString(pipeline, "contextId");
				
				 // The locale of the current server invocation is passed so the custom field data
				 // can be built for that locale.
				 Table t = com.wm.monitor.app.Service.getWSServiceCustomData(cid,com.wm.app.b2b.server.Service.getLocale());

				ValuesEmulator.put(pipeline, "customFieldList", t);
		}
		catch(Exception e){
			Debug.logError(55, 119, e);
			// The message is written before rethrowing so it is already in the pipeline along with
			// the error.
			ValuesEmulator.put(pipeline, "message", PkgUtil.msg(55, e.toString()));
			MonitorUtil.rethrow(e,"ws.monitor.service","getCustomData");
		}		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	

		public String[] getServiceNames(){
				// Satisfies the Service interface; this returns null, unlike the other interface
				// methods, which return empty arrays.
				return null;
		}
	
		/**
		 * Takes every criterion as a string and ignores them all, returning an empty array
		 * whatever is passed.
		 */
		public ServiceInstance[] getList(String keyword, String serviceName, String serverID, String[] statusSet, 
								String range, String fromDate, String toDate, 
								String timeType, String username,
								String rootContextID, String parentContextID, String contextID, 
								String topLevelOnly, String maxRows, String isAnd, String fullmessage){
				return new ServiceInstance[0];
		}
	
		public ServiceInstance[] getHistory(String contextID){
				return new ServiceInstance[0];
		}	
		public ErrorInstance[] getErrors(String contextID){
				 return new ErrorInstance[0];
		}
	
		public ServiceInstance getDetails(String contextID){		
				return null;
		}
	
		public ActionInstance[] getActions(	String contextID){
				return new ActionInstance[0];
		}
		
		
		public ActivityLogInstance[] getActivityLogs(String contextID){
				return new ActivityLogInstance[0];
		}
		
		/**
		 * Caps the rows getList asks for and is the row count at which it fetches the full total.
		 */
		private static final int MAX_SEARCH_RESULTS = 10000;
		private static final String CLASS = "ws.monitor.service";
	// --- <<IS-END-SHARED>> ---
}
