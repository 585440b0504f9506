package com.wm.monitor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class: ArcAccessBase.java
 * Package: com.wm.monitor.db.ArcAccessBase
 * What the archive access classes share. The archive copy of an audit table has the table's name
 * in the archive schema and the columns the archive copy has (the audit tables as they shipped
 * with it): copy puts the rows a condition selects into the copy, delete removes them from the
 * audit table. Every statement runs in the object's transaction, begun by the first one; the
 * caller commits it, or rolls it back and removes the connection.
 */
abstract class ArcAccessBase extends AccessBase {
	/** Process statuses the status criterion COMPLETED and the failed ones COMPLETED-FAILED adds. */
	static final int[] PROCESS_COMPLETED = { STATUS_COMPLETED, 102 }, PROCESS_FAILED = { STATUS_FAILED, 108 };
	/** Service statuses of COMPLETED (as Archive gives them) and the failed ones COMPLETED-FAILED adds. */
	static final int[] SERVICE_COMPLETED = { 2, 32776 }, SERVICE_FAILED = { 4, 32768 };

	/** The column list of each archive copy used so far. */
	private final Map<String, String> columns = new HashMap<String, String>();
	/** The qualifier of the archive copies for arc, once known. */
	private String archive;

	/** An access for the alias; a SQLException when no connection can be made for it. */
	protected ArcAccessBase(String alias) throws SQLException {
		super(alias);
		// The connection is closed at once. It only makes a bad alias fail here rather than at the
		// first statement.
		ds.getConnection().close();
	}

	/**
	 * Copies the rows of table in schema from (qualifier "name." or "" for the connection's own)
	 * that the condition selects into its archive copy in schema to; the number of rows.
	 */
	protected int copy(String from, String to, String table, String where, Object... values) throws SQLException {
		// The list comes from the copy, so the audit table needs each of its columns under the
		// same name. A column only the audit table has is not copied.
		String cols = columns(to + table);
		return update("INSERT INTO " + to + table + " (" + cols + ") SELECT " + cols + " FROM " + from + table + " WHERE " + where,
				values);
	}

	/**
	 * Copies the rows of an audit table of the connection's own schema that the condition selects
	 * into its archive copy in the schema the Archiving alias works in (the same database).
	 */
	protected int arc(String table, String where, Object... values) throws SQLException {
		if (archive == null) {
			String s = archivingSchema();
			// In its own schema the copy would go into the audit table itself, and deleting the
			// selected rows would then remove copies and originals alike. A null schema is refused
			// too.
			if (s == null || s.equals(ownSchema()))
				throw new SQLException("The Archiving alias works in the schema of the audit tables (" + s + "), not in a schema of archive copies");
			// The schema is found once per object; a later change of the Archiving alias is not
			// seen.
			archive = s + ".";
		}
		return copy("", archive, table, where, values);
	}

	/** Deletes the rows of an audit table of the connection's own schema that the condition selects. */
	protected int del(String table, String where, Object... values) throws SQLException {
		return delete("", table, where, values);
	}

	/** Deletes the rows of table in schema from that the condition selects; the number of rows. */
	protected int delete(String from, String table, String where, Object... values) throws SQLException {
		return update("DELETE FROM " + from + table + " WHERE " + where, values);
	}

	/** Runs a statement with its values bound in order, in the object's transaction. */
	protected int update(String sql, Object... values) throws SQLException {
		// Copy and delete run on the one connection, so they are committed or rolled back
		// together.
		beginTransaction();
		return execUpdate(sql, values);
	}

	/**
	 * Runs a statement: with tx 1 in the object's transaction (begun if needed, lasting once
	 * committed), else as execUpdate(sql) does (on a connection of its own when none is begun).
	 */
	public int execUpdate(int tx, String sql) throws SQLException {
		if (tx == 1)
			beginTransaction();
		return execUpdate(sql);
	}

	/** The rows of a query with its values bound in order, read in the object's transaction. */
	protected BasicList query(String sql, Object... values) throws SQLException {
		// Read in the transaction, the query sees the rows its own uncommitted statements changed.
		beginTransaction();
		return getList(sql, values);
	}

	/** Puts the value of a column of every row of the list (null values left out) into a driver table's ID column. */
	protected void insertIds(String driver, BasicList ids, int column) throws SQLException {
		beginTransaction();
		PreparedStatement ps = conn.prepareStatement("INSERT INTO " + driver + " (ID) VALUES (?)");
		try {
			// The list may have been read partway, so reading starts from its first row. It is
			// rewound again in finally so the caller reads it from the start.
			ids.beforeFirst();
			while (ids.next())
				if (ids.getRow()[column] != null) {
					ps.setObject(1, ids.getRow()[column]);
					ps.addBatch();
				}
			ps.executeBatch();
		} finally {
			ps.close();
			ids.beforeFirst();
		}
	}

