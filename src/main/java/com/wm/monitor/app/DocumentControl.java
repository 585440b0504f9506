/*
 * Resubmits a stored document by delivering or publishing it again, then publishes an audit
 * record. The IData overloads take a replacement document, and the String overloads apply edit
 * text to the stored one. Both check the resubmit privilege unless bypassCheck is set. They read
 * name, status and server id from the document details, check the user's "documentFilter"
 * allowance, and resolve the name to an NSName. rsb then dispatches through DispatchFacade. The
 * result is true only when rsb reports success and the audit was then published.
 */
package com.wm.monitor.app;

import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.TableConstants;
import com.wm.monitor.util.AuditUtil;
import com.wm.util.Name;

import java.util.List;

public class DocumentControl implements Constants, TableConstants {
   public static boolean resubmit(String docID, IData document, String targetID) throws MonitorException {
      return resubmit(docID, document, targetID, false);
   }

   /**
    * Without the resubmit privilege this returns false before docID is even checked. A null or
    * empty id, or an id with no detail rows, throws MonitorException with message 1200.
    */
   public static boolean resubmit(String docID, IData document, String targetID, boolean bypassCheck) throws MonitorException {
      boolean rsb = false;
      String username = com.wm.app.b2b.server.Service.getUser().getName();
      String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
      if(bypassCheck || Permissions.isPrivilegeGranted(resubmitPrivAlias)) {
         if(docID == null || docID.length() == 0) {
            throw new MonitorException(PkgUtil.msg(1200, docID));
         }

         // without the modify privilege the stored document is resubmitted unchanged
         String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
         boolean editAllowed = bypassCheck || Permissions.isPrivilegeGranted(modifyResubmitPrivAlias);
         // A null document also falls back to the stored one, even when editing is allowed.
         if(!editAllowed || document == null) {
            document = Document.get(docID);
         }

         BasicList det = Document.getDetails(docID, bypassCheck);
         if(det.getRowCount() == 0) {
            throw new MonitorException(PkgUtil.msg(1200, docID));
         }

         det.first();
         String docName = (String)det.getRow()[det.getIndex("DOCUMENTNAME")];
         // Status 0 keeps the caller's target and resolves the name through EventTypeRegistry. Any
         // other status replaces the target with the row's SERVERID, so a row with status 1 and
         // server "IS_A" goes to "IS_A" whatever targetID was passed.
         int type = (Integer)det.getRow()[det.getIndex("STATUS")];
         if(type != 0) {
            targetID = (String)det.getRow()[det.getIndex("SERVERID")];
         }

         // This allowance check runs even when bypassCheck is true. A document outside the list
         // returns false without an error.
         List filter = Permissions.getFilterAllowance("User", username, "documentFilter");
         if(filter.contains("INCLUDEALL") || filter.contains(docName)) {
            NSName pdtName = null;
            if(type == 0) {
               pdtName = EventTypeRegistry.current().resolve(Name.create(docName));
            } else {
               pdtName = NSName.create(docName);
            }

            if(rsb(pdtName, document, targetID)) {
               rsb = true;
               // The audit carries the stored DOCUMENT bytes from the details row, not the
               // possibly edited document. The server id has the form "host:port", such as
               // "is01:5555".
               byte[] doc = (byte[])det.getRow()[det.getIndex("DOCUMENT")];
               String serverID = ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
               AuditUtil.publishDocAudit(docName, docID, doc, serverID, username);
            }
         }

         return rsb;
      } else {
         return rsb;
      }
   }

   /**
    * Passes a null target, so the destination comes from the details row or the envelope, or the
    * document is published.
    */
   public static boolean resubmit(String docID, IData document, boolean bypassPrivilege) throws MonitorException {
      return resubmit(docID, document, null, bypassPrivilege);
   }

   public static boolean resubmit(String docID, IData document) throws MonitorException {
      return resubmit(docID, document, null);
   }

   public static boolean resubmit(String docID, String edits, String targetID) throws MonitorException {
      return resubmit(docID, edits, targetID, false);
   }

   /**
    * The stored document is always loaded first, and edits are applied only when editing is
    * allowed and the edit text is non-empty.
    */
   public static boolean resubmit(String docID, String edits, String targetID, boolean bypassCheck) throws MonitorException {
      boolean rsb = false;
      IData document = null;
      String username = com.wm.app.b2b.server.Service.getUser().getName();
      String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
      if(bypassCheck || Permissions.isPrivilegeGranted(resubmitPrivAlias)) {
         if(docID == null || docID.length() == 0) {
            throw new MonitorException(PkgUtil.msg(1200, docID));
         }

         document = Document.get(docID);
         String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
         boolean editAllowed = bypassCheck || Permissions.isPrivilegeGranted(modifyResubmitPrivAlias);
         if(editAllowed && edits != null && edits.length() > 0) {
            MonitorUtil.applyEdits(document, edits);
         }

         BasicList det = Document.getDetails(docID, bypassCheck);
         if(det.getRowCount() == 0) {
            throw new MonitorException(PkgUtil.msg(1200, docID));
         }

         det.first();
         String docName = (String)det.getRow()[det.getIndex("DOCUMENTNAME")];
         int type = (Integer)det.getRow()[det.getIndex("STATUS")];
         if(type != 0) {
            targetID = (String)det.getRow()[det.getIndex("SERVERID")];
         }

         List filter = Permissions.getFilterAllowance("User", username, "documentFilter");
         if(filter.contains("INCLUDEALL") || filter.contains(docName)) {
            NSName pdtName = null;
            if(type == 0) {
               pdtName = EventTypeRegistry.current().resolve(Name.create(docName));
            } else {
               pdtName = NSName.create(docName);
            }

            if(rsb(pdtName, document, targetID)) {
               rsb = true;
               byte[] doc = (byte[])det.getRow()[det.getIndex("DOCUMENT")];
               String serverID = ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort();
               AuditUtil.publishDocAudit(docName, docID, doc, serverID, username);
            }
         }

         return rsb;
      } else {
         return rsb;
      }
   }

   public static boolean resubmit(String docID, String edits) throws MonitorException {
      return resubmit(docID, edits, null);
   }

   /**
    * When there is a current invoke state and a document, an "_env" envelope in the document is
    * installed on the state and its destId replaces clientID. Without an envelope, the state's
    * envelope data is cleared. A non-empty clientID means delivery to that client, and otherwise
    * the document is published. CommException is logged and gives false; other exceptions
    * propagate.
    */
   private static boolean rsb(NSName docName, IData document, String clientID) throws MonitorException {
      boolean success = false;

      try {
         InvokeState state = InvokeState.getCurrentState();
         if(state != null && document != null) {
            IDataCursor c = document.getCursor();
            IData envelope = (IData)IDataUtil.get(c, "_env");
            // a destination in the document envelope overrides the given client
            if(envelope != null) {
               IDataCursor envCursor = envelope.getCursor();
               // A null or empty destId turns the call into a publish, even if a target was passed
               // in.
               clientID = IDataUtil.getString(envCursor, "destId");
               envCursor.destroy();
               c.destroy();
               EnvelopeData envelope_data = new EnvelopeData(envelope);
               state.setEnvelopeData(envelope_data);
            } else {
               state.setEnvelopeData(null);
            }
         }

         Debug.logDebugPlus(3, 1205, 119, clientID);
         if(clientID != null && clientID.length() != 0) {
            DispatchFacade.deliver(docName, document, clientID, false);
         } else {
            DispatchFacade.publish(docName, document, false, false);
         }
      } catch (CommException e) {
         Debug.logError(228, 119, e.toString());
         return false;
      }

      success = true;
      return success;
   }
}
