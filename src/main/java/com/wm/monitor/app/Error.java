/*
 * Looks up error rows by context id, parent context id or root context id through one shared
 * ErrorAccess. No permission filtering is applied, and SQLException is wrapped in
 * MonitorException.
 */
package com.wm.monitor.app;

import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ErrorAccess;

import java.sql.SQLException;

public class Error implements Constants {
   private static ErrorAccess _ea = null;

   public static BasicList getByContextID(String contextID) throws MonitorException {
      try {
         return _ea.getByContextID(contextID);
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getByParentContextID(String parentContextID) throws MonitorException {
      try {
         return _ea.getByParentContextID(parentContextID);
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getByRootContextID(String rootContextID) throws MonitorException {
      try {
         return _ea.getByRootContextID(rootContextID);
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   static {
      _ea = new ErrorAccess();
   }
}
