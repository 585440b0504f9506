// Stand-in for the host's StateManager: keeps the ids of sessions the server has ended.
package com.wm.app.b2b.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StateManager {
	private static final Set<String> DELETED = ConcurrentHashMap.newKeySet();

	public static void deleteContext(String sessionId) {
		DELETED.add(sessionId);
	}

	public static boolean isDeleted(String sessionId) {
		return DELETED.contains(sessionId);
	}
}
