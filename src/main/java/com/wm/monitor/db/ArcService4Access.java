package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: ArcService4Access.java
 * Package: com.wm.monitor.db.ArcService4Access
 * Archiving and deleting the service records of the older (4.x) audit layout on the core audit
 * database (functional alias ISCoreAudit): WMSERVICE4X, their custom data WMCUSTOMDATA4X and their
 * associations WMSERVICEASSOC. The contexts to work on are kept in the driver table
 * WMSERVICE_DRIVER (SERVICE_DRIVER is its older name); an archive copy goes to the table of the
 * same name in the schema the Archiving alias works in. All runs in one transaction, which the
 * caller commits or rolls back.
 */
public class ArcService4Access extends ArcAccessBase {
	private static final String CONTEXTS = "CONTEXTID IN (SELECT ID FROM WMSERVICE_DRIVER)";

	/** A SQLException when no connection can be made for ISCoreAudit. */
	public ArcService4Access() throws SQLException {
		super("ISCoreAudit");
	}

	/**
	 * Puts into the driver table the contexts whose latest record is older than the cutoff
	 * (milliseconds) and has a status the criterion takes (see statusCondition; all for none).
	 */
	public void buildServiceDriverTable(long cutoff, String status) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// Added first: its placeholder precedes those statusCondition adds.
		values.add(Long.valueOf(cutoff));
		String st = statusCondition("r.STATUS", status, SERVICE_COMPLETED, SERVICE_FAILED, values);
		// NOT EXISTS keeps r only when no row of its context is later, so a context counts by its
		// latest record; two rows sharing the latest time both pass, and DISTINCT inserts the
		// context once.
		update("INSERT INTO WMSERVICE_DRIVER (ID) SELECT DISTINCT r.CONTEXTID FROM WMSERVICE4X r"
				+ " WHERE r.CONTEXTID IS NOT NULL AND r.AUDITTIMESTAMP < ?" + st
				+ " AND NOT EXISTS (SELECT 1 FROM WMSERVICE4X l WHERE l.CONTEXTID = r.CONTEXTID AND l.AUDITTIMESTAMP > r.AUDITTIMESTAMP)",
				values.toArray());
	}

	public void arcService4x() throws SQLException {
		arc("WMSERVICE4X", CONTEXTS);
	}

	public void deleteService4x() throws SQLException {
		del("WMSERVICE4X", CONTEXTS);
	}

	public void arcCustomData4x() throws SQLException {
		arc("WMCUSTOMDATA4X", CONTEXTS);
	}

	public void deleteCustomData4x() throws SQLException {
		del("WMCUSTOMDATA4X", CONTEXTS);
	}

	public void arcServiceAssoc() throws SQLException {
		arc("WMSERVICEASSOC", CONTEXTS);
	}

	public void deleteServiceAssoc() throws SQLException {
		del("WMSERVICEASSOC", CONTEXTS);
	}
}
