package com.wm.monitor.db.querygeneration;

/**
 * Class: PSParameter.java
 * Package: com.wm.monitor.db.querygeneration.PSParameter
 * A bind marker of a prepared statement: it is written as ? and the caller binds the value at
 * its position (placeholders are numbered in the order they stand in the SQL text).
 */
public class PSParameter {

	public String toString() {
		return "?";
	}
}
