package com.wm.monitor.app;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.app.Permissions;
import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.common.util.MonitorUtil;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.db.Constants;
import com.wm.monitor.db.ServiceAccess;
import com.wm.monitor.db.TableConstants;
import com.wm.util.Table;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Static access to the audited services: their lists and details, saved pipelines, custom fields
 * and names. Unless bypassCheck is set, lists and details are limited to the service names the
 * current user's service filter allows.
 */
public class Service implements Constants, TableConstants {
	/**
	 * Set in the static block, so it is ready before any method runs.
	 */
	private static ServiceAccess _sa = null;

	/** The saved input pipeline of the service of a context, null when none was saved. */
	public static IData getPipeline(String cid) throws MonitorException {
		try {
			// Gives null both when no pipeline was saved and when the stored bytes cannot be
			// decoded.
			return MonitorUtil.convertByteArrayToIData(_sa.getPipeline(cid));
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** Whether the service of a context can run again: it was audited as resubmittable and its pipeline saved. */
	public static boolean isResubmittable(String cid) throws MonitorException {
		try {
			return _sa.isResubmittable(cid);
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/**
	 * What the host needs besides the pipeline to run the service of a context again, as its first
	 * audit row has it: rootContextID, parentContextID, contextID, customContextID, serverID and
	 * userID. Empty when the context is not audited.
	 */
	public static IData getSystemData(String cid) throws MonitorException {
		try {
			IData d = IDataFactory.create();
			BasicList bl = _sa.getDetails(cid);
			// Only the first audit row is read. No rows leaves d empty rather than throwing.
			if (bl.first()) {
				Object[] row = bl.getRow();
				String[] keys = { "rootContextID", "parentContextID", "contextID", "customContextID", "serverID", "userID" };
				String[] cols = { "ROOTCONTEXTID", "PARENTCONTEXTID", "CONTEXTID", "CUSTOMCONTEXTID", "SERVERID", "USERID" };
				// keys and cols pair by index, so an added field needs an entry in both arrays at
				// the same place.
				for (int i = 0; i < keys.length; i++)
					ValuesEmulator.put(d, keys[i], row[bl.getIndex(cols[i])]);
			}
			return d;
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** The audit rows of the services the service of a context invoked, oldest first. */
	public static Table getChildDetails(String pcid) throws MonitorException {
		try {
			// false: the current user's service filter applies.
			return MonitorUtil.convertBasicListToTable(filter(_sa.getDetailsByParentCID(pcid), false));
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** Runs a query string built by generateListSQL (and perhaps edited by the user). */
	public static BasicList getList(String query) throws MonitorException {
		try {
			// The query text runs as given; only the rows it returns are narrowed by the user's
			// service filter.
			return filter(_sa.getList(query), false);
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** The services matching a search, newest first, at most maxRows (0: all); see ServiceAccess.getDetailList. */
	public static BasicList getList(String rcid, String pcid, String cid, String ccid, String serviceName, boolean serviceNameExact,
			String serverID, boolean serverIDExact, String username, String selectRange, Long fromDate, Long toDate,
			int[] status, int maxRows, boolean isAnd) throws MonitorException {
		try {
			return filter(_sa.getDetailList(rcid, pcid, cid, ccid, serviceName, serviceNameExact, serverID, serverIDExact,
					username, selectRange, fromDate, toDate, status, maxRows, isAnd), false);
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/**
	 * Only builds the query text of getList (maxRows does not go into it) and applies no user filter;
	 * the filter applies when the text runs through getList(String).
	 */
	public static String generateListSQL(String rcid, String pcid, String cid, String ccid, String serviceName,
			boolean serviceNameExact, String serverID, boolean serverIDExact, String username, String selectRange,
			Long fromDate, Long toDate, int[] status, int maxRows, boolean isAnd) throws MonitorException {
		return _sa.generateListSQL(rcid, pcid, cid, ccid, serviceName, serviceNameExact, serverID, serverIDExact,
				username, selectRange, fromDate, toDate, status, isAnd);
	}

	/** The services matching a search of the web services, newest first, at most maxRows (0: all); see ServiceAccess.getWsList. */
	public static BasicList getWsList(String keyword, String serviceName, String serverID, int[] status, String selectRange,
			Long fromDate, Long toDate, boolean filterOnLast, String username, String rcid, String pcid, String cid,
			String ccid, Table custom, boolean topLevelOnly, int maxRows, boolean isAnd, String fullmessage,
			boolean bypassCheck) throws MonitorException {
		try {
			// bypassCheck passes straight through: with it set, every row is returned.
			return filter(_sa.getWsList(keyword, serviceName, serverID, status, selectRange, fromDate, toDate, filterOnLast,
					username, rcid, pcid, cid, ccid, custom, topLevelOnly, maxRows, isAnd, fullmessage), bypassCheck);
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** The number of services getWsList finds without a limit (before the user filter). */
	public static int getWsListCount(String keyword, String serviceName, String serverID, int[] status, String selectRange,
			Long fromDate, Long toDate, boolean filterOnLast, String username, String rcid, String pcid, String cid,
			String ccid, Table custom, boolean topLevelOnly, boolean isAnd, String fullmessage) throws MonitorException {
		try {
			// Not filtered, so this count can exceed the rows getWsList returns to the same user
			// for the same search.
			return _sa.getWsListCount(keyword, serviceName, serverID, status, selectRange, fromDate, toDate, filterOnLast,
					username, rcid, pcid, cid, ccid, custom, topLevelOnly, isAnd, fullmessage);
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/**
	 * The details of the service of a context: its name, server, context ids, user, the first and the
	 * latest status with their times, whether it can be resubmitted, and its errors, activity log
	 * entries and control actions (tables). Empty when the context is not audited or the user's service
	 * filter does not allow the service.
	 */
	public static IData getWsDetails(String cid) throws MonitorException {
		IData d = IDataFactory.create();
		try {
			// Filtering comes before first(). When the user may not see the service, no row is
			// left and the empty d is returned.
			BasicList bl = filter(_sa.getDetails(cid), false);
			if (!bl.first())
				return d;
			Object[] first = bl.getRow();
			String[] keys = { "contextId", "parentContextId", "rootContextId", "customContextId", "serviceName", "serverId", "userId" };
			String[] cols = { "CONTEXTID", "PARENTCONTEXTID", "ROOTCONTEXTID", "CUSTOMCONTEXTID", "SERVICENAME", "SERVERID", "USERID" };
			for (int i = 0; i < keys.length; i++)
				ValuesEmulator.put(d, keys[i], first[bl.getIndex(cols[i])]);
			ValuesEmulator.put(d, "startTime", first[bl.getIndex("AUDITTIMESTAMP")]);
			ValuesEmulator.put(d, "startTimeString", first[bl.getIndex("AUDITTIMESTRING")]);
			ValuesEmulator.put(d, "firstStatus", first[bl.getIndex("STATUS")]);
			// Starts as the first row, so a context with a single row reports the same values for
			// first and last.
			Object[] last = first;
			while (bl.next())
				last = bl.getRow();
			ValuesEmulator.put(d, "lastTime", last[bl.getIndex("AUDITTIMESTAMP")]);
			ValuesEmulator.put(d, "lastTimeString", last[bl.getIndex("AUDITTIMESTRING")]);
			ValuesEmulator.put(d, "lastStatus", last[bl.getIndex("STATUS")]);
			ValuesEmulator.put(d, "lastStatusDecode", last[bl.getIndex("STATUSDECODE")]);
			// Asked of the access layer separately; the audit rows are not used for this.
			ValuesEmulator.put(d, "resubmittable", Boolean.valueOf(_sa.isResubmittable(cid)));
			ValuesEmulator.put(d, "errors", MonitorUtil.convertBasicListToTable(Error.getByContextID(cid)));
			ValuesEmulator.put(d, "activityLogs", MonitorUtil.convertBasicListToTable(_sa.getActivityLogs(cid, null)));
			ValuesEmulator.put(d, "actions", MonitorUtil.convertBasicListToTable(Control.getServiceActions(cid)));
			return d;
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/**
	 * The custom fields the service of a context logged (fieldName, fieldValue: the text, number or
	 * date, time and timeString in the locale); null when there are none.
	 */
	public static Table getWSServiceCustomData(String cid, Locale locale) throws MonitorException {
		try {
			BasicList bl = _sa.getCustomData(cid, locale);
			// Checked before reading, so none gives null rather than an empty table.
			if (bl.getRowCount() == 0)
				return null;
			Table t = new Table(new String[] { "fieldName", "fieldValue", "time", "timeString" });
			while (bl.next()) {
				Object[] row = bl.getRow();
				Object v = row[bl.getIndex("STRINGVALUE")];
				// Precedence is the text value, then the date string when a date is set, then the
				// number; all three null gives a null fieldValue.
				if (v == null)
					v = row[bl.getIndex("DATEVALUE")] != null ? row[bl.getIndex("DATESTRING")] : row[bl.getIndex("NUMBERVALUE")];
				t.addRow(new Object[] { row[bl.getIndex("FIELDNAME")], v == null ? null : v.toString(),
						row[bl.getIndex("AUDITTIMESTAMP")], row[bl.getIndex("AUDITTIMESTRING")] });
			}
			return t;
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** The names of the audited services, each once, in order. */
	public static String[] getServiceNames() throws MonitorException {
		try {
			BasicList bl = _sa.getServiceNames();
			// The array is sized by the row count and filled as next() walks the same rows.
			String[] s = new String[bl.getRowCount()];
			for (int i = 0; bl.next(); i++)
				s[i] = (String) bl.getRow()[0];
			return s;
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/**
	 * The names of the audited services, each once, in order; with filter, only those the service
	 * filter allowance of the entity given (not of the current user) allows.
	 */
	public static java.util.Vector<String> getAllServiceNames(boolean filter, String entityType, String entityName) throws MonitorException {
		try {
			BasicList bl = _sa.getServiceNames();
			// The allowance used is the given entity's, not the current user's preference; without
			// filter, every name is returned.
			if (filter)
				bl.filter("SERVICENAME", Permissions.getFilterAllowance(entityType, entityName, "serviceFilter"));
			java.util.Vector<String> v = new java.util.Vector<String>();
			while (bl.next())
				v.add((String) bl.getRow()[0]);
			return v;
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** The rows whose service the current user's service filter allows; all of them with bypassCheck. */
	private static BasicList filter(BasicList bl, boolean bypassCheck) {
		if (!bypassCheck) {
			// Needs a user on the current invocation, since its name is read directly.
			String user = com.wm.app.b2b.server.Service.getUser().getName();
			// Every list passed here must have a SERVICENAME column, as the filter keys on it.
			bl.filter("SERVICENAME", Permissions.getFilterSetting(user, "serviceFilter"));
		}
		return bl;
	}

	static {
		_sa = new ServiceAccess();
	}
}
