package com.wm.monitor.db;

import java.sql.SQLException;

/**
 * Class: ErrorAccess.java
 * Package: com.wm.monitor.db.ErrorAccess
 * Reads the errors of audited services (WMERROR) in the server's core audit database (functional
 * alias ISCoreAudit), by the context of the failed service, its parent or its root.
 */
public class ErrorAccess extends AccessBase {

	/** An error row, with the time also as text; the condition follows. */
	private static final String ERROR_QUERY = "SELECT ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, SERVERID, SERVICENAME,"
			+ " ERRORMSG, " + COLNM_ERRSTACK + ", AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING FROM WMERROR WHERE ";

	public ErrorAccess() {
		// Errors are read from the core audit database, not from ProcessAudit.
		super("ISCoreAudit");
	}

	/** The errors of the service of a context, oldest first. */
	public BasicList getByContextID(String contextID) throws SQLException {
		// Each lookup appends one condition to ERROR_QUERY, which ends in WHERE. The condition has
		// a single ? that is bound to the given id.
		return getList(ERROR_QUERY + "CONTEXTID = ? ORDER BY AUDITTIMESTAMP", contextID);
	}

	/** The errors of the services a context's service invoked, oldest first. */
	public BasicList getByParentContextID(String parentContextID) throws SQLException {
		return getList(ERROR_QUERY + "PARENTCONTEXTID = ? ORDER BY AUDITTIMESTAMP", parentContextID);
	}

	/** The errors of all services run under a root context, oldest first. */
	public BasicList getByRootContextID(String rootContextID) throws SQLException {
		return getList(ERROR_QUERY + "ROOTCONTEXTID = ? ORDER BY AUDITTIMESTAMP", rootContextID);
	}
}
