/*
 * Handles enable/disable response documents for process models, publishes an audit record when a
 * logged service is resubmitted, and checks the inputs for a process resubmit. handleResponseEvent
 * reads model IDs, a timestamp and server lists from the response document, finds or creates a
 * pmState per model in the static modelManager cache, and hands each state the change. The cache
 * is shared by every call in the server, and this class only ever adds entries to it.
 * logServiceResubmit looks up the stored service row by context ID, pushes the recorded context
 * chain onto the audit runtime, then publishes one service audit record.
 */
package wm.monitor;

import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.pmState;

import java.util.HashMap;

public final class pmControl implements Constants, TableConstants {
  /**
   * Pipeline key of the response document; handleResponseEvent reads nothing else from the
   * top-level pipeline.
   */
  private static final String MCRName = new String("wm.prt.model:EnableResponse");
  private static final String ENABLEMODELID = new String ("EnableModelID");
  private static final String DISABLEMODELID = new String ("DisableModelID");
  private static final String TIMESTAMP = new String ("Timestamp");
  private static final String ENABLESERVERS = new String ("EnableServers");
  private static final String DISABLESERVERS = new String ("DisableServers");
  public static final String RECTYPE_SERVICE = "com.wm.app.b2b.server.audit.type.ServiceRecordType";
  
  
  //cache of PM model states, keyed by model id
  private static HashMap modelManager = new HashMap();
  

  /**
   * Never throws for a malformed document: a missing document, missing or matching IDs, or a
   * missing timestamp each log a debug code and return.
   */
  public static final void handleResponseEvent (IData pipeline) throws ServiceException {
     IDataCursor cursor = pipeline.getCursor();
     if (cursor.first(MCRName)) {
		 IData processModel = (IData)cursor.getValue();
		 
       IDataCursor docCursor = processModel.getCursor();
       String enableModelID = null;
       String disableModelID = null;
       String[] enableServers = null;
       String[] disableServers = null;
       if (docCursor.first(ENABLEMODELID)) {
         enableModelID = (String)docCursor.getValue();
       }
       if (docCursor.first(DISABLEMODELID)) {
         disableModelID = (String)docCursor.getValue();
       }

       //changes of this msg msg relate either to enableModelID or disableModelID
       //if both are null, then nothing to do. If both are equal then nothing to do
       // Dont Return any Errors from Here !!!
       if (enableModelID == null && disableModelID == null) {
         Debug.logDebug (508, 119);
         return;
       }
       if (enableModelID != null && enableModelID.equals(disableModelID)) {
         Debug.logDebug (509, 119);
         return;
       }

       //only continue if has timestamp
       String tstamp = null;
       // The timestamp and both server arrays are read before the timestamp check, so one cursor
       // pass covers all the optional fields.
       if (docCursor.first(TIMESTAMP)) {
         tstamp = (String)docCursor.getValue();
       }
       if (docCursor.first(ENABLESERVERS)) {
         enableServers = (String[])docCursor.getValue();
       }
       if (docCursor.first(DISABLESERVERS)) {
         disableServers = (String[])docCursor.getValue();
       }

       if (tstamp == null) {
         Debug.logDebug (510, 119);
         return;
       }

       // OK, time to work
       pmState pmsEnable = null;
       pmState pmsDisable = null;

       if (enableModelID != null) {
         // A null result from the factory is not cached, so the next event for that ID calls the
         // factory again, and this event makes no state change for it.
         if (!modelManager.containsKey(enableModelID)){
           Debug.logDebugPlus (4, 511, 119, enableModelID );
           pmsEnable = pmState.pmStateFactory(enableModelID);
           if (pmsEnable != null)
             modelManager.put(enableModelID, pmsEnable);
         }
         else 
           pmsEnable = (pmState)modelManager.get(enableModelID);
       }

       if (disableModelID != null) {
         if (!modelManager.containsKey(disableModelID)){
           Debug.logDebugPlus (4, 511, 119, disableModelID );
           pmsDisable = pmState.pmStateFactory(disableModelID);
           if (pmsDisable != null)
             modelManager.put(disableModelID, pmsDisable);
         }
         else 
           pmsDisable = (pmState)modelManager.get(disableModelID);
       }

       // A state with no server list only logs code 512, so a document may carry IDs without
       // servers and still be accepted.
       if (pmsEnable != null) {
         if (enableServers == null)
           Debug.logDebugPlus (4, 512, 119);
         else {
           Debug.logDebugPlus (4, 513, 119);
           // The timestamp must be a decimal string: "12345" becomes 12345L, while a non-numeric
           // value throws NumberFormatException out of this method.
           Long ts = new Long(tstamp);
           // The last argument picks the direction: 1 for the enable model here, 0 for the disable
           // model below.
           pmsEnable.changeState(ts, enableServers, 1);
         }
       }
       
       if (pmsDisable != null) {
         if (disableServers == null)
           Debug.logDebugPlus (4, 512, 119);
         else {
           Debug.logDebugPlus (4, 514, 119);
           Long ts = new Long(tstamp);
           pmsDisable.changeState(ts, disableServers, 0);
         }
       }  
       docCursor.destroy();
     }
     else {
       Debug.logDebugPlus(4, 515, 119, MCRName);
     }
     cursor.destroy();	   
  }
  
