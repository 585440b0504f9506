// Stand-in for the portal's security manager proxy (privileges and data-level security of
// portal users). Its answers come from the stand-in's settings; it keeps no cache of its own:
// privileges.<user or group>=alias,... lists the functional privileges granted, and
// dls.<filterType>.<user or group>=key,... (INCLUDEALL for all) the keys data-level security
// allows. Nothing is granted or allowed unless listed; a user holds what is listed for it or for
// one of its groups.
package com.webmethods.bpo.common.dls;

import com.wm.app.b2b.server.HostSettings;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SecurityManagerProxy {
	public final String host, path, transport, superUser;
	public final int port;
	public final boolean dlsEnabled;
	public int invalidations;

	private SecurityManagerProxy(String host, int port, String path, String transport, boolean dlsEnabled, String superUser) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.transport = transport;
		this.dlsEnabled = dlsEnabled;
		this.superUser = superUser;
	}

	private static SecurityManagerProxy current;

	public static synchronized SecurityManagerProxy getSecurityManagerProxy(String host, int port, String path, String transport, boolean dlsEnabled, String superUser) {
		if (current == null || !Objects.equals(host, current.host) || port != current.port)
			current = new SecurityManagerProxy(host, port, path, transport, dlsEnabled, superUser);
		return current;
	}

	public void invalidateCache() {
		invalidations++;
	}

	/** Whether the user (with these groups) holds the functional privilege of that alias. */
	public boolean isPrivilegeGranted(String user, List<String> groups, String privAlias) {
		return listed("privileges.", user, groups).contains(privAlias);
	}

	/** The keys data-level security allows the user (with these groups) for a filter type. */
	public List<String> getFilterAllowance(String user, List<String> groups, String filterType) {
		return new ArrayList<>(listed("dls." + filterType + ".", user, groups));
	}

	private static Set<String> listed(String prefix, String user, List<String> groups) {
		Set<String> s = new LinkedHashSet<>(HostSettings.list(prefix + user));
		if (groups != null)
			for (String g : groups)
				s.addAll(HostSettings.list(prefix + g));
		return s;
	}
}
