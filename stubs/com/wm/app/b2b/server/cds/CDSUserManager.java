// Stand-in for the host's CDSUserManager: whether the central user directory runs (setting cds.running).
package com.wm.app.b2b.server.cds;

import com.wm.app.b2b.server.HostSettings;

public class CDSUserManager {
	public static boolean isRunning() {
		return Boolean.parseBoolean(HostSettings.get("cds.running", "false"));
	}
}
