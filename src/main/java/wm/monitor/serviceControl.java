/*
 * Resubmits monitored service runs and prepares their saved pipelines for editing. Each service
 * first checks privileges unless util.bypassFuncPrivAndDLS allows skipping them, and returns with
 * no output when they are missing. multiResubmit walks the list kept in the session under listID,
 * which is where getList in service stores it. serviceEdit stores a context's pipeline in the
 * session under recordName, and resubmit reads that key, sends the stored pipeline, and then
 * removes it.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.ServiceControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.TableConstants;

import java.util.Enumeration;
import java.util.Vector;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class serviceControl implements Constants, TableConstants

{
	// ---( internal utility methods )---

	final static serviceControl _instance = new serviceControl();

	static serviceControl _newInstance() { return new serviceControl(); }

	static serviceControl _cast(Object o) { return (serviceControl)o; }

	// ---( server methods )---




	public static final void multiResubmit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(multiResubmit)>> ---
		// [i] field:0:required listID
		// [i] field:0:optional altServer
		// [o] field:0:optional message
		// pipeline
		
        String resubmitPrivAlias = "webm.func.priv.services.resubmit";
        String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
        // Either of the two privileges is enough to resubmit; with neither granted the service
        // returns silently, leaving any earlier message in the pipeline.
        boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);
        if(!bypassPrivilege){
            if (!Permissions.isPrivilegeGranted(resubmitPrivAlias) &&
                   !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
            {
                return;
            }
        }	    
	    try{
	        ValuesEmulator.remove(pipeline, "message");
	        String listID = MonitorUtil.getRequiredParam(pipeline,
	                            "listID");
	        String serverID = ValuesEmulator.getString(pipeline,
	                                "altServer");
	        Session s = Service.getSession();
	        // A missing or expired listID gives null here, which skips the loop and leads to the
	        // nothing-resubmitted message.
	        BasicList bl  = (BasicList)s.get(listID);
		
	        String cid = null;
	        Vector resubmitted = new Vector();
	
	        if (bl != null && bl.getRowCount() > 0)
	        {
	            // The cursor is reset because the list kept in the session may already have been
	            // read to its end, for example by paging.
	            bl.beforeFirst();
	            while(bl.next())
	            {
	                // CONTEXTID is found by column name. A cid is recorded only when resubmit
	                // returns true, so each ID is resubmitted successfully at most once, but a
	                // failed ID is tried again if it turns up in a later row.
	                cid = (String)bl.getRow()[bl.getIndex("CONTEXTID")];
	                if (!(resubmitted.contains(cid)))
	                {
	                    // No pipeline is passed here, unlike resubmit, which sends the one stored
	                    // under recordName.
	                    if (ServiceControl.resubmit(cid, (IData) null, serverID, bypassPrivilege))
	                        resubmitted.add(cid);
	                }
	
	            }
	        }
	        if (!(resubmitted.isEmpty()))
	        {
	            String rsblist = "";
	            // The message lists each resubmitted ID as HTML; for example, IDs A and B give
	            // "&nbsp;&nbsp;A<br>&nbsp;&nbsp;B<br>".
	            for (Enumeration e = resubmitted.elements(); 
	                e.hasMoreElements(); )
	                rsblist += "&nbsp;&nbsp;" + e.nextElement() + "<br>";
	            ValuesEmulator.put(pipeline, "message",
	                    PkgUtil.msg(260, rsblist));
	        }
	        else
	            ValuesEmulator.put(pipeline, "message", 
	                                PkgUtil.msg(261));
	    } catch (Exception e) {
	        Debug.logError(232, 119, 
	                                    e.toString());
	        MonitorUtil.rethrow(e, CLASS, "multiResubmit");
	    }
		// --- <<IS-END>> ---

                
	}



	public static final void resubmit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(resubmit)>> ---
		// [i] field:0:required contextID
		// [i] field:0:required recordName
		// [i] field:0:optional altServer
		// [o] field:0:optional message
		// pipeline
		
        String resubmitPrivAlias = "webm.func.priv.services.resubmit";
        String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
        boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);
        if(!bypassPrivilege){
            if (!Permissions.isPrivilegeGranted(resubmitPrivAlias) &&
                   !Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
            {
                return;
            }
        }	    
	    
	    try{
	        ValuesEmulator.remove(pipeline, "message");
	        String cid = MonitorUtil.getRequiredParam(pipeline,
	                            "contextID");
	        String rec = MonitorUtil.getRequiredParam(pipeline,
	                            "recordName");
	        String serverID = ValuesEmulator.getString(pipeline,
	                                "altServer");
	        Session _session = Service.getSession();
	        // The pipeline is looked up under recordName; if nothing is stored there, null is
	        // passed on.
	        IData pipe = (IData)_session.get(rec);
		
	        if (ServiceControl.resubmit(cid, pipe, serverID, bypassPrivilege))
	            ValuesEmulator.put(pipeline, "message", 
	                                    PkgUtil.msg(234, cid));
	        else
	            ValuesEmulator.put(pipeline, "message",
	                                    PkgUtil.msg(259, cid));
	        // The stored pipeline is dropped once resubmit returns, whether it succeeded or not;
	        // an exception skips this step and leaves it in the session.
	        _session.remove(rec);
	    } catch (Exception e) {
	        Debug.logError(232, 119, e);	
	        MonitorUtil.rethrow(e, CLASS, "resubmit");
	    }
		// --- <<IS-END>> ---

                
	}



	public static final void serviceEdit (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(serviceEdit)>> ---
		// [i] field:0:required contextID
		// [i] field:0:required recordName
		// pipeline
		
        String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
        boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);
        if(!bypassPrivilege){
            // Only the modify privilege allows editing; the plain resubmit privilege is not
            // enough.
            if (!Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))
            {
                return;
            }
        }	    
	    try{
	        ValuesEmulator.remove(pipeline, "message");
	        String cid = MonitorUtil.getRequiredParam(pipeline, "contextID");
	        String rec = MonitorUtil.getRequiredParam(pipeline,
	                            "recordName");
	
	        IData pipe = com.wm.monitor.app.Service.getPipeline(cid);
	        Session s = Service.getSession();
	        // The context's saved pipeline is stored under recordName with putClean, where
	        // editIData works on it and resubmit later reads it.
	        s.putClean(rec, pipe);
	        pipeline = Service.doInvoke("wm.monitor.edit", "editIData",
	                                                    pipeline);
	    } catch (Exception e) {
	        // Unlike the other services, failures here are rethrown without being logged first.
	        MonitorUtil.rethrow(e, CLASS, "serviceEdit");
	    }
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static final String CLASS = "wm.monitor.serviceControl";
	// --- <<IS-END-SHARED>> ---
}
