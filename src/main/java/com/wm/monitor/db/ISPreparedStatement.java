/*
 * Wraps one prepared statement together with the connection it was prepared on: the constructor
 * takes both from a DataSource, and close releases both. Nearly every method hands its call to the
 * inner statement unchanged. There are two exceptions. setTimestamp binds a time as a long of
 * milliseconds. Result sets from executeQuery() and getResultSet() pass through a dynamic proxy
 * that turns a numeric column read with getTimestamp into a Timestamp. A caller binds parameters,
 * executes, reads the rows, and closes this object once.
 */
package com.wm.monitor.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.sql.DataSource;

/**
 * Class: ISPreparedStatement.java
 * Package: com.wm.monitor.db.ISPreparedStatement
 * A PreparedStatement on a connection of its own, taken from a DataSource (an ISDataSource):
 * closing the statement closes that connection too, so a caller only closes the statement.
 * The audit tables keep times as milliseconds: a time bound with setTimestamp goes in as its
 * milliseconds, and getTimestamp of a result reads a column of milliseconds as a time.
 * Every other call goes to the statement of the connection.
 */
public class ISPreparedStatement implements PreparedStatement {
	/**
	 * The connection is owned by this object alone: it is closed in close(), or in the constructor
	 * when preparing fails.
	 */
	private final Connection conn;
	private final PreparedStatement ps;

	/**
	 * The connection is taken first because the statement is prepared on it; an exception from
	 * getConnection leaves nothing to release.
	 */
	public ISPreparedStatement(DataSource ds, String sql) throws SQLException {
		conn = ds.getConnection();
		try {
			ps = conn.prepareStatement(sql);
		} catch (SQLException e) {
			// Without this close, a failed prepare would keep the connection out of its alias's
			// pool, because no wrapper exists whose close() could release it.
			conn.close();
			throw e;
		}
	}

