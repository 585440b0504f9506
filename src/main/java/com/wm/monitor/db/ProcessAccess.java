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
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.querygeneration.Range;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.sql.DataSource;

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
		// The value is read as a Number so any numeric column type the driver returns works.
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

	/**
	 * A new ArrayList, because the list Arrays.asList gives is fixed-size and callers append more
	 * values to it.
	 */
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
		// For example, "ord" becomes "%ORD%". Locale.ROOT keeps the upper-casing the same under
		// any default locale.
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
		// Only " AND " and " and " separate pairs; any other case of the word stays inside a pair.
		// For example, "Region='EU' AND Tier=gold,silver" gives the pairs Region='EU' and
		// Tier=gold,silver.
		for (String pair : criteriaFilter.replace(" and ", " AND ").split(" AND ")) {
			int eq = pair.indexOf('=');
			// A pair without '=' is skipped and adds neither text nor values.
			if (eq < 0)
				continue;
			// Quotes become spaces and are trimmed away at the ends; a quote inside a name remains
			// as a space.
			String field = pair.substring(0, eq).replace('"', ' ').replace('\'', ' ').trim();
			List<String> vals = new ArrayList<String>();
			for (String v : pair.substring(eq + 1).split(","))
				vals.add(v.replace('"', ' ').replace('\'', ' ').trim());
			// Each pair is its own IN subquery, so a model must match every pair but only one
			// value of each. For the example the values are Region, EU, Tier, gold, silver, in the
			// order of the placeholders.
			sb.append(" AND d.PROCESSKEY IN (SELECT f.PROCESSKEY FROM PRA_PROCESS_CUSTOM f WHERE f.FIELDNAME = ? AND f.STRINGVALUE IN (")
				.append(marks(vals.size())).append("))");
			// The field is added before its values because its placeholder precedes theirs in the
			// text.
			values.add(field);
			values.addAll(vals);
		}
		return sb.toString();
	}

	/** The condition keeping the models (alias d) the user's model filter allows; "" for all. */
	private static String userModels(String userName, List<Object> values) {
		// Without a user name there is no filter at all.
		if (userName == null)
			return "";
		List<String> keys = Permissions.getFilterSetting(userName, "modelFilter");
		// A missing setting or the INCLUDEALL entry lets every model through.
		if (keys == null || keys.contains("INCLUDEALL"))
			return "";
		// An empty setting allows no model. 1 = 0 is never true, and it takes the place of an
		// empty IN list, which would not be valid SQL.
		if (keys.isEmpty())
			return " AND 1 = 0";
		// The values are added in the order of the marks.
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
		return getList("SELECT STATUS, COUNT(*) COUNT_COLUMN FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ?"
				+ " GROUP BY STATUS ORDER BY STATUS", params(processKey), 0, locale);
	}

	/** The number of instances in each STATUS of the model version that a deployment deployed. */
	public BasicList getModelStats(String processKey, int deployVersion, Locale locale) throws SQLException {
		// The first ? is the model key of PRA_PROCESS_RECENT and the next two belong to
		// MODELVERSION_OF_DEPLOYMENT, so processKey is passed twice.
		return getList(locale, "SELECT STATUS, COUNT(*) COUNT_COLUMN FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ?"
				+ " AND MODELVERSION = " + MODELVERSION_OF_DEPLOYMENT + " GROUP BY STATUS ORDER BY STATUS",
				processKey, processKey, deployVersion);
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
		// Joining on the latest deployment of each model version counts every instance once,
		// however many deployments the version has.
		StringBuilder sql = new StringBuilder("SELECT d.PROCESSKEY, d.PROCESSKEY PROCESSKEYDECODE, d.TYPE, d.ENABLED, d.DEPLOYMENTVERSION,"
				+ " d.DEPLOYMENTTIME, d.DEPLOYMENTTIME DEPLOYMENTTIMESTAMP, r.STATUS, CAST(COUNT(*) AS INTEGER) COUNT_COLUMN"
				+ " FROM WMPROCESSDEFINITION d, PRA_PROCESS_RECENT r"
				+ " WHERE r.PROCESSKEY = d.PROCESSKEY AND r.MODELVERSION = d.MODELVERSION AND" + LATEST_OF_MODELVERSION);
		// The order of these calls is the order of the placeholders: model filters, then criteria,
		// then the user's filter. Each helper appends its values as it appends its text.
		modelFilters(sql, values, modelID, name, enabled);
		// criteria runs before userModels because the first append is evaluated before the
		// arguments of the second, which keeps the values in text order.
		sql.append(criteria(criteriaFilter, values)).append(userModels(userName, values));
		// Every selected column that is not counted is grouped. PROCESSKEYDECODE and
		// DEPLOYMENTTIMESTAMP only repeat grouped columns under other names.
		sql.append(" GROUP BY d.PROCESSKEY, d.TYPE, d.ENABLED, d.DEPLOYMENTVERSION, d.DEPLOYMENTTIME, r.STATUS"
				+ " ORDER BY d.PROCESSKEY, d.DEPLOYMENTVERSION, r.STATUS");
		return getList(sql.toString(), values, 0, locale);
	}

	/**
	 * modelID matches exactly and name matches anywhere in the label in any case. An enabled value
	 * of -1 adds no condition.
	 */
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
		// A missing or empty enabled means any. Any other text must be an integer, or parseInt
		// throws NumberFormatException.
		modelFilters(sql, values, modelID, name, enabled == null || enabled.length() == 0 ? -1 : Integer.parseInt(enabled));
		// The sort column is pasted into the SQL text, so only names in this list reach it;
		// anything else sorts by PROCESSLABEL.
		List<String> sortable = Arrays.asList("PROCESSKEY", "PROCESSLABEL", "MODELVERSION", "DEPLOYMENTVERSION", "TYPE", "ENABLED", "DEPLOYMENTTIME");
		String sort = sortField != null && sortable.contains(sortField.toUpperCase(Locale.ROOT)) ? sortField.toUpperCase(Locale.ROOT) : "PROCESSLABEL";
		// sortOrder 1 sorts descending and any other value ascending. The key and model version
		// that follow give rows with an equal sort value a fixed order.
		sql.append(" ORDER BY d.").append(sort).append(sortOrder == 1 ? " DESC" : " ASC").append(", d.PROCESSKEY, d.MODELVERSION");
		return getList(sql.toString(), values, 0, locale);
	}

	/** The key and label of each model (its latest deployment), by label. */
	public BasicList getProcessModelLabel() throws SQLException {
		return getList("SELECT d.PROCESSKEY, d.PROCESSLABEL FROM WMPROCESSDEFINITION d WHERE" + LATEST_OF_MODEL
				+ " ORDER BY d.PROCESSLABEL, d.PROCESSKEY");
	}

	/** As getProcessModelLabel, kept to the user's model filter and the model criteria filter. */
	public BasicList getProcessModelLabelWithFilter(String userName, String criteriaFilter) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// The criteria values are taken before the user's filter values, in the order their text
		// appears.
		String sql = "SELECT d.PROCESSKEY, d.PROCESSLABEL FROM WMPROCESSDEFINITION d WHERE" + LATEST_OF_MODEL
				+ criteria(criteriaFilter, values) + userModels(userName, values) + " ORDER BY d.PROCESSLABEL, d.PROCESSKEY";
		return getList(sql, values, 0, null);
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
		// The row limit is the last placeholder, so its value is added last.
		if (maxRows > 0) {
			sql.append(" FETCH FIRST ? ROWS ONLY");
			values.add(maxRows);
		}
		return getList(sql.toString(), values, 0, locale);
	}

	/** The key and model version of the enabled model versions (latest deployments), of the keys given or of all. */
	public BasicList getEnabledProcessVersions(String[] keys, Locale locale) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		String sql = "SELECT d.PROCESSKEY, d.MODELVERSION FROM WMPROCESSDEFINITION d WHERE d.ENABLED = 1 AND" + LATEST_OF_MODELVERSION;
		if (keys != null && keys.length > 0) {
			// The cast makes Arrays.asList give a List<Object> of the keys that values can take.
			sql += " AND d.PROCESSKEY IN (" + marks(keys.length) + ")";
			values.addAll(Arrays.asList((Object[]) keys));
		}
		return getList(sql + " ORDER BY d.PROCESSKEY, d.MODELVERSION", values, 0, locale);
	}

	/**
	 * The latest deployment of each model version, its columns in the order of a model list;
	 * filtered by label (any case, anywhere), key, description; by the enabled and tracking flags as
	 * the search criteria of the portal give them (0 not in the criteria, -1 set only, 1 not set
	 * only) and by type when it is above 0; at most maxRows rows when it is above 0.
	 */
	public BasicList getModelDefinitions(String name, String modelId, String description, int enabled, int tracking, int type,
			Locale locale, int maxRows) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION, d.TYPE, d.DESCRIPTION, d.CREATEDBY,"
				+ " d.PROCESSPATH, d.DEPLOYMENTVERSION, d.ENABLED, d.TRACKINGENABLED, d.DEPLOYMENTTIME, d.DEPLOYMENTTIME DEPLOYMENTTIMESTRING"
				+ " FROM WMPROCESSDEFINITION d WHERE" + LATEST_OF_MODELVERSION);
		// enabled goes through flagCriterion, so a criterion of 0 becomes -1 and modelFilters adds
		// no condition.
		modelFilters(sql, values, modelId, name, flagCriterion(enabled));
		if (description != null && description.length() > 0) {
			sql.append(" AND UPPER(d.DESCRIPTION) LIKE ?");
			values.add(contains(description));
		}
		// tracking is only tested when it is in the criteria, so flagCriterion gives 1 or 0 here,
		// never -1.
		if (tracking != 0) {
			sql.append(" AND d.TRACKINGENABLED = ?");
			values.add(flagCriterion(tracking));
		}
		if (type > 0) {
			sql.append(" AND d.TYPE = ?");
			values.add(type);
		}
		sql.append(" ORDER BY d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION");
		if (maxRows > 0) {
			sql.append(" FETCH FIRST ? ROWS ONLY");
			values.add(maxRows);
		}
		return getList(sql.toString(), values, 0, locale);
	}

	/** The flag value a search criterion asks for (-1 set: 1, 1 not set: 0), -1 for 0 (not in the criteria). */
	private static int flagCriterion(int criterion) {
		// 0 gives -1 (no filter), a negative criterion gives 1 and a positive one gives 0. So -1
		// asks for set flags and 1 for flags that are not set.
		return criterion == 0 ? -1 : criterion < 0 ? 1 : 0;
	}

	/** The model versions of a model with the deployment time of their latest deployment (DEPLOYMENTTIMESTRING). */
	public BasicList getLatestProcessModelVersions(String processKey, Locale locale) throws SQLException {
		return getList("SELECT d.PROCESSKEY, d.MODELVERSION, d.DEPLOYMENTTIME DEPLOYMENTTIMESTRING FROM WMPROCESSDEFINITION d"
				+ " WHERE d.PROCESSKEY = ? AND" + LATEST_OF_MODELVERSION + " ORDER BY d.MODELVERSION", params(processKey), 0, locale);
	}

	/**
	 * The latest deployment of each of the model versions given (model version to the text of its
	 * deployment time), with that text as DATEDEPLOYED.
	 */
	public BasicList getProcessModelInfo(String processKey, HashMap<String, String> versions, Locale locale) throws SQLException {
		// These are the columns of the query plus DATEDEPLOYED, which the query does not give.
		String[] cols = { "PROCESSLABEL", "PROCESSKEY", "MODELVERSION", "DEPLOYMENTVERSION", "DESCRIPTION", "CREATEDBY", "ENABLED",
			"TRACKINGENABLED", "DATEDEPLOYED" };
		BasicList info = new BasicList(cols, null, locale);
		// With no versions, an empty list with these columns comes back, since an empty IN list
		// would not be valid SQL.
		if (versions == null || versions.isEmpty())
			return info;
		// The key's value comes first, then the model versions in the map's iteration order,
		// matching marks(versions.size()).
		List<Object> values = params(processKey);
		values.addAll(versions.keySet());
		BasicList bl = getList("SELECT d.PROCESSLABEL, d.PROCESSKEY, d.MODELVERSION, d.DEPLOYMENTVERSION, d.DESCRIPTION, d.CREATEDBY,"
				+ " d.ENABLED, d.TRACKINGENABLED FROM WMPROCESSDEFINITION d WHERE d.PROCESSKEY = ? AND" + LATEST_OF_MODELVERSION
				+ " AND d.MODELVERSION IN (" + marks(versions.size()) + ") ORDER BY d.MODELVERSION", values, 0, locale);
		while (bl.next()) {
			// The copy is one element longer. Its last element takes the deployment time text of
			// the row's MODELVERSION, which is at index 2.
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
		// processKey is passed twice: once for s.PROCESSKEY and once for LATEST_DEPLOYMENT.
		return getList("SELECT DISTINCT s.SERVER FROM WMSTEPDEFINITION s WHERE s.PROCESSKEY = ? AND s.SERVER IS NOT NULL"
				+ " AND s.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT + " ORDER BY s.SERVER", processKey, processKey);
	}

	/** One row if a model has instances, none if not. */
	public BasicList isUsedForModelId(String processKey) throws SQLException {
		// A limit of one row is enough to tell whether the model has instances.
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
		return getList("SELECT PROCESSKEY, DEPLOYMENTVERSION, TRACKINGENABLED FROM WMPROCESSDEFINITION WHERE PROCESSLABEL = ?"
				+ " ORDER BY PROCESSKEY, DEPLOYMENTVERSION", params(name), 0, locale);
	}

	/** The instances of a model version that have not ended. */
	public BasicList getRunningProcessInstances(String processKey, String modelVersion) throws SQLException {
		// RUNNING_STATUSES is a literal list in the SQL text, so it takes no parameters.
		return getList("SELECT INSTANCEID, STATUS FROM PRA_PROCESS_RECENT WHERE PROCESSKEY = ? AND MODELVERSION = ? AND STATUS IN "
				+ RUNNING_STATUSES, processKey, modelVersion);
	}

	/** Sets the enabled and tracking flags of a deployment; false if there is no such deployment. */
	public boolean updateProcessModelVersion(String processKey, String modelVersion, int deployVersion, int enabled, int tracking)
			throws SQLException {
		// A count of 0 means no deployment matched the key, model version and deployment version.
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
		// Keys that differ only in case all match. ORDER BY makes the first one in sort order the
		// one returned.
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
		// MODELVERSION is a text column, so the number is passed as a String.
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
		// processKey fills s.PROCESSKEY; processKey and modelVersion then fill
		// LATEST_DEPLOYMENT_OF_MODELVERSION.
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
		// The values are in the same order. modelVersion is passed as text because MODELVERSION is
		// a text column.
		return getList(TRANSITION_COLS + " WHERE t.PROCESSKEY = ? AND t.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT_OF_MODELVERSION
				+ " ORDER BY t.SOURCESTEPID, t.TARGETSTEPID", processKey, processKey, String.valueOf(modelVersion));
	}

	/**
	 * The steps of one deployment of a model for its image map: STEPID, INLINESTEPID,
	 * SUBPROCESSKEY, TYPE, PROCESSKEY and DEPLOYMENTVERSION (as text), in this order.
	 */
	public BasicList getImageMap(String processKey, int deployVersion) throws SQLException {
		// DEPLOYMENTVERSION is cast so that this column comes back as text.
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
		// The IN subquery also requires the deployment to belong to the model version; a
		// deployment of another version gives no rows.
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
		// A value that is already there counts as set, so calling this twice with one value writes
		// one row.
		if (getList("SELECT PROCESSKEY FROM PRA_PROCESS_CUSTOM WHERE PROCESSKEY = ? AND FIELDNAME = ? AND STRINGVALUE = ?", processKey,
				fieldName, stringValue).getRowCount() > 0)
			return true;
		// The row is stamped with the current time in milliseconds. The result is true only when
		// exactly one row was written.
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
		// stageValues gives the 16 stage columns, then PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION
		// and STAGEID. The insert lists its columns in this same order.
		execUpdate("INSERT INTO WMPROCESSSTAGE (STAGENAME, DESCRIPTION, TYPE, CONDITION_, DURATION, STOPTRACKINGONBREACH,"
				+ " STARTMILESTONEID, STARTMILESTONENAME, STARTMILESTONETYPE, STARTMILESTONESTEPID, STARTMILESTONESTATE, ENDMILESTONEID,"
				+ " ENDMILESTONENAME, ENDMILESTONETYPE, ENDMILESTONESTEPID, ENDMILESTONESTATE, PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION,"
				+ " STAGEID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", stageValues(s));
	}

	public void updateProcessStage(StageModel s) throws SQLException {
		// The same array serves the update: its first 16 values fill SET and its last four fill
		// the WHERE. Both statements must therefore keep this column order.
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

	/**
	 * Changing this order changes the columns written by both the insert and the update.
	 */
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
		// The values follow the placeholders: the key, TYPE, then the key again for
		// LATEST_DEPLOYMENT.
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
		// The values are the key, the step, then the key again for LATEST_DEPLOYMENT.
		return getList(IMAGE_COLS + " WHERE i.PROCESSKEY = ? AND i.STEPID = ? AND i.DEPLOYMENTVERSION = " + LATEST_DEPLOYMENT
				+ " ORDER BY i.TYPE", processKey, stepId, processKey);
	}

	/** The image of one TYPE of a step of the latest deployment. */
	public BasicList getInlineImageStream(String processKey, String stepId, int type) throws SQLException {
		// The values are the key, the step, TYPE, then the key again for LATEST_DEPLOYMENT.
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
	 * The latest row of a process instance (latest iteration first), with the label, type,
	 * tracking flag and deployment time of the latest deployment of its model version.
	 */
	public BasicList getProcessInstance(String instanceID, Locale locale) throws SQLException {
		return getList(locale, "SELECT R.INSTANCEID, R.INSTANCEITERATION, R.PROCESSKEY, R.PROCESSKEY AS PROCESSKEYDECODE,"
				+ " R.MODELVERSION, R.PARENTINSTANCEID, R.PARENTINSTANCEITERATION, R.CUSTOMID, R.STATUS,"
				+ " R.STATUS AS STATUSDECODE, R.FIRSTSTATUS, R.FIRSTTIME, R.AUDITTIMESTAMP, R.AUDITTIMESTAMP AS AUDITTIMESTRING,"
				+ " D.PROCESSLABEL, D.TYPE, D.TRACKINGENABLED, D.DEPLOYMENTTIME FROM PRA_PROCESS_RECENT R LEFT JOIN WMPROCESSDEFINITION D"
				+ " ON D.PROCESSKEY=R.PROCESSKEY AND D.MODELVERSION=R.MODELVERSION AND D.DEPLOYMENTVERSION="
				+ "(SELECT MAX(D2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION D2"
				+ " WHERE D2.PROCESSKEY=R.PROCESSKEY AND D2.MODELVERSION=R.MODELVERSION)"
				+ " WHERE R.INSTANCEID=? ORDER BY R.INSTANCEITERATION DESC", instanceID);
	}

	/**
	 * The audit rows of a step instance in one of the statuses (any status if none is given), with
	 * the label, description, icon and type of the step in the latest deployment of the instance's
	 * model that has the step.
	 */
	public BasicList getStepDetail(String instanceID, int iteration, String stepID, int stepIteration,
			int[] statuses, Locale locale) throws SQLException {
		// The LEFT JOIN keeps audit rows whose step has no definition; their label and icon are
		// then null. MAX of PR.PROCESSKEY gives a single value when the instance has several
		// recent rows.
		StringBuilder sql = new StringBuilder("SELECT PS.INSTANCEID, PS.INSTANCEITERATION, PS.STEPID, PS.STEPITERATION, PS.STATUS,"
				+ " PS.STATUS AS STATUSDECODE, PS.SERVERID, PS.PIPELINEFLAG, PS.PIPELINE, PS.AUDITTIMESTAMP, PS.AUDITTIMESTAMP AS AUDITTIMESTRING,"
				+ " PS.USERNAME, PS.ROLENAME, PS.EXTERNALID, SD.STEPLABEL, SD.DESCRIPTION, SD.ICON, SD.TYPE"
				+ " FROM PRA_PROCESS_STEP PS LEFT JOIN WMSTEPDEFINITION SD ON SD.STEPID=PS.STEPID"
				+ " AND SD.PROCESSKEY=(SELECT MAX(PR.PROCESSKEY) FROM PRA_PROCESS_RECENT PR WHERE PR.INSTANCEID=PS.INSTANCEID)"
				+ " AND SD.DEPLOYMENTVERSION=(SELECT MAX(SD2.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION SD2"
				+ " WHERE SD2.PROCESSKEY=SD.PROCESSKEY AND SD2.STEPID=SD.STEPID)"
				+ " WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.STEPID=? AND PS.STEPITERATION=?");
		// For example, statuses {2, 5} add " AND PS.STATUS IN (?, ?)" with values[4] = 2 and
		// values[5] = 5. Null or empty statuses add no condition.
		int n = statuses == null ? 0 : statuses.length;
		Object[] values = new Object[4 + n];
		values[0] = instanceID;
		values[1] = Integer.valueOf(iteration);
		values[2] = stepID;
		values[3] = Integer.valueOf(stepIteration);
		for (int i = 0; i < n; i++) {
			sql.append(i == 0 ? " AND PS.STATUS IN (?" : ", ?");
			values[4 + i] = Integer.valueOf(statuses[i]);
		}
		// The IN list is closed only when it was opened.
		sql.append(n > 0 ? ") ORDER BY PS.AUDITTIMESTAMP" : " ORDER BY PS.AUDITTIMESTAMP");
		return getList(locale, sql.toString(), values);
	}

	/** The process key and the deployment version (as text) of an instance; null if it is unknown. */
	public String[] getModelIDForInstance(String instanceID) throws SQLException {
		// The latest iteration comes first, so its model version and start time decide.
		BasicList bl = getList("SELECT PROCESSKEY, MODELVERSION, FIRSTTIME FROM PRA_PROCESS_RECENT WHERE INSTANCEID=?"
				+ " ORDER BY INSTANCEITERATION DESC", instanceID);
		if (!bl.next())
			return null;
		Object[] row = bl.getRow();
		String key = (String) row[bl.getIndex("PROCESSKEY")];
		// FIRSTTIME, the start of the instance, picks the deployment that was in place at that
		// time.
		int version = getDeployVersion(key, (String) row[bl.getIndex("MODELVERSION")], (Long) row[bl.getIndex("FIRSTTIME")]);
		return new String[] { key, String.valueOf(version) };
	}

	/**
	 * The deployment of a model version that was in place at a time: the latest one deployed by
	 * then (the latest of all when the time is null or before every deployment); 0 when the model
	 * version has none.
	 */
	public int getDeployVersion(String processKey, String modelVersion, Long time) throws SQLException {
		// Descending order makes the first row the latest deployment. The first row deployed by
		// the given time is then the one in place at that time.
		BasicList bl = getList("SELECT DEPLOYMENTVERSION, DEPLOYMENTTIME FROM WMPROCESSDEFINITION"
				+ " WHERE PROCESSKEY=? AND MODELVERSION=? ORDER BY DEPLOYMENTVERSION DESC", processKey, modelVersion);
		int latest = 0;
		while (bl.next()) {
			Object[] row = bl.getRow();
			int version = ((Integer) row[bl.getIndex("DEPLOYMENTVERSION")]).intValue();
			Long deployed = (Long) row[bl.getIndex("DEPLOYMENTTIME")];
			// Only the first row sets latest, which is the fallback when no deployment is early
			// enough.
			if (latest == 0)
				latest = version;
			// For example, with deployments 3, 2 and 1 at times 300, 200 and 100: time 250 gives
			// 2, 300 gives 3, 50 gives 3 and null gives 3. A row without DEPLOYMENTTIME is never
			// chosen by time.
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
		// This is the model version of the latest deployment. It is null if the model is not
		// defined, and the rows are still written.
		BasicList bl = getList("SELECT MODELVERSION FROM WMPROCESSDEFINITION WHERE PROCESSKEY=?"
				+ " ORDER BY DEPLOYMENTVERSION DESC", processKey);
		String modelVersion = bl.next() ? (String) bl.getRow()[0] : null;
		// One time is used for both rows, so FIRSTTIME and AUDITTIMESTAMP of the new instance are
		// equal.
		Long now = Long.valueOf(System.currentTimeMillis());
		execUpdate("INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)"
				+ " VALUES (?, 1, ?, ?, ?, ?)", processInstanceID, processKey, modelVersion, status, now);
		// The status is written as both STATUS and FIRSTSTATUS. HASPARENT 'N' marks the instance
		// as top-level.
		execUpdate("INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, HASPARENT,"
				+ " STATUS, FIRSTSTATUS, FIRSTTIME, AUDITTIMESTAMP) VALUES (?, 1, ?, ?, 'N', ?, ?, ?, ?)",
				processInstanceID, processKey, modelVersion, status, status, now, now);
	}

	/** Gives an instance of a process model a new status: an audit row and its recent row. */
	public void updateDatabase(String processInstanceID, String processKey, Integer status) throws SQLException {
		Long now = Long.valueOf(System.currentTimeMillis());
		// Iteration and model version are copied from the recent row, so an instance without a
		// recent row gets no audit row. The audit row is written before the recent row is changed.
		execUpdate("INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS, AUDITTIMESTAMP)"
				+ " SELECT INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, ?, ? FROM PRA_PROCESS_RECENT"
				+ " WHERE INSTANCEID=? AND PROCESSKEY=?", status, now, processInstanceID, processKey);
		// The same time and status as the audit row are used, so both tables show the same latest
		// time.
		execUpdate("UPDATE PRA_PROCESS_RECENT SET STATUS=?, AUDITTIMESTAMP=? WHERE INSTANCEID=? AND PROCESSKEY=?",
				status, now, processInstanceID, processKey);
	}

	/** Defines (or defines again) a deployment of a process model; true when it was written. */
	public boolean setProcessDefinition(String processKey, Integer deploymentVersion, Integer type, String processLabel,
			String processPath, String description, String createdBy, Integer singleStop, Timestamp deploymentTime,
			Integer stopCount, Integer enabled, Integer toolVersion, Integer trackingEnabled) throws SQLException {
		// The key is the model and deployment version. MODELVERSION takes the text of the
		// deployment version, since a model defined here has its deployment version as its model
		// version. A null deployment time stays null; any other is stored in milliseconds.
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
		// MODELVERSION again takes the text of the deployment version, so step rows match the
		// model rows that setProcessDefinition writes.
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
		// The key includes the document type and field name, so the same field under another
		// document type is a separate row.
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
		// The instance is its own root: processInstanceID fills both ROOTINSTANCEID and
		// INSTANCEID. The same time goes into both time columns.
		execUpdate("INSERT INTO PRA_ERROR (ROOTINSTANCEID, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, SERVICENAME,"
				+ " ERRORMESSAGE, ERRORSTACKTRACE, AUDITTIMESTAMP, INSERTTIMESTAMP) VALUES (?, ?, 1, ?, 1, ?, ?, ?, ?, ?)",
				processInstanceID, processInstanceID, stepID, serviceName, errorMsg, errorStackTrace, now, now);
	}

	/** Updates the row with these key values, or inserts it when there is none; true when a row was written. */
	private boolean updateOrInsert(String table, String[] keys, Object[] keyValues, String[] columns, Object[] values)
			throws SQLException {
		// Both statements are built from the same lists and bound with one array, columns first
		// and keys last. For keys K1, K2 and columns A, B this gives "UPDATE T SET A=?, B=? WHERE
		// K1=? AND K2=?" and "INSERT INTO T (A, B, K1, K2) VALUES (?, ?, ?, ?)", both bound to {a,
		// b, k1, k2}.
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
			// The last key closes the column list and opens VALUES with the first ?. keys must
			// therefore hold at least one name.
			insert.append(keys[i]).append(i < keys.length - 1 ? ", " : ") VALUES (?");
			all[columns.length + i] = keyValues[i];
		}
		// The loop starts at 1 because the first ? is already written; four values give "(?, ?, ?,
		// ?".
		for (int i = 1; i < all.length; i++)
			insert.append(", ?");
		// The insert runs only when the update changed no row.
		if (execUpdate(update.toString(), all) > 0)
			return true;
		return execUpdate(insert.append(")").toString(), all) > 0;
	}

	// ---------------------------------------------------------------- process instances: lists, models, parents and children

	/** The latest audit row of an instance (t) with the latest deployment (d) of its model version. */
	private static final String INSTANCE_FROM = " FROM PRA_PROCESS_RECENT t, WMPROCESSDEFINITION d"
			+ " WHERE t.PROCESSKEY = d.PROCESSKEY AND t.MODELVERSION = d.MODELVERSION"
			+ " AND d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2"
			+ " WHERE d2.PROCESSKEY = t.PROCESSKEY AND d2.MODELVERSION = t.MODELVERSION)";

	/** The columns of the recent lists: instance, model, last status and time (decoded too). */
	private static final String RECENT_INSTANCE_QUERY = "SELECT t.INSTANCEID, t.CUSTOMID, t.PROCESSKEY,"
			+ " t.PROCESSKEY AS PROCESSKEYDECODE, t.MODELVERSION, t.INSTANCEITERATION, t.PARENTINSTANCEID,"
			+ " t.STATUS, t.STATUS AS STATUSDECODE, t.FIRSTTIME, t.AUDITTIMESTAMP, t.AUDITTIMESTAMP AS AUDITTIMESTRING"
			+ " FROM PRA_PROCESS_RECENT t WHERE t.STATUS IN ";

	/** The web-service search columns; the first 13 are read by position (instanceId ... deploymentVersion). */
	private static final String WS_INSTANCE_COLS = "SELECT t.INSTANCEID, t.CUSTOMID, t.PROCESSKEY,"
			+ " t.PROCESSKEY AS PROCESSKEYDECODE, d.TYPE, d.PROCESSLABEL, t.MODELVERSION, t.FIRSTSTATUS, t.FIRSTTIME,"
			+ " t.STATUS, t.AUDITTIMESTAMP, d.TRACKINGENABLED, d.DEPLOYMENTVERSION, t.INSTANCEITERATION, t.PARENTINSTANCEID";

	/** The paged search columns; the first 11 are read by position (instanceId ... lastTime). */
	private static final String PAGED_INSTANCE_COLS = "SELECT t.INSTANCEID, t.PARENTINSTANCEID, t.INSTANCEITERATION,"
			+ " t.CUSTOMID, t.PROCESSKEY, t.PROCESSKEY AS PROCESSKEYDECODE, t.MODELVERSION, t.FIRSTSTATUS, t.FIRSTTIME,"
			+ " t.STATUS, t.AUDITTIMESTAMP, t.AUDITTIMESTAMP AS AUDITTIMESTRING, t.STATUS AS STATUSDECODE, d.PROCESSLABEL";

	/** The public search columns, those of the other instance list searches. */
	private static final String PUBLIC_INSTANCE_COLS = "SELECT t.INSTANCEID, t.CUSTOMID, t.PROCESSKEY, t.MODELVERSION,"
			+ " t.PARENTINSTANCEID, t.STATUS, t.AUDITTIMESTAMP, t.FIRSTSTATUS, t.FIRSTTIME,"
			+ " t.AUDITTIMESTAMP AS AUDITTIMESTRING, t.STATUS AS STATUSDECODE, t.PROCESSKEY AS PROCESSKEYDECODE,"
			+ " (SELECT MAX(p.PARENTINSTANCEITERATION) FROM PRA_PROCESS p WHERE p.INSTANCEID = t.INSTANCEID"
			+ " AND p.AUDITTIMESTAMP = t.AUDITTIMESTAMP) AS PARENTINSTANCEITERATION, t.INSTANCEITERATION, d.PROCESSLABEL";

	/** The comparisons a Number or Date custom field criterion may take. */
	private static final List<String> FIELD_COMPARISONS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=");

	/** Instances whose latest status is one of two statuses, newest first. */
	public BasicList getRecentStatusesInstances(int status1, int status2, Locale locale) throws SQLException {
		// The boxed statuses go through the List overload with no row limit.
		return getList(RECENT_INSTANCE_QUERY + "(?, ?) ORDER BY t.AUDITTIMESTAMP DESC",
				Arrays.<Object>asList(Integer.valueOf(status1), Integer.valueOf(status2)), 0, locale);
	}

	/** Instances whose latest status is the status, newest first. */
	public BasicList getRecentStatusInstances(int status, Locale locale) throws SQLException {
		return getList(RECENT_INSTANCE_QUERY + "(?) ORDER BY t.AUDITTIMESTAMP DESC",
				Arrays.<Object>asList(Integer.valueOf(status)), 0, locale);
	}

	/** Each process model (PROCESSKEY) with the label of its latest deployment (PROCESSLABEL), by label. */
	public BasicList getProcessLabel() throws SQLException {
		return getList("SELECT DISTINCT d.PROCESSKEY, d.PROCESSLABEL FROM WMPROCESSDEFINITION d"
				+ " WHERE d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2"
				+ " WHERE d2.PROCESSKEY = d.PROCESSKEY) ORDER BY d.PROCESSLABEL");
	}

	/** The highest iteration of an instance; 0 for an unknown instance. */
	public int getMaxProcIteration(String instanceID) throws SQLException {
		// MAX gives one row even for an unknown instance, holding null, which becomes 0.
		Object max = getFirstValue("SELECT MAX(INSTANCEITERATION) FROM PRA_PROCESS WHERE INSTANCEID = ?", instanceID);
		return max == null ? 0 : ((Number) max).intValue();
	}

	/** The model of an instance: PROCESSKEY, MODELVERSION and the latest DEPLOYMENTVERSION of that version. */
	public BasicList getProcessInstanceModelInfo(String instanceID, Locale locale) throws SQLException {
		return getList("SELECT t.PROCESSKEY, t.MODELVERSION, (SELECT MAX(d.DEPLOYMENTVERSION)"
				+ " FROM WMPROCESSDEFINITION d WHERE d.PROCESSKEY = t.PROCESSKEY AND d.MODELVERSION = t.MODELVERSION)"
				+ " AS DEPLOYMENTVERSION FROM PRA_PROCESS_RECENT t WHERE t.INSTANCEID = ?",
				Arrays.<Object>asList(instanceID), 0, locale);
	}

	/** The TYPE of a deployment of a model; 0 if it is not defined. */
	public int getModelType(String modelId, int deploymentVersion) throws SQLException {
		Object type = getFirstValue("SELECT TYPE FROM WMPROCESSDEFINITION WHERE PROCESSKEY = ? AND DEPLOYMENTVERSION = ?",
				modelId, Integer.valueOf(deploymentVersion));
		return type == null ? 0 : ((Number) type).intValue();
	}

	/** The parent of an instance (PARENTINSTANCEID, null for a top-level instance). */
	public BasicList getParentInstanceID(String instanceID) throws SQLException {
		return getList("SELECT DISTINCT PARENTINSTANCEID FROM PRA_PROCESS_RECENT WHERE INSTANCEID = ?", instanceID);
	}

	/** The custom id of an instance (used for the parent of a subprocess); null if none. */
	public String getParentCustomId(String parentInstanceID) throws SQLException {
		// When the instance has several recent rows, the first one returned is read.
		return (String) getFirstValue("SELECT CUSTOMID FROM PRA_PROCESS_RECENT WHERE INSTANCEID = ?", parentInstanceID);
	}

	/** The conversation id an instance is associated with (EXTERNALID of its latest audit row); null if none. */
	public String getConversationId(String instanceID) throws SQLException {
		return (String) getFirstValue("SELECT EXTERNALID FROM PRA_PROCESS_RECENT WHERE INSTANCEID = ?", instanceID);
	}

	/** The names of the fields logged for an instance (FIELDNAME), sorted. */
	public BasicList getFieldNames(String instanceID) throws SQLException {
		return getList("SELECT DISTINCT FIELDNAME FROM PRA_STEP_LOGGED_FIELD WHERE INSTANCEID = ? ORDER BY FIELDNAME",
				instanceID);
	}

	/** The names of the documents logged for an instance (DOCUMENTNAME), sorted. */
	public BasicList getDocumentNames(String instanceID) throws SQLException {
		return getList("SELECT DISTINCT DOCUMENTNAME FROM PRA_STEP_LOGGED_FIELD WHERE INSTANCEID = ?"
				+ " ORDER BY DOCUMENTNAME", instanceID);
	}

	/** The latest child instance of a model started by a step of the parent: {INSTANCEID, INSTANCEITERATION}, nulls if none. */
	public String[] getChildInstanceId(String subprocessKey, String parentInstanceID, String stepID) throws SQLException {
		// Newest audit row first, so the first row read is the latest child.
		return getChildIdIter("SELECT INSTANCEID, INSTANCEITERATION FROM PRA_PROCESS WHERE PROCESSKEY = ?"
				+ " AND PARENTINSTANCEID = ? AND PARENTSTEPID = ? ORDER BY AUDITTIMESTAMP DESC",
				subprocessKey, parentInstanceID, stepID);
	}

	/** The latest child instance of a model started by any step of the parent: {INSTANCEID, INSTANCEITERATION}. */
	public String[] getChildInstanceId(String subprocessKey, String parentInstanceID) throws SQLException {
		return getChildIdIter("SELECT INSTANCEID, INSTANCEITERATION FROM PRA_PROCESS WHERE PROCESSKEY = ?"
				+ " AND PARENTINSTANCEID = ? ORDER BY AUDITTIMESTAMP DESC", subprocessKey, parentInstanceID);
	}

	/** As getChildInstanceId, for a model key that only part of the child's key matches. */
	public String[] getChildInstanceIdLike(String subprocessKey, String parentInstanceID, String stepID) throws SQLException {
		// The given key is wrapped in %, so it may match any part of the child's key.
		return getChildIdIter("SELECT INSTANCEID, INSTANCEITERATION FROM PRA_PROCESS WHERE PROCESSKEY LIKE ?"
				+ " AND PARENTINSTANCEID = ? AND PARENTSTEPID = ? ORDER BY AUDITTIMESTAMP DESC",
				"%" + subprocessKey + "%", parentInstanceID, stepID);
	}

	/** As getChildInstanceId without a step, for a model key that only part of the child's key matches. */
	public String[] getChildInstanceIdLike(String subprocessKey, String parentInstanceID) throws SQLException {
		return getChildIdIter("SELECT INSTANCEID, INSTANCEITERATION FROM PRA_PROCESS WHERE PROCESSKEY LIKE ?"
				+ " AND PARENTINSTANCEID = ? ORDER BY AUDITTIMESTAMP DESC", "%" + subprocessKey + "%", parentInstanceID);
	}

	/** The children of an iteration of an instance: INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION. */
	public BasicList getAllChildren(String instanceID, int instanceIteration) throws SQLException {
		// DISTINCT is needed because a child has a PRA_PROCESS row for each of its audit entries.
		return getList("SELECT DISTINCT INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION FROM PRA_PROCESS"
				+ " WHERE PARENTINSTANCEID = ? AND PARENTINSTANCEITERATION = ? ORDER BY INSTANCEID, INSTANCEITERATION",
				instanceID, Integer.valueOf(instanceIteration));
	}

	/** The inline subprocess instances (parent step type 3) directly below an instance (INSTANCEID). */
	public BasicList getSubprocInstanceId(String parentInstanceID, Locale locale) throws SQLException {
		return getList("SELECT DISTINCT INSTANCEID FROM PRA_PROCESS_RECENT WHERE PARENTINSTANCEID = ?"
				+ " AND PARENTSTEPTYPE = 3 ORDER BY INSTANCEID", Arrays.<Object>asList(parentInstanceID), 0, locale);
	}

	/** The latest deployment of the model of the child instance started by a step of an instance; null if none. */
	public String getSubProcessDeploymentVersion(String instanceID, String stepID) throws SQLException {
		// MAX covers all children that step started and gives null when it started none.
		Object v = getFirstValue("SELECT MAX(d.DEPLOYMENTVERSION) FROM PRA_PROCESS p, WMPROCESSDEFINITION d"
				+ " WHERE p.PARENTINSTANCEID = ? AND p.PARENTSTEPID = ? AND d.PROCESSKEY = p.PROCESSKEY"
				+ " AND d.MODELVERSION = p.MODELVERSION", instanceID, stepID);
		return v == null ? null : v.toString();
	}

	/**
	 * The subprocess instances started by the steps of an instance, one row per child and parent
	 * step iteration: PROCESSKEY, PROCESSLABEL, INSTANCEID, PARENTINSTANCEITERATION, DEPLOYMENTVERSION,
	 * STEPID, STEPITERATION, SUBPROCESSKEY (of the parent step), PARENTLOOPITERATION.
	 */
	public BasicList getSubprocessInstanceInfo(String instanceID) throws SQLException {
		// PARENTSTEPITERATION is compared as text, so the step iteration is cast to VARCHAR. The
		// SUBPROCESSKEY subquery takes MAX to give one value across the parent's recent rows and
		// deployments.
		return getList("SELECT DISTINCT p.PROCESSKEY, d.PROCESSLABEL, p.INSTANCEID, p.PARENTINSTANCEITERATION,"
				+ " d.DEPLOYMENTVERSION, s.STEPID, s.STEPITERATION, (SELECT MAX(sd.SUBPROCESSKEY)"
				+ " FROM WMSTEPDEFINITION sd, PRA_PROCESS_RECENT r WHERE r.INSTANCEID = p.PARENTINSTANCEID"
				+ " AND sd.PROCESSKEY = r.PROCESSKEY AND sd.MODELVERSION = r.MODELVERSION AND sd.STEPID = p.PARENTSTEPID)"
				+ " AS SUBPROCESSKEY, p.PARENTLOOPITERATION"
				+ " FROM PRA_PROCESS p, PRA_PROCESS_STEP s, WMPROCESSDEFINITION d"
				+ " WHERE p.PARENTINSTANCEID = ? AND s.INSTANCEID = p.PARENTINSTANCEID AND s.STEPID = p.PARENTSTEPID"
				+ " AND CAST(s.STEPITERATION AS VARCHAR(64)) = p.PARENTSTEPITERATION"
				+ " AND d.PROCESSKEY = p.PROCESSKEY AND d.MODELVERSION = p.MODELVERSION"
				+ " AND d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2"
				+ " WHERE d2.PROCESSKEY = p.PROCESSKEY AND d2.MODELVERSION = p.MODELVERSION)"
				+ " ORDER BY s.STEPID, s.STEPITERATION, p.PARENTLOOPITERATION DESC", instanceID);
	}

	/**
	 * Searches instances for the web services, newest first, at most maxRows (0: all). The keyword
	 * (instance id, custom id or model label) is ANDed with the other conditions when doNodeAndCond,
	 * else ORed; the other conditions are ANDed. onlyTopLevel keeps instances without a parent.
	 */
	public BasicList getWsInstanceList(String keyword, String[] modelId, String modelName, String customId,
			String[] modelVersion, String instanceId, String parentInstanceId, int[] status, String timeSince,
			Long fromDate, Long toDate, boolean chkTimeSince, String stepId, String user, String role,
			String exStatus, com.wm.util.Table custom, int maxRows, boolean doNodeAndCond, boolean onlyTopLevel,
			int parentLoopIter, int parentStepIter) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		String where = wsInstanceConditions(values, keyword, modelId, modelName, customId, modelVersion, instanceId,
				parentInstanceId, status, timeSince, fromDate, toDate, chkTimeSince, stepId, user, role, exStatus,
				custom, doNodeAndCond, onlyTopLevel, parentLoopIter, parentStepIter);
		// Newest first, so a row limit keeps the most recent instances.
		return getList(WS_INSTANCE_COLS + INSTANCE_FROM + where + " ORDER BY t.AUDITTIMESTAMP DESC",
				values, maxRows, null);
	}

	/** The number of instances getWsInstanceList finds with these conditions (without a row limit). */
	public int getWsInstanceListCount(String keyword, String[] modelId, String modelName, String customId,
			String[] modelVersion, String instanceId, String parentInstanceId, int[] status, String timeSince,
			Long fromDate, Long toDate, boolean chkTimeSince, String stepId, String user, String role,
			String exStatus, com.wm.util.Table custom, boolean doNodeAndCond, int parentLoopIter, int parentStepIter)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// onlyTopLevel is false here, so instances with a parent are counted too.
		String where = wsInstanceConditions(values, keyword, modelId, modelName, customId, modelVersion, instanceId,
				parentInstanceId, status, timeSince, fromDate, toDate, chkTimeSince, stepId, user, role, exStatus,
				custom, doNodeAndCond, false, parentLoopIter, parentStepIter);
		// The count has no row limit, and COUNT(*) gives one row.
		Object count = getFirstValue("SELECT COUNT(*)" + INSTANCE_FROM + where, values.toArray());
		return count == null ? 0 : ((Number) count).intValue();
	}

	/**
	 * One page (the newest maxRows, 0: all) of the instances matching a search; ids exact with
	 * isExactMatch, else parts; the keyword is ANDed or ORed with the other conditions
	 * (doNodeAndCond); custom field criteria come from the IData[] customData of doc.
	 */
	public BasicList getPagedInstanceList(String keyword, String[] modelId, String modelName, String customId,
			String dateCreated, String instanceId, String parentInstanceId, int[] status, Long fromDate, Long toDate,
			String nodeId, String userTxt, String roleTxt, int maxRows, boolean doNodeAndCond, boolean isExactMatch,
			IData doc) throws SQLException {
		// Each helper appends its condition and its values together, so the two lists stay in
		// step.
		List<String> conds = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		addInCondition(conds, values, "t.PROCESSKEY", modelId);
		addLikeCondition(conds, values, "d.PROCESSLABEL", modelName);
		addIdCondition(conds, values, "t.INSTANCEID", instanceId, isExactMatch);
		addIdCondition(conds, values, "t.CUSTOMID", customId, isExactMatch);
		// The parent id is matched exactly, after trimming, whatever isExactMatch says.
		if (!isEmpty(parentInstanceId)) {
			conds.add("t.PARENTINSTANCEID = ?");
			values.add(parentInstanceId.trim());
		}
		if (status != null && status.length > 0)
			addInCondition(conds, values, "t.STATUS", toObjects(status));
		addTimeConditions(conds, values, "t.AUDITTIMESTAMP", dateCreated, fromDate, toDate);
		addStepCondition(conds, values, nodeId, userTxt, roleTxt);
		// Only an IData[] under customData adds criteria; any other value, or a null doc, adds
		// none.
		Object customData = doc == null ? null : ValuesEmulator.get(doc, "customData");
		if (customData instanceof IData[]) {
			IData[] cd = (IData[]) customData;
			for (int i = 0; i < cd.length; i++) {
				// Null entries are skipped. An entry without a field name, a value or a known
				// operator adds nothing either.
				if (cd[i] != null)
					addCustomCondition(conds, values, ValuesEmulator.getString(cd[i], "documentName"),
							ValuesEmulator.getString(cd[i], "fieldName"), ValuesEmulator.getString(cd[i], "fieldType"),
							ValuesEmulator.getString(cd[i], "fieldOp"), ValuesEmulator.getString(cd[i], "value"));
			}
		}
		// The keyword's values go before the conditions' values, since its text comes first.
		String where = keywordAndConditions(values, keyword, conds, doNodeAndCond);
		return getList(PAGED_INSTANCE_COLS + INSTANCE_FROM + where + " ORDER BY t.AUDITTIMESTAMP DESC",
				values, maxRows, null);
	}

	/**
	 * The instances matching the public search, newest first, at most maxRows (0: all); the
	 * conditions are ANDed (isAnd) or ORed, the models are ANDed when custom field criteria are
	 * given. Each customTable row is {documentName, fieldName, fieldType (String, Number, Date),
	 * comparator, value}.
	 */
	public BasicList getInstanceListPublic(String[] modelIDList, String nameInput, int[] statusList,
			String instanceID, String parentID, String customID, String dateCreated, Long fromdate, Long todate,
			String stepid, String userName, String role, boolean isAnd, Locale locale, int maxRows,
			String[][] customTable) throws SQLException {
		List<String> conds = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		// The model condition and its values are kept apart until it is known whether custom
		// criteria were given.
		List<String> models = new ArrayList<String>();
		List<Object> modelValues = new ArrayList<Object>();
		addInCondition(models, modelValues, "t.PROCESSKEY", modelIDList);
		addLikeCondition(conds, values, "d.PROCESSLABEL", nameInput);
		if (statusList != null && statusList.length > 0)
			addInCondition(conds, values, "t.STATUS", toObjects(statusList));
		addLikeCondition(conds, values, "t.INSTANCEID", instanceID);
		addLikeCondition(conds, values, "t.PARENTINSTANCEID", parentID);
		addLikeCondition(conds, values, "t.CUSTOMID", customID);
		// The from and to dates form one parenthesized group, so an OR search keeps them as a
		// range: "(t.AUDITTIMESTAMP >= ? AND t.AUDITTIMESTAMP <= ?)".
		List<String> dates = new ArrayList<String>();
		addTimeConditions(dates, values, "t.AUDITTIMESTAMP", dateCreated, fromdate, todate);
		if (!dates.isEmpty())
			conds.add("(" + join(dates, " AND ") + ")");
		addStepCondition(conds, values, stepid, userName, role);
		// Conditions added after this size are custom field criteria.
		int before = conds.size();
		for (int i = 0; customTable != null && i < customTable.length; i++) {
			String[] c = customTable[i];
			// Rows with fewer than five entries are skipped.
			if (c != null && c.length >= 5)
				addCustomCondition(conds, values, c[0], c[1], c[2], c[3], c[4]);
		}
		// with custom field criteria the models restrict the search, so an OR search cannot leave them
		String where = "";
		// addInCondition adds at most one condition, so models holds none or one. With custom
		// criteria it is ANDed ahead of the group, so even an OR search stays within the models.
		// Its values go to the front because its text comes first.
		if (conds.size() > before && !models.isEmpty()) {
			where = " AND " + models.get(0);
			values.addAll(0, modelValues);
		} else {
			// Without custom criteria, the model condition becomes the first member of the group,
			// and its values again go to the front.
			conds.addAll(0, models);
			values.addAll(0, modelValues);
		}
		if (!conds.isEmpty())
			where += " AND (" + join(conds, isAnd ? " AND " : " OR ") + ")";
		return getList(PUBLIC_INSTANCE_COLS + INSTANCE_FROM + where + " ORDER BY t.AUDITTIMESTAMP DESC",
				values, maxRows, locale);
	}

	/** The conditions of the web-service search (after INSTANCE_FROM), their values added in order. */
	private static String wsInstanceConditions(List<Object> values, String keyword, String[] modelId,
			String modelName, String customId, String[] modelVersion, String instanceId, String parentInstanceId,
			int[] status, String timeSince, Long fromDate, Long toDate, boolean chkTimeSince, String stepId,
			String user, String role, String exStatus, com.wm.util.Table custom, boolean doNodeAndCond, boolean onlyTopLevel,
			int parentLoopIter, int parentStepIter) {
		// The values are collected apart because keywordAndConditions inserts the keyword's values
		// at the start of the list it is given. v then follows whatever values already holds.
		List<String> conds = new ArrayList<String>();
		List<Object> v = new ArrayList<Object>();
		addInCondition(conds, v, "t.PROCESSKEY", modelId);
		addInCondition(conds, v, "t.MODELVERSION", modelVersion);
		addLikeCondition(conds, v, "d.PROCESSLABEL", modelName);
		addLikeCondition(conds, v, "t.CUSTOMID", customId);
		addLikeCondition(conds, v, "t.INSTANCEID", instanceId);
		if (!isEmpty(parentInstanceId)) {
			conds.add("t.PARENTINSTANCEID = ?");
			v.add(parentInstanceId.trim());
			// The loop and step iterations apply only when a parent id is given. They are bound as
			// text, and any audit row of the child that carries them is enough.
			if (parentLoopIter > 0 || parentStepIter > 0) {
				String c = "EXISTS (SELECT 1 FROM PRA_PROCESS p WHERE p.INSTANCEID = t.INSTANCEID";
				if (parentLoopIter > 0) {
					c += " AND p.PARENTLOOPITERATION = ?";
					v.add(String.valueOf(parentLoopIter));
				}
				if (parentStepIter > 0) {
					c += " AND p.PARENTSTEPITERATION = ?";
					v.add(String.valueOf(parentStepIter));
				}
				conds.add(c + ")");
			}
		}
		if (status != null && status.length > 0)
			addInCondition(conds, v, "t.STATUS", toObjects(status));
		// With chkTimeSince the bounds apply to the latest audit time; otherwise they apply to the
		// time the instance started.
		addTimeConditions(conds, v, chkTimeSince ? "t.AUDITTIMESTAMP" : "t.FIRSTTIME", timeSince, fromDate, toDate);
		addStepCondition(conds, v, stepId, user, role);
		// This keeps instances with an error whose message holds the text, in any case.
		if (!isEmpty(exStatus)) {
			conds.add("EXISTS (SELECT 1 FROM PRA_ERROR e WHERE e.INSTANCEID = t.INSTANCEID AND UPPER(e.ERRORMESSAGE) LIKE ?)");
			v.add(likeValue(exStatus));
		}
		// Each row of custom gives one criterion, read by column name.
		for (int i = 0; custom != null && i < custom.getRowCount(); i++) {
			com.wm.util.Values row = custom.getRow(i);
			addCustomCondition(conds, v, (String) row.get("documentName"), (String) row.get("fieldName"),
					(String) row.get("fieldType"), (String) row.get("fieldOp"), (String) row.get("value"));
		}
		String where = keywordAndConditions(v, keyword, conds, doNodeAndCond);
		values.addAll(v);
		// The top-level condition goes after the keyword group, so it also holds in an OR search;
		// it takes no value.
		if (onlyTopLevel)
			where += " AND t.PARENTINSTANCEID IS NULL";
		return where;
	}

	/** " AND (keyword AND|OR (conditions))" or the part given; values holds the conditions' values, the keyword's go before them. */
	private static String keywordAndConditions(List<Object> values, String keyword, List<String> conds, boolean and) {
		// Precondition: values holds only the conditions' values. For example, keyword "ab",
		// conditions A and B, and and false give " AND ((UPPER(t.INSTANCEID) LIKE ? OR
		// UPPER(t.CUSTOMID) LIKE ? OR UPPER(d.PROCESSLABEL) LIKE ?) OR (A AND B))", with "%AB%"
		// three times at the front of values.
		String kw = null;
		if (!isEmpty(keyword)) {
			kw = "(UPPER(t.INSTANCEID) LIKE ? OR UPPER(t.CUSTOMID) LIKE ? OR UPPER(d.PROCESSLABEL) LIKE ?)";
			String like = likeValue(keyword);
			// The values are inserted at positions 0 to 2 because the keyword's placeholders come
			// before those of the conditions.
			values.add(0, like);
			values.add(1, like);
			values.add(2, like);
		}
		if (conds.isEmpty())
			return kw == null ? "" : " AND " + kw;
		// The conditions themselves are always ANDed; and only decides how the keyword joins them.
		String c = "(" + join(conds, " AND ") + ")";
		return kw == null ? " AND " + c : " AND (" + kw + (and ? " AND " : " OR ") + c + ")";
	}

	/** Adds "column IN (?, ...)" for the values that are given. */
	private static void addInCondition(List<String> conds, List<Object> values, String column, Object[] items) {
		if (items == null)
			return;
		List<String> marks = new ArrayList<String>();
		for (int i = 0; i < items.length; i++) {
			// Null and blank entries are skipped. If all of them are, no condition is added and
			// the column is not restricted.
			if (items[i] == null || items[i].toString().trim().length() == 0)
				continue;
			marks.add("?");
			// Strings are trimmed; other values, such as boxed statuses, are bound as they are.
			values.add(items[i] instanceof String ? ((String) items[i]).trim() : items[i]);
		}
		if (!marks.isEmpty())
			conds.add(column + " IN (" + join(marks, ", ") + ")");
	}

	/** Adds "UPPER(column) LIKE ?" for a part of a text, without regard to case. */
	private static void addLikeCondition(List<String> conds, List<Object> values, String column, String text) {
		if (isEmpty(text))
			return;
		conds.add("UPPER(" + column + ") LIKE ?");
		// For example, " ab " is bound as "%AB%".
		values.add(likeValue(text));
	}

	/** Adds an id condition: equal with exact, else a part of it without regard to case. */
	private static void addIdCondition(List<String> conds, List<Object> values, String column, String id, boolean exact) {
		if (isEmpty(id))
			return;
		if (exact) {
			conds.add(column + " = ?");
			values.add(id.trim());
		} else
			addLikeCondition(conds, values, column, id);
	}

	/** Adds the bounds of a time column: the day or range named by range, else from and to when above 0. */
	private static void addTimeConditions(List<String> conds, List<Object> values, String column, String range,
			Long from, Long to) {
		// A named range takes precedence over from and to.
		if (!isEmpty(range)) {
			Range r = MonitorUtil.createDateRangeString(range.trim());
			from = (Long) r.getBegin().getValue();
			to = (Long) r.getEnd().getValue();
		}
		// Bounds of 0 or less are left out. Both bounds are inclusive.
		if (from != null && from.longValue() > 0) {
			conds.add(column + " >= ?");
			values.add(from);
		}
		if (to != null && to.longValue() > 0) {
			conds.add(column + " <= ?");
			values.add(to);
		}
	}

	/** Adds a condition on the steps of the instance: the step id, a part of the user and of the role. */
	private static void addStepCondition(List<String> conds, List<Object> values, String stepId, String user,
			String role) {
		// All step criteria go into one EXISTS, so a single step row must match all of them rather
		// than one row each.
		String c = "";
		if (!isEmpty(stepId)) {
			c += " AND s.STEPID = ?";
			values.add(stepId.trim());
		}
		if (!isEmpty(user)) {
			c += " AND UPPER(s.USERNAME) LIKE ?";
			values.add(likeValue(user));
		}
		if (!isEmpty(role)) {
			c += " AND UPPER(s.ROLENAME) LIKE ?";
			values.add(likeValue(role));
		}
		if (c.length() > 0)
			conds.add("EXISTS (SELECT 1 FROM PRA_PROCESS_STEP s WHERE s.INSTANCEID = t.INSTANCEID" + c + ")");
	}

	/**
	 * Adds a condition on a logged field of the instance: String fields take Contains, NotContains
	 * or a comparison; Number fields a comparison; Date fields (a day) = and != for the whole day,
	 * else a comparison. A criterion without field name or value, or with another operator, adds nothing.
	 */
	private static void addCustomCondition(List<String> conds, List<Object> values, String docName,
			String fieldName, String fieldType, String op, String value) {
		// This returns before any value is added, so a skipped criterion leaves values untouched.
		if (isEmpty(fieldName) || value == null || op == null)
			return;
		op = op.trim();
		List<Object> v = new ArrayList<Object>();
		String c;
		// A field type other than Number or Date, null included, is handled as a String field.
		if ("Number".equalsIgnoreCase(fieldType)) {
			// The operator is pasted into the SQL text, so only the listed comparisons, Contains
			// and NotContains reach it.
			if (!FIELD_COMPARISONS.contains(op))
				return;
			c = "f.NUMBERVALUE " + op + " ?";
			// A value that is not a number throws NumberFormatException.
			v.add(Float.valueOf(value.trim()));
		} else if ("Date".equalsIgnoreCase(fieldType)) {
			if (!FIELD_COMPARISONS.contains(op))
				return;
			Range day = new Range(value.trim());
			// =, and != or <>, cover the whole day of the value: BETWEEN its begin and end, or NOT
			// BETWEEN them.
			if (op.equals("=") || op.equals("!=") || op.equals("<>")) {
				c = "f.DATEVALUE " + (op.equals("=") ? "" : "NOT ") + "BETWEEN ? AND ?";
				v.add(day.getBegin().getValue());
				v.add(day.getEnd().getValue());
			} else {
				c = "f.DATEVALUE " + op + " ?";
				// Other comparisons compare against the parsed date of the value.
				v.add(MonitorUtil.parseDate(value));
			}
		} else if (op.equalsIgnoreCase("Contains") || op.equalsIgnoreCase("NotContains")) {
			// Contains and NotContains match any part of the text, in any case.
			c = "UPPER(f.STRINGVALUE) " + (op.equalsIgnoreCase("Contains") ? "" : "NOT ") + "LIKE ?";
			v.add(likeValue(value));
		} else if (FIELD_COMPARISONS.contains(op)) {
			c = "f.STRINGVALUE " + op + " ?";
			v.add(value.trim());
		} else
			return;
		// The values go in as field name, then document name, then the comparison values, which is
		// the order of the placeholders in the EXISTS below. That is why the comparison values
		// wait in v.
		String doc = "";
		values.add(fieldName.trim());
		if (!isEmpty(docName)) {
			doc = " AND f.DOCUMENTNAME = ?";
			values.add(docName.trim());
		}
		values.addAll(v);
		// f is tied to the instance only, so any logged row of the instance with that field is
		// enough.
		conds.add("EXISTS (SELECT 1 FROM PRA_STEP_LOGGED_FIELD f WHERE f.INSTANCEID = t.INSTANCEID"
				+ " AND f.FIELDNAME = ?" + doc + " AND " + c + ")");
	}

	/** The first two columns of the first row, as {INSTANCEID, INSTANCEITERATION} texts; nulls if no row. */
	private String[] getChildIdIter(String sql, Object... values) throws SQLException {
		String[] idIter = new String[2];
		BasicList bl = getList(sql, values);
		if (bl.next()) {
			Object[] row = bl.getRow();
			idIter[0] = (String) row[0];
			// INSTANCEITERATION is numeric, so it is returned as text.
			idIter[1] = row[1] == null ? null : row[1].toString();
		}
		return idIter;
	}

	/** The first column of the first row of a query with parameters; null if there is no row. */
	private Object getFirstValue(String sql, Object... values) throws SQLException {
		BasicList bl = getList(sql, values);
		return bl.next() ? bl.getRow()[0] : null;
	}

	private static boolean isEmpty(String s) {
		// Text of only whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/** "%TEXT%": a part of a text for UPPER(column) LIKE ?. */
	private static String likeValue(String s) {
		return "%" + s.trim().toUpperCase() + "%";
	}

	/**
	 * Boxes the ints so they can go to addInCondition.
	 */
	private static Object[] toObjects(int[] ints) {
		Object[] o = new Object[ints.length];
		for (int i = 0; i < ints.length; i++)
			o[i] = Integer.valueOf(ints[i]);
		return o;
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(parts.get(i));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- process instances: steps, pipelines, activity logs, custom data, controls

	/** Columns of a step audit row as the step lists show them (the table alias is PS). */
	private static final String STEP_ROW_COLUMNS =
		"PS.ROOTINSTANCEID, PS.INSTANCEID, PS.INSTANCEITERATION, PS.STEPID, PS.STEPITERATION, PS.MODELVERSION, "
		+ "PS.STATUS, PS.STATUS AS STATUSDECODE, PS.AUDITTIMESTAMP, PS.AUDITTIMESTAMP AS AUDITTIMESTRING, "
		+ "PS.USERNAME, PS.ROLENAME, PS.SERVERID, PS.EXTERNALID, PS.CONTEXTID, PS.PIPELINEFLAG";

	/** Columns of a logged field row (the table alias is F). */
	private static final String FIELD_ROW_COLUMNS =
		"F.INSTANCEID, F.INSTANCEITERATION, F.STEPID, F.STEPITERATION, F.DOCUMENTNAME, F.FIELDNAME, F.FIELDALIAS, "
		+ "F.STRINGVALUE, F.NUMBERVALUE, F.DATEVALUE, F.INPUTFIELD, F.AUDITTIMESTAMP, F.AUDITTIMESTAMP AS AUDITTIMESTRING";

	/** Columns of a control action row (PRA_PROCESS_ACTION). */
	private static final String ACTION_ROW_COLUMNS =
		"AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING, INSERTTIMESTAMP, SERVERID, ROOTINSTANCEID, INSTANCEID, "
		+ "STEPID, STEPITERATION, ACTION, USERNAME, DESCRIPTION";

	/** Columns of a step definition row that the image maps and step bounds read. */
	private static final String STEPDEF_BOUNDS_COLUMNS =
		"STEPID, INLINESTEPID, SUBPROCESSKEY, TYPE, ICON_X, ICON_Y, ICON_WIDTH, ICON_HEIGHT";

	/**
	 * The label of the step of a row of table alias t (with INSTANCEID, STEPID and, when ofModelVersion,
	 * MODELVERSION): from the latest deployment of the instance's model (of its model version) that has the step.
	 */
	private static String stepLabelOf(String t, boolean ofModelVersion) {
		// MAX gives one label per row even where several definitions match. The PR subquery takes
		// MAX since an instance can have several recent rows. With ofModelVersion, the latest
		// deployment is looked for within the row's own model version.
		return "(SELECT MAX(SD.STEPLABEL) FROM WMSTEPDEFINITION SD WHERE SD.STEPID=" + t + ".STEPID"
			+ " AND SD.PROCESSKEY=(SELECT MAX(PR.PROCESSKEY) FROM PRA_PROCESS_RECENT PR WHERE PR.INSTANCEID=" + t + ".INSTANCEID)"
			+ " AND SD.DEPLOYMENTVERSION=(SELECT MAX(SD2.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION SD2"
			+ " WHERE SD2.PROCESSKEY=SD.PROCESSKEY AND SD2.STEPID=SD.STEPID"
			+ (ofModelVersion ? " AND SD2.MODELVERSION=" + t + ".MODELVERSION" : "") + "))";
	}

	/** Adds "AND column=?" and its value when the iteration is given (an iteration of 0 or less means all). */
	private static void andIteration(StringBuilder sql, List<Object> values, String column, int iteration) {
		// An iteration of 0 or less adds no condition.
		if (iteration > 0) {
			sql.append(" AND ").append(column).append("=?");
			values.add(Integer.valueOf(iteration));
		}
	}

	/** Adds "AND column=?" and its value when the text is given (null or empty means all). */
	private static void andText(StringBuilder sql, List<Object> values, String column, String value) {
		// Null or empty text adds no condition. The text is not trimmed.
		if (value != null && value.length() > 0) {
			sql.append(" AND ").append(column).append("=?");
			values.add(value);
		}
	}

	/** Puts the time string (in the locale's form) of the milliseconds in DATEVALUE in place of the number: callers read it as text. */
	private static BasicList dateValuesAsText(BasicList bl, Locale locale) {
		// A list without a DATEVALUE column is returned unchanged.
		int i = bl.getIndex("DATEVALUE");
		if (i < 0)
			return bl;
		// A new SimpleDateFormat is made for each call, as that class is not thread-safe. A null
		// locale uses the default one.
		SimpleDateFormat format = new SimpleDateFormat(TIMESTRING_FORMAT, locale == null ? Locale.getDefault() : locale);
		// The list is rewound before and after, so the caller reads it from its first row.
		bl.beforeFirst();
		while (bl.next()) {
			Object[] row = bl.getRow();
			// Only numbers are converted; nulls and values already in text stay as they are.
			if (row[i] instanceof Number)
				row[i] = format.format(new Date(((Number) row[i]).longValue()));
		}
		bl.beforeFirst();
		return bl;
	}

	/** The data source of the ProcessAudit alias, for callers that prepare their own statements. */
	public DataSource getDataSource() {
		return ds;
	}

	/** The step audit rows of an instance, oldest first, labels of the latest deployment of the model. */
	public BasicList getInstanceSteps(String instanceID, Locale locale) throws SQLException {
		return getInstanceSteps(instanceID, locale, false);
	}

	/**
	 * The step audit rows of an instance, oldest first (rows of the same time by status); with multiDeploymentVersion
	 * the labels come from the latest deployment of the instance's own model version, else from the latest deployment
	 * of the model.
	 */
	public BasicList getInstanceSteps(String instanceID, Locale locale, boolean multiDeploymentVersion) throws SQLException {
		// Rows with the same time are ordered by iteration and then by status.
		return getList(locale, "SELECT " + STEP_ROW_COLUMNS + ", " + stepLabelOf("PS", multiDeploymentVersion)
			+ " AS STEPLABEL FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=?"
			+ " ORDER BY PS.AUDITTIMESTAMP, PS.INSTANCEITERATION, PS.STEPITERATION, PS.STATUS", instanceID);
	}

	/** The step audit rows of an instance and of all instances below it (same root), oldest first. */
	public BasicList getInstanceStepsAll(String instanceID, Locale locale) throws SQLException {
		// instanceID fills both the instance condition and the root condition.
		return getList(locale, "SELECT " + STEP_ROW_COLUMNS + ", " + stepLabelOf("PS", false)
			+ " AS STEPLABEL FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=? OR PS.ROOTINSTANCEID=?"
			+ " ORDER BY PS.AUDITTIMESTAMP, PS.INSTANCEITERATION, PS.STEPITERATION", instanceID, instanceID);
	}

	/** The history of one step of an instance: its audit rows over all iterations, in order. */
	public BasicList getInstanceStep(String instanceID, String stepID, Locale locale) throws SQLException {
		// Ordered by iteration first, so all rows of an iteration come before those of the next.
		return getList(locale, "SELECT " + STEP_ROW_COLUMNS + ", " + stepLabelOf("PS", false)
			+ " AS STEPLABEL FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=? AND PS.STEPID=?"
			+ " ORDER BY PS.INSTANCEITERATION, PS.STEPITERATION, PS.AUDITTIMESTAMP", instanceID, stepID);
	}

	/**
	 * The audit row of a step iteration with one status, latest first, with its step definition (label, description,
	 * icon, type), the stored pipeline (PIPELINE bytes) and the external id as CUSTOMID.
	 */
	public BasicList getStepDetailPipeline(String instanceID, int iteration, String stepID, int stepIteration, int status,
			Locale locale) throws SQLException {
		// The inner JOIN leaves out audit rows whose step has no definition. The external id is
		// also returned under COLNM_EXTID.
		StringBuilder sql = new StringBuilder("SELECT PS.INSTANCEID, PS.INSTANCEITERATION, PS.STEPID, PS.STEPITERATION,"
			+ " PS.STATUS, PS.STATUS AS STATUSDECODE, PS.AUDITTIMESTAMP, PS.AUDITTIMESTAMP AS AUDITTIMESTRING, PS.USERNAME,"
			+ " PS.ROLENAME, PS.SERVERID, PS.EXTERNALID, PS.EXTERNALID AS " + COLNM_EXTID + ", PS.PIPELINEFLAG, PS.PIPELINE,"
			+ " SD.STEPLABEL, SD.DESCRIPTION, SD.ICON, SD.TYPE"
			+ " FROM PRA_PROCESS_STEP PS JOIN WMSTEPDEFINITION SD ON SD.STEPID=PS.STEPID"
			+ " AND SD.PROCESSKEY=(SELECT MAX(PR.PROCESSKEY) FROM PRA_PROCESS_RECENT PR WHERE PR.INSTANCEID=PS.INSTANCEID)"
			+ " AND SD.DEPLOYMENTVERSION=(SELECT MAX(SD2.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION SD2"
			+ " WHERE SD2.PROCESSKEY=SD.PROCESSKEY AND SD2.STEPID=SD.STEPID)"
			+ " WHERE PS.INSTANCEID=? AND PS.STATUS=?");
		// The values follow the text: instance and status first, then each optional condition as
		// it is appended.
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		values.add(Integer.valueOf(status));
		andIteration(sql, values, "PS.INSTANCEITERATION", iteration);
		andText(sql, values, "PS.STEPID", stepID);
		andIteration(sql, values, "PS.STEPITERATION", stepIteration);
		sql.append(" ORDER BY PS.AUDITTIMESTAMP DESC");
		return getList(locale, sql.toString(), values.toArray());
	}

	/** The audit rows of a step iteration with their stored pipelines (PIPELINE bytes) and server, oldest first. */
	public BasicList getPipeline(String instanceID, int instanceIteration, String stepID, int stepIteration) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT PS.INSTANCEID, PS.INSTANCEITERATION, PS.STEPID, PS.STEPITERATION,"
			+ " PS.STATUS, PS.AUDITTIMESTAMP, PS.SERVERID, PS.PIPELINE FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=?");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		andIteration(sql, values, "PS.INSTANCEITERATION", instanceIteration);
		andText(sql, values, "PS.STEPID", stepID);
		andIteration(sql, values, "PS.STEPITERATION", stepIteration);
		sql.append(" ORDER BY PS.AUDITTIMESTAMP");
		return getList(sql.toString(), values.toArray());
	}

	/** The PIPELINEFLAG of each audit row of a step iteration, oldest first; null when the step has no rows. */
	public Integer[] pipelineIsNull(String instanceID, int instanceIteration, String stepID, int stepIteration) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT PS.PIPELINEFLAG FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=?");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		andIteration(sql, values, "PS.INSTANCEITERATION", instanceIteration);
		andText(sql, values, "PS.STEPID", stepID);
		andIteration(sql, values, "PS.STEPITERATION", stepIteration);
		sql.append(" ORDER BY PS.AUDITTIMESTAMP");
		BasicList bl = getList(sql.toString(), values.toArray());
		// No rows gives null rather than an empty array.
		if (bl.getRowCount() == 0)
			return null;
		Integer[] flags = new Integer[bl.getRowCount()];
		// Flags are read in audit time order until next() runs out.
		for (int i = 0; bl.next(); i++)
			flags[i] = (Integer) bl.getRow()[0];
		return flags;
	}

	/**
	 * The activity log entries of an instance (rows of the instance itself or of instances below it, same root),
	 * of one step and iteration when given, with the step labels; oldest first.
	 */
	public BasicList getStepActLog(String instanceID, int instanceIteration, String stepID, int stepIteration) throws SQLException {
		// This takes rows of the instance itself, or of any instance that has it as its root.
		StringBuilder sql = new StringBuilder("SELECT A.ROOTINSTANCEID, A.INSTANCEID, A.INSTANCEITERATION, A.STEPID, "
			+ stepLabelOf("A", false) + " AS STEPLABEL, A.STEPITERATION, A.ENTRYTYPE, A.BRIEFMESSAGE, A.FULLMESSAGE,"
			+ " A.SERVERID, A.AUDITTIMESTAMP, A.AUDITTIMESTAMP AS AUDITTIMESTRING"
			+ " FROM PRA_STEP_ACTIVITY_LOG A WHERE (A.INSTANCEID=? OR A.ROOTINSTANCEID=?)");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		values.add(instanceID);
		andIteration(sql, values, "A.INSTANCEITERATION", instanceIteration);
		andText(sql, values, "A.STEPID", stepID);
		andIteration(sql, values, "A.STEPITERATION", stepIteration);
		sql.append(" ORDER BY A.AUDITTIMESTAMP");
		return getList(sql.toString(), values.toArray());
	}

	/**
	 * The steps an instance ran (STEPID, STEPLABEL), labels of the given deployment of the model (of the latest
	 * deployment that has the step when deployVersion is 0 or less).
	 */
	public BasicList getStepNamesCID(String instanceID, String modelID, int deployVersion) throws SQLException {
		// With no deployment given, labels come from stepLabelOf, that is, the latest deployment
		// that has the step.
		if (deployVersion <= 0)
			return getList("SELECT DISTINCT PS.STEPID, " + stepLabelOf("PS", false)
				+ " AS STEPLABEL FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=? ORDER BY PS.STEPID", instanceID);
		// The first two values fill the label subquery in the select list; the instance id fills
		// the WHERE that follows it.
		return getList("SELECT DISTINCT PS.STEPID, (SELECT MAX(SD.STEPLABEL) FROM WMSTEPDEFINITION SD WHERE SD.PROCESSKEY=?"
			+ " AND SD.DEPLOYMENTVERSION=? AND SD.STEPID=PS.STEPID) AS STEPLABEL FROM PRA_PROCESS_STEP PS"
			+ " WHERE PS.INSTANCEID=? ORDER BY PS.STEPID", modelID, Integer.valueOf(deployVersion), instanceID);
	}

	/**
	 * The steps that the subprocess instances below an instance (same root) ran (STEPID, STEPLABEL), labels of
	 * their own models; the model and deployment of the top instance do not apply to them.
	 */
	public BasicList getStepNamesoFSubprocess(String instanceID, String modelID, int deployVersion) throws SQLException {
		// The instance itself is left out, so only the instances below it count.
		return getList("SELECT DISTINCT PS.STEPID, " + stepLabelOf("PS", false) + " AS STEPLABEL FROM PRA_PROCESS_STEP PS"
			+ " WHERE PS.ROOTINSTANCEID=? AND PS.INSTANCEID<>? ORDER BY PS.STEPID", instanceID, instanceID);
	}

	/** The steps (STEPID, STEPLABEL) that the subprocess instances started by a step of an instance ran. */
	public BasicList getStepIdListInSubprocess(String instanceID, String stepID) throws SQLException {
		// Every child instance started by any iteration of that step counts.
		return getList("SELECT DISTINCT PS.STEPID, " + stepLabelOf("PS", false) + " AS STEPLABEL FROM PRA_PROCESS_STEP PS"
			+ " WHERE PS.INSTANCEID IN (SELECT P.INSTANCEID FROM PRA_PROCESS P WHERE P.PARENTINSTANCEID=? AND P.PARENTSTEPID=?)"
			+ " ORDER BY PS.STEPID", instanceID, stepID);
	}

	/** The fields logged by a step iteration, with the step label; DATEVALUE as a time string. */
	public BasicList getStepCustomData(String instanceID, int iteration, String stepID, int stepIteration) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT " + FIELD_ROW_COLUMNS + ", " + stepLabelOf("F", false)
			+ " AS STEPLABEL FROM PRA_STEP_LOGGED_FIELD F WHERE F.INSTANCEID=?");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		andIteration(sql, values, "F.INSTANCEITERATION", iteration);
		andText(sql, values, "F.STEPID", stepID);
		andIteration(sql, values, "F.STEPITERATION", stepIteration);
		sql.append(" ORDER BY F.AUDITTIMESTAMP, F.DOCUMENTNAME, F.FIELDNAME");
		BasicList bl = getList(sql.toString(), values.toArray());
		// A null locale formats the dates in the default locale.
		dateValuesAsText(bl, null);
		return bl;
	}

	/** The fields logged by a step iteration inside a loop (one loop iteration), with the step label; DATEVALUE as text. */
	public BasicList getStepCustomData(String instanceID, int iteration, String stepID, int stepIteration, int loopIteration)
			throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT " + FIELD_ROW_COLUMNS + ", F.LOOPITERATION, " + stepLabelOf("F", false)
			+ " AS STEPLABEL FROM PRA_STEP_LOOP_LOGGED_FIELD F WHERE F.INSTANCEID=?");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		andIteration(sql, values, "F.INSTANCEITERATION", iteration);
		andText(sql, values, "F.STEPID", stepID);
		andIteration(sql, values, "F.STEPITERATION", stepIteration);
		andIteration(sql, values, "F.LOOPITERATION", loopIteration);
		sql.append(" ORDER BY F.AUDITTIMESTAMP, F.DOCUMENTNAME, F.FIELDNAME");
		BasicList bl = getList(sql.toString(), values.toArray());
		dateValuesAsText(bl, null);
		return bl;
	}

	/**
	 * The fields logged by the steps of an instance, of one document and field when given; with recent "true" only
	 * the latest value of each step's field. In log order, or sorted by the column sortBy (descending when sort is "1").
	 */
	public BasicList getCustomProcessData(String instanceID, String recent, String docName, String fieldName, String sortBy,
			String sort, Locale locale) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT " + FIELD_ROW_COLUMNS + ", " + stepLabelOf("F", false)
			+ " AS STEPLABEL FROM PRA_STEP_LOGGED_FIELD F WHERE F.INSTANCEID=?");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		andText(sql, values, "F.DOCUMENTNAME", docName);
		andText(sql, values, "F.FIELDNAME", fieldName);
		// With recent, only the latest row of each step's document and field is kept, across all
		// iterations of the instance.
		if ("true".equalsIgnoreCase(recent))
			sql.append(" AND F.AUDITTIMESTAMP=(SELECT MAX(F2.AUDITTIMESTAMP) FROM PRA_STEP_LOGGED_FIELD F2"
				+ " WHERE F2.INSTANCEID=F.INSTANCEID AND F2.STEPID=F.STEPID AND F2.DOCUMENTNAME=F.DOCUMENTNAME"
				+ " AND F2.FIELDNAME=F.FIELDNAME)");
		// Log order is by time first, then by step and iterations.
		sql.append(" ORDER BY F.AUDITTIMESTAMP, F.STEPID, F.INSTANCEITERATION, F.STEPITERATION, F.DOCUMENTNAME, F.FIELDNAME");
		BasicList bl = getList(locale, sql.toString(), values.toArray());
		// The dates are text before the sort, so a sort on DATEVALUE sorts that text.
		dateValuesAsText(bl, locale);
		// The list is sorted descending only when sort is "1".
		if (sortBy != null && sortBy.length() > 0)
			bl.sort(sortBy, !"1".equals(sort));
		return bl;
	}

	/** The transitions an instance took (INSTANCEID, SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP, AUDITTIMESTRING), in order. */
	public BasicList getProcessTransitions(String instanceID) throws SQLException {
		return getList("SELECT INSTANCEID, SOURCESTEPID, TARGETSTEPID, AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING"
			+ " FROM PRA_STEP_TRANSITION WHERE INSTANCEID=? ORDER BY AUDITTIMESTAMP", instanceID);
	}

	/** The transitions an instance took, as the two columns SOURCESTEPID and TARGETSTEPID, in order. */
	public BasicList getInstanceTransitionData(String instanceID) throws SQLException {
		return getList("SELECT SOURCESTEPID, TARGETSTEPID FROM PRA_STEP_TRANSITION WHERE INSTANCEID=? ORDER BY AUDITTIMESTAMP",
			instanceID);
	}

	/** The control actions on an instance and on the instances below it (same root), in order. */
	public BasicList getProcessControl(String instanceID, Locale locale) throws SQLException {
		return getList(locale, "SELECT " + ACTION_ROW_COLUMNS + " FROM PRA_PROCESS_ACTION"
			+ " WHERE INSTANCEID=? OR ROOTINSTANCEID=? ORDER BY AUDITTIMESTAMP", instanceID, instanceID);
	}

	/**
	 * The control actions on an instance, of one instance iteration, step and step iteration when given, in order.
	 */
	public BasicList getStepControl(String instanceID, int instanceIteration, String stepID, int stepIteration, Locale locale)
			throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT " + ACTION_ROW_COLUMNS + " FROM PRA_PROCESS_ACTION WHERE INSTANCEID=?");
		List<Object> values = new ArrayList<Object>();
		values.add(instanceID);
		andIteration(sql, values, "INSTANCEITERATION", instanceIteration);
		andText(sql, values, "STEPID", stepID);
		andIteration(sql, values, "STEPITERATION", stepIteration);
		sql.append(" ORDER BY AUDITTIMESTAMP");
		return getList(locale, sql.toString(), values.toArray());
	}

	/**
	 * The steps of the latest deployment of a model with their bounds (ICON_X, ICON_Y, ICON_WIDTH, ICON_HEIGHT):
	 * all of them when nodeID is null or "0", else the steps inside that inline node and the node itself.
	 */
	public BasicList getStepsWithInline(String modelID, String nodeID) throws SQLException {
		// The latest deployment here is the highest one with step rows for the model. modelID
		// fills its one placeholder.
		return getStepsWithInline(modelID, nodeID, "(SELECT MAX(D.DEPLOYMENTVERSION) FROM WMSTEPDEFINITION D WHERE D.PROCESSKEY=?)",
			modelID);
	}

	/** The steps of one deployment of a model with their bounds, inline steps included. */
	public BasicList getStepsWithInline(String modelID, int deployVersion) throws SQLException {
		// deployment is "?", bound to the version. A null node keeps all steps.
		return getStepsWithInline(modelID, null, "?", Integer.valueOf(deployVersion));
	}

	/** As getStepsWithInline(modelID, nodeID), of the given deployment of the model. */
	public BasicList getStepsWithInlineForSpecificVersion(String modelID, String nodeID, int deployVersion) throws SQLException {
		return getStepsWithInline(modelID, nodeID, "?", Integer.valueOf(deployVersion));
	}

	/** The steps with bounds of the deployment that deployment (SQL, one parameter) selects, limited to an inline node. */
	private BasicList getStepsWithInline(String modelID, String nodeID, String deployment, Object deploymentValue)
			throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT " + STEPDEF_BOUNDS_COLUMNS + " FROM WMSTEPDEFINITION"
			+ " WHERE PROCESSKEY=? AND DEPLOYMENTVERSION=" + deployment);
		List<Object> values = new ArrayList<Object>();
		values.add(modelID);
		values.add(deploymentValue);
		// Null or "0" keeps all steps. Otherwise this keeps the node and the steps whose
		// INLINESTEPID is the node.
		if (nodeID != null && !nodeID.equals("0")) {
			sql.append(" AND (INLINESTEPID=? OR STEPID=?)");
			values.add(nodeID);
			values.add(nodeID);
		}
		sql.append(" ORDER BY STEPID");
		return getList(sql.toString(), values.toArray());
	}

	// ---------------------------------------------------------------- process instances as the portal reads them
	// ---------------------------------------------------------------- web-service reads of instances and steps

	/** The latest audit rows of each step instance of one instance, for a deployed model version. */
	private static final String WS_INSTANCE_STEPS_QUERY =
		"SELECT DISTINCT PS.STEPID, PS.STEPITERATION, PS.INSTANCEID, PS.INSTANCEITERATION, "
		+ "PS.AUDITTIMESTAMP AS FIRSTTIME, PS.AUDITTIMESTAMP AS FIRSTTIMESTRING, "
		+ "PS.AUDITTIMESTAMP AS LASTTIME, PS.AUDITTIMESTAMP AS LASTTIMESTRING, "
		+ "PS.STATUS, PS.STATUS AS STATUSDECODE, PS.PIPELINEFLAG, "
		+ "P.PARENTINSTANCEID, P.PARENTINSTANCEITERATION, P.PARENTSTEPID, P.PARENTSTEPITERATION, P.PARENTLOOPITERATION, "
		+ "SD.STEPLABEL, SD.TYPE, SD.INLINESTEPID "
		+ "FROM PRA_PROCESS_STEP PS "
		+ "LEFT OUTER JOIN PRA_PROCESS P ON P.INSTANCEID=PS.INSTANCEID AND P.INSTANCEITERATION=PS.INSTANCEITERATION, "
		+ "WMSTEPDEFINITION SD "
		+ "WHERE PS.INSTANCEID=? AND SD.PROCESSKEY=? AND SD.DEPLOYMENTVERSION=? AND SD.STEPID=PS.STEPID "
		+ "AND PS.AUDITTIMESTAMP=(SELECT MAX(PS2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP PS2 "
		+ "WHERE PS2.INSTANCEID=PS.INSTANCEID AND PS2.INSTANCEITERATION=PS.INSTANCEITERATION "
		+ "AND PS2.STEPID=PS.STEPID AND PS2.STEPITERATION=PS.STEPITERATION) "
		+ "ORDER BY LASTTIME, STATUS";

	/** The first audit row of each step instance of one instance. */
	private static final String WS_STEPS_FIRST_TIME_QUERY =
		"SELECT DISTINCT PS.INSTANCEID, PS.INSTANCEITERATION, PS.STEPID, PS.STEPITERATION, "
		+ "PS.AUDITTIMESTAMP, PS.AUDITTIMESTAMP AS AUDITTIMESTRING "
		+ "FROM PRA_PROCESS_STEP PS WHERE PS.INSTANCEID=? "
		+ "AND PS.AUDITTIMESTAMP=(SELECT MIN(PS2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP PS2 "
		+ "WHERE PS2.INSTANCEID=PS.INSTANCEID AND PS2.INSTANCEITERATION=PS.INSTANCEITERATION "
		+ "AND PS2.STEPID=PS.STEPID AND PS2.STEPITERATION=PS.STEPITERATION) "
		+ "ORDER BY AUDITTIMESTAMP";

	/** The first audit row of each loop iteration of the steps of one instance (loop iteration as text). */
	private static final String WS_STEP_LOOPS_FIRST_TIME_QUERY =
		"SELECT DISTINCT PL.INSTANCEID, PL.INSTANCEITERATION, PL.STEPID, PL.STEPITERATION, "
		+ "CAST(PL.LOOPITERATION AS VARCHAR(64)) AS LOOPITERATION, PL.STATUS, "
		+ "PL.AUDITTIMESTAMP, PL.AUDITTIMESTAMP AS AUDITTIMESTRING "
		+ "FROM PRA_PROCESS_STEP_LOOP PL WHERE PL.INSTANCEID=? "
		+ "AND PL.AUDITTIMESTAMP=(SELECT MIN(PL2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP_LOOP PL2 "
		+ "WHERE PL2.INSTANCEID=PL.INSTANCEID AND PL2.INSTANCEITERATION=PL.INSTANCEITERATION "
		+ "AND PL2.STEPID=PL.STEPID AND PL2.STEPITERATION=PL.STEPITERATION AND PL2.LOOPITERATION=PL.LOOPITERATION) "
		+ "ORDER BY AUDITTIMESTAMP";

	/** The latest audit row of each loop iteration of the steps of one instance (loop iteration as text). */
	private static final String WS_INSTANCE_LOOP_DETAILS_QUERY =
		"SELECT DISTINCT PL.INSTANCEID, PL.INSTANCEITERATION, PL.STEPID, PL.STEPITERATION, "
		+ "CAST(PL.LOOPITERATION AS VARCHAR(64)) AS LOOPITERATION, PL.STATUS, "
		+ "PL.AUDITTIMESTAMP AS FIRSTTIME, PL.AUDITTIMESTAMP AS FIRSTTIMESTRING, "
		+ "PL.AUDITTIMESTAMP AS LASTTIME, PL.AUDITTIMESTAMP AS LASTTIMESTRING "
		+ "FROM PRA_PROCESS_STEP_LOOP PL WHERE PL.INSTANCEID=? "
		+ "AND PL.AUDITTIMESTAMP=(SELECT MAX(PL2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP_LOOP PL2 "
		+ "WHERE PL2.INSTANCEID=PL.INSTANCEID AND PL2.INSTANCEITERATION=PL.INSTANCEITERATION "
		+ "AND PL2.STEPID=PL.STEPID AND PL2.STEPITERATION=PL.STEPITERATION AND PL2.LOOPITERATION=PL.LOOPITERATION) "
		+ "ORDER BY LASTTIME";

	/** The latest audit rows of one step instance, with its definition in a deployed model version. */
	private static final String WS_STEP_DETAIL_QUERY =
		"SELECT PS.STEPID, SD.STEPLABEL, PS.STEPITERATION, PS.STATUS, PS.STATUS AS STATUSDECODE, "
		+ "PS.AUDITTIMESTAMP, PS.AUDITTIMESTAMP AS AUDITTIMESTRING, PS.SERVERID, "
		+ "COALESCE(PS.SYSTEM, 0) AS SYSTEM_, SD.COMPONENT, PS.EXTERNALID, PS.MODELVERSION, PS.CONTEXTID "
		+ "FROM PRA_PROCESS_STEP PS LEFT OUTER JOIN WMSTEPDEFINITION SD "
		+ "ON SD.STEPID=PS.STEPID AND SD.PROCESSKEY=? AND SD.DEPLOYMENTVERSION=? "
		+ "WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.STEPID=? AND PS.STEPITERATION=? "
		+ "AND PS.AUDITTIMESTAMP=(SELECT MAX(PS2.AUDITTIMESTAMP) FROM PRA_PROCESS_STEP PS2 "
		+ "WHERE PS2.INSTANCEID=PS.INSTANCEID AND PS2.INSTANCEITERATION=PS.INSTANCEITERATION "
		+ "AND PS2.STEPID=PS.STEPID AND PS2.STEPITERATION=PS.STEPITERATION) "
		+ "ORDER BY PS.STATUS";

	/** The first audit time of one step instance; no row when the step has none. */
	private static final String WS_STEP_FIRST_TIME_QUERY =
		"SELECT MIN(AUDITTIMESTAMP) AS AUDITTIMESTAMP, MIN(AUDITTIMESTAMP) AS AUDITTIMESTRING "
		+ "FROM PRA_PROCESS_STEP WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=? "
		+ "GROUP BY INSTANCEID";

	/** All audit rows of one step instance, newest first, in the column order of the step history table. */
	private static final String WS_STEP_HISTORY_QUERY =
		"SELECT AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING, STATUS, STATUS AS STATUSDECODE, USERNAME, ROLENAME "
		+ "FROM PRA_PROCESS_STEP WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=? "
		+ "ORDER BY AUDITTIMESTAMP DESC";

	/** The external ids recorded for one step instance, newest first. */
	private static final String WS_CASE_STEP_EXTERNAL_ID_QUERY =
		"SELECT EXTERNALID FROM PRA_PROCESS_STEP "
		+ "WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=? AND EXTERNALID IS NOT NULL "
		+ "ORDER BY AUDITTIMESTAMP DESC";

	/** One page (row numbers from, to; 1-based) of the case instances started by the case steps of an instance. */
	private static final String WS_CASE_EXTERNAL_IDS_QUERY =
		"SELECT EXTERNALID, COMPONENT FROM (SELECT PS.EXTERNALID, SD.COMPONENT, "
		+ "ROW_NUMBER() OVER (ORDER BY MIN(PS.AUDITTIMESTAMP), PS.EXTERNALID) AS ROWNUMBER "
		+ "FROM PRA_PROCESS_STEP PS, PRA_PROCESS_RECENT PR, WMSTEPDEFINITION SD "
		+ "WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.EXTERNALID IS NOT NULL "
		+ "AND PR.INSTANCEID=PS.INSTANCEID AND SD.PROCESSKEY=PR.PROCESSKEY AND SD.MODELVERSION=PR.MODELVERSION "
		+ "AND SD.STEPID=PS.STEPID AND SD.COMPONENT LIKE 'CASEID%' "
		+ "GROUP BY PS.EXTERNALID, SD.COMPONENT) MAIN "
		+ "WHERE ROWNUMBER BETWEEN ? AND ? ORDER BY ROWNUMBER";

	/** The context ids recorded for one step instance. */
	private static final String WS_CONTEXT_ID_FOR_STEP_QUERY =
		"SELECT DISTINCT CONTEXTID FROM PRA_PROCESS_STEP "
		+ "WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=? AND CONTEXTID IS NOT NULL";

	/** The control actions on an instance and its steps, in the column order of the instance control table. */
	private static final String WS_PROCESS_CONTROL_QUERY =
		"SELECT INSTANCEID, INSTANCEITERATION, STEPID AS STEPLABEL, STEPID, STEPITERATION, "
		+ "ACTION, DESCRIPTION AS ACTIONDECODE, USERNAME, SERVERID, AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING "
		+ "FROM PRA_PROCESS_ACTION WHERE ROOTINSTANCEID=? ORDER BY AUDITTIMESTAMP DESC";

	/** The control actions on one step instance, in the column order of the step control table. */
	private static final String WS_STEP_CONTROL_QUERY =
		"SELECT ACTION, DESCRIPTION AS ACTIONDECODE, USERNAME, SERVERID, AUDITTIMESTAMP AS AUDITTIMESTRING, AUDITTIMESTAMP "
		+ "FROM PRA_PROCESS_ACTION "
		+ "WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=? ORDER BY AUDITTIMESTAMP DESC";

	/** The columns of the logged fields that the custom data tables show. */
	private static final String WS_CUSTOM_DATA_COLUMNS =
		"F.INSTANCEID, F.INSTANCEITERATION, F.STEPID, F.STEPITERATION, F.DOCUMENTNAME, F.FIELDALIAS, "
		+ "F.STRINGVALUE, F.NUMBERVALUE, F.DATEVALUE, F.AUDITTIMESTAMP, F.AUDITTIMESTAMP AS AUDITTIMESTRING, F.INPUTFIELD";

	/** The fields logged by the steps of one instance, with the step labels of a deployed model version. */
	private static final String WS_CUSTOM_DATA_QUERY =
		"SELECT " + WS_CUSTOM_DATA_COLUMNS + ", SD.STEPLABEL "
		+ "FROM PRA_STEP_LOGGED_FIELD F LEFT OUTER JOIN WMSTEPDEFINITION SD "
		+ "ON SD.STEPID=F.STEPID AND SD.PROCESSKEY=? AND SD.DEPLOYMENTVERSION=? "
		+ "WHERE F.INSTANCEID=? ORDER BY F.AUDITTIMESTAMP, F.STEPID, F.STEPITERATION";

	/** The fields logged by one step instance. */
	private static final String WS_STEP_CUSTOM_DATA_QUERY =
		"SELECT " + WS_CUSTOM_DATA_COLUMNS + " FROM PRA_STEP_LOGGED_FIELD F "
		+ "WHERE F.INSTANCEID=? AND F.INSTANCEITERATION=? AND F.STEPID=? AND F.STEPITERATION=? "
		+ "ORDER BY F.AUDITTIMESTAMP";

	/** The values of one logged field in each loop iteration of a step instance. */
	private static final String WS_CUSTOM_DATA_LOOP_QUERY =
		"SELECT LOOPITERATION, STRINGVALUE, NUMBERVALUE, DATEVALUE, AUDITTIMESTAMP "
		+ "FROM PRA_STEP_LOOP_LOGGED_FIELD "
		+ "WHERE INSTANCEID=? AND INSTANCEITERATION=? AND STEPID=? AND STEPITERATION=? "
		+ "AND DOCUMENTNAME=? AND FIELDALIAS=? AND INPUTFIELD=? "
		+ "ORDER BY LOOPITERATION, AUDITTIMESTAMP";

	/** The step instances of an instance (latest audit rows) with label, type and inline step id of the model version, and the instance's parent step. */
	public BasicList getWSInstanceSteps(String instanceId, String modelId, int deployVersion, Locale locale) throws SQLException {
		// The values follow the placeholders: the instance, then the model and deployment of the
		// step definitions.
		return getList(WS_INSTANCE_STEPS_QUERY, instanceId, modelId, Integer.valueOf(deployVersion));
	}

	/** The first audit time of each step instance of an instance. */
	public BasicList getWSStepsFirstTime(String instanceId, Locale locale) throws SQLException {
		return getList(WS_STEPS_FIRST_TIME_QUERY, instanceId);
	}

	/** The first audit time of each loop iteration of the steps of an instance. */
	public BasicList getWSStepLoopsFirstTime(String instanceId, Locale locale) throws SQLException {
		return getList(WS_STEP_LOOPS_FIRST_TIME_QUERY, instanceId);
	}

	/** The latest status and time of each loop iteration of the steps of an instance. */
	public BasicList getWSInstanceLoopDetails(String instanceId, Locale locale) throws SQLException {
		return getList(WS_INSTANCE_LOOP_DETAILS_QUERY, instanceId);
	}

	/** The latest audit rows of a step instance with its label and component in the model version. */
	public BasicList getWSStepDetail(String instanceId, int instanceIter, String stepId, int stepIter,
			String modelId, int deployVersion, Locale locale) throws SQLException {
		// The model and deployment come first because the ON clause that holds them precedes the
		// WHERE.
		return getList(WS_STEP_DETAIL_QUERY, modelId, Integer.valueOf(deployVersion), instanceId,
				Integer.valueOf(instanceIter), stepId, Integer.valueOf(stepIter));
	}

	/** The first audit time of a step instance (no row when it has none). */
	public BasicList getWSStepFirstTime(String instanceId, int instanceIter, String stepId, int stepIter, Locale locale)
			throws SQLException {
		return getList(WS_STEP_FIRST_TIME_QUERY, instanceId, Integer.valueOf(instanceIter), stepId, Integer.valueOf(stepIter));
	}

	/** The audit rows of a step instance, newest first: time, time string, status, status text, user, role. */
	public BasicList getWSStepHistory(String instanceId, int instanceIter, String stepId, int stepIter, Locale locale)
			throws SQLException {
		return getList(WS_STEP_HISTORY_QUERY, instanceId, Integer.valueOf(instanceIter), stepId, Integer.valueOf(stepIter));
	}

	/** The external ids (EXTERNALID) recorded for a step instance, newest first. */
	public BasicList getWSCaseStepExternalId(String instanceId, int instanceIter, String stepId, int stepIter, Locale locale)
			throws SQLException {
		return getList(WS_CASE_STEP_EXTERNAL_ID_QUERY, instanceId, Integer.valueOf(instanceIter), stepId,
				Integer.valueOf(stepIter));
	}

	/** Rows startIndex to endIndex (1-based) of the case instances (EXTERNALID) and case components of an instance's case steps. */
	public BasicList getWSCaseExternalIdDetailsByProcessInst(String instanceId, int instanceIter, int startIndex, int endIndex)
			throws SQLException {
		// The row numbers are inclusive and 1-based: 1 and 20 give the first twenty case
		// instances, ordered by their first audit time.
		return getList(WS_CASE_EXTERNAL_IDS_QUERY, instanceId, Integer.valueOf(instanceIter), Integer.valueOf(startIndex),
				Integer.valueOf(endIndex));
	}

	/** The context ids (CONTEXTID) recorded for a step instance. */
	public BasicList getWSContextIdForStepId(String instanceId, int instanceIter, String stepId, int stepIter)
			throws SQLException {
		return getList(WS_CONTEXT_ID_FOR_STEP_QUERY, instanceId, Integer.valueOf(instanceIter), stepId, Integer.valueOf(stepIter));
	}

	/** The control actions on an instance and the steps under it, newest first. */
	public BasicList getWSProcessControl(String instanceId, Locale locale) throws SQLException {
		return getList(WS_PROCESS_CONTROL_QUERY, instanceId);
	}

	/** The control actions on a step instance, newest first. */
	public BasicList getWSStepControl(String instanceId, int instanceIter, String stepId, int stepIter, Locale locale)
			throws SQLException {
		return getList(WS_STEP_CONTROL_QUERY, instanceId, Integer.valueOf(instanceIter), stepId, Integer.valueOf(stepIter));
	}

	/** The fields logged by the steps of an instance with the step labels of the model version; DATEVALUE as a time string. */
	public BasicList getWSCustomData(String instanceId, String modelId, int deployVersion, Locale locale) throws SQLException {
		// The model and deployment of the JOIN come before the instance id.
		return dateValuesAsText(getList(WS_CUSTOM_DATA_QUERY, modelId, Integer.valueOf(deployVersion), instanceId), locale);
	}

	/** The fields logged by a step instance; DATEVALUE as a time string. */
	public BasicList getWSStepCustomData(String instanceId, int instanceIter, String stepId, int stepIter, Locale locale)
			throws SQLException {
		return dateValuesAsText(getList(WS_STEP_CUSTOM_DATA_QUERY, instanceId, Integer.valueOf(instanceIter), stepId,
				Integer.valueOf(stepIter)), locale);
	}

	/** The values of a logged field (by alias) in each loop iteration of a step instance. */
	public BasicList getWSCustomDataLoopIteration(String instanceId, int instanceIter, String stepId, int stepIter,
			String documentName, String fieldAlias, int inputField, Locale locale) throws SQLException {
		return getList(WS_CUSTOM_DATA_LOOP_QUERY, instanceId, Integer.valueOf(instanceIter), stepId, Integer.valueOf(stepIter),
				documentName, fieldAlias, Integer.valueOf(inputField));
	}

	// ---------------------------------------------------------------- process instances: query parts and lists of prepared statements

	/** The latest audit row of each step iteration (PRA_PROCESS_STEP), as a criterion. */
	public static final com.wm.monitor.db.querygeneration.Criterion STEP_STATUS = latestStepRow();

	/**
	 * The subquery is tied to the outer step row through the PROCSTEP_COL_ columns, so it keeps
	 * the row whose time is the latest of its step iteration.
	 */
	private static com.wm.monitor.db.querygeneration.Criterion latestStepRow() {
		com.wm.monitor.db.querygeneration.Table ps2 = new com.wm.monitor.db.querygeneration.Table("PRA_PROCESS_STEP");
		com.wm.monitor.db.querygeneration.Query q = new com.wm.monitor.db.querygeneration.Query();
		q.addSelectFunction("MAX", new com.wm.monitor.db.querygeneration.Column(ps2, "AUDITTIMESTAMP"));
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "INSTANCEID"), "=", PROCSTEP_COL_IID);
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "INSTANCEITERATION"), "=", PROCSTEP_COL_IITER);
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "STEPID"), "=", PROCSTEP_COL_STEPID);
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "STEPITERATION"), "=", PROCSTEP_COL_STEPITER);
		// The outer audit time must equal that maximum, so two rows with the same latest time both
		// pass.
		return new com.wm.monitor.db.querygeneration.Criterion(PROCSTEP_COL_AUDTIME, "=", q);
	}

	/** The tables the logged field values (custom data) are kept in. */
	public static List<com.wm.monitor.db.querygeneration.Table> getCustomDataTables() {
		List<com.wm.monitor.db.querygeneration.Table> tables = new ArrayList<com.wm.monitor.db.querygeneration.Table>();
		tables.add(TBL_PROCDATA);
		return tables;
	}

	/** The rows a prepared statement gives, at most maxRows of them (all when maxRows is 0 or less). */
	public BasicList getList(PreparedStatement ps, ListInfo li, int maxRows, Locale locale) throws SQLException {
		// setMaxRows limits the rows the statement returns. With 0 or less it is not called, and
		// any earlier limit on ps stays in place.
		if (maxRows > 0)
			ps.setMaxRows(maxRows);
		return new BasicList(ps.executeQuery(), li, locale);
	}

	/** The rows a query gives; with release, a connection held for a transaction is given back too. */
	public BasicList getList(String sql, boolean release) throws SQLException {
		BasicList bl = getList(sql);
		// The connection is released only after the rows have been read into the list.
		if (release)
			releaseConnection();
		return bl;
	}

	// ---------------------------------------------------------------- process instances of the newer layer (com.wm.imonitor)

	/** The latest audit row of each step iteration (PRA_PROCESS_STEP), as a criterion. */
	public static final com.wm.monitor.db.querygeneration.Criterion STEP_INSTANCE_STATUS = latestStepRow();

	/** The first audit row of each step iteration (PRA_PROCESS_STEP), as a criterion. */
	public static final com.wm.monitor.db.querygeneration.Criterion STEP_MIN_TIME = firstStepRow();

	/** The latest audit row of each process instance (PRA_PROCESS), as a criterion. */
	public static final com.wm.monitor.db.querygeneration.Criterion PROC_INSTANCE_SUBQUERY = latestProcessRow();

	/**
	 * This uses the same correlation as latestStepRow, but with MIN, to pick the first audit row
	 * of each step iteration.
	 */
	private static com.wm.monitor.db.querygeneration.Criterion firstStepRow() {
		com.wm.monitor.db.querygeneration.Table ps2 = new com.wm.monitor.db.querygeneration.Table("PRA_PROCESS_STEP");
		com.wm.monitor.db.querygeneration.Query q = new com.wm.monitor.db.querygeneration.Query();
		q.addSelectFunction("MIN", new com.wm.monitor.db.querygeneration.Column(ps2, "AUDITTIMESTAMP"));
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "INSTANCEID"), "=", PROCSTEP_COL_IID);
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "INSTANCEITERATION"), "=", PROCSTEP_COL_IITER);
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "STEPID"), "=", PROCSTEP_COL_STEPID);
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(ps2, "STEPITERATION"), "=", PROCSTEP_COL_STEPITER);
		return new com.wm.monitor.db.querygeneration.Criterion(PROCSTEP_COL_AUDTIME, "=", q);
	}

	/**
	 * The correlation is on INSTANCEID alone, so the latest row is that of the instance over all
	 * its iterations.
	 */
	private static com.wm.monitor.db.querygeneration.Criterion latestProcessRow() {
		com.wm.monitor.db.querygeneration.Table p2 = new com.wm.monitor.db.querygeneration.Table("PRA_PROCESS");
		com.wm.monitor.db.querygeneration.Query q = new com.wm.monitor.db.querygeneration.Query();
		q.addSelectFunction("MAX", new com.wm.monitor.db.querygeneration.Column(p2, "AUDITTIMESTAMP"));
		q.addWhereCriterion(new com.wm.monitor.db.querygeneration.Column(p2, "INSTANCEID"), "=", PROC_COL_IID);
		return new com.wm.monitor.db.querygeneration.Criterion(PROC_COL_AUDTIME, "=", q);
	}

	/**
	 * The subprocess instances started by the call activity and subprocess steps (TYPE 14 or 13 in
	 * the instance's model version) of an instance, one row per child, parent step iteration and
	 * loop iteration: PROCESSKEY, PROCESSLABEL, INSTANCEID, PARENTINSTANCEITERATION,
	 * PARENTLOOPITERATION, DEPLOYMENTVERSION (latest of the child's model version), STEPID,
	 * STEPITERATION, TYPE; by step, step iteration, loop iteration descending.
	 */
	public BasicList getSubprocessInstanceInfoiPE(String instanceID) throws SQLException {
		// PARENTSTEPITERATION is text, so the step iteration is cast before the comparison. The
		// step type comes from the parent's model version through its recent row. DISTINCT removes
		// rows repeated by several recent rows of the parent.
		return getList("SELECT DISTINCT p.PROCESSKEY, d.PROCESSLABEL, p.INSTANCEID, p.PARENTINSTANCEITERATION,"
				+ " p.PARENTLOOPITERATION, d.DEPLOYMENTVERSION, s.STEPID, s.STEPITERATION, sd.TYPE"
				+ " FROM PRA_PROCESS p, PRA_PROCESS_STEP s, WMPROCESSDEFINITION d, PRA_PROCESS_RECENT r, WMSTEPDEFINITION sd"
				+ " WHERE s.INSTANCEID = ? AND p.PARENTINSTANCEID = s.INSTANCEID AND p.PARENTSTEPID = s.STEPID"
				+ " AND p.PARENTSTEPITERATION = CAST(s.STEPITERATION AS VARCHAR(64))"
				+ " AND d.PROCESSKEY = p.PROCESSKEY AND d.MODELVERSION = p.MODELVERSION"
				+ " AND d.DEPLOYMENTVERSION = (SELECT MAX(d2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION d2"
				+ " WHERE d2.PROCESSKEY = p.PROCESSKEY AND d2.MODELVERSION = p.MODELVERSION)"
				+ " AND r.INSTANCEID = s.INSTANCEID AND sd.PROCESSKEY = r.PROCESSKEY AND sd.MODELVERSION = r.MODELVERSION"
				+ " AND sd.STEPID = s.STEPID AND sd.TYPE IN (13, 14)"
				+ " ORDER BY s.STEPID, s.STEPITERATION, p.PARENTLOOPITERATION DESC", instanceID);
	}

	// ---------------------------------------------------------------- instance control: what a resubmission reads

	/** The columns of a step audit row that a resubmission reads (alias PS). */
	private static final String RESUBMIT_STEP_COLUMNS = "SELECT PS.INSTANCEID, PS.INSTANCEITERATION, PS.STEPID, PS.STEPITERATION,"
		+ " PS.STATUS, PS.SERVERID, PS.PIPELINE, PS.AUDITTIMESTAMP FROM PRA_PROCESS_STEP PS";

	/** The latest audit row of its step iteration (alias PS). */
	private static final String LATEST_OF_STEP_ITERATION = " AND PS.AUDITTIMESTAMP=(SELECT MAX(PS2.AUDITTIMESTAMP)"
		+ " FROM PRA_PROCESS_STEP PS2 WHERE PS2.INSTANCEID=PS.INSTANCEID AND PS2.INSTANCEITERATION=PS.INSTANCEITERATION"
		+ " AND PS2.STEPID=PS.STEPID AND PS2.STEPITERATION=PS.STEPITERATION)";

	/** The latest iteration of an instance first: INSTANCEITERATION, PROCESSKEY, MODELVERSION. */
	public BasicList getInstanceInfoForResubmit(String instanceID) throws SQLException {
		return getList("SELECT INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION FROM PRA_PROCESS_RECENT"
			+ " WHERE INSTANCEID=? ORDER BY INSTANCEITERATION DESC", instanceID);
	}

	/**
	 * The latest audit row of the highest iteration of each step of an instance iteration, oldest first:
	 * STEPID, STEPITERATION, STATUS, AUDITTIMESTAMP.
	 */
	public BasicList getAllInstanceStepsMaxStepIter(String instanceID, int instanceIteration) throws SQLException {
		// Within each step, the highest step iteration is taken, then its latest audit row.
		return getList(RESUBMIT_STEP_COLUMNS + " WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=?"
			+ " AND PS.STEPITERATION=(SELECT MAX(PS3.STEPITERATION) FROM PRA_PROCESS_STEP PS3 WHERE PS3.INSTANCEID=PS.INSTANCEID"
			+ " AND PS3.INSTANCEITERATION=PS.INSTANCEITERATION AND PS3.STEPID=PS.STEPID)" + LATEST_OF_STEP_ITERATION
			+ " ORDER BY PS.AUDITTIMESTAMP, PS.STEPID", instanceID, Integer.valueOf(instanceIteration));
	}

	/** The failed steps (latest row failed) of an instance iteration, the earliest failure first. */
	public BasicList getFailedStepsInternal(String instanceID, int instanceIteration) throws SQLException {
		return getList(RESUBMIT_STEP_COLUMNS + " WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.STATUS=4"
			+ LATEST_OF_STEP_ITERATION + " ORDER BY PS.AUDITTIMESTAMP, PS.STEPID", instanceID, Integer.valueOf(instanceIteration));
	}

	/**
	 * The failed steps (latest row failed) of the latest iteration of the instances of a model (all models when
	 * none is given) whose label holds the name and whose latest audit time is in the range, at most maxRows
	 * (0: all): PROCESSKEY, PROCESSLABEL, INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, SERVERID,
	 * AUDITTIMESTAMP. Sorted by sortColumn (one of these columns; descending unless sortAscending is "true"),
	 * else the newest failure first.
	 */
	public BasicList getFailedSteps(String modelID, String nameInput, Range range, int maxRows, String sortColumn,
			String sortAscending) throws SQLException {
		// Joining on the iteration keeps only step rows whose instance iteration has a row in
		// PRA_PROCESS_RECENT. The LEFT JOIN keeps failures without a model definition, with a null
		// label.
		StringBuilder sql = new StringBuilder("SELECT R.PROCESSKEY, D.PROCESSLABEL, PS.INSTANCEID, PS.INSTANCEITERATION,"
			+ " PS.STEPID, PS.STEPITERATION, PS.SERVERID, PS.AUDITTIMESTAMP FROM PRA_PROCESS_STEP PS"
			+ " JOIN PRA_PROCESS_RECENT R ON R.INSTANCEID=PS.INSTANCEID AND R.INSTANCEITERATION=PS.INSTANCEITERATION"
			+ " LEFT JOIN WMPROCESSDEFINITION D ON D.PROCESSKEY=R.PROCESSKEY AND D.MODELVERSION=R.MODELVERSION"
			+ " AND D.DEPLOYMENTVERSION=(SELECT MAX(D2.DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION D2"
			+ " WHERE D2.PROCESSKEY=R.PROCESSKEY AND D2.MODELVERSION=R.MODELVERSION)"
			+ " WHERE PS.STATUS=4" + LATEST_OF_STEP_ITERATION);
		List<Object> values = new ArrayList<Object>();
		andText(sql, values, "R.PROCESSKEY", modelID);
		if (!isEmpty(nameInput)) {
			// Rows without a label never match a name.
			sql.append(" AND UPPER(D.PROCESSLABEL) LIKE ?");
			values.add(likeValue(nameInput));
		}
		if (range != null) {
			// The range bounds are inclusive and apply to the instance's latest audit time, not
			// the step's.
			sql.append(" AND R.AUDITTIMESTAMP BETWEEN ? AND ?");
			values.add(range.getBegin().getValue());
			values.add(range.getEnd().getValue());
		}
		List<String> columns = Arrays.asList("PROCESSKEY", "PROCESSLABEL", "INSTANCEID", "INSTANCEITERATION", "STEPID",
			"STEPITERATION", "SERVERID", "AUDITTIMESTAMP");
		// The column is pasted into the SQL text only when it is one of the selected names;
		// unqualified, it refers to the select list. The sort is descending unless sortAscending
		// is "true".
		if (sortColumn != null && columns.contains(sortColumn.trim().toUpperCase(Locale.ROOT)))
			sql.append(" ORDER BY ").append(sortColumn.trim().toUpperCase(Locale.ROOT))
				.append("true".equalsIgnoreCase(sortAscending) ? " ASC" : " DESC");
		else
			sql.append(" ORDER BY PS.AUDITTIMESTAMP DESC");
		return getList(sql.toString(), values, maxRows, null);
	}

	/** The audit rows of a step iteration that stored a pipeline, the first one (the pipeline the step started with) first. */
	public BasicList getStepInfoForResubmit(String instanceID, int instanceIteration, String stepID, int stepIteration)
			throws SQLException {
		// Ordered by time, then by status, so the first row holds the first pipeline that was
		// stored.
		return getList(RESUBMIT_STEP_COLUMNS + " WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.STEPID=?"
			+ " AND PS.STEPITERATION=? AND PS.PIPELINE IS NOT NULL ORDER BY PS.AUDITTIMESTAMP, PS.STATUS",
			instanceID, Integer.valueOf(instanceIteration), stepID, Integer.valueOf(stepIteration));
	}

	/** The failed audit rows of a step iteration (with the pipeline stored at the failure, if any), the latest first. */
	public BasicList getFailedStepInfoForResubmit(String instanceID, int instanceIteration, String stepID, int stepIteration)
			throws SQLException {
		return getList(RESUBMIT_STEP_COLUMNS + " WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.STEPID=?"
			+ " AND PS.STEPITERATION=? AND PS.STATUS=4 ORDER BY PS.AUDITTIMESTAMP DESC",
			instanceID, Integer.valueOf(instanceIteration), stepID, Integer.valueOf(stepIteration));
	}

	/**
	 * The audit rows of a step from a step iteration on that stored a pipeline, the latest first: the pipeline
	 * the step was given last, closest to a later failure.
	 */
	public BasicList getStepInfoForResubmitClosest(String instanceID, int instanceIteration, String stepID, int stepIteration)
			throws SQLException {
		// >= also takes later iterations of the step, so the latest stored pipeline of any of them
		// comes first.
		return getList(RESUBMIT_STEP_COLUMNS + " WHERE PS.INSTANCEID=? AND PS.INSTANCEITERATION=? AND PS.STEPID=?"
			+ " AND PS.STEPITERATION>=? AND PS.PIPELINE IS NOT NULL ORDER BY PS.AUDITTIMESTAMP DESC",
			instanceID, Integer.valueOf(instanceIteration), stepID, Integer.valueOf(stepIteration));
	}

	/** The rows a query gives, at most maxRows (0: all). */
	public BasicList getList(String sql, int maxRows) throws SQLException {
		// An empty value list, as the query has no placeholders.
		return getList(sql, new ArrayList<Object>(), maxRows, null);
	}
}
