package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: ArcDocumentAccess.java
 * Package: com.wm.monitor.db.ArcDocumentAccess
 * Archiving and deleting audited documents on the core audit database (functional alias
 * ISCoreAudit). The documents to work on are kept in the driver table WMSERVICE_DRIVER and taken in
 * batches through WMBATCH_DRIVER; an archive copy goes to the table of the same name in the schema
 * the Archiving alias works in. All runs in one transaction, which the caller commits or rolls
 * back (their control rows are on the process audit side, see ArcProcessAccess).
 */
public class ArcDocumentAccess extends ArcAccessBase {
	/**
	 * Both arcDocument and deleteDocument go by this, so they touch nothing until
	 * buildBatchDriverTable has filled WMBATCH_DRIVER.
	 */
	private static final String BATCH = "DOCUMENTID IN (SELECT ID FROM WMBATCH_DRIVER)";

	/** A SQLException when no connection can be made for ISCoreAudit. */
	public ArcDocumentAccess() throws SQLException {
		super("ISCoreAudit");
	}

	/** Puts into the driver table the documents none of whose rows is at or after the cutoff (milliseconds). */
	public void buildServiceDriverTable(long cutoff) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// The values oldDocuments binds go into the list in the order of its placeholders; the
		// empty qualifier leaves the tables in the connection's own schema.
		update("INSERT INTO WMSERVICE_DRIVER (ID) " + oldDocuments("", cutoff, values), values.toArray());
	}

	/** The next documents of the driver table, at most batch of them (all for 0 or less). */
	public BasicList getDocIDBatch(int batch) throws SQLException {
		// Integer.MAX_VALUE stands for no limit. The ids stay in the driver table until
		// deleteServiceDriverTable, so a second call before that gives the same batch.
		return query("SELECT ID FROM WMSERVICE_DRIVER ORDER BY ID LIMIT ?", Integer.valueOf(batch > 0 ? batch : Integer.MAX_VALUE));
	}

	/** Puts the documents of the list (first column) into the batch driver table. */
	public void buildBatchDriverTable(BasicList ids) throws SQLException {
		insertIds("WMBATCH_DRIVER", ids, 0);
	}

	/** The documents of the batch. */
	public BasicList retrieveBatchDriverTable() throws SQLException {
		return query("SELECT ID FROM WMBATCH_DRIVER");
	}

	public void arcDocument() throws SQLException {
		arc("WMDOCUMENT", BATCH);
	}

	/**
	 * Run after arcDocument, in the same transaction, so the copy holds the rows this removes.
	 */
	public void deleteDocument() throws SQLException {
		del("WMDOCUMENT", BATCH);
	}

	/** Takes the documents of the batch out of the driver table. */
	public void deleteServiceDriverTable() throws SQLException {
		update("DELETE FROM WMSERVICE_DRIVER WHERE ID IN (SELECT ID FROM WMBATCH_DRIVER)");
	}

	/** Empties the batch driver table. */
	public void deleteBatchDriverTable() throws SQLException {
		update("DELETE FROM WMBATCH_DRIVER");
	}
}
