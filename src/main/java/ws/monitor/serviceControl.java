package ws.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Service;
import com.wm.monitor.app.ServiceControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;

import java.util.ArrayList;
import java.util.Iterator;

import wm.monitor.util;

// --- <<IS-END-IMPORTS>> ---

public final class serviceControl {

	// ---( internal utility methods )---

	final static serviceControl _instance = new serviceControl();

	static serviceControl _newInstance() { return new serviceControl(); }

	static serviceControl _cast(Object o) { return (serviceControl)o; }

	// ---( server methods )---




	public static final void multiResubmit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(multiResubmit)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:1:required contextIDs
		// [i] field:0:optional altServer
		// [o] field:0:optional message
		// [o] field:1:optional resubmittedServices
		String resubmitPrivAlias = "webm.func.priv.services.resubmit";
		// Holding either this privilege or the plain resubmit privilege allows resubmission.
		String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
		
		try{
			// Outputs from an earlier call are cleared so a denied or failed run never shows stale
			// results.
			ValuesEmulator.remove(pipeline, "message");	
			ValuesEmulator.remove(pipeline, "resubmittedServices");
			
			boolean bypassPrivilege = wm.monitor.util.bypassFuncPrivAndDLS(pipeline);
			// The bypass check is passed on to each resubmit call too, so it also applies to
			// per-service checks.
			if(!bypassPrivilege && !Permissions.isPrivilegeGranted(resubmitPrivAlias) && !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
			{
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(265));
				// A denial is reported only through message; nothing is thrown.
				return;
			}
			
			String  [] ctxIDs = (String[])ValuesEmulator.get(pipeline, "contextIDs");
			String serverID = ValuesEmulator.getString(pipeline, "altServer");
			
			String ctxid = null;
			int i;
			
			// skip duplicate context ids
			ArrayList resubmitted = new ArrayList();
			// A null contextIDs array resubmits nothing and falls through to the "none
			// resubmitted" message.
			for(i=0; ctxIDs!=null&&i<ctxIDs.length; i++){
				ctxid = ctxIDs[i];
				if(!resubmitted.contains(ctxid))
				{
					// Only successful ids are recorded. A duplicate of an id that failed is
					// therefore tried again, while a duplicate of a success is skipped. Each
					// contains check is linear, so the loop is quadratic in the number of ids.
					if(ServiceControl.resubmit(ctxid,(IData)null,serverID,bypassPrivilege))
					{
						resubmitted.add(ctxid);	
					}
				}
			}
			
			if(!resubmitted.isEmpty())
			{
				
				// The list keeps insertion order, so the output follows the order of the first
				// successful submission.
				String[] rsblist = new String[resubmitted.size()];
				
				i = 0;
				Iterator it = resubmitted.iterator();
				while(it.hasNext())
				{
					rsblist[i] = (String)it.next();
					i++;
					}
				
				// The count reports unique successes, for example three ids with one repeated and
				// all succeeding gives 2.
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(263, ""+resubmitted.size()));
				ValuesEmulator.put(pipeline, "resubmittedServices", rsblist);
			}
			else
			{
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(261));
			}
		}
		catch(Exception e){
			Debug.logError(232, 119, e.toString());
			// Errors are turned into a message and never thrown, so callers must check message.
			// Ids resubmitted before the failure are not reported.
			ValuesEmulator.put(pipeline, "message"  , PkgUtil.msg(266) + ": " + e.getMessage());
		}	
		// --- <<IS-END>> ---

                
	}



	public static final void resubmit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(resubmit)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required contextID
		// [i] field:0:optional edits
		// [i] field:0:optional altServer
		// [o] field:0:optional message
		/* 
		* Service to resubmit a failed service.
		*
		* @param contextID      The context id of the service 
		*                       to resubmit.
		* @param edits          Editable field data to apply 
		*                       prior to resubmission.
		* @param altServer      An alternate server id on which to 
		*                       resubmit the service.
		* @return message       The status message.
		*/
		String cid = MonitorUtil.getRequiredParam(pipeline, "contextID");		
		
		String resubmitPrivAlias = "webm.func.priv.services.resubmit";
		String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
		
		try{
			ValuesEmulator.remove(pipeline, "message");	
			
			boolean bypassPrivilege = wm.monitor.util.bypassFuncPrivAndDLS(pipeline);
			// The same either-privilege rule as multiResubmit applies here.
			if(!bypassPrivilege && !Permissions.isPrivilegeGranted(resubmitPrivAlias) && !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
			{
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(265));
				return;
			}
			
			String edits = ValuesEmulator.getString(pipeline, "edits");
			String serverID = ValuesEmulator.getString(pipeline, "altServer");

			// A false result means the resubmission was refused or failed without throwing. Both
			// cases get message 259.
			if(ServiceControl.resubmit(cid, edits, serverID, bypassPrivilege))
			{
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(234, cid));
			}
			else
			{
				ValuesEmulator.put(pipeline, "message", PkgUtil.msg(259, cid));
			}
		}
		catch(Exception e){
			Debug.logError(232, 119, e);
			ValuesEmulator.put(pipeline, "message"  , PkgUtil.msg(259, cid) + ": " + e.getMessage());
		}	
		// --- <<IS-END>> ---

                
	}



	public static final void serviceEdit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(serviceEdit)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required contextID
		// [i] field:0:required recordName
		// [i] field:0:optional serviceName
		String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
		
		// Without the modify privilege the service returns silently and sets no message, unlike
		// the resubmit services.
		if(!wm.monitor.util.bypassFuncPrivAndDLS(pipeline) && !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
		{
			return;
		}
			
		try {
		 	// Runs only after the privilege check, so a denied call leaves any earlier message in
		 	// place.
		 	ValuesEmulator.remove(pipeline, "message");
			String cid = MonitorUtil.getRequiredParam(pipeline,"contextID");
			String rec = MonitorUtil.getRequiredParam(pipeline,"recordName");
		
			// store the saved pipeline in the session under the record name
			IData pipe = Service.getPipeline(cid);
			Session s = com.wm.app.b2b.server.Service.getSession();
			// Stored under the caller's record name, so the edit service can find the pipeline in
			// the same session. Reusing a name replaces the earlier entry.
			s.putClean(rec, pipe);
		
			// Must run after the session store, or the editor would find nothing under the record
			// name.
			pipeline = com.wm.app.b2b.server.Service.doInvoke("wm.monitor.edit","editIData", pipeline);
		} catch (Exception e) {
			MonitorUtil.rethrow(e, "ws.monitor.serviceControl", "serviceEdit");
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static final String CLASS = "ws.monitor.serviceControl";
	// --- <<IS-END-SHARED>> ---
}
