/*
 * Gives static access to stored documents through one shared DocumentAccess: the serialized
 * pipeline bytes, turned into IData by MonitorUtil, existence checks, detail and search lists,
 * generated list SQL, action lists and document names. List methods that take bypassCheck filter
 * the DOCUMENTNAME column by the current user's "documentFilter" unless bypassCheck is true, and
 * their shorter overloads pass false. SQLException becomes MonitorException everywhere except
 * convertBlob and convertBlobtoIdata, which throw it unchanged.
 */
package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ControlAccess;
import com.wm.monitor.db.DocumentAccess;
import com.wm.monitor.db.TableConstants;

import java.sql.SQLException;
import java.util.Vector;

public class Document implements Constants, TableConstants {
   private static DocumentAccess _da = null;

   /**
    * Reads the stored bytes for the id and deserializes them into a single pipeline.
    */
   public static IData get(String docID) throws MonitorException {
      try {
         byte[] pipe = _da.getDocument(docID);
         return MonitorUtil.convertByteArrayToIData(pipe);
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static IData[] getDocumentList(String docID) throws MonitorException {
      try {
         IData[] idata = null;
         byte[][] pipe = _da.getDocumentArray(docID);
         idata = new IData[pipe.length];

         // stop at the first missing entry; the rest of the array stays null
         for(int i = 0; i < pipe.length; ++i) {
            if(pipe[i] == null) {
               return idata;
            }

            // Example: for three stored arrays where the second is null, the result is {doc0,
            // null, null}, even if the third array holds data.
            idata[i] = MonitorUtil.convertByteArrayToIData(pipe[i]);
         }

         return idata;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   /**
    * Existence is checked without any permission filtering.
    */
   public static boolean exists(String docID) throws MonitorException {
      try {
         boolean exists = _da.docExists(docID);
         return exists;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getDetails(String docID) throws MonitorException {
      return getDetails(docID, false);
   }

   public static BasicList getDetails(String docID, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _da.getDetailsByDocId(docID);
         if(!bypassCheck) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterSetting(user, "documentFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getWsList(String keyword, String docID, int[] type, String docName, boolean docNameExact, String svrID, boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd) throws MonitorException {
      return getWsList(keyword, docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime, beforeTime, maxRows, isAnd, false);
   }

   /**
    * Takes a keyword in addition to the criteria of getList and hands everything to
    * DocumentAccess.getWsList unchanged, then applies the same user filter.
    */
   public static BasicList getWsList(String keyword, String docID, int[] type, String docName, boolean docNameExact, String svrID, boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _da.getWsList(keyword, docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime, beforeTime, maxRows, isAnd);
         if(!bypassCheck) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterSetting(user, "documentFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getList(String docID, int[] type, String docName, boolean docNameExact, String svrID, boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd) throws MonitorException {
      return getList(docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime, beforeTime, maxRows, isAnd, false);
   }

   /**
    * The criteria go unchanged to DocumentAccess.getDetailList. Only the DOCUMENTNAME filter is
    * applied here.
    */
   public static BasicList getList(String docID, int[] type, String docName, boolean docNameExact, String svrID, boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _da.getDetailList(docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime, beforeTime, maxRows, isAnd);
         if(!bypassCheck) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterSetting(user, "documentFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getList(String query) throws MonitorException {
      return getList(query, false);
   }

   /**
    * Takes a ready query string rather than criteria. generateListSQL returns such a string built
    * from the same criteria that getList takes.
    */
   public static BasicList getList(String query, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         BasicList bl = _da.getList(query);
         if(!bypassCheck) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterSetting(user, "documentFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   /**
    * Only builds the query text. It runs nothing and applies no permission filter.
    */
   public static String generateListSQL(String docID, int[] type, String docName, boolean docNameExact, String svrID, boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd) throws MonitorException {
      try {
         String query = _da.generateListSQL(docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime, beforeTime, maxRows, isAnd);
         return query;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   public static BasicList getActions(String docID) throws MonitorException {
      return getActions(docID, false);
   }

   public static BasicList getActions(String docID, boolean bypassCheck) throws MonitorException {
      try {
         String user = com.wm.app.b2b.server.Service.getUser().getName();
         // A new ControlAccess is made for each call rather than sharing one. Rows and filtering
         // match Control.getDocumentActions.
         ControlAccess ca = new ControlAccess();
         BasicList bl = ca.getDocumentActions(docID);
         if(!bypassCheck) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterSetting(user, "documentFilter"));
         }

         return bl;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   /**
    * The optional filter uses the allowance of the given entity type and name, not the current
    * user's setting. Only the first column of each row is collected.
    */
   public static Vector getAllDocumentNames(boolean filter, String entityType, String entityName) throws MonitorException {
      try {
         BasicList bl = _da.getAllDocumentNames();
         if(filter) {
            bl.filter("DOCUMENTNAME", Permissions.getFilterAllowance(entityType, entityName, "documentFilter"));
         }

         Vector v = new Vector();

         while(bl.next()) {
            v.add((String)bl.getRow()[0]);
         }

         return v;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   /**
    * No permission filter is applied. The array is sized from getRowCount, so the row count has to
    * equal the number of rows that next() walks.
    */
   public static String[] getDocumentNames() throws MonitorException {
      try {
         BasicList bl = _da.getAllDocumentNames();
         int i = 0;
         String[] s = new String[bl.getRowCount()];

         while(bl.next()) {
            s[i] = (String)bl.getRow()[0];
            ++i;
         }

         return s;
      } catch (SQLException e) {
         throw new MonitorException(e);
      }
   }

   /**
    * The converted result is discarded, and SQLException is not wrapped.
    */
   public static void convertBlob(String docid) throws SQLException {
      byte[] pipe = _da.getDocument(docid);
      MonitorUtil.convertByteArrayToIData(pipe, "IDataEditIn");
   }

   /**
    * Same conversion as get, but SQLException reaches the caller unwrapped.
    */
   public static IData convertBlobtoIdata(String docid) throws SQLException {
      byte[] pipe = _da.getDocument(docid);
      IData d = MonitorUtil.convertByteArrayToIData(pipe);
      return d;
   }

   static {
      // Sets up the single DocumentAccess used by every method.
      _da = new DocumentAccess();
   }
}
