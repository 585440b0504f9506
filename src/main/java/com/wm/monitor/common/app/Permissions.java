package com.wm.monitor.common.app;

import com.webmethods.bpo.common.dls.SecurityManagerProxy;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.monitor.permission.AttributeSet;
import com.wm.monitor.permission.EntityAttributes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class: Permissions.java
 * Package: com.wm.monitor.common.app.Permissions
 * How the package reaches the portal that grants privileges and data-level security:
 * set at startup from the package's settings.
 */
public class Permissions {
	/**
	 * Set at startup; every proxy() call reads whatever values these hold at that moment.
	 */
	public static String portalHost = null;
	public static int portalPort = 8585;
	public static String portalPath = null;
	public static String portalTransport = null;
	public static boolean dlsEnabled = false;
	public static String dlsSuperUser = null;
	public static String portalUsername = null;
	public static String portalDecryptPassword = null;

	/** The marker of a filter list that allows every key. */
	private static final String INCLUDEALL = "INCLUDEALL";

	private static SecurityManagerProxy proxy() {
		return SecurityManagerProxy.getSecurityManagerProxy(portalHost, portalPort, portalPath, portalTransport, dlsEnabled, dlsSuperUser);
	}

	/** The groups of a user: those of the current user when it is that user, else none known. */
	private static List<String> groupsOf(String userName) {
		// Groups are known only for the current user. For any other name, only that name's own
		// attributes count.
		User user = Service.getUser();
		if (user != null && user.getName().equals(userName) && user.getGroups() != null)
			return user.getGroups();
		return Collections.emptyList();
	}

	/** Whether the portal grants the current user the functional privilege of that alias. */
	public static boolean isPrivilegeGranted(String privAlias) {
		User user = Service.getUser();
		// Requires a current user; its name and groups go to the portal.
		return proxy().isPrivilegeGranted(user.getName(), user.getGroups(), privAlias);
	}

	/** Whether data-level security applies to the user: it is on and the user is not its super user. */
	public static boolean isDLSEnabled(String userName) {
		// A null super user means data-level security applies to every user.
		return dlsEnabled && (dlsSuperUser == null || !dlsSuperUser.equals(userName));
	}

	/**
	 * The keys (model ids, service or document names) an entity may see for a filter type
	 * (modelFilter, serviceFilter, documentFilter); INCLUDEALL stands for every key. Where
	 * data-level security applies to a user (isDLSEnabled), the portal answers. Otherwise the
	 * entity's permission attribute of that name counts, for a user together with those of its
	 * groups; an entity without any such attribute may see every key.
	 */
	public static List<String> getFilterAllowance(String entityType, String entityName, String filterType) {
		// Entity types are compared without case; any type other than User counts only the
		// entity's own attribute.
		boolean user = "User".equalsIgnoreCase(entityType);
		if (user && isDLSEnabled(entityName))
			return proxy().getFilterAllowance(entityName, groupsOf(entityName), filterType);
		List<String> names = new ArrayList<String>();
		names.add(entityName);
		if (user)
			names.addAll(groupsOf(entityName));
		AttributeSet perms = EntityAttributes.getPerms();
		List<String> allowed = null;
		for (String n : names) {
			// The keys of all names are merged in first-seen order, each once. If any name has the
			// attribute, allowed is no longer null, even when the list is empty.
			List<String> l = toList(perms.getAttribute(n, filterType));
			if (l == null)
				continue;
			if (allowed == null)
				allowed = new ArrayList<String>();
			for (String k : l)
				if (!allowed.contains(k))
					allowed.add(k);
		}
		// No attribute on any name means every key: INCLUDEALL, in a new list on each call.
		return allowed == null ? new ArrayList<String>(Arrays.asList(INCLUDEALL)) : allowed;
	}

	/** The user's own filter of that type; see getFilterSetting(String, String). */
	public static List<String> getFilterSetting(User user, String filterType) {
		return getFilterSetting(user.getName(), filterType);
	}

	/**
	 * The keys a user has chosen to see for a filter type (its preference attribute of that name),
	 * within what it may see (getFilterAllowance); without a preference, or with INCLUDEALL in it,
	 * what it may see.
	 */
	public static List<String> getFilterSetting(String userName, String filterType) {
		List<String> allowed = getFilterAllowance("User", userName, filterType);
		List<String> chosen = toList(EntityAttributes.getPrefs().getAttribute(userName, filterType));
		if (chosen == null || chosen.contains(INCLUDEALL))
			return allowed;
		// From here the result is the intersection, in the chosen order. For example, allowed {A,
		// B} and chosen {B, C} give {B}.
		if (allowed.contains(INCLUDEALL))
			return chosen;
		List<String> l = new ArrayList<String>();
		for (String k : chosen)
			if (allowed.contains(k))
				l.add(k);
		return l;
	}

	/**
	 * A yes/no permission of a user (such as viewSVG or viewSubprocess): its permission attribute
	 * of that name, or that of one of its groups; false when none is set to true.
	 */
	public static boolean getBooleanSetting(String userName, String setting) {
		AttributeSet perms = EntityAttributes.getPerms();
		List<String> names = new ArrayList<String>();
		names.add(userName);
		names.addAll(groupsOf(userName));
		for (String n : names) {
			Object v = perms.getAttribute(n, setting);
			// Any text other than "true" (in any case) is false; the first name set to true
			// decides.
			if (v != null && Boolean.parseBoolean(v.toString()))
				return true;
		}
		return false;
	}

	/** The yes/no permissions of the package; the first VIEW_SETTINGS of them only let a user see more. */
	private static final String[] SETTINGS = { "viewProcess", "viewStatus", "viewActivityLog", "viewCustomData", "viewSVG",
			"viewSubprocess", "processSuspend", "processResubmit", "processEdit", "canEditSQL", "canArchive" };
	/**
	 * SETTINGS is ordered so that its first six are the view permissions. Inserting before index 6
	 * changes which groups get a setting by default.
	 */
	private static final int VIEW_SETTINGS = 6;

	/**
	 * Puts the package's default permissions where a group has no value of its own: the groups of
	 * the package's administrators (Administrators, MonitorAdministrators) get every yes/no
	 * permission, its users (MonitorUsers) those that only let them see more. Filters stay unset,
	 * which allows every key.
	 */
	public static void putDefaultConfig() throws SQLException, IOException {
		AttributeSet perms = EntityAttributes.getPerms();
		// Only missing values are filled, so a value set to false is kept. The save runs even when
		// nothing changed.
		for (int i = 0; i < SETTINGS.length; i++)
			for (String group : i < VIEW_SETTINGS ? new String[] { "Administrators", "MonitorAdministrators", "MonitorUsers" }
					: new String[] { "Administrators", "MonitorAdministrators" })
				if (perms.getAttribute(group, SETTINGS[i]) == null)
					perms.setAttribute(group, SETTINGS[i], Boolean.TRUE);
		perms.save();
	}

	/** A stored filter (a list, an array or ';'-separated text) as a list; null if unset. */
	private static List<String> toList(Object v) {
		if (v == null)
			return null;
		List<String> l = new ArrayList<String>();
		// An array is handled like a collection; null elements are dropped.
		if (v instanceof Object[])
			v = Arrays.asList((Object[]) v);
		if (v instanceof Collection) {
			for (Object o : (Collection<?>) v)
				if (o != null)
					l.add(o.toString());
		} else {
			// Empty pieces are dropped, so "a;;b" gives [a, b] and ";" gives an empty list, not
			// null.
			for (String s : v.toString().split(";"))
				if (s.length() > 0)
					l.add(s);
		}
		return l;
	}
}
