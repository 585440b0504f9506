/*
 * Resubmits a monitored service invocation, identified by "contextID", for a pipeline caller.
 * Access requires either of two service resubmit privileges, unless the bypass check skips that
 * test; the same bypass flag is forwarded to ServiceControl.
 */
package pub.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.ServiceControl;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.Constants;

import wm.monitor.util;

public final class serviceControl
  implements Constants
{
  static final serviceControl _instance = 
    new serviceControl();
  private static final String CLASS = "pub.monitor.serviceControl";

  static serviceControl _newInstance()
  {
    return new serviceControl();
  }

  static serviceControl _cast(Object o) {
    return (serviceControl)o;
  }

  public static final void resubmit(IData pipeline)
    throws ServiceException
  {
    String resubmitPrivAlias = "webm.func.priv.services.resubmit";
    String modifyResubmitPrivAlias = "webm.func.priv.services.modify.resubmit";
    boolean bypassPrivilege = util.bypassFuncPrivAndDLS(pipeline);
    // A caller who fails every check gets a silent return, with no resubmission and no error.
    if ((bypassPrivilege) || (Permissions.isPrivilegeGranted(resubmitPrivAlias)) || (Permissions.isPrivilegeGranted(modifyResubmitPrivAlias)))
      try {
        // Only "contextID" is required; "inputPipeline" and "altServer" can be absent and are then
        // passed as null.
        String contextID = 
          MonitorUtil.getRequiredParam(pipeline, "contextID");

        IData inputPipe = (IData)ValuesEmulator.get(
          pipeline, "inputPipeline");

        String altServer = 
          ValuesEmulator.getString(pipeline, "altServer");

        ServiceControl.resubmit(contextID, inputPipe, altServer, 
          bypassPrivilege);
      }
      catch (Exception e) {
        Debug.logError(227, 119, e.toString());
        MonitorUtil.rethrow(e, "pub.monitor.serviceControl", "resubmit");
      }
  }
}
