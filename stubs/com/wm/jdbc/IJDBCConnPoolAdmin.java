// Stand-in for the host's administration of its JDBC pools: the function (functional alias)
// configurations and the pool configurations, answered from the stand-in's settings.
package com.wm.jdbc;

public interface IJDBCConnPoolAdmin {
	/** The configuration of a functional alias, null if the alias has no database set. */
	IJDBCFunctionConfig getFunctionConfig(String functionalAlias);

	/** The configuration of a pool, null if there is no such pool. */
	IJDBCConnPoolConfig getConnPoolConfig(String poolAlias);
}
