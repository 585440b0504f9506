// Stand-in for the host's configuration of a JDBC function (functional alias): the pool it uses.
package com.wm.jdbc;

public interface IJDBCFunctionConfig {
	/** The alias of the pool the function uses. */
	String getConnPoolAlias();
}