  /**
   * Needs contextID. serverID is optional and may name a cluster; when it is absent, the audit
   * server's own ID is used.
   */
  public static final void logServiceResubmit (IData pipeline) throws ServiceException {
  	// required input: contextID
  	String cId = MonitorUtil.getRequiredParam(pipeline, "contextID");
    String serverId = null;
    // output is to use: AuditRuntime
    String rootCId = null;
    String parCId = null;
    String svcName = null;
    String customContextId = null;
    //get the optional input parameter serverID (can be a cluster)
    IDataCursor cPipe = pipeline.getCursor();
    
    if (cPipe.first("serverID"))
    	serverId = (String)cPipe.getValue();
    
    // now get details of the service
    try {
      ServiceAccess sa = new ServiceAccess();
	  // Only the first matching row is read. An empty result throws message 237, but the catch
	  // below wraps it, like any other lookup failure, in a new ServiceException.
	  BasicList bl = sa.getByContextId(cId, null);
	  if (bl.getRowCount() <= 0)
	  	throw new ServiceException (PkgUtil.msg(237));
	  bl.first();
	  Object [] row = bl.getRow();
	  
	  // get the fully qualified name of the service, the context id, the parent context id
	  rootCId = (String)row[bl.getIndex("ROOTCONTEXTID")];
  	  parCId = (String)row[bl.getIndex("PARENTCONTEXTID")];
	  svcName = (String)row[bl.getIndex("SERVICENAME")];
	  customContextId = (String)row[bl.getIndex("CUSTOMCONTEXTID")];
    } catch (Exception x) {
      x.printStackTrace();
      throw new ServiceException(x);
    }
    IAuditRuntime runtime = null;
    IData auditData = IDataFactory.create();
    IDataCursor cAuditData = auditData.getCursor();
    
    try
    {
      runtime = AuditLogManager.getAuditRuntime();
      // The root is pushed first and then parent and child, so the runtime stack mirrors the
      // recorded nesting.
      runtime.pushContext(rootCId);
      // specifying the same parent as top +1 does nothing
      if (parCId != null && parCId.equals(""))
      	;
      // The parent is pushed only if present and different from the root, so the root never
      // appears twice in a row.
      if (parCId == null || parCId.equals(rootCId))
    	;
      else
        runtime.pushContext(parCId);
      // The child is skipped when it equals the root or the parent. For example, when the
      // contextID equals parCId, only root and parent are pushed.
      if (cId == null || cId.equals(rootCId) || cId.equals(parCId))
    	;
      else
        runtime.pushContext(cId);
      Debug.logDebugPlus (4, 0, 119, "pushed context: " + cId + ", " +
      		parCId + ", " + rootCId);
       
	  	
	  // Builds a service-type audit record from the stored row; Resubmittable and Duration are
	  // fixed at 0 and Status at 32768.
	  cAuditData.insertAfter("AuditRecordType", RECTYPE_SERVICE);
      cAuditData.insertAfter("ServiceName", svcName);
      // The record is attributed to the user calling this service, not to the user of the original
      // run.
      cAuditData.insertAfter("UserID", Service.getUser().getName());

      if (serverId == null)
    		serverId = AuditLogManager.getAuditServerId();
      cAuditData.insertAfter("ServerID", serverId);
      cAuditData.insertAfter("Resubmittable", new Integer(0));
      cAuditData.insertAfter("Duration", new Integer(0));
      cAuditData.insertAfter("Status", new Integer(32768));
      cAuditData.insertAfter("CustomContextID", customContextId);
      
      // we do not set the following fields
      //      PRTCorrelationID
      runtime.publishAudit(auditData);
    }
    catch(Exception e) {
     e.printStackTrace();
     // A ServiceException passes through unchanged; any other failure is wrapped in one.
     if(e instanceof ServiceException) throw (ServiceException)e; 
     throw new ServiceException(e);
    }
    finally {
      cAuditData.destroy();
    }
  }
  
