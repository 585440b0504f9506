package com.wm.monitor.permission;

import com.wm.monitor.common.util.MonitorException;
import com.wm.monitor.db.AttributeAccess;
import com.wm.monitor.db.BasicList;
import com.wm.monitor.query.KeyValueQuery;
import com.wm.monitor.query.StringQuery;
import com.wm.util.Table;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Class: QueryAttributes.java
 * Package: com.wm.monitor.permission.QueryAttributes
 * The search queries users saved, by user, type (1 process, 2 service, 3 activation, 4 document)
 * and name, kept in the database: a KeyValueQuery as the fields of its search form, a StringQuery
 * as its SQL text.
 */
public class QueryAttributes {
	/**
	 * The kind stored with each query, read back by getQueryByName to choose the class to rebuild.
	 */
	private static final String KEY_VALUE = "keyValue";
	private static final String SQL = "SQL";

	/** The names of a user's saved queries of a type (column "name"), by name when sorted. */
	public static Table getQueryList(String user, int type, boolean sorted) throws MonitorException {
		try {
			BasicList bl = new AttributeAccess().getQueryNames(user, type, sorted);
			Table t = new Table(new String[] { "name" });
			while (bl.next())
				t.addRow(new Object[] { bl.getRow()[0] });
			return t;
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}

	/** Saves a query (a KeyValueQuery or a StringQuery) under a name, in place of one of that type and name. */
	public static void addQuery(String user, int type, String name, Object query) throws MonitorException {
		AttributeAccess aa = new AttributeAccess();
		try {
			// Any object that is not a KeyValueQuery is stored as SQL, so it must be a StringQuery
			// or the cast below throws ClassCastException.
			String object = query instanceof KeyValueQuery ? KEY_VALUE : SQL;
			String text = query instanceof KeyValueQuery ? AttributeSet.encode(((KeyValueQuery) query).getValueSet())
					: ((StringQuery) query).getQuery();
			// Delete and insert share one transaction, so a user keeps at most one query per type
			// and name, and a failed insert leaves the earlier query in place.
			aa.beginTransaction();
			aa.deleteQuery(user, type, name);
			aa.insertQuery(user, type, name, object, text);
			aa.commit();
		} catch (SQLException | IOException e) {
			aa.rollbackAndRemoveConnection();
			throw new MonitorException(e);
		} finally {
			try {
				aa.releaseConnection();
			} catch (SQLException e) {
				// An exception thrown here replaces any MonitorException already thrown from the
				// catch block.
				throw new MonitorException(e);
			}
		}
	}

	/** A user's saved query of a type and name (a KeyValueQuery or a StringQuery), null when there is none. */
	public static Object getQueryByName(String user, int type, String name) throws MonitorException {
		try {
			BasicList bl = new AttributeAccess().getQuery(user, type, name);
			if (!bl.next())
				return null;
			// Column 0 holds the stored kind and column 1 the text; any kind other than keyValue
			// is read back as SQL text.
			String text = (String) bl.getRow()[1];
			return KEY_VALUE.equals(bl.getRow()[0]) ? new KeyValueQuery(AttributeSet.decode(text)) : new StringQuery(text);
		} catch (SQLException | IOException e) {
			throw new MonitorException(e);
		}
	}

	/**
	 * Removes a user's saved query of a type and name; a name with no query is not reported.
	 */
	public static void deleteQuery(String user, int type, String name) throws MonitorException {
		try {
			new AttributeAccess().deleteQuery(user, type, name);
		} catch (SQLException e) {
			throw new MonitorException(e);
		}
	}
}
