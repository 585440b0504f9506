// Stand-in for the host's JDBC pool manager: maps the functional aliases the package uses
// (ProcessAudit, ISCoreAudit, Archiving) to real JDBC connections, made with DriverManager from
// the stand-in's settings jdbc.<alias>.url, jdbc.<alias>.user, jdbc.<alias>.password (a system
// property host.jdbc.<alias>.url overrides the URL). Each functional alias has a pool of its own,
// named as the alias; it keeps no idle connections: closing a connection ends it.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCConnectionManager {

	/** The pool of a functional alias, null if the settings name no database for it. */
	public static IJDBCConnPool getConnPool(String functionalAlias) {
		final String alias = functionalAlias;
		if (url(alias) == null)
			return null;
		return new IJDBCConnPool() {
			public Connection getConnection() throws SQLException {
				String url = url(alias);
				if (url == null)
					throw new SQLException("no database for the JDBC alias " + alias);
				return DriverManager.getConnection(url, HostSettings.get("jdbc." + alias + ".user", ""),
						HostSettings.get("jdbc." + alias + ".password", ""));
			}
		};
	}

	/** A connection of a functional alias. */
	public static Connection getConnection(String functionalAlias) throws SQLException {
		IJDBCConnPool pool = getConnPool(functionalAlias);
		if (pool == null)
			throw new SQLException("no database for the JDBC alias " + functionalAlias);
		return pool.getConnection();
	}

	/** Takes a (broken) connection out of the alias's pool: it is closed. */
	public static void removeConnection(String functionalAlias, Connection conn) {
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (SQLException e) {
			// the connection is gone either way
		}
	}

	public static IJDBCConnPoolAdmin getConnPoolAdmin() {
		return new IJDBCConnPoolAdmin() {
			public IJDBCFunctionConfig getFunctionConfig(String functionalAlias) {
				final String alias = functionalAlias;
				if (url(alias) == null)
					return null;
				return new IJDBCFunctionConfig() {
					public String getConnPoolAlias() {
						return alias;
					}
				};
			}

			public IJDBCConnPoolConfig getConnPoolConfig(String poolAlias) {
				final String alias = poolAlias;
				if (url(alias) == null)
					return null;
				return new IJDBCConnPoolConfig() {
					public int getIdleTimeout() {
						return Integer.parseInt(HostSettings.get("jdbc." + alias + ".idleTimeout", "0").trim());
					}
				};
			}
		};
	}

	private static String url(String alias) {
		String url = alias == null ? null : HostSettings.get("jdbc." + alias + ".url");
		return url == null || url.trim().isEmpty() ? null : url.trim();
	}
}
