package com.wm.monitor.db;

import java.sql.SQLException;

/**
 * Class: AttributeAccess.java
 * Package: com.wm.monitor.db.AttributeAccess
 * The package's own settings in the process audit database (functional alias ProcessAudit; ProcessAudit.sql): the
 * attributes of users and groups by set (MON_ENTITY_ATTRIBUTE; perms, prefs) and the queries users
 * saved (MON_SAVED_QUERY), each value kept as text.
 */
public class AttributeAccess extends AccessBase {

	public AttributeAccess() {
		super("ProcessAudit");
	}

	/** The attributes of a set: ENTITYNAME, ATTRNAME, ATTRVALUE. */
	public BasicList getAttributes(String set) throws SQLException {
		return getList("SELECT ENTITYNAME, ATTRNAME, ATTRVALUE FROM MON_ENTITY_ATTRIBUTE WHERE ATTRSET = ?", set);
	}

	/** Removes an attribute of an entity in a set, or all its attributes there when name is null. */
	public void deleteAttributes(String set, String entity, String name) throws SQLException {
		if (name == null)
			execUpdate("DELETE FROM MON_ENTITY_ATTRIBUTE WHERE ATTRSET = ? AND ENTITYNAME = ?", set, entity);
		else
			execUpdate("DELETE FROM MON_ENTITY_ATTRIBUTE WHERE ATTRSET = ? AND ENTITYNAME = ? AND ATTRNAME = ?", set, entity, name);
	}

	/**
	 * A plain INSERT that never replaces a row. To change a value, delete the old one first with
	 * deleteAttributes; otherwise the set holds both, unless a key on the table refuses the
	 * second.
	 */
	public void insertAttribute(String set, String entity, String name, String value) throws SQLException {
		execUpdate("INSERT INTO MON_ENTITY_ATTRIBUTE (ATTRSET, ENTITYNAME, ATTRNAME, ATTRVALUE) VALUES (?, ?, ?, ?)", set, entity, name, value);
	}

	/** The names (QUERYNAME) of a user's saved queries of a type, by name when sorted. */
	public BasicList getQueryNames(String user, int type, boolean sorted) throws SQLException {
		// Without sorted there is no ORDER BY, so the names come in whatever order the database
		// returns them.
		return getList("SELECT QUERYNAME FROM MON_SAVED_QUERY WHERE USERNAME = ? AND QUERYTYPE = ?"
				+ (sorted ? " ORDER BY QUERYNAME" : ""), user, type);
	}

	/** A user's saved query of a type and name: QUERYOBJECT, QUERYTEXT; no row when there is none. */
	public BasicList getQuery(String user, int type, String name) throws SQLException {
		// The result is an empty list, not null, when the user has no such query.
		return getList("SELECT QUERYOBJECT, QUERYTEXT FROM MON_SAVED_QUERY WHERE USERNAME = ? AND QUERYTYPE = ? AND QUERYNAME = ?",
				user, type, name);
	}

	public void deleteQuery(String user, int type, String name) throws SQLException {
		execUpdate("DELETE FROM MON_SAVED_QUERY WHERE USERNAME = ? AND QUERYTYPE = ? AND QUERYNAME = ?", user, type, name);
	}

	/**
	 * Like insertAttribute, this adds a row and does not replace a query of the same user, type
	 * and name.
	 */
	public void insertQuery(String user, int type, String name, String object, String text) throws SQLException {
		execUpdate("INSERT INTO MON_SAVED_QUERY (USERNAME, QUERYTYPE, QUERYNAME, QUERYOBJECT, QUERYTEXT) VALUES (?, ?, ?, ?, ?)",
				user, type, name, object, text);
	}
}
