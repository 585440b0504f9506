package com.wm.monitor.db.querygeneration;

/**
 * Class: Function.java
 * Package: com.wm.monitor.db.querygeneration.Function
 * A SQL function of a column, e.g. UPPER(t7.INSTANCEID), or an expression written as given, e.g.
 * COUNT(*).
 */
public class Function {
	private final String name;
	private final Column column;

	/** An expression written as given. */
	public Function(String expression) {
		this(expression, null);
	}

	public Function(String name, Column column) {
		this.name = name;
		this.column = column;
	}

	Table getTable() {
		return column == null ? null : column.getTable();
	}

	public String toString() {
		return column == null ? name : name + "(" + column + ")";
	}
}
