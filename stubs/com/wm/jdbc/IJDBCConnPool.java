// Stand-in for the host's JDBC connection pool of a functional alias: gives connections to the
// database the stand-in's settings name for the alias (see JDBCConnectionManager).
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IJDBCConnPool {
	/** A new connection to the pool's database. */
	Connection getConnection() throws SQLException;
}
