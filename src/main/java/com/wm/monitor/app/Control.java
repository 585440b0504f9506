/*
 * Fetches recorded action rows for a process instance, a step, a service context or a document
 * through one shared ControlAccess. Each result is filtered for the calling server user:
 * PROCESSKEY against the "modelFilter" setting, SERVICENAME against "serviceFilter", DOCUMENTNAME
 * against "documentFilter". The service and document lookups have bypassCheck overloads that skip
 * the filter; their short overloads pass false, so filtering is on by default. SQLException is
 * wrapped in MonitorException.
 */
package com.wm.monitor.app;

import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ControlAccess;
import com.wm.monitor.db.TableConstants;

import java.sql.SQLException;

public class Control implements Constants, TableConstants {
   /**
    * Created once in the static initializer and shared by every call.
    */
   private static ControlAccess _ca = null;

   public static BasicList getInstanceActions(String instanceID) throws MonitorException {
      try {
         // The filter depends on the user of the current invocation, so two users can get
         // different rows for the same instance.
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _ca.getInstanceActions(instanceID);
         bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));
         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getStepActions(String instanceID, String stepID) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _ca.getStepActions(instanceID, stepID);
         bl.filter("PROCESSKEY", Permissions.getFilterSetting(user, "modelFilter"));
         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getServiceActions(String contextID) throws MonitorException {
      return getServiceActions(contextID, false);
   }

   public static BasicList getServiceActions(String contextID, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _ca.getServiceActions(contextID);
         // With bypassCheck true the rows come back unfiltered.
         if(!bypassCheck) {
            bl.filter("SERVICENAME", Permissions.getFilterSetting(user, "serviceFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getDocumentActions(String docID) throws MonitorException {
      return getDocumentActions(docID, false);
   }

   public static BasicList getDocumentActions(String docID, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _ca.getDocumentActions(docID);
         if(!bypassCheck) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterSetting(user, "documentFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   static {
      _ca = new ControlAccess();
   }
}