  /**
   * Checks the required keys in order and stops at the first one missing. The cursor is destroyed
   * on every exit path shown here.
   */
  public static final void logProcessResubmit (IData pipeline) throws ServiceException {
  	// Input Parameters for logProcess Service:
    //	+ processKey (required)
    //	+ modelVersion (required)
    //	+ instanceId (required)
    //	+ instanceIter (required)
    //	+ parInstanceId (optional; requires parInstanceIter)
  	String pKey = null;
  	String modelVersion = null;
  	String iid = null;
  	Integer iiter = null;
  	String pariid = null;
  	Integer pariiter = null;
  	
    IDataCursor cPipe = pipeline.getCursor();
  	// Each missing required key throws message 15 naming that key, for example "processKey".
  	if (cPipe.first("processKey")) {
		pKey = (String)cPipe.getValue();
  	}
  	else {
  	  cPipe.destroy();
  	  throw new ServiceException (PkgUtil.msg(15, "processKey"));
  	}
  	   	
  	if (cPipe.first("modelVersion")) {
  		modelVersion = (String)cPipe.getValue();
  	}
  	else {
  	  cPipe.destroy();
  	  throw new ServiceException (PkgUtil.msg(15, "modelVersion"));
  	}

  	if (cPipe.first("instanceId")) {
		iid = (String)cPipe.getValue();
  	}
  	else {
  	  cPipe.destroy();
  	  throw new ServiceException (PkgUtil.msg(15, "instanceId"));
  	}

  	if (cPipe.first("instanceIter")) {
		// instanceIter must arrive as a numeric String: "3" becomes Integer 3, while a non-numeric
		// value throws NumberFormatException.
		iiter = new Integer((String)cPipe.getValue());
  	}
  	else {
  	  cPipe.destroy();
  	  throw new ServiceException (PkgUtil.msg(15, "instanceIter"));
  	}

  	// parInstanceIter is required only when parInstanceId is present; without a parent ID, both
  	// stay null.
  	if (cPipe.first("parInstanceId")) {
		pariid = (String)cPipe.getValue();
		if (cPipe.first("parInstanceIter")) {
			pariiter = new Integer((String)cPipe.getValue());
		}
		else {
		  cPipe.destroy();
		  throw new ServiceException (PkgUtil.msg(15, "parInstanceIter"));
		}
  	}
  	
  	cPipe.destroy();
  }
  
  
}
