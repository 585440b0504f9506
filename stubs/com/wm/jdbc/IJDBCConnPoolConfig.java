// Stand-in for the host's configuration of a JDBC pool: its settings (jdbc.<pool>.* in the
// stand-in's settings).
package com.wm.jdbc;

public interface IJDBCConnPoolConfig {
	/** Milliseconds an unused connection stays in the pool (jdbc.<pool>.idleTimeout, 0 if unset). */
	int getIdleTimeout();
}
