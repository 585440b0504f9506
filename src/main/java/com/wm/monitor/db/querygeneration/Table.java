package com.wm.monitor.db.querygeneration;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Class: Table.java
 * Package: com.wm.monitor.db.querygeneration.Table
 * A table of a query. Each Table object gets its own alias (t1, t2, ...), so one table used twice
 * (a second alias, a correlated subquery) is two Table objects.
 */
public class Table {
	private static final AtomicLong count = new AtomicLong();

	private final String name;
	private final String alias;

	public Table(String name) {
		this.name = name;
		this.alias = "t" + count.incrementAndGet();
	}

	public String getAlias() {
		return alias;
	}

	/** The FROM form: name and alias, e.g. PRA_PROCESS_RECENT t7. */
	public String toString() {
		return name + " " + alias;
	}
}
