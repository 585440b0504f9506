package com.wm.monitor.db;

import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.querygeneration.Column;
import com.wm.monitor.db.querygeneration.CriteriaSet;
import com.wm.monitor.db.querygeneration.Field;
import com.wm.monitor.db.querygeneration.Function;
import com.wm.monitor.db.querygeneration.InList;
import com.wm.monitor.db.querygeneration.Query;
import com.wm.monitor.db.querygeneration.Range;
import com.wm.monitor.db.querygeneration.Table;
import com.wm.util.Values;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class: ServiceAccess.java
 * Package: com.wm.monitor.db.ServiceAccess
 * Reads the audited services (WMSERVICE) in the server's core audit database (functional alias
 * ISCoreAudit), with their saved pipelines, activity logs and custom fields. A service has one
 * audit row for each status it reached (started, completed, failed ...); the lists show the latest
 * row of each context.
 */
public class ServiceAccess extends AccessBase {

	/** The columns of a service row: name, server, contexts, user, status, resubmittable flag and audit time (the last two also as texts). */
	private static final String SERVICE_COLUMNS = "SERVICENAME, SERVERID, CONTEXTID, PARENTCONTEXTID,"
			+ " ROOTCONTEXTID, CUSTOMCONTEXTID, USERID, STATUS, STATUS AS STATUSDECODE, RESUBMITTABLE,"
			+ " AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING";

	/** The service rows matching the condition that follows. */
	private static final String SERVICE_QUERY = "SELECT " + SERVICE_COLUMNS + " FROM WMSERVICE WHERE ";

	// the tables and columns of the service list queries (S the listed rows, L the rows of the
	// same context, A the rows with a status, C the custom fields, G the activity log)
	private static final Table TBL_SVC = new Table("WMSERVICE");
	/**
	 * A second Table of the same name, so the latest-row subquery has its own alias and its
	 * columns are not taken for the outer row's.
	 */
	private static final Table TBL_SVCLAST = new Table("WMSERVICE");
	/**
	 * A third alias, for the status subquery of listQuery.
	 */
	private static final Table TBL_SVCSTATUS = new Table("WMSERVICE");
	private static final Table TBL_SVCCUSTOM = new Table("WMSERVICECUSTOMFLDS");
	private static final Table TBL_SVCLOG = new Table("WMSERVICEACTIVITYLOG");
	private static final Column SVC_COL_CID = new Column(TBL_SVC, "CONTEXTID");
	private static final Column SVC_COL_AUDTIME = new Column(TBL_SVC, "AUDITTIMESTAMP");
	/**
	 * The same columns as SERVICE_COLUMNS in the same order, so both kinds of list give rows of
	 * the same shape.
	 */
	private static final Column[] SVC_SELECT_COLS = new Column[] {
		new Column(TBL_SVC, "SERVICENAME"), new Column(TBL_SVC, "SERVERID"), SVC_COL_CID,
		new Column(TBL_SVC, "PARENTCONTEXTID"), new Column(TBL_SVC, "ROOTCONTEXTID"),
		new Column(TBL_SVC, "CUSTOMCONTEXTID"), new Column(TBL_SVC, "USERID"), new Column(TBL_SVC, "STATUS"),
		new Column(TBL_SVC, "STATUS", "STATUSDECODE"), new Column(TBL_SVC, "RESUBMITTABLE"), SVC_COL_AUDTIME,
		new Column(TBL_SVC, "AUDITTIMESTAMP", "AUDITTIMESTRING")
	};

