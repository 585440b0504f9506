package com.wm.monitor.db;

import com.wm.monitor.common.util.Debug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class: DbUtil.java
 * Package: com.wm.monitor.db.DbUtil
 * Helpers of the data layer: the database type behind a functional alias, the labels of the
 * process models (kept in memory, read again by refreshProcessLabels) and the texts of the
 * status codes.
 */
public class DbUtil implements Constants {

	/**
	 * Functional alias of the process audit database, from which the process model definitions are
	 * read.
	 */
	private static final String PROCESS_AUDIT = "ProcessAudit";

	/**
	 * Ascending by deployment version within a key, so in readProcessLabels a later row replaces
	 * the label of an earlier deployment.
	 */
	private static final String ALL_LABELS_QUERY =
		"SELECT PROCESSKEY, PROCESSLABEL FROM WMPROCESSDEFINITION ORDER BY PROCESSKEY, DEPLOYMENTVERSION";
	/**
	 * Newest deployment first; getProcessLabel takes the first label that is not null.
	 */
	private static final String LABEL_QUERY =
		"SELECT PROCESSLABEL FROM WMPROCESSDEFINITION WHERE PROCESSKEY=? ORDER BY DEPLOYMENTVERSION DESC";

	/** The database type of each alias a connection was made for. */
	private static final Map<String, Integer> dbTypes = new ConcurrentHashMap<String, Integer>();

	/** Process key to the label of its latest deployment; null until first read. */
	private static Map<String, String> processLabels = null;

	/**
	 * Filled only by the static block during class initialization and only read afterwards, so the
	 * plain HashMap is used without a lock. A later put for the same code replaces the earlier
	 * text.
	 */
	private static final Map<Integer, String> statusDecodes = new HashMap<Integer, String>();
	static {
		statusDecodes.put(Integer.valueOf(STATUS_STARTED), "Started");
		statusDecodes.put(Integer.valueOf(STATUS_COMPLETED), "Completed");
		statusDecodes.put(Integer.valueOf(STATUS_FAILED), "Failed");
		statusDecodes.put(Integer.valueOf(STATUS_SUSPENDED), "Suspended");
		statusDecodes.put(Integer.valueOf(STATUS_RESUMED), "Resumed");
		// the other statuses the process logging services define
		statusDecodes.put(Integer.valueOf(0x10), "Waiting");
		statusDecodes.put(Integer.valueOf(0x40), "Expired");
		statusDecodes.put(Integer.valueOf(0x200), "Retry Limit");
		statusDecodes.put(Integer.valueOf(0x400), "Cancelled");
		// the statuses of the business process instances (101 to 109)
		statusDecodes.put(Integer.valueOf(101), "Running");
		statusDecodes.put(Integer.valueOf(102), "Completed");
		statusDecodes.put(Integer.valueOf(103), "Canceled");
		statusDecodes.put(Integer.valueOf(104), "Terminated");
		statusDecodes.put(Integer.valueOf(105), "Suspended");
		statusDecodes.put(Integer.valueOf(106), "Needs Attention");
		statusDecodes.put(Integer.valueOf(107), "Interrupted");
		statusDecodes.put(Integer.valueOf(108), "Failed");
		statusDecodes.put(Integer.valueOf(109), "Paused");
	}

	/**
	 * The type of the database behind a functional alias, from the product name in the
	 * connection's metadata: DBTYPE_ORACLE, DBTYPE_SQLSERVER, DBTYPE_DB2, DBTYPE_MYSQL,
	 * DBTYPE_POSTGRESQL, DBTYPE_UNKNOWN for another product, DBTYPE_NONE when no connection can
	 * be made. A type once found is kept for the alias.
	 */
	public static int getDBTypeForAlias(String alias) {
		Integer known = dbTypes.get(alias);
		// Only a type found over a connection is kept, so after a failure each call tries to
		// connect again. Two first calls at once may both connect; both store the same type.
		if (known != null)
			return known.intValue();
		Connection conn = null;
		try {
			conn = new ISDataSource(alias).getConnection();
			int type = getDBType(conn.getMetaData().getDatabaseProductName());
			dbTypes.put(alias, Integer.valueOf(type));
			return type;
		} catch (SQLException e) {
			Debug.logDebugPlus(2, 0, 120, "no connection for " + alias + ": " + e);
			return DBTYPE_NONE;
		} finally {
			// Hands the connection back even when reading the metadata fails.
			close(conn);
		}
	}

