// Stand-in for the host's UserManager: maps a group of the central user directory into a
// group of the server (kept in memory; a group of the directory counts as known when the
// setting cds.groups lists it).
package com.wm.app.b2b.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserManager {
	static final Map<String, List<String>> GROUP_MEMBERS = new ConcurrentHashMap<>();

	public static boolean addGroupToISAcl(String isGroup, String directoryGroup) {
		if (!HostSettings.list("cds.groups").contains(directoryGroup))
			return false;
		GROUP_MEMBERS.computeIfAbsent(isGroup, k -> new CopyOnWriteArrayList<>()).add(directoryGroup);
		return true;
	}
}
