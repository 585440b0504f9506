package com.wm.monitor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

/**
 * Class: AccessBase.java
 * Package: com.wm.monitor.db.AccessBase
 * What the access classes share: the data source of a functional alias and the connection in use.
 * A statement outside a transaction runs on a connection of its own that is given back at once;
 * beginTransaction keeps one connection (auto-commit off) until commit and releaseConnection,
 * or rollbackAndRemoveConnection.
 */
abstract class AccessBase implements Constants, TableConstants {
	protected final String alias;
	protected final DataSource ds;
	protected Connection conn = null;

	protected AccessBase(String alias) {
		this.alias = alias;
		this.ds = new ISDataSource(alias);
	}

	/** The connection statements run on: the transaction's, or a new one. */
	protected Connection getConnection() throws SQLException {
		return conn != null ? conn : ds.getConnection();
	}

	/** Gives back a connection that getConnection made outside a transaction. */
	protected void done(Connection c) throws SQLException {
		// The transaction's connection is never closed here. It stays open for the next statement
		// until releaseConnection or rollbackAndRemoveConnection.
		if (c != null && c != conn)
			c.close();
	}

	public void beginTransaction() throws SQLException {
		// A second call keeps the open connection and its uncommitted work.
		if (conn == null) {
			conn = ds.getConnection();
			conn.setAutoCommit(false);
		}
	}

	public void commit() throws SQLException {
		// Without a transaction there is nothing to commit here.
		if (conn != null)
			conn.commit();
	}

	public void releaseConnection() throws SQLException {
		if (conn != null) {
			conn.close();
			conn = null;
		}
	}

	public void rollbackAndRemoveConnection() {
		if (conn == null)
			return;
		try {
			conn.rollback();
		} catch (SQLException e) {
			// the connection is dropped below either way
		}
		// The connection leaves the pool instead of being closed back into it, so one that a
		// failed statement may have spoiled is not handed out again.
		com.wm.app.b2b.server.JDBCConnectionManager.removeConnection(alias, conn);
		conn = null;
	}

	/** Runs an update, delete or DDL statement; the number of rows it changed. */
	public int execUpdate(String sql) throws SQLException {
		Connection c = getConnection();
		Statement s = null;
		try {
			s = c.createStatement();
			return s.executeUpdate(sql);
		} finally {
			if (s != null)
				s.close();
			done(c);
		}
	}

	/** The rows a query gives. */
	public BasicList getList(String sql) throws SQLException {
		Connection c = getConnection();
		Statement s = null;
		try {
			s = c.createStatement();
			// The statement, and with it its result set, closes in finally, so the rows have to be
			// read into the list here.
			return new BasicList(s.executeQuery(sql));
		} finally {
			if (s != null)
				s.close();
			done(c);
		}
	}

	/** The rows a query with parameters gives; the values are bound in order. */
	protected BasicList getList(String sql, Object... values) throws SQLException {
		return getList(sql, java.util.Arrays.asList(values), 0, null);
	}

	/** Runs an update with parameters; the number of rows it changed. */
	protected int execUpdate(String sql, Object... values) throws SQLException {
		Connection c = getConnection();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
			done(c);
		}
	}

	/** Undoes the work of the transaction since its last commit; the connection stays in use. */
	public void rollback() throws SQLException {
		if (conn != null)
			conn.rollback();
	}

	/** Drops the transaction's connection (one a database error may have spoiled) from its pool. */
	public void removeConnection() {
		if (conn == null)
			return;
		com.wm.app.b2b.server.JDBCConnectionManager.removeConnection(alias, conn);
		conn = null;
	}

	/** The rows a query with parameters gives, time strings in the locale. */
	protected BasicList getList(Locale locale, String sql, Object... values) throws SQLException {
		return getList(sql, java.util.Arrays.asList(values), 0, locale);
	}

	/** The rows a query with parameters gives, at most maxRows (0: all), time strings in the locale (the default for null). */
	protected BasicList getList(String sql, List<Object> values, int maxRows, Locale locale) throws SQLException {
		Connection c = getConnection();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i));
			// With 0 or less, no limit is set.
			if (maxRows > 0)
				ps.setMaxRows(maxRows);
			return new BasicList(ps.executeQuery(), null, locale);
		} finally {
			if (ps != null)
				ps.close();
			done(c);
		}
	}

	/**
	 * A value of a generated query (querygeneration): the value itself, written into the text as a
	 * literal, when values is null; else a ? marker, the value added to values in its order.
	 */
	protected static Object queryValue(Object v, List<Object> values) {
		// With values null, the value goes into the text as it is. With a list, the order of
		// adding must be the order of the ? markers.
		if (values == null)
			return v;
		values.add(v);
		return new com.wm.monitor.db.querygeneration.PSParameter();
	}

	/** Whether a search criterion is given (neither null nor ""). */
	protected static boolean isGiven(String s) {
		// Blanks count as given: "  " is neither null nor "".
		return s != null && s.length() > 0;
	}

	/** The LIKE pattern of a text search: the text, trimmed and in upper case, anywhere. */
	protected static String likeAnywhere(String text) {
		// A null text throws NullPointerException, and % and _ in the text keep their LIKE
		// meaning. " ab " gives "%AB%".
		return "%" + text.trim().toUpperCase() + "%";
	}
}