	private static int getDBType(String productName) {
		// Locale.ROOT keeps the lowercasing from depending on the default locale, such as the
		// dotless i of a Turkish one. A null product name gives DBTYPE_UNKNOWN.
		String p = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
		if (p.contains("oracle"))
			return DBTYPE_ORACLE;
		// Tested in this order, and the first match wins.
		if (p.contains("microsoft") || p.contains("sql server"))
			return DBTYPE_SQLSERVER;
		if (p.startsWith("db2"))
			return DBTYPE_DB2;
		if (p.contains("mysql"))
			return DBTYPE_MYSQL;
		if (p.contains("postgres"))
			return DBTYPE_POSTGRESQL;
		return DBTYPE_UNKNOWN;
	}

	/**
	 * The label of a process model (of its latest deployment), null if the model is not
	 * defined.
	 */
	public static String getProcessLabel(String processKey) throws SQLException {
		if (processKey == null)
			return null;
		// The map is only used under the class lock. The query below runs outside the lock, so a
		// slow database does not hold up callers whose label is already known.
		synchronized (DbUtil.class) {
			if (processLabels == null)
				processLabels = readProcessLabels();
			String label = processLabels.get(processKey);
			if (label != null)
				return label;
		}
		// a model defined since the labels were read
		String label = null;
		// A key with no definition is not remembered, so each call for it queries again. The
		// statement closes its own connection.
		PreparedStatement ps = new ISPreparedStatement(new ISDataSource(PROCESS_AUDIT), LABEL_QUERY);
		try {
			ps.setString(1, processKey);
			ResultSet rs = ps.executeQuery();
			while (label == null && rs.next())
				label = rs.getString(1);
		} finally {
			ps.close();
		}
		if (label != null) {
			synchronized (DbUtil.class) {
				processLabels.put(processKey, label);
			}
		}
		return label;
	}

	/**
	 * The label of a process model, or the given text when the model has no label or the label
	 * cannot be read.
	 */
	public static String getLabelString(String processKey, String defaultLabel) {
		String label = null;
		try {
			label = getProcessLabel(processKey);
		} catch (SQLException e) {
			Debug.logDebugPlus(2, 0, 120, "process label of " + processKey + ": " + e);
		}
		// An empty label also gives defaultLabel, as do a null key and a failed read.
		return label == null || label.length() == 0 ? defaultLabel : label;
	}

	/** Reads the labels of all process models again (after models were defined or deleted). */
	public static void refreshProcessLabels() {
		try {
			// Read outside the lock. Readers keep the old map until the new one replaces it whole.
			Map<String, String> labels = readProcessLabels();
			synchronized (DbUtil.class) {
				processLabels = labels;
			}
		} catch (SQLException e) {
			Debug.logError(0, 120, "process labels cannot be read: " + e);
			synchronized (DbUtil.class) {
				// A null map makes the next getProcessLabel read all labels again.
				processLabels = null;
			}
		}
	}

	private static Map<String, String> readProcessLabels() throws SQLException {
		Map<String, String> labels = new HashMap<String, String>();
		PreparedStatement ps = new ISPreparedStatement(new ISDataSource(PROCESS_AUDIT), ALL_LABELS_QUERY);
		try {
			ResultSet rs = ps.executeQuery();
			// ordered by deployment version, so the latest deployment's label stays
			while (rs.next()) {
				String label = rs.getString(2);
				// A null label is skipped, so the key keeps the label of an earlier deployment, if
				// it has one.
				if (label != null)
					labels.put(rs.getString(1), label);
			}
		} finally {
			ps.close();
		}
		return labels;
	}

	/** The text of a status code; the number itself for a code without text. */
	public static String getStatusDecode(int status) {
		String s = statusDecodes.get(Integer.valueOf(status));
		return s == null ? String.valueOf(status) : s;
	}

	private static void close(Connection conn) {
		if (conn != null) {
			try {
				// A failed close is only logged, so it does not replace the method's result.
				conn.close();
			} catch (SQLException e) {
				Debug.logDebugPlus(2, 0, 120, e.toString());
			}
		}
	}
}
