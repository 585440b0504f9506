package com.wm.monitor.permission;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Class: EntityAttributes.java
 * Package: com.wm.monitor.permission.EntityAttributes
 * The attributes of users and groups (entities): their permissions (set perms) and their
 * preferences (set prefs), kept in the database (see AttributeSet). Each set is read at its first
 * use and then kept in memory; a change counts once it is saved.
 */
public class EntityAttributes {
	private static AttributeSet perms = null;
	private static AttributeSet prefs = null;

	/** The permission attributes. */
	public static synchronized AttributeSet getPerms() {
		if (perms == null)
			perms = read("perms");
		return perms;
	}

	/** The preference attributes. */
	public static synchronized AttributeSet getPrefs() {
		if (prefs == null)
			prefs = read("prefs");
		return prefs;
	}

	public static void setPerm(String entity, String name, Object value) {
		getPerms().setAttribute(entity, name, value);
	}

	public static void setPref(String entity, String name, Object value) {
		getPrefs().setAttribute(entity, name, value);
	}

	public static void removePerm(String entity, String name) {
		getPerms().removeAttribute(entity, name);
	}

	public static void removePref(String entity, String name) {
		getPrefs().removeAttribute(entity, name);
	}

	public static void savePerms() throws SQLException, IOException {
		getPerms().save();
	}

	public static void savePrefs() throws SQLException, IOException {
		getPrefs().save();
	}

	/** A set as the database holds it; one that cannot be read fails every check that needs it. */
	private static AttributeSet read(String set) {
		try {
			return new AttributeSet(set);
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("the " + set + " attributes cannot be read: " + e, e);
		}
	}
}
