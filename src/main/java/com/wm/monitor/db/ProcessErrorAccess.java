package com.wm.monitor.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class: ProcessErrorAccess.java
 * Package: com.wm.monitor.db.ProcessErrorAccess
 * Reads the errors of process instances and their steps. Made with a functional alias it reads
 * the error table of the process audit schema (PRA_ERROR); made without one it reads the error
 * table of the earlier schema (WMPROCESSERROR, same columns) on the ProcessAudit alias, for a
 * server that still logs to that schema (wm.monitor.useNewProcessAuditSchema=false).
 */
public class ProcessErrorAccess extends AccessBase {

	private final String table;

	/** The errors of the earlier process audit schema. */
	public ProcessErrorAccess() {
		super("ProcessAudit");
		this.table = "WMPROCESSERROR";
	}

	/** The errors of the process audit schema in the database of that alias. */
	public ProcessErrorAccess(String alias) {
		super(alias);
		this.table = "PRA_ERROR";
	}

	/** The columns of an error row (table alias PE), with the step label and the time as text. */
	private String errorColumns() {
		// STEPLABEL comes from the latest deployment of the step in the process of the instance.
		// MAX keeps each subquery to a single value. The string ends with the FROM clause, so
		// callers append their own WHERE.
		return "PE.ROOTINSTANCEID, PE.INSTANCEID, PE.INSTANCEITERATION, PE.STEPID, PE.STEPITERATION, PE.SERVERID,"
			+ " PE.SERVICENAME, PE.ERRORMESSAGE, PE." + COLNM_ERRSTACK + ", PE.AUDITTIMESTAMP,"
			+ " PE.AUDITTIMESTAMP AS AUDITTIMESTRING,"
			+ " (SELECT MAX(SD.STEPLABEL) FROM WMSTEPDEFINITION SD WHERE SD.STEPID=PE.STEPID"
			+ " AND SD.PROCESSKEY=(SELECT MAX(PR.PROCESSKEY) FROM PRA_PROCESS_RECENT PR WHERE PR.INSTANCEID=PE.INSTANCEID)"
			+ " AND SD.DEPLOYMENTVERSION=(SELECT MAX(SD2.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION SD2"
			+ " WHERE SD2.PROCESSKEY=SD.PROCESSKEY AND SD2.STEPID=SD.STEPID)) AS STEPLABEL"
			+ " FROM " + table + " PE";
	}

	/** The errors of an instance and of the instances below it (same root), oldest first. */
	public BasicList getByInstanceID(String instanceId) throws SQLException {
		// The same id is bound twice. Instances below are found only through ROOTINSTANCEID, so
		// they are included only when the id given is a root.
		return getList("SELECT " + errorColumns() + " WHERE PE.INSTANCEID=? OR PE.ROOTINSTANCEID=?"
			+ " ORDER BY PE.AUDITTIMESTAMP", instanceId, instanceId);
	}

	/**
	 * The errors of the steps of an instance, of one step and its iterations when given (a null step and
	 * iterations of 0 or less, such as -1, mean all), oldest first.
	 */
	public BasicList getStepErrors(String instanceId, int instanceIter, String stepId, int stepIter) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT " + errorColumns() + " WHERE PE.INSTANCEID=?");
		// Values are added in the same order their placeholders are appended, so the bindings stay
		// aligned.
		List<Object> values = new ArrayList<Object>();
		values.add(instanceId);
		if (instanceIter > 0) {
			sql.append(" AND PE.INSTANCEITERATION=?");
			values.add(Integer.valueOf(instanceIter));
		}
		// An empty step id, like null, matches every step.
		if (stepId != null && stepId.length() > 0) {
			sql.append(" AND PE.STEPID=?");
			values.add(stepId);
		}
		if (stepIter > 0) {
			sql.append(" AND PE.STEPITERATION=?");
			values.add(Integer.valueOf(stepIter));
		}
		sql.append(" ORDER BY PE.AUDITTIMESTAMP");
		return getList(sql.toString(), values.toArray());
	}
}