	public ServiceAccess() {
		// The functional alias that selects the database connection, not a table name.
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

	/**
	 * The audit rows of the services of the contexts of the list (CONTEXTID), in the order they were
	 * audited. The list writes its values into the SQL text as quoted literals (see InList).
	 */
	public BasicList getServicefromCIDList(InList cidList) throws SQLException {
		return getList(SERVICE_QUERY + "CONTEXTID IN " + cidList + " ORDER BY AUDITTIMESTAMP");
	}

	/** The audit rows of the service of a context, oldest first, time strings in the locale (the default for null). */
	public BasicList getByContextId(String cid, Locale locale) throws SQLException {
		// maxRows 0 returns every row.
		return getList(SERVICE_QUERY + "CONTEXTID = ? ORDER BY AUDITTIMESTAMP", list(cid), 0, locale);
	}

	/** The audit rows of the service of a context, oldest first. */
	public BasicList getDetails(String cid) throws SQLException {
		return getByContextId(cid, null);
	}

	/** The saved pipeline of the service of a context (the first one saved), null if none was saved. */
	public byte[] getPipeline(String cid) throws SQLException {
		// Oldest first, so the first row is the first pipeline saved.
		BasicList bl = getList("SELECT PIPELINE FROM WMSERVICE WHERE CONTEXTID = ? AND PIPELINE IS NOT NULL"
				+ " ORDER BY AUDITTIMESTAMP", cid);
		// Only the first column of the first row is read.
		return bl.first() ? (byte[]) bl.getRow()[0] : null;
	}

	/** Whether the service of a context was audited as resubmittable with its pipeline saved. */
	public boolean isResubmittable(String cid) throws SQLException {
		BasicList bl = getList("SELECT CONTEXTID FROM WMSERVICE WHERE CONTEXTID = ? AND RESUBMITTABLE = 1"
				+ " AND PIPELINE IS NOT NULL", cid);
		// A single matching row of any status is enough.
		return bl.getRowCount() > 0;
	}

	/** The names of the audited services, each once, in order. */
	public BasicList getServiceNames() throws SQLException {
		return getList("SELECT DISTINCT SERVICENAME FROM WMSERVICE ORDER BY SERVICENAME");
	}

	/** The custom fields the service of a context logged, in the order they were audited (DATESTRING: a date value as text). */
	public BasicList getCustomData(String cid, Locale locale) throws SQLException {
		return getList("SELECT CONTEXTID, FIELDNAME, STRINGVALUE, NUMBERVALUE, DATEVALUE, DATEVALUE AS DATESTRING,"
				+ " AUDITTIMESTAMP, AUDITTIMESTAMP AS AUDITTIMESTRING FROM WMSERVICECUSTOMFLDS WHERE CONTEXTID = ?"
				+ " ORDER BY AUDITTIMESTAMP, FIELDNAME", list(cid), 0, locale);
	}

	/** The activity log entries of the service of a context, oldest first. */
	public BasicList getActivityLogs(String cid, Locale locale) throws SQLException {
		return getList("SELECT CONTEXTID, ENTRYTYPE, BRIEFMESSAGE, FULLMESSAGE, AUDITTIMESTAMP,"
				+ " AUDITTIMESTAMP AS AUDITTIMESTRING FROM WMSERVICEACTIVITYLOG WHERE CONTEXTID = ? ORDER BY AUDITTIMESTAMP",
				list(cid), 0, locale);
	}

	/** The services matching a search (see listQuery), newest first, at most maxRows (0: all). */
	public BasicList getDetailList(String rcid, String pcid, String cid, String ccid, String serviceName,
			boolean serviceNameExact, String serverID, boolean serverIDExact, String username, String range,
			Long fromDate, Long toDate, int[] status, int maxRows, boolean isAnd) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		// listQuery fills values in the order its ? marks appear in the text.
		Query q = listQuery(false, null, rcid, pcid, cid, ccid, serviceName, serviceNameExact, serverID,
				serverIDExact, username, status, true, range, fromDate, toDate, null, false, null, isAnd, values);
		return getList(q.toString(), values, maxRows, null);
	}

	/** The SQL text of getDetailList, with the values written in as literals (for the user to edit and run). */
	public String generateListSQL(String rcid, String pcid, String cid, String ccid, String serviceName,
			boolean serviceNameExact, String serverID, boolean serverIDExact, String username, String range,
			Long fromDate, Long toDate, int[] status, boolean isAnd) {
		// A null values list makes listQuery write the values into the text.
		return listQuery(false, null, rcid, pcid, cid, ccid, serviceName, serviceNameExact, serverID,
				serverIDExact, username, status, true, range, fromDate, toDate, null, false, null, isAnd, null).toString();
	}

