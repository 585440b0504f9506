// Stand-in for the portal's security manager proxy (privileges and data-level security of
// portal users). Its answers come from the stand-in's settings; it keeps no cache of its own.
package com.webmethods.bpo.common.dls;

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
		if (current == null || !host.equals(current.host) || port != current.port)
			current = new SecurityManagerProxy(host, port, path, transport, dlsEnabled, superUser);
		return current;
	}

	public void invalidateCache() {
		invalidations++;
	}
}
