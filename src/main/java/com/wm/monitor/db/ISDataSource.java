package com.wm.monitor.db;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Class: ISDataSource.java
 * Package: com.wm.monitor.db.ISDataSource
 * A DataSource for one of the server's functional JDBC aliases (ProcessAudit, ISCoreAudit,
 * Archiving): each connection comes from the server's connection manager for that alias, and
 * closing it hands it back.
 */
public class ISDataSource implements DataSource {
	private final String alias;
	private PrintWriter logWriter;
	private int loginTimeout;

	public ISDataSource(String functionalAlias) {
		this.alias = functionalAlias;
	}

	public Connection getConnection() throws SQLException {
		// Each call takes another connection from the alias's pool, and the caller closes it to
		// hand it back.
		return JDBCConnectionManager.getConnection(alias);
	}

	/** The alias's pool has its own user, so the one given here is not used. */
	public Connection getConnection(String user, String password) throws SQLException {
		return getConnection();
	}

	public PrintWriter getLogWriter() {
		// logWriter and loginTimeout are only kept here; getConnection does not use them.
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	public String toString() {
		return "ISDataSource(" + alias + ")";
	}
}
