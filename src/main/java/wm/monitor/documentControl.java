/*
 * Provides pipeline services that resubmit stored documents, either one at a time or from a row
 * list held in the session, and that stage a document for editing. Each service runs only when the
 * pipeline allows a privilege bypass or the user holds a matching privilege alias; otherwise it
 * returns without setting any output. documentEdit stores a document in the session under
 * recordName, and resubmit reads that entry back in place of the stored copy and then removes it.
 * Outcomes are reported as a "message" string in the pipeline, and exceptions are logged and then
 * rethrown through MonitorUtil.
 */
package wm.monitor;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Document;
import com.wm.monitor.app.DocumentControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.TableConstants;

import java.util.Enumeration;
import java.util.Vector;

import org.owasp.esapi.ESAPI;

public final class documentControl
  implements Constants, TableConstants
{
  static final documentControl _instance = new documentControl();
  private static final String CLASS = "wm.monitor.documentControl";

  static documentControl _newInstance()
  {
    return new documentControl();
  }

  static documentControl _cast(Object o) {
    return (documentControl)o;
  }

  /**
   * Either the plain resubmit privilege or the modify-and-resubmit privilege is enough, and
   * bypassPrivilege is also passed on to DocumentControl.resubmit.
   */
  public static final void resubmit(IData pipeline) throws ServiceException {
    String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
    boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);

    if ((bypassPrivilege) || (Permissions.isPrivilegeGranted(resubmitPrivAlias)) || (Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))) {
      try {
        ValuesEmulator.remove(pipeline, "message");
        String docID = MonitorUtil.getRequiredParam(pipeline, "documentID");
        String rec = ValuesEmulator.getString(pipeline, "recordName");
        Session s = Service.getSession();
        IData doc = null;
        // An edited copy in the session takes precedence over the stored document; a missing or
        // empty recordName, or no session entry under that name, falls back to Document.get.
        if ((rec != null) && (rec.length() > 0)) {
          doc = (IData)s.get(rec);
        }
        if (doc == null) {
          doc = Document.get(docID);
        }
        // A true result produces message 1203 and false produces 1202; in both cases the document
        // ID is HTML-encoded before it goes into the message.
        if (DocumentControl.resubmit(docID, doc, bypassPrivilege))
          ValuesEmulator.put(pipeline, "message", PkgUtil.msg(1203, ESAPI.encoder().encodeForHTML(docID)));
        else {
          ValuesEmulator.put(pipeline, "message", PkgUtil.msg(1202, ESAPI.encoder().encodeForHTML(docID)));
        }
        // Clearing the session entry means a later call with the same recordName resubmits the
        // stored document rather than this edit.
        s.remove(rec);
      }
      catch (Exception e) {
        Debug.logError(250, 119, e.toString());
        MonitorUtil.rethrow(e, "wm.monitor.documentControl", "resubmit");
      }
    }
  }

  /**
   * Only the modify-and-resubmit privilege opens this path; the plain resubmit privilege is not
   * checked here.
   */
  public static final void documentEdit(IData pipeline) throws ServiceException {
    String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";

    if ((util.bypassFuncPrivAndDLS(pipeline)) || (Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))) {
      try {
        ValuesEmulator.remove(pipeline, "message");
        String docid = MonitorUtil.getRequiredParam(pipeline, "documentID");
        String rec = MonitorUtil.getRequiredParam(pipeline, "recordName");
        IData doc = Document.get(docid);
        Session s = Service.getSession();
        // The fetched document is staged under recordName so that wm.monitor.edit:editIData and a
        // later resubmit can find it in the session.
        s.putClean(rec, doc);
        pipeline = Service.doInvoke("wm.monitor.edit", "editIData", pipeline);
      }
      catch (Exception e) {
        Debug.logError(258, 119, e.toString());
        MonitorUtil.rethrow(e, "wm.monitor.documentControl", "documentEdit");
      }
    }
  }

  public static final void multiResubmit(IData pipeline) throws ServiceException {
    String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
    boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);

    if ((bypassPrivilege) || (Permissions.isPrivilegeGranted(resubmitPrivAlias)) || (Permissions.isPrivilegeGranted(modifyResubmitPrivAlias))) {
      try {
        ValuesEmulator.remove(pipeline, "message");
        String listID = MonitorUtil.getRequiredParam(pipeline, "listID");
        Session s = Service.getSession();
        // The list is read from the session by listID, so the service only works on a list that
        // was stored there earlier.
        BasicList bl = (BasicList)s.get(listID);
        String docid = null;
        IData pipe = null;
        Vector resubmitted = new Vector();

        // When the list is missing or has no rows, nothing is resubmitted and message 1201 is
        // reported.
        if ((bl != null) && (bl.getRowCount() > 0)) {
          bl.beforeFirst();
          while (bl.next()) {
            docid = (String)bl.getRow()[bl.getIndex("DOCUMENTID")];
            pipe = Document.get(docid);
            // An ID is skipped only once it has succeeded. With rows A, A, B that all succeed, A
            // and B are each resubmitted once. If A fails the first time, its second row tries A
            // again.
            if ((!resubmitted.contains(docid)) && (DocumentControl.resubmit(docid, pipe, bypassPrivilege)))
            {
              resubmitted.add(docid);
            }
          }
        }
        // The message lists only the IDs that succeeded, in row order.
        if (!resubmitted.isEmpty()) {
          String rsblist = "";
          Enumeration e = resubmitted.elements();
          while (e.hasMoreElements()) {
            // Builds HTML for the message, one indented ID per line, for example
            // "&nbsp;&nbsp;A<br>&nbsp;&nbsp;B<br>".
            rsblist = rsblist + "&nbsp;&nbsp;" + e.nextElement() + "<br>";
          }
          ValuesEmulator.put(pipeline, "message", PkgUtil.msg(236, rsblist));
        } else {
          ValuesEmulator.put(pipeline, "message", PkgUtil.msg(1201));
        }
      }
      catch (Exception e)
      {
        Debug.logError(250, 119, e.toString());
        MonitorUtil.rethrow(e, "wm.monitor.documentControl", "multiResubmit");
      }
    }
  }
}
