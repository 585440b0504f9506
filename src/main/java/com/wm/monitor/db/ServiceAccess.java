package com.wm.monitor.db;

import com.wm.monitor.db.querygeneration.InList;

import java.sql.SQLException;

/**
 * Class: ServiceAccess.java
 * Package: com.wm.monitor.db.ServiceAccess
 * Reads the audited services (WMSERVICE) in the server's core audit database (functional alias
 * ISCoreAudit).
 */
public class ServiceAccess extends AccessBase {

	/** A service row: name, server, contexts, status and audit time (the last two also as texts). */
	private static final String SERVICE_QUERY = "SELECT SERVICENAME, SERVERID, CONTEXTID, PARENTCONTEXTID,"
			+ " ROOTCONTEXTID, STATUS, STATUS AS STATUSDECODE, AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING"
			+ " FROM WMSERVICE WHERE ";

	public ServiceAccess() {
		super("ISCoreAudit");
	}

	/** The services invoked by the service of a context (PARENTCONTEXTID), in the order they were audited. */
	public BasicList getDetailsByParentCID(String cid) throws SQLException {
		return getList(SERVICE_QUERY + "PARENTCONTEXTID = ? ORDER BY AUDITTIMESTAMP", cid);
	}

	/**
	 * The services run under the root contexts of the list (ROOTCONTEXTID), in the order they were
	 * audited. The list writes its values into the SQL text as quoted literals (see InList).
	 */
	public BasicList getServicefromRCIDList(InList rcidList) throws SQLException {
		return getList(SERVICE_QUERY + "ROOTCONTEXTID IN " + rcidList + " ORDER BY AUDITTIMESTAMP");
	}
}
