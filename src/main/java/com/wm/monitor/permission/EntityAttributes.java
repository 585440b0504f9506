package com.wm.monitor.permission;

import com.wm.app.b2b.server.Server;

import java.io.File;

/**
 * Class: EntityAttributes.java
 * Package: com.wm.monitor.permission.EntityAttributes
 * The attributes of users and groups (entities): their permissions (perms.cnf) and their
 * preferences (prefs.cnf), kept in the package's config folder.
 */
public class EntityAttributes {
	private static final String PKG = "WmMonitor";

	/** The permission attributes as they are stored now. */
	public static AttributeSet getPerms() {
		return new AttributeSet(new File(Server.getResources().getPackageConfigDir(PKG), "perms.cnf"));
	}

	/** The preference attributes as they are stored now. */
	public static AttributeSet getPrefs() {
		return new AttributeSet(new File(Server.getResources().getPackageConfigDir(PKG), "prefs.cnf"));
	}
}
