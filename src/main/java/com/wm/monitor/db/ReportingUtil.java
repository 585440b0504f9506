package com.wm.monitor.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class: ReportingUtil.java
 * Package: com.wm.monitor.db.ReportingUtil
 * Caches of the reporting side (dimension rows looked up by key); cleared at startup so no
 * stale information survives a restart.
 */
public class ReportingUtil {
	static final Map<String, Object> caches = new ConcurrentHashMap<String, Object>();

	public static void clearCaches() {
		caches.clear();
	}
}
