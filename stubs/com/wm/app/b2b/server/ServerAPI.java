// Stand-in for the host's ServerAPI: facts about this server (its name and port from the settings).
package com.wm.app.b2b.server;

public class ServerAPI {
	public static String getServerName() {
		return HostSettings.get("server.name", "localhost");
	}

	public static int getCurrentPort() {
		return Integer.parseInt(HostSettings.get("server.port", "5555"));
	}
}
