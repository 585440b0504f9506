package com.wm.monitor.db;

import java.sql.SQLException;

/**
 * Class: ControlAccess.java
 * Package: com.wm.monitor.db.ControlAccess
 * Reads the control actions (resubmissions, status changes) users took, as the package's control
 * records log them: on process instances and their steps (PRA_PROCESS_ACTION, with the process key
 * of the instance) and on documents (WMDOCUMENTCONTROL) in the process audit database (functional
 * alias ProcessAudit), on services (WMSERVICECONTROL) in the core audit database (ISCoreAudit).
 * Each list is in the order the actions were taken.
 */
public class ControlAccess extends AccessBase {

	/** An action row on an instance or step, with the process key of its instance; the condition follows. */
	private static final String INSTANCE_ACTION_QUERY = "SELECT A.ROOTINSTANCEID, A.INSTANCEID, A.STEPID, A.STEPITERATION,"
			+ " (SELECT MAX(R.PROCESSKEY) FROM PRA_PROCESS_RECENT R WHERE R.INSTANCEID = A.INSTANCEID) AS PROCESSKEY,"
			+ " A.ACTION, A.USERNAME, A.DESCRIPTION, A.SERVERID, A.AUDITTIMESTAMP, A.AUDITTIMESTAMP AS AUDITTIMESTRING"
			+ " FROM PRA_PROCESS_ACTION A WHERE ";

	/** The core audit database, where the service actions are. */
	private final AccessBase services = new AccessBase("ISCoreAudit") {
	};

	public ControlAccess() {
		super("ProcessAudit");
	}

	/** The actions on an instance and on the instances below it (same root). */
	public BasicList getInstanceActions(String instanceID) throws SQLException {
		// The query ends in "WHERE ", so this condition is appended bare. Any further AND must put
		// the OR in parentheses. The OR matches the instance itself and every instance with it as
		// root.
		return getList(INSTANCE_ACTION_QUERY + "A.INSTANCEID = ? OR A.ROOTINSTANCEID = ? ORDER BY A.AUDITTIMESTAMP",
				instanceID, instanceID);
	}

	/** The actions on one step of an instance (all its iterations). */
	public BasicList getStepActions(String instanceID, String stepID) throws SQLException {
		return getList(INSTANCE_ACTION_QUERY + "A.INSTANCEID = ? AND A.STEPID = ? ORDER BY A.AUDITTIMESTAMP",
				instanceID, stepID);
	}

	/** The actions on the service of a context. */
	public BasicList getServiceActions(String contextID) throws SQLException {
		// This runs on the ISCoreAudit connection, not ProcessAudit. AUDITTIMESTAMP is selected
		// twice so BasicList turns the AUDITTIMESTRING copy into text while the raw value stays.
		return services.getList("SELECT CONTEXTID, SERVICENAME, ACTION, USERNAME, SERVERID, AUDITTIMESTAMP,"
				+ " AUDITTIMESTAMP AS AUDITTIMESTRING FROM WMSERVICECONTROL WHERE CONTEXTID = ? ORDER BY AUDITTIMESTAMP",
				contextID);
	}

	/** The actions on a document. */
	public BasicList getDocumentActions(String docID) throws SQLException {
		// As with services, the AUDITTIMESTRING alias gives a formatted time beside the raw
		// AUDITTIMESTAMP.
		return getList("SELECT DOCUMENTID, DOCUMENTNAME, ACTION, USERNAME, SERVERID, AUDITTIMESTAMP,"
				+ " AUDITTIMESTAMP AS AUDITTIMESTRING FROM WMDOCUMENTCONTROL WHERE DOCUMENTID = ? ORDER BY AUDITTIMESTAMP",
				docID);
	}
}
