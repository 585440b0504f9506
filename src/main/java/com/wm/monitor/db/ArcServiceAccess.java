package com.wm.monitor.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class: ArcServiceAccess.java
 * Package: com.wm.monitor.db.ArcServiceAccess
 * Archiving and deleting audited services on the core audit database (functional alias
 * ISCoreAudit). The service contexts to work on are kept in the driver table WMSERVICE_DRIVER
 * (SERVICE_DRIVER is its older name); when a batch of them is put into WMBATCH_DRIVER, the rows of
 * that batch are the ones archived or deleted. Control rows go by WMPROCESS_DRIVER. An archive
 * copy goes to the table of the same name in the schema the Archiving alias works in. All runs in
 * one transaction, which the caller commits or rolls back.
 */
public class ArcServiceAccess extends ArcAccessBase {
	/** The contexts of the batch, or of the whole driver table when no batch is built. */
	private static final String CONTEXTS = " IN (SELECT ID FROM WMBATCH_DRIVER UNION ALL SELECT ID FROM WMSERVICE_DRIVER"
			+ " WHERE NOT EXISTS (SELECT 1 FROM WMBATCH_DRIVER))";

	/** A SQLException when no connection can be made for ISCoreAudit. */
	public ArcServiceAccess() throws SQLException {
		super("ISCoreAudit");
	}

