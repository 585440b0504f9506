package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: ArcServerAccess.java
 * Package: com.wm.monitor.db.ArcServerAccess
 * Archiving and deleting the server's own audit data older than a cutoff (milliseconds) on the
 * core audit database (functional alias ISCoreAudit): sessions, incoming and outgoing transactions,
 * security events, the errors logged without a context, and the errors and activity log entries of
 * contexts that no audited service has (logged by triggers; taken in batches of contexts through
 * the driver table WMSERVICE_DRIVER). An archive copy goes to the table of the same name in the
 * schema the Archiving alias works in. All runs in one transaction, which the caller commits or
 * rolls back.
 */
public class ArcServerAccess extends ArcAccessBase {
	/**
	 * Strictly older: a row stamped exactly at the cutoff stays. Times are milliseconds, bound as
	 * a Long.
	 */
	private static final String OLDER = "AUDITTIMESTAMP < ?";

	/** The batch getIDBatch gave last. */
	private BasicList lastBatch;

	/** A SQLException when no connection can be made for ISCoreAudit. */
	public ArcServerAccess() throws SQLException {
		super("ISCoreAudit");
	}

	public void arcSession(long cutoff) throws SQLException {
		arc("WMSESSION", OLDER, Long.valueOf(cutoff));
	}

	public void deleteSession(long cutoff) throws SQLException {
		del("WMSESSION", OLDER, Long.valueOf(cutoff));
	}

	/** The errors logged without a context. */
	public void arcErrors(long cutoff) throws SQLException {
		// Only rows without a context; errors with one are taken per context by arcErrorsTriggers
		// or with their services.
		arc("WMERROR", "CONTEXTID IS NULL AND " + OLDER, Long.valueOf(cutoff));
	}

	public void deleteErrors(long cutoff) throws SQLException {
		del("WMERROR", "CONTEXTID IS NULL AND " + OLDER, Long.valueOf(cutoff));
	}

	public void arcTxIn(long cutoff) throws SQLException {
		arc("WMTXIN", OLDER, Long.valueOf(cutoff));
	}

	public void deleteTxIn(long cutoff) throws SQLException {
		del("WMTXIN", OLDER, Long.valueOf(cutoff));
	}

	public void arcTxOut(long cutoff) throws SQLException {
		arc("WMTXOUT", OLDER, Long.valueOf(cutoff));
	}

	public void deleteTxOut(long cutoff) throws SQLException {
		del("WMTXOUT", OLDER, Long.valueOf(cutoff));
	}

	public void arcSecurity(long cutoff) throws SQLException {
		arc("WMSECURITY", OLDER, Long.valueOf(cutoff));
	}

	public void deleteSecurity(long cutoff) throws SQLException {
		del("WMSECURITY", OLDER, Long.valueOf(cutoff));
	}

	/** Puts into the driver table the contexts of errors and activity log entries that no audited service row has. */
	public void buildServerDriverTableWmService() throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// No cutoff here; it is applied row by row when each batch is archived or deleted.
		update("INSERT INTO WMSERVICE_DRIVER (ID) " + topLevelContexts("", null, values), values.toArray());
	}

	/** The next contexts of the driver table, at most batch of them (all for 0 or less). */
	public BasicList getIDBatch(int batch) throws SQLException {
		// Kept so the argument-less deleteBatchFromServiceDriverTable can drop the same ids.
		lastBatch = query("SELECT ID FROM WMSERVICE_DRIVER ORDER BY ID LIMIT ?", Integer.valueOf(batch > 0 ? batch : Integer.MAX_VALUE));
		return lastBatch;
	}

	/** The errors of the contexts of the batch (those of triggers) older than the cutoff. */
	public void arcErrorsTriggers(long cutoff, BasicList batch) throws SQLException {
		perContext(true, "WMERROR", cutoff, batch);
	}

	public void deleteErrorsTriggers(long cutoff, BasicList batch) throws SQLException {
		perContext(false, "WMERROR", cutoff, batch);
	}

	/** The activity log entries of the contexts of the batch older than the cutoff. */
	public void arcActivityLogTopLevel(long cutoff, BasicList batch) throws SQLException {
		perContext(true, "WMSERVICEACTIVITYLOG", cutoff, batch);
	}

	public void deleteActivityLogTopLevel(long cutoff, BasicList batch) throws SQLException {
		perContext(false, "WMSERVICEACTIVITYLOG", cutoff, batch);
	}

	/** Takes the contexts of the batch out of the driver table. */
	public void deleteBatchFromServiceDriverTable(BasicList batch) throws SQLException {
		// One DELETE per id; an empty batch changes nothing.
		for (Object id : ids(batch))
			update("DELETE FROM WMSERVICE_DRIVER WHERE ID = ?", id);
	}

	/** Takes the contexts of the batch getIDBatch gave last out of the driver table. */
	public void deleteBatchFromServiceDriverTable() throws SQLException {
		// Does nothing before the first getIDBatch.
		if (lastBatch != null)
			deleteBatchFromServiceDriverTable(lastBatch);
	}

	private void perContext(boolean copy, String table, long cutoff, BasicList batch) throws SQLException {
		for (Object id : ids(batch)) {
			// One statement per context. arc and del use the same condition, so with the same
			// cutoff and batch the delete takes the rows that were copied.
			if (copy)
				arc(table, "CONTEXTID = ? AND " + OLDER, id, Long.valueOf(cutoff));
			else
				del(table, "CONTEXTID = ? AND " + OLDER, id, Long.valueOf(cutoff));
		}
	}

	/** The ids of a list (first column). */
	private static List<Object> ids(BasicList batch) {
		List<Object> l = new ArrayList<Object>();
		// The list is rewound before and after, so whatever position the caller left it at, it is
		// read from the start and can be read again.
		batch.beforeFirst();
		while (batch.next())
			l.add(batch.getRow()[0]);
		batch.beforeFirst();
		return l;
	}
}
