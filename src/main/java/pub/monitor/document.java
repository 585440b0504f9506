/*
 * Read-only lookups on monitored documents for pipeline callers. Each service reads its filters or
 * a required "documentID", queries Document or Control, and copies a row list into a Table that it
 * writes back under one key. A result with no rows leaves that key null instead of holding an
 * empty Table. Every failure is logged with its own code and passed to MonitorUtil.rethrow with
 * the class path and method name.
 */
package pub.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Control;
import com.wm.monitor.app.Document;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.util.Table;

import java.util.Date;

public final class document
  implements Constants
{
  static final document _instance = new document();
  private static final String CLASS = "pub.monitor.document";

  static document _newInstance()
  {
    return new document();
  }

  static document _cast(Object o) {
    return (document)o;
  }

  /**
   * Builds a filtered and optionally sorted document list and writes it to "documents".
   */
  public static final void getList(IData pipeline)
    throws ServiceException
  {
    try
    {
      String documentID = 
        ValuesEmulator.getString(pipeline, "documentID");

      String[] docTypeList = (String[])ValuesEmulator.get(pipeline, 
        "typeSet");

      int[] docTypeSet = null;

      // A non-empty "typeSet" array takes priority. Otherwise the single "type" string is wrapped
      // in a one-element array, and that element may be null.
      if ((docTypeList == null) || (docTypeList.length == 0)) {
        String strType = ValuesEmulator.getString(pipeline, 
          "type");

        docTypeSet = 
          MonitorUtil.convertDocumentType(new String[] { 
          strType });
      }
      else {
        docTypeSet = MonitorUtil.convertDocumentType(docTypeList);
      }

      String documentName = 
        ValuesEmulator.getString(pipeline, "documentName");
      String dne = 
        ValuesEmulator.getString(pipeline, "documentNameExact");
      // Only the text "true", in any case, turns exact matching on; a missing value means false.
      boolean documentNameExact = (dne != null) && 
        (dne.equalsIgnoreCase("true"));

      String serverID = 
        ValuesEmulator.getString(pipeline, "clientID");
      String sie = 
        ValuesEmulator.getString(pipeline, "clientIDExact");
      boolean serverIDExact = (sie != null) && 
        (sie.equalsIgnoreCase("true"));

      String selectRange = 
        ValuesEmulator.getString(pipeline, "range");

      Date fromDate = 
        (Date)ValuesEmulator.get(pipeline, "fromDate");
      Date toDate = 
        (Date)ValuesEmulator.get(pipeline, "toDate");

      int maxRows = 
        ValuesEmulator.getInt(pipeline, "maxRows", 0);

      String ia = 
        ValuesEmulator.getString(pipeline, "isAnd");
      // This is true when "isAnd" is present and is anything other than "false" in any case; a
      // missing "isAnd" gives false.
      boolean isAnd = (ia != null) && ((ia == null) || 
        (!ia.equalsIgnoreCase("false")));

      // A missing date is passed as 0, and a missing "maxRows" is passed as 0 through getInt's
      // default.
      BasicList bl = Document.getList(documentID, 
        docTypeSet, documentName, documentNameExact, 
        serverID, serverIDExact, selectRange, 
        fromDate == null ? new Long(0L) : new Long(
        fromDate.getTime()), toDate == null ? new Long(
        0L) : new Long(toDate.getTime()), maxRows, isAnd);
      Table t = null;
      if (bl.getRowCount() > 0) {
        String sortCol = 
          ValuesEmulator.getString(pipeline, "sortColumn");
        // Sorting happens only when "sortColumn" is non-empty, and a missing "sortAscending" sorts
        // in descending order.
        if ((sortCol != null) && (sortCol.length() > 0)) {
          String sa = ValuesEmulator.getString(pipeline, 
            "sortAscending");
          boolean sortAsc = (sa != null) && 
            (sa.equalsIgnoreCase("true"));
          bl.sort(sortCol, sortAsc);
        }
        t = new Table(bl.getFields());
        while (bl.next())
          t.addRow(bl.getRow());
      }
      ValuesEmulator.put(pipeline, "documents", t);
    }
    catch (Exception e) {
      Debug.logError(251, 119, e.toString());
      MonitorUtil.rethrow(e, "pub.monitor.document", "getList");
    }
  }

  public static final void getDetails(IData pipeline)
    throws ServiceException
  {
    try
    {
      // getRequiredParam is used instead of getString, so an absent ID reaches the catch block
      // before Document is queried.
      String docID = MonitorUtil.getRequiredParam(pipeline, 
        "documentID");
      Table t = null;
      BasicList bl = Document.getDetails(docID);
      if ((bl != null) && (bl.getRowCount() > 0)) {
        t = new Table(bl.getFields());
        while (bl.next())
          t.addRow(bl.getRow());
      }
      ValuesEmulator.put(pipeline, "details", t);
    }
    catch (Exception e) {
      Debug.logError(252, 119, e.toString());
      MonitorUtil.rethrow(e, "pub.monitor.document", "getDetails");
    }
  }

  public static final void getDocument(IData pipeline)
    throws ServiceException
  {
    try
    {
      String docid = MonitorUtil.getRequiredParam(pipeline, 
        "documentID");

      // The IData array from Document.getDocumentList goes straight into the pipeline under
      // "document".
      IData[] document1 = Document.getDocumentList(docid);

      ValuesEmulator.put(pipeline, "document", document1);
    }
    catch (Exception e) {
      Debug.logError(252, 119, e.toString());
      MonitorUtil.rethrow(e, "pub.monitor.document", "getDocument");
    }
  }
  public static final void exists(IData pipeline) throws ServiceException {
    try {
      String docid = MonitorUtil.getRequiredParam(pipeline, 
        "documentID");
      boolean exists = Document.exists(docid);
      // The flag is written as the string "true" or "false", not as a Boolean object.
      ValuesEmulator.put(pipeline, "exists", 
        new Boolean(exists).toString());
    } catch (Exception e) {
      Debug.logCritical(252, 119, e.toString());
      MonitorUtil.rethrow(e, "pub.monitor.document", "exists");
    }
  }

  public static final void getActions(IData pipeline)
    throws ServiceException
  {
    try
    {
      String docid = MonitorUtil.getRequiredParam(pipeline, 
        "documentID");
      // Document actions come from Control, not from Document, and are copied into "actions" like
      // the other lists.
      BasicList bl = Control.getDocumentActions(docid);
      Table t = null;
      if (bl.getRowCount() > 0) {
        t = new Table(bl.getFields());
        while (bl.next())
          t.addRow(bl.getRow());
      }
      ValuesEmulator.put(pipeline, "actions", t);
    }
    catch (Exception e) {
      Debug.logError(257, 119, e.toString());
      MonitorUtil.rethrow(e, "pub.monitor.document", "getActions");
    }
  }
}