	/**
	 * Puts into the driver table every context of the services under the top-level services
	 * whose latest row has a status the criterion takes (see statusCondition; all for none) and
	 * none of whose services has a row at or after the cutoff (milliseconds).
	 */
	public void buildServiceDriverTable(long cutoff, String status) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		String roots = oldServiceRoots("", cutoff, status, values);
		// The placeholders of roots come in the order of values, as oldServiceRoots filled them.
		update("INSERT INTO WMSERVICE_DRIVER (ID) SELECT DISTINCT CONTEXTID FROM WMSERVICE WHERE ROOTCONTEXTID IN (" + roots + ")",
				values.toArray());
	}

	/** Puts the contexts of the list (first column) into the driver table of the control rows. */
	public void buildServiceDriverTable(BasicList ids) throws SQLException {
		// Lands in WMPROCESS_DRIVER on this connection, the table arcServiceControl and
		// deleteServiceControl go by; the contexts driver is not touched.
		insertIds("WMPROCESS_DRIVER", ids, 0);
	}

	/**
	 * Puts into the driver table the contexts of the services run under the ids of the list (its
	 * instances and the contexts of their steps, see ArcProcessAccess.retrieveProcessDriverTable).
	 */
	public void buildProcessDriverTable(BasicList ids) throws SQLException {
		// Each row holds an instance and a step context or null; both are used as root contexts.
		// The set drops nulls and repeats (an instance comes once per step context), so each root
		// is inserted once.
		Set<Object> roots = new LinkedHashSet<Object>();
		ids.beforeFirst();
		while (ids.next())
			for (Object v : ids.getRow())
				if (v != null)
					roots.add(v);
		ids.beforeFirst();
		// The statement runs on conn directly, not through update, so the transaction the other
		// steps share is begun here first.
		beginTransaction();
		PreparedStatement ps = conn.prepareStatement("INSERT INTO WMSERVICE_DRIVER (ID) SELECT DISTINCT CONTEXTID FROM WMSERVICE WHERE ROOTCONTEXTID = ?");
		try {
			for (Object root : roots) {
				ps.setObject(1, root);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			// Closed also when the batch fails.
			ps.close();
		}
	}

	/** The contexts of the driver table. */
	public BasicList retrieveServiceDriverTable() throws SQLException {
		return query("SELECT ID FROM WMSERVICE_DRIVER");
	}

	/** The next contexts of the driver table, at most batch of them (all for 0 or less). */
	public BasicList getCIDBatch(int batch) throws SQLException {
		return query("SELECT ID FROM WMSERVICE_DRIVER ORDER BY ID LIMIT ?", Integer.valueOf(batch > 0 ? batch : Integer.MAX_VALUE));
	}

	/** Puts the contexts of the list (first column) into the batch driver table. */
	public void buildBatchDriverTable(BasicList ids) throws SQLException {
		insertIds("WMBATCH_DRIVER", ids, 0);
	}

	/** Takes the contexts of the batch out of the driver table. */
	public void deleteServiceDriverTable() throws SQLException {
		update("DELETE FROM WMSERVICE_DRIVER WHERE ID IN (SELECT ID FROM WMBATCH_DRIVER)");
	}

	/** Empties the batch driver table. */
	public void deleteBatchDriverTable() throws SQLException {
		update("DELETE FROM WMBATCH_DRIVER");
	}

	/** The audit rows and custom fields of the services. */
	public void arcService() throws SQLException {
		// With a batch in WMBATCH_DRIVER only its contexts match; with that table empty, the whole
		// driver table does.
		arc("WMSERVICE", "CONTEXTID" + CONTEXTS);
		arc("WMSERVICECUSTOMFLDS", "CONTEXTID" + CONTEXTS);
	}

	public void deleteService() throws SQLException {
		del("WMSERVICE", "CONTEXTID" + CONTEXTS);
		del("WMSERVICECUSTOMFLDS", "CONTEXTID" + CONTEXTS);
	}

	/** The errors of the services. */
	public void arcError() throws SQLException {
		arc("WMERROR", "CONTEXTID" + CONTEXTS);
	}

	public void deleteErrors() throws SQLException {
		del("WMERROR", "CONTEXTID" + CONTEXTS);
	}

	/** The errors logged with one of the services as parent, not already taken by arcError. */
	public void arcErrorPCID() throws SQLException {
		// The exclusion keeps rows arcError already copied from being copied a second time when
		// both run.
		arc("WMERROR", "PARENTCONTEXTID" + CONTEXTS + " AND (CONTEXTID IS NULL OR CONTEXTID NOT" + CONTEXTS + ")");
	}

	public void deleteErrorsPCID() throws SQLException {
		// Needs no exclusion: rows deleteErrors removed are gone already.
		del("WMERROR", "PARENTCONTEXTID" + CONTEXTS);
	}

	/** The activity log entries of the services. */
	public void arcActLogService() throws SQLException {
		arc("WMSERVICEACTIVITYLOG", "CONTEXTID" + CONTEXTS);
	}

	public void deleteActLogService() throws SQLException {
		del("WMSERVICEACTIVITYLOG", "CONTEXTID" + CONTEXTS);
	}

	/** The control actions (resubmissions) on the contexts of the control rows' driver table. */
	public void arcServiceControl() throws SQLException {
		// Filled by buildServiceDriverTable(BasicList), not by the contexts driver.
		arc("WMSERVICECONTROL", "CONTEXTID IN (SELECT ID FROM WMPROCESS_DRIVER)");
	}

	public void deleteServiceControl() throws SQLException {
		del("WMSERVICECONTROL", "CONTEXTID IN (SELECT ID FROM WMPROCESS_DRIVER)");
	}

	/** The services of processes (their contexts put into the driver by buildProcessDriverTable), as arcService. */
	public void arcProcessServices() throws SQLException {
		// Same tables and condition as arcService; only what buildProcessDriverTable put into the
		// driver differs.
		arcService();
	}

	public void deleteProcessServices() throws SQLException {
		deleteService();
	}

	/** The errors of the services of processes, as arcError. */
	public void arcProcessErrors() throws SQLException {
		arcError();
	}

	public void deleteProcessErrors() throws SQLException {
		deleteErrors();
	}

	/** The activity log entries of the services of processes, as arcActLogService. */
	public void arcActLogProcess() throws SQLException {
		arcActLogService();
	}

	public void deleteActLogProcess() throws SQLException {
		deleteActLogService();
	}
}
