/*
 * Resubmits a monitored document on behalf of a pipeline caller. The caller must have either the
 * resubmit or the modify-and-resubmit privilege, unless the bypass check skips that test. Neither
 * "documentID" nor "document" is required here.
 */
package pub.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.DocumentControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.Constants;

import wm.monitor.util;

public final class documentControl
  implements Constants
{
  static final documentControl _instance = 
    new documentControl();
  private static final String CLASS = "pub.monitor.documentControl";

  static documentControl _newInstance()
  {
    return new documentControl();
  }

  static documentControl _cast(Object o) {
    return (documentControl)o;
  }

  public static final void resubmit(IData pipeline)
    throws ServiceException
  {
    String resubmitPrivAlias = "webm.func.priv.documents.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.documents.modify.resubmit";
    boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);
    // When no check passes, the method returns quietly and writes nothing, so the caller gets no
    // error. The bypass result is passed on so DocumentControl can apply it again.
    if ((bypassPrivilege) || (Permissions.isPrivilegeGranted(resubmitPrivAlias)) || (Permissions.isPrivilegeGranted(modifyResubmitPrivAlias)))
      try {
        String docID = ValuesEmulator.getString(pipeline, "documentID");
        IData document = (IData)ValuesEmulator.get(pipeline, "document");
        DocumentControl.resubmit(docID, document, bypassPrivilege);
      }
      catch (Exception e) {
        Debug.logError(250, 119, e.toString());
        MonitorUtil.rethrow(e, "pub.monitor.documentControl", "resubmit");
      }
  }
}
