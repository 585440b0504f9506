package com.wm.monitor.db;

import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Field;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.monitor.db.querygeneration.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: DocumentAccess.java
 * Package: com.wm.monitor.db.DocumentAccess
 * Reads the audited documents (WMDOCUMENT) in the server's core audit database (functional alias
 * ISCoreAudit): their audit rows, the stored documents (IData XML) and the lists of a search.
 */
public class DocumentAccess extends AccessBase {

	/** The columns of a document row without the document, with the audit time also as text. */
	private static final String DOCUMENT_COLUMNS = "DOCUMENTID, DOCUMENTNAME, SERVERID, STATUS, AUDITTIMESTAMP,"
			+ " AUDITTIMESTAMP AS AUDITTIMESTRING";

	/**
	 * Shared by every query that listQuery builds; they are only read there.
	 */
	private static final Table TBL_DOC = new Table("WMDOCUMENT");
	private static final Column DOC_COL_AUDTIME = new Column(TBL_DOC, "AUDITTIMESTAMP");

	public DocumentAccess() {
		// All queries of this class run against the core audit database.
		super("ISCoreAudit");
	}

	/** The stored document of an id (of its first audit row), null if none is stored. */
	public byte[] getDocument(String docID) throws SQLException {
		// An id without audit rows gives an empty array, and so null.
		byte[][] docs = getDocumentArray(docID);
		return docs.length > 0 ? docs[0] : null;
	}

	/** The stored documents of the audit rows of an id, oldest first (null where a row has none). */
	public byte[][] getDocumentArray(String docID) throws SQLException {
		BasicList bl = getList("SELECT DOCUMENT FROM WMDOCUMENT WHERE DOCUMENTID = ? ORDER BY AUDITTIMESTAMP", docID);
		// Sized from the row count before reading, so the loop fills each slot once. A row without
		// a document leaves null in its slot.
		byte[][] docs = new byte[bl.getRowCount()][];
		for (int i = 0; bl.next(); i++)
			docs[i] = (byte[]) bl.getRow()[0];
		return docs;
	}

	public boolean docExists(String docID) throws SQLException {
		return getList("SELECT DOCUMENTID FROM WMDOCUMENT WHERE DOCUMENTID = ?", docID).getRowCount() > 0;
	}

	/** The audit rows of a document with the stored document (DOCUMENT), oldest first. */
	public BasicList getDetailsByDocId(String docID) throws SQLException {
		// DOCUMENT comes after the columns of the list views.
		return getList("SELECT " + DOCUMENT_COLUMNS + ", DOCUMENT FROM WMDOCUMENT WHERE DOCUMENTID = ? ORDER BY AUDITTIMESTAMP",
				docID);
	}

	/** The names of the audited documents, each once, in order. */
	public BasicList getAllDocumentNames() throws SQLException {
		return getList("SELECT DISTINCT DOCUMENTNAME FROM WMDOCUMENT ORDER BY DOCUMENTNAME");
	}

	/** The documents matching a search of the web services (see listQuery), newest first, at most maxRows (0: all). */
	public BasicList getWsList(String keyword, String docID, int[] type, String docName, boolean docNameExact, String svrID,
			boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// listQuery appends one value for each ? in the order it writes them, and getList binds
		// them by that position.
		Query q = listQuery(keyword, docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime,
				beforeTime, isAnd, values);
		return getList(q.toString(), values, maxRows, null);
	}

	/** The documents matching a search (see listQuery), newest first, at most maxRows (0: all). */
	public BasicList getDetailList(String docID, int[] type, String docName, boolean docNameExact, String svrID,
			boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd)
			throws SQLException {
		// The web-service search without a keyword.
		return getWsList(null, docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime,
				beforeTime, maxRows, isAnd);
	}

	/** The SQL text of getDetailList (maxRows does not go into it), the values written in as literals. */
	public String generateListSQL(String docID, int[] type, String docName, boolean docNameExact, String svrID,
			boolean svrIDExact, String predefRange, Long afterTime, Long beforeTime, int maxRows, boolean isAnd)
			throws SQLException {
		// A null values list makes listQuery write the values into the text, so the SQL can be
		// shown or run as it stands.
		return listQuery(null, docID, type, docName, docNameExact, svrID, svrIDExact, predefRange, afterTime,
				beforeTime, isAnd, null).toString();
	}

