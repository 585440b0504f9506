package com.wm.monitor.db;

import com.webmethods.bpo.common.service.mon.StageModel;
import com.wm.monitor.common.app.Permissions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.sql.Timestamp;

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

	// ---------------------------------------------------------------- process models

	/** The deployment of each model version that counts: the latest one (alias d). */
	private static final String LATEST_OF_MODELVERSION =
		" d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2"
		+ " WHERE d2.PROCESSKEY = d.PROCESSKEY AND d2.MODELVERSION = d.MODELVERSION)";
	/** The latest deployment of each model (alias d). */
	private static final String LATEST_OF_MODEL =
		" d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2 WHERE d2.PROCESSKEY = d.PROCESSKEY)";
	/** The latest deployment of the model given as a parameter. */
	private static final String LATEST_DEPLOYMENT =
		"(SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2 WHERE d2.PROCESSKEY = ?)";
	/** The latest deployment of the model and model version given as parameters. */
	private static final String LATEST_DEPLOYMENT_OF_MODELVERSION =
		"(SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2 WHERE d2.PROCESSKEY = ? AND d2.MODELVERSION = ?)";
	/** The model version of the deployment given as parameters (model, deployment version). */
	private static final String MODELVERSION_OF_DEPLOYMENT =
		"(SELECT d2.MODELVERSION FROM WMPROCESSDEFINITION d2 WHERE d2.PROCESSKEY = ? AND d2.DEPLOYMENTVERSION = ?)";
	/** The statuses of instances that have not ended. */
	private static final String RUNNING_STATUSES = "(1, 8, 16, 2048, 12288, 101, 105, 106)";

	private static final String MODEL_DETAIL_COLS = "SELECT d.PROCESSKEY, d.PROCESSLABEL, d.MODELVERSION, d.DEPLOYMENTVERSION,"
		+ " d.TYPE, d.DESCRIPTION, d.CREATEDBY, d.PROCESSPATH, d.ENABLED, d.TRACKINGENABLED, d.INSTANCELOGGING, d.STOPCOUNT,"
		+ " d.SINGLESTOP, d.TOOLVERSION, d.THRESHOLD_NUMBER, d.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP FROM WMPROCESSDEFINITION d";
	private static final String STEP_COLS = "SELECT s.STEPID, s.STEPLABEL, s.DESCRIPTION, s.TYPE, s.COMPONENT, s.SUBPROCESSKEY,"
		+ " s.INLINESTEPID, s.REFSTEPID, s.SERVER, s.ICON FROM WMSTEPDEFINITION s";
	private static final String STEP_NOICON_COLS = "SELECT s.STEPID, s.STEPLABEL, s.TYPE, s.INLINESTEPID, s.REFSTEPID, s.SUBPROCESSKEY,"
		+ " s.ICON_X, s.ICON_Y, s.ICON_WIDTH, s.ICON_HEIGHT FROM WMSTEPDEFINITION s";
	private static final String TRANSITION_COLS = "SELECT t.SOURCESTEPID, t.TARGETSTEPID, t.LEVELCHANGE FROM WMSTEPTRANSITIONDEFINITION t";
	private static final String CUSTOM_COLS = "SELECT DISTINCT c.DOCUMENTNAME, c.FIELDNAME, c.FIELDALIAS, c.FIELDTYPE FROM WMCUSTOMFIELDDEFINITION c";
	private static final String IMAGE_COLS = "SELECT i.PROCESSIMAGE, i.TYPE, i.WIDTH, i.HEIGHT, i.DEPLOYMENTVERSION FROM WMPROCESSIMAGE i";
	private static final String STAGE_COLS = "SELECT STAGEID, STAGENAME, DESCRIPTION, TYPE, CONDITION_, DURATION, STOPTRACKINGONBREACH,"
		+ " STARTMILESTONEID, STARTMILESTONENAME, STARTMILESTONETYPE, STARTMILESTONESTEPID, STARTMILESTONESTATE,"
		+ " ENDMILESTONEID, ENDMILESTONENAME, ENDMILESTONETYPE, ENDMILESTONESTEPID, ENDMILESTONESTATE FROM WMPROCESSSTAGE";

	/** The rows of a query with parameters, time strings made in the locale. */
	private BasicList list(Locale locale, String sql, List<Object> values) throws SQLException {
		Connection c = getConnection();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i));
			return new BasicList(ps.executeQuery(), null, locale);
		} finally {
			if (ps != null)
				ps.close();
			done(c);
		}
	}

	private static List<Object> params(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	/** "?, ?, ..." for n parameters. */
	private static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ", ?");
		return sb.toString();
	}

	/** Text to find anywhere in a column, for UPPER(column) LIKE ?. */
	private static String contains(String text) {
		return "%" + text.toUpperCase(Locale.ROOT) + "%";
	}

	/**
	 * The conditions of a model criteria filter ("Field=Value AND Field2=v1,v2", quotes around
	 * names and values dropped): each pair keeps the models (alias d) that have that business
	 * field with that value, or one of those values, in PRA_PROCESS_CUSTOM.
	 */
	private static String criteria(String criteriaFilter, List<Object> values) {
		StringBuilder sb = new StringBuilder();
		if (criteriaFilter == null || criteriaFilter.trim().length() == 0)
			return "";
		for (String pair : criteriaFilter.replace(" and ", " AND ").split(" AND ")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			String field = pair.substring(0, eq).replace('"', ' ').replace('\'', ' ').trim();
			List<String> vals = new ArrayList<String>();
			for (String v : pair.substring(eq + 1).split(","))
				vals.add(v.replace('"', ' ').replace('\'', ' ').trim());
			sb.append(" AND d.PROCESSKEY IN (SELECT f.PROCESSKEY FROM PRA_PROCESS_CUSTOM f WHERE f.FIELDNAME = ? AND f.STRINGVALUE IN (")
				.append(marks(vals.size())).append("))");
			values.add(field);
			values.addAll(vals);
		}
		return sb.toString();
	}

	/** The condition keeping the models (alias d) the user's model filter allows; "" for all. */
	private static String userModels(String userName, List<Object> values) {
		if (userName == null)
			return "";
		List<String> keys = Permissions.getFilterSetting(userName, "modelFilter");
		if (keys == null || keys.contains("INCLUDEALL"))
			return "";
		if (keys.isEmpty())
			return " AND 1 = 0";
		values.addAll(keys);
		return " AND d.PROCESSKEY IN (" + marks(keys.size()) + ")";
	}

	/** The details of the latest deployment of a model first, then the older ones. */
	public BasicList getProcessModelDetails(String processKey) throws SQLException {
		return getList(MODEL_DETAIL_COLS + " WHERE d.PROCESSKEY = ? ORDER BY d.DEPLOYMENTVERSION DESC", processKey);
	}

	/** The details of one deployment of a model. */
	public BasicList getProcessModelDetails(String processKey, int deployVersion) throws SQLException {
		return getList(MODEL_DETAIL_COLS + " WHERE d.PROCESSKEY = ? AND d.DEPLOYMENTVERSION = ?", processKey, deployVersion);
	}

	/** The number of instances of a model (COUNT_COLUMN) in each STATUS. */
	public BasicList getModelStats(String processKey, Locale locale) throws SQLException {
		return list(locale, "SELECT STATUS, COUNT(*) COUNT_COLUMN FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ?"
				+ " GROUP BY STATUS ORDER BY STATUS", params(processKey));
	}

	/** The number of instances in each STATUS of the model version that a deployment deployed. */
	public BasicList getModelStats(String processKey, int deployVersion, Locale locale) throws SQLException {
		return list(locale, "SELECT STATUS, COUNT(*) COUNT_COLUMN FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ?"
				+ " AND MODELVERSION = " + MODELVERSION_OF_DEPLOYMENT + " GROUP BY STATUS ORDER BY STATUS",
				params(processKey, processKey, deployVersion));
	}

	/**
	 * The number of instances (COUNT_COLUMN) per model, model version and STATUS, with the latest
	 * deployment of the model version (its TYPE, ENABLED, DEPLOYMENTVERSION, DEPLOYMENTTIME); only
	 * models with instances. Rows of a model come together, older deployments first. modelID is
	 * matched exactly, name anywhere in the label (any case), enabled unless it is -1.
	 */
	public BasicList getStatistics(String modelID, String name, int enabled, Locale locale) throws SQLException {
		return getStatisticsWithFilter(modelID, name, enabled, locale, null, null);
	}

	/**
	 * As getStatistics, further kept to the models the user's model filter allows and that match
	 * the model criteria filter (business fields of the models, "Field=Value AND ...").
	 */
	public BasicList getStatisticsWithFilter(String modelID, String name, int enabled, Locale locale, String userName, String criteriaFilter)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT d.PROCESSKEY, d.PROCESSKEY PROCESSKEYDECODE, d.TYPE, d.ENABLED, d.DEPLOYMENTVERSION,"
				+ " d.DEPLOYMENTTIME, d.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP, r.STATUS, CAST(COUNT(*) AS INTEGER) COUNT_COLUMN"
				+ " FROM WMPROCESSDEFINITION d, PRA_PROCESS_RECENT r"
				+ " WHERE r.PROCESSKEY = d.PROCESSKEY AND r.MODELVERSION = d.MODELVERSION AND" + LATEST_OF_MODELVERSION);
		modelFilters(sql, values, modelID, name, enabled);
		sql.append(criteria(criteriaFilter, values)).append(userModels(userName, values));
		sql.append(" GROUP BY d.PROCESSKEY, d.TYPE, d.ENABLED, d.DEPLOYMENTVERSION, d.DEPLOYMENTTIME, r.STATUS"
				+ " ORDER BY d.PROCESSKEY, d.DEPLOYMENTVERSION, r.STATUS");
		return list(locale, sql.toString(), values);
	}

	private static void modelFilters(StringBuilder sql, List<Object> values, String modelID, String name, int enabled) {
		if (modelID != null && modelID.length() > 0) {
			sql.append(" AND d.PROCESSKEY = ?");
			values.add(modelID);
		}
		if (name != null && name.length() > 0) {
			sql.append(" AND UPPER(d.PROCESSLABEL) LIKE ?");
			values.add(contains(name));
		}
		if (enabled != -1) {
			sql.append(" AND d.ENABLED = ?");
			values.add(enabled);
		}
	}

	/**
	 * The model versions without instances (the latest deployment of each), filtered as in
	 * getStatistics (enabled empty for all), sorted on a column of the list (PROCESSLABEL if it is
	 * none of them), descending for sortOrder 1.
	 */
	public BasicList getUnusedModels(String modelID, String name, String enabled, String sortField, int sortOrder, Locale locale)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT d.PROCESSKEY, d.PROCESSLABEL, d.MODELVERSION, d.DEPLOYMENTVERSION, d.TYPE, d.ENABLED,"
				+ " d.DESCRIPTION, d.DEPLOYMENTTIME, d.DEPLOYMENTTIME DEPLOYMENTTIMESTRING FROM WMPROCESSDEFINITION d WHERE"
				+ LATEST_OF_MODELVERSION + " AND NOT EXISTS (SELECT 1 FROM PRA_PROCESS_RECENT r"
				+ " WHERE r.PROCESSKEY = d.PROCESSKEY AND r.MODELVERSION = d.MODELVERSION)");
		modelFilters(sql, values, modelID, name, enabled == null || enabled.length() == 0 ? -1 : Integer.parseInt(enabled));
		List<String> sortable = Arrays.asList("PROCESSKEY", "PROCESSLABEL", "MODELVERSION", "DEPLOYMENTVERSION", "TYPE", "ENABLED", "DEPLOYMENTTIME");
		String sort = sortField != null && sortable.contains(sortField.toUpperCase(Locale.ROOT)) ? sortField.toUpperCase(Locale.ROOT) : "PROCESSLABEL";
		sql.append(" ORDER BY d.").append(sort).append(sortOrder == 1 ? " DESC" : " ASC").append(", d.PROCESSKEY, d.MODELVERSION");
		return list(locale, sql.toString(), values);
	}

	/** The key and label of each model (its latest deployment), by label. */
	public BasicList getProcessModelLabel() throws SQLException {
		return getList("SELECT d.PROCESSKEY, d.PROCESSLABEL FROM WMPROCESSDEFINITION d WHERE" + LATEST_OF_MODEL
				+ " ORDER BY d.PROCESSLABEL, d.PROCESSKEY");
	}

	/** As getProcessModelLabel, kept to the user's model filter and the model criteria filter. */
	public BasicList getProcessModelLabelWithFilter(String userName, String criteriaFilter) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		String sql = "SELECT d.PROCESSKEY, d.PROCESSLABEL FROM WMPROCESSDEFINITION d WHERE" + LATEST_OF_MODEL
				+ criteria(criteriaFilter, values) + userModels(userName, values) + " ORDER BY d.PROCESSLABEL, d.PROCESSKEY";
		return list(null, sql, values);
	}

	/** The key of every deployed model. */
	public BasicList getAllModelIDs() throws SQLException {
		return getList("SELECT DISTINCT PROCESSKEY FROM WMPROCESSDEFINITION ORDER BY PROCESSKEY");
	}

	/**
	 * The label, key, type and deployment time of the latest deployment of each model whose label
	 * or description holds the keywords, whose label holds modelName and whose description holds
	 * description (each when given, any case); at most maxRows rows when it is above 0.
	 */
	public BasicList getLatestProcessHeaderData(String keywords, String modelName, String description, int maxRows, Locale locale)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT d.PROCESSLABEL, d.PROCESSKEY, d.TYPE, d.DEPLOYMENTTIME FROM WMPROCESSDEFINITION d WHERE"
				+ LATEST_OF_MODEL);
		if (keywords != null && keywords.length() > 0) {
			sql.append(" AND (UPPER(d.PROCESSLABEL) LIKE ? OR UPPER(d.DESCRIPTION) LIKE ?)");
			values.add(contains(keywords));
			values.add(contains(keywords));
		}
		if (modelName != null && modelName.length() > 0) {
			sql.append(" AND UPPER(d.PROCESSLABEL) LIKE ?");
			values.add(contains(modelName));
		}
		if (description != null && description.length() > 0) {
			sql.append(" AND UPPER(d.DESCRIPTION) LIKE ?");
			values.add(contains(description));
		}
		sql.append(" ORDER BY d.PROCESSLABEL, d.PROCESSKEY");
		if (maxRows > 0) {
			sql.append(" FETCH FIRST ? ROWS ONLY");
			values.add(maxRows);
		}
		return list(locale, sql.toString(), values);
	}

	/** The key and model version of the enabled model versions (latest deployments), of the keys given or of all. */
	public BasicList getEnabledProcessVersions(String[] keys, Locale locale) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		String sql = "SELECT d.PROCESSKEY, d.MODELVERSION FROM WMPROCESSDEFINITION d WHERE d.ENABLED = 1 AND" + LATEST_OF_MODELVERSION;
		if (keys != null && keys.length > 0) {
			sql += " AND d.PROCESSKEY IN (" + marks(keys.length) + ")";
			values.addAll(Arrays.asList((Object[]) keys));
		}
		return list(locale, sql + " ORDER BY d.PROCESSKEY, d.MODELVERSION", values);
	}

	/**
	 * The latest deployment of each model version, its columns in the order of a model list;
	 * filtered by label (any case, anywhere), key, description, and by enabled, tracking and type
	 * when they are not -1; at most maxRows rows when it is above 0.
	 */
	public BasicList getModelDefinitions(String name, String modelId, String description, int enabled, int tracking, int type,
			Locale locale, int maxRows) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION, d.TYPE, d.DESCRIPTION, d.CREATEDBY,"
				+ " d.PROCESSPATH, d.DEPLOYMENTVERSION, d.ENABLED, d.TRACKINGENABLED, d.DEPLOYMENTTIME, d.DEPLOYMENTTIME DEPLOYMENTTIMESTRING"
				+ " FROM WMPROCESSDEFINITION d WHERE" + LATEST_OF_MODELVERSION);
		modelFilters(sql, values, modelId, name, enabled);
		if (description != null && description.length() > 0) {
			sql.append(" AND UPPER(d.DESCRIPTION) LIKE ?");
			values.add(contains(description));
		}
		if (tracking != -1) {
			sql.append(" AND d.TRACKINGENABLED = ?");
			values.add(tracking);
		}
		if (type != -1) {
			sql.append(" AND d.TYPE = ?");
			values.add(type);
		}
		sql.append(" ORDER BY d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION");
		if (maxRows > 0) {
			sql.append(" FETCH FIRST ? ROWS ONLY");
			values.add(maxRows);
		}
		return list(locale, sql.toString(), values);
	}

	/** The model versions of a model with the deployment time of their latest deployment (DEPLOYMENTTIMESTRING). */
	public BasicList getLatestProcessModelVersions(String processKey, Locale locale) throws SQLException {
		return list(locale, "SELECT d.PROCESSKEY, d.MODELVERSION, d.DEPLOYMENTTIME DEPLOYMENTTIMESTRING FROM WMPROCESSDEFINITION d"
				+ " WHERE d.PROCESSKEY = ? AND" + LATEST_OF_MODELVERSION + " ORDER BY d.MODELVERSION", params(processKey));
	}

	/**
	 * The latest deployment of each of the model versions given (model version to the text of its
	 * deployment time), with that text as DATEDEPLOYED.
	 */
	public BasicList getProcessModelInfo(String processKey, HashMap<String, String> versions, Locale locale) throws SQLException {
		String[] cols = { "PROCESSLABEL", "PROCESSKEY", "MODELVERSION", "DEPLOYMENTVERSION", "DESCRIPTION", "CREATEDBY", "ENABLED",
			"TRACKINGENABLED", "DATEDEPLOYED" };
		BasicList info = new BasicList(cols, null, locale);
		if (versions == null || versions.isEmpty())
			return info;
		List<Object> values = params(processKey);
		values.addAll(versions.keySet());
		BasicList bl = list(locale, "SELECT d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION, d.DEPLOYMENTVERSION, d.DESCRIPTION, d.CREATEDBY,"
				+ " d.ENABLED, d.TRACKINGENABLED FROM WMPROCESSDEFINITION d WHERE d.PROCESSKEY = ? AND" + LATEST_OF_MODELVERSION
				+ " AND d.MODELVERSION IN (" + marks(versions.size()) + ") ORDER BY d.MODELVERSION", values);
		while (bl.next()) {
			Object[] row = Arrays.copyOf(bl.getRow(), cols.length);
			row[cols.length - 1] = versions.get(row[2]);
			info.addRow(row);
		}
		return info;
	}

	/** The enabled flag of the latest deployment of each model version, by label. */
	public BasicList getEnabledStatuses() throws SQLException {
		return getList("SELECT d.PROCESSLABEL, d.PROCESSKEY, d.ENABLED, d.MODELVERSION FROM WMPROCESSDEFINITION d WHERE"
				+ LATEST_OF_MODELVERSION + " ORDER BY d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION");
	}

	/** The logical servers (SERVER) the steps of the latest deployment of a model run on. */
	public BasicList getLogicalServers(String processKey) throws SQLException {
		return getList("SELECT DISTINCT s.SERVER FROM WMSTEPDEFINITION s WHERE s.PROCESSKEY = ? AND s.SERVER IS NOT NULL"
				+ " AND s.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT + " ORDER BY s.SERVER", processKey, processKey);
	}

	/** One row if a model has instances, none if not. */
	public BasicList isUsedForModelId(String processKey) throws SQLException {
		return getList("SELECT PROCESSKEY FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ? FETCH FIRST 1 ROWS ONLY", processKey);
	}

	/** The model and model version of each model version that has instances. */
	public BasicList getDistinctModelIdModelVersions() throws SQLException {
		return getList("SELECT DISTINCT PROCESSKEY, MODELVERSION FROM PRA_PROCESS_RECENT");
	}

	/** The key of each model that has instances. */
	public BasicList getDistinctModelIds() throws SQLException {
		return getList("SELECT DISTINCT PROCESSKEY FROM PRA_PROCESS_RECENT");
	}

	/** The key and tracking flag of every deployment with that label. */
	public BasicList getModelDefsByName(String name, Locale locale) throws SQLException {
		return list(locale, "SELECT PROCESSKEY, DEPLOYMENTVERSION, TRACKINGENABLED FROM WMPROCESSDEFINITION WHERE PROCESSLABEL = ?"
				+ " ORDER BY PROCESSKEY, DEPLOYMENTVERSION", params(name));
	}

	/** The instances of a model version that have not ended. */
	public BasicList getRunningProcessInstances(String processKey, String modelVersion) throws SQLException {
		return getList("SELECT INSTANCEID, STATUS FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ? AND MODELVERSION = ? AND STATUS IN "
				+ RUNNING_STATUSES, processKey, modelVersion);
	}

	/** Sets the enabled and tracking flags of a deployment; false if there is no such deployment. */
	public boolean updateProcessModelVersion(String processKey, String modelVersion, int deployVersion, int enabled, int tracking)
			throws SQLException {
		return execUpdate("UPDATE WMPROCESSDEFINITION SET ENABLED = ?, TRACKINGENABLED = ? WHERE PROCESSKEY = ? AND MODELVERSION = ?"
				+ " AND DEPLOYMENTVERSION = ?", enabled, tracking, processKey, modelVersion, deployVersion) > 0;
	}

	/** The process XML a deployment was made from; null if there is no such deployment. */
	public byte[] getProcessXML(String processKey, int deployVersion) throws SQLException {
		BasicList bl = getList("SELECT PROCESSXML FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ? AND DEPLOYMENTVERSION = ?", processKey,
				deployVersion);
		return bl.next() ? (byte[]) bl.getRow()[0] : null;
	}

	/** The key of a deployed model that matches a subprocess key without regard to case; the key itself if none does. */
	public String processKeyMatch(String subProcessKey) throws SQLException {
		BasicList bl = getList("SELECT DISTINCT PROCESSKEY FROM WMPROCESSDEFINITION WHERE UPPER(PROCESSKEY) = UPPER(?) ORDER BY PROCESSKEY",
				subProcessKey);
		return bl.next() ? (String) bl.getRow()[0] : subProcessKey;
	}

	// ---------------------------------------------------------------- steps and transitions

	/** The steps of the latest deployment of a model. */
	public BasicList getStepsInProcess(String processKey) throws SQLException {
		return getList(STEP_COLS + " WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT + " ORDER BY s.STEPID",
				processKey, processKey);
	}

	/** The steps of one deployment of a model. */
	public BasicList getStepsInProcess(String processKey, int deployVersion) throws SQLException {
		return getList(STEP_COLS + " WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = ? ORDER BY s.STEPID", processKey, deployVersion);
	}

	/** The steps of one deployment of a model version. */
	public BasicList getStepsInProcess(String processKey, int modelVersion, int deployVersion) throws SQLException {
		return getList(STEP_COLS + " WHERE s.PROCESSKEY = ? AND s.MODELVERSION = ? AND s.DEPLOYMENTVERSION = ? ORDER BY s.STEPID",
				processKey, String.valueOf(modelVersion), deployVersion);
	}

	/** The steps of the latest deployment of a model with their icon bounds, without icons. */
	public BasicList getStepsInProcessNoIcon(String processKey) throws SQLException {
		return getList(STEP_NOICON_COLS + " WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT + " ORDER BY s.STEPID",
				processKey, processKey);
	}

	/** The steps of one deployment of a model with their icon bounds, without icons. */
	public BasicList getStepsInProcessNoIcon(String processKey, int deployVersion) throws SQLException {
		return getList(STEP_NOICON_COLS + " WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = ? ORDER BY s.STEPID", processKey,
				deployVersion);
	}

	/** The steps of the latest deployment of a model version with their icon bounds, without icons. */
	public BasicList getStepsInProcessNoIconForSpecificVersion(String processKey, String modelVersion) throws SQLException {
		return getList(STEP_NOICON_COLS + " WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT_OF_MODELVERSION
				+ " ORDER BY s.STEPID", processKey, processKey, modelVersion);
	}

	/** The id and label of the steps of the latest deployment of a model. */
	public BasicList getStepIDName(String processKey) throws SQLException {
		return getList("SELECT s.STEPID, s.STEPLABEL FROM WMSTEPDEFINITION s WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = "
				+ LATEST_DEPLOYMENT + " ORDER BY s.STEPLABEL, s.STEPID", processKey, processKey);
	}

	/** The id and label of the steps of one deployment of a model. */
	public BasicList getStepIDName(String processKey, int deployVersion) throws SQLException {
		return getList("SELECT s.STEPID, s.STEPLABEL FROM WMSTEPDEFINITION s WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = ?"
				+ " ORDER BY s.STEPLABEL, s.STEPID", processKey, deployVersion);
	}

	/** The step transitions (SOURCESTEPID, TARGETSTEPID, LEVELCHANGE) of the latest deployment of a model. */
	public BasicList getStepTransitionDefinitions(String processKey) throws SQLException {
		return getList(TRANSITION_COLS + " WHERE t.PROCESSKEY = ? AND t.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT
				+ " ORDER BY t.SOURCESTEPID, t.TARGETSTEPID", processKey, processKey);
	}

	/** The step transitions of one deployment of a model. */
	public BasicList getStepTransitionDefinitions(String processKey, int deployVersion) throws SQLException {
		return getList(TRANSITION_COLS + " WHERE t.PROCESSKEY = ? AND t.DEPLOYMENTVERSION = ? ORDER BY t.SOURCESTEPID, t.TARGETSTEPID",
				processKey, deployVersion);
	}

	/** The step transitions of the latest deployment of a model version. */
	public BasicList getStepTransitionDefinitionsForSpecificVersion(String processKey, int modelVersion) throws SQLException {
		return getList(TRANSITION_COLS + " WHERE t.PROCESSKEY = ? AND t.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT_OF_MODELVERSION
				+ " ORDER BY t.SOURCESTEPID, t.TARGETSTEPID", processKey, processKey, String.valueOf(modelVersion));
	}

	/**
	 * The steps of one deployment of a model for its image map: STEPID, INLINESTEPID,
	 * SUBPROCESSKEY, TYPE, PROCESSKEY and DEPLOYMENTVERSION (as text), in this order.
	 */
	public BasicList getImageMap(String processKey, int deployVersion) throws SQLException {
		return getList("SELECT s.STEPID, s.INLINESTEPID, s.SUBPROCESSKEY, s.TYPE, s.PROCESSKEY, CAST(s.DEPLOYMENTVERSION AS VARCHAR(16))"
				+ " DEPLOYMENTVERSION FROM WMSTEPDEFINITION s WHERE s.PROCESSKEY = ? AND s.DEPLOYMENTVERSION = ? ORDER BY s.STEPID",
				processKey, deployVersion);
	}

	// ---------------------------------------------------------------- custom fields and process filter

	/** The custom (business data) fields defined for the latest deployment of a model. */
	public BasicList getCustomData(String processKey) throws SQLException {
		return getList(CUSTOM_COLS + " WHERE c.PROCESSKEY = ? AND c.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT
				+ " ORDER BY c.DOCUMENTNAME, c.FIELDNAME", processKey, processKey);
	}

	/** The custom fields defined for one deployment of a model. */
	public BasicList getCustomData(String processKey, int deployVersion) throws SQLException {
		return getList(CUSTOM_COLS + " WHERE c.PROCESSKEY = ? AND c.DEPLOYMENTVERSION = ? ORDER BY c.DOCUMENTNAME, c.FIELDNAME",
				processKey, deployVersion);
	}

	/** The custom fields defined for a deployment of a model version; its latest one when deployVersion is not above 0. */
	public BasicList getCustomData(String processKey, String modelVersion, int deployVersion) throws SQLException {
		if (deployVersion > 0)
			return getList(CUSTOM_COLS + " WHERE c.PROCESSKEY = ? AND c.DEPLOYMENTVERSION = ? AND c.DEPLOYMENTVERSION IN (SELECT"
					+ " d.DEPLOYMENTVERSION FROM WMPROCESSDEFINITION d WHERE d.PROCESSKEY = ? AND d.MODELVERSION = ?)"
					+ " ORDER BY c.DOCUMENTNAME, c.FIELDNAME", processKey, deployVersion, processKey, modelVersion);
		return getList(CUSTOM_COLS + " WHERE c.PROCESSKEY = ? AND c.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT_OF_MODELVERSION
				+ " ORDER BY c.DOCUMENTNAME, c.FIELDNAME", processKey, processKey, modelVersion);
	}

	/** The alias and type of the custom fields of the latest deployment of a model. */
	public BasicList getWSCustomDataFields(String processKey) throws SQLException {
		return getList("SELECT DISTINCT c.FIELDALIAS, c.FIELDTYPE FROM WMCUSTOMFIELDDEFINITION c WHERE c.PROCESSKEY = ?"
				+ " AND c.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT + " ORDER BY c.FIELDALIAS", processKey, processKey);
	}

	/** Gives a model a business field value that model criteria filters match on; true when it is set. */
	public boolean setProcessFilter(String processKey, String fieldName, String stringValue) throws SQLException {
		if (getList("SELECT PROCESSKEY FROM PRA_PROCESS_CUSTOM WHERE PROCESSKEY = ? AND FIELDNAME = ? AND STRINGVALUE = ?", processKey,
				fieldName, stringValue).getRowCount() > 0)
			return true;
		return execUpdate("INSERT INTO PRA_PROCESS_CUSTOM (PROCESSKEY, FIELDNAME, STRINGVALUE, AUDITTIMESTAMP) VALUES (?, ?, ?, ?)",
				processKey, fieldName, stringValue, System.currentTimeMillis()) == 1;
	}

	/** Takes a business field value from a model; false if the model did not have it. */
	public boolean clearProcessFilter(String processKey, String fieldName, String stringValue) throws SQLException {
		return execUpdate("DELETE FROM PRA_PROCESS_CUSTOM WHERE PROCESSKEY = ? AND FIELDNAME = ? AND STRINGVALUE = ?", processKey,
				fieldName, stringValue) > 0;
	}

	/** The business field values of all models. */
	public BasicList getProcessFilter() throws SQLException {
		return getList("SELECT PROCESSKEY, FIELDNAME, STRINGVALUE FROM PRA_PROCESS_CUSTOM ORDER BY PROCESSKEY, FIELDNAME, STRINGVALUE");
	}

	// ---------------------------------------------------------------- stages

	/** The stages of a deployment of a model version. */
	public BasicList getProcessStages(String processKey, int deployVersion, String modelVersion) throws SQLException {
		return getList(STAGE_COLS + " WHERE PROCESSKEY = ? AND DEPLOYMENTVERSION = ? AND MODELVERSION = ? ORDER BY STAGENAME, STAGEID",
				processKey, deployVersion, modelVersion);
	}

	public void addProcessStage(StageModel s) throws SQLException {
		execUpdate("INSERT INTO WMPROCESSSTAGE (STAGENAME, DESCRIPTION, TYPE, CONDITION_, DURATION, STOPTRACKINGONBREACH,"
				+ " STARTMILESTONEID, STARTMILESTONENAME, STARTMILESTONETYPE, STARTMILESTONESTEPID, STARTMILESTONESTATE, ENDMILESTONEID,"
				+ " ENDMILESTONENAME, ENDMILESTONETYPE, ENDMILESTONESTEPID, ENDMILESTONESTATE, PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION,"
				+ " STAGEID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", stageValues(s));
	}

	public void updateProcessStage(StageModel s) throws SQLException {
		execUpdate("UPDATE WMPROCESSSTAGE SET STAGENAME = ?, DESCRIPTION = ?, TYPE = ?, CONDITION_ = ?, DURATION = ?,"
				+ " STOPTRACKINGONBREACH = ?, STARTMILESTONEID = ?, STARTMILESTONENAME = ?, STARTMILESTONETYPE = ?,"
				+ " STARTMILESTONESTEPID = ?, STARTMILESTONESTATE = ?, ENDMILESTONEID = ?, ENDMILESTONENAME = ?, ENDMILESTONETYPE = ?,"
				+ " ENDMILESTONESTEPID = ?, ENDMILESTONESTATE = ? WHERE PROCESSKEY = ? AND MODELVERSION = ? AND DEPLOYMENTVERSION = ?"
				+ " AND STAGEID = ?", stageValues(s));
	}

	public void deleteProcessStage(StageModel s) throws SQLException {
		execUpdate("DELETE FROM WMPROCESSSTAGE WHERE PROCESSKEY = ? AND MODELVERSION = ? AND DEPLOYMENTVERSION = ? AND STAGEID = ?",
				s.getModelId(), s.getModelVersion(), s.getDeploymentVersion(), s.getStageId());
	}

	private static Object[] stageValues(StageModel s) {
		return new Object[] { s.getStageName(), s.getDescription(), s.getType(), s.getCondition(), s.getDuration(), s.getStopTracking(),
			s.getStartMilestoneId(), s.getStartMilestoneName(), s.getStartMilestoneType(), s.getStartMilestoneStepId(),
			s.getStartMilestoneState(), s.getEndMilestoneId(), s.getEndMilestoneName(), s.getEndMilestoneType(),
			s.getEndMilestoneStepId(), s.getEndMilestoneState(), s.getModelId(), s.getModelVersion(), s.getDeploymentVersion(),
			s.getStageId() };
	}

	// ---------------------------------------------------------------- images

	/** The model images (STEPID null) of the latest deployment of a model, lowest TYPE first. */
	public BasicList getImageStream(String processKey) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID IS NULL AND i.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT
				+ " ORDER BY i.TYPE", processKey, processKey);
	}

	/** The model image of one TYPE of the latest deployment of a model. */
	public BasicList getImageStream(String processKey, int type) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID IS NULL AND i.TYPE = ? AND i.DEPLOYMENTVERSION = "
				+ LATEST_DEPLOYMENT, processKey, type, processKey);
	}

	/** The model image of one TYPE of one deployment of a model. */
	public BasicList getImageStream(String processKey, int deployVersion, int type) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID IS NULL AND i.DEPLOYMENTVERSION = ? AND i.TYPE = ?",
				processKey, deployVersion, type);
	}

	/** The model images of one deployment of a model, lowest TYPE first. */
	public BasicList getImageStreamDeployVersion(String processKey, int deployVersion) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID IS NULL AND i.DEPLOYMENTVERSION = ? ORDER BY i.TYPE",
				processKey, deployVersion);
	}

	/** The model image of one TYPE of a deployment of a model version. */
	public BasicList getImageStreamModelVersion(String processKey, String modelVersion, int deployVersion, int type) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.MODELVERSION = ? AND i.DEPLOYMENTVERSION = ? AND i.STEPID IS NULL"
				+ " AND i.TYPE = ?", processKey, modelVersion, deployVersion, type);
	}

	/** The images of a step (an inline part of the model) of the latest deployment, lowest TYPE first. */
	public BasicList getInlineImageStream(String processKey, String stepId) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID = ? AND i.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT
				+ " ORDER BY i.TYPE", processKey, stepId, processKey);
	}

	/** The image of one TYPE of a step of the latest deployment. */
	public BasicList getInlineImageStream(String processKey, String stepId, int type) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID = ? AND i.TYPE = ? AND i.DEPLOYMENTVERSION = "
				+ LATEST_DEPLOYMENT, processKey, stepId, type, processKey);
	}

	/** The image of one TYPE of a step of one deployment. */
	public BasicList getInlineImageStream(String processKey, String stepId, int deployVersion, int type) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID = ? AND i.DEPLOYMENTVERSION = ? AND i.TYPE = ?", processKey,
				stepId, deployVersion, type);
	}

	/** The images of a step of one deployment, lowest TYPE first. */
	public BasicList getInlineImageStreamDeployVersion(String processKey, String stepId, int deployVersion) throws SQLException {
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID = ? AND i.DEPLOYMENTVERSION = ? ORDER BY i.TYPE", processKey,
				stepId, deployVersion);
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
