package com.wm.monitor.db;

import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.Range;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Class: ReportAccess.java
 * Package: com.wm.monitor.db.ReportAccess
 * The process reports on the data mart (schema/Reporting.sql, functional alias ProcessAudit) that
 * pub.monitor.reporting.processDataMart loads: the models, steps, users and roles of its
 * dimensions; the instances of a model and the steps of an instance iteration (the accumulating
 * facts); the summaries of models, steps, users and roles period by period (the day aggregates).
 *
 * Rules of the reports:
 * - Dates: a range (MonitorUtil.createDateRangeString) overrides fromDate and toDate; a bound of 0
 *   or less leaves that side open; the days (UTC) of both bounds are in.
 * - The days are counted by period (the aggregation, AGGREGATE_* of ReportingConstants); a summary
 *   has a row for each period with data. SUCCESSRATE is completed * 100 / (completed + failed),
 *   rounded (none when nothing completed or failed); the durations (milliseconds) are those of the
 *   completions, AVGDURATION their sum / completed. The data mart keeps no cancel, suspend or
 *   resume milestones: CANCELED, SUSPENDED and RESUMED stay empty.
 * - A list of ids (InList) that is null or empty does not filter.
 */
public class ReportAccess extends AccessBase implements ReportingConstants {

	/**
	 * MODEL_TYPE_DESC is a NULL placeholder that typeTexts fills from MODEL_TYPE. A deployment at
	 * 90,000,000 ms gives DEPL_DATE_RID 1 and DEPL_TIME_RID 3600. The LEFT JOIN keeps a model
	 * without a user, with a null MODEL_USER_NAME.
	 */
	private static final String MODELS = "SELECT m.MODEL_RID, m.PROCESS_KEY, m.MODEL_VERSION, m.MODEL_NAME, m.MODEL_DESC, m.MODEL_TYPE,"
		+ " CAST(NULL AS VARCHAR(255)) MODEL_TYPE_DESC, m.MODEL_USER_RID, u.USER_NAME MODEL_USER_NAME,"
		+ " CAST(m.DEPL_EPOCH / " + DAY_MILLIS + " AS INTEGER) DEPL_DATE_RID, CAST(MOD(m.DEPL_EPOCH, " + DAY_MILLIS + ") / 1000 AS INTEGER) DEPL_TIME_RID,"
		+ " m.DEPL_EPOCH, m.DEPL_EPOCH DEPL_EPOCH_STRING, m.STEP_QTY, m.WF_STEP_QTY, m.AUTO_STEP_QTY, m.LOGC_SRVR_QTY"
		+ " FROM RPT_MODEL_DIM m LEFT JOIN RPT_USER_DIM u ON u.USER_RID = m.MODEL_USER_RID";
	/**
	 * STEP_TYPE_DESC is a NULL placeholder that typeTexts fills. STEP_RID orders the steps that
	 * share a step id.
	 */
	private static final String STEPS = "SELECT s.STEP_RID, s.MODEL_RID, m.PROCESS_KEY, m.MODEL_NAME, s.STEP_ID, s.STEP_NAME, s.STEP_DESC,"
		+ " s.STEP_TYPE, CAST(NULL AS VARCHAR(255)) STEP_TYPE_DESC, s.LOGC_SRVR, s.COMPONENT FROM RPT_STEP_DIM s, RPT_MODEL_DIM m"
		+ " WHERE m.MODEL_RID = s.MODEL_RID AND s.MODEL_RID = ? ORDER BY s.STEP_ID, s.STEP_RID";
	/**
	 * The LEFT JOINs keep a step iteration whose model or step dimension row is missing. Its name
	 * then falls back to the step id.
	 */
	private static final String INSTANCE_STEPS = "SELECT m.MODEL_NAME, f.MODEL_RID, f.INST_ID, f.INST_ITER, f.CUSTOM_ID,"
		+ " f.INST_AUTO_STEP_INST_QTY, f.INST_WF_STEP_INST_QTY, f.INST_STEP_INST_QTY, COALESCE(d.STEP_NAME, s.STEP_ID) STEP_NAME,"
		+ " s.STEP_ITER, d.STEP_TYPE, CAST(NULL AS VARCHAR(255)) STEP_TYPE_DESC, s.STEP_PHYS_SRVR, s.STEP_COMP_DUR, s.STEP_FAIL_DUR,"
		+ " s.STATUS STATUSDECODE, s.START_EPOCH STEP_START_STRING FROM RPT_INST_ACCUM_FACT f"
		+ " JOIN RPT_STEP_ACCUM_FACT s ON s.INST_ID = f.INST_ID AND s.INST_ITER = f.INST_ITER"
		+ " LEFT JOIN RPT_MODEL_DIM m ON m.MODEL_RID = f.MODEL_RID LEFT JOIN RPT_STEP_DIM d ON d.STEP_RID = s.STEP_RID"
		+ " WHERE f.INST_ID = ? AND f.INST_ITER = ? ORDER BY s.START_EPOCH, s.STEP_ID, s.STEP_ITER";
	/** The columns of an instance list; ws.monitor.report takes them by position. */
	private static final String INSTANCES = "SELECT f.MODEL_RID, f.INST_ID, f.INST_ITER, f.PARENT_INST_ID, f.PARENT_INST_ITER, f.CUSTOM_ID,"
		+ " f.COMP_DUR, f.FAIL_DUR, f.START_EPOCH, f.COMP_EPOCH, f.FAIL_EPOCH";
	/**
	 * Appended after INSTANCES, so the positions of those columns stay the same for callers that
	 * read by position.
	 */
	private static final String INSTANCE_TEXTS = ", f.STATUS STATUSDECODE, f.START_EPOCH START_STRING, f.COMP_EPOCH COMP_STRING,"
		+ " f.FAIL_EPOCH FAIL_STRING";
	/** The day aggregates of steps (alias a) summed over what the grouping leaves out. */
	private static final String STEP_DAY_SUMS = " a.DATE_RID, SUM(a.STARTED), SUM(a.COMPLETED), SUM(a.FAILED), MIN(a.MIN_DUR), MAX(a.MAX_DUR),"
		+ " SUM(a.SUM_DUR) FROM RPT_STEP_DAY_AGG a";

