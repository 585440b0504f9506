// Stand-in for the host's ScheduleManager: the scheduler's name for this node (setting server.nodeName).
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.HostSettings;

public class ScheduleManager {
	public static String getNodeName() {
		return HostSettings.get("server.nodeName", "node1");
	}
}
