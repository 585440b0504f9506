// Stand-in for the host's AuditLoggerRegistrar: keeps the audit loggers registered per record type.
package com.wm.app.audit.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuditLoggerRegistrar {
	public static final Map<String, AuditLoggerDefaultConfig> LOGGERS = new ConcurrentHashMap<>();

	public static void registerLogger(String recordType, AuditLoggerDefaultConfig cfg) {
		LOGGERS.put(recordType, cfg);
	}
}
