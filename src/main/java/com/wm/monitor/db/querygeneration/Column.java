package com.wm.monitor.db.querygeneration;

/**
 * Class: Column.java
 * Package: com.wm.monitor.db.querygeneration.Column
 * A column of a Table, written with the table's alias (t7.STATUS). An optional alias names it in
 * a select list (t7.PROCESSKEY AS PROCESSKEYDECODE).
 */
public class Column {
	private final Table table;
	private final String name;
	private final String alias;

	public Column(Table table, String name) {
		this(table, name, null);
	}

	public Column(Table table, String name, String alias) {
		this.table = table;
		this.name = name;
		this.alias = alias;
	}

	/**
	 * A column that keeps a whole number as text: in a condition or an order it is read as a
	 * number (so it compares with a number column), in a select list as it is.
	 */
	public static Column numberAsText(Table table, String name) {
		return new Column(table, name, null) {
			public String toString() {
				return "CAST(" + super.toString() + " AS INTEGER)";
			}

			String toSelectString() {
				return super.toString();
			}
		};
	}

	Table getTable() {
		return table;
	}

	/** The form of the column in a select list. */
	String toSelectString() {
		return alias == null ? toString() : toString() + " AS " + alias;
	}

	public String toString() {
		return table == null ? name : table.getAlias() + "." + name;
	}
}