	/**
	 * The query of the document audit rows that match the criteria given (null, "" or 0 leave one
	 * out), joined by AND, or by OR when isAnd is false: a keyword in the id, name or server (any
	 * case); the id as given; the types (STATUS); the name and server containing the text (any case)
	 * or, exact, as given; a named range ("Today") or a date, and the times after and before
	 * (milliseconds). The values are written into the text as literals when values is null, else as
	 * ? with the values added in their order.
	 */
	private static Query listQuery(String keyword, String docID, int[] type, String docName, boolean docNameExact,
			String svrID, boolean svrIDExact, String range, Long afterTime, Long beforeTime, boolean isAnd,
			List<Object> values) {
		Query q = new Query();
		for (String c : new String[] { "DOCUMENTID", "DOCUMENTNAME", "SERVERID", "STATUS" })
			q.addSelectColumn(TBL_DOC, c);
		q.addSelectColumn(DOC_COL_AUDTIME);
		// The same column a second time, under the name AUDITTIMESTRING.
		q.addSelectColumn(new Column(TBL_DOC, "AUDITTIMESTAMP", "AUDITTIMESTRING"));
		q.addOrderByColumn(DOC_COL_AUDTIME, 1);
		CriteriaSet cs = new CriteriaSet();
		// Operator 2 joins the criteria by OR.
		if (!isAnd)
			cs.setOperator(2);
		if (isGiven(keyword)) {
			CriteriaSet ks = new CriteriaSet();
			// A keyword matches when any of the three columns contains it, whatever isAnd is.
			ks.setOperator(2);
			for (String c : new String[] { "DOCUMENTID", "DOCUMENTNAME", "SERVERID" })
				ks.addCriterion(new Function("UPPER", new Column(TBL_DOC, c)), "LIKE", queryValue(likeAnywhere(keyword), values));
			cs.addCriteria(ks);
		}
		if (isGiven(docID))
			cs.addCriterion(new Column(TBL_DOC, "DOCUMENTID"), "=", queryValue(docID, values));
		if (type != null && type.length > 0) {
			InList il = new InList();
			// Example: type {1, 2} gives STATUS IN (?, ?) with 1 and 2 appended to values.
			for (int i = 0; i < type.length; i++)
				il.addField(new Field(queryValue(Integer.valueOf(type[i]), values)));
			cs.addCriterion(new Column(TBL_DOC, "STATUS"), "IN", il);
		}
		// Name before server: values must follow the order in which the criteria are written.
		match(cs, "DOCUMENTNAME", docName, docNameExact, values);
		match(cs, "SERVERID", svrID, svrIDExact, values);
		// the time bounds stay together when the criteria are joined by OR
		CriteriaSet dates = new CriteriaSet();
		if (isGiven(range)) {
			Range r = MonitorUtil.createDateRangeString(range);
			// Both ends of the named range are inclusive.
			dates.addCriterion(DOC_COL_AUDTIME, ">=", queryValue(r.getBegin().getValue(), values));
			dates.addCriterion(DOC_COL_AUDTIME, "<=", queryValue(r.getEnd().getValue(), values));
		}
		// A time of zero or less counts as not given. The range and both times can all apply
		// together, and every bound must hold.
		if (afterTime != null && afterTime.longValue() > 0)
			dates.addCriterion(DOC_COL_AUDTIME, ">=", queryValue(afterTime, values));
		if (beforeTime != null && beforeTime.longValue() > 0)
			dates.addCriterion(DOC_COL_AUDTIME, "<=", queryValue(beforeTime, values));
		cs.addCriteria(dates);
		q.addWhereCriteria(cs);
		return q;
	}

	private static void match(CriteriaSet cs, String column, String v, boolean exact, List<Object> values) {
		// An exact match compares the text as given, case included. Otherwise the uppercased
		// column is searched for the text anywhere.
		if (isGiven(v) && exact)
			cs.addCriterion(new Column(TBL_DOC, column), "=", queryValue(v, values));
		else if (isGiven(v))
			cs.addCriterion(new Function("UPPER", new Column(TBL_DOC, column)), "LIKE", queryValue(likeAnywhere(v), values));
	}
}