	/** The columns of an archive copy, as a list for a statement. */
	private String columns(String table) throws SQLException {
		String cols = columns.get(table);
		if (cols == null) {
			beginTransaction();
			Statement s = conn.createStatement();
			try {
				// The condition 1 = 0 selects no rows; only the metadata is needed.
				ResultSetMetaData md = s.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0").getMetaData();
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= md.getColumnCount(); i++)
					sb.append(i > 1 ? ", " : "").append(md.getColumnName(i));
				cols = sb.toString();
			} finally {
				s.close();
			}
			columns.put(table, cols);
		}
		return cols;
	}

	/**
	 * The condition " AND column IN (...)" for a status criterion, its codes added to values:
	 * COMPLETED and COMPLETED-FAILED (any case) stand for the codes given, other text for codes
	 * separated by commas; no condition for null or "".
	 */
	static String statusCondition(String column, String criteria, int[] completed, int[] failed, List<Object> values) {
		if (criteria == null || criteria.trim().length() == 0)
			return "";
		// Only the codes added from here are marked. With the cutoff already in values,
		// COMPLETED-FAILED for processes adds STATUS_COMPLETED, 102, STATUS_FAILED and 108, giving
		// " AND STATUS IN (?, ?, ?, ?)".
		int n = values.size();
		String c = criteria.trim().toUpperCase();
		if (c.equals("COMPLETED") || c.equals("COMPLETED-FAILED")) {
			for (int code : completed)
				values.add(Integer.valueOf(code));
			if (c.equals("COMPLETED-FAILED"))
				for (int code : failed)
					values.add(Integer.valueOf(code));
		} else {
			// "3, 5" gives codes 3 and 5. A piece that is not a number throws
			// NumberFormatException.
			for (String code : c.split(","))
				values.add(Integer.valueOf(code.trim()));
		}
		return " AND " + column + " IN (" + marks(values.size() - n) + ")";
	}

	/**
	 * The process instances (INSTANCEID) of the schema's audit tables whose latest audit row is
	 * older than the cutoff and whose status the criterion takes; its values added to values.
	 */
	static String oldInstances(String schema, long cutoff, String status, List<Object> values) {
		// The cutoff is added before the status codes because its marker comes first in the text.
		values.add(Long.valueOf(cutoff));
		return "SELECT DISTINCT INSTANCEID FROM " + schema + "PRA_PROCESS_RECENT WHERE INSTANCEID IS NOT NULL AND AUDITTIMESTAMP < ?"
				+ statusCondition("STATUS", status, PROCESS_COMPLETED, PROCESS_FAILED, values);
	}

	/**
	 * The top-level service contexts (a root row: CONTEXTID = ROOTCONTEXTID) whose latest row has a
	 * status the criterion takes and none of whose services has a row at or after the cutoff.
	 */
	static String oldServiceRoots(String schema, long cutoff, String status, List<Object> values) {
		values.add(Long.valueOf(cutoff));
		String st = statusCondition("r.STATUS", status, SERVICE_COMPLETED, SERVICE_FAILED, values);
		// The values follow the markers: cutoff, status codes, then the cutoff again for the last
		// NOT EXISTS.
		values.add(Long.valueOf(cutoff));
		// The first NOT EXISTS keeps only the latest row of the root context, so its status is the
		// one tested. The second leaves out a tree any of whose services has a row at or after the
		// cutoff.
		return "SELECT DISTINCT r.CONTEXTID FROM " + schema + "WMSERVICE r WHERE r.CONTEXTID = r.ROOTCONTEXTID AND r.AUDITTIMESTAMP < ?" + st
				+ " AND NOT EXISTS (SELECT 1 FROM " + schema + "WMSERVICE l WHERE l.CONTEXTID = r.CONTEXTID AND l.AUDITTIMESTAMP > r.AUDITTIMESTAMP)"
				+ " AND NOT EXISTS (SELECT 1 FROM " + schema + "WMSERVICE n WHERE n.ROOTCONTEXTID = r.ROOTCONTEXTID AND n.AUDITTIMESTAMP >= ?)";
	}

	/** The documents (DOCUMENTID) none of whose rows is at or after the cutoff. */
	static String oldDocuments(String schema, long cutoff, List<Object> values) {
		values.add(Long.valueOf(cutoff));
		// A single row of a document at or after the cutoff keeps the whole document out.
		return "SELECT DOCUMENTID FROM " + schema + "WMDOCUMENT WHERE DOCUMENTID IS NOT NULL GROUP BY DOCUMENTID HAVING MAX(AUDITTIMESTAMP) < ?";
	}

	/**
	 * The contexts of errors and activity log entries (older than the cutoff, any for null) that
	 * no audited service row has: logged outside an audited service, e.g. by a trigger.
	 */
	static String topLevelContexts(String schema, Long cutoff, List<Object> values) {
		// Without a cutoff, no marker is written and no value added.
		if (cutoff != null)
			values.add(cutoff);
		return "SELECT DISTINCT e.CONTEXTID FROM (SELECT CONTEXTID, AUDITTIMESTAMP FROM " + schema + "WMERROR UNION ALL"
				+ " SELECT CONTEXTID, AUDITTIMESTAMP FROM " + schema + "WMSERVICEACTIVITYLOG) e WHERE e.CONTEXTID IS NOT NULL"
				+ (cutoff != null ? " AND e.AUDITTIMESTAMP < ?" : "")
				+ " AND NOT EXISTS (SELECT 1 FROM " + schema + "WMSERVICE s WHERE s.CONTEXTID = e.CONTEXTID)";
	}

	/** n parameter markers separated by commas. */
	static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		// marks(3) is "?, ?, ?", and marks(0) is "".
		for (int i = 0; i < n; i++)
			sb.append(i > 0 ? ", ?" : "?");
		return sb.toString();
	}

	/** The connection's own schema. */
	protected String ownSchema() throws SQLException {
		beginTransaction();
		return conn.getSchema();
	}

	/** The schema the Archiving alias works in, read on a connection of its own. */
	static String archivingSchema() throws SQLException {
		// Its own connection, closed in finally, leaves the object's transaction untouched.
		Connection c = new ISDataSource("Archiving").getConnection();
		try {
			return c.getSchema();
		} finally {
			c.close();
		}
	}
}