	public ReportAccess() {
		super("ProcessAudit");
	}

	/**
	 * The model (its latest deployment) of a model RID, with its type text in the locale; DEPL_DATE_RID
	 * and DEPL_TIME_RID are the day and the second of that day (UTC) of the deployment.
	 */
	public BasicList getModelDetail(int modelID, Locale locale) throws SQLException {
		return typeTexts(getList(MODELS + " WHERE m.MODEL_RID = ?", Integer.valueOf(modelID)), false, locale);
	}

	/** The steps of a model, in the order they were loaded, with their type texts in the locale. */
	public BasicList getStepDetail(int modelID, Locale locale) throws SQLException {
		return typeTexts(getList(STEPS, Integer.valueOf(modelID)), true, locale);
	}

	/** The models of the list, by name. */
	public BasicList getModelSummary(InList models, Locale locale) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// WHERE 1 = 1 lets every in() fragment begin with AND, whether or not it adds a condition.
		String sql = MODELS + " WHERE 1 = 1" + in("m.MODEL_RID", models, values) + " ORDER BY m.MODEL_NAME, m.DEPL_EPOCH";
		return typeTexts(getList(sql, values.toArray()), false, locale);
	}

	/** MODEL_RID, MODEL_NAME and DEPL_EPOCH_STRING (the deployment time) of every model, by name. */
	public BasicList getModelList() throws SQLException {
		return getList("SELECT MODEL_RID, MODEL_NAME, DEPL_EPOCH DEPL_EPOCH_STRING FROM RPT_MODEL_DIM ORDER BY MODEL_NAME, DEPL_EPOCH");
	}

	/** STEP_RID, STEP_NAME and MODEL_RID of the steps of the models, by name. */
	public BasicList getStepList(InList models) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		return getList("SELECT s.STEP_RID, s.STEP_NAME, s.MODEL_RID FROM RPT_STEP_DIM s WHERE 1 = 1" + in("s.MODEL_RID", models, values)
				+ " ORDER BY s.STEP_NAME, s.STEP_RID", values.toArray());
	}

	public BasicList getUserList() throws SQLException {
		return getList("SELECT USER_RID, USER_NAME FROM RPT_USER_DIM ORDER BY USER_NAME");
	}

	public BasicList getRoleList() throws SQLException {
		return getList("SELECT ROLE_RID, ROLE_NAME FROM RPT_ROLE_DIM ORDER BY ROLE_NAME");
	}

	/** The step iterations of an instance iteration, in the order they started, each with the instance's columns. */
	public BasicList getInstanceStepDetail(String instanceID, int iteration, Locale locale) throws SQLException {
		return typeTexts(getList(INSTANCE_STEPS, instanceID, Integer.valueOf(iteration)), true, locale);
	}

	/**
	 * The instance iterations of a model that reached a milestone in the dates and in one period
	 * (aggId, its time id; 0 or less for all periods): status STATUS_STARTED, STATUS_COMPLETED or
	 * STATUS_FAILED takes that milestone, another any of them. With the status text and times.
	 */
	public BasicList getInstanceList(int modelID, int status, int aggregation, int aggId, Long fromDate, Long toDate, String range,
			Locale locale) throws SQLException {
		return instances(INSTANCES + INSTANCE_TEXTS, modelID, status, aggregation, aggId, fromDate, toDate, range);
	}

	/** The instances of getInstanceList, with the columns the portal takes only. */
	public BasicList getWSInstanceList(int modelID, int status, int aggregation, int aggId, Long fromDate, Long toDate, String range,
			Locale locale) throws SQLException {
		return instances(INSTANCES, modelID, status, aggregation, aggId, fromDate, toDate, range);
	}

	/** The periods (INSTANCE_PERIOD_COLUMNS) of the instances of each model of the list. */
	public HashMap<ReportModel, BasicList> getInstanceSummarySet(InList models, int aggregation, Long fromDate, Long toDate, String range,
			Locale locale) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		BasicList rows = getList("SELECT m.MODEL_RID, m.MODEL_NAME, m.STEP_QTY FROM RPT_MODEL_DIM m WHERE 1 = 1"
				+ in("m.MODEL_RID", models, values), values.toArray());
		// The model query is done. The list is emptied so the day query binds only its own values,
		// which in() and days() append left to right as the string is built.
		values.clear();
		String sql = "SELECT a.MODEL_RID, a.DATE_RID, a.STARTED, a.COMPLETED, a.FAILED, a.RESUBMITTED, a.MIN_DUR, a.MAX_DUR, a.SUM_DUR"
				+ " FROM RPT_INST_DAY_AGG a WHERE 1 = 1" + in("a.MODEL_RID", models, values) + days(fromDate, toDate, range, values)
				+ " ORDER BY a.MODEL_RID, a.DATE_RID";
		// Keyed by MODEL_RID alone. The lookup below finds a group only when both queries give the
		// RID as the same Java type, since list equality compares the values with equals.
		Map<List<Object>, BasicList> periods = periods(getList(sql, values.toArray()), 1, true, aggregation, locale);
		HashMap<ReportModel, BasicList> map = new HashMap<ReportModel, BasicList>();
		while (rows.next()) {
			Object[] r = rows.getRow();
			BasicList bl = periods.get(Arrays.asList(r[0]));
			// A model with no day rows in the dates still gets an empty list with the period
			// columns.
			map.put(new ReportModel(intOf(r[0]), (String) r[1], intOf(r[2])), bl != null ? bl : new BasicList(INSTANCE_PERIOD_COLUMNS, null, locale));
		}
		return map;
	}

	/** The periods (STEP_PERIOD_COLUMNS) of each step of a model, over all users and roles. */
	public HashMap<ReportStep, BasicList> getStepSummarySet(int modelID, int aggregation, Long fromDate, Long toDate, String range,
			Locale locale) throws SQLException {
		Integer model = Integer.valueOf(modelID);
		BasicList rows = getList("SELECT s.STEP_RID, s.STEP_NAME, s.MODEL_RID, m.MODEL_NAME, s.STEP_TYPE FROM RPT_STEP_DIM s, RPT_MODEL_DIM m"
				+ " WHERE m.MODEL_RID = s.MODEL_RID AND s.MODEL_RID = ?", model);
		List<Object> values = new ArrayList<Object>();
		values.add(model);
		// The model id is bound first, and days() appends its day bounds after it, matching the
		// placeholder order.
		String sql = "SELECT a.STEP_RID," + STEP_DAY_SUMS + " WHERE a.MODEL_RID = ?" + days(fromDate, toDate, range, values)
				+ " GROUP BY a.STEP_RID, a.DATE_RID ORDER BY a.STEP_RID, a.DATE_RID";
		Map<List<Object>, BasicList> periods = periods(getList(sql, values.toArray()), 1, false, aggregation, locale);
		HashMap<ReportStep, BasicList> map = new HashMap<ReportStep, BasicList>();
		while (rows.next()) {
			Object[] r = rows.getRow();
			BasicList bl = periods.get(Arrays.asList(r[0]));
			// intOf turns a null type into 0, so the text is left null there rather than looked up
			// for 0.
			ReportStep step = new ReportStep(intOf(r[0]), (String) r[1], intOf(r[2]), (String) r[3], intOf(r[4]),
					r[4] == null ? null : ReportingUtil.getStepTypeDesc(intOf(r[4]), locale));
			map.put(step, bl != null ? bl : new BasicList(STEP_PERIOD_COLUMNS, null, locale));
		}
		return map;
	}

	/**
	 * What each user did in each step of the models: one list per user, model and step with data
	 * (USER_ROLE_COLUMNS, no role, then STEP_PERIOD_COLUMNS per period), by user, model and step name.
	 */
	public Vector<BasicList> getUserSummarySet(InList models, int aggregation, Long fromDate, Long toDate, String range, InList steps,
			InList users, InList roles, Locale locale) throws SQLException {
		return userRoleSummary("a.USER_RID, w.USER_NAME, CAST(NULL AS INTEGER) ROLE_RID, CAST(NULL AS VARCHAR(255)) ROLE_NAME,",
				" JOIN RPT_USER_DIM w ON w.USER_RID = a.USER_RID", "w.USER_NAME, a.USER_RID", models, aggregation, fromDate, toDate, range,
				steps, users, roles, locale);
	}

	/** What each role did in each step of the models: as getUserSummarySet, by role instead of user. */
	public Vector<BasicList> getRoleSummarySet(InList models, int aggregation, Long fromDate, Long toDate, String range, InList steps,
			InList users, InList roles, Locale locale) throws SQLException {
		return userRoleSummary("CAST(NULL AS INTEGER) USER_RID, CAST(NULL AS VARCHAR(255)) USER_NAME, a.ROLE_RID, w.ROLE_NAME,",
				" JOIN RPT_ROLE_DIM w ON w.ROLE_RID = a.ROLE_RID", "w.ROLE_NAME, a.ROLE_RID", models, aggregation, fromDate, toDate, range,
				steps, users, roles, locale);
	}

	private Vector<BasicList> userRoleSummary(String who, String dim, String group, InList models, int aggregation, Long fromDate,
			Long toDate, String range, InList steps, InList users, InList roles, Locale locale) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// The who columns, the step and the model are the eight USER_ROLE_COLUMNS in their order,
		// so periods can copy them in front of each period. The ORDER BY keeps each user or role,
		// model and step together with its days in order, as periods requires.
		String sql = "SELECT " + who + " a.STEP_RID, s.STEP_NAME, a.MODEL_RID, m.MODEL_NAME," + STEP_DAY_SUMS + dim
				+ " JOIN RPT_STEP_DIM s ON s.STEP_RID = a.STEP_RID JOIN RPT_MODEL_DIM m ON m.MODEL_RID = a.MODEL_RID WHERE 1 = 1"
				+ in("a.MODEL_RID", models, values) + in("a.STEP_RID", steps, values) + in("a.USER_RID", users, values)
				+ in("a.ROLE_RID", roles, values) + days(fromDate, toDate, range, values)
				+ " GROUP BY " + group + ", a.STEP_RID, s.STEP_NAME, a.MODEL_RID, m.MODEL_NAME, a.DATE_RID"
				+ " ORDER BY " + group + ", m.MODEL_NAME, a.MODEL_RID, s.STEP_NAME, a.STEP_RID, a.DATE_RID";
		BasicList rows = getList(sql, values.toArray());
		// The LinkedHashMap keeps the groups in query order, so the Vector comes sorted by who,
		// model name and step name.
		return new Vector<BasicList>(periods(rows, USER_ROLE_COLUMNS.length, false, aggregation, locale).values());
	}

	private BasicList instances(String columns, int modelID, int status, int aggregation, int aggId, Long fromDate, Long toDate,
			String range) throws SQLException {
		Integer[] days = days(fromDate, toDate, range);
		if (aggId > 0) {
			// aggId narrows the report days to that one period. The period runs from its first day
			// up to, but not including, the first day of the next one.
			int first = ReportingUtil.getFirstDateId(aggId, aggregation), end = ReportingUtil.getFirstDateId(aggId + 1, aggregation);
			days[0] = Integer.valueOf(days[0] == null ? first : Math.max(days[0].intValue(), first));
			days[1] = Integer.valueOf(days[1] == null ? end : Math.min(days[1].intValue(), end));
		}
		// The day bounds go back to epoch milliseconds to compare with the milestone times. The
		// product is computed as a long because DAY_MILLIS is a long.
		Long from = days[0] == null ? null : Long.valueOf(days[0].intValue() * DAY_MILLIS);
		Long to = days[1] == null ? null : Long.valueOf(days[1].intValue() * DAY_MILLIS);
		List<Object> values = new ArrayList<Object>();
		values.add(Integer.valueOf(modelID));
		String when;
		// A status that is none of the three matches an iteration that reached any milestone in
		// the dates. Each reached() appends its own bounds in the order of the OR.
		if (status == STATUS_STARTED)
			when = reached("f.START_EPOCH", from, to, values);
		else if (status == STATUS_COMPLETED)
			when = reached("f.COMP_EPOCH", from, to, values);
		else if (status == STATUS_FAILED)
			when = reached("f.FAIL_EPOCH", from, to, values);
		else
			when = "(" + reached("f.START_EPOCH", from, to, values) + " OR " + reached("f.COMP_EPOCH", from, to, values) + " OR "
					+ reached("f.FAIL_EPOCH", from, to, values) + ")";
		return getList(columns + " FROM RPT_INST_ACCUM_FACT f WHERE f.MODEL_RID = ? AND " + when + " ORDER BY f.START_EPOCH, f.INST_ID,"
				+ " f.INST_ITER", values.toArray());
	}

	/** A milestone time reached in [from, to), either open when null. */
	private static String reached(String column, Long from, Long to, List<Object> values) {
		// A null milestone never matches, even when both bounds are open.
		StringBuilder sb = new StringBuilder("(").append(column).append(" IS NOT NULL");
		if (from != null) {
			sb.append(" AND ").append(column).append(" >= ?");
			values.add(from);
		}
		if (to != null) {
			sb.append(" AND ").append(column).append(" < ?");
			values.add(to);
		}
		return sb.append(")").toString();
	}

	/** The first day of the report and the day after its last (date RIDs), null where open. */
	private static Integer[] days(Long fromDate, Long toDate, String range) {
		// Null, or 0 or less, leaves that side open. A non-empty range replaces both bounds.
		long from = fromDate == null ? 0 : fromDate.longValue(), to = toDate == null ? 0 : toDate.longValue();
		if (range != null && range.length() != 0) {
			Range r = MonitorUtil.createDateRangeString(range);
			from = ((Long) r.getBegin().getValue()).longValue();
			to = ((Long) r.getEnd().getValue()).longValue();
		}
		// The end is the day after the last, used as an exclusive bound. A to of 200,000,000 ms
		// falls on day 2 and gives 3, which keeps all of day 2.
		return new Integer[] { from > 0 ? Integer.valueOf((int) (from / DAY_MILLIS)) : null,
				to > 0 ? Integer.valueOf((int) (to / DAY_MILLIS) + 1) : null };
	}

	/** The days of the report as conditions on a.DATE_RID. */
	private static String days(Long fromDate, Long toDate, String range, List<Object> values) {
		Integer[] days = days(fromDate, toDate, range);
		String sql = "";
		if (days[0] != null) {
			sql += " AND a.DATE_RID >= ?";
			values.add(days[0]);
		}
		if (days[1] != null) {
			sql += " AND a.DATE_RID < ?";
			values.add(days[1]);
		}
		return sql;
	}

	/** The condition that a column holds one of the ids of a list (bound as parameters); none for no ids. */
	private static String in(String column, InList ids, List<Object> values) {
		// Without ids there is no condition, so null and empty select every row rather than none.
		if (ids == null || ids.isEmpty())
			return "";
		// The ids are added in the order of their placeholders.
		List<Object> v = ids.getValues();
		values.addAll(v);
		return " AND " + column + " IN " + MonitorUtil.createInListAsParams(v.toArray());
	}

	/** Fills the STEP_TYPE_DESC (or MODEL_TYPE_DESC) column of each row from its type code. */
	private static BasicList typeTexts(BasicList bl, boolean steps, Locale locale) {
		// The placeholder column is filled in place. A null type code leaves it null.
		int type = bl.getIndex(steps ? "STEP_TYPE" : "MODEL_TYPE"), desc = bl.getIndex(steps ? "STEP_TYPE_DESC" : "MODEL_TYPE_DESC");
		while (bl.next()) {
			Object[] r = bl.getRow();
			if (r[type] != null)
				r[desc] = steps ? ReportingUtil.getStepTypeDesc(intOf(r[type]), locale) : ReportingUtil.getModelTypeDesc(intOf(r[type]), locale);
		}
		// Rewound so the caller reads from the first row.
		bl.beforeFirst();
		return bl;
	}

	/**
	 * The periods of each group of day rows (ordered by group, then day): the rows whose first
	 * `keys` values are equal are a group; after them a row holds DATE_RID, STARTED, COMPLETED,
	 * FAILED, RESUBMITTED (instances only), MIN_DUR, MAX_DUR, SUM_DUR. A group of user or role
	 * rows (USER_ROLE_COLUMNS as keys) keeps them in front of each period.
	 */
	private static Map<List<Object>, BasicList> periods(BasicList days, int keys, boolean instances, int aggregation, Locale locale) {
		// Only the user and role summaries pass eight keys. They keep the key values as leading
		// columns of each period.
		boolean keyed = keys == USER_ROLE_COLUMNS.length;
		String[] cols = instances ? INSTANCE_PERIOD_COLUMNS : STEP_PERIOD_COLUMNS;
		if (keyed) {
			String[] all = Arrays.copyOf(USER_ROLE_COLUMNS, keys + cols.length);
			System.arraycopy(cols, 0, all, keys, cols.length);
			cols = all;
		}
		Map<List<Object>, BasicList> groups = new LinkedHashMap<List<Object>, BasicList>();
		List<Object> key = null;
		long[] sums = null;
		Long[] durations = null;
		int timeId = 0;
		// The cursor is reset, so reading starts from the first row whatever was read before.
		days.beforeFirst();
		while (true) {
			// A null row after the last one flushes the last open period.
			Object[] r = days.next() ? days.getRow() : null;
			List<Object> k = r == null ? null : Arrays.asList(Arrays.copyOf(r, keys));
			int t = r == null ? 0 : ReportingUtil.getTimeId(intOf(r[keys]), aggregation);
			// A period ends when the group or the time id changes. The rows must come ordered by
			// group, then by day, or one period would be split into several rows.
			if (sums != null && (r == null || !k.equals(key) || t != timeId)) {
				BasicList bl = groups.get(key);
				if (bl == null)
					groups.put(key, bl = new BasicList(cols, null, locale));
				Object[] period = period(timeId, sums, durations, instances, aggregation, locale);
				if (keyed) {
					Object[] row = Arrays.copyOf(key.toArray(), keys + period.length);
					System.arraycopy(period, 0, row, keys, period.length);
					period = row;
				}
				bl.addRow(period);
				sums = null;
			}
			if (r == null)
				return groups;
			// A new period starts with zero counts and no durations.
			if (sums == null) {
				key = k;
				timeId = t;
				sums = new long[5];
				durations = new Long[2];
			}
			// started, completed, failed, resubmitted, summed duration
			int i = keys + 1;
			sums[0] += longOf(r[i++]);
			sums[1] += longOf(r[i++]);
			sums[2] += longOf(r[i++]);
			if (instances)
				sums[3] += longOf(r[i++]);
			// Null durations are skipped, so a period without any keeps MINDURATION and
			// MAXDURATION null.
			if (r[i] != null && (durations[0] == null || longOf(r[i]) < durations[0].longValue()))
				durations[0] = Long.valueOf(longOf(r[i]));
			i++;
			if (r[i] != null && (durations[1] == null || longOf(r[i]) > durations[1].longValue()))
				durations[1] = Long.valueOf(longOf(r[i]));
			// ++i moves past MAX_DUR to SUM_DUR. A null sum adds 0.
			sums[4] += longOf(r[++i]);
		}
	}

	/** The columns of a period (INSTANCE_PERIOD_COLUMNS or STEP_PERIOD_COLUMNS). */
	private static Object[] period(int timeId, long[] sums, Long[] durations, boolean instances, int aggregation, Locale locale) {
		Integer id = Integer.valueOf(timeId), started = Integer.valueOf((int) sums[0]), completed = Integer.valueOf((int) sums[1]),
				failed = Integer.valueOf((int) sums[2]);
		// Rounded to the nearest percent: 2 completed and 1 failed give 67. With none of either it
		// stays null.
		Integer rate = sums[1] + sums[2] == 0 ? null : Integer.valueOf((int) Math.round(sums[1] * 100.0 / (sums[1] + sums[2])));
		// Integer division: a summed 10,000 ms over 3 completions gives 3333.
		Long avg = sums[1] == 0 ? null : Long.valueOf(sums[4] / sums[1]);
		String name = ReportingUtil.getTimePeriod(timeId, aggregation, locale);
		// RESUBMITTED is counted for instances only.
		if (instances)
			return new Object[] { id, name, started, completed, failed, null, null, null, Integer.valueOf((int) sums[3]), rate,
					durations[0], durations[1], avg };
		return new Object[] { id, name, started, completed, failed, rate, durations[0], durations[1], avg };
	}

	private static int intOf(Object v) {
		// A null value counts as 0.
		return v == null ? 0 : ((Number) v).intValue();
	}

	private static long longOf(Object v) {
		return v == null ? 0 : ((Number) v).longValue();
	}
}