	/** Closes the statement and its connection. */
	public void close() throws SQLException {
		// The finally block closes the connection even when closing the statement throws. The
		// statement's exception still propagates, unless conn.close() also throws, in which case
		// that later exception replaces it.
		try {
			ps.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Reports the inner statement's state only; the connection is not consulted.
	 */
	public boolean isClosed() throws SQLException {
		return ps.isClosed();
	}

	/** The connection the statement was made on. */
	public Connection getConnection() throws SQLException {
		// Returns the owned connection rather than asking the statement, so closing what this
		// returns also closes the connection this wrapper will close again in close().
		return conn;
	}

	/**
	 * Gives back this object for any interface it implements itself, such as PreparedStatement;
	 * any other interface is left to the driver's statement.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		return ps.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || ps.isWrapperFor(iface);
	}

	/**
	 * After execute(), a caller reads the rows through getResultSet, which applies the same
	 * millisecond conversion as executeQuery().
	 */
	public boolean execute() throws SQLException {
		return ps.execute();
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		ps.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		ps.setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		ps.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		ps.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		ps.setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		ps.setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		ps.setDouble(parameterIndex, x);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		ps.setURL(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		ps.setArray(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		ps.setTime(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		ps.setTime(parameterIndex, x, cal);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		ps.setDate(parameterIndex, x, cal);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		ps.setDate(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		ps.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		ps.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		ps.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		ps.setNull(parameterIndex, sqlType, typeName);
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		ps.setNull(parameterIndex, sqlType);
	}

	/**
	 * The driver's rows are wrapped so that getTimestamp works on the millisecond columns of the
	 * audit tables.
	 */
	public ResultSet executeQuery() throws SQLException {
		return timesAsMillis(ps.executeQuery());
	}

	public int executeUpdate() throws SQLException {
		return ps.executeUpdate();
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		ps.setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		ps.setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		ps.setBytes(parameterIndex, x);
	}

	/**
	 * The calendar is dropped: milliseconds since the epoch do not depend on a time zone, so the
	 * bound long is the same for every calendar.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(parameterIndex, x);
	}

	/**
	 * A null time is bound as a BIGINT null so its type matches the millisecond column. For
	 * example, new Timestamp(86400000L) binds the long 86400000.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		if (x == null)
			ps.setNull(parameterIndex, java.sql.Types.BIGINT);
		else
			ps.setLong(parameterIndex, x.getTime());
	}

	/** The rows of a result, where getTimestamp of a column of milliseconds gives that time. */
	private static ResultSet timesAsMillis(final ResultSet rs) {
		// getResultSet can give null when the statement produced an update count, and that null is
		// returned as is.
		if (rs == null)
			return null;
		// The proxy implements ResultSet only, so a caller cannot cast it to the driver's own
		// result set class.
		return (ResultSet) java.lang.reflect.Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class<?>[] { ResultSet.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
						try {
							// This covers every getTimestamp overload, whose first argument is a
							// column index or label. The value is read with getObject, and a
							// Number becomes a Timestamp of that many milliseconds: a column
							// holding 1500 gives new Timestamp(1500). For a Number the calendar
							// argument is ignored.
							if (m.getName().equals("getTimestamp")) {
								Object v = args[0] instanceof String ? rs.getObject((String) args[0]) : rs.getObject((Integer) args[0]);
								if (v instanceof Number)
									return new Timestamp(((Number) v).longValue());
							}
							// Every other call, including next, close and a getTimestamp on a
							// value that is not a Number (a real TIMESTAMP column or SQL NULL),
							// goes to the real result set with the original arguments.
							return m.invoke(rs, args);
						} catch (java.lang.reflect.InvocationTargetException e) {
							// The cause is rethrown so callers see the driver's SQLException
							// rather than a reflection wrapper; an undeclared
							// InvocationTargetException would otherwise reach them as an
							// UndeclaredThrowableException.
							throw e.getCause();
						}
					}
				});
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		ps.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		ps.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		ps.setAsciiStream(parameterIndex, x);
	}

	/**
	 * Deprecated in JDBC, and forwarded as it is.
	 */
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		ps.setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		ps.setBinaryStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		ps.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		ps.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Clears only the bound values; the prepared SQL and the connection stay in use.
	 */
	public void clearParameters() throws SQLException {
		ps.clearParameters();
	}

	/**
	 * Queued parameter sets run together in executeBatch, on the same owned connection.
	 */
	public void addBatch() throws SQLException {
		ps.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		ps.setCharacterStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		ps.setCharacterStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		ps.setCharacterStream(parameterIndex, x, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		ps.setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		ps.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		ps.setBlob(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		ps.setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		ps.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		ps.setClob(parameterIndex, x, length);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		ps.setClob(parameterIndex, x);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return ps.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ps.getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		ps.setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		ps.setNString(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		ps.setNCharacterStream(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		ps.setNCharacterStream(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		ps.setNClob(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		ps.setNClob(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		ps.setNClob(parameterIndex, x);
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		ps.setSQLXML(parameterIndex, x);
	}

	/**
	 * The Statement forms that take SQL text are forwarded unchanged; they run on the same owned
	 * connection as the prepared SQL.
	 */
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return ps.execute(sql, columnNames);
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return ps.execute(sql, autoGeneratedKeys);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return ps.execute(sql, columnIndexes);
	}

	public boolean execute(String sql) throws SQLException {
		return ps.execute(sql);
	}

	public void cancel() throws SQLException {
		ps.cancel();
	}

	/**
	 * A limit of 0 means no row limit for the inner statement.
	 */
	public void setMaxRows(int max) throws SQLException {
		ps.setMaxRows(max);
	}

	public void setMaxFieldSize(int max) throws SQLException {
		ps.setMaxFieldSize(max);
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		ps.setQueryTimeout(seconds);
	}

	public void setFetchSize(int rows) throws SQLException {
		ps.setFetchSize(rows);
	}

	public void setFetchDirection(int direction) throws SQLException {
		ps.setFetchDirection(direction);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		ps.setEscapeProcessing(enable);
	}

	public void setPoolable(boolean poolable) throws SQLException {
		ps.setPoolable(poolable);
	}

	public void setCursorName(String name) throws SQLException {
		ps.setCursorName(name);
	}

	public boolean getMoreResults() throws SQLException {
		return ps.getMoreResults();
	}

	public boolean getMoreResults(int current) throws SQLException {
		return ps.getMoreResults(current);
	}

	/**
	 * This result set is returned as the driver gives it, without the millisecond conversion of
	 * getTimestamp.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		return ps.executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		return ps.executeUpdate(sql);
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return ps.executeUpdate(sql, columnNames);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return ps.executeUpdate(sql, columnIndexes);
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return ps.executeUpdate(sql, autoGeneratedKeys);
	}

	public void addBatch(String sql) throws SQLException {
		ps.addBatch(sql);
	}

	public int getMaxFieldSize() throws SQLException {
		return ps.getMaxFieldSize();
	}

	public int getMaxRows() throws SQLException {
		return ps.getMaxRows();
	}

	public int getQueryTimeout() throws SQLException {
		return ps.getQueryTimeout();
	}

	public SQLWarning getWarnings() throws SQLException {
		return ps.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		ps.clearWarnings();
	}

	/**
	 * Wrapped in the same way as executeQuery() so that both ways of reading results convert times
	 * alike.
	 */
	public ResultSet getResultSet() throws SQLException {
		return timesAsMillis(ps.getResultSet());
	}

	public int getUpdateCount() throws SQLException {
		return ps.getUpdateCount();
	}

	public int getFetchDirection() throws SQLException {
		return ps.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return ps.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return ps.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return ps.getResultSetType();
	}

	public void clearBatch() throws SQLException {
		ps.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return ps.executeBatch();
	}

	/**
	 * Generated keys come back unwrapped, so getTimestamp on them behaves as the driver defines.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		return ps.getGeneratedKeys();
	}

	public int getResultSetHoldability() throws SQLException {
		return ps.getResultSetHoldability();
	}

	public boolean isPoolable() throws SQLException {
		return ps.isPoolable();
	}

	/**
	 * With this set, the driver may close the inner statement once its results are closed, but the
	 * connection stays taken until close() of this object.
	 */
	public void closeOnCompletion() throws SQLException {
		ps.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return ps.isCloseOnCompletion();
	}
}
