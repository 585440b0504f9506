package com.wm.monitor.db;

import java.sql.SQLException;

/**
 * Class: ProcessAccess.java
 * Package: com.wm.monitor.db.ProcessAccess
 * Reads and writes the process audit tables (functional alias ProcessAudit).
 */
public class ProcessAccess extends AccessBase {

	public ProcessAccess() {
		super("ProcessAudit");
	}

	/** MIGRATED of the 6.1 schema version row: 0 not migrated yet, 1 migrated, -1 no such row. */
	public int getMigrationStatus() throws SQLException {
		BasicList bl = getList("SELECT MIGRATED FROM WMVERSION WHERE DBVERSION=?", "6.1");
		if (!bl.next())
			return -1;
		return ((Number) bl.getRow()[bl.getIndex("MIGRATED")]).intValue();
	}
}