	/** The services matching a search of the web services (see listQuery), newest first, at most maxRows (0: all). */
	public BasicList getWsList(String keyword, String serviceName, String serverID, int[] status, String range,
			Long fromDate, Long toDate, boolean filterOnLast, String username, String rcid, String pcid, String cid,
			String ccid, com.wm.util.Table custom, boolean topLevelOnly, int maxRows, boolean isAnd, String fullMessage)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		Query q = listQuery(false, keyword, rcid, pcid, cid, ccid, serviceName, false, serverID, false, username,
				status, filterOnLast, range, fromDate, toDate, custom, topLevelOnly, fullMessage, isAnd, values);
		return getList(q.toString(), values, maxRows, null);
	}

	/** The number of services getWsList finds without a limit. */
	public int getWsListCount(String keyword, String serviceName, String serverID, int[] status, String range,
			Long fromDate, Long toDate, boolean filterOnLast, String username, String rcid, String pcid, String cid,
			String ccid, com.wm.util.Table custom, boolean topLevelOnly, boolean isAnd, String fullMessage)
			throws SQLException {
		List<Object> values = new ArrayList<Object>();
		Query q = listQuery(true, keyword, rcid, pcid, cid, ccid, serviceName, false, serverID, false, username,
				status, filterOnLast, range, fromDate, toDate, custom, topLevelOnly, fullMessage, isAnd, values);
		BasicList bl = getList(q.toString(), values, 0, null);
		// No row gives 0; the count arrives as some Number type, so it is read through Number.
		return bl.first() ? ((Number) bl.getRow()[0]).intValue() : 0;
	}

	/**
	 * The query of the latest audit row of each service that matches the search criteria given (null, "",
	 * 0 or false leave one out), joined by AND, or by OR when isAnd is false: a keyword in the service
	 * name, server, user or context ids; the context ids, custom context id and user as given; the
	 * service name and server containing the text (any case) or, exact, as given; the statuses (of the
	 * latest row with filterOnLast, else of any row of the context); a named range ("Today") or a date,
	 * and the times from and to (milliseconds); the custom fields (rows of fieldName, fieldType Number,
	 * Date or String, fieldOp and value); text in an activity log message. Services called by others
	 * are left out with topLevelOnly. With count the query counts the rows. The values are written
	 * into the text as literals when values is null, else as ? with the values added in their order.
	 */
	private static Query listQuery(boolean count, String keyword, String rcid, String pcid, String cid, String ccid,
			String serviceName, boolean serviceNameExact, String serverID, boolean serverIDExact, String username,
			int[] status, boolean filterOnLast, String range, Long fromDate, Long toDate, com.wm.util.Table custom,
			boolean topLevelOnly, String fullMessage, boolean isAnd, List<Object> values) {
		// The count query selects only COUNT(*) and is left unsorted.
		Query q = count ? new Query() : new Query(SVC_SELECT_COLS);
		if (count)
			q.addSelectFunction(new Function("COUNT(*)"));
		// Correlated subquery: a row is kept only if its time is the latest of its context. Two
		// rows sharing that latest time are both kept.
		Query last = new Query();
		last.addSelectFunction("MAX", new Column(TBL_SVCLAST, "AUDITTIMESTAMP"));
		last.addWhereCriterion(new Column(TBL_SVCLAST, "CONTEXTID"), "=", SVC_COL_CID);
		q.addWhereCriterion(SVC_COL_AUDTIME, "=", last);
		if (!count)
			q.addOrderByColumn(SVC_COL_AUDTIME, 1);

		// queryValue adds to values in call order, so the criteria must be built in the order they
		// appear in the SQL text; reordering these blocks would misbind the parameters.
		CriteriaSet cs = new CriteriaSet();
		// With isAnd false the criteria of cs are joined by OR (see the method comment).
		if (!isAnd)
			cs.setOperator(2);
		if (isGiven(keyword)) {
			// The keyword columns are always joined by OR among themselves, whatever isAnd says;
			// the keyword matches if any one column contains it.
			CriteriaSet ks = new CriteriaSet();
			ks.setOperator(2);
			for (String c : new String[] { "SERVICENAME", "SERVERID", "USERID", "CONTEXTID", "CUSTOMCONTEXTID" })
				ks.addCriterion(new Function("UPPER", new Column(TBL_SVC, c)), "LIKE", queryValue(likeAnywhere(keyword), values));
			cs.addCriteria(ks);
		}
		equal(cs, "ROOTCONTEXTID", rcid, values);
		equal(cs, "PARENTCONTEXTID", pcid, values);
		equal(cs, "CONTEXTID", cid, values);
		equal(cs, "CUSTOMCONTEXTID", ccid, values);
		equal(cs, "USERID", username, values);
		// The exact flag has effect only when a name is given; otherwise the name matches as a
		// substring in any case.
		if (isGiven(serviceName) && serviceNameExact)
			equal(cs, "SERVICENAME", serviceName, values);
		else if (isGiven(serviceName))
			cs.addCriterion(new Function("UPPER", new Column(TBL_SVC, "SERVICENAME")), "LIKE", queryValue(likeAnywhere(serviceName), values));
		if (isGiven(serverID) && serverIDExact)
			equal(cs, "SERVERID", serverID, values);
		else if (isGiven(serverID))
			cs.addCriterion(new Function("UPPER", new Column(TBL_SVC, "SERVERID")), "LIKE", queryValue(likeAnywhere(serverID), values));
		// A null or empty array sets no status condition.
		if (status != null && status.length > 0) {
			InList il = new InList();
			for (int i = 0; i < status.length; i++)
				il.addField(new Field(queryValue(Integer.valueOf(status[i]), values)));
			// Only the status of the latest row counts here. In the other branch, a context that
			// once failed and then completed still matches a search for failed.
			if (filterOnLast) {
				cs.addCriterion(new Column(TBL_SVC, "STATUS"), "IN", il);
			} else {
				Query sub = new Query();
				sub.addSelectColumn(TBL_SVCSTATUS, "CONTEXTID");
				sub.addWhereCriterion(new Column(TBL_SVCSTATUS, "STATUS"), "IN", il);
				cs.addCriterion(SVC_COL_CID, "IN", sub);
			}
		}
		// the time bounds stay together when the criteria are joined by OR
		CriteriaSet dates = new CriteriaSet();
		// The named range and the from/to times may be given together; all bounds apply at once.
		if (isGiven(range)) {
			Range r = MonitorUtil.createDateRangeString(range);
			dates.addCriterion(SVC_COL_AUDTIME, ">=", queryValue(r.getBegin().getValue(), values));
			dates.addCriterion(SVC_COL_AUDTIME, "<=", queryValue(r.getEnd().getValue(), values));
		}
		// 0 or a negative time means no bound.
		if (fromDate != null && fromDate.longValue() > 0)
			dates.addCriterion(SVC_COL_AUDTIME, ">=", queryValue(fromDate, values));
		if (toDate != null && toDate.longValue() > 0)
			dates.addCriterion(SVC_COL_AUDTIME, "<=", queryValue(toDate, values));
		cs.addCriteria(dates);
		// Each custom field row adds its own subquery, joined to the others like any other
		// criterion.
		for (int i = 0; custom != null && i < custom.getRowCount(); i++) {
			Values row = custom.getRow(i);
			// A field type other than Number or Date, or none, is compared as a string.
			String type = (String) row.get("fieldType"), v = (String) row.get("value");
			Query sub = new Query();
			sub.addSelectColumn(TBL_SVCCUSTOM, "CONTEXTID");
			sub.addWhereCriterion(new Column(TBL_SVCCUSTOM, "FIELDNAME"), "=", queryValue(row.get("fieldName"), values));
			if ("Number".equalsIgnoreCase(type))
				sub.addWhereCriterion(new Column(TBL_SVCCUSTOM, "NUMBERVALUE"), (String) row.get("fieldOp"), queryValue(Double.valueOf(v), values));
			else if ("Date".equalsIgnoreCase(type))
				sub.addWhereCriterion(new Column(TBL_SVCCUSTOM, "DATEVALUE"), (String) row.get("fieldOp"), queryValue(MonitorUtil.parseDate(v), values));
			else
				sub.addWhereCriterion(new Column(TBL_SVCCUSTOM, "STRINGVALUE"), (String) row.get("fieldOp"), queryValue(v, values));
			cs.addCriterion(SVC_COL_CID, "IN", sub);
		}
		if (isGiven(fullMessage)) {
			Query sub = new Query();
			sub.addSelectColumn(TBL_SVCLOG, "CONTEXTID");
			// Matches if any log entry of the context contains the text.
			sub.addWhereCriterion(new Function("UPPER", new Column(TBL_SVCLOG, "FULLMESSAGE")), "LIKE", queryValue(likeAnywhere(fullMessage), values));
			cs.addCriterion(SVC_COL_CID, "IN", sub);
		}
		q.addWhereCriteria(cs);
		// Added outside cs, so it holds even when the other criteria are joined by OR.
		if (topLevelOnly)
			q.addWhereCriterion(new Column(TBL_SVC, "PARENTCONTEXTID"), "=", null);
		return q;
	}

	private static void equal(CriteriaSet cs, String column, String v, List<Object> values) {
		// Null or empty values set no condition.
		if (isGiven(v))
			cs.addCriterion(new Column(TBL_SVC, column), "=", queryValue(v, values));
	}

	private static List<Object> list(Object v) {
		// A new modifiable list on each call.
		List<Object> l = new ArrayList<Object>();
		l.add(v);
		return l;
	}

	/** The rows a query gives, at most maxRows (0: all). */
	public BasicList getList(String sql, int maxRows) throws SQLException {
		// For SQL with no ? marks.
		return getList(sql, new ArrayList<Object>(), maxRows, null);
	}
}
