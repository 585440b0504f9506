package com.wm.monitor.db;

/**
 * Class: Constants.java
 * Package: com.wm.monitor.db.Constants
 * Shared constants of the data layer: the database type codes that DbUtil.getDBTypeForAlias
 * gives, the process status codes that have a decode text, and the paging and time-string
 * settings of BasicList.
 */
public interface Constants {

	/** No connection can be made for the alias. */
	public static final int DBTYPE_NONE = -1;
	/** A database the package has no code for. */
	public static final int DBTYPE_UNKNOWN = 0;
	/**
	 * The type codes are not contiguous and 3 has no constant. Compare them by name, not by range.
	 */
	public static final int DBTYPE_ORACLE = 1;
	/** Takes the TOP forms of the paged queries. */
	public static final int DBTYPE_SQLSERVER = 2;
	public static final int DBTYPE_DB2 = 4;
	/** Takes the MySQL forms (LIMIT, derived tables, @rownum). */
	public static final int DBTYPE_MYSQL = 5;
	/** None of the code's database branches take this code, so the standard SQL forms run. */
	public static final int DBTYPE_POSTGRESQL = 6;

	/** Process and step audit statuses. */
	public static final int STATUS_STARTED = 1;
	/**
	 * Each status is a single bit (1, 2, 4, 8, 2048). DbUtil.getStatusDecode turns these into the
	 * text of STATUSDECODE columns.
	 */
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_SUSPENDED = 8;
	public static final int STATUS_RESUMED = 2048;

	/** Rows in a page of a BasicList until setPageSize says otherwise. */
	public static final int LIST_PAGE_SIZE = 20;

	/** The form of the time strings BasicList makes for the *STRING columns. */
	public static final String TIMESTRING_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
