package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: ArcProcessAccess.java
 * Package: com.wm.monitor.db.ArcProcessAccess
 * Archiving and deleting on the process audit database (functional alias ProcessAudit): the
 * process instances older than a cutoff and their rows, and the control rows of documents and
 * services whose ids another access hands over. The ids to work on are kept in the driver table
 * WMPROCESS_DRIVER (PROCESS_DRIVER is its older name); an archive copy goes to the table of the
 * same name in the schema the Archiving alias works in. All runs in one transaction, which the
 * caller commits or rolls back.
 */
public class ArcProcessAccess extends ArcAccessBase {
	/** The ids of the driver table. */
	private static final String DRIVER = " IN (SELECT ID FROM WMPROCESS_DRIVER)";
	/**
	 * Every instance table is matched on INSTANCEID; PRA_STEP_MESSAGE alone goes by ROOTINSTANCEID
	 * (see arcProcessAssoc).
	 */
	private static final String INSTANCES = "INSTANCEID" + DRIVER;

	/** A SQLException when no connection can be made for ProcessAudit. */
	public ArcProcessAccess() throws SQLException {
		super("ProcessAudit");
	}

	/**
	 * Puts into the driver table the process instances whose latest audit row is older than the
	 * cutoff (milliseconds) and whose status the criterion takes (see statusCondition; all for none).
	 */
	public void buildProcessDriverTable(long cutoff, String status) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		update("INSERT INTO WMPROCESS_DRIVER (ID) " + oldInstances("", cutoff, status, values), values.toArray());
	}

	/**
	 * Adds to the driver table the context (service run) of each step of its instances, with the
	 * instance, so that the services of the steps can be found once the steps are deleted.
	 */
	public void buildStepDriverTable() throws SQLException {
		// Must run before deleteProcessstep, as it reads PRA_PROCESS_STEP. ID repeats the
		// instance, so the added rows still match INSTANCES; an instance with three step contexts
		// then appears four times in ID, which IN does not mind. Steps without a context add
		// nothing.
		update("INSERT INTO WMPROCESS_DRIVER (ID, CONTEXTID) SELECT DISTINCT INSTANCEID, CONTEXTID FROM PRA_PROCESS_STEP"
				+ " WHERE CONTEXTID IS NOT NULL AND " + INSTANCES);
	}

	/** The rows of the driver table: ID (an instance) and CONTEXTID (a context of one of its steps, or null). */
	public BasicList retrieveProcessDriverTable() throws SQLException {
		// Both columns are ids: ArcServiceAccess.buildProcessDriverTable takes every non-null
		// value of a row as a root context.
		return query("SELECT ID, CONTEXTID FROM WMPROCESS_DRIVER");
	}

	/** Puts the document ids of the list (first column) into the driver table. */
	public void buildDocumentDriverTable(BasicList ids) throws SQLException {
		// Documents, service contexts and instances all share the ID column; emptying the table
		// between uses keeps one set from matching the conditions meant for another.
		insertIds("WMPROCESS_DRIVER", ids, 0);
	}

	/** Puts the service contexts of the list (first column) into the driver table. */
	public void buildServiceDriverTable(BasicList ids) throws SQLException {
		insertIds("WMPROCESS_DRIVER", ids, 0);
	}

	/** Empties the driver table. */
	public void deleteProcessDriverTable() throws SQLException {
		update("DELETE FROM WMPROCESS_DRIVER");
	}

	/** The audit rows of the instances: each row and the latest row of each. */
	public void arcProcess() throws SQLException {
		// Copied before deleteProcess removes the same rows by the same condition.
		arc("PRA_PROCESS", INSTANCES);
		arc("PRA_PROCESS_RECENT", INSTANCES);
	}

	public void deleteProcess() throws SQLException {
		del("PRA_PROCESS", INSTANCES);
		del("PRA_PROCESS_RECENT", INSTANCES);
	}

	public void arcProcessstep() throws SQLException {
		arc("PRA_PROCESS_STEP", INSTANCES);
	}

	public void deleteProcessstep() throws SQLException {
		del("PRA_PROCESS_STEP", INSTANCES);
	}

	public void arcProcessstepLoop() throws SQLException {
		arc("PRA_PROCESS_STEP_LOOP", INSTANCES);
	}

	public void deleteProcessstepLoop() throws SQLException {
		del("PRA_PROCESS_STEP_LOOP", INSTANCES);
	}

	/** The business data logged by the steps. */
	public void arcCustomProcessData() throws SQLException {
		arc("PRA_STEP_LOGGED_FIELD", INSTANCES);
	}

	public void deleteCustomProcessData() throws SQLException {
		del("PRA_STEP_LOGGED_FIELD", INSTANCES);
	}

	/** The business data logged by the steps inside loops. */
	public void arcCustomLoopData() throws SQLException {
		arc("PRA_STEP_LOOP_LOGGED_FIELD", INSTANCES);
	}

	public void deleteCustomLoopData() throws SQLException {
		del("PRA_STEP_LOOP_LOGGED_FIELD", INSTANCES);
	}

	/** The rows associated with the instances: their errors, step activity logs and the messages steps wait for. */
	public void arcProcessAssoc() throws SQLException {
		arc("PRA_ERROR", INSTANCES);
		arc("WMPROCESSERROR", INSTANCES);
		arc("PRA_STEP_ACTIVITY_LOG", INSTANCES);
		arc("PRA_STEP_MESSAGE", "ROOTINSTANCEID" + DRIVER);
	}

	public void deleteProcessAssoc() throws SQLException {
		del("PRA_ERROR", INSTANCES);
		del("WMPROCESSERROR", INSTANCES);
		del("PRA_STEP_ACTIVITY_LOG", INSTANCES);
		del("PRA_STEP_MESSAGE", "ROOTINSTANCEID" + DRIVER);
	}

	/** The control actions taken on the instances. */
	public void arcControl() throws SQLException {
		arc("PRA_PROCESS_ACTION", INSTANCES);
	}

	public void deleteControl() throws SQLException {
		del("PRA_PROCESS_ACTION", INSTANCES);
	}

	public void arcProcessTransition() throws SQLException {
		arc("PRA_STEP_TRANSITION", INSTANCES);
	}

	public void deleteProcessTransition() throws SQLException {
		del("PRA_STEP_TRANSITION", INSTANCES);
	}

	/** The control actions (resubmissions) on the documents of the driver table. */
	public void arcDocumentControl() throws SQLException {
		// Uses the DRIVER ids, so these are the rows meant only after buildDocumentDriverTable, or
		// buildServiceDriverTable for WMSERVICECONTROL, filled the table.
		arc("WMDOCUMENTCONTROL", "DOCUMENTID" + DRIVER);
	}

	public void deleteDocumentControl() throws SQLException {
		del("WMDOCUMENTCONTROL", "DOCUMENTID" + DRIVER);
	}

	/** The control actions (resubmissions) on the service contexts of the driver table. */
	public void arcServiceControl() throws SQLException {
		arc("WMSERVICECONTROL", "CONTEXTID" + DRIVER);
	}

	public void deleteServiceControl() throws SQLException {
		del("WMSERVICECONTROL", "CONTEXTID" + DRIVER);
	}
}
