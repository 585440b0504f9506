package com.wm.monitor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Class: ProcessAccess.java
 * Package: com.wm.monitor.db.ProcessAccess
 * Reads and writes the process audit tables (functional alias ProcessAudit).
 */
public class ProcessAccess extends AccessBase {

	public ProcessAccess() {
		super("ProcessAudit");
	}

	/** MIGRATED of the 6.1 schema version row: 0 not migrated yet, 1 migrated, -1 no such row. */
	public int getMigrationStatus() throws SQLException {
		BasicList bl = getList("SELECT MIGRATED FROM WMVERSION WHERE DBVERSION=?", "6.1");
		if (!bl.next())
			return -1;
		return ((Number) bl.getRow()[bl.getIndex("MIGRATED")]).intValue();
	}

	// ---------------------------------------------------------------- process logging
	// The models, steps, logged fields, instances and errors that other packages log through
	// pub.monitor.integrationProcessLogging. A model defined there has its deployment version as
	// its model version.

	/** The deployments of a process model, oldest first. */
	public BasicList getProcessModel(String processKey, Locale locale) throws SQLException {
		return getList(locale, "SELECT PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL FROM WMPROCESSDEFINITION"
				+ " WHERE PROCESSKEY=? ORDER BY DEPLOYMENTVERSION", processKey);
	}

	/** The definitions of a step of a process model, one per deployment. */
	public BasicList getProcessStep(String processKey, String stepID, Locale locale) throws SQLException {
		return getList(locale, "SELECT PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID, STEPLABEL, TYPE"
				+ " FROM WMSTEPDEFINITION WHERE PROCESSKEY=? AND STEPID=? ORDER BY DEPLOYMENTVERSION", processKey, stepID);
	}

	/**
	 * The latest row of a process instance (latest iteration first), with the label, type and
	 * tracking flag of the latest deployment of its model version.
	 */
	public BasicList getProcessInstance(String instanceID, Locale locale) throws SQLException {
		return getList(locale, "SELECT R.INSTANCEID, R.INSTANCEITERATION, R.PROCESSKEY, R.PROCESSKEY AS PROCESSKEYDECODE,"
				+ " R.MODELVERSION, R.PARENTINSTANCEID, R.PARENTINSTANCEITERATION, R.CUSTOMID, R.STATUS,"
				+ " R.STATUS AS STATUSDECODE, R.FIRSTSTATUS, R.FIRSTTIME, R.AUDITTIMESTAMP, R.AUDITTIMESTAMP AS AUDITTIMESTRING,"
				+ " D.PROCESSLABEL, D.TYPE, D.TRACKINGENABLED FROM PRA_PROCESS_RECENT R LEFT JOIN WMPROCESSDEFINITION D"
				+ " ON D.PROCESSKEY=R.PROCESSKEY AND D.MODELVERSION=R.MODELVERSION AND D.DEPLOYMENTVERSION="
				+ "(SELECT MAX(D2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION D2"
				+ " WHERE D2.PROCESSKEY=R.PROCESSKEY AND D2.MODELVERSION=R.MODELVERSION)"
				+ " WHERE R.INSTANCEID=? ORDER BY R.INSTANCEITERATION DESC", instanceID);
	}

	/** The audit rows of a step instance in one of the statuses (any status if none is given). */
	public BasicList getStepDetail(String instanceID, int iteration, String stepID, int stepIteration,
			int[] statuses, Locale locale) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS,"
				+ " STATUS AS STATUSDECODE, SERVERID, PIPELINEFLAG, PIPELINE, AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING"
				+ " FROM PRA_PROCESS_STEP WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=?");
		int n = statuses == null ? 0 : statuses.length;
		Object[] values = new Object[4 + n];
		values[0] = instanceID;
		values[1] = Integer.valueOf(iteration);
		values[2] = stepID;
		values[3] = Integer.valueOf(stepIteration);
		for (int i = 0; i < n; i++) {
			sql.append(i == 0 ? " AND STATUS IN (?" : ", ?");
			values[4 + i] = Integer.valueOf(statuses[i]);
		}
		sql.append(n > 0 ? ") ORDER BY AUDITTIMESTAMP" : " ORDER BY AUDITTIMESTAMP");
		return getList(locale, sql.toString(), values);
	}

	/** The process key and the deployment version (as text) of an instance; null if it is unknown. */
	public String[] getModelIDForInstance(String instanceID) throws SQLException {
		BasicList bl = getList("SELECT PROCESSKEY, MODELVERSION, FIRSTTIME FROM PRA_PROCESS_RECENT WHERE INSTANCEID=?"
				+ " ORDER BY INSTANCEITERATION DESC", instanceID);
		if (!bl.next())
			return null;
		Object[] row = bl.getRow();
		String key = (String) row[bl.getIndex("PROCESSKEY")];
		int version = getDeployVersion(key, (String) row[bl.getIndex("MODELVERSION")], (Long) row[bl.getIndex("FIRSTTIME")]);
		return new String[] { key, String.valueOf(version) };
	}

	/**
	 * The deployment of a model version that was in place at a time: the latest one deployed by
	 * then (the latest of all when the time is null or before every deployment); 0 when the model
	 * version has none.
	 */
	public int getDeployVersion(String processKey, String modelVersion, Long time) throws SQLException {
		BasicList bl = getList("SELECT DEPLOYMENTVERSION, DEPLOYMENTTIME FROM WMPROCESSDEFINITION"
				+ " WHERE PROCESSKEY=? AND MODELVERSION=? ORDER BY DEPLOYMENTVERSION DESC", processKey, modelVersion);
		int latest = 0;
		while (bl.next()) {
			Object[] row = bl.getRow();
			int version = ((Integer) row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();
			Long deployed = (Long) row[bl.getIndex("DEPLOYMENTTIME")];
			if (latest == 0)
				latest = version;
			if (time != null && deployed != null && deployed.longValue() <= time.longValue())
				return version;
		}
		return latest;
	}

	/** The definition of a logged field of a step in a deployment of a process model. */
	public BasicList getStepFieldCustomData(String processKey, String stepID, String fieldName, int version)
			throws SQLException {
		return getList("SELECT PROCESSKEY, DEPLOYMENTVERSION, STEPID, DOCUMENTTYPE, DOCUMENTNAME, FIELDNAME, FIELDALIAS,"
				+ " FIELDTYPE, TYPE FROM WMCUSTOMFIELDDEFINITION WHERE PROCESSKEY=? AND STEPID=? AND FIELDNAME=?"
				+ " AND DEPLOYMENTVERSION=?", processKey, stepID, fieldName, Integer.valueOf(version));
	}

	/**
	 * Writes a new top-level instance (iteration 1) of the latest deployment of a process model: its
	 * first audit row and its recent row.
	 */
	public void writeToDatabase(String processInstanceID, String processKey, Integer status) throws SQLException {
		BasicList bl = getList("SELECT MODELVERSION FROM WMPROCESSDEFINITION WHERE PROCESSKEY=?"
				+ " ORDER BY DEPLOYMENTVERSION DESC", processKey);
		String modelVersion = bl.next() ? (String) bl.getRow()[0] : null;
		Long now = Long.valueOf(System.currentTimeMillis());
		execUpdate("INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)"
				+ " VALUES (?, 1, ?, ?, ?, ?)", processInstanceID, processKey, modelVersion, status, now);
		execUpdate("INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, HASPARENT,"
				+ " STATUS, FIRSTSTATUS, FIRSTTIME, AUDITTIMESTAMP) VALUES (?, 1, ?, ?, 'N', ?, ?, ?, ?)",
				processInstanceID, processKey, modelVersion, status, status, now, now);
	}

	/** Gives an instance of a process model a new status: an audit row and its recent row. */
	public void updateDatabase(String processInstanceID, String processKey, Integer status) throws SQLException {
		Long now = Long.valueOf(System.currentTimeMillis());
		execUpdate("INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)"
				+ " SELECT INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, ?, ? FROM PRA_PROCESS_RECENT"
				+ " WHERE INSTANCEID=? AND PROCESSKEY=?", status, now, processInstanceID, processKey);
		execUpdate("UPDATE PRA_PROCESS_RECENT SET STATUS=?, AUDITTIMESTAMP=? WHERE INSTANCEID=? AND PROCESSKEY=?",
				status, now, processInstanceID, processKey);
	}

	/** Defines (or defines again) a deployment of a process model; true when it was written. */
	public boolean setProcessDefinition(String processKey, Integer deploymentVersion, Integer type, String processLabel,
			String processPath, String description, String createdBy, Integer singleStop, Timestamp deploymentTime,
			Integer stopCount, Integer enabled, Integer toolVersion, Integer trackingEnabled) throws SQLException {
		return updateOrInsert("WMPROCESSDEFINITION", new String[] { "PROCESSKEY", "DEPLOYMENTVERSION" },
				new Object[] { processKey, deploymentVersion },
				new String[] { "MODELVERSION", "TYPE", "PROCESSLABEL", "PROCESSPATH", "DESCRIPTION", "CREATEDBY",
						"SINGLESTOP", "DEPLOYMENTTIME", "STOPCOUNT", "ENABLED", "TOOLVERSION", "TRACKINGENABLED" },
				new Object[] { String.valueOf(deploymentVersion), type, processLabel, processPath, description, createdBy,
						singleStop, deploymentTime == null ? null : Long.valueOf(deploymentTime.getTime()), stopCount,
						enabled, toolVersion, trackingEnabled });
	}

	/** Defines (or defines again) a step of a deployment of a process model; true when it was written. */
	public boolean setStepDefinition(String processKey, Integer deploymentVersion, String stepID, String stepLabel,
			Integer type, String description, Integer isStart, Integer isStop, Integer iconX, Integer iconY,
			Integer iconWidth, Integer iconHeight, String server, String component, String subprocessKey,
			String inlineStepID, String refStepID) throws SQLException {
		return updateOrInsert("WMSTEPDEFINITION", new String[] { "PROCESSKEY", "DEPLOYMENTVERSION", "STEPID" },
				new Object[] { processKey, deploymentVersion, stepID },
				new String[] { "MODELVERSION", "STEPLABEL", "TYPE", "DESCRIPTION", "ISSTART", "ISSTOP", "ICON_X", "ICON_Y",
						"ICON_WIDTH", "ICON_HEIGHT", "SERVER", "COMPONENT", "SUBPROCESSKEY", "INLINESTEPID", "REFSTEPID" },
				new Object[] { String.valueOf(deploymentVersion), stepLabel, type, description, isStart, isStop, iconX, iconY,
						iconWidth, iconHeight, server, component, subprocessKey, inlineStepID, refStepID });
	}

	/** Defines (or defines again) a logged field of a step; true when it was written. */
	public boolean setCustomFieldDefinition(String processKey, Integer deploymentVersion, String stepID,
			String documentType, String documentName, String fieldAlias, String fieldName, String fieldType,
			Integer type) throws SQLException {
		return updateOrInsert("WMCUSTOMFIELDDEFINITION",
				new String[] { "PROCESSKEY", "DEPLOYMENTVERSION", "STEPID", "DOCUMENTTYPE", "FIELDNAME" },
				new Object[] { processKey, deploymentVersion, stepID, documentType, fieldName },
				new String[] { "DOCUMENTNAME", "FIELDALIAS", "FIELDTYPE", "TYPE" },
				new Object[] { documentName, fieldAlias, fieldType, type });
	}

	/** Writes an error of a top-level instance (iteration 1, step iteration 1). */
	public void writeErrorToDatabase(String processInstanceID, String errorStackTrace, String errorMsg,
			String serviceName, String stepID) throws SQLException {
		Long now = Long.valueOf(System.currentTimeMillis());
		execUpdate("INSERT INTO PRA_ERROR (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, SERVICENAME,"
				+ " ERRORMESSAGE, ERRORSTACKTRACE, AUDITTIMESTAMP, INSERTTIMESTAMP) VALUES (?, ?, 1, ?, 1, ?, ?, ?, ?, ?)",
				processInstanceID, processInstanceID, stepID, serviceName, errorMsg, errorStackTrace, now, now);
	}

	/** Updates the row with these key values, or inserts it when there is none; true when a row was written. */
	private boolean updateOrInsert(String table, String[] keys, Object[] keyValues, String[] columns, Object[] values)
			throws SQLException {
		StringBuilder update = new StringBuilder("UPDATE " + table + " SET ");
		StringBuilder insert = new StringBuilder("INSERT INTO " + table + " (");
		Object[] all = new Object[columns.length + keys.length];
		for (int i = 0; i < columns.length; i++) {
			update.append(i == 0 ? "" : ", ").append(columns[i]).append("=?");
			insert.append(columns[i]).append(", ");
			all[i] = values[i];
		}
		for (int i = 0; i < keys.length; i++) {
			update.append(i == 0 ? " WHERE " : " AND ").append(keys[i]).append("=?");
			insert.append(keys[i]).append(i < keys.length - 1 ? ", " : ") VALUES (?");
			all[columns.length + i] = keyValues[i];
		}
		for (int i = 1; i < all.length; i++)
			insert.append(", ?");
		if (execUpdate(update.toString(), all) > 0)
			return true;
		return execUpdate(insert.append(")").toString(), all) > 0;
	}

	/** The rows a query with parameters gives, with time strings in the locale. */
	private BasicList getList(Locale locale, String sql, Object... values) throws SQLException {
		Connection c = getConnection();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return new BasicList(ps.executeQuery(), null, locale);
		} finally {
			if (ps != null)
				ps.close();
			done(c);
		}
	}
}
